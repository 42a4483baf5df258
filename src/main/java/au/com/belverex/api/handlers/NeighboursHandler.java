/*
 * Makes neighbour requests that all follow one pattern. Each gets the ApiAdapter, reports
 * onFailure(-1, null) without sending anything when it is missing, creates NeighboursService and
 * enqueues the call. After the base callback runs, it either passes the body to onSuccess or calls
 * callbackFailure. Listings are requested by a parameter map or a relative path, and the welcome
 * calls target one user or everyone, carrying the app version from Preferences.
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.GetNeighboursData;
import au.com.belverex.api.services.NeighboursService;
import au.com.belverex.storage.Preferences;
import au.com.belverex.utils.ObjectUtil;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class NeighboursHandler {
    /**
     * A relative path with its own query string: new neighbours, nearby ones included, ten per
     * page.
     */
    public static final String API_PATH_NEW_NEIGHBOURS = "neighbours/new?includeNearby=1&pageSize=10";
    public static final String API_PATH_NEARBY_NEIGHBOURS = "neighbours/nearby";

    /**
     * The query parameters go to the service as given; this method does not check them.
     */
    public static void getNeighbours(final Context context, Map<String, Object> params, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
            return;
        }

        NeighboursService request = apiAdapter.getRestAdapter().create(NeighboursService.class);
        Call<GetNeighboursData> call = request.getNeighbours(params);
        call.enqueue(new ApiCallbackImpl<GetNeighboursData>(context) {
            @Override
            public void onResponse(Call<GetNeighboursData> call, Response<GetNeighboursData> response) {
                super.onResponse(call, response);
                if (response.isSuccessful()) {
                    final GetNeighboursData neighboursData = response.body();
                    apiCallback.onSuccess(neighboursData);
                } else {
                    callbackFailure(apiCallback);
                }
            }

            @Override
            public void onFailure(Call<GetNeighboursData> call, Throwable t) {
                super.onFailure(call, t);
                callbackFailure(apiCallback);
            }
        });
    }

    /**
     * Fetches a listing from a relative path string instead of a parameter map, sending the app
     * version with it.
     */
    public static void getByPath(final Context context, String path, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
            return;
        }

        // The path passes through ObjectUtil.replaceFirst with "/" and "" before use; both path
        // constants above already lack a leading slash.
        String encodedPath = ObjectUtil.replaceFirst(path, "/", "");
        final String version = Preferences.getVersion(context);
        NeighboursService request = apiAdapter.getRestAdapter().create(NeighboursService.class);
        Call<GetNeighboursData> call = request.getNeighbours(encodedPath, version);
        call.enqueue(new ApiCallbackImpl<GetNeighboursData>(context) {
            @Override
            public void onResponse(Call<GetNeighboursData> call, Response<GetNeighboursData> response) {
                // In every callback here, super.onResponse runs before the status check, so the
                // base class sees each response first, whether it succeeded or not.
                super.onResponse(call, response);
                if (response.isSuccessful()) {
                    GetNeighboursData neighboursData = response.body();
                    apiCallback.onSuccess(neighboursData);
                } else {
                    callbackFailure(apiCallback);
                }
            }

            @Override
            public void onFailure(Call<GetNeighboursData> call, Throwable t) {
                super.onFailure(call, t);
                callbackFailure(apiCallback);
            }
        });
    }

    /**
     * Welcomes the single neighbour identified by userId and passes the response body to
     * onSuccess.
     */
    public static void welcomeNeighbours(Context context, String userId, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
            return;
        }

        final String version = Preferences.getVersion(context);
        NeighboursService service = apiAdapter.getRestAdapter().create(NeighboursService.class);
        Call<Data> call = service.welcomeNeighbours(version, userId);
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


    /**
     * Welcomes all neighbours with a single request that carries only the version.
     */
    public static void welcomeAllNeighbours(Context context, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
            return;
        }

        final String version = Preferences.getVersion(context);
        NeighboursService service = apiAdapter.getRestAdapter().create(NeighboursService.class);
        Call<Data> call = service.welcomeAllNeighbours(version);
        call.enqueue(new ApiCallbackImpl<Data>(context) {
            @Override
            public void onResponse(Call<Data> call, Response<Data> response) {
                super.onResponse(call, response);

                if (response.isSuccessful()) {
                    // Success is reported with null, so callers never get the response body from
                    // this call.
                    apiCallback.onSuccess(null);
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
