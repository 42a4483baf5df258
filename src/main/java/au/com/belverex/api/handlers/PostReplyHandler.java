/*
 * Handles replies to a post through Retrofit: posting, listing and paging them, enabling or
 * disabling them, thanking and unthanking them, and editing and deleting them. Each method fetches
 * the shared ApiAdapter, creates a PostReplyService and enqueues a single asynchronous call. On a
 * 2xx status the body goes to the caller's ApiCallback; every other outcome goes to the base
 * class's callbackFailure. reply, enableReplies, disableReplies, thankReply and unthankReply send
 * the basic parameter map from ExtraDataHandler. getReplies, getNextReplies, deleteReply and
 * editReply send the stored version from Preferences instead. When no adapter exists, the callback
 * gets onFailure(-1, null) at once.
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.GetFeedData;
import au.com.belverex.api.data.PostReplyResponse;
import au.com.belverex.api.services.PostReplyService;
import au.com.belverex.storage.Preferences;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class PostReplyHandler {
    /**
     * Posts message as a reply to postId. The text travels as its own argument next to the basic
     * parameter map, and the result is a PostReplyResponse.
     */
    public static void reply(Context context, String postId, String message, final ApiCallback apiCallback){
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        // getInstance can return null; the else branch then fails the callback without creating a
        // service.
        if(apiAdapter != null){
            PostReplyService postReplyService = apiAdapter.getRestAdapter().create(PostReplyService.class);
            Map<String, String> map = ExtraDataHandler.getInstance().getBasicMapParams(context);
            Call<PostReplyResponse> response = postReplyService.reply(postId, message, map);
            response.enqueue(new ApiCallbackImpl<PostReplyResponse>(context) {
                @Override
                public void onResponse(Call<PostReplyResponse> call, Response<PostReplyResponse> response) {
                    // Calling super first lets the base class observe each response before this
                    // handler decides between success and failure.
                    super.onResponse(call, response);
                    if(response.isSuccessful()){
                        // body() may be null on an empty 2xx response and is forwarded unchanged.
                        PostReplyResponse data = response.body();
                        apiCallback.onSuccess(data);
                    }
                    else{
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<PostReplyResponse> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        }
        else{
            // This failure happens synchronously, so the callback can fire before reply returns.
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Loads the replies of a post as GetFeedData, requested with the stored version and the post
     * id.
     */
    public static void getReplies(Context context, String postId, final ApiCallback apiCallback){
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if(apiAdapter != null){
            // The version is read before the service is created here; neither step uses the
            // other's result, so the order has no effect.
            String version = Preferences.getVersion(context);
            PostReplyService postReplyService = apiAdapter.getRestAdapter().create(PostReplyService.class);
            Call<GetFeedData> response = postReplyService.getReplies(version, postId);
            response.enqueue(new ApiCallbackImpl<GetFeedData>(context) {
                @Override
                public void onResponse(Call<GetFeedData> call, Response<GetFeedData> response) {
                    super.onResponse(call, response);
                    // isSuccessful is true only for status codes 200 through 299, so redirects
                    // that reach this point and error statuses both take the failure branch.
                    if(response.isSuccessful()){
                        GetFeedData data = response.body();
                        apiCallback.onSuccess(data);
                    }
                    else{
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<GetFeedData> call, Throwable t) {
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
     * Takes exactly the same arguments as getReplies and changes only the service method; no page
     * or cursor value is passed from here.
     */
    public static void getNextReplies(Context context, String postId, final ApiCallback apiCallback){
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if(apiAdapter != null){
            String version = Preferences.getVersion(context);
            PostReplyService postReplyService = apiAdapter.getRestAdapter().create(PostReplyService.class);
            Call<GetFeedData> response = postReplyService.getNextReplies(version, postId);
            response.enqueue(new ApiCallbackImpl<GetFeedData>(context) {
                @Override
                public void onResponse(Call<GetFeedData> call, Response<GetFeedData> response) {
                    super.onResponse(call, response);
                    if(response.isSuccessful()){
                        GetFeedData data = response.body();
                        apiCallback.onSuccess(data);
                    }
                    else{
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<GetFeedData> call, Throwable t) {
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
     * Turns replies off for a post; enableReplies is its counterpart and sends the same post id
     * and basic map.
     */
    public static void disableReplies(Context context, String postId, final ApiCallback apiCallback){
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if(apiAdapter != null){
            PostReplyService postReplyService = apiAdapter.getRestAdapter().create(PostReplyService.class);
            Map<String, String> map = ExtraDataHandler.getInstance().getBasicMapParams(context);
            Call<Data> response = postReplyService.disableReplies(postId, map);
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
     * Counterpart of disableReplies with identical inputs and callback handling.
     */
    public static void enableReplies(Context context, String postId, final ApiCallback apiCallback){
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if(apiAdapter != null){
            PostReplyService postReplyService = apiAdapter.getRestAdapter().create(PostReplyService.class);
            Map<String, String> map = ExtraDataHandler.getInstance().getBasicMapParams(context);
            Call<Data> response = postReplyService.enableReplies(postId, map);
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
     * Works on a reply id rather than a post id, and sends it with the basic parameter map.
     */
    public static void thankReply(Context context, String replyId, final ApiCallback apiCallback){
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if(apiAdapter != null){
            PostReplyService postReplyService = apiAdapter.getRestAdapter().create(PostReplyService.class);
            Map<String, String> map = ExtraDataHandler.getInstance().getBasicMapParams(context);
            Call<Data> response = postReplyService.thankReply(replyId, map);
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
     * Reverses thankReply with the same reply id and basic map. Nothing here tracks whether a
     * reply is already thanked, so every call sends a fresh request.
     */
    public static void unthankReply(Context context, String replyId, final ApiCallback apiCallback){
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if(apiAdapter != null){
            PostReplyService postReplyService = apiAdapter.getRestAdapter().create(PostReplyService.class);
            Map<String, String> map = ExtraDataHandler.getInstance().getBasicMapParams(context);
            Call<Data> response = postReplyService.unthankReply(replyId, map);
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
     * Deletes by reply id, sending the stored version instead of the basic parameter map.
     */
    public static void deleteReply(Context context, String replyId, final ApiCallback apiCallback){
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if(apiAdapter != null){
            PostReplyService postReplyService = apiAdapter.getRestAdapter().create(PostReplyService.class);
            String version = Preferences.getVersion(context);
            Call<Data> response = postReplyService.deleteReply(version, replyId);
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
                    // The base class handles the error first, then the caller is notified through
                    // callbackFailure.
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
     * Sends the edited message with the version and reply id. A successful result arrives as plain
     * Data, not the PostReplyResponse that reply returns.
     */
    public static void editReply(Context context, String replyId, String message, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if(apiAdapter != null){
            PostReplyService postReplyService = apiAdapter.getRestAdapter().create(PostReplyService.class);
            String version = Preferences.getVersion(context);
            Call<Data> response = postReplyService.editReply(version, replyId, message);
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
                    // Network and conversion errors both land here and end in the same
                    // callbackFailure used for non-2xx responses.
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        }
        else{
            // No request is made when the adapter is missing; -1 is the code every handler in this
            // package uses for that case.
            apiCallback.onFailure(-1, null);
        }
    }
}
