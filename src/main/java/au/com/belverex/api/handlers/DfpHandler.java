/*
 * Loads one native custom-template ad through the Google Mobile Ads SDK for a user whose
 * registration is complete, and shows it in DfpActivity. popUp clears the runAd flag and records
 * the request time before it starts loading. After that, later calls do nothing until
 * setRunAd(true) is called or the load fails. getPublisherAdRequest builds the targeting from the
 * stored account. The loaded-ad listener passes the ad to showAd, which waits until five seconds
 * have passed since the request before starting the activity.
 */
package au.com.belverex.api.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import au.com.belverex.NaboApplication;
import au.com.belverex.R;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.DfpActivity;
import au.com.belverex.utils.AccountUtil;
import au.com.belverex.utils.ObjectUtil;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

import java.util.Calendar;

public class DfpHandler {

    /**
     * Created lazily on the first getInstance call and shared for the whole process, so runAd and
     * timestamp carry over between screens.
     */
    private static DfpHandler instance;

    /**
     * Gate for popUp. True lets the next call request an ad; popUp sets it to false, and only
     * setRunAd(true), including the one in the failed-load listener, opens it again.
     */
    private boolean runAd = true;
    /**
     * Wall-clock milliseconds when the current ad request started; showAd measures its five-second
     * minimum from this value.
     */
    private long timestamp;

    private DfpHandler() {

    }

    public static DfpHandler getInstance() {
        if (instance == null) {
            instance = new DfpHandler();
        }

        return instance;
    }

    public void setRunAd(boolean runAd) {
        this.runAd = runAd;
    }

    public void popUp(final Context context) {
        if (runAd) {
            AccountBasicsData accountBasicsData = Preferences.getUserAccount(context);
            if (accountBasicsData != null && AccountUtil.getInstance().hasUserCompletedRegistration(accountBasicsData)) {
                // Cleared before the asynchronous load starts, so repeated popUp calls while the
                // ad is loading don't send duplicate requests.
                runAd = false;
                timestamp = Calendar.getInstance().getTimeInMillis();

                AdLoader.Builder builder = new AdLoader.Builder(context, context.getString(R.string.native_ad_unit_dfp_pop_up));
                builder.forCustomTemplateAd("11789129", new NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener() {
                    public void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad) {
                        showAd(context, ad);
                    }
                }, new NativeCustomTemplateAd.OnCustomClickListener() {
                    public void onCustomClick(NativeCustomTemplateAd ad, String assetName) {

                    }
                });

                AdListener adListener = new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // A failed load re-opens the gate so a later popUp can try again; a
                        // successful load leaves it closed.
                        setRunAd(true);
                    }
                };
                builder.withAdListener(adListener);

                PublisherAdRequest adRequest = getPublisherAdRequest(accountBasicsData);
                builder.build().loadAd(adRequest);
            }
        }
    }

    private PublisherAdRequest getPublisherAdRequest(AccountBasicsData accountBasicsData) {
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();

        if (accountBasicsData != null) {
            String[] dfpCampaigns = accountBasicsData.getDfpCampaigns();
            if (dfpCampaigns != null) {
                // Each campaign name becomes its own targeting key, with the value "true".
                for (int i = 0; i < dfpCampaigns.length; i++) {
                    builder = builder.addCustomTargeting(dfpCampaigns[i], "true");
                }
            }

            String suburbName = accountBasicsData.getSuburbName();
            if (!ObjectUtil.isNullOrEmpty(suburbName)) {
                // Capitalises only the first letter: "NORTH BEACH" becomes "north beach" and then
                // "North beach". The isNullOrEmpty check above is what guards substring(0, 1).
                suburbName = suburbName.toLowerCase();
                builder = builder.addCustomTargeting("suburb-name", String.format("%1$s%2$s",
                        suburbName.substring(0, 1).toUpperCase(),
                        suburbName.substring(1)));
            }

            builder = builder.addCustomTargeting("first-name", accountBasicsData.getFirstName());
        }

        builder = builder.addCustomTargeting("device-type", "android");

        return builder.build();
    }

    // Shows the ad no sooner than 5 seconds after it was requested
    private void showAd(final Context context, final NativeCustomTemplateAd nativeCustomTemplateAd) {
        // While the app is in the background the ad is dropped: no retry is posted and runAd stays
        // false.
        if (!NaboApplication.isAppInBackground()) {
            long timestampNow = Calendar.getInstance().getTimeInMillis();
            long difference = timestampNow - timestamp;
            long pause = 5000;
            // If the ad arrived early, showAd runs again after the remaining time. An ad loaded
            // 1200 ms after the request is retried 3800 ms later, when the difference reaches 5000
            // and the else branch runs. The retry checks the background state again.
            if (difference < pause) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showAd(context, nativeCustomTemplateAd);
                    }
                }, pause - difference);
            } else {
                // The ad reaches DfpActivity through this static field, not through the Intent.
                DfpActivity.nativeCustomTemplateAd = nativeCustomTemplateAd;

                Intent intent = new Intent(context, DfpActivity.class);
                // NEW_TASK lets startActivity succeed when context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }
}
