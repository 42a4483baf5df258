/*
 * When Firebase refreshes the device token, starts a NotificationTokenTask with the default action
 * and no callback, so a changed token gets registered with the server.
 */
package au.com.belverex.gmc;

import au.com.belverex.controller.NotificationTokenTask;
import au.com.belverex.type.TaskAction;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MessagingIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        updateDeviceToken();
    }

    private void updateDeviceToken() {
        NotificationTokenTask task = new NotificationTokenTask(getApplicationContext(), TaskAction.Default, null);
        task.execute();
    }
}
