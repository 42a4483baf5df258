package au.com.belverex.ui;

import android.app.Activity;
import android.content.Context;

import au.com.belverex.R;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.utils.ObjectUtil;

/**
 * Shows the failure of an API call to the user as a dialog with an OK button. The status is the
 * HTTP code, or -1 when no response came back (no connection); the message is the one
 * ApiCallbackImpl prepared, which is already meant for the user.
 */
public class BasicErrorHandler {

    private BasicErrorHandler() {
    }

    /**
     * Does nothing without a context or when the activity is already finishing, because a dialog
     * cannot be shown on a window that is going away. A null or empty message shows the generic
     * "something went wrong" text.
     */
    public static void displayMessage(Context context, int statusCode, String message) {
        if (context == null) {
            return;
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        if (ObjectUtil.isNullOrEmpty(message)) {
            message = context.getString(R.string.label_oops_something_went_wrong);
        }

        DialogNotification.getInstance().show(context, message);
    }
}
