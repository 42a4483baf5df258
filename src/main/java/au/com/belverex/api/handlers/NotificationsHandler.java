/*
 * Makes notification requests, all asynchronous and built the same way. Each gets the ApiAdapter
 * (a missing one means an immediate onFailure(-1, null)), reads the app version from Preferences,
 * creates NotificationsService and enqueues the call. Each callback lets the base class handle the
 * response first. It then passes the body to onSuccess on a successful status, or calls
 * callbackFailure on any other status or a transport failure. Reads cover one notification, the
 * first page and later pages; writes mark one or all as read and register or deregister the device
 * token.
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.NotificationsList;
import au.com.belverex.api.data.SingleNotificationData;
import au.com.belverex.api.services.NotificationsService;
import au.com.belverex.storage.Preferences;
import au.com.belverex.utils.ObjectUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class NotificationsHandler {
    /**
     * Fetches a single notification. The id goes to the service exactly as given.
     */
    public static void getNotificationDetails(final Context context, final String notificationId, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
            return;
        }

        final String version = Preferences.getVersion(context);
        NotificationsService request = apiAdapter.getRestAdapter().create(NotificationsService.class);
        Call<SingleNotificationData> call = request.getNotificationDetails(version, notificationId);
        call.enqueue(new ApiCallbackImpl<SingleNotificationData>(context) {
            @Override
            public void onResponse(Call<SingleNotificationData> call, Response<SingleNotificationData> response) {
                // The base callback runs before the status is examined, so onSuccess or
                // callbackFailure always follows whatever it has done with the response.
                super.onResponse(call, response);

                if (response.isSuccessful()) {
                    SingleNotificationData notification = response.body();
                    apiCallback.onSuccess(notification);
                } else {
                    callbackFailure(apiCallback);
                }
            }

            @Override
            public void onFailure(Call<SingleNotificationData> call, Throwable t) {
                super.onFailure(call, t);
                callbackFailure(apiCallback);
            }
        });
    }

    /**
     * Fetches the first page of notifications; only the version is sent.
     */
    public static void getNotifications(final Context context, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
            return;
        }

        final String version = Preferences.getVersion(context);
        NotificationsService request = apiAdapter.getRestAdapter().create(NotificationsService.class);
        Call<NotificationsList> call = request.getNotifications(version);
        call.enqueue(new ApiCallbackImpl<NotificationsList>(context) {
            @Override
            public void onResponse(Call<NotificationsList> call, Response<NotificationsList> response) {
                super.onResponse(call, response);

                if (response.isSuccessful()) {
                    NotificationsList notifications = response.body();
                    apiCallback.onSuccess(notifications);
                } else {
                    callbackFailure(apiCallback);
                }
            }

            @Override
            public void onFailure(Call<NotificationsList> call, Throwable t) {
                super.onFailure(call, t);
                callbackFailure(apiCallback);
            }
        });
    }

    /**
     * Fetches a later page. before goes to the service unchanged, and this class never works out
     * its value.
     */
    public static void getNextNotifications(final Context context, String before, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
            return;
        }

        final String version = Preferences.getVersion(context);
        NotificationsService request = apiAdapter.getRestAdapter().create(NotificationsService.class);
        Call<NotificationsList> call = request.getNextNotifications(version, before);
        call.enqueue(new ApiCallbackImpl<NotificationsList>(context) {
            @Override
            public void onResponse(Call<NotificationsList> call, Response<NotificationsList> response) {
                super.onResponse(call, response);

                if (response.isSuccessful()) {
                    NotificationsList notifications = response.body();
                    apiCallback.onSuccess(notifications);
                } else {
                    callbackFailure(apiCallback);
                }
            }

            @Override
            public void onFailure(Call<NotificationsList> call, Throwable t) {
                super.onFailure(call, t);
                callbackFailure(apiCallback);
            }
        });
    }

    /**
     * Marks one notification as read and passes the server's body to onSuccess.
     */
    public static void markNotificationAsRead(final Context context, final String notificationId, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
            return;
        }

        final String version = Preferences.getVersion(context);
        NotificationsService request = apiAdapter.getRestAdapter().create(NotificationsService.class);
        Call<Data> call = request.markNotificationAsRead(version, notificationId);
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
     * Marks every notification as read with one request instead of one request per id.
     */
    public static void markAllNotificationAsRead(final Context context, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
            return;
        }

        final Map<String, String> params = new HashMap<>();
        // The flag is sent as the string "true", because the map holds only strings.
        params.put("all", "true");

        final String version = Preferences.getVersion(context);
        NotificationsService request = apiAdapter.getRestAdapter().create(NotificationsService.class);
        Call<Data> call = request.markAllNotificationAsRead(version, params);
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
     * Sends the device token to the server and passes the response body to onSuccess.
     */
    public static void sendRegistrationTokenToServer(final Context context, String newToken, String oldToken, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("deviceToken", newToken);
        // oldDeviceToken is added only when it is non-empty. A first registration sends just
        // deviceToken, while a change of token sends both keys.
        if (!ObjectUtil.isNullOrEmpty(oldToken)) {
            params.put("oldDeviceToken", oldToken);
        }

        final String version = Preferences.getVersion(context);
        NotificationsService request = apiAdapter.getRestAdapter().create(NotificationsService.class);
        Call<Data> call = request.sendRegistrationTokenToServer(version, params);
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
     * Removes a device token from the server. The map holds only deviceToken, with no old-token
     * key.
     */
    public static void sendDeregisterDeviceTokenFromServer(final Context context, String token, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("deviceToken", token);

        final String version = Preferences.getVersion(context);
        NotificationsService request = apiAdapter.getRestAdapter().create(NotificationsService.class);
        Call<Data> call = request.deregisterDeviceTokenFromServer(version, params);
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
}
