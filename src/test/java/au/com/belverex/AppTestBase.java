package au.com.belverex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.stubserver.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh API stand-in on a free port, the app pointed at it through the
 * preference AppConfigManager reads, and the app's singletons cleared as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ApiServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        for (Class<?> singleton : new Class<?>[]{AppConfigManager.class, au.com.belverex.utils.ActivityUtil.class,
                au.com.belverex.api.ApiRequestController.class}) {
            Field field = singleton.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        ApiAdapter.resetInstance();
        // The nearby feed's in-flight guard is a static too; a test may end with it set.
        Field guard = au.com.belverex.api.handlers.FeedSuburbHandler.class.getDeclaredField("isProcessing");
        guard.setAccessible(true);
        guard.set(null, false);
        // Nor is anyone signed in to Facebook in a new process.
        com.facebook.AccessToken.setCurrentAccessToken(null);
        com.facebook.Profile.setCurrentProfile(null);
        // The drawer's cached account and its changed flag are statics; a new process has neither.
        au.com.belverex.ui.BaseMenuActivity.resetAccountBasicsData();
        au.com.belverex.ui.BaseMenuActivity.hasAccountDataChanged();
        server = new ApiServer(0, "stubs/seed.json").start();
        context = RuntimeEnvironment.getApplication();
        // As url_api_release names it: no trailing slash (the app adds "/path" itself).
        String url = server.url().substring(0, server.url().length() - 1);
        AppConfigManager.getInstance().setApiUrl(context, url);
        AppConfigManager.getInstance().setWebUrl(context, url);
        // A new process has no background task left waiting from an earlier one.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(java.util.concurrent.Executors.newSingleThreadExecutor());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper, its clock moving on in small steps (Picasso delivers images after a
     * delay), until the condition holds; network answers arrive from other threads.
     */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in time");
    }

    /** The next activity the app started, or null. */
    protected Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity and returns its intent. */
    protected Intent waitForStarted() {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = nextStarted()) != null);
        return started[0];
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Signs the member in through the app's own login handler, as the login screen does, and
     * marks the start-up gates (version check, intro, what's new) as passed.
     */
    protected void signIn(String email, String password) {
        java.util.Map<String, String> params = new java.util.HashMap<>();
        params.put("email", email);
        params.put("password", password);
        params.put("version", "9999999");
        final boolean[] done = new boolean[1];
        au.com.belverex.api.handlers.LoginHandler.loginWithEmailOAuth(params, context, new au.com.belverex.api.handlers.ApiCallbackOAuth() {
            @Override
            public void onSuccess(au.com.belverex.api.data.DataOAuth data) {
                done[0] = true;
            }

            @Override
            public void onFailure(int statusCode, String message) {
                fail("sign-in failed: " + statusCode + " " + message);
            }
        });
        waitUntil(() -> done[0]);
        au.com.belverex.utils.ActivityUtil.getInstance().setCheckAppVersion();
        au.com.belverex.storage.Preferences.setIntroScreenShown(context);
        au.com.belverex.storage.Preferences.setWhatsNewVersion(context);
    }

    /** The texts of the visible views under the view, in layout order. */
    protected static java.util.List<String> texts(View view) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Taps the side menu's row with this text, as the drawer list does. */
    protected static void tapMenu(Activity activity, String text) {
        android.widget.ListView menu = (android.widget.ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (text.equals(((au.com.belverex.ui.SideMenuItemsEnum) menu.getAdapter().getItem(i)).getText())) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu row " + text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
