/*
 * Tracks when the whole app leaves the foreground, and on return triggers DfpHandler's pop-up.
 * onCreate runs initialise, which sets up GAManager and FabricManager, creates notification
 * channels, registers this class for activity lifecycle callbacks and a NetworkChangeReceiver, and
 * builds the handler and runnable used for timing. Each activity pause posts that runnable with a
 * 750 ms delay, and each resume cancels it. If no activity resumes within 750 ms, the runnable
 * sets the static appInBackground flag and saves the last activity in Preferences. The next resume
 * clears the flag and shows the pop-up, unless the resumed screen is on the excluded list.
 */
package au.com.belverex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;

import au.com.belverex.api.handlers.DfpHandler;
import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.IntroActivity;
import au.com.belverex.ui.WhatsNewActivity;
import au.com.belverex.ui.login.LoginActivity;
import au.com.belverex.ui.login.RegisterActivity;
import au.com.belverex.ui.whyVerifyAddress;
import au.com.belverex.utils.CompatUtil;
import au.com.belverex.utils.FabricManager;
import au.com.belverex.utils.GAManager;

public class NaboApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Static so that isAppInBackground can be read without a reference to the Application; only
     * the lifecycle methods and the runnable write it.
     */
    private static boolean appInBackground;
    private Handler handler;
    private Runnable placedInBackground;

    @Override
    public void onCreate() {
        super.onCreate();

        initialise();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded by the time initialise runs.
        MultiDex.install(this);
    }

    private void initialise() {
        Context context = getApplicationContext();

        appInBackground = false;

        // Setup GA Manager
        GAManager.getInstance().setupGA(context);

        // Initialise Fabric
        FabricManager.getInstance().initialiseFabric(context);

        // Setup notification channels
        createNotificationChannels();

        // Register activity lifecycle callback to show interstial
        registerActivityLifecycleCallbacks(this);
        // Android 7 and later send connectivity changes only to receivers registered at run time.
        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The no-argument Handler binds to the calling thread's looper; onCreate runs on the main
        // thread, so the delayed runnable also runs there.
        handler = new Handler();
        placedInBackground = new Runnable() {
            public void run() {
                appInBackground();
            }
        };
    }

    private void initialiseBackgroundCounter() {
        // Example: activity A pauses at 0 ms and posts this; activity B resumes at 200 ms and
        // removes it, so the flag never flips. If nothing resumes by 750 ms, appInBackground runs.
        handler.postDelayed(placedInBackground, 750);
    }

    private void terminateBackgroundCounter() {
        // removeCallbacks drops every pending post of this runnable, so several pauses in a row
        // leave no stray post behind. It does nothing if none is pending.
        handler.removeCallbacks(placedInBackground);
    }

    private void appInBackground() {
        try {
            // The flag is set before the save, so it stays true even if
            // Preferences.saveLastActivity throws into the catch.
            appInBackground = true;
            Context context = getApplicationContext();
            Preferences.saveLastActivity(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called only from onActivityResumed, after a return from the background.
     */
    private void onResume() {
        Context context = getApplicationContext();
        DfpHandler.getInstance().popUp(context);
    }

    /**
     * True from the 750 ms timeout until the next activity resume.
     */
    public static boolean isAppInBackground() {
        return appInBackground;
    }

    // Notification channels are only available from O
    private void createNotificationChannels() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        int currentVersion = Build.VERSION.SDK_INT;
        // N_MR1 is API 25, so this test is the same as API 26 or higher, which matches
        // @TargetApi(26) on createNotificationChannel.
        if (currentVersion > Build.VERSION_CODES.N_MR1) {
            // Get the notification manager
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Get app info for the resources
            Resources resources = getResources();
            // The same colour becomes the light colour of both channels.
            int colorPrimary = CompatUtil.getInstance().getColor(resources, R.color.main_green);

            // Create notification channels
            createNotificationChannel(notificationManager,
                    "channel_id_alerts", R.string.label_channel_name_alerts, R.string.label_channel_desc_alerts,
                    NotificationManager.IMPORTANCE_MAX, colorPrimary);
            // The downloads channel gets default importance, which is lower than the alerts
            // channel's maximum.
            createNotificationChannel(notificationManager,
                    "channel_id_downloads", R.string.label_channel_name_downloads, R.string.label_channel_desc_downloads,
                    NotificationManager.IMPORTANCE_DEFAULT, colorPrimary);
        }
    }

    @TargetApi(26)
    private void createNotificationChannel(NotificationManager notificationManager, String channelStringId,
                                           int channelName, int channelDesc, int importance, int lightColor) {
        String stringChannelName = getString(channelName);
        String stringChannelDesc = getString(channelDesc);

        NotificationChannel mChannel = new NotificationChannel(channelStringId, stringChannelName, importance);
        mChannel.setDescription(stringChannelDesc);
        mChannel.enableLights(true);
        mChannel.setLightColor(lightColor);
        mChannel.enableVibration(false);
        // Creating a channel whose ID already exists does not replace its importance, so running
        // this on every launch keeps the user's channel settings.
        notificationManager.createNotificationChannel(mChannel);
    }

    // Activities lifecycle monitoring

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The flag is cleared for every activity, so resuming an excluded screen uses up the
        // return without showing a pop-up.
        if (appInBackground) {
            appInBackground = false;
            if (!(activity instanceof SplashActivity ||
                    activity instanceof LoginActivity || activity instanceof RegisterActivity ||
                    activity instanceof IntroActivity || activity instanceof WhatsNewActivity ||
                    activity instanceof whyVerifyAddress)) {
                onResume();
            }
        }

        // Runs after the flag check, so a timer that is still pending is cancelled before it can
        // mark the app as backgrounded.
        terminateBackgroundCounter();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Every pause posts the timer, including pauses between the app's own screens; those are
        // absorbed when the next screen resumes within 750 ms.
        initialiseBackgroundCounter();
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
