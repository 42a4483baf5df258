// Stand-in for com.google.android.gms.ads.formats.NativeContentAd (Google Mobile Ads SDK): a
// native content ad, with the members the feed reads.
package com.google.android.gms.ads.formats;

import android.os.Bundle;

import java.util.List;

public abstract class NativeContentAd extends NativeAd {

    public abstract List<NativeAd.Image> getImages();

    public abstract CharSequence getBody();

    public abstract boolean recordImpression(Bundle clickData);

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd contentAd);
    }
}
