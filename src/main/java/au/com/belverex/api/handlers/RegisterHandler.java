/*
 * Static helpers that send account sign-up and password-reset requests through a Retrofit
 * RegisterService built from the shared ApiAdapter, reporting the outcome to an ApiCallback. Each
 * method follows one shape: fetch the adapter, create the service, enqueue the call, then hand a
 * 2xx body to onSuccess. Non-2xx replies and transport errors both go through callbackFailure.
 * Results arrive asynchronously, after the method has returned. Only registerWithNoAddress changes
 * local state, storing extra data, the session id and the token flag before the caller hears of
 * success.
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.account.LoginData;
import au.com.belverex.api.services.RegisterService;
import au.com.belverex.storage.Preferences;
import au.com.belverex.utils.GAManager;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class RegisterHandler {

    /**
     * Registers an account from the caller's form fields. On success the returned LoginData is
     * persisted locally so later requests run as the new user, and only then is the caller
     * notified.
     */
    public static void registerWithNoAddress(final Context context, Map<String, String> options,
            final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);

        // A null adapter means no request can be built, so the caller is told at once with code -1
        // and no message, on the calling thread rather than asynchronously.
        if (apiAdapter != null) {
            RegisterService service =
                    apiAdapter.getRestAdapter().create(RegisterService.class);
            Call<LoginData> call = service.registerWithNoAddress(options);
            call.enqueue(new ApiCallbackImpl<LoginData>(context) {
                @Override
                public void onResponse(Call<LoginData> call, Response<LoginData> response) {
                    // The base handler runs first for every reply, successful or not, before this
                    // method branches on the status.
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        LoginData loginData = response.body();
                        // Order matters to the caller: extra data, session id and analytics user
                        // id are all written before onSuccess, so code in that callback can
                        // already read them.
                        ExtraDataHandler.getInstance().saveData(context, loginData);
                        Preferences.setSessionId(context, loginData);

                        // The token is marked valid only when the reply carries a data payload; a
                        // successful reply without one leaves the stored flag as it was.
                        if (loginData.getData() != null) {
                            Preferences.setAuthTokenValid(context, true);
                        }

                        // Set user id in google analytics
                        GAManager.getInstance().setUserId(context);

                        apiCallback.onSuccess(loginData);
                    } else {
                        // Non-2xx status: the body is not read and the failure is reported through
                        // the shared helper.
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<LoginData> call, Throwable t) {
                    // Network errors, timeouts and unreadable bodies arrive here instead of in
                    // onResponse.
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        } else {
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Same request flow as registerWithNoAddress, but nothing is saved locally; the LoginData goes
     * straight to the caller, which owns any follow-up.
     */
    public static void registerConfirmAddress(final Context context, Map<String, String> options,
            final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);

        if (apiAdapter != null) {
            RegisterService service =
                    apiAdapter.getRestAdapter().create(RegisterService.class);
            Call<LoginData> call = service.registerConfirmAddress(options);
            call.enqueue(new ApiCallbackImpl<LoginData>(context) {
                @Override
                public void onResponse(Call<LoginData> call, Response<LoginData> response) {
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        LoginData loginData = response.body();
                        apiCallback.onSuccess(loginData);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<LoginData> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        } else {
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Builds its own options map holding just the stored app version, so the caller supplies no
     * form fields; the reply is a plain Data object.
     */
    public static void registerSkipVerifyAddress(final Context context,
            final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);

        if (apiAdapter != null) {
            String version = Preferences.getVersion(context);
            Map<String, String> options = new HashMap<>();
            options.put("version", version);

            RegisterService service =
                    apiAdapter.getRestAdapter().create(RegisterService.class);
            Call<Data> call = service.registerSkipVerifyAddress(options);
            call.enqueue(new ApiCallbackImpl<Data>(context) {
                @Override
                public void onResponse(Call<Data> call, Response<Data> response) {
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        Data data = response.body();
                        // Retrofit gives a null body for some 2xx replies, such as 204, and that
                        // null is passed to onSuccess unchanged.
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

    /**
     * The email is sent as its own service argument, not inside an options map, and the reply is
     * forwarded unchanged.
     */
    public static void forgotPassword(final Context context, String email,
            final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);

        if (apiAdapter != null) {
            RegisterService service =
                    apiAdapter.getRestAdapter().create(RegisterService.class);
            Call<Data> call = service.forgotPassword(email);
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

    /**
     * Forwards the caller's options as given; unlike the report and verification handlers it adds
     * no basic parameters from ExtraDataHandler.
     */
    public static void registerIntroduce(final Context context, Map<String, String> options,
            final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);

        if (apiAdapter != null) {
            RegisterService service =
                    apiAdapter.getRestAdapter().create(RegisterService.class);
            Call<Data> call = service.registerIntroduce(options);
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
