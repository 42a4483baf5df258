/*
 * Fetches one organisation by id with a single asynchronous request that carries the app version
 * from Preferences. With no ApiAdapter, the caller gets onFailure(-1, null) and nothing is sent.
 * Otherwise the body goes to onSuccess on a successful status, and callbackFailure runs on an
 * error status or a transport failure.
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.SingleOrganisationData;
import au.com.belverex.api.services.OrganisationService;
import au.com.belverex.storage.Preferences;

import retrofit2.Call;
import retrofit2.Response;

public class OrganisationHandler {
    /**
     * orgId goes to the service unchanged; this method does not check it for null or empty values.
     */
    public static void getOrganisation(final Context context, String orgId, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
            return;
        }

        String version = Preferences.getVersion(context);
        OrganisationService request = apiAdapter.getRestAdapter().create(OrganisationService.class);
        Call<SingleOrganisationData> call = request.getOrganisation(version, orgId);
        call.enqueue(new ApiCallbackImpl<SingleOrganisationData>(context) {
            @Override
            public void onResponse(Call<SingleOrganisationData> call, Response<SingleOrganisationData> response) {
                // The base callback handles the response before the status check, so it runs
                // whether or not the request succeeded.
                super.onResponse(call, response);

                if (response.isSuccessful()) {
                    SingleOrganisationData singleOrganisationData = response.body();
                    apiCallback.onSuccess(singleOrganisationData);
                } else {
                    callbackFailure(apiCallback);
                }
            }

            @Override
            public void onFailure(Call<SingleOrganisationData> call, Throwable t) {
                super.onFailure(call, t);
                callbackFailure(apiCallback);
            }
        });
    }
}
