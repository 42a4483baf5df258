/*
 * Callback delivering a chosen image as a Uri or Facebook URL, plus the Facebook CallbackManager.
 */
package au.com.belverex.callback;

import android.net.Uri;

import com.facebook.CallbackManager;

public interface IImage {
    void onUri(Uri source);
    void onFacebook(String url);
    void onCallbackManager(CallbackManager callbackManager);
}
