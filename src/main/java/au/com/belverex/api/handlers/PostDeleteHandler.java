/*
 * Deletes a post by id with one asynchronous request that carries the app version from
 * Preferences. With no ApiAdapter, the caller gets onFailure(-1, null) and nothing is sent.
 * Otherwise, after the base callback runs, a successful status passes the body to onSuccess and
 * any other outcome calls callbackFailure.
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.services.PostDeleteService;
import au.com.belverex.storage.Preferences;

import retrofit2.Call;
import retrofit2.Response;

public class PostDeleteHandler {
    public static void deletePost(final Context context, String id, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
            return;
        }

        String version = Preferences.getVersion(context);
        PostDeleteService request = apiAdapter.getRestAdapter().create(PostDeleteService.class);
        Call<Data> call = request.deletePost(version, id);
        call.enqueue(new ApiCallbackImpl<Data>(context) {
            @Override
            public void onResponse(Call<Data> call, Response<Data> response) {
                super.onResponse(call, response);

                // A non-success status counts as failure even though the server answered. The
                // caller sees a rejected delete through the same callbackFailure path as a network
                // error.
                if (response.isSuccessful()) {
                    Data data = response.body();
                    apiCallback.onSuccess(data);
                } else {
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
}
