/*
 * Saves app and account state in the app's private SharedPreferences and reads it back. Scalars
 * are stored directly and objects as Gson JSON text. Every accessor looks up the package name,
 * opens the preferences file of that name and puts that name in front of each key. Server
 * responses come in through setExternalData, which saves the account, extras, linked accounts,
 * version and counters, then sends broadcasts so other screens can refresh. clearAppData undoes
 * the login part on sign-out, and the low-level put and remove helpers are synchronized on the
 * class.
 */
package au.com.belverex.storage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import au.com.belverex.AppConstants;
import au.com.belverex.api.data.AvatarData;
import au.com.belverex.api.data.CategoriesData;
import au.com.belverex.api.data.CategoryData;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.DataOAuth;
import au.com.belverex.api.data.EventCategoriesData;
import au.com.belverex.api.data.OtherAccounts;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.data.account.AccountConfig;
import au.com.belverex.api.data.account.AccountExtrasData;
import au.com.belverex.api.data.account.LoginData;
import au.com.belverex.api.data.account.LoginDataOAuth;
import au.com.belverex.ui.BaseMenuActivity;
import au.com.belverex.utils.AccountUtil;
import au.com.belverex.utils.DateUtil;
import au.com.belverex.utils.FabricManager;
import au.com.belverex.utils.ObjectUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * A static-only holder with no fields of its own. Every value lives in SharedPreferences, so any
 * Context of the same app sees the same data.
 */
public class Preferences {

    private static synchronized void put(Context context, PreferenceNameEnum key, String value) {
        // Passes on to the String-key overload. The enum key ends up in the stored name through
        // its toString().
        put(context, key.toString(), value);
    }

    /**
     * Takes a raw String key so that derived keys, such as the per-post keys built in
     * setHiddenPostId, can be stored the same way as enum keys.
     */
    private static synchronized void put(Context context, String key, String value) {

        String packageName = "";
        try {
            // If NameNotFoundException is thrown, the stack trace is printed and the method goes
            // on with the initial value instead of throwing.
            packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The stored name is the package name followed by the key. apply() updates the in-memory
        // map at once and writes to disk in the background.
        editor.putString(packageName + key, value).apply();
    }

    /**
     * Used for feed id and type, counters and versions. The matching reader getInt returns -1 for
     * a missing key, so -1 stands for "unset".
     */
    private static synchronized void put(Context context, PreferenceNameEnum key, int value) {

        String packageName = "";
        try {
            packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(packageName + key, value).apply();
    }

    /**
     * Only LAST_ACTIVITY_TIMESTAMP uses this overload. A key must always be written and read with
     * the same type, or SharedPreferences throws ClassCastException.
     */
    private static synchronized void put(Context context, PreferenceNameEnum key, long value) {

        String packageName = "";
        try {
            packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(packageName + key, value).apply();
    }

    /**
     * The only public put overload. It stores flags such as INTRO_SHOW and AUTH_TOKEN_VALID.
     */
    public static synchronized void put(Context context, PreferenceNameEnum key, boolean value) {

        String packageName = "";
        try {
            packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(packageName + key, value).apply();
    }

    /**
     * Returns def when the key is missing. Values written by the String put overload come back as
     * they were stored.
     */
    private static synchronized String get(Context context, PreferenceNameEnum key, String def) {

        String packageName = "";
        try {
            packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        return sharedPreferences.getString(packageName + key, def);
    }

    private static String get(Context context, PreferenceNameEnum key) {
        // With the empty default, callers test the result with equals("") or isNullOrEmpty to
        // detect "never stored".
        return get(context, key, "");
    }


    /**
     * Not synchronized, unlike the String get. A missing key gives -1, which the public counter
     * getters clamp to 0.
     */
    private static int getInt(Context context, PreferenceNameEnum key) {
        String packageName = "";
        try {
            packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(packageName + key, -1);
    }

    private static long getLong(Context context, PreferenceNameEnum key) {
        String packageName = "";
        try {
            packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        // Gives -1 when unset. resetLastActivity also stores -1, so a reset and a never-saved
        // value read the same.
        return sharedPreferences.getLong(packageName + key, -1);
    }

    private static String getString(Context context, PreferenceNameEnum key) {
        // Works like get with an empty default but is not synchronized. The String overload also
        // accepts derived keys.
        return getString(context, key.toString());
    }

    private static String getString(Context context, String key) {
        String packageName = "";
        try {
            packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        return sharedPreferences.getString(packageName + key, "");
    }

    /**
     * The def argument lets each flag choose what "never set" means. INTRO_SHOW defaults to false,
     * while AUTH_TOKEN_VALID and the hint flag default to true.
     */
    private static boolean getBoolean(Context context, PreferenceNameEnum key, boolean def) {

        String packageName = "";
        try {
            packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(packageName + key, def);
    }

    public static boolean getBoolean(Context context, PreferenceNameEnum key) {
        return getBoolean(context, key, false);
    }


    /**
     * Removes the key so that later reads get the reader's default again: -1, "" or def.
     */
    private static synchronized void remove(Context context, PreferenceNameEnum key) {
        String packageName = "";
        try {
            packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(packageName + key).apply();
    }


    public synchronized static String getSessionId(Context context) {
        // Returns "" when no session id has been stored or after clearAppData removed it.
        return get(context, PreferenceNameEnum.SESSION_ID);
    }

    public static void setUserActiveFeedId(Context context, int activeFeedId) {
        put(context, PreferenceNameEnum.USER_ACTIVE_FEED_ID, activeFeedId);
    }

    /**
     * Gives -1 if never set, but 0 after clearAppData, because that method writes 0 back after
     * removing the key.
     */
    public static int getUserActiveFeedId(Context context) {
        return getInt(context, PreferenceNameEnum.USER_ACTIVE_FEED_ID);
    }

    public static void setUserActiveFeedType(Context context, int activeFeedType) {
        put(context, PreferenceNameEnum.USER_ACTIVE_FEED_TYPE, activeFeedType);
    }

    public static int getUserActiveFeedType(Context context) {
        // Returns the raw stored type. getActiveFeedType narrows it to 4 or 0 for the hidden-post
        // keys.
        return getInt(context, PreferenceNameEnum.USER_ACTIVE_FEED_TYPE);
    }


    public static void setAvatarData(Context context, Data mData, String avatarKey) {
        // Writes nothing if mData, its external data or the account is null. The account is stored
        // even when it has no avatar; the avatar key and URL are only updated when an avatar is
        // present.
        if (mData != null) {
            Data.ExternalData externalData = mData.getExternal();
            if (externalData != null && externalData.getAccount() != null) {
                AccountBasicsData account = externalData.getAccount();
                setUserAccount(context, account);
                AvatarData avatarData = account.getAvatar();
                if (avatarData != null) {
                    Preferences.setUserAccountAvatarKey(context, avatarKey);
                    // The original avatar URL is saved next to the key. getUserAccountAvatarKey
                    // compares against it to decide whether the key is still current.
                    Preferences.setUserAccountAvatarUrl(context, avatarData.getOriginal());
                }
            }
        }
    }

    /**
     * Use with caution
     */
    public synchronized static void setUserAccount(Context context, AccountBasicsData account) {

        Gson gson = new Gson();
        // The whole object is serialized as JSON. A null account is written as the JSON text null,
        // which passes the non-empty check in getUserAccount, and Gson reads it back as null.
        String value = gson.toJson(account);
        put(context, PreferenceNameEnum.USER_ACCOUNT, value);
    }

    /**
     * Use with caution
     */
    private synchronized static void setUserAccountExtras(Context context, AccountExtrasData accountExtras) {

        Gson gson = new Gson();
        String value = gson.toJson(accountExtras);
        put(context, PreferenceNameEnum.USER_ACCOUNT_EXTRAS, value);
    }

    public static synchronized List<OtherAccounts> getOtherAccountList(Context context) {

        // Returns null when nothing is stored. Otherwise it returns a new list decoded from the
        // stored JSON on each call.
        String value = get(context, PreferenceNameEnum.USER_OTHER_ACCOUNT_LIST);
        if (value != null && !value.equals("")) {
            // The anonymous TypeToken keeps the generic element type, so Gson builds OtherAccounts
            // elements rather than generic maps.
            Type listType = new TypeToken<ArrayList<OtherAccounts>>() {
            }.getType();
            Gson gson = new Gson();
            return gson.fromJson(value, listType);
        }
        return null;
    }

    /**
     * Use with caution
     */
    private synchronized static void setOtherAccountList(Context context, List<OtherAccounts> accountList) {

        Gson gson = new Gson();
        String value = gson.toJson(accountList);
        put(context, PreferenceNameEnum.USER_OTHER_ACCOUNT_LIST, value);
    }

    public synchronized static AccountBasicsData getUserAccount(Context context) {

        // Each call parses the JSON into a new object. Changes made to the returned object are not
        // saved unless it is passed back to setUserAccount.
        String value = get(context, PreferenceNameEnum.USER_ACCOUNT);
        if ((value != null) && (!value.equals(""))) {
            Gson gson = new Gson();
            return gson.fromJson(value, AccountBasicsData.class);
        }
        return null;
    }

    /**
     * Extra account data.
     */
    public synchronized static AccountExtrasData getUserAccountExtras(Context context) {

        String value = get(context, PreferenceNameEnum.USER_ACCOUNT_EXTRAS);
        if ((value != null) && (!value.equals(""))) {
            Gson gson = new Gson();
            return gson.fromJson(value, AccountExtrasData.class);
        }
        return null;
    }

    public static void setCategories(Context context, CategoriesData categories) {
        Gson gson = new Gson();
        // The categories object is serialized whole. getCategoryName later parses it again on
        // every lookup.
        String value = gson.toJson(categories);

        put(context, PreferenceNameEnum.CATEGORIES, value);
    }


    /**
     * Event categories are kept under their own key, separate from CATEGORIES, and clearAppData
     * does not remove them.
     */
    public static void setEventCategories(Context context, EventCategoriesData categories) {
        Gson gson = new Gson();
        String value = gson.toJson(categories);

        put(context, PreferenceNameEnum.EVENT_CATEGORIES, value);
    }

    public static CategoriesData getCategories(Context context) {
        String value = get(context, PreferenceNameEnum.CATEGORIES);
        if ((value != null) && (!value.equals(""))) {
            Gson gson = new Gson();
            return gson.fromJson(value, CategoriesData.class);
        }
        return null;
    }

    public static void setAccountConfig(Context context, AccountConfig accountConfig) {
        Gson gson = new Gson();
        // Stored as JSON under ACCOUNT_CONFIG. clearAppData leaves this key in place.
        String value = gson.toJson(accountConfig);

        put(context, PreferenceNameEnum.ACCOUNT_CONFIG, value);
    }

    public static AccountConfig getAccountConfig(Context context) {
        String value = get(context, PreferenceNameEnum.ACCOUNT_CONFIG);
        if ((value != null) && (!value.equals(""))) {
            Gson gson = new Gson();
            return gson.fromJson(value, AccountConfig.class);
        }
        return null;
    }

    public static String getCategoryName(Context context, String categoryId) {
        // Returns null in two cases: categories were never stored (or were cleared), or findById
        // finds no entry for categoryId.
        CategoriesData categories = Preferences.getCategories(context);

        if (categories != null) {
            CategoryData data = categories.findById(categoryId);
            if (data != null) {
                return data.getName();
            }
        }

        return null;
    }

    public static EventCategoriesData getEventCategories(Context context) {
        String value = get(context, PreferenceNameEnum.EVENT_CATEGORIES);
        if ((value != null) && (!value.equals(""))) {
            Gson gson = new Gson();
            return gson.fromJson(value, EventCategoriesData.class);
        }
        return null;
    }

    public static synchronized void setSessionId(Context context, LoginDataOAuth loginData) {
        // A null loginData, or a null or empty session id, skips the write, so any session id
        // stored earlier stays in place. The LoginData overload below follows the same rule.
        if (loginData != null) {
            String sessionId = loginData.getSessionId();
            if (!ObjectUtil.isNullOrEmpty(sessionId)) {
                setSessionId(context, sessionId);
            }
        }
    }


    public static synchronized void setSessionId(Context context, LoginData loginData) {

        if (loginData != null) {
            String sessionId = loginData.getSessionId();
            if (!ObjectUtil.isNullOrEmpty(sessionId)) {
                setSessionId(context, sessionId);
            }
        }
    }

    private synchronized static void setSessionId(Context context, String sessionId) {

        put(context, PreferenceNameEnum.SESSION_ID, sessionId);
    }

    public static synchronized void setAccessToken(Context context, String token) {
        // The token is stored as given, including null, which clearAppData passes. getAccessToken
        // reads it with a "" default.
        put(context, PreferenceNameEnum.ACCESS_TOKEN, token);
    }

    public static synchronized String getAccessToken(Context context) {
        return getString(context, PreferenceNameEnum.ACCESS_TOKEN);
    }

    public static synchronized void setSeriesToken(Context context, String seriesToken) {
        // The series token is read back through getString, so a missing value comes back as "".
        put(context, PreferenceNameEnum.SERIES_TOKEN, seriesToken);
    }

    public static synchronized String getSeriesToken(Context context) {
        return getString(context, PreferenceNameEnum.SERIES_TOKEN);
    }

    public static synchronized void setLoginToken(Context context, String loginToken) {
        put(context, PreferenceNameEnum.LOGIN_TOKEN, loginToken);
    }

    public static synchronized String getLoginToken(Context context) {
        return getString(context, PreferenceNameEnum.LOGIN_TOKEN);
    }


    /**
     * The user id is not removed by clearAppData, so it survives sign-out.
     */
    public static synchronized void setUserId(Context context, String userId) {
        put(context, PreferenceNameEnum.USER_ID, userId);
    }

    public static synchronized String getUserId(Context context) {
        return getString(context, PreferenceNameEnum.USER_ID);
    }

    public static synchronized void clearAppData(Context context, boolean alsoEmail) {
        // Removes the session, cached categories, account, version and feed data first.
        // INTRO_SHOW, WHATS_NEW_VERSION, USER_ID, the counters, the avatar key and URL, the device
        // token, event categories and ACCOUNT_CONFIG are left untouched.
        remove(context, PreferenceNameEnum.SESSION_ID);
        remove(context, PreferenceNameEnum.CATEGORIES);
        remove(context, PreferenceNameEnum.ACCOUNT_VERSION);
        remove(context, PreferenceNameEnum.ACCESS_TOKEN);
        remove(context, PreferenceNameEnum.USER_ACCOUNT);
        remove(context, PreferenceNameEnum.USER_ACTIVE_FEED_ID);
        remove(context, PreferenceNameEnum.VERSION);
        remove(context, PreferenceNameEnum.USER_OTHER_ACCOUNT_LIST);
        remove(context, PreferenceNameEnum.SUBURB_COLLECTION_IDS);

        // After the removals, explicit values are written. The account and extras become JSON null
        // text, the active feed id becomes 0 instead of the unset -1, and the three tokens are put
        // as null.
        setUserAccount(context, null);
        setUserAccountExtras(context, null);
        setUserActiveFeedId(context, 0);

        setSeriesToken(context, null);
        setLoginToken(context, null);
        setAccessToken(context, null);

        // The email is kept unless alsoEmail is true, so getLoggedInEmail still returns it after
        // an ordinary clear.
        if (alsoEmail) {
            setLoggedInEmail(context, null);
        }

        // Also clears state held outside preferences: the menu activity's account data and the
        // crash-reporting info.
        BaseMenuActivity.resetAccountBasicsData();

        FabricManager.getInstance().clearCrashlyticsInfo();
    }

    private static void setAccountVersion(Context context, int version) {
        put(context, PreferenceNameEnum.ACCOUNT_VERSION, version);
    }

    private static int getAccountVersion(Context context) {
        // A missing key reads as -1 and is clamped to 0 below. If no account is stored, the
        // version is also forced to 0, whatever value was saved before.
        int version = getInt(context, PreferenceNameEnum.ACCOUNT_VERSION);
        AccountBasicsData basicsData = getUserAccount(context);

        if (basicsData == null) {
            version = 0;
        }
        if (version < 0) {
            version = 0;
        }

        return version;
    }

    public static String getVersion(Context context) {
        String version = get(context, PreferenceNameEnum.VERSION);
        if (ObjectUtil.isNullOrEmpty(version)) {
            // When the version was never stored or is empty, this fixed string is returned in its
            // place.
            version = "9999999";
        }
        return version;
    }

    private static void setVersion(Context context, String version) {
        // Null or empty versions are ignored, so a response without a version keeps the last one
        // stored.
        if (!ObjectUtil.isNullOrEmpty(version)) {
            put(context, PreferenceNameEnum.VERSION, version);
        }
    }

    public static void setHiddenPostId(Context context, String hideId, String filterHide) {
        int feedType = getActiveFeedType(context);

        // The hide id and the narrowed feed type both go into getItemKey. The resulting string key
        // is written through the String put overload, so entries for feed type 4 and type 0 are
        // kept apart.
        put(context, PreferenceNameEnum.HIDDEN_POST_ID.getItemKey(hideId, feedType), filterHide);
    }

    public static String getHiddenPostId(Context context, String hideId) {
        int feedType = getActiveFeedType(context);

        // The read uses the same feed-type narrowing as the write, so a lookup only finds entries
        // saved under the current narrowed type. It returns "" when nothing is stored.
        return getString(context, PreferenceNameEnum.HIDDEN_POST_ID.getItemKey(hideId, feedType));
    }

    // Collapses the stored feed type to 4 or 0; type 4 only counts for lead accounts
    private static int getActiveFeedType(Context context) {
        int feedType = 0;

        AccountBasicsData basicsData = getUserAccount(context);
        feedType = getUserActiveFeedType(context);

        // For a non-lead account, a stored type of 4 is bumped to 5, which then falls into the
        // else branch and becomes 0. For a lead account, 4 is left as it is.
        if (!AccountUtil.getInstance().isLead(basicsData)) {
            if (feedType == 4) {
                feedType = feedType + 1;
            }
        }

        // Every other value, including the unset -1, becomes 0. For example, a lead account with
        // type 4 gives 4, while the same type on a non-lead account, or type 2, gives 0.
        if (feedType == 4) {
            feedType = 4;
        } else {
            feedType = 0;
        }

        return feedType;
    }

    public synchronized static void setExternalData(Context context, Data.ExternalData externalData) {
        // A null externalData writes nothing. Otherwise every field is pulled out and handed to
        // the private overload, where null fields leave their stored values unchanged.
        if (externalData != null) {
            AccountBasicsData account = externalData.getAccount();
            AccountExtrasData accountExtras = externalData.getAccountExtras();
            List<OtherAccounts> accountsList = externalData.getOtherAccounts();
            String version = externalData.getVersion();
            Integer inboxCount = externalData.getInboxCount();
            Integer notificationsCount = externalData.getNotificationsCount();

            // The two item counters stay null when itemCounters is missing, so the counts stored
            // for them are not touched.
            Integer leadsForumNewPostsCount = null;
            Integer newNeighboursCount = null;

            Data.ExternalData.ItemCounters itemCounters = externalData.getItemCounters();

            if (itemCounters != null) {
                leadsForumNewPostsCount = itemCounters.getLeadsForumNewPostsCount();
                newNeighboursCount = itemCounters.getNewNeighboursCount();
            }

            setExternalData(context, account, accountExtras, accountsList, version, inboxCount, notificationsCount, leadsForumNewPostsCount, newNeighboursCount);
        }
    }

    public synchronized static void setExternalData(Context context, DataOAuth.ExternalData externalData) {
        // Same field extraction as the Data overload, for the DataOAuth response types. Both end
        // in the same private method.
        if (externalData != null) {
            AccountBasicsData account = externalData.getAccount();
            AccountExtrasData accountExtras = externalData.getAccountExtras();
            List<OtherAccounts> accountsList = externalData.getOtherAccounts();
            String version = externalData.getVersion();
            Integer inboxCount = externalData.getInboxCount();
            Integer notificationsCount = externalData.getNotificationsCount();

            Integer leadsForumNewPostsCount = null;
            Integer newNeighboursCount = null;

            DataOAuth.ExternalData.ItemCounters itemCounters = externalData.getItemCounters();

            if (itemCounters != null) {
                leadsForumNewPostsCount = itemCounters.getLeadsForumNewPostsCount();
                newNeighboursCount = itemCounters.getNewNeighboursCount();
            }

            setExternalData(context, account, accountExtras, accountsList, version, inboxCount, notificationsCount, leadsForumNewPostsCount, newNeighboursCount);
        }
    }

    private synchronized static void setExternalData(Context context, AccountBasicsData account, AccountExtrasData accountExtras, List<OtherAccounts> accountsList, String version, Integer inboxCount, Integer notificationsCount, Integer leadsForumNewPostsCount, Integer newNeighboursCount) {

        // The version is saved first, and only when it is non-empty.
        setVersion(context, version);

        boolean home = false;

        if (account != null) {
            // The account must be stored before getAccountVersion runs, because that method
            // returns 0 when no account is stored. For example, the first response after
            // clearAppData reads an unset -1, clamps it to 0 and stores 1; the next response
            // stores 2.
            setUserAccount(context, account);
            int acccountVersion = getAccountVersion(context);
            setAccountVersion(context, (acccountVersion+1));
            // The menu activity's account data is reset, then an intent with action
            // local_broadcast_account_data is broadcast so listeners can reload the account.
            BaseMenuActivity.resetAccountBasicsData();

            context.sendBroadcast(new Intent("local_broadcast_account_data"));
        }
        if (accountExtras != null) {
            setUserAccountExtras(context, accountExtras);
        }
        if (accountsList != null) {
            setOtherAccountList(context, accountsList);
        }
        // home records whether any counter was written, so at most one counter broadcast is sent
        // per call.
        if (inboxCount != null) {
            setInboxCount(context, inboxCount);
            home = true;
        }
        if (notificationsCount != null) {
            setNotificationCounter(context, notificationsCount);
            home = true;
        }
        if (leadsForumNewPostsCount != null) {
            setLeadsForumNewPostsCount(context, leadsForumNewPostsCount);
            home = true;
        }
        if (newNeighboursCount != null) {
            setNewNeighboursCount(context, newNeighboursCount);
            home = true;
        }
        if (home) {

            // The broadcast is sent only after all counters are stored, so a receiver reading the
            // getters sees the full set.
            context.sendBroadcast(new Intent("local_broadcast_notification_counter"));
        }

    }

    private static void setInboxCount(Context context, int inboxCount) {
        put(context, PreferenceNameEnum.INBOX_COUNT, inboxCount);
    }

    public static int getInboxCount(Context context) {
        // Unset reads as -1 and is returned as 0, so callers never see a negative count. The three
        // getters below clamp the same way.
        int inboxCount = getInt(context, PreferenceNameEnum.INBOX_COUNT);
        if (inboxCount < 0) {
            inboxCount = 0;
        }

        return inboxCount;
    }

    private static void setNotificationCounter(Context context, int notificationCounter) {
        put(context, PreferenceNameEnum.NOTIFICATIONS_COUNT, notificationCounter);
    }

    public static int getNotificationCounter(Context context) {
        int notificationCounter = getInt(context, PreferenceNameEnum.NOTIFICATIONS_COUNT);
        if (notificationCounter < 0) {
            notificationCounter = 0;
        }
        return notificationCounter;
    }

    private static void setLeadsForumNewPostsCount(Context context, int leadsForumNewPostsCount) {
        put(context, PreferenceNameEnum.LEADS_FORUM_NEW_POSTS_COUNT, leadsForumNewPostsCount);
    }

    public static int getLeadsForumNewPostsCount(Context context) {
        int leadsForumNewPostsCount = getInt(context, PreferenceNameEnum.LEADS_FORUM_NEW_POSTS_COUNT);
        if (leadsForumNewPostsCount < 0) {
            leadsForumNewPostsCount = 0;
        }
        return leadsForumNewPostsCount;
    }

    private static void setNewNeighboursCount(Context context, int newNeighboursCount) {
        put(context, PreferenceNameEnum.NEW_NEIGHBOURS_COUNT, newNeighboursCount);
    }

    public static int getNewNeighboursCount(Context context) {
        int newNeighboursCount = getInt(context, PreferenceNameEnum.NEW_NEIGHBOURS_COUNT);
        if (newNeighboursCount < 0) {
            newNeighboursCount = 0;
        }
        return newNeighboursCount;
    }

    /* ########################
     * ## APP
     ######################## */

    public static boolean haveShowIntroScreens(Context context) {
        // Returns false until setIntroScreenShown has run, because getBoolean defaults to false.
        return getBoolean(context, PreferenceNameEnum.INTRO_SHOW);
    }

    public static void setIntroScreenShown(Context context) {
        put(context, PreferenceNameEnum.INTRO_SHOW, true);
        // Marks the current what's-new version as seen together with the intro, so showWhatsNew
        // returns false straight after a fresh install's intro.
        setWhatsNewVersion(context);
    }

    public static boolean showWhatsNew(Context context) {
        // Unset reads -1, so what's new shows until setWhatsNewVersion has stored
        // AppConstants.VALUE_WHATS_NEW_CURRENT_VERSION. Raising that constant shows it again once.
        return getInt(context, PreferenceNameEnum.WHATS_NEW_VERSION) < AppConstants.VALUE_WHATS_NEW_CURRENT_VERSION;
    }

    public static void setWhatsNewVersion(Context context) {
        put(context, PreferenceNameEnum.WHATS_NEW_VERSION, AppConstants.VALUE_WHATS_NEW_CURRENT_VERSION);
    }

    public static String getLoggedInEmail(Context context) {
        // Both "" and a stored null come back as null, so callers only need one null check.
        String loggedInEmail = get(context, PreferenceNameEnum.LOGGED_IN_EMAIL);
        if (ObjectUtil.isNullOrEmpty(loggedInEmail)) {
            loggedInEmail = null;
        }

        return loggedInEmail;
    }

    public static void setLoggedInEmail(Context context, String email) {
        put(context, PreferenceNameEnum.LOGGED_IN_EMAIL, email);
    }

    public static void setFirebaseDeviceToken(Context context, String firebaseDeviceToken) {
        // The device token is stored under the NEW_GCM_TOKEN key and survives clearAppData.
        put(context, PreferenceNameEnum.NEW_GCM_TOKEN, firebaseDeviceToken);
    }

    public static String getFirebaseDeviceToken(Context context) {
        return get(context, PreferenceNameEnum.NEW_GCM_TOKEN);
    }

    public static void setUserAccountAvatarKey(Context context, String accountAvatarKey) {
        put(context, PreferenceNameEnum.USER_ACCOUNT_AVATAR_KEY, accountAvatarKey);
    }

    public static String getUserAccountAvatarKey(Context context, String loggedInAvatarUrl) {
        // The stored key is only returned when it is non-empty and loggedInAvatarUrl equals the
        // stored URL. Otherwise the current timestamp is returned as a new key, without being
        // saved. loggedInAvatarUrl must be non-null whenever a key is stored, because equals is
        // called on it.
        String accountAvatarKey = get(context, PreferenceNameEnum.USER_ACCOUNT_AVATAR_KEY);
        if (ObjectUtil.isNullOrEmpty(accountAvatarKey) || !loggedInAvatarUrl.equals(getUserAccountAvatarUrl(context))) {
            accountAvatarKey = String.valueOf(DateUtil.getInstance().getTimestamp());
        }

        return accountAvatarKey;
    }

    public static void setUserAccountAvatarUrl(Context context, String accountAvatarUrl) {
        put(context, PreferenceNameEnum.USER_ACCOUNT_AVATAR_URL, accountAvatarUrl);
    }

    public static String getUserAccountAvatarUrl(Context context) {
        return get(context, PreferenceNameEnum.USER_ACCOUNT_AVATAR_URL);
    }

    /* ########################
     * ## ACTIVITY / TIMEZONE
     ######################## */

    public static long getLastActivity(Context context) {
        // Gives -1 when never saved or after resetLastActivity.
        return getLong(context, PreferenceNameEnum.LAST_ACTIVITY_TIMESTAMP);
    }

    public static void resetLastActivity(Context context) {
        // The cast picks the long overload. An int -1 would be written with putInt, and getLong
        // would then throw ClassCastException on that key.
        put(context, PreferenceNameEnum.LAST_ACTIVITY_TIMESTAMP, (long) -1);
    }

    public static void saveLastActivity(Context context) {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getDefault();

        // The current time in milliseconds since the epoch.
        long ts = cal.getTimeInMillis();

        int offset = 0;
        // Subtracts the default zone's offset at that instant, since offset is 0. For example,
        // with a +36,000,000 ms offset, 1,000,000,000,000 becomes 999,964,000,000, and the
        // division below truncates it to 999,964,000.
        ts = (ts + (offset - tz.getOffset(ts)));
        ts = ts / 1000; // shifted by the default zone offset, in seconds

        put(context, PreferenceNameEnum.LAST_ACTIVITY_TIMESTAMP, ts);
    }

    public static void setAuthTokenValid(Context context, boolean authTokenValid) {
        put(context, PreferenceNameEnum.AUTH_TOKEN_VALID, authTokenValid);
    }

    public static boolean isAuthTokenValid(Context context) {
        // Defaults to true when never written, so the token counts as valid until
        // setAuthTokenValid(false) is called.
        return getBoolean(context, PreferenceNameEnum.AUTH_TOKEN_VALID, true);
    }

    public static void setHintAutoSavedEvent(Context context, boolean hintSeen) {
        put(context, PreferenceNameEnum.HINT_AUTO_SAVED_EVENT, hintSeen);
    }

    public static boolean showHintAutoSavedEvent(Context context) {
        // Defaults to true when never written. Otherwise it returns exactly the flag that
        // setHintAutoSavedEvent stored.
        return getBoolean(context, PreferenceNameEnum.HINT_AUTO_SAVED_EVENT, true);
    }
}
