/*
 * On any broadcast it receives, re-runs the device token sync with the default action, so a token
 * that changed since the last registration is sent to the server.
 */
package au.com.belverex.gmc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import au.com.belverex.controller.NotificationTokenTask;
import au.com.belverex.type.TaskAction;

public class OnUpgradeBroadcastReceiver extends BroadcastReceiver {
    public OnUpgradeBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        updateNotificationToken(context);
    }

    private void updateNotificationToken(Context context) {
        NotificationTokenTask task = new NotificationTokenTask(context, TaskAction.Default, null);
        // execute returns at once; the AsyncTask carries on after onReceive has returned.
        task.execute();
    }
}
