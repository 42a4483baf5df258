/*
 * Holds the state of one native ad slot: whether a request is still pending, the loaded
 * NativeContentAd, and whether an impression has been marked. All three values change only through
 * the setters, so callers are responsible for keeping them consistent.
 */
package au.com.belverex.item;

import com.google.android.gms.ads.formats.NativeContentAd;

public class AdItem {
    private boolean requestPending;

    private NativeContentAd nativeContentAd;
    private boolean impressionView;

    /**
     * Only the pending flag is chosen by the caller; a new item starts with no ad and with its
     * impression flag cleared.
     */
    public AdItem(boolean requestPending) {
        this.requestPending = requestPending;
        this.nativeContentAd = null;
        this.impressionView = false;
    }

    public NativeContentAd getNativeContentAd() {
        return nativeContentAd;
    }

    public void setNativeContentAd(NativeContentAd nativeContentAd) {
        this.nativeContentAd = nativeContentAd;
    }

    public boolean isImpressionView() {
        return impressionView;
    }

    public void setImpressionView(boolean impressionView) {
        this.impressionView = impressionView;
    }

    public boolean isRequestPending() {
        return requestPending;
    }

    public void setRequestPending(boolean requestPending) {
        this.requestPending = requestPending;
    }
}
