/*
 * Fetches, creates and edits posts through Retrofit, forwarding the parsed response body or a
 * failure to the caller's ApiCallback. Every method obtains the shared ApiAdapter, creates a
 * PostService from its rest adapter and enqueues one asynchronous call. Reads and edits pass the
 * stored version from Preferences alongside the post id. Creation instead merges the basic
 * parameter map from ExtraDataHandler into the caller's fields. A missing adapter is reported
 * immediately as onFailure(-1, null), with no request made.
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.CreatePostData;
import au.com.belverex.api.data.SinglePostData;
import au.com.belverex.api.services.PostService;
import au.com.belverex.storage.Preferences;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class PostHandler {
    public static void getPost(Context context, String postId, final ApiCallback apiCallback){
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if(apiAdapter != null){
            PostService postService = apiAdapter.getRestAdapter().create(PostService.class);
            // The version is read from Preferences on every call rather than held in a field, so a
            // changed stored value takes effect on the next request.
            String version = Preferences.getVersion(context);
            Call<SinglePostData> response = postService.getPost(version, postId);
            response.enqueue(new ApiCallbackImpl<SinglePostData>(context) {
                @Override
                public void onResponse(Call<SinglePostData> call, Response<SinglePostData> response) {
                    // The base class's onResponse runs before the success check, so it sees every
                    // response, successful or not.
                    super.onResponse(call, response);
                    if(response.isSuccessful()){
                        SinglePostData singlePostData = response.body();
                        // body() can be null for an empty 2xx response; the value is passed to
                        // onSuccess as is.
                        apiCallback.onSuccess(singlePostData);
                    }
                    else{
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<SinglePostData> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        }
        else{
            apiCallback.onFailure(-1, null);
        }
    }

    public static void createPost(Context context, Map<String, Object> map, final ApiCallback apiCallback){
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if(apiAdapter != null){
            PostService postService = apiAdapter.getRestAdapter().create(PostService.class);

            // putAll writes into the caller's own map, so that map must be mutable and keeps the
            // merged entries after this call. Where a key exists in both maps, the basic value
            // replaces the caller's value before the request is built.
            map.putAll(ExtraDataHandler.getInstance().getBasicMapParams(context));

            Call<CreatePostData> response = postService.createPost(map);
            response.enqueue(new ApiCallbackImpl<CreatePostData>(context) {
                @Override
                public void onResponse(Call<CreatePostData> call, Response<CreatePostData> response) {
                    super.onResponse(call, response);
                    if(response.isSuccessful()){
                        CreatePostData data = response.body();
                        apiCallback.onSuccess(data);
                    }
                    else{
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<CreatePostData> call, Throwable t) {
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
     * Unlike createPost, editing sends only the version, post id and caller map, with no basic
     * parameters merged in. It expects the same CreatePostData response type as creation.
     */
    public static void editPost(Context context, String postId, Map<String, Object> map, final ApiCallback apiCallback){
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if(apiAdapter != null){
            PostService postService = apiAdapter.getRestAdapter().create(PostService.class);
            String version = Preferences.getVersion(context);
            Call<CreatePostData> response = postService.editPost(version, postId, map);
            response.enqueue(new ApiCallbackImpl<CreatePostData>(context) {
                @Override
                public void onResponse(Call<CreatePostData> call, Response<CreatePostData> response) {
                    super.onResponse(call, response);
                    if(response.isSuccessful()){
                        CreatePostData data = response.body();
                        apiCallback.onSuccess(data);
                    }
                    else{
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<CreatePostData> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        }
        else{
            apiCallback.onFailure(-1, null);
        }
    }
}
