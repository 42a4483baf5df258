/*
 * Starts the Crashlytics and Answers kits and attaches the stored user's identifier, email and
 * name to crash reports. It reads these from Preferences through one lazily created shared
 * instance. clearCrashlyticsInfo resets all three fields to null.
 */
package au.com.belverex.utils;

import android.content.Context;

import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.storage.Preferences;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

public class FabricManager {

    private static FabricManager instance;

    private FabricManager() {
    }

    public static FabricManager getInstance() {
        if (instance == null) {
            instance = new FabricManager();
        }
        return instance;
    }

    /**
     * The kits are registered before the user information is set, so the Crashlytics setters run
     * after the kit has started.
     */
    public void initialiseFabric(Context context) {
        Fabric.with(context, new Crashlytics());
        Fabric.with(context, new Answers());
        addCrashlyticsInfo(context);
    }

    /**
     * Can be called again on its own, for example after the stored account changes. A missing
     * account only nulls the email and name; the identifier comes from a separate preference.
     */
    public void addCrashlyticsInfo(Context context) {
        AccountBasicsData accountBasicsData = au.com.belverex.storage.Preferences.getUserAccount(context);
        setCrashlyticsUserIdentifier(context);
        setCrashlyticsUserEmail(accountBasicsData);
        setCrashlyticsUserName(accountBasicsData);
    }

    public void clearCrashlyticsInfo() {
        Crashlytics.setUserIdentifier(null);
        Crashlytics.setUserEmail(null);
        Crashlytics.setUserName(null);
    }

    /**
     * An empty stored id is sent as null, so an empty string is never recorded as an identifier.
     */
    private void setCrashlyticsUserIdentifier(Context context) {
        // unique identifier
        String userId = au.com.belverex.storage.Preferences.getUserId(context);
        if (ObjectUtil.isNullOrEmpty(userId)) {
            userId = null;
        }
        Crashlytics.setUserIdentifier(userId);
    }

    /**
     * Sends null when there is no account or its email is empty.
     */
    private void setCrashlyticsUserEmail(AccountBasicsData accountBasicsData) {
        String email = null;
        if (accountBasicsData != null) {
            email = accountBasicsData.getEmail();
            if (ObjectUtil.isNullOrEmpty(email)) {
                email = null;
            }
        }
        Crashlytics.setUserEmail(email);
    }

    /**
     * Sends null when there is no account or its name is empty.
     */
    private void setCrashlyticsUserName(AccountBasicsData accountBasicsData) {
        String userName = null;
        if (accountBasicsData != null) {
            userName = accountBasicsData.getName();
            if (ObjectUtil.isNullOrEmpty(userName)) {
                userName = null;
            }
        }
        Crashlytics.setUserName(userName);
    }

}
