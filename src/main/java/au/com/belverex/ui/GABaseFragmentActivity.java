/*
 * Base screen behaviour shared by the app's activities. On creation it tints the status bar, reads
 * an optional deep-link URL from the launching intent, builds a listener for local broadcasts and
 * reports the screen name together with that URL. Resume and pause pass that listener to
 * NaboBroadcastManager and notify it in turn, while the active and running flags track the created
 * and resumed spans of the lifecycle. A logged-out broadcast raises one non-cancelable
 * session-expired dialog whose OK button logs out. Subclasses reuse the custom action bar setup,
 * the notification-id helpers and keyboard hiding.
 */
package au.com.belverex.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.callback.IActivity;
import au.com.belverex.callback.IBroadcastNotification;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.LinkActionUtil;
import au.com.belverex.utils.NaboBroadcastManager;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.PermissionManager;

public class GABaseFragmentActivity extends FragmentActivity implements IActivity {

    /**
     * True from onCreate until onDestroy; permission results are only forwarded to
     * PermissionManager while it holds.
     */
    private boolean active;
    /**
     * True only between onResume and onPause.
     */
    private boolean running;
    /**
     * Gate that keeps a second session-expired dialog from opening while one is already showing.
     */
    private boolean showSessionExpired;

    private IBroadcastNotification broadcastNotification;

    /**
     * Set by subclasses and consumed once by markNotificationAsRead, which clears it.
     */
    private String notificationId;
    /**
     * Read from the intent in onCreate and used there for the screen-name event; onResume then
     * clears it.
     */
    private String deepLinkUrl;


    public GABaseFragmentActivity() {
        this.broadcastNotification = null;
        this.notificationId = null;
        this.deepLinkUrl = null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        setupStatusBar();

        this.active = true;
        this.showSessionExpired = true;

        // Must run before the screen-name event below so the event carries the deep-link URL.
        initialiseIntent();
        // Builds the listener before onResume hands it to the broadcast manager.
        initialiseBroadcastNotification();

        ActivityUtil.getInstance().sendScreenNameEvent(getClass(), deepLinkUrl);
    }

    @Override
    protected void onResume() {
        this.running = true;
        super.onResume();

        // Passes the listener built in onCreate, so logout broadcasts reach this screen while it
        // is in the foreground.
        NaboBroadcastManager.getInstance(this).onActivityResume(broadcastNotification);

        this.deepLinkUrl = null;
    }

    @Override
    protected void onPause() {
        this.running = false;
        super.onPause();

        NaboBroadcastManager.getInstance(this).onActivityPause();
    }

    @Override
    protected void onDestroy() {
        this.active = false;
        // Drops any callback this activity registered, so the manager does not keep it after
        // destruction.
        PermissionManager.getInstance().removeCallback(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code AppConstants.REQUEST_CODE_PERMISSIONS belongs to PermissionManager. Once the
        // activity is destroyed, its registered callback is removed instead of being run.
        if (requestCode == AppConstants.REQUEST_CODE_PERMISSIONS) {
            PermissionManager permissionManager = PermissionManager.getInstance();
            if (active) {
                PermissionManager.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
            } else {
                permissionManager.removeCallback(this);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public boolean isRunning() {
        return running;
    }

    private void initialiseIntent() {
        Intent intent = getIntent();

        if (intent != null) {
            deepLinkUrl = intent.getStringExtra("param_deep_link_url");
        }
    }

    void setupStatusBar() {
        // setStatusBarColor needs API 21, and the color only shows once
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.main_green_dark));
        }
    }


    /**
     * Each part of the bar is set up only when its resource id is above 0; passing 0 leaves that
     * part as the layout defines it.
     */
    protected void setupNaboActionBar(View view, @DrawableRes int iconResId, @StringRes int titleResId, @StringRes int itemResId, View.OnClickListener iconOnClickListener, View.OnClickListener itemOnClickListener) {
        if (iconResId > 0) {
            View layout = view.findViewById(R.id.linearLayout_action_bar_icon);
            ImageView imageView = view.findViewById(R.id.imageView_action_bar_icon);
            imageView.setImageResource(iconResId);
            imageView.setVisibility(View.VISIBLE);
            layout.setOnClickListener(iconOnClickListener);
        }

        if (titleResId > 0) {
            TextView textView = view.findViewById(R.id.textView_action_bar_title);
            textView.setText(titleResId);

            Resources resources = getResources();
            // Title padding fills in for missing neighbours: with an icon and no item, left
            // padding is 0 and right padding is padding_default.
            textView.setPadding((iconResId > 0) ? 0 : resources.getDimensionPixelSize(R.dimen.padding_default), 0, (itemResId > 0) ? 0 : resources.getDimensionPixelSize(R.dimen.padding_default), 0);
        }

        if (itemResId > 0) {
            TextView textView = view.findViewById(R.id.textView_action_bar_item);
            textView.setText(itemResId);
            textView.setOnClickListener(itemOnClickListener);
            textView.setVisibility(View.VISIBLE);
        }
    }


    private void initialiseBroadcastNotification() {
        // Only the "local_broadcast_logged_out" type reacts; every other type is ignored.
        this.broadcastNotification = new IBroadcastNotification() {
            @Override
            public void onReceive(String type) {
                if (type.equals("local_broadcast_logged_out")) {
                    showSessionExpiredDialog();
                }
            }
        };
    }

    private void showSessionExpiredDialog() {
        if (showSessionExpired) {
            // Cleared before the dialog opens, so repeated logout broadcasts do not stack dialogs.
            showSessionExpired = false;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String label = getString(R.string.label_session_expired);
            builder.setMessage(label);

            builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    logout();
                    // Re-armed only after OK, once logout has been started.
                    showSessionExpired = true;
                }
            });
            // Back and outside taps cannot dismiss it, so OK and its logout are the only way out.
            builder.setCancelable(false);
            builder.show();
        }
    }

    void logout() {
        ActivityUtil.getInstance().logout(this);
    }

    public void hideActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.hide();
    }

    void showActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.show();
    }


    String getNotificationId() {
        return notificationId;
    }

    protected void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    protected void markNotificationAsRead() {
        // No-op for a null or empty id; clearing it afterwards keeps a second call from marking
        // the same notification again.
        if (!ObjectUtil.isNullOrEmpty(notificationId)) {
            LinkActionUtil.getInstance().markNotificationAsRead(this, notificationId);
            notificationId = null;
        }
    }


    protected void hideSoftKeyboard() {
        View view = getCurrentFocus();

        // The focused view supplies the window token; with nothing focused there is no keyboard to
        // hide.
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

    }
}
