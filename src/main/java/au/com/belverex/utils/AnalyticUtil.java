/*
 * Builds screen names and labels for analytics events and hands them, with category and action
 * string resources, to GAManager for sending. Screen names are string resources chosen by feed
 * section. The sponsored-post label is shared by the impression and tap events.
 */
package au.com.belverex.utils;

import android.content.Context;

import au.com.belverex.R;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.storage.Preferences;

public class AnalyticUtil {

    private static AnalyticUtil instance;

    private AnalyticUtil() {
    }

    /**
     * Creates the single instance on the first call and returns that same one afterwards.
     */
    public static AnalyticUtil getInstance() {
        if (null == instance) {
            instance = new AnalyticUtil();
        }
        return instance;
    }

    // screen names
    public String getFeedScreenName(Context context, int sectionId, boolean isPostDetail) {
        int stringId;
        // A post detail screen takes priority, so sectionId is ignored whenever isPostDetail is
        // true.
        if (isPostDetail) {
            stringId = R.string.GA_SCREEN_POST_DETAIL;
        } else {
            switch (sectionId) {
                case 2:
                    stringId = R.string.GA_SCREEN_MY_POSTS;
                    break;
                case 3:
                    stringId = R.string.GA_SCREEN_MY_FAVOURITES;
                    break;
                case 4:
                    stringId = R.string.GA_SCREEN_LEADS_FORUM;
                    break;
                // Any section id other than 2, 3 or 4, including 1, falls back to the nearby feed
                // name.
                default:
                    stringId = R.string.GA_SCREEN_NEARBY_FEED;
                    break;
            }
        }
        return context.getString(stringId);
    }

    // sponsored post
    public void sendSponsoredPostImpression(Context context, String advertiserName, String postId, String screenName) {
        String label = getSponsoredPostLabel(advertiserName, postId);
        GAManager.getInstance().sendEvent(context, R.string.GA_CATEGORY_SPONSORED_POST, R.string.GA_ACTION_IMPRESSION, label, screenName);
    }

    public void sendSponsoredPostTap(Context context, int action, String advertiserName, String postId, String screenName) {
        String label = getSponsoredPostLabel(advertiserName, postId);
        // Unlike the impression event, the action here is whatever string resource id the caller
        // passes in.
        GAManager.getInstance().sendEvent(context, R.string.GA_CATEGORY_SPONSORED_POST, action, label, screenName);
    }

    // property sales
    public void sendPropertySalesEvent(Context context) {
        AccountBasicsData account = Preferences.getUserAccount(context);
        // With no stored account, the event is still sent, with a null label.
        String label = account != null ? account.getSuburbName() : null;
        GAManager.getInstance().sendEvent(context, R.string.GA_CATEGORY_PROPERTY_SALES_POST, R.string.GA_ACTION_VIEW_ALL_SALES_TAPPED, label, context.getString(R.string.GA_SCREEN_NEARBY_FEED));
    }

    // helpers
    public String getSponsoredPostLabel(String advertiserName, String postId) {
        // Joins the two values with an underscore, so advertiser shop and post 42 give shop_42; a
        // null argument appears as the text null.
        return String.format("%1$s_%2$s", advertiserName, postId);
    }
}
