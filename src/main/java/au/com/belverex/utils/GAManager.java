/*
 * Wraps one Google Analytics tracker for the app. setupGA builds the screen-name table from string
 * resources, creates the tracker and tags it with the signed-in user's id. After that, the send
 * methods report screen views and events through it. Screen views can be sent by a class simple
 * name, which getGAScreenName translates through the table, or by a ready-made name. The tracker
 * is a static field that stays null until setupGA runs, so any method that touches it needs
 * setupGA to have been called first. The two home-activity helpers turn a feed type into a screen
 * name or a category resource for those send calls.
 */
package au.com.belverex.utils;

import android.content.Context;

import au.com.belverex.R;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.storage.Preferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * getInstance creates one shared instance lazily on its first call and returns that same instance
 * afterwards. screenNameMap lives on that instance, while the tracker is held statically.
 */
public class GAManager {

    private static GAManager instance = null;
    /**
     * Static and null until setupGA assigns it. setUserId, removeUserId, sendScreen and sendEvent
     * use it directly, so they depend on setupGA having run.
     */
    private static Tracker tracker = null;
    /**
     * Maps a class simple name to its Analytics screen name. It is null before setupGA, and
     * lookups then return null, so nothing is sent.
     */
    private Map<String, String> screenNameMap;

    public static GAManager getInstance() {
        if (instance == null) {
            instance = new GAManager();
        }
        return instance;
    }

    public void setupGA(Context context) {
        // The table is filled before the tracker exists, so sendScreenName lookups work as soon as
        // setupGA returns.
        setupScreenNames(context);

        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context); //Return the global Google Analytics instance.

        //Set custom dispatch period in seconds.
        googleAnalytics.setLocalDispatchPeriod(10);

        //Create the tracker; advertising id collection is disabled.
        tracker = googleAnalytics.newTracker("UA-00000000-0");
        // Uncaught exceptions are reported as hits. Because automatic activity tracking is turned
        // off two lines below, screen views are only sent through the explicit send calls in this
        // class.
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(false);
        tracker.enableAutoActivityTracking(false);

        // Called last because it needs the tracker assigned above.
        setUserId(context); //Set user GA id.
    }

    //Set User GA.
    public void setUserId(Context context) {

        // Set the user ID before sending any hits to Google Analytics so that
        // all data is tagged with the user's information.
        if (Preferences.isAuthTokenValid(context)) {
            // The id is only set when the stored token is valid, an account is stored, and both
            // the access token and the account id are non-empty. If any check fails, the tracker
            // keeps whatever uid it already had.
            AccountBasicsData accountBasicsData = Preferences.getUserAccount(context);
            if (accountBasicsData != null) {
                String authToken = Preferences.getAccessToken(context);
                String userId = accountBasicsData.getId();
                if (!ObjectUtil.isNullOrEmpty(authToken) &&
                        !ObjectUtil.isNullOrEmpty(userId)) {
                    // &uid is the Measurement Protocol user-id parameter, so every later hit from
                    // this tracker carries the account id.
                    tracker.set("&uid", userId); //Set user GA Id
                }
            }
        }
    }

    //Remove user GA id
    public void removeUserId() {
        // Setting null clears the parameter, so hits after this carry no user id until setUserId
        // sets it again.
        tracker.set("&uid", null);
    }

    private void setupScreenNames(Context context) {
        // Each setupGA call builds a new map that replaces the earlier one, so the names come from
        // the resources of the context passed most recently.
        screenNameMap = new HashMap<String, String>();

        //Maps each class simple name to its GA screen name defined in the string resources.
        screenNameMap.put("LocationPostActivity", context.getString(R.string.GA_SCREEN_CURRENT_POST_LOCATION));
        screenNameMap.put("MessageThreadActivity", context.getString(R.string.GA_SCREEN_CONVERSATION));
        screenNameMap.put("EventDetailsActivity", context.getString(R.string.GA_SCREEN_EVENT_DETAIL));
        screenNameMap.put("EventsFragment", context.getString(R.string.GA_SCREEN_EVENTS));
        screenNameMap.put("AfterIntroActivity", context.getString(R.string.GA_SCREEN_AFTER_INTRO_SCREEN));
        screenNameMap.put("ForgotPasswordActivity", context.getString(R.string.GA_SCREEN_FORGOT_PASSWORD));
        screenNameMap.put("LoginActivity", context.getString(R.string.GA_SCREEN_LOGIN));
        screenNameMap.put("ChooseInviteActivity", context.getString(R.string.GA_SCREEN_INVITE_FRIENDS_TO_NABO));
        screenNameMap.put("NeighboursActivity", context.getString(R.string.GA_SCREEN_NEIGHBOURS));
        screenNameMap.put("NeighboursFilterActivity", context.getString(R.string.GA_SCREEN_NEIGHBOURS_FILTER));
        screenNameMap.put("FilterNeighboursSuburbActivity", context.getString(R.string.GA_SCREEN_NEIGHBOURS_SUBURB_FILTER));
        screenNameMap.put("FilterInterestActivity", context.getString(R.string.GA_SCREEN_NEIGHBOURS_INTEREST_FILTER));
        screenNameMap.put("FilterLocationRangeActivity", context.getString(R.string.GA_SCREEN_NEIGHBOURS_LOCATION_RANGE_FILTER));
        screenNameMap.put("WriteMessageActivity", context.getString(R.string.GA_SCREEN_WRITE_MESSAGE));
        screenNameMap.put("ChooseCategoryActivity", context.getString(R.string.GA_SCREEN_SELECT_POST_CATEGORY));
        screenNameMap.put("ChooseSuburbsActivity", context.getString(R.string.GA_SCREEN_SHARE_POST_WITH));
        screenNameMap.put("PostDetailActivity", context.getString(R.string.GA_SCREEN_POST_DETAIL));
        screenNameMap.put("SplashActivity", context.getString(R.string.GA_SCREEN_APP_STARTUP));
        screenNameMap.put("WritePostActivity", context.getString(R.string.GA_SCREEN_WRITE_POST));
        screenNameMap.put("InviteEmailActivity", context.getString(R.string.GA_SCREEN_INVITE_VIA_EMAIL));
        screenNameMap.put("InviteSMSActivity", context.getString(R.string.GA_SCREEN_INVITE_VIA_SMS));
        screenNameMap.put("SendLetterActivity", context.getString(R.string.GA_SCREEN_SEND_LETTER));
        screenNameMap.put("PostReplyEditActivity", context.getString(R.string.GA_SCREEN_EDIT_REPLY));
        screenNameMap.put("VerifyLocationActivity", context.getString(R.string.GA_SCREEN_VERIFY_LOCATION));
        screenNameMap.put("whyVerifyAddress", context.getString(R.string.GA_SCREEN_WHY_VERIFY_ADDRESS));
        screenNameMap.put("BusinessListFragment", context.getString(R.string.GA_SCREEN_BUSINESSES));
        screenNameMap.put("BusinessFilterActivity", context.getString(R.string.GA_SCREEN_BUSINESSES_MAIN_FILTER));
        screenNameMap.put("FilterBusinessCategoryActivity", context.getString(R.string.GA_SCREEN_BUSINESSES_CATEGORY_FILTER));
        screenNameMap.put("FilterBusinessLocationTypeActivity", context.getString(R.string.GA_SCREEN_BUSINESSES_VIEW_BY_FILTER));
        screenNameMap.put("FilterBusinessLocationActivity", context.getString(R.string.GA_SCREEN_BUSINESSES_LOCATION_FILTER));
        screenNameMap.put("FilterBusinessSortByActivity", context.getString(R.string.GA_SCREEN_BUSINESSES_SORT_FILTER));
        screenNameMap.put("BusinessDetailsActivity", context.getString(R.string.GA_SCREEN_BUSINESS_PROFILE));
        screenNameMap.put("NotificationsFragment", context.getString(R.string.GA_SCREEN_NOTIFICATIONS));
        screenNameMap.put("WhatsNewActivity", context.getString(R.string.GA_SCREEN_WHATS_NEW));
        screenNameMap.put("HouseholdActivity", context.getString(R.string.GA_SCREEN_MEMBER_PROFILE_HOUSEHOLD));
        screenNameMap.put("HouseholdChildActivity", context.getString(R.string.GA_SCREEN_ADD_EDIT_HOUSEHOLD_CHILD));
        screenNameMap.put("HouseholdLivesWithActivity", context.getString(R.string.GA_SCREEN_ADD_EDIT_HOUSEHOLD_LIVES_WITH));
        screenNameMap.put("HouseholdPetActivity", context.getString(R.string.GA_SCREEN_ADD_EDIT_HOUSEHOLD_PET));
        screenNameMap.put("PostThankersActivity", context.getString(R.string.GA_SCREEN_POST_THANKERS));
        screenNameMap.put("VerifySuccessInfoActivity", context.getString(R.string.GA_SCREEN_VERIFY_SUCCESS_INFO));
        screenNameMap.put("AccountContactActivity", context.getString(R.string.GA_SCREEN_ADD_EDIT_CONTACT_DETAILS));
        screenNameMap.put("FilterEventsLocationActivity", context.getString(R.string.GA_SCREEN_EVENTS_LOCATION_FILTER));
        screenNameMap.put("ImageActivity", context.getString(R.string.GA_SCREEN_IMAGE_FULL_VIEW));
        screenNameMap.put("ImageGalleryActivity", context.getString(R.string.GA_SCREEN_IMAGE_GALLERY));
        screenNameMap.put("OfferUpdatesActivity", context.getString(R.string.GA_SCREEN_OFFERS_UPDATES));
        screenNameMap.put("PersonalInterestActivity", context.getString(R.string.GA_SCREEN_ADD_EDIT_INTEREST));
        screenNameMap.put("EventsFilterActivity", context.getString(R.string.GA_SCREEN_EVENTS_MAIN_FILTER));
        screenNameMap.put("MyEventsActivity", context.getString(R.string.GA_SCREEN_MY_EVENTS));
        screenNameMap.put("FilterEventsTimeActivity", context.getString(R.string.GA_SCREEN_EVENTS_TIME_FILTER));
        screenNameMap.put("WhyVerifyInfoActivity", context.getString(R.string.GA_SCREEN_WHY_VERIFY_INFO));
        screenNameMap.put("AccountNameActivity", context.getString(R.string.GA_SCREEN_EDIT_MEMBER_NAME));
        screenNameMap.put("OrganisationCreatedActivity", context.getString(R.string.GA_SCREEN_ORGANISATION_CREATED));
        screenNameMap.put("AccountResidenceSinceActivity", context.getString(R.string.GA_SCREEN_ADD_EDIT_RESIDENT_SINCE));
        screenNameMap.put("AccountFeedActivity", context.getString(R.string.GA_SCREEN_MEMBER_PROFILE_FEED));
        screenNameMap.put("FilterEventsCategoriesActivity", context.getString(R.string.GA_SCREEN_EVENTS_CATEGORY_FILTER));
        screenNameMap.put("ReportItemReasonActivity", context.getString(R.string.GA_SCREEN_REPORT_ITEM_REASON));
        screenNameMap.put("TermsConditionsActivity", context.getString(R.string.GA_SCREEN_TERMS_CONDITIONS));
        screenNameMap.put("ListAttachmentsActivity", context.getString(R.string.GA_SCREEN_LIST_ATTACHMENTS));
        screenNameMap.put("FilterEventsCitiesAndRegionsActivity", context.getString(R.string.GA_SCREEN_EVENTS_ADVANCED_LOCATION_FILTER));
        screenNameMap.put("ReportItemMessageActivity", context.getString(R.string.GA_SCREEN_REPORT_ITEM_MESSAGE));
        screenNameMap.put("ReportItemSubReasonActivity", context.getString(R.string.GA_SCREEN_REPORT_ITEM_SUB_REASON));
        screenNameMap.put("FilterEventsSelectOtherAreaActivity", context.getString(R.string.GA_SCREEN_EVENTS_ADVANCED_SELECT_AREA_LOCATION_FILTER));
        screenNameMap.put("ItemReportedActivity", context.getString(R.string.GA_SCREEN_ITEM_REPORTED));
        screenNameMap.put("VerifyCallActivity", context.getString(R.string.GA_SCREEN_VERIFY_CALL));
        screenNameMap.put("InfoActivity", context.getString(R.string.GA_SCREEN_ADD_EDIT_ABOUT_ME));
        // BusinessListFragment and BusinessListActivity both report the same businesses screen
        // name, so their views are counted together.
        screenNameMap.put("BusinessListActivity", context.getString(R.string.GA_SCREEN_BUSINESSES));
    }

    private String getGAScreenName(String screen) {
        // A class with no entry, or a call before setupGA, yields null.
        return this.screenNameMap != null ? this.screenNameMap.get(screen) : null;
    }

    //Send screen name looked up by class simple name, e.g. sendScreenName(this.getClass().getSimpleName()).
    void sendScreenName(String screen) {
        // An unmapped name becomes null and sendScreen then sends nothing; for example,
        // sendScreenName("UnknownActivity") has no effect.
        sendScreen(getGAScreenName(screen));
    }

    //Send screen name directly. Nothing is sent when the name is null.
    public void sendScreen(String screenName) {
        if (screenName != null) {
            // The screen name is stored on the tracker, so it is carried by this hit and by every
            // later hit until it is changed.
            tracker.setScreenName(screenName); //Provide a screen name for a view associated with this Tracker.
            tracker.send(new HitBuilders.ScreenViewBuilder().build()); //Send an app screen-view hit.
        }
    }

    void sendCampaignParamsFromUrl(String screen, String url) {
        String name = getGAScreenName(screen);
        if (name != null) {
            tracker.setScreenName(name);
            // setCampaignParamsFromUrl parses the url's utm campaign parameters into this screen
            // view. As with sendScreenName, a screen with no table entry sends nothing.
            tracker.send(new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(url).build());
        }
    }

    //Send the events.
    public void sendEvent(String category, String action, String label, String screen) {
        // The given screen name replaces the one left by any earlier screen view and stays on the
        // tracker for later hits.
        tracker.setScreenName(screen);
        //At a minimum, the category and action values must be provided. The label is optional.
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    //Using String resources to send event category, action and label. A zero resource id sends null.
    public void sendEvent(Context ctx, int category, int action, int label, String screen) {
        // Each id of 0 becomes null instead of being resolved; for example, sendEvent(ctx, cat,
        // act, 0, screen) sends an event with a null label. Any non-zero id must name a string
        // resource.
        sendEvent((category == 0) ? null : ctx.getString(category),
                (action == 0) ? null : ctx.getString(action),
                (label == 0) ? null : ctx.getString(label),
                screen);
    }

    //Using String resources for category and action, with a plain label.
    public void sendEvent(Context context, int categoryID, int actionID, String value, String screen) {
        // Category and action follow the same zero-to-null rule as the overload above, while the
        // label string is passed through as given.
        sendEvent((categoryID == 0) ? null : context.getString(categoryID),
                (actionID != 0) ? context.getString(actionID) : null,
                value, screen);
    }

    /**
     * Picks the home screen's screen name. postDetails takes precedence over feedType, feed types
     * 0 and 1 share the nearby-feed name, and 2 to 4 map to their own screens. Any other value,
     * for example 7, leaves resource at 0, so null is returned, and sendScreen ignores null.
     */
    public String getScreenNameFromHomeActivity(Context ctx, int feedType, boolean postDetails) {
        int resource = 0;
        if (postDetails) {
            resource = R.string.GA_SCREEN_POST_DETAIL;
        } else {
            switch (feedType) {
                case 0:
                case 1:
                    resource = R.string.GA_SCREEN_NEARBY_FEED;
                    break;
                case 2:
                    resource = R.string.GA_SCREEN_MY_POSTS;
                    break;
                case 3:
                    resource = R.string.GA_SCREEN_MY_FAVOURITES;
                    break;
                case 4:
                    resource = R.string.GA_SCREEN_LEADS_FORUM;
                    break;
            }
        }

        return resource != 0 ? ctx.getString(resource) : null;
    }

    /**
     * Makes the same choice as getScreenNameFromHomeActivity but returns the raw resource id. For
     * an unmatched feed type it returns 0, which the int sendEvent overloads turn into a null
     * category.
     */
    public int getCategoryFromHomeActivity(int feedType, boolean postDetails) {
        int resource = 0;
        if (postDetails) {
            resource = R.string.GA_CATEGORY_POST_DETAIL;
        } else {
            switch (feedType) {
                case 0:
                case 1:
                    resource = R.string.GA_CATEGORY_HUB;
                    break;
                case 2:
                    resource = R.string.GA_CATEGORY_MY_POSTS;
                    break;
                case 3:
                    resource = R.string.GA_CATEGORY_MY_FAVOURITES;
                    break;
                case 4:
                    resource = R.string.GA_CATEGORY_LEADS_FORUM;
                    break;
            }
        }

        return resource;
    }
}
