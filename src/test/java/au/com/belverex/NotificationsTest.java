/*
 * Tests the notifications screen against the stub server: loading both pages, where each kind of
 * notification leads, read marks and the unread badge, the notification on/off and settings menu
 * items, the group-leaving and new-organisation screens reached from a row or a link, thanks,
 * tapped pushes and error cases. Robolectric records started activities without running them. So
 * tests read the next started intent through started(), check its target class and extras, and
 * launch it by hand when the following screen matters. The row helpers search the ListView's
 * attached children for visible text, so a row is found only while laid out, and the tall screen
 * qualifier leaves room for many rows at once. Unread state is checked both from a row's
 * background colour and from each notification's unreadBy array in server state.
 */
package au.com.belverex;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import au.com.belverex.api.webview.WebViewApi;
import au.com.belverex.stubserver.ReactionEndpoints;
import au.com.belverex.ui.BusinessDetailsActivity;
import au.com.belverex.ui.HomeActivity;
import au.com.belverex.ui.LeaveGroupActivity;
import au.com.belverex.ui.NotificationsActivity;
import au.com.belverex.ui.OrganisationCreatedActivity;
import au.com.belverex.ui.SideMenuItemsEnum;
import au.com.belverex.ui.WebViewActivity;
import au.com.belverex.ui.WebViewFragment;
import au.com.belverex.ui.inbox.MessageThreadActivity;
import au.com.belverex.ui.post.PostDetailActivity;
import au.com.belverex.ui.profile.AccountActivity;
import au.com.belverex.utils.LinkActionUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notifications list with paging, opening what a notification points
 * to, read marks and badges, notification settings, who left a group and a new organisation.
 */
@Config(qualifiers = "w360dp-h1800dp")
public class NotificationsTest extends AppTestBase {

    /** Opens the notifications screen as Home's side menu does and waits for the whole list. */
    private NotificationsActivity openNotifications(Intent intent, String lastRowWords) {
        // The caller passes words from the last row, so the wait ends only after every page has
        // loaded and been laid out.
        NotificationsActivity activity = launch(NotificationsActivity.class, intent);
        waitUntil(() -> shows(list(activity), lastRowWords));
        return activity;
    }

    private NotificationsActivity openNotifications(String lastRowWords) {
        return openNotifications(new Intent(context, NotificationsActivity.class), lastRowWords);
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.listViewNotifications);
    }

    /** The list row whose text contains the words. */
    private static View row(Activity activity, String words) {
        // Only attached children are searched, so a row outside the laid-out area is reported as
        // missing by the AssertionError.
        ListView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), words)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + words);
    }

    private static void tap(Activity activity, String words) {
        ListView list = list(activity);
        View row = row(activity, words);
        // The child index is relative to the first visible row, so adding getFirstVisiblePosition
        // gives the adapter position the item click expects.
        int position = list.getFirstVisiblePosition() + list.indexOfChild(row);
        list.performItemClick(row, position, position);
    }

    private static boolean unread(Activity activity, String words) {
        // Rows must have a plain ColorDrawable background for this cast; unread rows use
        // new_notification_bgr, and any other colour counts as read.
        int colour = ((ColorDrawable) row(activity, words).getBackground()).getColor();
        return colour == activity.getResources().getColor(R.color.new_notification_bgr);
    }

    /** Whether a visible text view under root shows text containing the words. */
    private static boolean shows(View root, String words) {
        // An invisible view hides its whole subtree, so text under a hidden parent never matches,
        // even if its own visibility is VISIBLE.
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Matching is by substring, so a short phrase can identify a longer row text.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(words)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), words)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean shows(Activity activity, String words) {
        return shows(activity.getWindow().getDecorView(), words);
    }

    private static String badge(Activity activity) {
        TextView badge = activity.getActionBar().getCustomView().findViewById(R.id.notification_count_total);
        // A hidden badge gives an empty string, so "no unread notifications" is checked with
        // isEmpty rather than "0".
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private Intent started(Class<?> type) {
        Intent next = waitForStarted();
        // Each call consumes the next started intent and fails unless it targets the given class.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private JsonArray unreadBy(String notificationId) {
        // Each stored notification keeps an unreadBy array; tests check its size, with 0 meaning
        // nobody is left to read it.
        return server.state.find("notifications", notificationId).getAsJsonArray("unreadBy");
    }

    private int requests(String request) {
        int n = 0;
        for (String r : server.requests) {
            // Requests are stored as exact "METHOD /path" strings, so the method and path must
            // match in full.
            if (r.equals(request)) {
                n++;
            }
        }
        return n;
    }

    private static Menu menu(Activity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull("no options menu", menu);
        // as the framework prepares it each time the overflow opens (the fragment fills it)
        activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    @Test
    public void seeNotificationsPageByPageAndOpenWhatEachPointsTo() {
        signIn("alice@example.com", "secret1");
        NotificationsActivity activity = openNotifications("Twilight market starts tomorrow");
        // the first page and, at its end, the next one
        assertEquals(2, requests("POST /notifications"));
        assertTrue(shows(list(activity), "Carol Jones welcomed you to the neighbourhood."));
        assertTrue(shows(list(activity), "Bob Smith posted in General"));
        assertTrue(shows(list(activity), "URGENT ALERT from Belverex Council"));
        assertTrue(shows(list(activity), "The post you escalated for Spam or advertising has been reviewed. The post has been removed."));
        assertTrue(shows(list(activity), "In Belverex Gardeners, Bob Smith left the group"));

        tap(activity, "welcomed you");
        Intent next = started(AccountActivity.class);
        // A welcome opens the profile of the member who sent it, here account 103.
        assertEquals("103", next.getStringExtra("param_item_id"));

        tap(activity, "sent you a private message");
        next = started(MessageThreadActivity.class);
        assertEquals("conv-alice-bob", next.getStringExtra("conversationIdParam"));

        tap(activity, "posted in General");
        next = started(PostDetailActivity.class);
        assertTrue(next.getStringExtra("postDataJsonParam").contains("Street party on Saturday"));

        tap(activity, "Alice's Cakes has been approved");
        next = started(BusinessDetailsActivity.class);
        assertEquals("biz-alices-cakes", next.getStringExtra("param_item_id"));

        tap(activity, "Wattle Street Book Club has been created");
        next = started(WebViewActivity.class);
        assertEquals("g-book-club", next.getStringExtra("param_item_id"));
        // A new-group notification opens the group's about page in a web view, with the page type
        // passed as the enum ordinal.
        assertEquals(WebViewApi.WebViewType.VIEW_GROUP_ABOUT.ordinal(), next.getIntExtra("param_item_ordinal", -1));

        tap(activity, "You are now a suburb lead.");
        next = started(HomeActivity.class);
        // The lead notification opens Home with its Leads forum item selected.
        assertEquals("Leads forum", next.getStringExtra("paramSelectedItem"));

        // an urgent alert opens nothing
        tap(activity, "River Road is closed");
        // The always-true wait still passes through waitUntil before nextStarted confirms that no
        // activity was started.
        waitUntil(() -> true);
        assertNull(nextStarted());

        // in the side menu this screen is the current item; "My events" goes through Home
        ListView menu = activity.findViewById(R.id.left_drawer);
        // Drawer positions follow SideMenuItemsEnum order, so the ordinal is used as the clicked
        // position.
        menu.performItemClick(null, SideMenuItemsEnum.NOTIFICATIONS.ordinal(), 0);
        waitUntil(() -> true);
        assertNull(nextStarted());
        menu.performItemClick(null, SideMenuItemsEnum.MY_EVENTS.ordinal(), 0);
        next = started(HomeActivity.class);
        // Home is told the item under the key "ItemSelected", not the "paramSelectedItem" key used
        // for the lead forum.
        assertEquals("My events", next.getStringExtra("ItemSelected"));
    }

    @Test
    public void markOneThenAllNotificationsAsRead() {
        signIn("alice@example.com", "secret1");
        NotificationsActivity activity = openNotifications("Twilight market starts tomorrow");
        // Alice has five unread notifications, n1 to n5, while the urgent alert is shown as read.
        assertEquals("5", badge(activity));
        assertTrue(unread(activity, "welcomed you"));
        assertFalse(unread(activity, "URGENT ALERT"));

        tap(activity, "welcomed you");
        // Tapping a row marks it read on the server as well as on screen, so the badge goes from 5
        // to 4.
        waitUntil(() -> badge(activity).equals("4"));
        assertEquals(0, unreadBy("n1").size());
        assertFalse(unread(activity, "welcomed you"));
        assertTrue(unread(activity, "sent you a private message"));

        shadowOf(activity).clickMenuItem(R.id.action_clear_notifications);
        // Clearing all marks every remaining unread notification read, so the badge is hidden and
        // reads as empty.
        waitUntil(() -> badge(activity).isEmpty());
        for (String id : new String[]{"n2", "n3", "n4", "n5"}) {
            assertEquals(0, unreadBy(id).size());
        }
        assertFalse(unread(activity, "sent you a private message"));
        assertFalse(unread(activity, "has joined your neighbourhood"));
        // others' notifications stay as they were
        assertEquals(1, unreadBy("n14").size());
    }

    @Test
    public void notificationSettingsPageAndTurningNotificationsOff() {
        signIn("alice@example.com", "secret1");
        NotificationsActivity activity = openNotifications("Twilight market starts tomorrow");

        Menu menu = menu(activity);
        // While notifications are enabled in the system, the menu offers to turn them off.
        assertEquals("Turn off notifications", menu.findItem(R.id.action_notification_on_off).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.action_notification_on_off);
        Intent next = waitForStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        // The item opens this app's system details page, named by a package URI, because the app
        // itself cannot switch its notifications.
        assertEquals("package:au.com.belverex", next.getDataString());

        // turned off in the system settings; the menu, opened again, offers to turn them on
        NotificationManager notifications = (NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The system setting is changed through the NotificationManager shadow, and the menu is
        // prepared again to pick up the change.
        shadowOf(notifications).setNotificationsEnabled(false);
        menu = menu(activity);
        assertEquals("Turn on notifications", menu.findItem(R.id.action_notification_on_off).getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.action_notification_settings);
        // Settings opens as a WebViewFragment in the screen's container rather than as a new
        // activity.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout_container) instanceof WebViewFragment);
        assertEquals("Settings", text(activity.getWindow().getDecorView(), R.id.textActionBarTitle));
        String url = shadowOf(findWebView(activity.findViewById(R.id.frameLayout_container))).getLastLoadedUrl();
        // The page URL is the server's settings path with the session id as a query parameter.
        assertTrue(url, url.startsWith(server.url() + "account/settings/notifications?sessionId="));
    }

    private static WebView findWebView(View root) {
        // The search is depth-first and returns the first WebView found, or null when the tree has
        // none.
        if (root instanceof WebView) {
            return (WebView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void seeWhoLeftAGroupFromTheListOrALink() {
        signIn("alice@example.com", "secret1");
        NotificationsActivity activity = openNotifications("Twilight market starts tomorrow");
        // This notification opens the screen that shows the departed member's reason.
        tap(activity, "Carol Jones was removed from the group Belverex Gardeners");
        Intent next = started(LeaveGroupActivity.class);
        LeaveGroupActivity leave = launch(LeaveGroupActivity.class, next);
        assertEquals("Carol Jones gave the following reason for leaving the group:", text(leave.getWindow().getDecorView(), R.id.titleText));
        // The reason is shown wrapped in double quotes.
        assertEquals("\"I no longer have time for the weekend working bees.\"", text(leave.getWindow().getDecorView(), R.id.leaveReasonText));

        // a link to the notification (as a push or a web page carries it)
        LinkActionUtil.getInstance().nextIntent(activity, server.url() + "notification/n4");
        next = started(LeaveGroupActivity.class);
        assertEquals("n4", next.getStringExtra("param_item_id"));
        LeaveGroupActivity linked = launch(LeaveGroupActivity.class, next);
        // From a link, the screen first loads the notification, so its content becomes visible
        // only after the POST returns.
        waitUntil(() -> linked.findViewById(R.id.linearLayout_content).getVisibility() == View.VISIBLE);
        assertEquals("Carol Jones gave the following reason for leaving the group:", text(linked.getWindow().getDecorView(), R.id.titleText));
        assertTrue(server.requests.contains("POST /notification/n4"));
    }

    @Test
    public void seeANewOrganisationFromTheListOrALink() {
        signIn("alice@example.com", "secret1");
        NotificationsActivity activity = openNotifications("Twilight market starts tomorrow");
        tap(activity, "Belverex Heights Public School has joined your neighbourhood");
        // A row tap hands the organisation's details to the new screen, which shows them straight
        // away.
        OrganisationCreatedActivity organisation = launch(OrganisationCreatedActivity.class, started(OrganisationCreatedActivity.class));
        View screen = organisation.getWindow().getDecorView();
        assertEquals("Belverex Heights Public School", text(screen, R.id.titleText));
        assertEquals("News and events from the school community.", text(screen, R.id.descriptionText));
        assertEquals("Keep an eye out for updates from Belverex Heights Public School in your suburb hub.", text(screen, R.id.bottomText));

        LinkActionUtil.getInstance().nextIntent(activity, server.url() + "organisation/org-council");
        OrganisationCreatedActivity linked = launch(OrganisationCreatedActivity.class, started(OrganisationCreatedActivity.class));
        // From a link, the screen must first load the organisation, so the test waits for its
        // scroll view to appear.
        waitUntil(() -> linked.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        assertEquals("Belverex Council", text(linked.getWindow().getDecorView(), R.id.titleText));
        assertTrue(server.requests.contains("POST /organisation/org-council"));
    }

    @Test
    public void aThankNotifiesTheAuthor() {
        signIn("alice@example.com", "secret1");
        // Alice's account is needed to build the post as the server would present it to her.
        JsonObject me = server.state.findBy("accounts", "email", "alice@example.com");
        Intent intent = new Intent(context, PostDetailActivity.class);
        // The post JSON comes from the stub server's reaction view, as the list would pass it to
        // the detail screen.
        intent.putExtra("postDataJsonParam", ReactionEndpoints.view(server.state, server.state.find("posts", "post-street-party"), me).toString());
        intent.putExtra("param_position", 0);
        intent.putExtra("param_reply_click", false);
        PostDetailActivity post = launch(PostDetailActivity.class, intent);
        ListView replies = post.findViewById(R.id.listViewReplies);
        waitUntil(() -> replies.getChildCount() > 0);
        replies.getChildAt(0).findViewById(R.id.buttonThank).performClick();
        // The server's notification list reaching 16 entries marks the new notification the thank
        // created.
        waitUntil(() -> server.state.list("notifications").size() == 16);

        // Signing in as Bob switches the user, so the list below shows the author's notifications.
        signIn("bob@example.com", "secret2");
        NotificationsActivity activity = openNotifications("Carol Jones replied to your post");
        // Bob has two unread notifications, one of them the thank; opening it drops the badge to
        // 1.
        assertEquals("2", badge(activity));
        assertTrue(unread(activity, "Alice Nguyen thanked you for your post"));
        tap(activity, "Alice Nguyen thanked you for your post");
        Intent next = started(PostDetailActivity.class);
        assertTrue(next.getStringExtra("postDataJsonParam").contains("Street party on Saturday"));
        waitUntil(() -> badge(activity).equals("1"));
    }

    @Test
    public void aTappedPushMarksItsNotificationReadAndABadOneIsExplained() {
        signIn("alice@example.com", "secret1");
        // a tapped push for the list, as NotificationIntentService hands it on
        Intent push = new Intent();
        push.putExtra("param_action_data", "/notifications");
        push.putExtra("param_notification_id", "n2");
        // The push extras give the link path and the notification id, and the call routes them to
        // the notifications list.
        LinkActionUtil.getInstance().nextNotificationLink(context, null, push);
        Intent next = started(NotificationsActivity.class);
        assertEquals("n2", next.getStringExtra("param_notification_id"));
        openNotifications(next, "Twilight market starts tomorrow");
        // Opening the list with a notification id marks only that one read: n2 becomes empty while
        // n1 keeps its reader.
        waitUntil(() -> unreadBy("n2").size() == 0);
        assertEquals(1, unreadBy("n1").size());

        // a push whose link the app does not know
        push = new Intent();
        push.putExtra("param_action_data", "/no-such-page");
        push.putExtra("param_notification_id", "n3");
        LinkActionUtil.getInstance().nextNotificationLink(context, null, push);
        next = started(NotificationsActivity.class);
        // A link the app cannot route still opens the list, flagged as invalid, so the user gets
        // an explanation.
        assertTrue(next.getBooleanExtra("param_invalid_notification", false));
        launch(NotificationsActivity.class, next);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("This notification is no longer available.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void someoneElsesNotificationOrAGoneOrganisationShowsAnError() {
        signIn("alice@example.com", "secret1");
        // links followed from a screen of the app
        Activity from = launch(NotificationsActivity.class, new Intent(context, NotificationsActivity.class));
        LinkActionUtil.getInstance().nextIntent(from, server.url() + "notification/n14");
        LeaveGroupActivity leave = launch(LeaveGroupActivity.class, started(LeaveGroupActivity.class));
        waitUntil(() -> leave.findViewById(R.id.textView_error).getVisibility() == View.VISIBLE);
        // n14 belongs to another member, so the server's refusal is shown as the error and the
        // content stays hidden.
        assertEquals("This notification is not for you.", text(leave.getWindow().getDecorView(), R.id.textView_error));
        assertEquals(View.GONE, leave.findViewById(R.id.linearLayout_content).getVisibility());

        LinkActionUtil.getInstance().nextIntent(from, server.url() + "organisation/org-gone");
        OrganisationCreatedActivity organisation = launch(OrganisationCreatedActivity.class, started(OrganisationCreatedActivity.class));
        waitUntil(() -> organisation.findViewById(R.id.textView_error).getVisibility() == View.VISIBLE);
        // A missing organisation shows the app's generic error string rather than a server
        // message.
        assertEquals(context.getString(R.string.label_oops_something_went_wrong), text(organisation.getWindow().getDecorView(), R.id.textView_error));
    }

    @Test
    public void aMemberWithNoNotificationsIsToldSo() {
        signIn("carol@example.com", "secret3");
        NotificationsActivity activity = launch(NotificationsActivity.class, new Intent(context, NotificationsActivity.class));
        // Carol has no notifications, so the empty-list text is shown instead of rows.
        waitUntil(() -> activity.findViewById(R.id.noNotificationsText).getVisibility() == View.VISIBLE);
        assertEquals("You have no notifications yet.", text(activity.getWindow().getDecorView(), R.id.noNotificationsText));
    }
}
