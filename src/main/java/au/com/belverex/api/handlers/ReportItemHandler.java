/*
 * Files a report about an object through ReportItemService, starting from the basic parameter map
 * that ExtraDataHandler supplies and adding the report fields to it. The request runs
 * asynchronously; a 2xx reply is handed to onSuccess, and any other status or transport error goes
 * through callbackFailure. Without an ApiAdapter the caller gets code -1 at once.
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.services.ReportItemService;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class ReportItemHandler {

    public static void reportMessage(final Context context, String objectId, String objectType,
            String reason, String message, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            ReportItemService reportItemService = apiAdapter.getRestAdapter().create(
                    ReportItemService.class);
            Map<String, String> options =
                    ExtraDataHandler.getInstance().getBasicMapParams(context);

            // The report keys are put after the basic map is fetched, so they replace any
            // same-named entries it already holds.
            options.put("objectId", objectId);
            options.put("objectType", objectType);
            options.put("reason", reason);

            // The message is optional: when null the key is left out entirely rather than sent
            // empty.
            if (message != null) {
                options.put("message", message);
            }

            Call<Data> call = reportItemService.reportMessage(options);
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
