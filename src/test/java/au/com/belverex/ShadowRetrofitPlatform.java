package au.com.belverex;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

/**
 * The host's part: on a phone Retrofit sees the Android VM and delivers answers on the main
 * looper; on the JVM it would call back on OkHttp's threads. This shadow gives Retrofit the main
 * looper's executor, as on a phone (robolectric.properties registers it).
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {

    @Implementation
    protected Executor defaultCallbackExecutor() {
        Handler handler = new Handler(Looper.getMainLooper());
        return handler::post;
    }
}
