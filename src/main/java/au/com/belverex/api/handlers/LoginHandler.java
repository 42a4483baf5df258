/*
 * Signs in against the API and keeps session state in Preferences. Both login and token refresh
 * enqueue a request, and on success they store the body through Preferences.setSessionId before
 * the caller hears anything. Login also marks the auth token valid and sets the user ID on
 * GAManager; refresh resets the last-activity time instead. Refresh is tracked by
 * ApiRequestController under the RefreshToken key, which turns away overlapping refreshes, and its
 * success reaches the caller through that controller. sendVerification is a plain request that
 * passes the response body through.
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.ApiRequestController;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.account.LoginDataOAuth;
import au.com.belverex.api.services.LoginService;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.ApiCall;
import au.com.belverex.utils.FabricManager;
import au.com.belverex.utils.GAManager;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class LoginHandler {
    /**
     * Key names for the parameter maps that callers build; this class never puts any of them into
     * a map itself.
     */
    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_SERIES_TOKEN = "seriesToken";
    public static final String PARAM_LOGIN_TOKEN = "loginToken";
    public static final String PARAM_VERSION = "version";
    public static final String PARAM_USER_ID = "userId";
    public static final String PARAM_ACCOUNT_ID = "accountId";
    public static final String PARAM_LAST_ACTIVITY = "lastActivity";

    /**
     * Public entry for email login. params must already hold every field the service expects,
     * because nothing is added here.
     */
    public static void loginWithEmailOAuth(Map<String, String> params, final Context context, final ApiCallbackOAuth apiCallback) {
        loginOAuth(params, context, apiCallback);
    }

    private static void loginOAuth(Map<String, String> params, final Context context, final ApiCallbackOAuth apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            // -1 with a null second argument tells the caller that no request was sent.
            apiCallback.onFailure(-1, null);
            return;
        }

        LoginService request = apiAdapter.getRestAdapter().create(LoginService.class);
        Call<LoginDataOAuth> call = request.loginOAuth(params);
        call.enqueue(new ApiCallbackImplOAuth<LoginDataOAuth>(context) {
            @Override
            public void onResponse(Call<LoginDataOAuth> call, Response<LoginDataOAuth> response) {
                super.onResponse(call, response);
                // The token flag and session are stored before the managers are updated and before
                // onSuccess runs, so code reached from the callback already finds the new session
                // in Preferences.
                if (response.isSuccessful()) {
                    LoginDataOAuth data = response.body();
                    Preferences.setAuthTokenValid(context, true);
                    Preferences.setSessionId(context, data);
                    GAManager.getInstance().setUserId(context);
                    FabricManager.getInstance().addCrashlyticsInfo(context);
                    apiCallback.onSuccess(data);
                } else {
                    callbackFailure(apiCallback);
                }
            }

            @Override
            public void onFailure(Call<LoginDataOAuth> call, Throwable t) {
                super.onFailure(call, t);
                callbackFailure(apiCallback);
            }
        });
    }

    /**
     * Refreshes the session token. Because the method is synchronized on the class, the
     * in-progress check and the request start act as one step for callers on different threads.
     * The responses still arrive later, outside the lock.
     */
    public static synchronized void reLoginOAuth(final Context context, final ApiCallbackOAuth apiCallback) {
        final ApiRequestController apiRequestController = ApiRequestController.getInstance();
        final ApiCall apiCall = ApiCall.RefreshToken;

        // If the controller reports a refresh already running, this caller gets onFailure(-1,
        // null) at once and no second request is sent.
        if (apiRequestController.isRequestInProgress(apiCall, apiCallback)) {
            apiCallback.onFailure(-1, null);
            return;
        }

        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
            return;
        }

        LoginService request = apiAdapter.getRestAdapter().create(LoginService.class);
        Call<LoginDataOAuth> call = request.refreshToken("");
        call.enqueue(new ApiCallbackImplOAuth<LoginDataOAuth>(context) {
            @Override
            public void onResponse(Call<LoginDataOAuth> call, Response<LoginDataOAuth> response) {
                super.onResponse(call, response);
                if (response.isSuccessful()) {
                    LoginDataOAuth data = response.body();
                    Preferences.setSessionId(context, data);
                    FabricManager.getInstance().addCrashlyticsInfo(context);
                    Preferences.resetLastActivity(context);

                    // Success is delivered through the controller, not straight to apiCallback.
                    // The failure paths below go only to apiCallback, once the call is forgotten.
                    apiRequestController.executeCallbackOnSuccess(apiCall, data);
                } else {
                    // The call is forgotten before the failure callback runs, so the controller no
                    // longer lists the refresh once the caller hears of the failure.
                    apiRequestController.removeRequest(apiCall);
                    callbackFailure(apiCallback);
                }
            }

            @Override
            public void onFailure(Call<LoginDataOAuth> call, Throwable t) {
                super.onFailure(call, t);
                // This matches the non-success branch above, so a transport failure leaves the
                // controller in the same state as an error status.
                apiRequestController.removeRequest(apiCall);
                callbackFailure(apiCallback);
            }
        });
    }

    /**
     * Asks the server to send a verification. The body goes to onSuccess unchanged, and no session
     * state is touched.
     */
    public static void sendVerification(final Context context, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
            return;
        }

        LoginService request = apiAdapter.getRestAdapter().create(LoginService.class);
        Call<Data> call = request.sendVerification("");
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
    }
}
