/*
 * Builds and launches intents for screens across the app from one shared instance, packing each
 * screen's parameters into extras under fixed keys. The account overloads all end in one method.
 * The first uses the stored user's own account. The second compares a given account id with the
 * stored user to set param_item_flag. Both do nothing when no account is stored. writeMessage lets
 * only a verified viewer reach the compose screen, otherwise shows a dialog, and reports which
 * happened through its return value.
 */
package au.com.belverex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import au.com.belverex.AppConstants;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.HomeActivity;
import au.com.belverex.ui.InfoActivity;
import au.com.belverex.ui.WebViewActivity;
import au.com.belverex.ui.inbox.WriteMessageActivity;
import au.com.belverex.ui.profile.AccountActivity;
import au.com.belverex.ui.profile.AccountResidenceSinceActivity;
import au.com.belverex.ui.utils.DialogNotification;

public class IntentUtil {

    //Instance fields.
    private static IntentUtil instance = null;

    /**
     * Private, so getInstance is how callers obtain it; the class holds no per-call state.
     */
    private IntentUtil() {}

    //Singleton.
    public static IntentUtil getInstance() {
        if (instance == null) {
            instance = new IntentUtil();
        }
        return instance;
    }

    //Open account activity.
    public void accountActivity(Context context, boolean enableVerifyNow) {
        AccountBasicsData userAccount = Preferences.getUserAccount(context);
        if (userAccount != null) {
            // Passing true as itemFlag marks the opened profile as the user's own.
            accountActivity(context, userAccount.getId(), userAccount.getSuburbId(), true, userAccount.isVerified(), enableVerifyNow);
        }
    }

    public void accountActivity(Context context, String accountId, boolean enableVerifyNow) {
        AccountBasicsData userAccount = Preferences.getUserAccount(context);
        if (userAccount != null) {
            accountActivity(context, accountId, userAccount.getId(), userAccount.getSuburbId(), userAccount.isVerified(), enableVerifyNow);
        }
    }

    public void accountActivity(Context context, String accountId, String userId, String userSuburbId, boolean userVerified, boolean enableVerifyNow) {
        // itemFlag is true only when the viewed account is the user's, for example accountId "42"
        // with userId "42". accountId must be non-null, because equals is called on it.
        accountActivity(context, accountId, userSuburbId, accountId.equals(userId), userVerified, enableVerifyNow);
    }

    public void accountActivity(Context context, String accountId, String userSuburbId, boolean itemFlag, boolean userVerified, boolean enableVerifyNow) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra("param_item_id", accountId);
        intent.putExtra("param_suburb_id", userSuburbId);
        intent.putExtra("param_item_flag", itemFlag);
        intent.putExtra("isVerified", userVerified);
        intent.putExtra("param_verify_now", enableVerifyNow);
        // NEW_TASK lets this start from a context that is not an activity, such as the application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    //Open write message activity.
    public boolean writeMessage(Context context, String recipientId, String recipientName, AccountBasicsData viewerAccount, int titleId, int messageId) {
        return writeMessage(context, recipientId, recipientName, null, viewerAccount, titleId, messageId);
    }

    public boolean writeMessage(Context context, String recipientId, String recipientName, String recipientType, AccountBasicsData viewerAccount, int titleId, int messageId) {
        // A null viewer is handled the same way as an unverified one.
        if (viewerAccount != null && viewerAccount.isVerified()) {
            Intent intent = new Intent(context, WriteMessageActivity.class);
            intent.putExtra("paramRecipientId", recipientId);
            intent.putExtra("paramRecipientName", recipientName);
            // The type extra is left out when null, so it is absent from the intent rather than
            // present with a null value.
            if (recipientType != null) {
                intent.putExtra("paramRecipientType", recipientType);
            }
            context.startActivity(intent);
            return true;

        } else {
            // titleId and messageId are only used on this branch, to fill the dialog.
            DialogNotification.getInstance().showUnverifiedMessaging(context, titleId, messageId);
            return false;
        }
    }

    //Open information activity.
    public void addInfoActivity(Activity activity, int requestCode, String name, String valueString, String valueInt, int valueId, int key, int analytics) {
        Intent intent = new Intent(activity, InfoActivity.class);
        intent.putExtra("param_item_name", name);
        intent.putExtra("param_item_value", valueString);
        intent.putExtra("param_item_insert_value", valueInt);
        intent.putExtra("param_item_resource_id", valueId);
        intent.putExtra("param_item_key", key);
        intent.putExtra("param_analytics_label_resource_id", analytics);
        // The result comes back to the given activity's onActivityResult under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    //Refresh home activity.
    public void refreshHomeActivity(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("FeedRefresh", true);
        // CLEAR_TASK with NEW_TASK finishes the existing task, so the home screen starts as the
        // only activity, with FeedRefresh set.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public void residenceSinceActivity(Activity activity, String residentSince) {
        Intent intent = new Intent(activity, AccountResidenceSinceActivity.class);
        intent.putExtra("residentSince", residentSince);
        // The request code is fixed at AppConstants.REQUEST_CODE_EDIT, so the caller's
        // onActivityResult must check for that value.
        activity.startActivityForResult(intent, AppConstants.REQUEST_CODE_EDIT);
    }

    public void webViewActivity(Activity activity, String faqId, int faqOrdinal) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("param_item_id", faqId);
        intent.putExtra("param_item_ordinal", faqOrdinal);
        activity.startActivity(intent);
    }
}
