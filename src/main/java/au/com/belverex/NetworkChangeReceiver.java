/*
 * Shows a long toast with the no-internet message when a broadcast arrives and ConnectivityInfo
 * reports no connection; otherwise it does nothing.
 */
package au.com.belverex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import au.com.belverex.ui.utils.ConnectivityInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityInfo.isConnectedToInternet(context)) {
            Toast.makeText(context, context.getText(R.string.no_internet_error), Toast.LENGTH_LONG).show();
        }
    }
}
