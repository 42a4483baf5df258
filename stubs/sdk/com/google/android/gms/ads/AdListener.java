// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK): the listener an
// AdLoader reports to. The app overrides onAdFailedToLoad only.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }
}
