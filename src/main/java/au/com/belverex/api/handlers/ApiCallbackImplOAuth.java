/*
 * Mirrors ApiCallbackImpl for calls whose bodies extend LoginDataOAuth. Successful bodies go to
 * ExtraDataHandler, and errors leave a status and message for callbackFailure to pass to an
 * ApiCallbackOAuth. It differs in three points: it has no completion listener, it parses error
 * bodies as LoginDataOAuth, and a transport failure yields the cannot-connect text rather than the
 * generic one. Subclasses must call super before callbackFailure so the fields are set.
 */
package au.com.belverex.api.handlers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import au.com.belverex.R;
import au.com.belverex.api.data.account.LoginDataOAuth;
import au.com.belverex.utils.ObjectUtil;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ApiCallbackImplOAuth<T extends LoginDataOAuth> implements Callback<T> {
    private final Context context;

    private int status;

    /**
     * Null until an error is recorded; after that it holds a string-resource text or the server's
     * own message.
     */
    private String errorMessage;

    public ApiCallbackImplOAuth(Context context) {
        this.context = context;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            ExtraDataHandler.getInstance().saveData(context, response.body());
        } else {
            status = response.code();
            errorMessage = null;
            if (status == 503) {
                errorMessage = context.getString(R.string.label_unable_to_login_please_try_again);
            } else {
                parseError(response.errorBody());
            }
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        status = -1;
        errorMessage = context.getString(R.string.label_cannot_connect_to_server);
    }

    void callbackFailure(ApiCallbackOAuth apiCallback) {
        apiCallback.onFailure(status, errorMessage);
    }

    /**
     * Same cascade as ApiCallbackImpl.parseError. It gives the generic text when nothing parses or
     * reading throws, and the cannot-connect text when the message is empty. When the message
     * contains the server-down text, it gives the retry-login text and sends the
     * service-not-available broadcast.
     */
    private void parseError(ResponseBody body) {
        try {
            String errorBody = body.string();
            Gson gson = new Gson();
            LoginDataOAuth errorData = gson.fromJson(errorBody, LoginDataOAuth.class);
            if (errorData == null) {
                errorMessage = context.getString(R.string.label_oops_something_went_wrong);
            } else {
                errorMessage = errorData.getMessage();
                if (ObjectUtil.isNullOrEmpty(errorMessage)) {
                    errorMessage = context.getString(R.string.label_cannot_connect_to_server);
                } else {
                    if (ObjectUtil.contains(context, errorMessage, R.string.error_message_server_down)) {
                        Intent intent = new Intent("local_broadcast_service_not_available");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        errorMessage = context.getString(R.string.label_unable_to_login_please_try_again);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            errorMessage = context.getString(R.string.label_oops_something_went_wrong);
        }
    }
}
