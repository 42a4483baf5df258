/*
 * Robolectric tests that drive the app's screenless paths against the fake server held by the base
 * class, whose state and request log ("METHOD /path" strings) each test inspects. A typical test
 * signs in, fires a push, broadcast, deep link, bridge call or API handler, then waits on the base
 * class's helpers for the next started intent or for the server state to change, and asserts
 * extras, requests and stored preferences. The private helpers wrap the repeated steps: building a
 * push, tapping a notification through its service, resolving a link to the splash screen, and
 * reading analytics hits by reflection. Several singletons outlive a test (the ad handler, app
 * config, analytics tracker, Firebase instance), so the hooks reset what the ad and connectivity
 * tests depend on.
 */
package au.com.belverex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.crashlytics.android.Crashlytics;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.SinglePostData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.DfpHandler;
import au.com.belverex.api.handlers.PostHandler;
import au.com.belverex.gmc.MessagingIDService;
import au.com.belverex.gmc.MessagingService;
import au.com.belverex.gmc.NotificationIntentService;
import au.com.belverex.gmc.OnUpgradeBroadcastReceiver;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.LinkAction;
import au.com.belverex.ui.AfterIntroActivity;
import au.com.belverex.ui.DfpActivity;
import au.com.belverex.ui.BusinessDetailsActivity;
import au.com.belverex.ui.BusinessListActivity;
import au.com.belverex.ui.EventDetailsActivity;
import au.com.belverex.ui.EventsActivity;
import au.com.belverex.ui.HomeActivity;
import au.com.belverex.ui.NaboAppWidgetProvider;
import au.com.belverex.ui.NeighboursActivity;
import au.com.belverex.ui.NotificationsActivity;
import au.com.belverex.ui.WebViewActivity;
import au.com.belverex.ui.inbox.WriteMessageActivity;
import au.com.belverex.ui.login.ForgotPasswordActivity;
import au.com.belverex.ui.login.LoginActivity;
import au.com.belverex.ui.post.PostDetailActivity;
import au.com.belverex.ui.profile.AccountActivity;
import au.com.belverex.ui.utils.ConnectivityInfo;
import au.com.belverex.ui.utils.SetupServer;
import au.com.belverex.utils.AccountUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.LinkActionUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs that run without a screen of their own (push, receivers, widget, deep
 * links, the web views' bridge, token refresh, server choice, analytics, log upload, ad pop-up).
 */
public class BackgroundTest extends AppTestBase {

    /**
     * Runs before every test; the pop-up test counts AdLoader log lines and expects exactly one
     * request after its first link.
     */
    @Before
    public void readyAds() {
        // A process singleton; a request left pending by an earlier test would keep it quiet.
        DfpHandler.getInstance().setRunAd(true);
    }

    /**
     * Runs after every test, including the connectivity test that toggles the shadowed networks
     * and the connectivity flag; the returned value is not used.
     */
    @After
    public void networkBack() {
        ConnectivityInfo.isConnectedToInternet(context);
    }

    /**
     * The payload is built from plain map entries, with the title and body fixed so the first test
     * can assert them.
     */
    private static RemoteMessage push(String id, String action, String url) {
        Map<String, String> data = new HashMap<>();
        data.put("notificationId", id);
        data.put("title", "Street party");
        data.put("body", "Alice posted in your suburb");
        data.put("actionToBePerformed", action);
        // The JSON is joined by string concatenation, so the url must hold no quote or backslash;
        // "/post/p1" gives {"url":"/post/p1"}.
        data.put("extraDataForAction", "{\"url\":\"" + url + "\"}");
        return new RemoteMessage(data);
    }

    /**
     * Lists every notification posted through the shadowed manager in the current test; tests
     * count them or pick one by its content intent's extras.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the notification: its PendingIntent starts NotificationIntentService, which runs it. */
    private Intent tap(Notification notification) throws Exception {
        // Under Robolectric, sending a service PendingIntent only records the start on the shadow
        // application, so the next line reads it back instead of the service running by itself.
        notification.contentIntent.send();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Fails early if the tap would reach some other component.
        assertEquals(NotificationIntentService.class.getName(), service.getComponent().getClassName());
        // Builds the IntentService with that exact intent, and handleIntent runs its work on the
        // test thread, so waitForStarted can then return the intent it started.
        Robolectric.buildIntentService(NotificationIntentService.class, service).create().handleIntent();
        return waitForStarted();
    }

    /** The user opens a link to the app's site in a mail: the host resolves it to Splash. */
    private Intent openLink(String url) {
        // The browsable category matches how a mail or browser app offers a link, so
        // resolveActivity tests the manifest's intent filters as the host would.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = context.getPackageManager().resolveActivity(view, 0);
        // A null resolution becomes a plain null, so the assertion fails with a message instead of
        // a NullPointerException.
        assertEquals(SplashActivity.class.getName(), info == null ? null : info.activityInfo.name);
        // Splash gets the same VIEW intent and does the routing; the caller receives whatever it
        // starts next.
        launch(SplashActivity.class, view);
        return waitForStarted();
    }

    /**
     * Returns null for an implicit intent, such as the browser VIEW intent the deep-link test
     * expects when no screen matches.
     */
    private static String className(Intent intent) {
        return intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Reads the live account record from the fake server, so it shows changes made by the app
     * (device tokens, avatar) and by tests (the login token).
     */
    private JsonObject alice() {
        return server.state.findBy("accounts", "email", "alice@example.com");
    }

    /**
     * The tracker is a private static field of GAManager, hence reflection and get(null); each hit
     * is a map of parameter keys such as &cd and &uid to values.
     */
    private List<Map<String, String>> hits() throws Exception {
        Field field = GAManager.class.getDeclaredField("tracker");
        field.setAccessible(true);
        return ((Tracker) field.get(null)).getHits();
    }

    // Push messages.

    @Test
    public void pushShowsANotificationWhoseTapOpensTheLinkedScreen() throws Exception {
        // Signed out, the tap goes through the gates with the push kept for after them.
        Preferences.setIntroScreenShown(context);
        // With the intro marked shown, the what's-new version marked seen and the version check
        // set, the tap that follows lands on LoginActivity.
        Preferences.setWhatsNewVersion(context);
        au.com.belverex.utils.ActivityUtil.getInstance().setCheckAppVersion();
        // setupService creates the service, and onMessageReceived is called directly, as the
        // platform would on a message.
        MessagingService messaging = Robolectric.setupService(MessagingService.class);
        messaging.onMessageReceived(push("n1", "link", "/post/p1"));
        // One valid "link" push gives exactly one notification.
        assertEquals(1, notifications().size());
        Notification shown = notifications().get(0);
        assertEquals("Street party", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Alice posted in your suburb", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("channel_id_alerts", shown.getChannelId());

        // Signed out, the login intent carries the notification flag and the url taken from
        // extraDataForAction, "/post/p1", for use after sign-in.
        Intent login = tap(shown);
        assertEquals(LoginActivity.class.getName(), className(login));
        assertTrue(login.getBooleanExtra("param_is_notification", false));
        assertEquals("/post/p1", login.getStringExtra("param_action_data"));

        // Signed in, the tap opens the post, with the notification id to mark read.
        signIn("alice@example.com", "secret1");
        // The same notification tapped again now opens the post, so the route is chosen when the
        // service runs, not when the notification was built.
        Intent post = tap(shown);
        assertEquals(PostDetailActivity.class.getName(), className(post));
        // "/post/p1" yields the item id p1 and the Post action ordinal.
        assertEquals("p1", post.getStringExtra("param_item_id"));
        assertEquals("n1", post.getStringExtra("param_notification_id"));
        assertEquals(LinkAction.Post.ordinal(), post.getIntExtra("param_item_ordinal", -1));
        // Starting an activity from a service needs NEW_TASK; the mask tests that one flag alone,
        // since others may be set too.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, post.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // A link with a host opens outside the app, carrying the notification id.
        messaging.onMessageReceived(push("n2", "link", "https://example.org/news"));
        // Two notifications now exist and no order is assumed, so the one for n2 is found by the
        // id saved in its content intent; if none matched, tap would throw on null.
        Notification external = null;
        for (Notification n : notifications()) {
            if ("n2".equals(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("param_notification_id"))) {
                external = n;
            }
        }
        Intent browser = tap(external);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/news?notificationId=n2", browser.getDataString());
    }

    @Test
    public void invalidPushesAreLoggedAndABadLinkOpensTheNotifications() throws Exception {
        signIn("alice@example.com", "secret1");
        MessagingService messaging = Robolectric.setupService(MessagingService.class);

        // An action other than "link": no notification, an entry in the server's log.
        messaging.onMessageReceived(push("n3", "open", "/post/p1"));
        // Nothing is posted for the rejected action.
        assertTrue(notifications().isEmpty());
        // The log upload runs in the background, so the test polls the server's log list until the
        // entry arrives.
        waitUntil(() -> server.state.list("logs").size() == 1);
        JsonObject entry = server.state.list("logs").get(0).getAsJsonObject();
        assertEquals("info", entry.get("type").getAsString());
        assertEquals(context.getString(R.string.log_message_invalid_push_notification), entry.get("message").getAsString());
        // The entry's context text carries the reason the push was refused.
        assertTrue(entry.get("context").getAsString().contains("Invalid action."));

        // A tapped notification whose path leads nowhere: the notifications screen, and a log.
        Intent bad = new Intent(context, NotificationIntentService.class);
        // These are the extras a tap would carry; "/no/such/page" matches no screen.
        bad.putExtra("param_action_data", "/no/such/page");
        bad.putExtra("param_notification_id", "n4");
        Robolectric.buildIntentService(NotificationIntentService.class, bad).create().handleIntent();
        Intent next = waitForStarted();
        assertEquals(NotificationsActivity.class.getName(), className(next));
        // The flag tells the notifications screen it was opened because the target was invalid.
        assertTrue(next.getBooleanExtra("param_invalid_notification", false));
        // Two entries in all: the invalid push above and this unroutable path.
        waitUntil(() -> server.state.list("logs").size() == 2);
        assertTrue(server.requests.contains("POST /log/create"));
    }

    @Test
    public void deviceTokenIsRegisteredOnUpgradeAndOnRefresh() throws Exception {
        signIn("alice@example.com", "secret1");
        // The token the Firebase instance hands out now; the upgrade path is expected to store and
        // register it.
        String token = FirebaseInstanceId.getInstance().getToken();

        // The app was upgraded: the host sends MY_PACKAGE_REPLACED to the manifest's receiver.
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.getPackageName()));
        // Registration is asynchronous; once the preference holds the token, the server's array
        // should hold just that one string.
        waitUntil(() -> token.equals(Preferences.getFirebaseDeviceToken(context)));
        assertEquals("[\"" + token + "\"]", alice().get("deviceTokens").toString());

        // Firebase hands out a new token: it replaces the old one on the server.
        Field field = FirebaseInstanceId.class.getDeclaredField("token");
        // Overwriting the private field makes the next token read return "refreshed-token", as if
        // Firebase had issued a new one.
        field.setAccessible(true);
        field.set(FirebaseInstanceId.getInstance(), "refreshed-token");
        Robolectric.setupService(MessagingIDService.class).onTokenRefresh();
        waitUntil(() -> "refreshed-token".equals(Preferences.getFirebaseDeviceToken(context)));
        // The array holds only the new token, so the old one was replaced, not appended.
        assertEquals("[\"refreshed-token\"]", alice().get("deviceTokens").toString());

        // The same token again: nothing is sent.
        int served = server.requests.size();
        // The receiver is called directly this time, while the stored token equals the current
        // one.
        new OnUpgradeBroadcastReceiver().onReceive(context, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // A fixed wait gives any background request time to reach the server, and idling runs
        // posted callbacks; the count must not change.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(served, server.requests.size());
    }

    // Deep links.

    @Test
    public void deepLinksPassTheGatesThenOpenTheirScreens() throws Exception {
        // server.url() ends in a slash, so site + "post/p1" is a full path.
        String site = server.url();
        Preferences.setIntroScreenShown(context);
        Preferences.setWhatsNewVersion(context);

        // Signed out: the login screen first, the link kept; a password reset needs no login.
        Intent login = openLink(site + "post/p1");
        assertEquals(LoginActivity.class.getName(), className(login));
        // The login intent keeps the original link as its data, for use once sign-in succeeds.
        assertEquals(site + "post/p1", login.getDataString());
        // The password-reset link goes straight to its screen while signed out.
        assertEquals(ForgotPasswordActivity.class.getName(), className(openLink(site + "request-reset-password")));

        // Signing in on that login screen then opens the linked post.
        LoginActivity loginScreen = launch(LoginActivity.class, login);
        ((TextView) loginScreen.findViewById(R.id.editTextEmail)).setText("alice@example.com");
        ((TextView) loginScreen.findViewById(R.id.editTextPassword)).setText("secret1");
        // The login screen was launched with the intent still holding the link, so a successful
        // sign-in continues to the post.
        loginScreen.findViewById(R.id.buttonSubmit).performClick();
        Intent post = waitForStarted();
        assertEquals(PostDetailActivity.class.getName(), className(post));
        assertEquals("p1", post.getStringExtra("param_item_id"));
        // The original URL travels on as param_deep_link_url.
        assertEquals(site + "post/p1", post.getStringExtra("param_deep_link_url"));

        // Signed in: a walk through the table of targets.
        Intent event = openLink(site + "event/wattle-street-party");
        assertEquals(EventDetailsActivity.class.getName(), className(event));
        // The last path segment becomes the event slug.
        assertEquals("wattle-street-party", event.getStringExtra("param_event_slug_key"));

        Intent events = openLink(site + "events?when=this-week");
        assertEquals(EventsActivity.class.getName(), className(events));
        // The "when" query value becomes the selected option, here "this-week".
        assertEquals("this-week", events.getStringExtra("param_select_option"));

        Intent neighbours = openLink(site + "neighbours/closest");
        assertEquals(NeighboursActivity.class.getName(), className(neighbours));
        // The path segment after neighbours becomes the sort key.
        assertEquals("closest", neighbours.getStringExtra("param_sort_by_key"));

        Intent business = openLink(site + "business/b1");
        assertEquals(BusinessDetailsActivity.class.getName(), className(business));
        assertEquals("b1", business.getStringExtra("param_item_id"));
        assertEquals(BusinessListActivity.class.getName(), className(openLink(site + "businesses")));

        Intent message = openLink(site + "conversations/new/103/Carol");
        assertEquals(WriteMessageActivity.class.getName(), className(message));
        // "conversations/new/103/Carol" splits into recipient id 103 and the recipient name.
        assertEquals("103", message.getStringExtra("paramRecipientId"));
        assertEquals("Carol", message.getStringExtra("paramRecipientName"));

        Intent profile = openLink(site + "profile/103");
        assertEquals(AccountActivity.class.getName(), className(profile));
        assertEquals("103", profile.getStringExtra("param_item_id"));
        // The default passed is true, so a false result shows the extra is present and set to
        // false.
        assertFalse(profile.getBooleanExtra("param_item_flag", true));

        Intent settings = openLink(site + "account/settings/privacy");
        assertEquals(WebViewActivity.class.getName(), className(settings));
        // The settings path becomes a LinkAction ordinal that WebViewActivity uses to choose its
        // page.
        assertEquals(LinkAction.AccountSettingsPrivacy.ordinal(), settings.getIntExtra("param_link_action_ordinal", -1));

        Intent group = openLink(site + "group/g901/members");
        assertEquals(HomeActivity.class.getName(), className(group));
        assertEquals("g901", group.getStringExtra("param_item_id"));
        // Group pages open in HomeActivity with the group id and the GroupMembers action.
        assertEquals(LinkAction.GroupMembers.ordinal(), group.getIntExtra("param_item_ordinal", -1));

        // The "#filter=my" fragment selects GroupsMy even with a query string present; only the
        // ordinal is checked.
        Intent myGroups = openLink(site + "groups?sessionId=x#filter=my");
        assertEquals(LinkAction.GroupsMy.ordinal(), myGroups.getIntExtra("param_item_ordinal", -1));

        // A fixed site address, not the test server's, also routes to the inbox.
        assertEquals(au.com.belverex.ui.inbox.InboxActivity.class.getName(), className(openLink("http://belverex.com.au/inbox")));

        Intent verify = openLink(site + "verify");
        assertEquals(HomeActivity.class.getName(), className(verify));
        // The flag is passed as the string "true", not as a boolean extra.
        assertEquals("true", verify.getStringExtra("param_verify_now"));

        // A page the app has no screen for, and another site: the browser, and a GA event.
        Intent browser = openLink(site + "account/settings/address");
        // An unmatched page of the app's own site falls back to an implicit VIEW intent with no
        // component and the same URL.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertNull(browser.getComponent());
        assertEquals(site + "account/settings/address", browser.getDataString());
        // Launched without openLink's check that Splash resolves the URL.
        launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/x")));
        assertEquals("https://example.org/x", waitForStarted().getDataString());
        assertTrue(server.requests.contains("GET /post/p1"));
        boolean reported = false;
        // A hit counts only if it holds both the external-browser category and the URL among its
        // values; the keys are not checked.
        for (Map<String, String> hit : hits()) {
            reported |= hit.containsValue(context.getString(R.string.GA_CATEGORY_EXTERNAL_BROWSER))
                    && hit.containsValue("https://example.org/x");
        }
        assertTrue(reported);
    }

    @Test
    public void aShortLinkIsFollowedOneRedirect() throws Exception {
        signIn("alice@example.com", "secret1");
        // A link shortener on a redirect_url_list host (127.0.0.1) answers with a Location.
        HttpServer shortener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 302; -1 as the length means the response has no body.
        shortener.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Location", server.url() + "event/heights-farmers-market");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        // The server was created on port 0, so the system picks a free port, read back from
        // getAddress().
        shortener.start();
        try {
            Intent event = openLink("http://127.0.0.1:" + shortener.getAddress().getPort() + "/e/abc");
            assertEquals(EventDetailsActivity.class.getName(), className(event));
            assertEquals("heights-farmers-market", event.getStringExtra("param_event_slug_key"));
            // The deep-link URL is the redirect target, not the short link that was opened.
            assertEquals(server.url() + "event/heights-farmers-market", event.getStringExtra("param_deep_link_url"));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the port bound.
            shortener.stop(0);
        }
    }

    // The web views' JavaScript bridge.

    @Test
    public void webPageAsksForAPhotoThatIsUploadedAndHandedBack() throws Exception {
        signIn("alice@example.com", "secret1");
        // The camera and storage permissions are granted up front so the picker flow is not held
        // up by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Groups in Home's own web view, and a group page on a screen of its own (from a notification).
        Intent intent = new Intent(context, HomeActivity.class);
        // Makes Home open on its Groups item, which shows the web view.
        intent.putExtra("ItemSelected", "Groups");
        // The second argument is the running upload total, 1 then 2, since server state lasts for
        // the whole test.
        photoFromWebPage(launch(HomeActivity.class, intent), 1);
        Intent group = new Intent(context, WebViewActivity.class);
        group.putExtra("param_item_ordinal", au.com.belverex.api.webview.WebViewApi.WebViewType.VIEW_GROUP.ordinal());
        group.putExtra("param_item_id", "g901");
        photoFromWebPage(launch(WebViewActivity.class, group), 2);
        assertTrue(server.requests.contains("POST /photo/save-avatar"));
    }

    /**
     * Checks that a foreign page gets no picker, then runs picker, gallery, upload and JavaScript
     * callback on the host's web view, expecting uploads files on the server so far.
     */
    private void photoFromWebPage(android.support.v4.app.FragmentActivity host, int uploads) throws Exception {
        WebView webView = host.findViewById(R.id.webView1);
        // The bridge is the object registered on the web view under the name "app".
        Object bridge = shadowOf(webView).getJavascriptInterface("app");
        Method openFileChoose = bridge.getClass().getMethod("openFileChoose", String.class, String.class, String.class);
        // setAccessible lets invoke call a public method whose declaring class is not itself
        // public.
        openFileChoose.setAccessible(true);
        // The bottom sheet is looked up by its class name, used as the fragment tag.
        String tag = au.com.belverex.ui.AccountMenuBottomSheet.class.getName();

        // A page of another site gets no picker.
        webView.loadUrl("https://example.org/page");
        // The arguments are the field name, the success callback and the failure callback.
        openFileChoose.invoke(bridge, "avatar", "done", "failed");
        shadowOf(Looper.getMainLooper()).idle();
        // The bridge checks the page that is loaded, so on another site nothing is added.
        assertNull(host.getSupportFragmentManager().findFragmentByTag(tag));

        // The app's own page: the picker, then the gallery.
        webView.loadUrl(server.url() + "groups");
        openFileChoose.invoke(bridge, "avatar", "done", "failed");
        // Idling runs the posted fragment transaction before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(sheet);
        sheet.getDialog().findViewById(R.id.textView_image_gallery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent toGallery = nextStarted();
        // The gallery option starts a chooser, whose intent is later answered with receiveResult.
        assertEquals(Intent.ACTION_CHOOSER, toGallery.getAction());

        // A real 80 by 60 PNG is written with java.awt so the upload has valid image bytes.
        File photo = File.createTempFile("photo", ".png");
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(80, 60, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "png", photo);
        // Returns RESULT_OK with the file's Uri, as a gallery would.
        shadowOf(host).receiveResult(toGallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The upload is asynchronous; success is signalled by the page being told to load a
        // "javascript:done(" URL.
        waitUntil(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith("javascript:done("));
        assertEquals(uploads, server.state.list("uploads").size());
        // The latest upload sits at index uploads - 1, e.g. index 1 on the second call.
        JsonObject upload = server.state.list("uploads").get(uploads - 1).getAsJsonObject();
        String avatar = alice().getAsJsonObject("avatar").get("small").getAsString();
        assertEquals(upload.get("url").getAsString(), avatar);
        // The callback gets the new avatar URL and the field name, in the form done('<url>',
        // 'avatar').
        assertEquals("javascript:done('" + avatar + "', 'avatar');", shadowOf(webView).getLastLoadedUrl());
    }

    // Token refresh.

    @Test
    public void anExpiredAccessTokenIsRefreshedAndTheCallRetried() {
        signIn("alice@example.com", "secret1");
        String oldToken = Preferences.getAccessToken(context);
        // Revokes the access tokens of account 101, the one just signed in, so the next call gets
        // a 401.
        server.state.revokeAccessTokens("101");

        // A one-element array lets the anonymous callback hand its result back to the test.
        SinglePostData[] post = new SinglePostData[1];
        PostHandler.getPost(context, "p1", new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                post[0] = (SinglePostData) data;
            }

            @Override
            public void onFailure(int code, String message) {
                throw new AssertionError(code + " " + message);
            }
        });
        waitUntil(() -> post[0] != null);
        assertEquals("p1", post[0].getData().getId());
        List<String> served = server.requests;
        // The expected sequence is the rejected call, one refresh, then the retry: requests at
        // first, first + 1 and first + 2.
        int first = served.indexOf("POST /post/p1");
        assertEquals("POST /api-refresh-token", served.get(first + 1));
        assertEquals("POST /post/p1", served.get(first + 2));
        // The refresh stored a new access token.
        assertFalse(oldToken.equals(Preferences.getAccessToken(context)));
        assertTrue(Preferences.isAuthTokenValid(context));
    }

    @Test
    public void aRejectedRefreshSignsTheMemberOut() {
        signIn("alice@example.com", "secret1");
        server.state.revokeAccessTokens("101");
        // Changing the stored login token makes the refresh request fail as well as the access
        // token.
        alice().addProperty("loginToken", "signed-out-elsewhere");
        boolean[] loggedOut = new boolean[1];
        // Logout is announced by a local broadcast with this action, which the receiver records.
        android.support.v4.content.LocalBroadcastManager.getInstance(context).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context c, Intent intent) {
                loggedOut[0] = true;
            }
        }, new android.content.IntentFilter("local_broadcast_logged_out"));

        int[] failed = new int[1];
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                throw new AssertionError("served with an expired session");
            }

            @Override
            public void onFailure(int code, String message) {
                failed[0] = code;
            }
        };
        PostHandler.getPost(context, "p1", callback);
        // Both the logout broadcast and the failure code must arrive.
        waitUntil(() -> loggedOut[0] && failed[0] != 0);
        assertEquals(401, failed[0]);
        assertFalse(Preferences.isAuthTokenValid(context));

        // The next 401 logs out at once and uploads a log entry; no second refresh.
        loggedOut[0] = false;
        // Clears both flags so the second call is judged alone.
        failed[0] = 0;
        PostHandler.getPost(context, "p1", callback);
        waitUntil(() -> loggedOut[0] && !server.state.list("logs").isEmpty());
        // One refresh request across both calls: after a rejected refresh the next 401 does not
        // try again.
        assertEquals(1, java.util.Collections.frequency(server.requests, "POST /api-refresh-token"));
        assertEquals(context.getString(R.string.log_message_api_auth_token_invalid),
                server.state.list("logs").get(0).getAsJsonObject().get("message").getAsString());
    }

    @Test
    public void theWebViewsSessionRefreshUsesTheStoredTokens() {
        signIn("alice@example.com", "secret1");
        String[] sessionId = new String[1];
        // Asks for a fresh web session using the tokens kept from sign-in.
        au.com.belverex.api.handlers.LoginHandler.reLoginOAuth(context, new au.com.belverex.api.handlers.ApiCallbackOAuth() {
            @Override
            public void onSuccess(au.com.belverex.api.data.DataOAuth data) {
                sessionId[0] = data.getSessionId();
            }

            @Override
            public void onFailure(int code, String message) {
                throw new AssertionError(code + " " + message);
            }
        });
        waitUntil(() -> sessionId[0] != null);
        // The session id returned is the one stored in preferences.
        assertEquals(sessionId[0], Preferences.getSessionId(context));
    }

    // Server choice.

    @Test
    public void choosingAnotherServerClearsTheSessionAndStoresItsAddresses() {
        // Starting on "release" makes it the checked entry at position 0.
        AppConfigManager.getInstance().setServerType(context, "release");
        signIn("alice@example.com", "secret1");
        AfterIntroActivity screen = launch(AfterIntroActivity.class, new Intent(context, AfterIntroActivity.class));
        boolean[] finished = new boolean[1];

        // The callback sets the flag once the choice has been applied.
        SetupServer.getInstance().showServerList(screen, () -> finished[0] = true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.label_select_server), shadowOf(dialog).getTitle().toString());
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        // Picking position 1 selects the debug server, and the positive button confirms it.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(finished[0]);
        // The type and both base URLs now come from the debug entries, and the sign-in has been
        // cleared.
        assertEquals("debug", AppConfigManager.getInstance().getServerType(context));
        assertEquals(context.getString(R.string.url_api_debug), AppConfigManager.getInstance().getApiUrl(context));
        assertEquals(context.getString(R.string.url_web_debug), AppConfigManager.getInstance().getWebUrl(context));
        assertFalse(AccountUtil.getInstance().isUserLoggedIn(context));
    }

    // Receivers and the widget.

    @Test
    public void losingTheConnectionShowsAToastAndKeepsCallsBack() {
        signIn("alice@example.com", "secret1");
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile are marked disconnected so no network is left.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // One broadcast gives one toast with the no-internet text.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(context.getString(R.string.no_internet_error), ShadowToast.getTextOfLatestToast());
        // The field name is used as spelled.
        assertFalse(ConnectivityInfo.connecivityAvailable);

        // While offline an app call is not sent; the member is told again.
        int served = server.requests.size();
        int[] failed = new int[1];
        PostHandler.getPost(context, "p1", new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
            }

            @Override
            public void onFailure(int code, String message) {
                failed[0] = code;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(served, server.requests.size());
        // Offline, the handler fails at once with code -1, sends nothing, and shows the toast
        // again, the second in total.
        assertEquals(-1, failed[0]);
        assertEquals(2, ShadowToast.shownToastCount());

        // Back online: no toast, and the flag is up again.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Only Wi-Fi comes back; that is enough to raise the flag.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ConnectivityInfo.connecivityAvailable);
        // The count stays at 2, so reconnecting shows no toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void theWidgetIsOfferedToTheHomeScreenAndShowsItsLayout() {
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName());
        // Finds receivers for widget updates in the app's own package, with their meta-data
        // loaded.
        List<ResolveInfo> providers = context.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA);
        assertEquals(1, providers.size());
        assertEquals(NaboAppWidgetProvider.class.getName(), providers.get(0).activityInfo.name);
        // The provider's meta-data points at the widget description resource.
        int info = providers.get(0).activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        assertEquals(R.xml.widget_info, info);

        int layout = 0;
        try (XmlResourceParser parser = context.getResources().getXml(info)) {
            // Skips to the first start tag, the description's root element.
            while (parser.next() != XmlResourceParser.START_TAG) {
            }
            // Reads android:initialLayout as a resource id, with 0 if it is absent.
            layout = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        } catch (Exception e) {
            // Wraps the parser's checked exceptions so the test fails with their cause.
            throw new AssertionError(e);
        }
        assertEquals(R.layout.widget_nabo, layout);

        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // The shadow manager creates a widget for the provider and inflates its layout.
        int id = shadowOf(widgets).createWidget(NaboAppWidgetProvider.class, layout);
        View view = shadowOf(widgets).getViewFor(id);
        // The layout's root is a TextView showing the app name.
        assertEquals(context.getString(R.string.app_name), ((TextView) view).getText().toString());
        assertEquals(id, widgets.getAppWidgetIds(new ComponentName(context, NaboAppWidgetProvider.class))[0]);
    }

    // Analytics, crash logging and the ad pop-up.

    @Test
    public void analyticsAndCrashReportsCarryTheMember() throws Exception {
        signIn("alice@example.com", "secret1");
        // Sign-in sets the crash reporter's user id (the account id with a "u" prefix) and email.
        assertEquals("u101", Crashlytics.getUserIdentifier());
        assertEquals("alice@example.com", Crashlytics.getUserEmail());

        launch(ForgotPasswordActivity.class, new Intent(context, ForgotPasswordActivity.class));
        // The last hit is the one for the screen just launched; &cd holds the screen name and &uid
        // the account id.
        Map<String, String> hit = hits().get(hits().size() - 1);
        assertEquals(context.getString(R.string.GA_SCREEN_FORGOT_PASSWORD), hit.get("&cd"));
        assertEquals("101", hit.get("&uid"));

        // A call that cannot reach the server is reported to crash logging.
        ShadowLog.clear();
        // Nothing listens on port 1 of the loopback address, so the connection is refused.
        AppConfigManager.getInstance().setApiUrl(context, "http://127.0.0.1:1/");
        // Resetting the adapter makes the next call use the new base URL.
        ApiAdapter.resetInstance();
        boolean[] failed = new boolean[1];
        PostHandler.getPost(context, "p1", new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
            }

            @Override
            public void onFailure(int code, String message) {
                failed[0] = true;
            }
        });
        waitUntil(() -> failed[0]);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            // The crash reporter's log lines name the user, so the prefix shows the exception was
            // reported with the account attached.
            logged |= item.msg.startsWith("logException (user u101)");
        }
        assertTrue(logged);
    }

    @Test
    public void aLinkOpenedInTheAppAsksForThePopUpAdAndShowsNoneWithoutOne() {
        signIn("alice@example.com", "secret1");
        // A link in a post or an ad's button, opened from the screen showing it.
        Activity screen = launch(AfterIntroActivity.class, new Intent(context, AfterIntroActivity.class));
        // Clears earlier logs so only the ad requests of this test are counted.
        ShadowLog.clear();
        // Opening a link from a screen both starts its target and asks for the pop-up ad.
        LinkActionUtil.getInstance().nextIntent(screen, server.url() + "events");
        assertEquals(EventsActivity.class.getName(), className(nextStarted()));
        List<ShadowLog.LogItem> requests = ShadowLog.getLogsForTag("AdLoader");
        assertEquals(1, requests.size());
        // The ad request carries the member's first name and suburb as targeting values.
        assertTrue(requests.get(0).msg.contains("first-name=Alice"));
        assertTrue(requests.get(0).msg.contains("suburb-name=Belverex heights"));

        // No ad came: nothing is shown, and the next link may ask again.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        // Six seconds of looper time pass with no ad, and nothing further is started.
        assertNull(nextStarted());
        LinkActionUtil.getInstance().nextIntent(screen, server.url() + "inbox");
        assertEquals(au.com.belverex.ui.inbox.InboxActivity.class.getName(), className(nextStarted()));
        // The second link asks again, two requests in all.
        assertEquals(2, ShadowLog.getLogsForTag("AdLoader").size());
    }

    @Test
    public void anAdWithNoDestinationClosesOnItsButtonAfterTheScreenTurns() {
        signIn("alice@example.com", "secret1");
        // The ad as the ad service hands it over: a heading and a button, no destination.
        DfpActivity.nativeCustomTemplateAd = new NativeCustomTemplateAd() {
            @Override
            public CharSequence getText(String assetName) {
                // Only the heading and call-to-action assets exist; every other asset, including
                // any destination, is null.
                return "heading".equals(assetName) ? "Street party" : "calltoaction".equals(assetName) ? "Join" : null;
            }

            @Override
            public NativeAd.Image getImage(String assetName) {
                // No image is offered, so the ad shows text only.
                return null;
            }

            @Override
            public void recordImpression() {
            }

            @Override
            public void destroy() {
            }
        };
        // setup then recreate turns the screen, so the ad must be shown again from the static
        // field after recreation.
        DfpActivity ad = Robolectric.buildActivity(DfpActivity.class).setup().recreate().get();
        // text() reads a TextView found under the decor view.
        assertEquals("Street party", text(ad.getWindow().getDecorView(), R.id.textView_title));
        ad.findViewById(R.id.button_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no destination, the button only finishes the activity and starts nothing.
        assertTrue(ad.isFinishing());
        assertNull(nextStarted());
    }
}
