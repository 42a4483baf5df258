/*
 * Hosts the notifications list fragment inside a side-menu layout and routes the menu and
 * action-bar commands on it. onCreate reads the launch extras, unless state is being restored,
 * into a notification id and an invalid-notification flag. The id is passed to the fragment and
 * then cleared. The flag causes a one-time dialog on the next onResume. Action items mark
 * everything read through NotificationsHandler, open the settings web view, or open settings
 * through ActivityUtil. Side-menu picks other than notifications, help and logout restart
 * HomeActivity in a new task.
 */
package au.com.belverex.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.NotificationsHandler;
import au.com.belverex.api.webview.WebViewApi;
import au.com.belverex.type.TagItem;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.NotificationUtil;

public class NotificationsActivity extends BaseMenuActivity{
    private static final String TAG = "NotificationsActivity";
    private static final int REQUEST_CODE_FOLLOW = 104;

    /**
     * Starts false so the first onResume, which comes right after onCreate, skips the menu-title
     * refresh and only arms it for later resumes.
     */
    private boolean runOnResume = false;
    /**
     * Set from the launch extras and consumed (reset) by onResume, so the dialog appears once for
     * each intent that carries the flag.
     */
    private boolean isInvalidNotification = false;
    /**
     * Guards against stacking dialogs: it stays false while the dialog is up and is restored only
     * by its OK button.
     */
    private boolean showInvalidDialog = true;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        // The saved-state bundle decides whether the launch intent is read again; fresh launches
        // pass null and so always read it.
        processIntent(savedInstanceState);
        initUIHandlers();
        setupDrawer();
        setActivityTitle();
        showNotificationsFragment();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only updates the flag and the stored id; an invalid flag is acted on in the onResume
        // that follows.
        processIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Marks restored instances so that processIntent(Bundle) skips re-reading the original
        // intent after a recreation.
        savedInstanceState.putBoolean("param_ignore", true);
    }

    private void processIntent(Bundle bundle) {
        boolean ignore = false;
        if (bundle != null) {
            // Defaults to true, so any non-null saved bundle skips the intent even if this key is
            // missing.
            ignore = bundle.getBoolean("param_ignore", true);
        }
        if (!ignore) {
            processIntent(getIntent());
        }
    }

    private void processIntent(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                isInvalidNotification = bundle.getBoolean("param_invalid_notification", false);
                setNotificationId(bundle.getString("param_notification_id"));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume after the first, the on/off menu title is re-synced with the current
        // system notification setting.
        if (runOnResume) {
            setNotificationMenuItemState();
        } else {
            runOnResume = true;
        }
        if (isInvalidNotification) {
            isInvalidNotification = false;
            showInvalidNotification();
        }
    }

    protected void resumeLastOperation() {

    }

    private void showNotificationsFragment() {
        String notificationId = getNotificationId();
        showFragment(R.id.frameLayout_container, TagItem.Notifications, notificationId);
        // Clearing the id after use keeps a later call from reopening the same notification.
        setNotificationId(null);
    }

    private void showInvalidNotification() {
        if (showInvalidDialog) {
            showInvalidDialog = false;
            DialogNotification.getInstance().show(this,
                    null,
                    getString(R.string.label_invalid_notification),
                    getString(R.string.label_ok),
                    new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Re-arms the guard so a later invalid notification can show the dialog again.
                    showInvalidDialog = true;
                    dialog.dismiss();
                }
            });
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        super.configureActionBar(SideMenuItemsEnum.NOTIFICATIONS);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action buttons
        switch (item.getItemId()) {
            case R.id.action_clear_notifications:
                markAllNotificationAsRead();
                return true;
            case R.id.action_notification_settings:
                showNotificationSettings();
                return true;
            case R.id.action_notification_on_off:
                toggleNotifications();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void toggleNotifications() {
        ActivityUtil.getInstance().showSettings(this);
    }

    /**
     * Does nothing until the options menu exists. The title offers the opposite of the current
     * state: "turn off" when enabled, "turn on" when disabled.
     */
    private void setNotificationMenuItemState() {
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.action_notification_on_off);
            if (item != null) {
                boolean enabled = NotificationUtil.getInstance().areNotificationsEnabled(this);
                item.setTitle(enabled ? R.string.label_notifications_turn_off : R.string.label_notifications_turn_on);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only when drawerClosed() reports nothing was closed
        // does ActivityUtil handle the back navigation.
        if (!drawerClosed()) {
            ActivityUtil.getInstance().onBackPressed(this);
        }
    }

    private void setActivityTitle() {
        String activityTitle = "Notifications";
        setTitle(activityTitle);
    }

    @Override
    protected void selectItem(SideMenuItemsEnum item) {
        switch (item) {
            case NOTIFICATIONS:
                break;
            case HELP:
                showHelp();
                break;
            case LOGOUT:
                showLogoutDialog();
                break;
            default:
                // Other menu entries are handed to HomeActivity by their display text, under the
                // "ItemSelected" key.
                intentClose(item.getText());
                break;
        }
    }

    private void intentClose(String itemName){
        Bundle bundle = new Bundle();
        bundle.putString("ItemSelected", itemName);

        Intent i = new Intent(NotificationsActivity.this, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack so HomeActivity becomes the new root;
        // finish() then ends this instance.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        i.putExtras(bundle);

        startActivity(i);
        finish();
    }

    private void showNotificationSettings(){
        onClicked(R.id.frameLayout_container, WebViewApi.WebViewType.NOTIFICATIONS_SETTINGS, null);
    }

    private void markAllNotificationAsRead() {
        // Failures are ignored, so the list stays unchanged if the server call fails.
        NotificationsHandler.markAllNotificationAsRead(this, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                // The callback can arrive after the activity has gone or another fragment has been
                // shown, so the list is updated only when both checks pass.
                if (isActive()) {
                    if (currentFragment != null) {
                        if (currentFragment instanceof NotificationsFragment) {
                            ((NotificationsFragment) currentFragment).markAllAsRead();
                        }
                    }
                }
            }

            @Override
            public void onFailure(int code, String message) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        Log.d(TAG, "requestCode :" + requestCode);
        Log.d(TAG, "resultCode :" + resultCode);
        // Only follow results with RESULT_OK are applied, and only to the notifications fragment;
        // for example, index 3 with following=true updates row 3.
        if (requestCode == REQUEST_CODE_FOLLOW &&
                resultCode == RESULT_OK &&
                currentFragment != null) {
            if (currentFragment instanceof NotificationsFragment) {
                // A missing index falls back to 0 and a missing following flag to false.
                int index = data.getIntExtra("param_index", 0);
                boolean following = data.getBooleanExtra("param_following", false);
                Log.d(TAG, "index :" + index);
                Log.d(TAG, "following :" + following);
                ((NotificationsFragment)currentFragment).setFollowing(index, following);
            }
        }
    }
}
