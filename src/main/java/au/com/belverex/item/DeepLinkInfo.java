/*
 * Bundles a parsed Uri with the LinkAction chosen for it and the URL path segments. All three are
 * set once and have no setters.
 */
package au.com.belverex.item;

import android.net.Uri;

import au.com.belverex.type.LinkAction;

public class DeepLinkInfo {
    private Uri uriActionData;
    private LinkAction linkAction;
    private String[] urlPaths;

    public DeepLinkInfo(Uri uriActionData, LinkAction linkAction, String[] urlPaths) {
        this.uriActionData = uriActionData;
        this.linkAction = linkAction;
        this.urlPaths = urlPaths;
    }

    public Uri getUriActionData() {
        return uriActionData;
    }

    public LinkAction getLinkAction() {
        return linkAction;
    }

    /**
     * Returns the stored array itself, so element changes made by a caller are seen by this
     * object.
     */
    public String[] getUrlPaths() {
        return urlPaths;
    }
}
