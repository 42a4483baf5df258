/*
 * Handles taps on push notifications on IntentService's worker thread. The intent is passed to
 * LinkActionUtil.nextNotificationLink, and any exception is reported through invalidNotification
 * instead of escaping the service.
 */
package au.com.belverex.gmc;

import android.app.IntentService;
import android.content.Intent;

import au.com.belverex.utils.LinkActionUtil;

public class NotificationIntentService extends IntentService {
    private static final String TAG = "NotificationIntentService";

    public NotificationIntentService() {
        super("NotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        processIntent(intent);
    }

    private void processIntent(Intent intent) {
        LinkActionUtil util = LinkActionUtil.getInstance();

        try {
            util.nextNotificationLink(this, null, intent);
        } catch (Exception e) {
            e.printStackTrace();
            util.invalidNotification(this, intent, e);
        }
    }
}
