/*
 * Asks the server whether the given app version must be updated, and reports a single boolean to
 * the caller. Every path ends in exactly one onNotify call. The value is true only when the
 * response is successful, has a body and has update data, and that data says the update is forced.
 * Every error, missing piece or transport failure yields false. It uses a plain Retrofit Callback,
 * so no extra data is saved and no error message is produced.
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.AppUpdateData;
import au.com.belverex.api.services.CheckUpdateService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CheckUpdateHandler {
    public static void verify(Context context, final String version, final ApiCheckUpdateCallback apiCheckUpdateCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            CheckUpdateService service = apiAdapter.getRestAdapter().create(CheckUpdateService.class);
            Call<AppUpdateData> call = service.checkForUpdate(version);
            call.enqueue(new Callback<AppUpdateData>() {
                @Override
                public void onResponse(Call<AppUpdateData> call, Response<AppUpdateData> response) {
                    boolean notify = false;
                    if (response.isSuccessful()) {
                        AppUpdateData data = response.body();
                        // Guards against a null body, so an empty success reply counts as no
                        // forced update.
                        AppUpdateData.UpdateData updateData = data != null ? data.getData() : null;
                        if (updateData != null) {
                            notify = updateData.isForceUpdate();
                        }
                    }
                    apiCheckUpdateCallback.onNotify(notify);
                }

                @Override
                public void onFailure(Call<AppUpdateData> call, Throwable t) {
                    apiCheckUpdateCallback.onNotify(false);
                }
            });
        } else {
            // No API Adapter, do not show alert to user
            apiCheckUpdateCallback.onNotify(false);
        }
    }
}
