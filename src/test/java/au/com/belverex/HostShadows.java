package au.com.belverex;

import android.os.Handler;
import android.os.Looper;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.concurrent.Executor;

/**
 * The host's part: where Robolectric or the JVM behaves unlike a phone, these shadows make it
 * behave as a phone does (robolectric.properties registers them for every test and the launcher).
 */
public final class HostShadows {
    private HostShadows() {
    }

    /**
     * On a phone Retrofit sees the Android VM and delivers answers on the main looper; on the JVM
     * it would call back on OkHttp's threads. This gives it the main looper's executor.
     */
    @Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
    public static class RetrofitPlatform {

        @Implementation
        protected Executor defaultCallbackExecutor() {
            Handler handler = new Handler(Looper.getMainLooper());
            return handler::post;
        }
    }

    /**
     * Robolectric's own TabHost shadow adds the tab indicators to the TabHost instead of its
     * TabWidget, which CustomFragmentTabHost reads; these empty shadows let the framework's
     * TabHost run as on a phone.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
