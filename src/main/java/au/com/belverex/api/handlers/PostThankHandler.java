/*
 * Thanks or unthanks a post and fetches the list of thankers for either a post or a reply, passing
 * each result to the caller's ApiCallback. Every method gets the shared ApiAdapter, builds a
 * PostThankService and enqueues one asynchronous Retrofit call. thank and unthank send the basic
 * parameter map from ExtraDataHandler. getThankers sends the stored version from Preferences and
 * picks its endpoint from a flag. A missing adapter is reported at once as onFailure(-1, null).
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.PostThankersData;
import au.com.belverex.api.services.PostThankService;
import au.com.belverex.storage.Preferences;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class PostThankHandler {
    /**
     * Adds a thank to a post by id. Nothing here checks the current thank state, so a repeated
     * call sends another request.
     */
    public static void thank(Context context, String postId, final ApiCallback apiCallback){
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if(apiAdapter != null){
            PostThankService postThankService = apiAdapter.getRestAdapter().create(PostThankService.class);
            Map<String, String> map = ExtraDataHandler.getInstance().getBasicMapParams(context);

            Call<Data> response = postThankService.thank(postId, map);
            response.enqueue(new ApiCallbackImpl<Data>(context) {
                @Override
                public void onResponse(Call<Data> call, Response<Data> response) {
                    super.onResponse(call, response);
                    // Only a 2xx status reaches onSuccess; other statuses share callbackFailure
                    // with the transport-error path.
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
            // Synchronous failure path, so the callback may run before thank returns.
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Counterpart of thank, sending the same post id and basic map to the unthank service method.
     */
    public static void unthank(Context context, String postId, final ApiCallback apiCallback){
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if(apiAdapter != null){
            PostThankService postThankService = apiAdapter.getRestAdapter().create(PostThankService.class);
            Map<String, String> map = ExtraDataHandler.getInstance().getBasicMapParams(context);

            Call<Data> response = postThankService.unthank(postId, map);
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
     * The same postId argument is sent to whichever endpoint the isReply flag selects.
     */
    public static void getThankers(Context context, String postId, boolean isReply, final ApiCallback apiCallback){
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if(apiAdapter != null){
            String version = Preferences.getVersion(context);
            PostThankService postThankService = apiAdapter.getRestAdapter().create(PostThankService.class);
            Call<PostThankersData> response;
            // The flag only chooses the service method: true calls replyThankers and false calls
            // postThankers, both with the version and id. Both return PostThankersData, so one
            // callback serves either branch.
            if(isReply){
                response = postThankService.replyThankers(version, postId);
            }
            else{
                response = postThankService.postThankers(version, postId);
            }
            response.enqueue(new ApiCallbackImpl<PostThankersData>(context) {
                @Override
                public void onResponse(Call<PostThankersData> call, Response<PostThankersData> response) {
                    super.onResponse(call, response);
                    // body() may be null for an empty 2xx response and is forwarded as is.
                    if(response.isSuccessful()){
                        PostThankersData data = response.body();
                        apiCallback.onSuccess(data);
                    }
                    else{
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<PostThankersData> call, Throwable t) {
                    // Transport and conversion errors reach here; the base class sees them first,
                    // then the caller gets callbackFailure.
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        }
        else{
            // Synchronous failure path, so the callback may run before getThankers returns.
            apiCallback.onFailure(-1, null);
        }
    }
}
