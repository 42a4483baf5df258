/*
 * Accepts broadcasts but ignores them, because onReceive has an empty body.
 */
package au.com.belverex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationCountsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
