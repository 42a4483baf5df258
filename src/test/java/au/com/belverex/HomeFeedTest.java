/*
 * Robolectric tests drive the home screen against a fake server. Each test may seed or change the
 * server's JSON state (server.state), then signs in and starts the home activity through
 * launchHome with the extras a caller would send. Feeds load asynchronously, so each test polls
 * with waitUntil until the expected text appears. It then checks the rendered rows, drawer
 * entries, badges and spinners read off their adapters, and the request log (server.requests) that
 * records which feed endpoint was called. Expected post orders come from the server's posts via
 * postSubjects, not from hard-coded lists, so they follow the seeded data.
 */
package au.com.belverex;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import au.com.belverex.api.webview.WebViewApi;
import au.com.belverex.type.LinkAction;
import au.com.belverex.ui.HomeActivity;
import au.com.belverex.ui.SideMenuItemsEnum;
import au.com.belverex.ui.VerifyBottomSheet;
import au.com.belverex.ui.adapters.FeedListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home, its feeds, side menu, help and sticky notes.
 */
public class HomeFeedTest extends AppTestBase {
    /** The default feed (suburb hub) lists the member's and nearby suburbs' posts, notes first, then pages. */
    @Test
    public void suburbHubShowsNearbyPostsAndNotesThenPages() {
        // Ten posts by account 102 in suburb s1, stamped 1719000000 to 1719000009, fill the first
        // page, so the older street party post is expected only after the next-page request.
        for (int i = 0; i < 10; i++) {
            // With i = 9 the stamp is 1719000009, the highest here, which is why the wait below is
            // on "Garage sale 9".
            addPost("n" + i, "102", "s1", "c1", "Garage sale " + i, 1719000000 + i, false);
        }
        // Account 101 writes this older post; the badge check below finds its row by this subject
        // and expects the verified flag, while the posts by 102 are expected without it.
        addPost("lead-note", "101", "s1", "c1", "Lost keys found", 1700000000, false);
        signIn("alice@example.com", "secret1");
        HomeActivity home = launchHome(new Intent());
        ListView list = feedList(home);
        // The feed arrives asynchronously, so the rows are polled until the newest post shows
        // before anything is asserted.
        waitUntil(() -> rows(list).contains("Garage sale 9"));

        List<String> rows = rows(list);
        assertTrue(server.requests.contains("POST /feed/nearby"));
        assertEquals("Suburb hub", text(home.getWindow().getDecorView(), R.id.textActionBarTitle));
        assertTrue(rows.contains("Welcome to Belverex Heights! Please read the community guidelines."));
        assertTrue(rows.contains("Water main burst on River Road: expect low pressure today."));
        assertTrue(rows.contains("Garage sale 0"));
        assertFalse(rows.contains("Street party on Saturday"));
        // The carousels ask for their data; rows without it stay hidden and the posts still show.
        assertTrue(server.requests.contains("GET /neighbours/new"));

        // Scrolling to the bottom posts the answer's next link back: the older posts follow.
        list.setSelection(list.getAdapter().getCount() - 1);
        // The next page also lands asynchronously; waiting for an older post keeps the request
        // count below from being read too early.
        waitUntil(() -> rows(list).contains("Street party on Saturday"));
        rows = rows(list);
        // Exactly two nearby-feed requests are expected: the first page and the one next page
        // triggered by selecting the last row.
        assertEquals(2, count(server.requests, "POST /feed/nearby"));
        assertTrue(rows.contains("Bike for sale"));                 // carol, nearby suburb s2
        assertFalse(rows.contains("Great plumber in Hillcrest"));   // s3 is not near s1
        assertFalse(rows.contains("Leads meeting next month"));     // leads forum only

        // A lead's row drawn again for an unverified member's post shows no badge.
        View row = null;
        // Holds the position of a post by account 102; the loop keeps the last match found.
        int unverified = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is drawn with a null convertView, so its badge state comes only from the
            // post at that position.
            View drawn = list.getAdapter().getView(i, null, list);
            if (texts(drawn).contains("Lost keys found")) {
                row = drawn;
            } else if (texts(drawn).contains("Garage sale 0")) {
                unverified = i;
            }
        }
        assertEquals(View.VISIBLE, row.findViewById(R.id.verifiedFlag).getVisibility());
        // Passing the lead's drawn row as convertView makes the adapter recycle it, so this checks
        // that binding the unverified post hides the flag the lead's row had shown.
        assertEquals(View.GONE, list.getAdapter().getView(unverified, row, list).findViewById(R.id.verifiedFlag).getVisibility());
    }

    /**
     * The side menu opens my posts, my favourites and the leads forum, each drawn as
     * its own feed (the list on screen then); the category choice, where offered, filters.
     */
    @Test
    public void sideMenuOpensEachFeedWithItsCategoryChoice() {
        signIn("alice@example.com", "secret1");
        HomeActivity home = launchHome(new Intent());
        waitUntil(() -> rows(feedList(home)).contains("Street party on Saturday"));
        // The suburb hub is expected to carry carousel rows; the personal feeds opened below are
        // expected without them.
        assertTrue(hasCarousel(feedList(home)));
        Spinner categories = (Spinner) home.findViewById(R.id.spinnerActivities);

        tapMenu(home, "My posts");
        // Account 101 is the member signed in here; the expected "My posts" order is that
        // account's posts, newest first, and it includes a leads-forum post.
        List<String> mine = postSubjects(p -> "101".equals(p.get("accountId").getAsString()));
        assertTrue(mine.containsAll(Arrays.asList("Recommend a piano teacher?", "Leads meeting next month")));
        // equals also compares order, so the feed must list exactly these titled posts, newest
        // first.
        waitUntil(() -> subjects(feedList(home)).equals(mine));
        assertFalse(hasCarousel(feedList(home)));
        // The category choice is hidden on "My posts" and expected back on the leads forum.
        assertFalse(categories.isShown());
        assertTrue(server.requests.contains("POST /feed/outbox"));
        assertEquals("My posts", text(home.getWindow().getDecorView(), R.id.textActionBarTitle));

        tapMenu(home, "My favourites");
        waitUntil(() -> subjects(feedList(home)).equals(Arrays.asList("Bike for sale")));
        assertTrue(server.requests.contains("POST /feed/my-favorites"));

        tapMenu(home, "Leads forum");
        waitUntil(() -> subjects(feedList(home)).equals(Arrays.asList("Leads meeting next month")));
        // rows rather than subjects: the first text is the forum's header, and the author line
        // combines the poster's name and suburb.
        List<String> leads = rows(feedList(home));
        assertEquals("Leads forum", leads.get(0));
        assertTrue(leads.toString(), leads.contains("Alice Nguyen from Belverex Heights, NSW"));
        assertTrue(server.requests.contains("POST /feed/leads-forum/all-leads"));
        assertTrue(categories.isShown());
        // The leads forum offers only its own category next to the catch-all entry.
        assertEquals(Arrays.asList("All categories", "Leads discussion"), spinnerItems(categories));

        tapMenu(home, "Suburb hub");
        waitUntil(() -> subjects(feedList(home)).contains("Lost cat near Banksia Avenue"));
        assertTrue(hasCarousel(feedList(home)));
        assertEquals(Arrays.asList("All categories", "General", "Lost and found", "For sale", "Recommendations"),
                spinnerItems(categories));
        // Index 3 is "For sale" in the list above (0 All categories, 1 General, 2 Lost and found),
        // which the request below shows as category id c3.
        categories.setSelection(3);
        // Expected for-sale posts are those outside the leads forum from s1 and s2, the suburbs
        // this member's hub covers.
        List<String> forSale = postSubjects(p -> inCategory(p, "c3") && !isLeads(p)
                && Arrays.asList("s1", "s2").contains(p.get("suburbId").getAsString()));
        assertTrue(forSale.contains("Bike for sale"));
        waitUntil(() -> subjects(feedList(home)).equals(forSale));
        // The chosen category id is appended to the feed's path.
        assertTrue(server.requests.contains("POST /feed/nearby/c3"));
    }

    /** The action bar's spinner switches to the suburb feed, and to the local leads of the leads forum. */
    @Test
    public void topSpinnerSwitchesToSuburbFeedAndLocalLeads() {
        // A leads post by account 103 in s2; the asserts below expect it first under "All leads"
        // and gone under "Local leads".
        addPost("l1", "103", "s2", "c5", "Leads: new footpath", 1719000000, true);
        signIn("alice@example.com", "secret1");
        HomeActivity home = launchHome(new Intent());
        waitUntil(() -> subjects(feedList(home)).contains("Bike for sale"));

        // The feed spinner is looked up from the window's decor view, which also holds the action
        // bar.
        Spinner feeds = (Spinner) home.getWindow().getDecorView().findViewById(R.id.spinnerSuburbs);
        assertEquals(Arrays.asList("Suburb hub", "Suburb feed"), spinnerItems(feeds));
        feeds.setSelection(1);
        // The suburb feed keeps only s1 posts outside the leads forum.
        List<String> local = postSubjects(p -> "s1".equals(p.get("suburbId").getAsString()) && !isLeads(p));
        assertTrue(local.containsAll(Arrays.asList("Lost cat near Banksia Avenue", "Recommend a piano teacher?")));
        waitUntil(() -> subjects(feedList(home)).equals(local));
        // "Bike for sale" is in s2, so it must drop out once the feed is limited to s1.
        assertFalse(subjects(feedList(home)).contains("Bike for sale"));
        assertTrue(server.requests.contains("POST /feed/suburb"));
        assertEquals("Suburb feed", text(home.getWindow().getDecorView(), R.id.textActionBarTitle));

        tapMenu(home, "Leads forum");
        waitUntil(() -> subjects(feedList(home)).equals(Arrays.asList("Leads: new footpath", "Leads meeting next month")));
        // On the leads forum the same spinner's entries switch to the two leads views.
        assertEquals(Arrays.asList("All leads", "Local leads"), spinnerItems(feeds));
        feeds.setSelection(1);
        // Local leads keeps only the seeded leads post; the s2 post added above drops out.
        waitUntil(() -> subjects(feedList(home)).equals(Arrays.asList("Leads meeting next month")));
        assertTrue(server.requests.contains("POST /feed/leads-forum/local-leads"));
    }

    /** The drawer's badges and the action bar counter show the counts of the server's answers. */
    @Test
    public void drawerBadgesShowTheServersCounts() {
        // Alice has read the seeded conversations and notifications and seen the members of her
        // suburb but bob.
        JsonObject alice = server.state.find("accounts", "101");
        // Removing 101 from every unreadBy list clears the seeded unread items, so each badge
        // below counts only the items added afterwards.
        for (String list : new String[]{"conversations", "notifications"}) {
            for (JsonElement e : server.state.list(list)) {
                e.getAsJsonObject().getAsJsonArray("unreadBy").remove(new JsonPrimitive("101"));
            }
        }
        // seenNeighbours gets every account id except 102, so exactly one neighbour counts as new
        // for this member.
        JsonArray seen = new JsonArray();
        for (JsonElement e : server.state.list("accounts")) {
            if (!e.getAsJsonObject().get("id").getAsString().equals("102")) {
                seen.add(e.getAsJsonObject().get("id"));
            }
        }
        alice.add("seenNeighbours", seen);

        // One unread conversation and one unread notification for 101 are what give "1" on the
        // Messages and Notifications badges.
        JsonObject conversation = new JsonObject();
        conversation.addProperty("id", "conv1");
        conversation.add("unreadBy", ids("101"));
        server.state.list("conversations").add(conversation);
        JsonObject notification = new JsonObject();
        notification.addProperty("id", "not1");
        notification.add("unreadBy", ids("101"));
        server.state.list("notifications").add(notification);
        // This unseen leads post gives the leads forum badge its "1".
        addPost("l1", "103", "s2", "c5", "Leads: new footpath", 1719000000, true);

        signIn("alice@example.com", "secret1");
        HomeActivity home = launchHome(new Intent());
        waitUntil(() -> rows(feedList(home)).contains("Street party on Saturday"));

        View decor = home.getWindow().getDecorView();
        // Opening the drawer; the badges are then read off the drawer adapter's rows.
        decor.findViewById(R.id.action_drawer).performClick();
        List<String> menu = menuRows(home);
        assertTrue(menu.containsAll(Arrays.asList("Messages", "Neighbours", "Leads forum", "Notifications")));
        assertEquals("1", badge(home, "Messages"));
        assertEquals("1", badge(home, "Neighbours"));       // bob, new in alice's suburb
        assertEquals("1", badge(home, "Leads forum"));
        assertEquals("1", badge(home, "Notifications"));
        // The action bar total is expected to read 1, not the sum of the four badges.
        assertEquals("1", text(decor, R.id.notification_count_total));

        // Reading the leads forum clears its badge on the next answer.
        tapMenu(home, "Leads forum");
        waitUntil(() -> rows(feedList(home)).contains("Leads: new footpath"));
        // Opening the forum records 101 in the post's seenBy on the server, which is what empties
        // the badge on the next answer.
        assertTrue(server.state.find("posts", "l1").getAsJsonArray("seenBy").contains(new JsonPrimitive("101")));
        // The drawer is opened again so its rows are drawn from the latest counts.
        decor.findViewById(R.id.action_drawer).performClick();
        // badge returns null when the badge view is hidden, so this asserts the row shows none.
        assertEquals(null, badge(home, "Leads forum"));
        assertEquals("1", badge(home, "Messages"));
    }

    /** Help opens the help page in the browser. */
    @Test
    public void helpOpensTheHelpPageInTheBrowser() {
        signIn("bob@example.com", "secret2");
        HomeActivity home = launchHome(new Intent());
        waitUntil(() -> rows(feedList(home)).contains("Lost cat near Banksia Avenue"));
        // Drains the activities started by sign-in and home, so waitForStarted below returns the
        // intent fired by the Help tap.
        while (nextStarted() != null) {
            // the screens started so far
        }

        tapMenu(home, "Help");
        Intent browser = waitForStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser must receive the same URL the web view API builds for the help page.
        assertEquals(WebViewApi.WebViewType.HELP.getUrl(home, null), browser.getDataString());
        // Bob is no lead: his drawer has no leads forum row, so the rows after it shift by one.
        assertFalse(menuRows(home).contains("Leads forum"));
    }

    /** Closing a sticky note hides it on this device, also after the feed is loaded again. */
    @Test
    public void closedStickyNoteStaysHidden() {
        signIn("alice@example.com", "secret1");
        HomeActivity home = launchHome(new Intent());
        ListView list = feedList(home);
        String note = "Welcome to Belverex Heights! Please read the community guidelines.";
        waitUntil(() -> rows(list).contains(note));

        // The click has to go to the row laid out on screen; a fresh view from getView would not
        // be part of the shown list.
        View row = visibleRowWith(list, note);
        row.findViewById(R.id.buttonClose).performClick();
        // Runs the pending main-thread work so the list rebinds after the close before its rows
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rows(list).contains(note));
        assertTrue(rows(list).contains("Water main burst on River Road: expect low pressure today."));

        // A new home instance loads the feed from the server again; the note staying hidden shows
        // its closed state is kept on the device.
        HomeActivity again = launchHome(new Intent());
        ListView list2 = feedList(again);
        waitUntil(() -> rows(list2).contains("Street party on Saturday"));
        assertFalse(rows(list2).contains(note));
        // Both feed notes still exist on the server, so closing one changed nothing there.
        assertEquals(2, server.state.list("feedNotes").size());   // hidden on the device only
    }

    /** Home's callers: each extra reaches the feed it names. */
    @Test
    public void homeExtrasSelectTheirFeed() {
        signIn("alice@example.com", "secret1");

        // A drawer screen hands back "My posts" by its text.
        Intent fromDrawer = new Intent();
        // Drawer screens pass the menu row's text under "ItemSelected".
        fromDrawer.putExtra("ItemSelected", "My posts");
        HomeActivity home = launchHome(fromDrawer);
        waitUntil(() -> rows(feedList(home)).contains("Recommend a piano teacher?"));
        assertTrue(server.requests.contains("POST /feed/outbox"));

        // The web view sends the enum name: the suburb feed is alice's suburb only.
        Intent fromWebView = new Intent();
        // The web view passes the enum constant's name under a different key.
        fromWebView.putExtra("paramSelectedItem", "LOCAL_FEED");
        HomeActivity local = launchHome(fromWebView);
        waitUntil(() -> rows(feedList(local)).contains("Lost cat near Banksia Avenue"));
        assertTrue(server.requests.contains("POST /feed/suburb"));
        assertFalse(subjects(feedList(local)).contains("Bike for sale"));
        assertEquals("Suburb feed", text(local.getWindow().getDecorView(), R.id.textActionBarTitle));

        // A category deep link picks the category.
        Intent category = new Intent();
        // A deep link carries the LinkAction ordinal plus a category id; c2 is expected to appear
        // as "Lost and found" in the category spinner.
        category.putExtra("param_item_ordinal", LinkAction.Category.ordinal());
        category.putExtra("param_item_category", "c2");
        HomeActivity inCategory = launchHome(category);
        // The request log is checked first, since the list may still show an unfiltered feed when
        // the category request has not gone out.
        waitUntil(() -> server.requests.contains("POST /feed/suburb/c2"));
        List<String> lost = postSubjects(p -> inCategory(p, "c2") && !isLeads(p) && "s1".equals(p.get("suburbId").getAsString()));
        assertTrue(lost.contains("Lost cat near Banksia Avenue"));
        waitUntil(() -> subjects(feedList(inCategory)).equals(lost));
        assertEquals("Lost and found", ((Spinner) inCategory.findViewById(R.id.spinnerActivities)).getSelectedItem());

        // After writing a post: the feed is loaded again and shows it.
        addPost("new1", "101", "s1", "c1", "Free firewood", 1720000000, false);
        Intent fromWritePost = new Intent();
        // The post travels as its server JSON, serialised with the server's own Gson.
        fromWritePost.putExtra("postDataJsonParam", server.gson.toJson(server.state.find("posts", "new1")));
        fromWritePost.putExtra("paramSelectedItem", "Suburb hub");
        // The (String) cast picks the String overload of putExtra; a bare null would match several
        // overloads and not compile.
        fromWritePost.putExtra("param_item_id", (String) null);
        fromWritePost.putExtra("FeedRefresh", true);
        HomeActivity afterPost = launchHome(fromWritePost);
        waitUntil(() -> rows(feedList(afterPost)).contains("Free firewood"));
        assertEquals("Free firewood", subjects(feedList(afterPost)).get(0));
    }

    /** param_verify_now (a String, from the VerifyNow link) opens the verification sheet over the feed. */
    @Test
    public void verifyNowOpensTheVerificationSheet() {
        signIn("bob@example.com", "secret2");
        Intent intent = new Intent();
        // The extra is the String "true", not a boolean, matching what the VerifyNow link sends.
        intent.putExtra("param_verify_now", "true");
        HomeActivity home = launchHome(intent);
        waitUntil(() -> rows(feedList(home)).contains("Lost cat near Banksia Avenue"));
        // The sheet is found by its fragment tag, which equals its class name.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(VerifyBottomSheet.class.getName()) != null);
    }

    /** A member who is no lead gets the server's refusal as the feed's error text; an empty feed says so. */
    @Test
    public void leadsForumRefusedAndEmptyFavourites() {
        signIn("bob@example.com", "secret2");
        Intent intent = new Intent();
        // This member is no lead, so the server refuses the all-leads request and the feed shows
        // the retrieve error.
        intent.putExtra("ItemSelected", "Leads forum");
        HomeActivity home = launchHome(intent);
        TextView message = (TextView) home.findViewById(R.id.noPostsText);
        String error = home.getString(R.string.api_error_retrieve_feed_data);
        // Both visibility and text are awaited, since the message view may show before its final
        // text is set.
        waitUntil(() -> message.getVisibility() == View.VISIBLE && error.equals(message.getText().toString()));
        assertTrue(server.requests.contains("POST /feed/leads-forum/all-leads"));

        tapMenu(home, "My favourites");
        String none = home.getString(R.string.no_favourite_posts);
        TextView empty = (TextView) home.findViewById(R.id.noPostsText);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE && none.equals(empty.getText().toString()));
    }

    /** A failing next page shows the server's message. */
    @Test
    public void nextPageErrorShowsTheServersMessage() {
        // Twelve leads posts by account 101, stamped 1719000000 to 1719000011, fill the first
        // forum page; the newest, i = 11, is awaited.
        for (int i = 0; i < 12; i++) {
            addPost("l" + i, "101", "s1", "c5", "Leads topic " + i, 1719000000 + i, true);
        }
        signIn("alice@example.com", "secret1");
        Intent intent = new Intent();
        intent.putExtra("ItemSelected", "Leads forum");
        HomeActivity home = launchHome(intent);
        ListView list = feedList(home);
        waitUntil(() -> rows(list).contains("Leads topic 11"));

        // Revoking lead status on the server after the first page makes the next-page request fail
        // with the server's refusal.
        server.state.find("accounts", "101").addProperty("isLead", false);
        list.setSelection(list.getAdapter().getCount() - 1);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog is expected to show the server's message text word for word.
        assertEquals("The leads forum is open to neighbourhood leads only.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Home as login and registration start it (LinkActionUtil.nextIntent). */
    private HomeActivity launchHome(Intent extras) {
        // Home is started as a fresh task with the notification flag false, as after login or
        // registration.
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("param_is_notification", false);
        // The caller's extras are copied in after the default flag, so a caller extra with the
        // same key replaces it.
        intent.putExtras(extras);
        return launch(HomeActivity.class, intent);
    }

    private static ListView feedList(HomeActivity home) {
        return (ListView) home.findViewById(R.id.listViewFeed);
    }

    /**
     * Builds a post in the server's JSON shape with one category, no attachments and a sec/usec
     * timestamp, and appends it to server state.
     */
    private void addPost(String id, String accountId, String suburbId, String categoryId, String subject, long sec, boolean leads) {
        JsonObject post = new JsonObject();
        post.addProperty("id", id);
        post.addProperty("accountId", accountId);
        post.addProperty("suburbId", suburbId);
        post.addProperty("postType", "regular");
        post.addProperty("type", "post");
        // Leads posts get the leads-forum origin scope; all others get member scope.
        post.addProperty("postOriginScope", leads ? "leads-forum" : "member");
        post.addProperty("subject", subject);
        post.addProperty("message", subject + ".");
        post.add("categories", ids(categoryId));
        JsonObject timestamp = new JsonObject();
        timestamp.addProperty("sec", sec);
        timestamp.addProperty("usec", 0);
        post.add("timestamp", timestamp);
        JsonObject attachments = new JsonObject();
        attachments.add("images", new JsonArray());
        attachments.add("documents", new JsonArray());
        post.add("attachments", attachments);
        // leadsForum is set only for leads posts; isLeads treats its absence as false.
        if (leads) {
            post.addProperty("leadsForum", true);
        }
        server.state.list("posts").add(post);
    }

    private static JsonArray ids(String... ids) {
        JsonArray array = new JsonArray();
        for (String id : ids) {
            array.add(id);
        }
        return array;
    }

    /**
     * Counts exact matches; used to count request log entries such as "POST /feed/nearby".
     */
    private static int count(List<String> list, String value) {
        int n = 0;
        for (String s : list) {
            if (s.equals(value)) {
                n++;
            }
        }
        return n;
    }

    /**
     * The subjects of the server's posts that pass the filter, newest first, as a feed lists them
     * (group posts stay out; an urgent alert's row shows its message, not a subject).
     */
    private List<String> postSubjects(Predicate<JsonObject> filter) {
        List<JsonObject> posts = new ArrayList<>();
        for (JsonElement e : server.state.list("posts")) {
            JsonObject p = e.getAsJsonObject();
            // Group posts and urgent alerts are left out; a groupId that is absent or JSON null
            // counts as no group.
            if ((!p.has("groupId") || p.get("groupId").isJsonNull()) && !"urgent-alert".equals(p.get("postType").getAsString())
                    && filter.test(p)) {
                posts.add(p);
            }
        }
        // Sorts descending by sec, for example 1719000009 before 1719000000; List.sort is stable,
        // so posts with equal seconds keep their order in server state.
        posts.sort((a, b) -> Long.compare(b.getAsJsonObject("timestamp").get("sec").getAsLong(),
                a.getAsJsonObject("timestamp").get("sec").getAsLong()));
        List<String> subjects = new ArrayList<>();
        for (JsonObject p : posts) {
            subjects.add(p.get("subject").getAsString());
        }
        return subjects;
    }

    private static boolean inCategory(JsonObject post, String categoryId) {
        // JsonArray.contains compares JsonPrimitive values, so "c3" matches a string element "c3".
        return post.getAsJsonArray("categories").contains(new JsonPrimitive(categoryId));
    }

    private static boolean isLeads(JsonObject post) {
        // A post without the leadsForum flag counts as not a leads post.
        return post.has("leadsForum") && post.get("leadsForum").getAsBoolean();
    }

    private static List<String> menuRows(HomeActivity home) {
        ListView menu = (ListView) home.findViewById(R.id.left_drawer);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // The drawer adapter's items are SideMenuItemsEnum values, and their text is what
            // badge and the tests look rows up by.
            rows.add(((SideMenuItemsEnum) menu.getAdapter().getItem(i)).getText());
        }
        return rows;
    }

    /** The badge the drawer row shows, or null when it shows none. */
    private static String badge(HomeActivity home, String text) {
        ListView menu = (ListView) home.findViewById(R.id.left_drawer);
        int i = menuRows(home).indexOf(text);
        // Draws a fresh row at the position whose text matches, then reads its badge view.
        TextView badge = (TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.textbadge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    /** Whether the feed has carousel rows (neighbours, events and the like), shown or waiting for data. */
    private static boolean hasCarousel(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row counts as a carousel when it contains a view pager, whether or not its data
            // has arrived.
            if (list.getAdapter().getView(i, null, list).findViewById(R.id.viewPager_carousel) != null) {
                return true;
            }
        }
        return false;
    }

    private static List<String> spinnerItems(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // String.valueOf lets items that are not Strings still be compared as text.
            items.add(String.valueOf(spinner.getAdapter().getItem(i)));
        }
        return items;
    }

    /** The texts of every feed row, as each row shows when scrolled to. */
    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        // An empty result while the list is hidden or has no adapter lets waitUntil keep polling
        // instead of failing.
        if (list.getVisibility() != View.VISIBLE || list.getAdapter() == null) {
            return texts;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every adapter position is drawn, not just those on screen, so off-screen rows are
            // included.
            texts.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    /** The subjects (titles) of the feed's posts, in order. */
    private static List<String> subjects(ListView list) {
        List<String> subjects = new ArrayList<>();
        if (list.getVisibility() != View.VISIBLE || list.getAdapter() == null) {
            return subjects;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View title = row.findViewById(R.id.textTitle);
            // Only rows tagged with the feed adapter's ViewHolder and showing a title count as
            // posts, which leaves out notes, headers and carousels.
            if (row.getTag() instanceof FeedListAdapter.ViewHolder && title != null && title.getVisibility() == View.VISIBLE) {
                subjects.add(((TextView) title).getText().toString());
            }
        }
        return subjects;
    }

    private static View visibleRowWith(ListView list, String text) {
        // Only laid-out children are searched; when none shows the text, an AssertionError fails
        // the test with that text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

}
