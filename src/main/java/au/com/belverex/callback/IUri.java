/*
 * Callback receiving the Uri produced by a task such as DeepLinkUriTask.
 */
package au.com.belverex.callback;

import android.net.Uri;

public interface IUri {
    void onTaskRequestResult(Uri uri);
}
