/*
 * Sends log entries to the server without waiting for a result. The public overloads all lead into
 * one private method. The Response overload turns an HTTP response into a context string, the
 * four-argument overload fills in null user and account IDs, and the six-argument overload builds
 * the map of type, message, context and any IDs. The private method enqueues the request and
 * ignores both outcomes, so callers never learn whether an entry arrived.
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.R;
import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.services.LogService;
import au.com.belverex.utils.ObjectUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;

public class LogHandler {
    /**
     * Log levels. getValue gives the lowercase string sent as the "type" parameter; for example,
     * Warning sends "warning".
     */
    public enum LogType {
        Alert("alert"),
        Critical("critical"),
        Error("error"),
        Debug("debug"),
        Warning("warning"),
        Info("info"),
        Emergency("emergency");

        private final String value;

        LogType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Builds the context text from the response. For a 500 response it records code 500, the
     * request URL, the status message and the body text; with no response, code stays -1. Calling
     * string() consumes the body, so the caller must not read it again. A read error is printed
     * and leaves error null.
     */
    public static void log(final Context context, LogType type, String message, Response response) {
        int code = -1;

        String url = null;
        String apiMessage = null;
        String error = null;

        if (response != null) {
            code = response.code();
            Request request = response.request();
            if (request != null) {
                HttpUrl httpUrl = request.url();
                if (httpUrl != null) {
                    url = httpUrl.toString();
                }
            }
            apiMessage = response.message();

            try {
                ResponseBody errorBody = response.body();

                if (errorBody != null) {
                    error = errorBody.string();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without a response, the unknown label is used for url, apiMessage and error alike.
            url = context.getString(R.string.label_unknown);
            error = url;
            apiMessage = url;
        }

        String context1 = String.format(context.getString(R.string.log_error_api), url, code, apiMessage, error);

        log(context, type, message, context1);
    }

    public static void log(Context context, LogType type, String message, String context1, String userId, String accountId) {
        Map<String, String> params = new HashMap<>();
        params.put("type", type.getValue());
        params.put("message", message);
        params.put("context", context1);

        // userId and accountId are added only when they are non-empty, so the server gets no key
        // at all rather than a blank value.
        if (!ObjectUtil.isNullOrEmpty(userId)) {
            params.put("userId", userId);
        }

        if (!ObjectUtil.isNullOrEmpty(accountId)) {
            params.put("accountId", accountId);
        }

        log(context, params);
    }

    public static void log(Context context, LogType type, String message, String context1) {
        log(context, type, message, context1, null, null);
    }

    private static void log(final Context context, Map<String, String> params) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);

        // With no adapter, the entry is dropped and no error is reported.
        if (apiAdapter == null) {
            return;
        }

        LogService request = apiAdapter.getRestAdapter().create(LogService.class);
        Call<Data> call = request.log(params);
        call.enqueue(new ApiCallbackImpl<Data>(context) {
            @Override
            public void onResponse(Call<Data> call, retrofit2.Response<Data> response) {
            }

            @Override
            public void onFailure(Call<Data> call, Throwable t) {
            }
        });
    }
}
