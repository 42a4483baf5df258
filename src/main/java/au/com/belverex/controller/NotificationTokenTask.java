/*
 * Keeps the server's push-notification token in step with Firebase on a background thread.
 * processTask runs only when a user is logged in and Google Play services report SUCCESS; it
 * fetches the Firebase token and registers it when forced or when it differs from the one saved in
 * Preferences, saving it only after success. The asynchronous API callback is made blocking
 * through the shared apiTaskNotification field, which is set to Initialise and polled by
 * waitForCallback until a callback overwrites it. The outcome goes to the optional ISimpleTask
 * callback on the UI thread.
 */
package au.com.belverex.controller;

import android.content.Context;
import android.os.AsyncTask;

import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.DeviceToken;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.LogHandler;
import au.com.belverex.api.handlers.NotificationsHandler;
import au.com.belverex.callback.ISimpleTask;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.TaskAction;
import au.com.belverex.type.TaskNotification;
import au.com.belverex.utils.AccountUtil;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.ObjectUtil;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

public class NotificationTokenTask extends AsyncTask<Void, TaskNotification, TaskNotification> {
    private Context context;
    private TaskAction taskAction;
    private ISimpleTask taskCallback;
    /**
     * Written by the ApiCallback and read by the worker thread; Initialise means the server call
     * is still pending.
     */
    private TaskNotification apiTaskNotification;

    public NotificationTokenTask(Context context, TaskAction taskAction, ISimpleTask taskCallback) {
        this.context = context;
        this.taskAction = taskAction;
        this.taskCallback = taskCallback;
    }

    @Override
    protected TaskNotification doInBackground(Void... params) {
        TaskNotification result;

        try {
            result = processTask();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception becomes Error so the task still produces a result.
            result = TaskNotification.Error;
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(TaskNotification... results) {
        // A null or empty progress array is reported as None.
        final TaskNotification result = ((results != null) && (results.length > 0)) ? results[0] : TaskNotification.None;

        callback(result);
    }

    @Override
    protected void onPostExecute(TaskNotification result) {
        callback(result);
    }

    private void callback(final TaskNotification taskNotification) {
        if (taskCallback != null) {
            ActivityUtil.getInstance().runOnUIThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            taskCallback.onTaskRequestResult(taskNotification);
                        }
                    }
            );
        }
    }

    private TaskNotification processTask() {
        // None is returned when nothing was attempted: user logged out, Play services unavailable,
        // no token, or an unchanged token without Force.
        TaskNotification result = TaskNotification.None;

        if (AccountUtil.getInstance().isUserLoggedIn(context) && isServiceGooglePlayAvailable()) {
            String previousToken = Preferences.getFirebaseDeviceToken(context);
            String newToken = getFirebaseDeviceToken();

            if (!ObjectUtil.isNullOrEmpty(newToken)) {
                // Force re-registers even an unchanged token; otherwise registration happens only
                // when the token changed.
                if ((taskAction == TaskAction.Force) || hasRegisterDeviceTokenChanged(newToken, previousToken)) {
                    result = registerDeviceToken(newToken, previousToken);

                    // Saving only on success means a failed registration is retried on the next
                    // run, because the stored token still differs.
                    if (result == TaskNotification.Successful) {
                        Preferences.setFirebaseDeviceToken(context, newToken);
                    }
                }
            }
        }

        return result;
    }

    private TaskNotification registerDeviceToken(String deviceToken, String previousDeviceToken) {
        apiTaskNotification = TaskNotification.Initialise;

        NotificationsHandler.sendRegistrationTokenToServer(context, deviceToken, previousDeviceToken, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                apiTaskNotification = TaskNotification.Successful;
            }

            @Override
            public void onFailure(int code, String errorMessage) {
                apiTaskNotification = TaskNotification.Failed;
            }
        });

        // waitForCallback has no timeout, so this returns only once onSuccess or onFailure has
        // replaced Initialise.
        waitForCallback();

        return apiTaskNotification;
    }

    /**
     * Same blocking pattern as registerDeviceToken, for removing a token from the server.
     */
    private TaskNotification deregisterDeviceToken(String oldDeviceToken) {
        apiTaskNotification = TaskNotification.Initialise;

        NotificationsHandler.sendDeregisterDeviceTokenFromServer(context, oldDeviceToken, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                apiTaskNotification = TaskNotification.Successful;
            }

            @Override
            public void onFailure(int code, String errorMessage) {
                apiTaskNotification = TaskNotification.Failed;
            }
        });

        waitForCallback();

        return apiTaskNotification;
    }

    private boolean hasRegisterDeviceTokenChanged(String newToken, String previousToken) {
        // True when no token was stored or the new one differs; e.g. stored null and new abc gives
        // true, stored abc and new abc gives false.
        return (ObjectUtil.isNullOrEmpty(previousToken) || !newToken.equals(previousToken));
    }

    private String getFirebaseDeviceToken() {
        String newToken = null;
        FirebaseInstanceId instance = FirebaseInstanceId.getInstance();

        // Up to three attempts with a 3-second sleep after each empty result, so about 9 seconds
        // of waiting before giving up with null.
        for (int i = 0; i < 3; i++) {
            newToken = instance.getToken();

            if (!ObjectUtil.isNullOrEmpty(newToken)) {
                break;
            }

            sleep(3000);
        }

        return parseDeviceToken(newToken);
    }

    private String parseDeviceToken(String deviceToken) {
        String token = null;

        if (!ObjectUtil.isNullOrEmpty(deviceToken)) {
            try {
                Gson gson = new Gson();
                // The token string may be a JSON object holding the token; if parsing throws, the
                // raw string is used as the token instead.
                DeviceToken tokenObject = gson.fromJson(deviceToken, DeviceToken.class);
                token = tokenObject.getToken();
            } catch (Exception e) {
                e.printStackTrace();
                token = deviceToken;
            }

            // An empty token after parsing is only logged; processTask then skips registration
            // because the token is empty.
            if (ObjectUtil.isNullOrEmpty(token)) {
                String message = String.format(context.getString(R.string.log_error), context.getString(R.string.log_error_read_device_token), deviceToken);
                LogHandler.log(context, LogHandler.LogType.Debug, context.getString(R.string.log_message_register_device_token_for_push_notification), message);
            }
        } else {
            String message = String.format(context.getString(R.string.log_error), context.getString(R.string.log_error_obtain_device_token), deviceToken);
            LogHandler.log(context, LogHandler.LogType.Debug, context.getString(R.string.log_message_register_device_token_for_push_notification), message);
        }

        return token;
    }

    private boolean isServiceGooglePlayAvailable() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(context);
        boolean result = (resultCode == ConnectionResult.SUCCESS);

        if (!result) {
            // failure
            String description = String.format("isGooglePlayServicesAvailable resultCode = %1$s", resultCode);
            String message = String.format(context.getString(R.string.log_error), context.getString(R.string.log_error_google_play_services_issue), description);
            LogHandler.log(context, LogHandler.LogType.Debug, context.getString(R.string.log_message_register_device_token_for_push_notification), message);
        }

        return result;
    }

    private void waitForCallback() {
        // Polls every 500 ms on the background thread; the loop ends when a callback writes any
        // value other than Initialise.
        while (apiTaskNotification == TaskNotification.Initialise) {
            sleep(500);
        }
    }

    private void sleep(long milliseconds) {
        try {
            // Interruptions are printed and swallowed, so the polling and retry loops carry on.
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


}
