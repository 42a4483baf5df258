/*
 * Robolectric tests that start the app from its launcher intent against a fake server, whose state
 * each test edits through server.state and whose received calls it reads from server.requests. A
 * test sets preferences, an account or server config, then calls startApp, which launches
 * SplashActivity and returns the intent the splash started; the assertions check that intent's
 * target class, flags, extras and data. Later tests drive the update, intro and "what's new"
 * screens by clicking their views, and read application-wide state: notification channels, log
 * tags, the analytics tracker through reflection, and the background flag that decides the ad
 * pop-up.
 */
package au.com.belverex;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.handlers.DfpHandler;
import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.AfterIntroActivity;
import au.com.belverex.ui.HomeActivity;
import au.com.belverex.ui.IntroActivity;
import au.com.belverex.ui.WhatsNewActivity;
import au.com.belverex.ui.login.LoginActivity;
import au.com.belverex.ui.login.RegisterActivity;
import au.com.belverex.utils.AccountUtil;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.text.TouchableSpan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start-up and its gates, and the application's start: each screen is reached from the
 * launcher intent, as the host starts the app.
 */
public class StartupTest extends AppTestBase {
    @Before
    public void readyAds() {
        // The ad handler is a process singleton; a request left pending by an earlier test would
        // keep it from asking again.
        DfpHandler.getInstance().setRunAd(true);
    }

    /** Launches the manifest's launcher activity (SplashActivity) and returns the screen it opens. */
    private Intent startApp() {
        // Asking the package manager, rather than building an explicit intent, gives the intent
        // whatever action and categories the manifest declares for launching.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launch(SplashActivity.class, launch);
        // The splash screen routes by itself; what comes back is the intent it used to open the
        // next screen.
        return waitForStarted();
    }

    private static String className(Intent intent) {
        // Only for explicit intents: getComponent is null on an intent without a component, such
        // as the store link, and this line would then throw.
        return intent.getComponent().getClassName();
    }

    private static void assertTaskCleared(Intent intent) {
        // Masking keeps just these two bits, so the check needs both set and ignores any other
        // flags; e.g. 0x10008000 | 0x4000 still ANDs to 0x10008000 and passes.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, intent.getFlags() & flags);
        // The default is true, so a missing extra fails; the extra must be present and false.
        assertFalse(intent.getBooleanExtra("param_is_notification", true));
    }

    /** An install that last showed an older "what's new" (the gate shows it below version 5). */
    private void setWhatsNewSeen(int version) {
        String name = context.getPackageName();
        // The key is the package name plus "WHATS_NEW_VERSION" in the file named after the
        // package; commit writes synchronously, so the value is stored before the app starts.
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
                .putInt(name + "WHATS_NEW_VERSION", version).commit();
    }

    private JsonObject account(String email) {
        // Returns the fake server's record itself; startRoutesByTheGates changes it in place
        // before signing in.
        return server.state.findBy("accounts", "email", email);
    }

    // Start the app and route.

    @Test
    public void firstStartChecksTheVersionAndShowsTheIntro() {
        Intent next = startApp();

        assertEquals(IntroActivity.class.getName(), className(next));
        assertTaskCleared(next);
        // On a first start the version check must reach the server, and afterwards
        // shouldCheckAppVersion reports false.
        assertTrue(server.requests.contains("GET /mobile/android/check-for-update"));
        assertFalse(ActivityUtil.getInstance().shouldCheckAppVersion());

        IntroActivity intro = launch(IntroActivity.class, next);
        assertEquals("Get to know your neighbours", text(intro.getWindow().getDecorView(), R.id.titleTextView));
    }

    @Test
    public void signedInStartRegistersTheDeviceAndOpensHome() {
        // Signing in first means the splash finds a stored account.
        signIn("alice@example.com", "secret1");

        Intent next = startApp();

        assertEquals(HomeActivity.class.getName(), className(next));
        assertTaskCleared(next);
        // The token is sent to the server, saved on the account record there and kept in local
        // preferences.
        assertTrue(server.requests.contains("POST /account/gcm/register-device-token"));
        assertTrue(account("alice@example.com").has("deviceTokens"));
        assertNotNull(Preferences.getFirebaseDeviceToken(context));

        HomeActivity home = launch(HomeActivity.class, next);
        assertFalse(home.isFinishing());
    }

    @Test
    public void startRoutesByTheGates() {
        // Intro seen, signed out: the login screen.
        Preferences.setIntroScreenShown(context);
        // With the intro flag set and no account, the gate stops at login.
        Intent next = startApp();
        assertEquals(LoginActivity.class.getName(), className(next));
        assertTaskCleared(next);

        // Signed in with registration unfinished: back to registration.
        account("bob@example.com").addProperty("onboardingStep", "addressConfirmation");
        // The onboarding step is set before signing in, so the signed-in account still has
        // registration unfinished.
        signIn("bob@example.com", "secret2");
        next = startApp();
        assertEquals(RegisterActivity.class.getName(), className(next));
        assertTaskCleared(next);
    }

    @Test
    public void requiredVerificationDropsTheLaunchLink() {
        // Makes verification mandatory in the server config, so bob's account needs verifying.
        server.state.root.getAsJsonObject("config").addProperty("verificationMandatory", true);
        signIn("bob@example.com", "secret2");

        // A view link to a post, not the launcher intent; the route still opens home, but with the
        // link's data removed.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(server.url() + "post/p1"));
        launch(SplashActivity.class, launch);
        Intent next = waitForStarted();

        assertTrue(AccountUtil.getInstance().isVerifyRequired(context, Preferences.getUserAccount(context)));
        assertEquals(HomeActivity.class.getName(), className(next));
        assertNull(next.getData());
    }

    // Force an app update.

    @Test
    public void oldVersionMustUpdateThroughTheStore() {
        // A minimum above this build's version name, so the check demands an update.
        server.state.root.addProperty("minimumAppVersion", "99.0.0");

        Intent next = startApp();
        assertEquals(UpdateAppActivity.class.getName(), className(next));

        UpdateAppActivity update = launch(UpdateAppActivity.class, next);
        update.findViewById(R.id.button_download_now).performClick();

        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link names this app's package id.
        assertEquals("market://details?id=au.com.belverex", store.getDataString());
        assertTrue(update.isFinishing());
    }

    @Test
    public void withoutAStoreAppTheUpdateOpensTheWebStoreOrSaysOops() {
        server.state.root.addProperty("minimumAppVersion", "99.0.0");
        UpdateAppActivity update = launch(UpdateAppActivity.class, startApp());
        // With checkActivities on, Robolectric makes startActivity throw ActivityNotFoundException
        // when nothing resolves the intent, so the click meets the no-store case.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // No app takes market: links or web links yet: the user is told and stays.
        update.findViewById(R.id.button_download_now).performClick();
        assertFalse(update.isFinishing());
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());

        // A browser: the web store page opens.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=au.com.belverex"));
        // A fake browser that resolves only the https store URL; the market link still has no
        // handler, so the second click falls through to the web page.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, browser);
        update.findViewById(R.id.button_download_now).performClick();
        assertEquals(web.getDataString(), nextStarted().getDataString());
        assertTrue(update.isFinishing());
    }

    @Test
    public void startGoesOnWhenNoUpdateIsNeededOrTheServiceIsDown() {
        // The minimum is this very version.
        server.state.root.addProperty("minimumAppVersion", BuildConfig.VERSION_NAME);
        assertEquals(IntroActivity.class.getName(), className(startApp()));

        // No answer at all never forces an update.
        server.state.root.addProperty("minimumAppVersion", "99.0.0");
        // Nothing listens on port 1 of the loopback address, so the check fails; the API adapter
        // is reset after setting the URL so the next start's request goes there.
        AppConfigManager.getInstance().setApiUrl(context, "http://127.0.0.1:1/");
        ApiAdapter.resetInstance();
        assertEquals(IntroActivity.class.getName(), className(startApp()));
    }

    // View the intro, then join or sign in.

    @Test
    public void introThenJoin() {
        Intent next = startApp();
        IntroActivity intro = launch(IntroActivity.class, next);
        // Tapping the action text leaves the intro and finishes it.
        intro.findViewById(R.id.actionTextView).performClick();

        Intent after = nextStarted();
        assertEquals(AfterIntroActivity.class.getName(), className(after));
        assertTrue(intro.isFinishing());

        AfterIntroActivity afterIntro = launch(AfterIntroActivity.class, after);
        afterIntro.findViewById(R.id.buttonSubmit).performClick();

        Intent register = nextStarted();
        assertEquals(RegisterActivity.class.getName(), className(register));
        assertFalse(register.getBooleanExtra("param_is_notification", true));
        // Joining marks the intro as seen and clears the "what's new" flag for a fresh install.
        assertTrue(Preferences.haveShowIntroScreens(context));
        assertFalse(Preferences.showWhatsNew(context));
    }

    @Test
    public void introThenSignIn() {
        // Opened directly, not through startApp.
        AfterIntroActivity afterIntro = launch(AfterIntroActivity.class, new Intent(context, AfterIntroActivity.class));
        TextView link = afterIntro.findViewById(R.id.alreadyHaveAccountText);
        // The sign-in link is a TouchableSpan inside the text; calling its onClick stands for
        // tapping that part of the sentence, and spans[0] throws if the text has no span.
        TouchableSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.getText().length(), TouchableSpan.class);
        spans[0].onClick(link);

        assertEquals(LoginActivity.class.getName(), className(nextStarted()));
        assertTrue(Preferences.haveShowIntroScreens(context));

        // The next start goes straight to the login screen.
        assertEquals(LoginActivity.class.getName(), className(startApp()));
    }

    // See what's new.

    @Test
    public void whatsNewShowsOnceThenHome() {
        signIn("alice@example.com", "secret1");
        // 4 is below 5, so the gate shows the screen.
        setWhatsNewSeen(4);

        Intent next = startApp();
        assertEquals(WhatsNewActivity.class.getName(), className(next));

        WhatsNewActivity whatsNew = launch(WhatsNewActivity.class, next);
        assertEquals("OK, got it", text(whatsNew.getWindow().getDecorView(), R.id.button_close));
        whatsNew.findViewById(R.id.button_close).performClick();

        Intent home = waitForStarted();
        assertEquals(HomeActivity.class.getName(), className(home));
        // Closing the screen opens home as a new, cleared task and records that it was shown, so
        // the next start goes straight home.
        assertTaskCleared(home);
        assertFalse(Preferences.showWhatsNew(context));
        assertEquals(HomeActivity.class.getName(), className(startApp()));
    }

    // The application's start.

    @Test
    public void applicationSetsUpChannelsAnalyticsAndCrashReporting() throws Exception {
        // The channels exist before the test body runs, so they are made at application start.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("channel_id_alerts"));
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("channel_id_downloads").getImportance());
        assertTrue(ShadowLog.getLogsForTag("Fabric").size() >= 2);

        signIn("alice@example.com", "secret1");
        startApp();
        // The tracker is a static field, read by reflection with a null receiver.
        Field field = GAManager.class.getDeclaredField("tracker");
        field.setAccessible(true);
        List<Map<String, String>> hits = ((Tracker) field.get(null)).getHits();
        // "&cd" is the screen name of an Analytics hit; the last hit must be the app start-up
        // screen.
        assertEquals(context.getString(R.string.GA_SCREEN_APP_STARTUP), hits.get(hits.size() - 1).get("&cd"));
    }

    @Test
    public void backgroundAfterAPauseThenTheAdPopUpOnResume() {
        signIn("alice@example.com", "secret1");
        // setup takes the screen through create, start and resume.
        ActivityController<AfterIntroActivity> screen = Robolectric.buildActivity(AfterIntroActivity.class,
                new Intent(context, AfterIntroActivity.class)).setup();
        Looper main = Looper.getMainLooper();

        // Moving between screens: a resume within 750 ms is not a trip to the background.
        screen.pause();
        // 700 ms is under 750, so the resume arrives in time and nothing is marked as background;
        // the last-activity time stays -1.
        shadowOf(main).idleFor(Duration.ofMillis(700));
        screen.resume();
        shadowOf(main).idleFor(Duration.ofMillis(1000));
        assertFalse(NaboApplication.isAppInBackground());
        assertEquals(-1, Preferences.getLastActivity(context));

        screen.pause();
        // Waiting the full 750 ms crosses the threshold: the app counts as in the background and a
        // positive last-activity time is stored.
        shadowOf(main).idleFor(Duration.ofMillis(750));
        assertTrue(NaboApplication.isAppInBackground());
        assertTrue(Preferences.getLastActivity(context) > 0);

        // Clearing the log first means the count below holds only what this resume logged: exactly
        // one ad request.
        ShadowLog.clear();
        screen.resume();
        shadowOf(main).idle();
        assertFalse(NaboApplication.isAppInBackground());
        assertEquals(1, ShadowLog.getLogsForTag("AdLoader").size());
    }

    @Test
    public void noAdPopUpOnTheGateScreens() {
        signIn("alice@example.com", "secret1");
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class,
                new Intent(context, LoginActivity.class)).setup();
        // The same pause longer than 750 ms as above, yet on the login screen the resume logs no
        // ad request.
        screen.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowLog.clear();
        screen.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NaboApplication.isAppInBackground());
        assertTrue(ShadowLog.getLogsForTag("AdLoader").isEmpty());
    }
}
