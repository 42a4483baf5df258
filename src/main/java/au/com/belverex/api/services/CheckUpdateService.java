/*
 * Declares a single GET that sends the version string as appVersion and returns update
 * information.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.AppUpdateData;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface CheckUpdateService {
    @GET("/mobile/android/check-for-update")
    Call<AppUpdateData> checkForUpdate(@Query(value = "appVersion") String version);
}
