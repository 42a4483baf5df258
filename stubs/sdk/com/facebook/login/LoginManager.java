// Stand-in for com.facebook.login.LoginManager (Facebook SDK), a sign-in service. It signs in as
// the user that a setting on this machine names: the Java system property
//
//     stubs.facebook.user = "id|name|token"   or   "id|name|token|pictureUri"
//
// e.g. "1001|Jane Citizen|EAAB-test-token" (id: the Facebook user id; name: display name;
// token: the access token handed to the app; pictureUri, optional: what
// Profile.getProfilePictureUri returns, else null).
//
// logInWithReadPermissions answers, on the main looper, as the Facebook login activity would:
// with an activity result (request code FacebookSdk.getCallbackRequestCodeOffset()) passed to
// the CallbackManager last given to registerCallback. With the property set, the current
// AccessToken and Profile become that user's and the callback gets onSuccess; with it unset the
// callback gets onCancel; with a malformed value (fewer than three fields, or an empty token)
// it gets onError. No token is invented.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {

    public static final String USER_PROPERTY = "stubs.facebook.user";

    private static final String TAG = "LoginManager";
    private static final String EXTRA_USER = "stubs.facebook.user";

    private static LoginManager instance;

    private CallbackManager callbackManager;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    private static int loginRequestCode() {
        return FacebookSdk.getCallbackRequestCodeOffset();
    }

    public synchronized void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(loginRequestCode(), new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                return LoginManager.this.onActivityResult(resultCode, data, callback);
            }
        });
        this.callbackManager = callbackManager;
    }

    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        final String user = System.getProperty(USER_PROPERTY);
        Log.d(TAG, "logInWithReadPermissions " + permissions + (user == null ? ": no user set, cancelled" : ""));

        final CallbackManager manager;
        synchronized (this) {
            manager = callbackManager;
        }
        if (manager == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity.isDestroyed()) {
                    return;
                }
                Intent data = new Intent();
                int resultCode = Activity.RESULT_CANCELED;
                if (user != null) {
                    data.putExtra(EXTRA_USER, user);
                    resultCode = Activity.RESULT_OK;
                }
                manager.onActivityResult(loginRequestCode(), resultCode, data);
            }
        });
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String user = data == null ? null : data.getStringExtra(EXTRA_USER);
        if (resultCode != Activity.RESULT_OK || user == null) {
            callback.onCancel();
            return true;
        }

        String[] fields = user.split("\\|", -1);
        if (fields.length < 3 || fields[2].trim().isEmpty()) {
            callback.onError(new FacebookException("Malformed " + USER_PROPERTY + ": expected id|name|token[|pictureUri]"));
            return true;
        }
        String id = fields[0].trim();
        String name = fields[1].trim();
        String token = fields[2].trim();
        Uri pictureUri = (fields.length > 3 && !fields[3].trim().isEmpty()) ? Uri.parse(fields[3].trim()) : null;

        AccessToken accessToken = new AccessToken(token, id);
        AccessToken.setCurrentAccessToken(accessToken);
        Profile.setCurrentProfile(new Profile(id, name, pictureUri));
        callback.onSuccess(new LoginResult(accessToken));
        return true;
    }
}
