/*
 * Runs the app under Robolectric from its launcher intent, with the API server on its default
 * port, and walks through up to six screens. For each screen, the activity is built from the
 * intent's component class, and then the main looper is pumped until the app starts another
 * activity. It waits a little longer so images can arrive, then collects the visible texts
 * depth-first and draws the decor view into a PNG. The server is stopped in a finally block, so it
 * is shut down even when a screen throws.
 */
package au.com.belverex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import au.com.belverex.stubserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would: the API stand-in on its port, then the manifest's launcher
 * activity, following each screen the app opens. Each screen is printed (activity and visible
 * texts) and written as a PNG under target/screens/. Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // The server is started before any activity, so the first screen's requests find it
        // listening.
        ApiServer server = new ApiServer(ApiServer.DEFAULT_PORT, "stubs/seed.json").start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            File dir = new File("target/screens");
            dir.mkdirs();
            // The loop ends when a screen starts nothing within the wait (intent becomes null) or
            // after six screens. For example, splash, then login, then a home screen that opens
            // nothing gives three screens.
            for (int screen = 1; intent != null && screen <= 6; screen++) {
                // asSubclass throws ClassCastException if the component is not an Activity.
                // getComponent is non-null here because waitForNextScreen only returns intents
                // that have one.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                // The next intent is captured first, because waiting for it also pumps the looper
                // and lets this screen finish its own work before it is read.
                intent = waitForNextScreen();
                settle();
                View root = activity.getWindow().getDecorView();
                List<String> texts = new ArrayList<>();
                collectTexts(root, texts);
                System.out.println("Screen " + screen + ": " + type.getSimpleName() + " " + texts);
                File png = new File(dir, String.format("%02d-%s.png", screen, type.getSimpleName()));
                writePng(root, png);
                System.out.println("  written " + png.getPath());
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Each pass gives 20 ms of looper time and then 20 ms of real sleep, so after 150 passes
     * (about three seconds) it returns null. Started intents without a component are passed over.
     */
    private static Intent waitForNextScreen() throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            // Advances the looper clock too, so delayed work (Picasso's batched image delivery)
            // reaches the screen before the screenshot.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            // The real sleep gives the network threads time to answer, so their callbacks are
            // queued for the next idle.
            Thread.sleep(20);
        }
        return null;
    }

    /** Lets images still loading on this screen arrive (about half a second of looper time). */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * An invisible or gone view hides its whole subtree. Texts come out in depth-first child
     * order.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void writePng(View root, File file) throws Exception {
        // A view that was never laid out has size 0, and createBitmap rejects a zero width or
        // height, so each side is at least 1.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
