// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics crash reporting): logs the
// exceptions it is given (android.util.Log) and keeps the user identifier, email and name that
// reports would carry (readable through the getters).
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static String userIdentifier;
    private static String userEmail;
    private static String userName;

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException (user " + userIdentifier + ")", throwable);
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.d(TAG, "setUserIdentifier " + identifier);
    }

    public static synchronized void setUserEmail(String email) {
        userEmail = email;
        Log.d(TAG, "setUserEmail " + email);
    }

    public static synchronized void setUserName(String name) {
        userName = name;
        Log.d(TAG, "setUserName " + name);
    }

    public static synchronized String getUserIdentifier() {
        return userIdentifier;
    }

    public static synchronized String getUserEmail() {
        return userEmail;
    }

    public static synchronized String getUserName() {
        return userName;
    }
}
