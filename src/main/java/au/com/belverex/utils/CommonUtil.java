/*
 * Collects small app-wide helpers: user-agent strings built from the app version, the WebView's
 * default agent and device build fields, plus formatting of weekdays, distances, moderation types
 * and feed slugs. Both user-agent methods share the private build-info and version helpers.
 */
package au.com.belverex.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import au.com.belverex.ui.post.ChooseCategoryActivity;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtil {

    private static CommonUtil instance;

    private CommonUtil() {
    }

    public static CommonUtil getInstance() {
        if (null == instance) {
            instance = new CommonUtil();
        }
        return instance;
    }

    public String getUserAgentApp(Context context) {
        return String.format("nabo-mobile-app/%1$s %2$s", getAppVersionName(context), getBuildInfo());
    }

    public String getUserAgentWebView(Context context, WebView webView) {
        // Embeds the WebView's whole default user-agent string, then the app version name, then
        // the build info.
        return String.format("nabo-mobile-webview/%1$s/%2$s %3$s", getWebViewVersionName(webView), getAppVersionName(context), getBuildInfo());
    }

    public String getDayOfWeek() {
        // get day of week
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
        return sdf.format(new Date());
    }

    public String formatDistance(String pattern, long distance) {
        // Values under 1000, negative ones included, print as whole metres with an m suffix, so
        // 850 gives 850m.
        if (distance < 1000) {
            return String.format("%1$sm", distance);
        } else {
            DecimalFormat decimalFormat = new DecimalFormat(pattern);
            // Larger values become kilometres formatted with the caller's pattern, so 2500 with
            // pattern 0.0 gives 2.5; any unit text must come from the pattern.
            double distanceToKilometers = distance / 1000.0;
            return decimalFormat.format(distanceToKilometers);
        }
    }

    // moderation
    public String getModerationTypeLabel(String type) {
        // type must be non-null because equals is called on it; unmatched types are returned
        // unchanged.
        if (type.equals("blog-comment")) {
            return "blog comment";
        } else if (type.equals("business-review")) {
            return "review";
        }
        return type;
    }

    // private helpers
    private String getBuildInfo() {
        return String.format("Android/%1$s %2$s/%3$s/%4$s", Build.VERSION.RELEASE, Build.MANUFACTURER, Build.PRODUCT, Build.MODEL);
    }

    private String getAppVersionName(Context context) {
        String appVersion;
        try {
            // If the package lookup fails, the version reads unknown instead of throwing.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = "unknown";
        }
        return appVersion;
    }

    private String getWebViewVersionName(WebView webView) {
        String webViewVersion;
        try {
            WebSettings settings = webView.getSettings();
            // Passing null resets this WebView to its default user agent, so the value read next
            // is that default and any custom agent set earlier on it is replaced.
            settings.setUserAgentString(null);
            webViewVersion = settings.getUserAgentString();
        } catch (Exception e) {
            e.printStackTrace();
            webViewVersion = "unknown";
        }
        return webViewVersion;
    }

    /**
     * Convert group api slug to feed top header section
     *
     * @param slug feed type
     * @return section id on success, 1 otherwise
     */
    public int getActiveFeedType(String slug) {
        // Switching on a null String throws; any slug other than the two listed maps to the posts
        // feed.
        switch (slug) {
            case "group_post":
                return ChooseCategoryActivity.FEED_TYPE_MY_GROUPS;
            case "leads_forum_post":
                return ChooseCategoryActivity.FEED_TYPE_LEADS_FORUM;
        }
        return ChooseCategoryActivity.FEED_TYPE_POSTS;
    }
}
