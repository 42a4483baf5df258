/*
 * Robolectric tests for the reactions offered on a post detail screen and the screens it starts:
 * thanking, favouriting, blocking, reporting, attachments, images, offer terms and links. Each
 * test signs in, then usually opens a post through openPost, which builds the post's JSON from the
 * stub server's state for the signed-in account and hands it to the screen. Taps go to real views.
 * The results are checked in two places: the screen's views, and the stub server's shared state
 * lists and request log. When a screen starts another, the test takes the intent the app tried to
 * start from waitForStarted and launches the next screen itself with that intent, so extras carry
 * forward step by step. signIn must run before openPost and before any screen that talks to the
 * server.
 */
package au.com.belverex;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import au.com.belverex.stubserver.ReactionEndpoints;
import au.com.belverex.type.TagItem;
import au.com.belverex.ui.ImageActivity;
import au.com.belverex.ui.ImageGalleryActivity;
import au.com.belverex.ui.ItemReportedActivity;
import au.com.belverex.ui.PostThankersActivity;
import au.com.belverex.ui.ReportItemMessageActivity;
import au.com.belverex.ui.ReportItemReasonActivity;
import au.com.belverex.ui.ReportItemSubReasonActivity;
import au.com.belverex.ui.TermsConditionsActivity;
import au.com.belverex.ui.post.ListAttachmentsActivity;
import au.com.belverex.ui.post.PostDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Thanks, favourites, blocking, reports, attachments, images, offer
 * terms and links, driven from the post detail screen and the screens it starts.
 */
@Config(qualifiers = "w360dp-h1800dp")
public class ReactionsTest extends AppTestBase {

    /** Opens a post as a feed row does: the post's JSON as the feed served it. */
    private PostDetailActivity openPost(String postId) {
        // Finds the reader's stored account and passes it with the stored post to
        // ReactionEndpoints.view, so the JSON handed to the screen is built for this account from
        // the current stub state.
        JsonObject me = server.state.findBy("accounts", "email", "alice@example.com");
        JsonObject post = ReactionEndpoints.view(server.state, server.state.find("posts", postId), me);
        Intent intent = new Intent(context, PostDetailActivity.class);
        // The post goes over as a JSON string built at this moment, so a test can change or delete
        // the stored post after the screen opens and the row is still there to tap.
        intent.putExtra("postDataJsonParam", post.toString());
        intent.putExtra("param_position", 0);
        intent.putExtra("param_reply_click", false);
        PostDetailActivity activity = launch(PostDetailActivity.class, intent);
        ListView list = activity.findViewById(R.id.listViewReplies);
        // Waits until the adapter exists and every item has a laid-out child, because row() uses
        // getChildAt. The tall screen qualifier on the class keeps the post and its replies on
        // screen together.
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() >= list.getAdapter().getCount());
        return activity;
    }

    /**
     * Index 0 is the post itself and 1 is the first reply. getChildAt counts laid-out children, so
     * this matches adapter positions only while the list sits unscrolled at its top.
     */
    private View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listViewReplies);
        return list.getChildAt(position);
    }

    /**
     * Reads the stub server's stored record, not the screen: it finds the item by id in the named
     * list and checks whether that JSON array field holds the account id as a string primitive.
     */
    private boolean has(String listName, String id, String field, String accountId) {
        return server.state.find(listName, id).getAsJsonArray(field).contains(new JsonPrimitive(accountId));
    }

    /** Taps the row's "..." and returns the item menu once its flags have come. */
    private View openMenu(PostDetailActivity activity, int position) {
        // dummySpinner is the row's menu trigger. The sheet it opens is found through the tag that
        // TagItem.PostMenuBottomSheet carries.
        row(activity, position).findViewById(R.id.dummySpinner).performClick();
        // A one-element array lets the lambda keep the fragment it found, because a local captured
        // by a lambda must be effectively final.
        final Fragment[] sheet = new Fragment[1];
        // Looks the fragment up afresh on each check and accepts it only once it is added and has
        // a view, so the view returned is never null.
        waitUntil(() -> (sheet[0] = activity.getSupportFragmentManager()
                .findFragmentByTag(TagItem.PostMenuBottomSheet.getValue())) != null && sheet[0].getView() != null
                && sheet[0].isAdded());
        return sheet[0].getView();
    }

    private void waitForMenuClosed(PostDetailActivity activity) {
        // Used between two openMenu calls, because the sheet closes itself after an action.
        // Reopening while the old fragment still holds the tag could hand openMenu the old sheet's
        // view.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(TagItem.PostMenuBottomSheet.getValue()) == null);
    }

    /** Taps the list row whose text contains the given words. */
    private void tapRow(Activity activity, int listId, String words) {
        ListView list = activity.findViewById(listId);
        // Waits for a first row, so a list that the new screen is still filling is not scanned
        // while empty.
        waitUntil(() -> list.getChildCount() > 0);
        // Scans laid-out children only. The index i is passed as both view position and id, which
        // matches adapter positions only while the list is at its top.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), words)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        // Fails the test here when no visible row contains the words, rather than later at some
        // unrelated wait.
        throw new AssertionError("no row with " + words);
    }

    /** Whether a visible text view under root shows text containing the words. */
    private static boolean shows(View root, String words) {
        // Any view that is not VISIBLE ends the search for its whole subtree, so INVISIBLE and
        // GONE text both count as not shown.
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Matches on a substring, so a short word finds a longer label. The walk is depth-first
        // and stops at the first match.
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

    private static String dialogMessage() {
        // Takes the most recent dialog Robolectric recorded and asserts it exists first, so a
        // missing dialog fails with a message instead of a NullPointerException. The dialog must
        // have a text view with the framework id android.R.id.message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void thankAndUnthankPostAndReply() {
        signIn("alice@example.com", "secret1");
        PostDetailActivity activity = openPost("post-street-party");
        String thank = context.getString(R.string.thank);
        String thanked = context.getString(R.string.thanked);
        // Starting state: the reader has not thanked the post and one other account has, so the
        // button shows thank, the count is 1 and that thanker's name appears in the row.
        assertEquals(thank, text(row(activity, 0), R.id.buttonThank));
        assertEquals("1", text(row(activity, 0), R.id.textThankedNum));
        assertTrue(shows(row(activity, 0), "Carol Jones"));

        // First tap: once the label flips, stored thankedBy holds 101, the signed-in account's id.
        // The count has gone from 1 to 2 and the reader's own name has been added to the row.
        row(activity, 0).findViewById(R.id.buttonThank).performClick();
        waitUntil(() -> text(row(activity, 0), R.id.buttonThank).equals(thanked));
        assertTrue(has("posts", "post-street-party", "thankedBy", "101"));
        assertEquals("2", text(row(activity, 0), R.id.textThankedNum));
        assertTrue(shows(row(activity, 0), "Alice Nguyen"));

        // A second tap undoes the first: the id leaves stored thankedBy and the count returns from
        // 2 to 1.
        row(activity, 0).findViewById(R.id.buttonThank).performClick();
        waitUntil(() -> text(row(activity, 0), R.id.buttonThank).equals(thank));
        assertFalse(has("posts", "post-street-party", "thankedBy", "101"));
        assertEquals("1", text(row(activity, 0), R.id.textThankedNum));

        // the reply below the post
        row(activity, 1).findViewById(R.id.buttonThank).performClick();
        // Row 1 is the reply. The same toggle is checked there, but only against the stored
        // replies list, not against a count.
        waitUntil(() -> text(row(activity, 1), R.id.buttonThank).equals(thanked));
        assertTrue(has("replies", "reply-street-party-1", "thankedBy", "101"));
        row(activity, 1).findViewById(R.id.buttonThank).performClick();
        waitUntil(() -> text(row(activity, 1), R.id.buttonThank).equals(thank));
        assertFalse(has("replies", "reply-street-party-1", "thankedBy", "101"));
    }

    @Test
    public void seeWhoThankedAPostOrReply() {
        // Seeds the stored thankers before sign-in. The post gains 101 beside its existing thanker
        // and the reply gets 102, so the two lists can be told apart.
        server.state.find("posts", "post-street-party").getAsJsonArray("thankedBy").add("101");
        server.state.find("replies", "reply-street-party-1").getAsJsonArray("thankedBy").add("102");
        signIn("alice@example.com", "secret1");
        // as the "and 1 other" link of the thank note starts it
        Intent intent = new Intent(context, PostThankersActivity.class);
        // paramIsReply chooses between post and reply. For the reply case the request log must
        // hold the reply thankers path.
        intent.putExtra("paramPostId", "post-street-party");
        intent.putExtra("paramIsReply", false);
        PostThankersActivity thankers = launch(PostThankersActivity.class, intent);
        View list = thankers.findViewById(R.id.listViewThankers);
        // Waits for the existing thanker's name, then checks that the reader's own name and the
        // thanks_by heading are shown as well.
        waitUntil(() -> shows(list, "Carol Jones"));
        assertTrue(shows(list, "Alice Nguyen"));
        assertTrue(shows(list, context.getString(R.string.thanks_by)));

        intent = new Intent(context, PostThankersActivity.class);
        intent.putExtra("paramPostId", "reply-street-party-1");
        intent.putExtra("paramIsReply", true);
        PostThankersActivity replyThankers = launch(PostThankersActivity.class, intent);
        View replyList = replyThankers.findViewById(R.id.listViewThankers);
        waitUntil(() -> shows(replyList, "Bob Smith"));
        // The post's thanker must not appear in the reply's list.
        assertFalse(shows(replyList, "Carol Jones"));
        assertTrue(server.requests.contains("POST /reply/reply-street-party-1/thankers"));
    }

    @Test
    public void aPostThatIsGoneCannotBeThanked() {
        signIn("alice@example.com", "secret1");
        PostDetailActivity activity = openPost("post-street-party");
        // Removes the stored post after the screen has opened, so the row is still shown but the
        // thank request finds nothing on the server.
        server.state.list("posts").remove(server.state.find("posts", "post-street-party"));

        row(activity, 0).findViewById(R.id.buttonThank).performClick();
        // The failure comes back as a dialog carrying the server's text, and the button keeps its
        // unthanked label.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("This post no longer exists.", dialogMessage());
        assertEquals(context.getString(R.string.thank), text(row(activity, 0), R.id.buttonThank));
    }

    @Test
    public void favouriteAndUnfavouriteAPost() {
        signIn("alice@example.com", "secret1");
        PostDetailActivity activity = openPost("post-street-party");

        View menu = openMenu(activity, 0);
        // The sheet's favourite label follows stored state: add first, then remove once the post
        // is stored as favourited by 101.
        assertEquals(context.getString(R.string.label_add_favourites), text(menu, R.id.textView_favourite));
        menu.findViewById(R.id.textView_favourite).performClick();
        waitUntil(() -> has("posts", "post-street-party", "favouritedBy", "101"));
        // Waits for the stored change and then for the sheet to go before reopening, so the second
        // openMenu reads the new state.
        waitForMenuClosed(activity);

        menu = openMenu(activity, 0);
        assertEquals(context.getString(R.string.label_remove_favourites), text(menu, R.id.textView_favourite));
        menu.findViewById(R.id.textView_favourite).performClick();
        waitUntil(() -> !has("posts", "post-street-party", "favouritedBy", "101"));
        // The menu asks get-entity-info for this post, and the request log must show that call.
        assertTrue(server.requests.contains("POST /get-entity-info/post/post-street-party"));
    }

    @Test
    public void blockAndUnblockAnAuthor() {
        signIn("alice@example.com", "secret1");
        PostDetailActivity activity = openPost("post-street-party");

        View menu = openMenu(activity, 0);
        assertEquals(context.getString(R.string.label_block_user), text(menu, R.id.textView_block_user));
        menu.findViewById(R.id.textView_block_user).performClick();
        // Blocking adds one record to the muted list. Its accountId is the reader (101) and
        // mutedAccountId is the post's author (102).
        waitUntil(() -> server.state.list("muted").size() == 1);
        JsonObject mute = server.state.list("muted").get(0).getAsJsonObject();
        assertEquals("101", mute.get("accountId").getAsString());
        assertEquals("102", mute.get("mutedAccountId").getAsString());
        waitForMenuClosed(activity);

        menu = openMenu(activity, 0);
        assertEquals(context.getString(R.string.label_unblock_user), text(menu, R.id.textView_block_user));
        menu.findViewById(R.id.textView_block_user).performClick();
        // Unblocking removes that record, leaving the muted list empty.
        waitUntil(() -> server.state.list("muted").size() == 0);
    }

    @Test
    public void reportAPostThroughReasonSubReasonAndMessage() {
        signIn("alice@example.com", "secret1");
        PostDetailActivity activity = openPost("post-street-party");
        View menu = openMenu(activity, 0);
        // The label is the shared label_report string followed by the item type word.
        assertEquals(context.getString(R.string.label_report) + " post", text(menu, R.id.textView_report_post));
        menu.findViewById(R.id.textView_report_post).performClick();

        // Robolectric records startActivity instead of running it, so the test launches each
        // screen in the report chain itself with the intent the app built.
        Intent next = waitForStarted();
        assertEquals(ReportItemReasonActivity.class.getName(), next.getComponent().getClassName());
        Activity reasons = launch(ReportItemReasonActivity.class, next);
        assertTrue(shows(reasons.findViewById(R.id.listView_report), "Spam or advertising"));
        // This reason has sub-reasons, so a sub-reason screen comes next. In the reply test below,
        // spam goes straight to the message screen.
        tapRow(reasons, R.id.listView_report, "Offensive");

        next = waitForStarted();
        assertEquals(ReportItemSubReasonActivity.class.getName(), next.getComponent().getClassName());
        Activity subReasons = launch(ReportItemSubReasonActivity.class, next);
        tapRow(subReasons, R.id.listView_report, "Hate speech");

        next = waitForStarted();
        assertEquals(ReportItemMessageActivity.class.getName(), next.getComponent().getClassName());
        // The chosen sub-reason reaches the message screen as the key hate, and the stored
        // report's reason later holds the same key.
        assertEquals("hate", next.getStringExtra("param_item_key"));
        Activity message = launch(ReportItemMessageActivity.class, next);
        ((TextView) message.findViewById(R.id.editText_message)).setText("Nasty words about a neighbour");
        message.findViewById(R.id.button_submit).performClick();

        next = waitForStarted();
        Activity reported = launch(ItemReportedActivity.class, next);
        // The stored report is read only after the thanks text shows on the confirmation screen,
        // so the submit request has finished by then.
        waitUntil(() -> shows(reported.getWindow().getDecorView(), context.getString(R.string.label_thanks_bringing_our_attention)));
        JsonObject report = server.state.list("reports").get(0).getAsJsonObject();
        assertEquals("post-street-party", report.get("objectId").getAsString());
        assertEquals("post", report.get("objectType").getAsString());
        assertEquals("hate", report.get("reason").getAsString());
        assertEquals("Nasty words about a neighbour", report.get("message").getAsString());

        // Closing the confirmation screen finishes it with RESULT_OK.
        reported.findViewById(R.id.button_close).performClick();
        assertTrue(reported.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reported).getResultCode());

        // reported once: the menu now says so and offers nothing
        waitForMenuClosed(activity);
        // After the reader's own report, the menu shows label_reported and disables the item.
        menu = openMenu(activity, 0);
        assertEquals(context.getString(R.string.label_reported), text(menu, R.id.textView_report_post));
        assertFalse(menu.findViewById(R.id.textView_report_post).isEnabled());
    }

    @Test
    public void reportAReplyWithAReasonThatHasNoSubReasons() {
        signIn("alice@example.com", "secret1");
        PostDetailActivity activity = openPost("post-street-party");
        View menu = openMenu(activity, 1);
        // The reply's menu hides the favourite option.
        assertEquals(View.GONE, menu.findViewById(R.id.textView_favourite).getVisibility());
        menu.findViewById(R.id.textView_report_post).performClick();

        Activity reasons = launch(ReportItemReasonActivity.class, waitForStarted());
        // Spam has no sub-reasons, so the message screen follows directly.
        tapRow(reasons, R.id.listView_report, "Spam or advertising");
        Intent next = waitForStarted();
        assertEquals(ReportItemMessageActivity.class.getName(), next.getComponent().getClassName());
        Activity message = launch(ReportItemMessageActivity.class, next);
        message.findViewById(R.id.button_submit).performClick();

        Activity reported = launch(ItemReportedActivity.class, waitForStarted());
        waitUntil(() -> server.state.list("reports").size() == 1);
        JsonObject report = server.state.list("reports").get(0).getAsJsonObject();
        assertEquals("reply-street-party-1", report.get("objectId").getAsString());
        assertEquals("reply", report.get("objectType").getAsString());
        assertEquals("spam", report.get("reason").getAsString());
        // Submitting an empty message stores the report's message as JSON null.
        assertTrue(report.get("message").isJsonNull());
        waitUntil(() -> shows(reported.getWindow().getDecorView(), context.getString(R.string.label_thanks_bringing_our_attention)));
    }

    @Test
    public void reportRulesMemberNeedsAReasonAndOthersAlreadyReported() {
        signIn("alice@example.com", "secret1");
        // a member (or a message's sender) must be reported with a description
        Intent intent = new Intent(context, ReportItemMessageActivity.class);
        // Starts the message screen directly with an account as the item and the key other.
        // Submitting it with no text is refused.
        intent.putExtra("param_item_id", "103");
        intent.putExtra("param_item_type", "account");
        intent.putExtra("param_item_key", "other");
        Activity message = launch(ReportItemMessageActivity.class, intent);
        message.findViewById(R.id.button_submit).performClick();
        // The refusal is a dialog built from label_reason_reporting filled with member, and no
        // further screen is started.
        assertEquals(context.getString(R.string.label_reason_reporting, "member"), dialogMessage());
        assertNull(nextStarted());

        // someone else reported the post already: the menu goes straight to "already reported"
        JsonObject earlier = new JsonObject();
        // A report of the same post by another account (103), put into stored state before the
        // post is opened.
        earlier.addProperty("id", "r1");
        earlier.addProperty("accountId", "103");
        earlier.addProperty("objectId", "post-street-party");
        earlier.addProperty("objectType", "post");
        earlier.addProperty("reason", "spam");
        server.state.list("reports").add(earlier);
        PostDetailActivity activity = openPost("post-street-party");
        openMenu(activity, 0).findViewById(R.id.textView_report_post).performClick();
        Intent next = waitForStarted();
        // With another report on record, the menu goes straight to the already-reported screen.
        // Opening that screen still files the reader's report, so the stored count becomes 2.
        assertEquals(ItemReportedActivity.class.getName(), next.getComponent().getClassName());
        Activity reported = launch(ItemReportedActivity.class, next);
        waitUntil(() -> shows(reported.getWindow().getDecorView(), context.getString(R.string.label_neighbours_already_reported)));
        assertEquals(2, server.state.list("reports").size());

        // and a second report of the same post is refused with the server's message
        Activity again = launch(ItemReportedActivity.class, next);
        waitUntil(() -> shows(again.getWindow().getDecorView(), "You have already reported this post."));
    }

    @Test
    public void openAndDownloadAnAttachmentThenOpenTheFile() throws Exception {
        signIn("alice@example.com", "secret1");
        PostDetailActivity activity = openPost("post-street-party");
        // The row sums up its attachments as a count and kind.
        assertEquals("1 document", text(row(activity, 0), R.id.attachmentsText));
        row(activity, 0).findViewById(R.id.layoutAttachments).performClick();
        Intent next = waitForStarted();
        assertEquals(ListAttachmentsActivity.class.getName(), next.getComponent().getClassName());

        ListAttachmentsActivity attachments = launch(ListAttachmentsActivity.class, next);
        tapRow(attachments, R.id.listView, "street-party-plan.pdf");
        // Robolectric's DownloadManager shadow records requests, and exactly one is expected.
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = null;
        // The shadow assigns request ids itself, so ids 0 to 9 are probed until the one recorded
        // request is found.
        for (long id = 0; request == null && id < 10; id++) {
            request = shadowOf(downloads).getRequest(id);
        }
        assertEquals("http://127.0.0.1:8089/files/street-party-plan.pdf", shadowOf(request).getUri().toString());

        // the download finishes: a notification offers to open it
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("street-party-plan.pdf", shadowOf(notification).getContentTitle().toString());
        // The notification's tap target is a PendingIntent. Robolectric exposes the intent saved
        // inside it, which names OpenDownloadedFileService.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OpenDownloadedFileService.class.getName(), open.getComponent().getClassName());

        // with a PDF viewer on the phone, the service opens the file through the app's provider
        ComponentName viewer = new ComponentName("com.example.pdf", "com.example.pdf.Viewer");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/pdf");
        filter.addDataScheme("content");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // Builds the service with the notification's intent and calls onHandleIntent directly on
        // the test thread, without starting it.
        OpenDownloadedFileService service = Robolectric.buildIntentService(OpenDownloadedFileService.class, open).create().get();
        service.onHandleIntent(open);
        // The started intent must be ACTION_VIEW with type application/pdf and a content URI under
        // the app's provider authority, with a path ending in the file name.
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("au.com.belverex.provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("street-party-plan.pdf"));

        // a name with an upper-case extension is opened as the same type
        open.putExtra("fileName", "STREET-PARTY-PLAN.PDF");
        service.onHandleIntent(open);
        assertEquals("application/pdf", nextStarted().getType());
    }

    @Test
    public void viewImagesFullScreenAndInTheGallery() {
        signIn("alice@example.com", "secret1");
        PostDetailActivity activity = openPost("post-street-party");
        // The post's images sit in a RecyclerView with one cell. Tapping it starts ImageActivity
        // with the image URL as param_item_value.
        RecyclerView gallery = row(activity, 0).findViewById(R.id.recyclerView_image_gallery);
        waitUntil(() -> gallery.getChildCount() == 1);
        gallery.getChildAt(0).performClick();
        Intent next = waitForStarted();
        assertEquals(ImageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8089/images/street-party.png", next.getStringExtra("param_item_value"));

        ImageActivity image = launch(ImageActivity.class, next);
        waitUntil(() -> {
            // Picasso hands its answers over after a short delay of the looper clock
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            // The spinner turning GONE marks the image as loaded. After that the close control is
            // visible, and tapping it finishes the activity.
            return image.findViewById(R.id.progressBar_loading).getVisibility() == View.GONE;
        });
        assertEquals(View.VISIBLE, image.findViewById(R.id.imageView_x).getVisibility());
        image.findViewById(R.id.imageView_x).performClick();
        waitUntil(image::isFinishing);

        // a business's photos, as its profile hands them to the gallery
        Intent intent = new Intent(context, ImageGalleryActivity.class);
        // The gallery data is a JSON array of photos, each with a defaultUrl and an originalUrl.
        // The grid shows one cell per entry, and a tap passes on the originalUrl, so tapping the
        // second cell gives the second photo's big URL.
        intent.putExtra("param_item_json_data", "[{\"defaultUrl\":\"" + server.url() + "images/shop-1.png\",\"originalUrl\":\"" + server.url() + "images/shop-1-big.png\"},"
                + "{\"defaultUrl\":\"" + server.url() + "images/shop-2.png\",\"originalUrl\":\"" + server.url() + "images/shop-2-big.png\"}]");
        // The screen, category and action values label the analytics events. The screen goes over
        // as a resolved string; category and action go as resource ids.
        intent.putExtra("param_screen_name", context.getString(R.string.GA_SCREEN_BUSINESS_PROFILE));
        intent.putExtra("param_category_res_id", R.string.GA_CATEGORY_BUSINESS_PROFILE);
        intent.putExtra("param_action_res_id", R.string.GA_ACTION_INDIVIDUAL_PHOTO_TAPPED);
        ImageGalleryActivity galleryActivity = launch(ImageGalleryActivity.class, intent);
        RecyclerView grid = galleryActivity.findViewById(R.id.recyclerView_image_gallery);
        waitUntil(() -> grid.getChildCount() == 2);
        grid.getChildAt(1).performClick();
        assertEquals(server.url() + "images/shop-2-big.png", waitForStarted().getStringExtra("param_item_value"));
    }

    @Test
    public void readABusinessOffersTerms() {
        signIn("alice@example.com", "secret1");
        // The window runs from one day ago (86,400,000 ms) to ten days ahead, so the offer is
        // current.
        long start = System.currentTimeMillis() - 86400000L;
        long end = System.currentTimeMillis() + 10 * 86400000L;
        // the extras the offer row's "View T&Cs" puts
        Intent intent = new Intent(context, TermsConditionsActivity.class);
        intent.putExtra("param_item_description", "One voucher per household. Not valid with other offers.");
        intent.putExtra("param_item_start_timestamp", start);
        intent.putExtra("param_item_end_timestamp", end);
        // The offset is passed in milliseconds as an int: 36000 * 1000 is 36,000,000.
        intent.putExtra("param_item_offset", 36000 * 1000);
        TermsConditionsActivity terms = launch(TermsConditionsActivity.class, intent);
        assertEquals("One voucher per household. Not valid with other offers.", text(terms.getWindow().getDecorView(), R.id.textView_terms_conditions));
        au.com.belverex.utils.DateUtil dates = au.com.belverex.utils.DateUtil.getInstance();
        // The expected date text comes from the same DateUtil, given its state for this window and
        // the same offset, so the check shows the screen passes its extras through. The length
        // check that follows keeps both sides from matching as empty strings.
        assertEquals(dates.getString(context, dates.getState(start, end), start, end, 36000 * 1000),
                text(terms.getWindow().getDecorView(), R.id.textView_offer_date));
        assertTrue(text(terms.getWindow().getDecorView(), R.id.textView_offer_date).length() > 0);
    }

    @Test
    public void followSponsoredAndInTextLinks() {
        signIn("alice@example.com", "secret1");
        PostDetailActivity sponsored = openPost("post-garden-sale");
        // A sponsored post shows its link label. Tapping it starts an ACTION_VIEW intent for the
        // advertised address.
        assertEquals("Shop now", text(row(sponsored, 0), R.id.textView_link));
        row(sponsored, 0).findViewById(R.id.textView_link).performClick();
        Intent next = waitForStarted();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://garden.example.com/spring-sale", next.getDataString());

        // a link to the groups page inside an alert's text opens in the app (Home shows groups)
        PostDetailActivity alert = openPost("post-road-closure");
        TextView message = row(alert, 0).findViewById(R.id.textText);
        String text = message.getText().toString();
        // Picks a character three places into the first link in the text, inside the link span. It
        // turns that into view coordinates: the character's horizontal position plus left padding,
        // and the middle of its line plus top padding.
        int offset = text.indexOf("http") + 3;
        android.text.Layout layout = message.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset) + message.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + message.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        // A down followed by an up at the same point, 50 ms apart, makes a plain tap on the link
        // text.
        message.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        message.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent started = waitForStarted();
        // The groups link is handled inside the app: HomeActivity starts with LinkAction.Groups'
        // ordinal and the link as the deep link URL. Both sides of the ordinal check go through
        // String.valueOf, so the extra's stored type does not matter.
        assertEquals(au.com.belverex.ui.HomeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(String.valueOf(au.com.belverex.type.LinkAction.Groups.ordinal()), String.valueOf(started.getExtras().get("param_item_ordinal")));
        assertEquals("http://127.0.0.1:8089/groups", started.getStringExtra("param_deep_link_url"));
    }
}
