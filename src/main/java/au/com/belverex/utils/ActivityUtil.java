package au.com.belverex.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import au.com.belverex.R;
import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.HomeActivity;
import au.com.belverex.ui.login.LoginActivity;

public class ActivityUtil {

    private static ActivityUtil instance;
    /**
     * Starts true. setCheckAppVersion can only clear it, and because the instance is shared it
     * stays cleared for as long as that instance lives.
     */
    private boolean checkAppVersion = true;

    private ActivityUtil() {
    }

    public static ActivityUtil getInstance() {
        if (null == instance) {
            instance = new ActivityUtil();
        }
        return instance;
    }

    /**
     * Sets color of status bar to main color (greenDark) on API 21 and up
     *
     * @param activity to get windows and set color
     */
    public void setupStatusBar(final Activity activity) {
        // setStatusBarColor exists only from API 21. On older versions the status bar keeps its
        // default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // let the window draw the system bar backgrounds
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(activity.getResources().getColor(R.color.main_green_dark));
        }
    }

    /**
     * Runs Runnable on UI thread
     *
     * @param runnable to run
     */
    public void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    /**
     * Runs Runnable on UI thread with option to delay run in milliseconds
     *
     * @param runnable to run
     * @param delayMillis in milliseconds
     */
    void runOnUIThread(final Runnable runnable, long delayMillis) {
        Looper mainLooper = Looper.getMainLooper();
        Looper myLooper = Looper.myLooper();

        // A positive delay always posts to the main looper, even when already on the main thread.
        // A zero or negative delay runs inline on the main thread and posts immediately from any
        // other thread.
        if (delayMillis > 0) {
            new Handler(mainLooper).postDelayed(runnable, delayMillis);
        } else if (mainLooper == myLooper) {
            runnable.run();
        } else {
            new Handler(mainLooper).post(runnable);
        }
    }

    /**
     * Removes user data, log out and reset application, then starts login activity
     * @param c activity from where this is called
     */
    public void logout(Activity c) {
        // The analytics user id is removed so that later events are not tied to the logged-out
        // account.
        GAManager.getInstance().removeUserId();

        // clear user data from application and Preferences
        Preferences.clearAppData(c, false);

        // start login activity
        Intent intent = new Intent(c, LoginActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK. It empties the back stack so back
        // cannot return to screens of the old session.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(intent);
        c.finish();
    }

    public void showSettings(Context context) {
        // A "package:" URI with this app's own name opens this app's details screen in system
        // settings.
        Uri packageUri = Uri.parse(String.format("package:%1$s", context.getPackageName()));
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Required because context may not be an Activity. NO_HISTORY and EXCLUDE_FROM_RECENTS
        // keep the settings screen out of the back stack and the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setData(packageUri);
        context.startActivity(intent);
    }

    public boolean shouldCheckAppVersion() {
        return checkAppVersion;
    }

    /**
     * Despite the name, this only turns the check off.
     */
    public void setCheckAppVersion() {
        this.checkAppVersion = false;
    }

    /**
     * When user press back button in part of application that is not Activity (has no activities in backstack),
     * start HomeActivity, close current activity and clear activities from backstack. Otherwise just close current activity
     * @param activity to check if there is any stacked activity and to close this
     */
    public void onBackPressed(Activity activity) {
        // A task root has nothing beneath it, so finishing alone would leave the app. The home
        // screen is started instead.
        if (activity.isTaskRoot()) {
            startHomeActivity(activity);
        } else {
            activity.finish();
        }
    }

    public void startHomeActivity(Activity activity) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public void sendScreenNameEvent(Class activity, String url) {
        GAManager googleAnalyticsHelper = GAManager.getInstance();
        String screenName = activity.getSimpleName();

        // With a url, campaign parameters are taken from it. Otherwise only the activity's simple
        // class name is sent.
        if (ObjectUtil.isNullOrEmpty(url)) {
            googleAnalyticsHelper.sendScreenName(screenName);
        } else {
            GAManager.getInstance().sendCampaignParamsFromUrl(screenName, url);
        }
    }

    /**
     * Set up window in full screen mode
     *
     * @param activity         context
     * @param hideNavigation   whether to hide navigation if, false only status bar is hidden
     * @param overrideFlags    whether to set system UI visibility flags on API 16 and up
     * @param hideActionBarAPI whether to set the fullscreen window flag below API 16
     */
    public void showFullScreen(Activity activity, boolean hideNavigation, boolean overrideFlags, boolean hideActionBarAPI) {
        Window window = activity.getWindow();

        // hide action bar
        ActionBar actionBar = activity.getActionBar();
        // Hidden only when showing, so repeated calls are harmless.
        if (actionBar != null && actionBar.isShowing()) {
            actionBar.hide();
        }

        // fullscreen activity
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // on versions API 16 and up use system UI
            if (overrideFlags) {
                View decorView = window.getDecorView();
                int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    newUiOptions |= 4096;
                }
                // Both flags are set so content also lays out behind the navigation bar, not just
                // with the bar hidden.
                if (hideNavigation) {
                    newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                }
                decorView.setSystemUiVisibility(newUiOptions);
            }
        } else {
            // on versions below API 16 use window flags
            if (hideActionBarAPI) {
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * Reset screen back to normal mode and show ActionBar
     *
     * @param activity context
     * @param keepActionBar whether to keep the status bar hidden below API 16
     */
    public void resetScreen(Activity activity, boolean keepActionBar) {
        Window window = activity.getWindow();
        // make actionbar visible
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null && !actionBar.isShowing()) {
            actionBar.show();
        }
        // On API 16 and up, setting only LAYOUT_STABLE clears every fullscreen and hide-navigation
        // flag set by showFullScreen.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // redraw and resize window
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            // add back the status bar
            if (!keepActionBar) {
                window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        }
    }
}
