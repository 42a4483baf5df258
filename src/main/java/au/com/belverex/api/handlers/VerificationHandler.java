/*
 * Runs account verification requests against VerificationService: checking a code, sending a
 * device position, and requesting a call. Each method pulls the basic parameter map from
 * ExtraDataHandler and passes it with any method-specific arguments before enqueuing the call. A
 * 2xx body goes to onSuccess; other statuses and transport errors go through callbackFailure. When
 * ApiAdapter cannot be obtained, the failure is reported synchronously with code -1 and no
 * message, and no request is made.
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.CallVerificationData;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.GeolocationVerificationData;
import au.com.belverex.api.services.VerificationService;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class VerificationHandler {

    /**
     * The code is passed as its own service argument beside the basic parameters, and the reply is
     * a plain Data object.
     */
    public static void verify(final Context context, String code, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);

        if (apiAdapter != null) {
            VerificationService service =
                    apiAdapter.getRestAdapter().create(VerificationService.class);
            Map<String, String> options =
                    ExtraDataHandler.getInstance().getBasicMapParams(context);
            Call<Data> call = service.verify(code, options);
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
            // Reported before any request exists, so the caller sees this failure on the current
            // thread, during the call to verify itself.
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Coordinates are sent as doubles in the service call, not put into the string options map.
     * The reply is typed GeolocationVerificationData, and that object is what reaches onSuccess.
     */
    public static void geolocationVerify(final Context context, double latitude, double longitude,
            final ApiCallback apiCallback) {

        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);

        if (apiAdapter != null) {
            VerificationService service =
                    apiAdapter.getRestAdapter().create(VerificationService.class);
            Map<String, String> options =
                    ExtraDataHandler.getInstance().getBasicMapParams(context);
            Call<GeolocationVerificationData> call =
                    service.geolocationVerify(latitude, longitude, options);

            call.enqueue(new ApiCallbackImpl<GeolocationVerificationData>(context) {
                @Override
                public void onResponse(Call<GeolocationVerificationData> call,
                                       Response<GeolocationVerificationData> response) {
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        GeolocationVerificationData geolocationVerificationData = response.body();
                        apiCallback.onSuccess(geolocationVerificationData);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<GeolocationVerificationData> call, Throwable t) {
                    super.onFailure(call, t);
                    // Timeouts get no special message here, unlike image uploads; every transport
                    // error takes the shared failure path.
                    callbackFailure(apiCallback);
                }
            });
        } else {
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Takes no input beyond the basic parameters; the CallVerificationData reply is passed to the
     * caller unchanged.
     */
    public static void callVerify(final Context context, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);

        if (apiAdapter != null) {
            VerificationService service =
                    apiAdapter.getRestAdapter().create(VerificationService.class);
            Map<String, String> options =
                    ExtraDataHandler.getInstance().getBasicMapParams(context);
            Call<CallVerificationData> call = service.callVerify(options);

            call.enqueue(new ApiCallbackImpl<CallVerificationData>(context) {
                @Override
                public void onResponse(Call<CallVerificationData> call,
                                       Response<CallVerificationData> response) {
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        CallVerificationData data = response.body();
                        apiCallback.onSuccess(data);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<CallVerificationData> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        } else {
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Same flow as callVerify, but it uses the callHome endpoint and the reply is plain Data.
     */
    public static void callHome(final Context context, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);

        if (apiAdapter != null) {
            VerificationService service =
                    apiAdapter.getRestAdapter().create(VerificationService.class);
            Map<String, String> options =
                    ExtraDataHandler.getInstance().getBasicMapParams(context);
            Call<Data> call = service.callHome(options);

            call.enqueue(new ApiCallbackImpl<Data>(context) {
                @Override
                public void onResponse(Call<Data> call,
                                       Response<Data> response) {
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
