/*
 * Decides which screen opens next for a deep-link intent (one with a data URI), a tapped push
 * notification (flagged in its extras), or a plain launch. Before following any link,
 * getNextIntentClass may pick a gate screen (version check splash, intro, what's new, login or
 * register), and the original intent is then forwarded to that screen. A link is split into path
 * segments, query parameters and fragment, and LinkAction turns these into an action. nextActivity
 * maps the action to an activity class plus extras, while unknown actions and hosts not in the
 * app's list open in an external viewer. Failures are caught, logged through LogHandler and sent
 * to a fallback screen or the browser; the singleton keeps no state between calls.
 */
package au.com.belverex.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import au.com.belverex.AppConfigManager;
import au.com.belverex.R;
import au.com.belverex.SplashActivity;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.EventCategoriesData;
import au.com.belverex.api.data.EventCategoryData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.AccountHandler;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.DfpHandler;
import au.com.belverex.api.handlers.LogHandler;
import au.com.belverex.api.handlers.NotificationsHandler;
import au.com.belverex.callback.IActivity;
import au.com.belverex.callback.IUri;
import au.com.belverex.controller.DeepLinkUriTask;
import au.com.belverex.item.DeepLinkInfo;
import au.com.belverex.item.LinkInfo;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.CalendarMonth;
import au.com.belverex.type.EventFilterTime;
import au.com.belverex.type.LinkAction;
import au.com.belverex.type.NeighbourSortBy;
import au.com.belverex.ui.BusinessDetailsActivity;
import au.com.belverex.ui.BusinessListActivity;
import au.com.belverex.ui.ChooseInviteActivity;
import au.com.belverex.ui.EventDetailsActivity;
import au.com.belverex.ui.EventsActivity;
import au.com.belverex.ui.HomeActivity;
import au.com.belverex.ui.IntroActivity;
import au.com.belverex.ui.LeaveGroupActivity;
import au.com.belverex.ui.MyEventsActivity;
import au.com.belverex.ui.NeighboursActivity;
import au.com.belverex.ui.NotificationsActivity;
import au.com.belverex.ui.OrganisationCreatedActivity;
import au.com.belverex.ui.PersonalInterestActivity;
import au.com.belverex.ui.WebViewActivity;
import au.com.belverex.ui.WhatsNewActivity;
import au.com.belverex.ui.inbox.InboxActivity;
import au.com.belverex.ui.inbox.MessageThreadActivity;
import au.com.belverex.ui.inbox.WriteMessageActivity;
import au.com.belverex.ui.login.ForgotPasswordActivity;
import au.com.belverex.ui.login.LoginActivity;
import au.com.belverex.ui.login.RegisterActivity;
import au.com.belverex.ui.post.PostDetailActivity;
import au.com.belverex.ui.post.WritePostActivity;
import au.com.belverex.ui.profile.AccountActivity;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Keeps no per-call state, so each routing decision is rebuilt from the incoming intent and from
 * values read out of Preferences at that moment.
 */
public class LinkActionUtil {
    //region Variables

    private static LinkActionUtil instance;

    /**
     * getLinkInfo accepts a push message only when its actionToBePerformed field equals this value
     * exactly, case included.
     */
    private static final String VALUE_LINK = "link";

    //endregion

    //region Private methods - Singleton

    private LinkActionUtil() {

    }

    //endregion

    //region Public methods - Singleton

    public static LinkActionUtil getInstance() {
        // Created on the first call; every later call returns the same object.
        if(instance == null) {
            instance = new LinkActionUtil();
        }
        return instance;
    }

    //endregion

    //region Public methods - Push notification

    public LinkInfo getLinkInfo(RemoteMessage remoteMessage) throws Exception {
        // Each rejection throws with its own message instead of returning null, so callers must
        // catch and can tell the checks apart.
        if(remoteMessage == null) {
            throw new Exception("Remote message is null.");
        }

        Map<String, String> data = remoteMessage.getData();

        // A message with an empty data map is rejected here, before any field is read.
        if(data == null || data.isEmpty()) {
            throw new Exception("Remote message data is missing.");
        }

        // <editor-fold desc="Retrieving data">

        String notificationId = data.get("notificationId");
        String title = data.get("title");
        String body = data.get("body");
        String actionToBePerformed = data.get("actionToBePerformed");
        String extraDataForAction = data.get("extraDataForAction");

        // </editor-fold>

        // <editor-fold desc="Verifying data">

        String actionData = getActionData(extraDataForAction);

        // Only one of title or body is required; a message carrying just a body still passes.
        if(ObjectUtil.isNullOrEmpty(title) && ObjectUtil.isNullOrEmpty(body)) {
            throw new Exception("Title and body content is missing.");
        }

        // Any action other than "link" is rejected, and so is a missing one.
        if(ObjectUtil.isNullOrEmpty(actionToBePerformed) || (!actionToBePerformed.equals(VALUE_LINK))) {
            throw new Exception("Invalid action.");
        }

        // actionData is the url field of the JSON in extraDataForAction, or null when that JSON
        // can't be parsed. It passes when it has a host, or when it is a hostless path that
        // LinkAction maps to a known action.
        if(!isActionDataValid(actionData)) {
            throw new Exception("Invalid action data.");
        }

        // </editor-fold>

        return new LinkInfo(notificationId, title, body, actionData);
    }

    //endregion

    //region Private methods

    private void runDfpAd(@NonNull Context context, Class activityClass) {
        // The DFP pop-up is shown after each navigation except to the five gate screens. A null
        // class, as passed by nextInvalidNotificationsActivity, matches none of them and so shows
        // the pop-up.
        if(activityClass != SplashActivity.class
                && activityClass != LoginActivity.class
                && activityClass != RegisterActivity.class
                && activityClass != IntroActivity.class
                && activityClass != WhatsNewActivity.class) {
            DfpHandler.getInstance().popUp(context);
        }
    }

    //endregion

    //region Public methods

    public void nextIntent(@NonNull final Context context, @NonNull final IActivity iActivity, final Class callingClass, @NonNull final Class alternativeActivity, final Intent activityIntent) {
        // Checks run in a fixed order: a data URI wins over the notification flag, and only when
        // neither is present do the gate-screen rules decide.
        if(isDeepLinkIntent(activityIntent)) {
            // DeepLinkUriTask processes this URI in the background and passes a URI back through
            // IUri; that result replaces the intent's data before routing.
            Uri strippedKeyApiUri = activityIntent.getData();
            DeepLinkUriTask uriTask = new DeepLinkUriTask(context, strippedKeyApiUri, new IUri() {
                @Override
                public void onTaskRequestResult(Uri uri) {
                    // The callback can arrive after the calling activity has ended; when isActive
                    // is false nothing is started or finished and the link is dropped.
                    if(iActivity.isActive()) {
                        activityIntent.setData(uri);
                        nextDeepLink(context, callingClass, alternativeActivity, activityIntent);
                        iActivity.finish();
                    }
                }
            });
            // execute returns at once, so finish is called only from the callback above and not on
            // this path.
            uriTask.execute();
        } else if(isNotification(activityIntent)) {
            // finish runs after nextNotificationLink, which catches its own exceptions, so the
            // caller is finished even when the notification turns out to be invalid.
            nextNotificationLink(context, callingClass, activityIntent);
            iActivity.finish();
        } else {
            // A null link action means the reset-password exemption for LoginActivity can't apply
            // on a plain launch.
            Class nextIntentClass = getNextIntentClass(context, callingClass, null);

            if(nextIntentClass != null) {
                // Registration is rechecked against the stored account; when it is still
                // incomplete, fresh details are fetched before choosing between RegisterActivity
                // and the default screen.
                if(nextIntentClass == RegisterActivity.class) {
                    AccountBasicsData userAccount = Preferences.getUserAccount(context);

                    if(!AccountUtil.getInstance().hasUserCompletedRegistration(userAccount)) {
                        // The caller is not finished here; refreshAccountInfo finishes it when the
                        // server replies.
                        refreshAccountInfo(context, alternativeActivity, iActivity, userAccount);
                    } else {
                        nextActivity(context, alternativeActivity, null, false, true);
                        iActivity.finish();
                    }
                } else {
                    nextActivity(context, nextIntentClass, null, false, true);
                    iActivity.finish();
                }
            } else {
                // No gate applies, so the caller's default screen opens; shouldClearToHome is
                // true, so a HomeActivity target replaces the whole task.
                nextActivity(context, alternativeActivity, null, false, true);
                iActivity.finish();
            }
        }
    }

    /**
     * onSuccess ignores the returned data and reads the account from Preferences again, so the
     * choice follows whatever account is stored when the callback runs.
     */
    private void refreshAccountInfo(@NonNull final Context context, @NonNull final Class alternativeActivity, @NonNull final IActivity iActivity, AccountBasicsData account) {
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                // As with the deep-link callback, an activity that is no longer active is neither
                // navigated from nor finished.
                if(iActivity.isActive()) {
                    AccountBasicsData userAccount = Preferences.getUserAccount(context);
                    if(!AccountUtil.getInstance().hasUserCompletedRegistration(userAccount)) {
                        nextActivity(context, RegisterActivity.class, null, false, true);
                    } else {
                        nextActivity(context, alternativeActivity, null, false, true);
                    }
                    iActivity.finish();
                }
            }

            @Override
            public void onFailure(int code, String message) {
                // Any failure code sends the user to RegisterActivity, the same outcome as an
                // account still found incomplete.
                if(iActivity.isActive()) {
                    nextActivity(context, RegisterActivity.class, null, false, true);
                    iActivity.finish();
                }
            }
        };
        // account is dereferenced here, so the caller must pass a stored account and not null.
        AccountHandler.getInstance().requestAccountDetails(context, account.getId(), callback);
    }

    private void nextDeepLink(@NonNull Context context, Class callingClass, @NonNull Class alternativeActivity, Intent intent) {
        LinkAction linkAction;
        Uri urlUri;
        try {
            // <editor-fold desc="Getting deep link info">

            DeepLinkInfo deepLinkInfo = getDeepLinkInfo(context, intent);
            // Unknown is returned both for hosts missing from valid_url_host_list and for
            // valid-host paths LinkAction can't match; both cases go to the browser below.
            linkAction = deepLinkInfo.getLinkAction();
            urlUri = deepLinkInfo.getUriActionData();

            // </editor-fold>

            if(linkAction == LinkAction.Unknown) {
                // Link to mobile web browser
                nextExternalAppIntent(context, urlUri, null);
                // The GA event is sent after the browser is launched; sendEvent splits the URL
                // into action and label at its query or fragment.
                sendEvent(context, urlUri, R.string.GA_CATEGORY_EXTERNAL_BROWSER, context.getString(R.string.GA_SCREEN_EXTERNAL_MOBILE_WEB_BROWSER));
            } else {
                // A gate screen still comes first. A RequestResetPassword action is not sent to
                // login, so a logged-out user can open the reset screen directly.
                Class nextIntentClass = getNextIntentClass(context, callingClass, linkAction);
                if(nextIntentClass != null) {
                    // The whole intent, data URI and extras, is forwarded to the gate screen with
                    // the notification flag false and without clearing the task.
                    nextActivity(context, nextIntentClass, intent, false, false);
                } else {
                    // Open the matching screen within the app
                    nextActivity(context, urlUri, linkAction, deepLinkInfo.getUrlPaths(), null, true);
                }
            }
        } catch(Exception ex) {
            // Any exception, including the one nextActivity throws for a missing item id, ends up
            // in invalidDeepLink, which opens the URL in the browser when the intent has one.
            ex.printStackTrace();
            invalidDeepLink(context, callingClass, alternativeActivity, intent, ex);
        }
    }

    /**
     * In-app URL entry point: it skips the gate-screen check and starts targets without a new
     * task, so the caller's back stack is kept.
     */
    public void nextIntent(Context context, String url) {
        try {
            // <editor-fold desc="Getting deep link info">

            DeepLinkInfo deepLinkInfo = getDeepLinkInfo(context, url);

            // A URL whose host isn't in valid_url_host_list comes back as Unknown and so goes to
            // the browser branch.
            LinkAction linkAction = deepLinkInfo.getLinkAction();

            // </editor-fold>

            if(linkAction != LinkAction.Unknown) {
                // Open the matching screen within the app
                nextActivity(context, deepLinkInfo.getUriActionData(), linkAction, deepLinkInfo.getUrlPaths(), null, false);
            } else {
                // Link to mobile web browser
                nextExternalAppIntent(context, url);
            }
        } catch(Exception ex) {
            // Failures here are only printed and sent to Crashlytics; the user sees no navigation
            // and no error screen.
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
    }

    public void nextNotificationLink(@NonNull Context context, Class callingClass, Intent intent) {
        try {
            // The gate check runs first, as for deep links; the notification intent is forwarded
            // with its extras and with the notification flag set to true.
            Class nextIntentClass = getNextIntentClass(context, callingClass, null);
            if(nextIntentClass != null) {
                // Without extras there is no action data to forward, so this throws into
                // invalidNotification.
                if(intent.getExtras() == null) {
                    throw new Exception("Bundle is null");
                }
                nextActivity(context, nextIntentClass, intent, true, false);
            } else {
                // No gate applies, so the action data in the extras is resolved and opened.
                nextNotificationIntent(context, intent);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            // invalidNotification opens NotificationsActivity flagged as invalid, then logs the
            // intent.
            invalidNotification(context, intent, ex);
        }
    }

    /**
     * The RemoteMessage overload only logs the message and opens no screen.
     */
    public void invalidNotification(@NonNull Context context, RemoteMessage remoteMessage, Exception ex) {
        String remoteMessageDataStr = ObjectUtil.toString(remoteMessage);
        log(context, remoteMessageDataStr, ex);
    }

    /**
     * The Intent overload first opens the notifications list flagged as invalid, then logs.
     */
    public void invalidNotification(@NonNull Context context, Intent intent, Exception ex) {
        nextInvalidNotificationsActivity(context);
        String intentStr = ObjectUtil.toString(intent);
        log(context, intentStr, ex);
    }

    /**
     * Fallback for a deep link that failed to route: open the raw URI externally when there is
     * one, otherwise go to a gate or default screen.
     */
    private void invalidDeepLink(@NonNull Context context, Class callingClass, @NonNull Class alternativeActivity, Intent intent, Exception ex) {
        String url = null;

        // A null intent is treated like an intent without data.
        Uri uri = intent != null ? intent.getData() : null;

        // With no URI there is nothing to open externally, so the gate rules decide, and when none
        // applies the default screen opens.
        if(uri == null) {
            Class nextIntentClass = getNextIntentClass(context, callingClass, null);
            if(nextIntentClass != null) {
                nextActivity(context, nextIntentClass, intent, false, false);
            } else {
                // This default start sets no flags, unlike the other start paths, and then shows
                // the ad unless the class is a gate screen.
                context.startActivity(new Intent(context, alternativeActivity));
                runDfpAd(context, alternativeActivity);
            }
        } else {
            // Kept only for the log; the no-URI branch leaves it null.
            url = uri.toString();

            // Link to mobile web browser
            nextExternalAppIntent(context, uri, null);
            sendEvent(context, uri, R.string.GA_CATEGORY_EXTERNAL_BROWSER, context.getString(R.string.GA_SCREEN_EXTERNAL_MOBILE_WEB_BROWSER));
        }

        // A null url is recorded as the literal null data by log.
        log(context, url, ex);
    }

    /**
     * Sends the read mark to the server and ignores the result; both callbacks are empty, so a
     * failure leaves no trace here.
     */
    public void markNotificationAsRead(Context context, String notificationId) {
        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onSuccess(Data data) {

            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {

            }
        };
        NotificationsHandler.markNotificationAsRead(context, notificationId, apiCallback);
    }

    //endregion

    //region Private methods - Helper methods

    private Class getNextIntentClass(@NonNull Context context, Class callingClass, LinkAction linkAction) {
        // Returns the first gate screen that applies, in order: splash, intro, what's new, login,
        // register. Null means the link or default screen may open.
        Class intentClass = null;

        // A pending app-version check wins over every other rule, including the caller's own
        // class.
        if(ActivityUtil.getInstance().shouldCheckAppVersion()) {
            intentClass = SplashActivity.class;
        } else {
            // Holds the result of isUserLoggedIn; true means a user session exists.
            boolean shouldCheckLogin = AccountUtil.getInstance().isUserLoggedIn(context);

            boolean haveShowIntroScreens = Preferences.haveShowIntroScreens(context);
            // Intro shows only to logged-out users who haven't seen it, and never when
            // IntroActivity itself is the caller, so it can't route to itself.
            if(callingClass != IntroActivity.class && !shouldCheckLogin && !haveShowIntroScreens) {
                intentClass = IntroActivity.class;
            } else if(callingClass != WhatsNewActivity.class && Preferences.showWhatsNew(context)) {
                intentClass = WhatsNewActivity.class;
            } else if(callingClass != LoginActivity.class && (linkAction == null || linkAction != LinkAction.RequestResetPassword) && !shouldCheckLogin) {
                intentClass = LoginActivity.class;
            } else if(callingClass != RegisterActivity.class && shouldCheckLogin) {
                // A logged-in user whose stored account hasn't completed registration goes to
                // RegisterActivity; with registration complete, no gate applies.
                AccountBasicsData userAccount = Preferences.getUserAccount(context);
                if(!AccountUtil.getInstance().hasUserCompletedRegistration(userAccount)) {
                    intentClass = RegisterActivity.class;
                }
            }
        }

        return intentClass;
    }

    /**
     * Any data URI counts as a deep link; scheme and host are not checked here but later in
     * getDeepLinkInfo.
     */
    public boolean isDeepLinkIntent(Intent intent) {
        boolean isDeepLinkIntent = false;

        if(intent != null) {
            Uri uri = intent.getData();
            if(uri != null) {
                isDeepLinkIntent = true;
            }
        }

        return isDeepLinkIntent;
    }

    /**
     * A missing bundle or a missing flag both read as false.
     */
    private boolean isNotification(Intent intent) {
        boolean isNotification = false;

        if(intent != null) {
            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                isNotification = bundle.getBoolean("param_is_notification");
            }
        }

        return isNotification;
    }

    /**
     * Resolves param_action_data from the notification extras and opens it in the app or
     * externally; every invalid case throws for the caller to catch.
     */
    private void nextNotificationIntent(Context context, Intent intent) throws Exception {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            throw new Exception("Bundle is null");
        }

        String actionData = bundle.getString("param_action_data");

        if (ObjectUtil.isNullOrEmpty(actionData)) {
            throw new Exception("Invalid action data.");
        }

        Uri actionDataUri = Uri.parse(actionData);

        // A hostless value is read as an app path; a value with a host is a full URL and goes
        // straight to the external viewer below.
        String actionDataUriHost = actionDataUri.getHost();

        // notificationId may be null; callers only use it when it is non-empty.
        String notificationId = bundle.getString("param_notification_id", null);

        if (ObjectUtil.isNullOrEmpty(actionDataUriHost)) {
            String actionDataUriPath = actionDataUri.getPath();

            // The fragment takes part in matching because LinkAction.getType is passed the hash
            // part together with the path segments.
            String hashLink = getHashLink(actionDataUri);

            String[] urlPaths = getUrlPaths(actionDataUriPath);

            // Notification links are matched without query parameters, unlike deep links.
            LinkAction linkAction = LinkAction.getType(urlPaths, null, hashLink);

            if (linkAction == LinkAction.Unknown) {
                throw new Exception("Invalid action data.");
            }

            // These two actions are opened on the website, not on a native screen, with the
            // notificationId added to the URL.
            if (linkAction == LinkAction.ModerationItem || linkAction == LinkAction.MemberblogArticleComments) {
                String webUrl = AppConfigManager.getInstance().getWebUrl(context);
                // Joins the web base and the path with exactly one slash between them. Example:
                // with base W, both "/m/1" and "m/1" become W followed by "/m/1".
                String url = ObjectUtil.startsWith(actionData, "/") ? "%1$s%2$s" : "%1$s/%2$s";
                url = String.format(url, webUrl, actionData);
                Uri webUri = Uri.parse(url);
                nextExternalAppIntent(context, webUri, notificationId);
            } else {
                // Notification targets start in a new task; a HomeActivity target also clears the
                // task.
                nextActivity(context, actionDataUri, linkAction, urlPaths, notificationId, true);
            }
        } else {
            // The notification is marked read inside nextExternalAppIntent, because an id is
            // passed.
            nextExternalAppIntent(context, actionDataUri, notificationId);
        }
    }

    private DeepLinkInfo getDeepLinkInfo(Context context, String url) throws Exception {
        Uri uri = Uri.parse(url);
        // The string is wrapped in an intent with no action so both entry points share the same
        // parsing.
        Intent intent = new Intent(null, uri);
        return getDeepLinkInfo(context, intent);
    }

    private DeepLinkInfo getDeepLinkInfo(Context context, Intent intent) throws Exception {
        LinkAction linkAction = LinkAction.Unknown;
        String[] urlPaths = null;

        Uri uri = intent.getData();

        // Only reachable with a data-less intent; the exception goes to the caller's catch.
        if(uri == null) {
            throw new Exception("Invalid intent data.");
        }

        String host = uri.getHost();

        // Hosts are matched exactly against the valid_url_host_list resource; a non-matching or
        // null host leaves the action Unknown and urlPaths null.
        if(isValidHost(context, host)) {
            urlPaths = getUrlPaths(uri.getPath());
            // A bare host, or a path whose first segment matches SignIn, maps to NearBy instead of
            // being looked up.
            if(urlPaths == null || urlPaths.length == 0 || LinkAction.matchUrlPath(LinkAction.SignIn, urlPaths, 0)) {
                linkAction = LinkAction.NearBy;
            } else {
                String[][] queryParams = getQueryParameters(uri);
                String hashLink = getHashLink(uri);
                linkAction = LinkAction.getType(urlPaths, queryParams, hashLink);
            }
        }

        // The original URI is kept so later steps can pass it on as param_deep_link_url or open it
        // externally.
        return new DeepLinkInfo(uri, linkAction, urlPaths);
    }

    public void nextExternalAppIntent(Context context, String url) {
        if(!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        Uri uri = Uri.parse(url);
        nextExternalAppIntent(context, uri, null);
    }

    /**
     * SplashActivity is always the component switched off while the external app launches.
     */
    private void nextExternalAppIntent(Context context, Uri uri, String notificationId) {
        nextExternalAppIntent(context, SplashActivity.class, uri, notificationId);
    }

    // <editor-fold desc="Private methods - Next intent for deep link">

    private void nextActivity(@NonNull Context context, Uri uri, @NonNull LinkAction linkAction, String[] urlPaths, String notificationId, boolean shouldUseNewTask) throws Exception {
        // Used only as a carrier of extras; the 9-argument nextActivity copies them into the real
        // intent.
        Intent intent = null;
        Class activityClass = null;
        String key = null;
        String value = null;

        List<String> valueList = null;

        // Each case sets the target class and, when needed, one key/value extra taken from the
        // wildcard path segment, a prepared extras intent, or a list of segment values.
        switch(linkAction) {
            case Business:
                activityClass = BusinessDetailsActivity.class;
                key = "param_item_id";
                value = linkAction.getWildcardPathValue(urlPaths);
                break;

            case Category:
                activityClass = HomeActivity.class;
                key = "param_item_category";
                value = linkAction.getWildcardPathValue(urlPaths);
                break;
            case CategoryNearBy:
                activityClass = HomeActivity.class;
                key = "param_item_category";
                value = linkAction.getWildcardPathValue(urlPaths);
                break;

            case CreatePostFeed:
                activityClass = WritePostActivity.class;
                break;

            case CreatePostWithCategory:
                activityClass = WritePostActivity.class;
                key = "categoryId";
                value = linkAction.getWildcardPathValue(urlPaths);
                break;

            case ConversationThread:
                activityClass = MessageThreadActivity.class;
                key = "param_item_id";
                value = linkAction.getWildcardPathValue(urlPaths);
                break;

            case EventSave:
                activityClass = EventDetailsActivity.class;
                key = "param_event_slug_key";
                value = linkAction.getWildcardPathValue(urlPaths);
                // EventSave opens the same screen as Event, with param_save_flag added.
                intent = getEventSaveIntent();
                break;

            case Event:
                activityClass = EventDetailsActivity.class;
                key = "param_event_slug_key";
                value = linkAction.getWildcardPathValue(urlPaths);
                break;

            case Group:
            case GroupAbout:
            case GroupMembers:
                activityClass = HomeActivity.class;
                key = "param_item_id";
                value = linkAction.getWildcardPathValue(urlPaths);
                break;

            case Notification:
                activityClass = LeaveGroupActivity.class;
                key = "param_item_id";
                value = linkAction.getWildcardPathValue(urlPaths);
                break;

            case Organisation:
                activityClass = OrganisationCreatedActivity.class;
                key = "param_item_id";
                value = linkAction.getWildcardPathValue(urlPaths);
                break;

            case Post:
                activityClass = PostDetailActivity.class;
                key = "param_item_id";
                value = linkAction.getWildcardPathValue(urlPaths);
                break;

            case Profile:
                activityClass = AccountActivity.class;
                key = "param_item_id";
                value = linkAction.getWildcardPathValue(urlPaths);
                break;

            case ConversationsNew:
                activityClass = WriteMessageActivity.class;
                // ConversationsNew alone fills valueList, so it goes to the list-based
                // nextActivity instead of the single-value one.
                valueList = linkAction.getWildcardPathValueList(urlPaths);
                break;

            case AccountProfile:
                activityClass = AccountActivity.class;
                break;

            case AccountProfileGetToKnowMe:
                activityClass = AccountActivity.class;
                break;

            case AccountSettings:
                // Every AccountSettings variant opens the same web view; they differ only in the
                // ordinal sent under param_link_action_ordinal.
                activityClass = WebViewActivity.class;
                break;

            case AccountSettingsAccount:
                activityClass = WebViewActivity.class;
                break;

            case AccountSettingsEmail:
                activityClass = WebViewActivity.class;
                break;

            case AccountSettingsNotifications:
                activityClass = WebViewActivity.class;
                break;

            case AccountSettingsPrivacy:
                activityClass = WebViewActivity.class;
                break;

            case AccountSettingsSMS:
                activityClass = WebViewActivity.class;
                break;

            case AccountSettingsLocalSuburbs:
                activityClass = WebViewActivity.class;
                break;

            case AddMyInterests:
                activityClass = PersonalInterestActivity.class;
                // Unlike the other helpers, this one never returns null.
                intent = getAddMyInterestsIntent(context);
                break;

            case Feed:
            case Home:
            case MyPosts:
            case MyPostsFavourite:
            case GroupsMy:
            case LeadsForumAllLeads:
            case GroupCreate:
            case NearBy:
                activityClass = HomeActivity.class;
                break;

            case Groups:
                activityClass = HomeActivity.class;
                break;

            case BusinessGetToKnowUs:
                activityClass = BusinessDetailsActivity.class;
                key = "param_item_id";
                value = linkAction.getWildcardPathValue(urlPaths);
                break;

            case BusinessDirectory:
                activityClass = BusinessListActivity.class;
                break;

            case Inbox:
                activityClass = InboxActivity.class;
                break;

            case CreatePost:
                activityClass = WritePostActivity.class;
                break;

            case EventsCategory:
                activityClass = EventsActivity.class;
                // Null when no cached category matches; EventsActivity then opens without a
                // preselected category.
                intent = getCategoryIntent(context, linkAction, uri);
                break;

            case EventsWhen:
                activityClass = EventsActivity.class;
                // Null when the wildcard value is neither a filter code nor a month that
                // CalendarMonth recognises.
                intent = getWhenIntent(linkAction, uri);
                break;

            case EventsUpcoming:
                activityClass = EventsActivity.class;
                break;

            case Events:
                activityClass = EventsActivity.class;
                break;

            case EventsMy:
            case EventsMyGroup:
                activityClass = MyEventsActivity.class;
                break;

            case NeighboursSuburb:
                activityClass = NeighboursActivity.class;
                // Null when no account is stored, and the screen then opens without a suburb
                // filter.
                intent = getSuburbIntent(context);
                break;

            case NeighboursMatchingInterests:
                activityClass = NeighboursActivity.class;
                intent = getInterestIntent(context);
                break;

            case NeighboursLeads:
                activityClass = NeighboursActivity.class;
                // Built inline; no stored data is needed.
                intent = new Intent();
                intent.putExtra("param_suburb_leads_only", true);
                break;

            case NeighboursClosest:
                activityClass = NeighboursActivity.class;
                key = "param_sort_by_key";
                // This value comes from NeighbourSortBy and not from the URL.
                value = NeighbourSortBy.ClosestNeighbour.getKey();
                break;

            case Neighbours:
            case NeighboursNewest:
                activityClass = NeighboursActivity.class;
                break;

            case NeighboursNearBy:
                activityClass = NeighboursActivity.class;
                break;

            case Invite:
                activityClass = ChooseInviteActivity.class;
                break;

            case Notifications:
                activityClass = NotificationsActivity.class;
                break;

            case RequestResetPassword:
                activityClass = ForgotPasswordActivity.class;
                break;

            case VerifyNow:
                activityClass = HomeActivity.class;
                key = "param_verify_now";
                // Sent as the string "true", since the key/value extra is always a String.
                value = String.valueOf(true);
                break;

            // default sits above Unknown, so any action not listed here also throws, and the
            // exception reaches the caller's catch.
            default:
            case Unknown:
                throw new Exception("Invalid link action.");
        }

        // A non-null valueList means ConversationsNew; every other action goes down the
        // single-value path.
        if(valueList == null) {
            nextActivity(context, activityClass, uri, linkAction, intent, key, value, notificationId, shouldUseNewTask);
        } else {
            nextActivity(context, linkAction, valueList);
        }
    }

    /**
     * Turns the category code in the link into id and name lists for EventsActivity, matching ids
     * against the event categories cached in Preferences.
     */
    private Intent getCategoryIntent(Context context, LinkAction linkAction, Uri uri) {
        Intent intent = null;

        String categoryCode = linkAction.getWildcardParamValue(uri);
        if(!ObjectUtil.isNullOrEmpty(categoryCode)) {
            // Categories come only from Preferences, so a link that arrives before they are stored
            // gets no preselection.
            EventCategoriesData eventCategoriesData = Preferences.getEventCategories(context);
            if(eventCategoriesData != null) {
                List<EventCategoryData> eventCategories = eventCategoriesData.getEventCategories();
                if(eventCategories != null) {
                    List<String> strIdList = new ArrayList<>();
                    List<String> strList = new ArrayList<>();
                    for(int i=0;i<eventCategories.size();i++) {
                        EventCategoryData eventCategoryData = eventCategories.get(i);
                        String id = eventCategoryData.get_id();
                        // Matching uses exact id equality; every cached entry with that id is
                        // added, so the two lists stay the same length.
                        if(categoryCode.equals(id)) {
                            strIdList.add(id);
                            strList.add(eventCategoryData.getName());
                        }
                    }
                    // An intent is returned only when at least one category matched.
                    if(!strIdList.isEmpty()) {
                        intent = new Intent();
                        // The casts select putExtra's Serializable overload, since the List type
                        // itself is not Serializable.
                        intent.putExtra("param_select_id_list", (ArrayList)strIdList);
                        intent.putExtra("param_select_option_list", (ArrayList)strList);
                    }
                }
            }
        }

        return intent;
    }

    /**
     * Example: a value equal to an EventFilterTime filter code is passed as param_select_option. A
     * value CalendarMonth recognises becomes SPECIFIC_MONTH's code plus param_month holding the
     * raw value. Anything else gives null.
     */
    private Intent getWhenIntent(LinkAction linkAction, Uri uri) {
        Intent intent = null;

        String when = linkAction.getWildcardParamValue(uri);
        if(!ObjectUtil.isNullOrEmpty(when)) {
            EventFilterTime[] eventFilterTimeList = EventFilterTime.values();
            boolean isEventFilterTimeFound = false;
            for(int i=0;i<eventFilterTimeList.length;i++) {
                EventFilterTime eventFilterTime = eventFilterTimeList[i];
                String filterCode = eventFilterTime.getFilterCode();
                if(when.equals(filterCode)) {
                    isEventFilterTimeFound = true;
                    break;
                }
            }
            if(isEventFilterTimeFound) {
                intent = new Intent();
                intent.putExtra("param_select_option", when);
            } else {
                CalendarMonth type = CalendarMonth.getType(when);
                if(type != null) {
                    intent = new Intent();
                    intent.putExtra("param_select_option", EventFilterTime.SPECIFIC_MONTH.getFilterCode());
                    intent.putExtra("param_month", when);
                }
            }
        }

        return intent;
    }

    /**
     * Preselects the stored user's own suburb; the id list holds exactly one entry.
     */
    private Intent getSuburbIntent(Context context) {
        Intent intent = null;

        AccountBasicsData userAccount = Preferences.getUserAccount(context);
        if(userAccount != null) {
            ArrayList<String> idList = new ArrayList<>();
            // The id is added as it is, even when it is null.
            idList.add(userAccount.getSuburbId());
            intent = new Intent();
            intent.putExtra("param_suburb_id_list", idList);
            intent.putExtra("param_suburb_name", userAccount.getSuburbName());
        }

        return intent;
    }

    private Intent getInterestIntent(Context context) {
        Intent intent = null;

        AccountBasicsData userAccount = Preferences.getUserAccount(context);
        if(userAccount != null) {
            // The interest ids are copied into an ArrayList so putExtra's Serializable overload
            // applies.
            List<String> myInterestIdList = Arrays.asList(userAccount.getInterestIds());
            ArrayList interestIdList = new ArrayList();
            interestIdList.addAll(myInterestIdList);
            // No stored interests means no intent, so the screen opens with its default sort.
            if(!interestIdList.isEmpty()) {
                String interestName = context.getString(R.string.label_all_my_interests);
                intent = new Intent();
                intent.putExtra("param_interest_id_list", interestIdList);
                intent.putExtra("param_interest_name", interestName);
                intent.putExtra("param_sort_by_key", NeighbourSortBy.MatchingInterests.getKey());
            }
        }

        return intent;
    }

    /**
     * param_interest_required is always set; the stored interest ids are added under param_item_id
     * only when an account exists.
     */
    private Intent getAddMyInterestsIntent(Context context) {
        Intent intent = new Intent();
        intent.putExtra("param_interest_required", true);

        AccountBasicsData userAccount = Preferences.getUserAccount(context);
        if(userAccount != null) {
            String[] interestIds = userAccount.getInterestIds();
            intent.putExtra("param_item_id", interestIds);
        }

        return intent;
    }

    private Intent getEventSaveIntent() {
        Intent intent = new Intent();
        intent.putExtra("param_save_flag", true);
        return intent;
    }

    private void nextActivity(@NonNull Context context, @NonNull Class activityClass, Uri uri, @NonNull LinkAction linkAction, Intent optionalIntent, String optionalKey, String optionalValue, String notificationId, boolean shouldUseNewTask) throws Exception {
        // These actions need an item id from the URL; when the wildcard value is null or empty the
        // navigation is abandoned with an exception.
        boolean isValidItemWithId = (linkAction == LinkAction.Business || linkAction == LinkAction.BusinessGetToKnowUs || linkAction == LinkAction.Category || linkAction == LinkAction.CategoryNearBy
                || linkAction == LinkAction.CreatePostWithCategory
                || linkAction == LinkAction.ConversationThread
                || linkAction == LinkAction.Event
                || linkAction == LinkAction.EventSave
                || linkAction == LinkAction.Group || linkAction == LinkAction.GroupAbout
                || linkAction == LinkAction.GroupMembers
                || linkAction == LinkAction.Profile
                || linkAction == LinkAction.Notification
                || linkAction == LinkAction.Organisation
                || linkAction == LinkAction.Post);
        if(isValidItemWithId && ObjectUtil.isNullOrEmpty(optionalValue)) {
            throw new Exception("Item id is null or blank.");
        }

        // AccountActivity opens through IntentUtil, which ignores the URI, extras, notificationId
        // and task flags gathered here and shows no ad.
        if(activityClass == AccountActivity.class) {
            IntentUtil intentUtil = IntentUtil.getInstance();
            if(linkAction == LinkAction.Profile) {
                intentUtil.accountActivity(context, optionalValue, false);
            } else {
                intentUtil.accountActivity(context, false);
            }
        } else {
            Intent intent = new Intent(context, activityClass);
            if(optionalIntent != null) {
                // The prepared extras go in first, so the keys added below overwrite any of the
                // same name.
                intent.putExtras(optionalIntent);
            }
            if(uri != null) {
                // The full link is passed on as a string, query and fragment included.
                intent.putExtra("param_deep_link_url", uri.toString());
            }
            // WebViewActivity reads the action ordinal under its own key; every other screen gets
            // it as param_item_ordinal.
            String paramName = activityClass == WebViewActivity.class ? "param_link_action_ordinal" : "param_item_ordinal";
            intent.putExtra(paramName, linkAction.ordinal());
            // The key/value extra is added only when both parts are non-empty.
            if(!ObjectUtil.isNullOrEmpty(optionalKey) && !ObjectUtil.isNullOrEmpty(optionalValue)) {
                intent.putExtra(optionalKey, optionalValue);
            }
            if(!ObjectUtil.isNullOrEmpty(notificationId)) {
                intent.putExtra("param_notification_id", notificationId);
            }
            // Only sources that ask for a new task set flags; HomeActivity also clears the task so
            // it becomes its only screen.
            if(shouldUseNewTask) {
                if(activityClass == HomeActivity.class) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            }

            context.startActivity(intent);
            // The ad runs after the start, and is skipped for gate screens by runDfpAd.
            runDfpAd(context, activityClass);
        }
    }

    /**
     * Only ConversationsNew is handled; any other action with a value list returns without opening
     * anything.
     */
    private void nextActivity(@NonNull Context context, @NonNull LinkAction linkAction, List<String> valueList) throws Exception {
        if(linkAction == LinkAction.ConversationsNew) {
            // <editor-fold desc="Verifying param values">

            if(valueList.size() < 2) {
                // The first two wildcard segments are required: the account id, then the account
                // name; further segments are ignored.
                throw new Exception("Missing param values.");
            }

            String accountSender = valueList.get(0);
            String accountName = valueList.get(1);

            boolean isAccountIdMissing = ObjectUtil.isNullOrEmpty(accountSender);
            boolean isAccountNameMissing = ObjectUtil.isNullOrEmpty(accountName);

            // The error message names exactly which of the two values is empty.
            if(isAccountIdMissing || isAccountNameMissing) {
                String message;
                if(isAccountIdMissing && isAccountNameMissing) {
                    message = "Account id and name are missing.";
                } else if(isAccountIdMissing) {
                    message = "Account id is missing.";
                } else {
                    message = "Account name is missing.";
                }
                throw new Exception(message);
            }
            
            // </editor-fold>

            // <editor-fold desc="Creating new message">

            String paramKey = "recipientAccountId";
            AccountBasicsData userAccount = Preferences.getUserAccount(context);
            int internalIntState = -1;
            int externalStringState = -1;

            IntentUtil.getInstance().writeMessage(context, accountSender, accountName, paramKey, userAccount, internalIntState, externalStringState);

            // </editor-fold>
        }
    }

    // </editor-fold>

    // <editor-fold desc="Private methods - Next intent for push notification">

    private void nextActivity(@NonNull Context context, Class activityClass, Intent intent, boolean isNotification, boolean shouldClearToHome) {
        // Forwards an intent to a gate or default screen, copying its data and extras and
        // recording whether it came from a notification.
        Intent nextIntent = new Intent(context, activityClass);

        // Gate screens, and HomeActivity when shouldClearToHome is set, start a fresh task with
        // the earlier back stack cleared.
        if(activityClass == SplashActivity.class
                || activityClass == IntroActivity.class
                || activityClass == WhatsNewActivity.class
                || activityClass == LoginActivity.class
                || activityClass == RegisterActivity.class
                || (shouldClearToHome && activityClass == HomeActivity.class)) {
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if(intent != null) {
            Uri uri = intent.getData();
            Bundle bundle = intent.getExtras();

            // The data is copied even when it is null, so a forwarded deep link keeps its URI for
            // the next screen.
            nextIntent.setData(uri);

            if(bundle != null) {
                nextIntent.putExtras(bundle);
            }
        }

        // Set after the copied extras, so it overrides any param_is_notification they held: true
        // from nextNotificationLink, false from the deep-link paths.
        nextIntent.putExtra("param_is_notification", isNotification);

        context.startActivity(nextIntent);
        runDfpAd(context, activityClass);
    }

    // </editor-fold>

    // <editor-fold desc="Private methods - Next intent for invalid notification">

    private void nextInvalidNotificationsActivity(@NonNull Context context) {
        Intent intent = new Intent(context, NotificationsActivity.class);
        // Tells NotificationsActivity that it was opened because a notification couldn't be
        // routed.
        intent.putExtra("param_invalid_notification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // A null class matches no gate screen, so the pop-up is shown.
        runDfpAd(context, null);
    }

    // </editor-fold>

    // <editor-fold desc="Private methods - Verify remote message data content">

    private String getActionData(String extraDataForAction) {
        // Reads the url field from the JSON text; empty input, a missing field or malformed JSON
        // all leave null, which isActionDataValid then rejects.
        String actionData = null;
        if(!ObjectUtil.isNullOrEmpty(extraDataForAction)) {
            try {
                JSONObject jsonObject = new JSONObject(extraDataForAction);
                actionData = jsonObject.optString("url", null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return actionData;
    }

    /**
     * The same host-or-known-path rule that nextNotificationIntent uses when the notification is
     * tapped.
     */
    private boolean isActionDataValid(String actionData) {
        boolean isActionDataValid;

        if(ObjectUtil.isNullOrEmpty(actionData)) {
            isActionDataValid = false;
        } else {
            Uri linkUri = Uri.parse(actionData);
            String host = linkUri.getHost();

            // Any host is accepted here, even one outside valid_url_host_list, because such URLs
            // are later opened externally.
            if (!ObjectUtil.isNullOrEmpty(host)) {
                isActionDataValid = true;
            } else {
                String path = linkUri.getPath();
                String hashLink = getHashLink(linkUri);

                LinkAction linkAction = LinkAction.getType(getUrlPaths(path), null, hashLink);

                isActionDataValid = (linkAction != LinkAction.Unknown);
            }
        }

        return isActionDataValid;
    }

    // </editor-fold>

    // <editor-fold desc="Private methods - Helper methods">

    private boolean isValidHost(Context context, String host) {
        // Comparison is exact and case-sensitive; a null host never matches because equals returns
        // false for null.
        boolean isValidHost = false;
        // The list comes from a string-array resource.
        String[] validHostList = context.getResources().getStringArray(R.array.valid_url_host_list);
        for(int i=0;i<validHostList.length;i++) {
            String validHost = validHostList[i];
            if(validHost.equals(host)) {
                isValidHost = true;
                break;
            }
        }
        return isValidHost;
    }

    private String[] getUrlPaths(String path) {
        String[] urlPaths = null;
        // Example: "/events/abc" loses its first slash, giving "events/abc" and then ["events",
        // "abc"]. A trailing slash adds no empty segment, since split drops trailing empties, and
        // an empty remainder returns null.
        String actionPath = ObjectUtil.replaceFirst(path, "/", "");
        if(!ObjectUtil.isNullOrEmpty(actionPath)) {
            urlPaths = actionPath.split("/");
        }
        return urlPaths;
    }

    /**
     * Example: "?a=1&b=2" gives [["a","1"],["b","2"]]. A repeated name appears once, with the
     * first value getQueryParameter returns, and no parameters give null and not an empty array.
     */
    private String[][] getQueryParameters(Uri uri) {
        String[][] queryParams = null;

        Set<String> parameterNameSet = uri.getQueryParameterNames();
        int parameterSize = parameterNameSet.size();
        if(parameterSize > 0) {
            queryParams = new String[parameterSize][2];
            int i=0;
            for(String parameterName : parameterNameSet) {
                String parameterValue = uri.getQueryParameter(parameterName);
                queryParams[i][0] = parameterName;
                queryParams[i][1] = parameterValue;
                i++;
            }
        }

        return queryParams;
    }

    private String getHashLink(Uri uri) {
        String hashLink = null;
        String uriString = uri.toString();
        // Example: "x#a#b" gives "a"; "x#" gives null, because split drops the trailing empty
        // piece.
        String[] split = uriString.split("#");
        if(split.length > 1) {
            hashLink = split[1];
        }
        return hashLink;
    }

    /**
     * While SplashActivity's component is disabled its intent filters can't match, so this
     * ACTION_VIEW intent resolves to another app; the component is switched back on afterwards.
     */
    private void nextExternalAppIntent(Context context, Class activityClass, Uri uri, String notificationId) {
        disableIntentFilter(context, activityClass);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(!ObjectUtil.isNullOrEmpty(notificationId)) {
            // The notificationId travels to the opened page as a query parameter, and the
            // notification is marked read on the server.
            Uri.Builder builder = uri.buildUpon();
            builder.appendQueryParameter("notificationId", notificationId);
            uri = builder.build();

            markNotificationAsRead(context, notificationId);
        }
        intent.setData(uri);
        context.startActivity(intent);

        enableIntentFilter(context, activityClass);
    }

    private void disableIntentFilter(Context context, Class activityClass) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName activityComponentName = new ComponentName(context, activityClass);
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        packageManager.setComponentEnabledSetting(activityComponentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    private void enableIntentFilter(Context context, Class activityClass) {
        final PackageManager packageManager = context.getPackageManager();
        final ComponentName activityComponentName = new ComponentName(context, activityClass);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                packageManager.setComponentEnabledSetting(activityComponentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }
        };
        // The component is switched back on 3000 ms later on the UI thread, not at once.
        ActivityUtil.getInstance().runOnUIThread(runnable, 3000);
    }

    private void log(Context context, String data, Exception exception) {
        // Example: data "abc" becomes "{abc}", then "\"data\":{{abc}}", then "{\"data\":{{abc}}}";
        // null or empty data gives "{\"data\":{null}}".
        String dataJson = ObjectUtil.isNullOrEmpty(data) ? "null" : String.format("{%1$s}", data);
        dataJson = String.format("\"data\":{%1$s}", dataJson);
        dataJson = String.format("{%1$s}", dataJson);

        String message = context.getString(R.string.log_error);
        String exceptionMessage = exception.getMessage();
        String functionDetails = context.getString(R.string.log_message_invalid_push_notification);

        // The log_error format receives the exception message first and the wrapped data second.
        String content = String.format(message, exceptionMessage, dataJson);

        // Routing failures are logged at Info level under the invalid-push-notification label,
        // deep links included.
        LogHandler.LogType level = LogHandler.LogType.Info;

        LogHandler.log(context, level, functionDetails, content);
    }

    // </editor-fold>

    // <editor-fold desc="Private methods - GA">

    private void sendEvent(Context context, Uri uri, int categoryResId, String screenName) {
        String stringUri = uri.toString();
        sendEvent(context, stringUri, categoryResId, screenName);
    }

    /**
     * Splits the URL into a GA action and label. The first '?' is used, and '#' only when no '?'
     * exists.
     */
    private void sendEvent(Context context, String stringUri, int categoryResId, String screenName) {
        String category = context.getString(categoryResId);
        String action = stringUri;
        String label = "";
        if(ObjectUtil.isNullOrEmpty(stringUri)) {
            action = "unknown";
            label = "unknown";
        } else {
            int queryIndex = stringUri.indexOf("?");
            queryIndex = queryIndex == -1 ? stringUri.indexOf("#") : queryIndex;
            if(queryIndex != -1) {
                action = stringUri.substring(0, queryIndex);
                if((queryIndex + 1) < stringUri.length()) {
                    label = stringUri.substring(queryIndex + 1);
                }
            }
        }
        // An empty URL is reported with both action and label set to "unknown".
        GAManager.getInstance().sendEvent(category, action, label, screenName);
    }

    // </editor-fold>

    //endregion
}
