/*
 * Resolves and stores the API and web base URLs and the server type through a lazily created
 * single instance. The two URLs are cached in fields, and all three values are kept in private
 * SharedPreferences. A URL getter first returns its cached field. Otherwise it reads the stored
 * value; if that is null or empty, it formats a resource-name pattern with the stored server type
 * (storing the build type as the server type when none exists) and looks up that string resource
 * by name. The resolved URL is then saved back, so later launches read it straight from
 * preferences.
 */
package au.com.belverex;

import android.content.Context;
import android.content.SharedPreferences;

import au.com.belverex.utils.ObjectUtil;

public class AppConfigManager {
    /**
     * Created on the first getInstance call and never cleared, so cached URLs last for the life of
     * the process.
     */
    private static AppConfigManager instance = null;

    private String apiUrl = null;
    private String webUrl = null;

    private AppConfigManager() {

    }

    public static AppConfigManager getInstance() {
        if (instance == null) {
            instance = new AppConfigManager();
        }
        return instance;
    }

    public boolean isServerSpecified(Context context) {
        return !ObjectUtil.isNullOrEmpty(getString(context, context.getString(R.string.preference_key_server_type)));
    }

    public String getApiUrl(Context context) {
        // Null means not yet resolved in this process. After the first call the field is returned
        // without rereading preferences, so only setApiUrl changes it.
        if (apiUrl == null) {
            apiUrl = getStringValue(context, R.string.preference_key_url_api, R.string.url_api_resource_name);
            // update now.
            setApiUrl(context, apiUrl);
        }
        return apiUrl;
    }

    public void setApiUrl(Context context, String apiUrl) {
        this.apiUrl = apiUrl;
        put(context, context.getString(R.string.preference_key_url_api), apiUrl);
    }

    public String getWebUrl(Context context) {
        if (webUrl == null) {
            webUrl = getStringValue(context, R.string.preference_key_url_web, R.string.url_web_resource_name);
            // update now.
            setWebUrl(context, webUrl);
        }
        return webUrl;
    }

    public void setWebUrl(Context context, String webUrl) {
        this.webUrl = webUrl;
        put(context, context.getString(R.string.preference_key_url_web), webUrl);
    }

    public String getServerType(Context context) {
        return getString(context, context.getString(R.string.preference_key_server_type));
    }

    public void setServerType(Context context, String serverType) {
        put(context, context.getString(R.string.preference_key_server_type), serverType);
    }

    private String getStringValue(Context context, int preferenceKeyResId, int defaultResourceNameResId) {
        String value = getString(context, context.getString(preferenceKeyResId));
        if (ObjectUtil.isNullOrEmpty(value)) {
            String serverType = getString(context, context.getString(R.string.preference_key_server_type));
            if (ObjectUtil.isNullOrEmpty(serverType)) {
                serverType = BuildConfig.BUILD_TYPE;
                setServerType(context, BuildConfig.BUILD_TYPE);
            }
            // Substitutes the server type into the pattern string to form a resource name,
            // resolves that name to an id in this package, then reads the string.
            value = context.getString(getResourcesId(context, String.format(context.getString(defaultResourceNameResId), serverType), "string"));
        }
        return value;
    }

    public int getResourcesId(Context context, String name, String defType) {
        int resources;
        try {
            resources = context.getResources().getIdentifier(name, defType, context.getPackageName());
        } catch (Exception exception) {
            exception.printStackTrace();
            // A failed lookup is printed and reported as -1 rather than thrown to the caller.
            resources = -1;
        }
        return resources;
    }

    private String getString(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, null);
    }

    private void put(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
