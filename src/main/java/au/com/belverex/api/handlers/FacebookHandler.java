/*
 * Sends a Facebook token and the app version through FacebookService.accountConnectFacebook and
 * passes the Data response to the caller's ApiCallback, using the same ApiAdapter and
 * ApiCallbackImpl pattern as the other handlers.
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.services.FacebookService;
import au.com.belverex.storage.Preferences;

import retrofit2.Call;
import retrofit2.Response;

public class FacebookHandler {

    /**
     * Lazily created singleton; it holds no state of its own.
     */
    private static FacebookHandler instance;

    public static FacebookHandler getInstance() {
        if (instance == null) {
            instance = new FacebookHandler();
        }

        return instance;
    }

    /**
     * The token is passed through unchanged, and a missing adapter fails at once with -1. The
     * returned Data is not stored here; ExtraDataHandler.saveData(Context, Data) is the method
     * that writes such a response to Preferences.
     */
    public void requestFacebookConnect(final Context context, String token, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            FacebookService service = apiAdapter.getRestAdapter().create(FacebookService.class);

            String version = Preferences.getVersion(context);

            Call<Data> call = service.accountConnectFacebook(token, version);
            call.enqueue(new ApiCallbackImpl<Data>(context) {
                @Override
                public void onResponse(Call<Data> call, Response<Data> response) {
                    super.onResponse(call, response);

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
        } else {
            apiCallback.onFailure(-1, null);
        }
    }
}
