package au.com.belverex.utils;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Notification state of the device for this app.
 */
public class NotificationUtil {

    private static NotificationUtil instance;

    private NotificationUtil() {
    }

    public static NotificationUtil getInstance() {
        if (instance == null) {
            instance = new NotificationUtil();
        }
        return instance;
    }

    /**
     * False when the user has blocked notifications for the app in the system settings.
     */
    public boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
