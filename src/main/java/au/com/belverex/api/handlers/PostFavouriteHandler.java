/*
 * Sends favourite and unfavourite requests for a post through Retrofit and hands the outcome to
 * the caller's ApiCallback. Each method gets the shared ApiAdapter, builds a PostFavouriteService
 * from its rest adapter, attaches the basic parameter map from ExtraDataHandler and enqueues the
 * call, so the method returns before any network callback runs. The result reaches the ApiCallback
 * in one of two ways: later from the enqueued call, or at once with code -1 when no adapter is
 * available.
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.services.PostFavouriteService;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class PostFavouriteHandler {
    public static void setFavourite(Context context, String postId, final ApiCallback apiCallback){
        // getInstance can yield null; that case is handled in the else branch without creating a
        // service or making a request.
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if(apiAdapter != null){
            PostFavouriteService postFavouriteService = apiAdapter.getRestAdapter().create(PostFavouriteService.class);

            Map<String, String> map = ExtraDataHandler.getInstance().getBasicMapParams(context);

            Call<Data> response = postFavouriteService.setFavourite(postId, map);
            response.enqueue(new ApiCallbackImpl<Data>(context) {
                @Override
                public void onResponse(Call<Data> call, Response<Data> response) {
                    super.onResponse(call, response);
                    // Only a 2xx status counts as success; any other status goes through the base
                    // class's callbackFailure, the same path that transport errors take.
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
            // Reported synchronously, inside this call, so the caller's callback may run before
            // setFavourite returns.
            apiCallback.onFailure(-1, null);
        }
    }

    public static void removeFavourite(Context context, String postId, final ApiCallback apiCallback){
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if(apiAdapter != null){
            PostFavouriteService postFavouriteService = apiAdapter.getRestAdapter().create(PostFavouriteService.class);

            Map<String, String> map = ExtraDataHandler.getInstance().getBasicMapParams(context);

            // Same request shape as setFavourite, differing only in the service method, so both
            // send the post id with the basic map.
            Call<Data> response = postFavouriteService.removeFavourite(postId, map);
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
}
