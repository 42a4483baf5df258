/*
 * Base Retrofit callback that the handlers subclass. On success it passes the body to
 * ExtraDataHandler and then notifies an optional listener. On an HTTP error or a transport failure
 * it stores a status and a user-facing message from string resources. Subclasses report these to
 * their ApiCallback through callbackFailure, after calling super. Error bodies are parsed as Data
 * JSON with Gson to pick the message, and a server-down message also triggers a local broadcast.
 */
package au.com.belverex.api.handlers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.utils.ObjectUtil;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ApiCallbackImpl<T extends Data> implements Callback<T> {
    private final Context context;

    /**
     * Set only by onResponse on error or by onFailure, and 0 until then, so callbackFailure must
     * follow one of them.
     */
    private int status;

    private String errorMessage;

    private AdditionalApiActionsListener saveFinishedListener = null;

    public ApiCallbackImpl(Context context) {
        this.context = context;
    }

    public ApiCallbackImpl(Context context, AdditionalApiActionsListener saveFinishedListener) {
        this.context = context;
        this.saveFinishedListener = saveFinishedListener;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            ExtraDataHandler.getInstance().saveData(context, response.body());
            if (this.saveFinishedListener != null) {
                this.saveFinishedListener.onActionsFinished();
            }
        } else {
            status = response.code();
            errorMessage = null;
            // A 503 skips body parsing and always yields the retry-login text.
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
        errorMessage = context.getString(R.string.label_oops_something_went_wrong);
    }

    void callbackFailure(ApiCallback apiCallback) {
        apiCallback.onFailure(status, errorMessage);
    }

    /**
     * Reads the error JSON. If no object is parsed, the generic text is used. A null or empty
     * message gives the cannot-connect text. A message containing the server-down text sends the
     * service-not-available broadcast and becomes the retry-login text; any other message is kept
     * as is. Any exception while reading or parsing is logged to Crashlytics and gives the generic
     * text.
     */
    private void parseError(ResponseBody body) {
        try {
            String errorBody = body.string();
            Gson gson = new Gson();
            Data errorData = gson.fromJson(errorBody, Data.class);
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
