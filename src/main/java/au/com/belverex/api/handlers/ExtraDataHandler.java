/*
 * Stores the server's login and account responses in Preferences and supplies the version
 * parameter map used by the API handlers. Each of the three saveData overloads pulls tokens, user
 * id, categories, event categories and account config out of its own response type. It then writes
 * the whole external data block and passes the pieces to saveAccountData. saveAccountData writes a
 * value only when it is present, so fields missing from a response leave the stored values in
 * place. The save methods are synchronized on the one shared instance, so two responses can't
 * interleave their writes.
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.api.data.CategoriesData;
import au.com.belverex.api.data.CategoryData;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.DataOAuth;
import au.com.belverex.api.data.EventCategoriesData;
import au.com.belverex.api.data.EventCategoryData;
import au.com.belverex.api.data.account.AccountConfig;
import au.com.belverex.api.data.account.AccountData;
import au.com.belverex.api.data.account.LoginData;
import au.com.belverex.api.data.account.LoginDataOAuth;
import au.com.belverex.storage.Preferences;
import au.com.belverex.utils.ObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ExtraDataHandler {

    /**
     * Created lazily by getInstance and shared by all callers; it is the lock the synchronized
     * save methods hold.
     */
    private static ExtraDataHandler instance;

    public static ExtraDataHandler getInstance() {
        if (instance == null) {
            instance = new ExtraDataHandler();
        }

        return instance;
    }

    /**
     * Returns a new mutable map on each call, holding only the stored version, so a caller can add
     * entries without affecting other requests.
     */
    public Map<String, String> getBasicMapParams(Context context) {
        Map<String, String> map = new HashMap<>();
        map.put("version", Preferences.getVersion(context));
        return map;
    }

    public synchronized void saveData(Context context, LoginDataOAuth loginDataOAuth) {
        if (loginDataOAuth != null) {
            AccountData accountData = loginDataOAuth.getData();
            // OAuth responses carry a DataOAuth.ExternalData, whose config getter is getConfig
            // rather than getAccountConfig.
            DataOAuth.ExternalData externalData = loginDataOAuth.getExternal();

            String accessToken = null;
            String loginToken = null;
            String seriesToken = null;
            String userId = null;
            ArrayList<CategoryData> categories = null;
            ArrayList<EventCategoryData> eventCategories = null;
            AccountConfig accountConfig = null;

            if (accountData != null) {
                accessToken = accountData.getAccessToken();
                loginToken = accountData.getLoginToken();
                seriesToken = accountData.getSeriesToken();
                userId = accountData.getUserId();
            }

            if (externalData != null) {
                categories = externalData.parseCategories();
                eventCategories = externalData.parseEventCategories();
                accountConfig = externalData.getConfig();

                // The raw external block is stored as it is, in addition to the parsed pieces
                // saved below.
                Preferences.setExternalData(context, externalData);
            }

            saveAccountData(context, categories, eventCategories, accountConfig, accessToken, loginToken, seriesToken, userId);
        }
    }

    public synchronized void saveData(Context context, LoginData loginData) {
        if (loginData != null) {
            AccountData accountData = loginData.getData();
            Data.ExternalData externalData = loginData.getExternal();

            String accessToken = null;
            String loginToken = null;
            String seriesToken = null;
            String userId = null;
            ArrayList<CategoryData> categories = null;
            ArrayList<EventCategoryData> eventCategories = null;
            AccountConfig accountConfig = null;

            if (accountData != null) {
                accessToken = accountData.getAccessToken();
                loginToken = accountData.getLoginToken();
                seriesToken = accountData.getSeriesToken();
                userId = accountData.getUserId();
            }

            if (externalData != null) {
                categories = externalData.parseCategories();
                eventCategories = externalData.parseEventCategories();
                accountConfig = externalData.getAccountConfig();

                Preferences.setExternalData(context, externalData);
            }

            saveAccountData(context, categories, eventCategories, accountConfig, accessToken, loginToken, seriesToken, userId);
        }
    }

    public synchronized void saveData(Context context, Data data) {
        if (data != null) {
            // A plain Data response has no account section, so the four token fields stay null and
            // saveAccountData leaves the stored tokens and user id untouched.
            Data.ExternalData externalData = data.getExternal();

            String accessToken = null;
            String loginToken = null;
            String seriesToken = null;
            String userId = null;
            ArrayList<CategoryData> categories = null;
            ArrayList<EventCategoryData> eventCategories = null;
            AccountConfig accountConfig = null;

            if (externalData != null) {
                categories = externalData.parseCategories();
                eventCategories = externalData.parseEventCategories();
                accountConfig = externalData.getAccountConfig();

                Preferences.setExternalData(context, externalData);
            }

            saveAccountData(context, categories, eventCategories, accountConfig, accessToken, loginToken, seriesToken, userId);
        }
    }

    private synchronized void saveAccountData(Context context, ArrayList<CategoryData> categories,
                                              ArrayList<EventCategoryData> eventCategories, AccountConfig accountConfig, String accessToken, String loginToken, String seriesToken, String userId) {
        // Each token is saved only when it is non-empty, so a response that omits one never erases
        // the stored value.
        if (!ObjectUtil.isNullOrEmpty(accessToken)) {
            Preferences.setAccessToken(context, accessToken);
        }

        if (!ObjectUtil.isNullOrEmpty(loginToken)) {
            Preferences.setLoginToken(context, loginToken);
        }

        if (!ObjectUtil.isNullOrEmpty(seriesToken)) {
            Preferences.setSeriesToken(context, seriesToken);
        }

        if (!ObjectUtil.isNullOrEmpty(userId)) {
            Preferences.setUserId(context, userId);
        }

        if (accountConfig != null) {
            Preferences.setAccountConfig(context, accountConfig);
        }

        // A null or empty category list keeps the categories already stored.
        saveCategories(context, categories);
        saveEventCategories(context, eventCategories);
    }

    private void saveCategories(Context context, ArrayList<CategoryData> categories) {
        if (categories != null && !categories.isEmpty()) {
            // Wrapped in CategoriesData because Preferences.setCategories takes the container, not
            // the bare list.
            CategoriesData categoriesData = new CategoriesData();
            categoriesData.setCategories(categories);
            Preferences.setCategories(context, categoriesData);
        }
    }

    private void saveEventCategories(Context context, ArrayList<EventCategoryData> eventCategories) {
        if (eventCategories != null && !eventCategories.isEmpty()) {
            EventCategoriesData eventCategoriesData = new EventCategoriesData();
            eventCategoriesData.setEventCategories(eventCategories);
            Preferences.setEventCategories(context, eventCategoriesData);
        }
    }
}
