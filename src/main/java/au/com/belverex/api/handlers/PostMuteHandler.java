/*
 * Mutes or unmutes an account and checks the flag state of a post, each through one asynchronous
 * Retrofit call whose outcome goes to the caller's ApiCallback. The methods follow one pattern:
 * get the shared ApiAdapter, build a PostMuteService, attach either the basic parameter map from
 * ExtraDataHandler or the stored version from Preferences, then enqueue. Mute and unmute use the
 * map, while checkFlags uses the version. A null adapter short-circuits to onFailure(-1, null)
 * before any request is built.
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.ReportItemData;
import au.com.belverex.api.services.PostMuteService;
import au.com.belverex.storage.Preferences;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class PostMuteHandler {
    /**
     * Takes an account id rather than a post id; the basic parameter map is sent with it.
     */
    public static void muteAccount(Context context, String accountId, final ApiCallback apiCallback){
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if(apiAdapter != null){
            PostMuteService postMuteService = apiAdapter.getRestAdapter().create(PostMuteService.class);
            Map<String, String> map = ExtraDataHandler.getInstance().getBasicMapParams(context);
            Call<Data> response = postMuteService.muteAccount(accountId, map);
            response.enqueue(new ApiCallbackImpl<Data>(context) {
                @Override
                public void onResponse(Call<Data> call, Response<Data> response) {
                    super.onResponse(call, response);
                    // Non-2xx statuses are routed to callbackFailure, the same method the
                    // transport-error path calls; only a 2xx response reaches onSuccess.
                    if(response.isSuccessful()){
                        Data data = response.body();
                        // body() may be null when a 2xx response has no content, and it is
                        // forwarded unchanged.
                        apiCallback.onSuccess(data);
                    }
                    else{
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<Data> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        }
        else{
            // Reported synchronously, so the caller's onFailure can run before muteAccount
            // returns.
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Mirror of muteAccount, differing only in the service method called.
     */
    public static void unmuteAccount(Context context, String accountId, final ApiCallback apiCallback){
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if(apiAdapter != null){
            PostMuteService postMuteService = apiAdapter.getRestAdapter().create(PostMuteService.class);
            Map<String, String> map = ExtraDataHandler.getInstance().getBasicMapParams(context);
            Call<Data> response = postMuteService.unmuteAccount(accountId, map);
            response.enqueue(new ApiCallbackImpl<Data>(context) {
                @Override
                public void onResponse(Call<Data> call, Response<Data> response) {
                    super.onResponse(call, response);
                    if(response.isSuccessful()){
                        Data data = response.body();
                        apiCallback.onSuccess(data);
                    }
                    else{
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<Data> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        }
        else{
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Looks up flags for a post by post id and subject account number, and returns ReportItemData
     * rather than plain Data.
     */
    public static void checkFlags(Context context, String postId, String subjectAccountNumber, final ApiCallback apiCallback){
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if(apiAdapter != null){
            PostMuteService postMuteService = apiAdapter.getRestAdapter().create(PostMuteService.class);
            String version = Preferences.getVersion(context);
            // Arguments go in the order post id, subject account number, version, whereas the
            // handlers for posts and replies pass the version first.
            Call<ReportItemData> response = postMuteService.checkFlags(postId, subjectAccountNumber, version);
            response.enqueue(new ApiCallbackImpl<ReportItemData>(context) {
                @Override
                public void onResponse(Call<ReportItemData> call, Response<ReportItemData> response) {
                    // Calling super first lets the base class see each response before this
                    // handler chooses between success and failure.
                    super.onResponse(call, response);
                    if(response.isSuccessful()){
                        ReportItemData data = response.body();
                        apiCallback.onSuccess(data);
                    }
                    else{
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<ReportItemData> call, Throwable t) {
                    super.onFailure(call, t);
                    // Network and conversion errors both arrive here and end in the same
                    // callbackFailure used for non-2xx responses.
                    callbackFailure(apiCallback);
                }
            });
        }
        else{
            // Reported synchronously, so onFailure may run before checkFlags returns.
            apiCallback.onFailure(-1, null);
        }
    }
}
