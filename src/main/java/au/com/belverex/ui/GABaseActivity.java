/*
 * Supplies lifecycle plumbing for the app's screens. onCreate reads a deep-link extra before
 * sending the screen-name event, so the link goes with it, and it builds a broadcast listener.
 * That listener is handed to NaboBroadcastManager on each resume and released on each pause, so
 * session-expired and maintenance popups only appear on the visible screen. The active flag, true
 * from onCreate until onDestroy, decides whether permission results reach PermissionManager or the
 * callback is dropped. Subclasses implement resumeLastOperation, which the maintenance popup's
 * "try again" calls.
 */
package au.com.belverex.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.SplashActivity;
import au.com.belverex.callback.IActivity;
import au.com.belverex.callback.IBroadcastNotification;
import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.login.LoginActivity;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.NaboBroadcastManager;
import au.com.belverex.utils.PermissionManager;

/**
 * Base for screens in this package. It sends the screen-name event on create and handles logout
 * and service-unavailable broadcasts only while resumed. It also routes permission request
 * AppConstants.REQUEST_CODE_PERMISSIONS to PermissionManager. Subclasses supply
 * resumeLastOperation, which runs when "try again" dismisses the maintenance popup.
 */
public abstract class GABaseActivity extends FragmentActivity implements IActivity {

    /**
     * Built in onCreate and passed to the broadcast manager on every resume.
     */
    private IBroadcastNotification broadcastNotification = null;
    /**
     * Keeps a second session-expired dialog from stacking on a visible one. It goes false when the
     * dialog shows, back to true when OK is tapped, and stays false after doNotShowSessionExpired.
     */
    private boolean showSessionExpired;
    /**
     * True while the maintenance popup is attached, so repeated broadcasts attach it only once.
     */
    private boolean popupAddedInRootView;
    /**
     * Read only by onCreate's screen-name event, then cleared on the first resume.
     */
    private String deepLinkUrl = null;
    private boolean active;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState keeps FragmentActivity from restoring saved
        // fragment state, so every recreation starts its fragments fresh.
        super.onCreate(null);

        active = true;
        showSessionExpired = true;
        popupAddedInRootView = false;

        initialiseIntent();

        initialiseBroadcastNotification();

        ActivityUtil.getInstance().setupStatusBar(this);

        ActivityUtil.getInstance().sendScreenNameEvent(getClass(), deepLinkUrl);
    }

    protected abstract void resumeLastOperation();

    @Override
    protected void onResume() {
        super.onResume();

        NaboBroadcastManager.getInstance(this).onActivityResume(broadcastNotification);

        // Nothing reads the link after onCreate, so it is dropped once the screen is shown.
        deepLinkUrl = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so broadcasts are not handled while paused.
        NaboBroadcastManager.getInstance(this).onActivityPause();
    }

    @Override
    protected void onDestroy() {
        active = false;
        // A result still pending can no longer reach this instance, so its callback is released.
        PermissionManager.getInstance().removeCallback(this);

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Results for AppConstants.REQUEST_CODE_PERMISSIONS are forwarded only while the
            // activity is alive. Otherwise this activity's pending callback is removed.
            case AppConstants.REQUEST_CODE_PERMISSIONS:
                PermissionManager instance = PermissionManager.getInstance();
                if (active) {
                    PermissionManager.getInstance().onRequestPermissionsResult(this,
                            requestCode, permissions, grantResults);
                } else {
                    instance.removeCallback(this);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public boolean isActive() {
        return active;
    }

    private void initialiseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            deepLinkUrl = intent.getStringExtra("param_deep_link_url");
        }
    }

    /**
     * Focus is requested before the soft keyboard is asked for, because showSoftInput targets the
     * focused view.
     */
    protected void requestFocus(EditText editText) {
        editText.requestFocus();

        InputMethodManager imm =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText,0);
    }

    protected void hideActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    private void showActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    private void initialiseBroadcastNotification() {
        broadcastNotification = new IBroadcastNotification() {
            @Override
            public void onReceive(String intentAction) {
                // A logged-out broadcast shows the session dialog on every screen except
                // SplashActivity. A service-not-available broadcast shows the maintenance popup.
                // Any other action is ignored.
                if (intentAction.equals("local_broadcast_logged_out")) {
                    if (!(GABaseActivity.this instanceof SplashActivity)) {
                        showSessionExpiredDialog();
                    }

                } else if (intentAction.equals("local_broadcast_service_not_available")) {
                    showServiceNotAvailable();
                }
            }
        };
    }

    /**
     * The dialog is not cancelable, so only OK dismisses it. OK logs out through ActivityUtil and
     * then allows the dialog to show again.
     */
    private void showSessionExpiredDialog() {
        if (showSessionExpired) {
            showSessionExpired = false;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.label_session_expired));
            builder.setPositiveButton(R.string.label_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            logout();
                            showSessionExpired = true;
                        }
                    });

            builder.setCancelable(false);

            builder.show();
        }
    }

    private void logout() {
        ActivityUtil.getInstance().logout(this);
    }

    /**
     * Inflates a fresh maintenance view on each call and hides the action bar. The view is
     * attached only if the layout has topLayout, no popup is already attached, and this is
     * LoginActivity or a non-empty access token is stored.
     */
    private void showServiceNotAvailable() {
        final ViewGroup rootView = (ViewGroup) findViewById(R.id.topLayout);
        LayoutInflater layoutInflater
                = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.view_server_maintenance, null);

        Button button = (Button) popupView.findViewById(R.id.button_try_again_now);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Try again restores the action bar except on LoginActivity. It detaches the popup
                // and clears the flag before calling resumeLastOperation, so a broadcast raised
                // during that call can attach a new popup.
                if (!(GABaseActivity.this instanceof LoginActivity)) {
                    showActionBar();
                }

                rootView.removeView(popupView);
                popupAddedInRootView = false;

                resumeLastOperation();
            }
        });

        hideActionBar();

        String accessToken = Preferences.getAccessToken(getApplicationContext());
        boolean isLoginActivity = (this instanceof LoginActivity);
        boolean isAccessTokenAvailable = !accessToken.equals("");
        boolean isPermissionGranted = !Preferences.getAccessToken(getApplicationContext()).equals("");

        if (rootView != null
                && !popupAddedInRootView
                && (isLoginActivity || isAccessTokenAvailable || isPermissionGranted)) {
            rootView.addView(popupView);
            popupAddedInRootView = true;
        }
    }

    /**
     * After this call the session-expired dialog never appears for this instance. Only the
     * dialog's own OK button sets the flag back.
     */
    protected void doNotShowSessionExpired() {
        showSessionExpired = false;
    }

    /**
     * Each part is set up only when its resource id is above 0. Parts left alone keep their layout
     * defaults. The title gets default padding on a side only when that side has no icon or item.
     * Example: an icon with no item gives left padding 0 and right padding padding_default.
     */
    protected void setupNaboActionBar(View rootView,
                                      int iconImageResId, int titleResId, int itemResId,
                                      View.OnClickListener onIconClickListener,
                                      View.OnClickListener onItemClickListener) {
        if (iconImageResId > 0) {
            View iconHolder = rootView.findViewById(R.id.linearLayout_action_bar_icon);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView_action_bar_icon);

            imageView.setImageResource(iconImageResId);
            imageView.setVisibility(View.VISIBLE);

            iconHolder.setOnClickListener(onIconClickListener);
        }

        if (titleResId > 0) {
            TextView textView = (TextView) rootView.findViewById(R.id.textView_action_bar_title);
            textView.setText(titleResId);

            Resources resources = getResources();
            int leftPadding = iconImageResId > 0 ? 0 : resources.getDimensionPixelSize(R.dimen.padding_default);
            int rightPadding = itemResId > 0 ? 0 : resources.getDimensionPixelSize(R.dimen.padding_default);

            textView.setPadding(leftPadding, 0, rightPadding, 0);
        }

        if (itemResId > 0) {
            TextView textView = (TextView) rootView.findViewById(R.id.textView_action_bar_item);
            textView.setText(itemResId);
            textView.setOnClickListener(onItemClickListener);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The Handler posts to the calling thread's looper, and runOnUiThread then runs finish at once
     * when that is the UI thread. So finish happens after the current message completes, not
     * inside it.
     */
    void delayFinish() {
        Handler handler = new Handler();

        handler.post(new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });

    }
}
