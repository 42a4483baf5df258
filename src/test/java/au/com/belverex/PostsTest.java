/*
 * Drives the post screens end to end against the test server held in the inherited `server` field.
 * The flows covered are writing a feed or group post, reading a post and its reply pages, and the
 * author's own toggle, edit and delete actions. Each sub-screen is launched from the intent its
 * caller just started, driven, and its result intent handed back to the caller with
 * `receiveResult`. Assertions check both the views and the JSON the server kept, read through
 * `server.state`, with `server.requests` listing each call as method and path. The private helpers
 * lay out list rows, open bottom sheets by fragment tag and press dialog buttons, idling the main
 * looper first so posted work has run.
 */
package au.com.belverex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import java.io.File;
import java.io.FileOutputStream;

import au.com.belverex.type.TagItem;
import au.com.belverex.ui.HomeActivity;
import au.com.belverex.ui.PostReplyEditActivity;
import au.com.belverex.ui.SideMenuItemsEnum;
import au.com.belverex.ui.post.ChooseCategoryActivity;
import au.com.belverex.ui.post.ChooseSuburbsActivity;
import au.com.belverex.ui.post.LocationPostActivity;
import au.com.belverex.ui.post.PostDetailActivity;
import au.com.belverex.ui.post.WritePostActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Write and edit a post, read a post with its replies and reply,
 * manage one's own post or reply.
 */
public class PostsTest extends AppTestBase {

    /**
     * Runs after every test. The location property is JVM-wide, so a value set by `writeFeedPost`
     * would otherwise still be present in later tests.
     */
    @After
    public void clearLocation() {
        System.clearProperty("stubs.location");
    }

    /** A feed post with category, nearby suburbs, location and a photo; Home gets it. */
    @Test
    public void writeFeedPost() throws Exception {
        signIn("alice@example.com", "secret1");
        // Granted before the location and photo taps below, so those taps run with the permissions
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Launched with the intent Home builds. The "To" row starts at the member's own suburb and
        // the category starts at General, as the next two asserts show.
        WritePostActivity write = launch(WritePostActivity.class, homeWritePostIntent());
        assertEquals("Belverex Heights", text(write.getWindow().getDecorView(), R.id.textView_to));
        assertEquals("General", text(write.getWindow().getDecorView(), R.id.textView_category));

        // category: For sale
        write.findViewById(R.id.linearLayout_category).performClick();
        // The intent the write screen just started. The same object is passed to `receiveResult`
        // later, so the result is matched to this request.
        Intent toCategory = nextStarted();
        ChooseCategoryActivity category = launch(ChooseCategoryActivity.class, toCategory);
        // Position 2 of the category list is what the screen then shows as "For sale" and what the
        // server stores as category c3.
        clickItem((ListView) category.findViewById(R.id.listCategory), 2);
        shadowOf(category).clickMenuItem(R.id.action_next);
        // The chooser's result is delivered by hand. Without this step the write screen never
        // learns the choice and keeps showing General.
        shadowOf(write).receiveResult(toCategory, Activity.RESULT_OK, shadowOf(category).getResultIntent());
        assertEquals("For sale", text(write.getWindow().getDecorView(), R.id.textView_category));

        // audience: my suburb and the nearby ones
        write.findViewById(R.id.linearLayout_to).performClick();
        Intent toSuburbs = nextStarted();
        ChooseSuburbsActivity suburbs = launch(ChooseSuburbsActivity.class, toSuburbs);
        // Position 1 is the option that the stored post later records as the two suburb ids s1 and
        // s2.
        clickItem((ListView) suburbs.findViewById(R.id.listSuburb), 1);
        shadowOf(suburbs).clickMenuItem(R.id.action_next);
        shadowOf(write).receiveResult(toSuburbs, Activity.RESULT_OK, shadowOf(suburbs).getResultIntent());
        assertTrue(text(write.getWindow().getDecorView(), R.id.textView_to).contains("Belverex Heights"));

        // location: the device's fix goes on the map; the geocoder here names no address, so
        // the member types one
        System.setProperty("stubs.location", "-33.8688,151.2093");
        write.findViewById(R.id.imageView_location_pin).performClick();
        Intent toLocation = nextStarted();
        LocationPostActivity location = launch(LocationPostActivity.class, toLocation);
        // A one-element array lets the map callback lambda, which may only capture effectively
        // final locals, hand the map back.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) location.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // The map and its marker both arrive asynchronously, so the wait covers both before the
        // marker is read.
        waitUntil(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        assertEquals(-33.8688, map[0].getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals(View.VISIBLE, location.findViewById(R.id.layoutLocationEnter).getVisibility());
        ((EditText) location.findViewById(R.id.autocomplete)).setText("12 Wattle Street");
        shadowOf(location).clickMenuItem(R.id.action_next);
        shadowOf(write).receiveResult(toLocation, Activity.RESULT_OK, shadowOf(location).getResultIntent());
        assertTrue(text(write.getWindow().getDecorView(), R.id.textView_location_post).contains("12 Wattle Street"));

        // a photo from the gallery, uploaded to upload/temp
        write.findViewById(R.id.imageView_camera).performClick();
        // Idling runs the pending fragment transaction, so the photo sheet exists before
        // `sheetView` looks it up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        sheetView(write, au.com.belverex.ui.AccountMenuBottomSheet.class.getName()).findViewById(R.id.textView_image_gallery).performClick();
        Intent toGallery = nextStarted();
        // The gallery result must point to an existing file. A temporary file with a few bytes is
        // enough for the one upload checked below.
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        shadowOf(write).receiveResult(toGallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // One child in the image strip per attached photo. After it appears, the server's uploads
        // list must also hold exactly one entry.
        waitUntil(() -> ((android.view.ViewGroup) write.findViewById(R.id.linearLayout_image_post)).getChildCount() == 1);
        assertEquals(1, server.state.list("uploads").size());

        ((EditText) write.findViewById(R.id.editText_subject)).setText("Couch for sale");
        ((EditText) write.findViewById(R.id.editText_message)).setText("Three-seater, free to a good home.");
        shadowOf(write).clickMenuItem(R.id.action_next);
        // while it is sent, Post can't be tapped again (the screen keeps the item it builds without super)
        java.lang.reflect.Field next = WritePostActivity.class.getDeclaredField("menuItemNext");
        next.setAccessible(true);
        assertFalse(((android.view.MenuItem) next.get(write)).isEnabled());
        // Home is started once the post is accepted. Its extras carry the feed refresh flag and
        // the post as JSON containing the subject.
        Intent home = waitForStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("FeedRefresh", false));
        assertTrue(home.getStringExtra("postDataJsonParam").contains("Couch for sale"));

        // The stored post reflects each earlier step: category c3 from list position 2, suburbs s1
        // and s2 from the audience choice, the typed address under geolocation.properties, and the
        // one upload's url as the first image's original.
        JsonObject post = server.state.findBy("posts", "subject", "Couch for sale");
        assertEquals("c3", post.get("categoryId").getAsString());
        assertEquals("[\"s1\",\"s2\"]", post.get("recipientSuburbIds").toString());
        assertEquals("12 Wattle Street", post.getAsJsonObject("geolocation").getAsJsonObject("properties").get("address").getAsString());
        assertEquals(server.state.list("uploads").get(0).getAsJsonObject().get("url").getAsString(),
                post.getAsJsonObject("attachments").getAsJsonArray("images").get(0).getAsJsonObject().get("original").getAsString());
    }

    /** A group post: the member's groups come from /group/my-groups; no category row. */
    @Test
    public void writeGroupPost() {
        // Twenty more groups: the list pages them in as its end comes into view.
        for (int i = 0; i < 20; i++) {
            // `deepCopy` leaves the seeded g901 untouched while each copy gets a new id and name.
            // With g901 plus these twenty copies, the fully paged list holds 21 rows.
            JsonObject group = server.state.find("groups", "g901").deepCopy();
            group.addProperty("id", "g8" + i);
            group.addProperty("name", "Street group " + i);
            server.state.list("groups").add(group);
        }
        signIn("bob@example.com", "secret2");
        Intent intent = new Intent(context, WritePostActivity.class);
        // The group_post source makes the screen preselect one of the member's groups in "To" and
        // hide the category row, as the asserts below check.
        intent.putExtra("param_write_post_source", "group_post");
        WritePostActivity write = launch(WritePostActivity.class, intent);
        // Waited on because the member's groups come from the server after launch.
        waitUntil(() -> "Wattle Street Gardeners".equals(text(write.getWindow().getDecorView(), R.id.textView_to)));
        assertEquals(View.GONE, write.findViewById(R.id.linearLayout_category).getVisibility());

        write.findViewById(R.id.linearLayout_to).performClick();
        Intent toGroups = nextStarted();
        ChooseSuburbsActivity groups = launch(ChooseSuburbsActivity.class, toGroups);
        ListView groupList = (ListView) groups.findViewById(R.id.listSuburb);
        // Selecting row 19 brings the end of the loaded page into view. That loads the next page,
        // taking the count from its first page up to 21.
        groupList.setSelection(19);
        waitUntil(() -> groupList.getCount() == 21);
        // Next is tapped without choosing a row, so the result carries the preselected group,
        // g901.
        shadowOf(groups).clickMenuItem(R.id.action_next);
        assertEquals("g901", shadowOf(groups).getResultIntent().getStringExtra("param_select_group_id"));
        shadowOf(write).receiveResult(toGroups, Activity.RESULT_OK, shadowOf(groups).getResultIntent());

        ((EditText) write.findViewById(R.id.editText_subject)).setText("Seed swap Saturday");
        ((EditText) write.findViewById(R.id.editText_message)).setText("Bring your spare seedlings.");
        shadowOf(write).clickMenuItem(R.id.action_next);
        assertEquals(HomeActivity.class.getName(), waitForStarted().getComponent().getClassName());
        // Group posts go to their own create endpoint. The stored post carries groupId and a
        // "group" origin scope instead of suburb ids.
        assertTrue(server.requests.contains("POST /group/post/create"));
        JsonObject post = server.state.findBy("posts", "subject", "Seed swap Saturday");
        assertEquals("g901", post.get("groupId").getAsString());
        assertEquals("group", post.get("postOriginScope").getAsString());
    }

    /** A post with its newest replies, the earlier page on request, and a reply. */
    @Test
    public void readPostPageRepliesAndReply() {
        signIn("alice@example.com", "secret1");
        PostDetailActivity detail = launch(PostDetailActivity.class, postIntent("p901"));
        ListView list = (ListView) detail.findViewById(R.id.listViewReplies);
        // Six rows: row 0 is the post header, where the title is checked, and rows 1 to 5 are the
        // newest replies.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        assertTrue(text(row(list, 0), R.id.textTitle).contains("Good plumber?"));
        assertEquals("I used Pipe Pros last year.", text(row(list, 1), R.id.textText));

        // Loading the earlier page adds one reply above the current ones. The reply that was row 1
        // moves to row 2, and the total goes from 6 to 7.
        row(list, 0).findViewById(R.id.viewPreviousReplies).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 7);
        assertEquals("Try Dan's Plumbing, very reliable.", text(row(list, 1), R.id.textText));
        assertEquals("I used Pipe Pros last year.", text(row(list, 2), R.id.textText));

        ((EditText) detail.findViewById(R.id.editTextReply)).setText("Dan fixed ours too.");
        // After the send, the count returns from 7 to 6 with the new reply last at row 5. The list
        // is rebuilt from the newest page rather than having the reply appended.
        detail.findViewById(R.id.buttonPostReply).performClick();
        waitUntil(() -> server.state.findBy("replies", "message", "Dan fixed ours too.") != null
                && list.getAdapter().getCount() == 6);
        assertEquals("Dan fixed ours too.", text(row(list, 5), R.id.textText));
        // The stored reply belongs to account 101, the signed-in member.
        assertEquals("101", server.state.findBy("replies", "message", "Dan fixed ours too.").get("accountId").getAsString());
    }

    /** The author turns replies off and on, edits and deletes a reply and the post. */
    @Test
    public void manageOwnPostAndReplies() {
        signIn("alice@example.com", "secret1");
        PostDetailActivity detail = launch(PostDetailActivity.class, postIntent("p902"));
        ListView list = (ListView) detail.findViewById(R.id.listViewReplies);
        // Three rows: the post header and two replies. The signed-in author's reply is row 2.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // The object taken from server state is the live one, so later asserts on it see each
        // server update without a fresh lookup.
        JsonObject post = server.state.find("posts", "p902");

        // The same menu entry toggles the setting. The first tap hides the reply bar and sets
        // noReplies to true, and the second tap restores both.
        authorMenu(detail, list, 0).findViewById(R.id.textView_disable_replies).performClick();
        waitUntil(() -> detail.findViewById(R.id.layoutReply).getVisibility() == View.GONE);
        assertTrue(post.get("noReplies").getAsBoolean());
        authorMenu(detail, list, 0).findViewById(R.id.textView_disable_replies).performClick();
        waitUntil(() -> detail.findViewById(R.id.layoutReply).getVisibility() == View.VISIBLE);
        assertFalse(post.get("noReplies").getAsBoolean());

        // edit my reply
        authorMenu(detail, list, 2).findViewById(R.id.textView_edit).performClick();
        // The edit screen opens with the stored reply text, as the next assert checks.
        Intent toEditReply = nextStarted();
        PostReplyEditActivity editReply = launch(PostReplyEditActivity.class, toEditReply);
        assertEquals("Thanks Bob, heading there now.", text(editReply.getWindow().getDecorView(), R.id.editTextReply));
        ((EditText) editReply.findViewById(R.id.editTextReply)).setText("Found him, thanks all!");
        editReply.findViewById(R.id.buttonReply).performClick();
        // The edit screen finishes only after saving, so the server's copy of r908 is checked
        // before the result reaches the list.
        waitUntil(editReply::isFinishing);
        assertEquals("Found him, thanks all!", server.state.find("replies", "r908").get("message").getAsString());
        // Handing the result back is what refreshes row 2 with the edited text.
        shadowOf(detail).receiveResult(toEditReply, Activity.RESULT_OK, shadowOf(editReply).getResultIntent());
        assertEquals("Found him, thanks all!", text(row(list, 2), R.id.textText));

        // delete it
        authorMenu(detail, list, 2).findViewById(R.id.textView_delete).performClick();
        // Delete asks for confirmation. Only after OK is pressed is r908 removed, leaving the
        // header and one reply.
        confirmLatestDialog();
        waitUntil(() -> server.state.find("replies", "r908") == null);
        assertEquals(2, list.getAdapter().getCount());

        // edit the post through the write screen
        authorMenu(detail, list, 0).findViewById(R.id.textView_edit).performClick();
        Intent toEditPost = nextStarted();
        // Editing a post reuses `WritePostActivity` with the post id in paramPostId. Its fields
        // come prefilled from the stored post.
        assertEquals("p902", toEditPost.getStringExtra("paramPostId"));
        WritePostActivity write = launch(WritePostActivity.class, toEditPost);
        assertEquals("Lost cat", text(write.getWindow().getDecorView(), R.id.editText_subject));
        assertEquals("Lost and found", text(write.getWindow().getDecorView(), R.id.textView_category));
        ((EditText) write.findViewById(R.id.editText_message)).setText("Found! Thanks everyone.");
        shadowOf(write).clickMenuItem(R.id.action_next);
        // Only the message is changed. The stored address and category c2 must come through the
        // edit unchanged.
        waitUntil(() -> "Found! Thanks everyone.".equals(post.get("message").getAsString()));
        assertTrue(waitForStarted().getBooleanExtra("FeedRefresh", false));
        assertEquals("Wattle Street Park", post.getAsJsonObject("geolocation").getAsJsonObject("properties").get("address").getAsString());
        assertEquals("c2", post.get("categoryId").getAsString());

        // and delete it: gone, with its replies
        authorMenu(detail, list, 0).findViewById(R.id.textView_delete).performClick();
        confirmLatestDialog();
        // Deleting the post also removes its replies: r907 is gone with p902.
        waitUntil(() -> server.state.find("posts", "p902") == null);
        assertNull(server.state.find("replies", "r907"));
        // Reopening the deleted post's link shows the error text instead of the post.
        PostDetailActivity gone = launch(PostDetailActivity.class, postIntent("p902"));
        waitUntil(() -> "This post no longer exists.".equals(text(gone.getWindow().getDecorView(), R.id.textView_error)));
    }

    /** A member in no group who taps Next on the group list is asked to choose one. */
    @Test
    public void groupPostWithNoGroupAsksForOne() {
        signIn("carol@example.com", "secret3");
        Intent intent = new Intent(context, ChooseSuburbsActivity.class);
        intent.putExtra("param_write_post_source", "group_post");
        // The chooser is opened directly in group mode, with the MY_GROUPS option passed as its
        // ordinal.
        intent.putExtra("param_select_option", au.com.belverex.utils.PostUtils.Option.MY_GROUPS.ordinal());
        ChooseSuburbsActivity groups = launch(ChooseSuburbsActivity.class, intent);
        // Next is tapped only after the list has loaded, which is empty for this member.
        waitUntil(() -> groups.findViewById(R.id.listSuburb).getVisibility() == View.VISIBLE);
        shadowOf(groups).clickMenuItem(R.id.action_next);
        // The empty choice is refused with a toast, and the chooser stays open instead of
        // returning a result.
        assertEquals(context.getString(R.string.no_data_entered), ShadowToast.getTextOfLatestToast());
        assertFalse(groups.isFinishing());
    }

    /** Rules and errors: empty fields are stopped in the app; server refusals are shown. */
    @Test
    public void emptyFieldsAndServerErrors() {
        signIn("bob@example.com", "secret2");
        WritePostActivity write = launch(WritePostActivity.class, homeWritePostIntent());
        ((EditText) write.findViewById(R.id.editText_subject)).setText("Anyone?");
        // A subject alone is not enough: Next stays disabled until a message is also present.
        assertFalse(nextItem(write).isEnabled());

        // blank subject passes the screen but not the server: its message is shown
        ((EditText) write.findViewById(R.id.editText_subject)).setText("   ");
        ((EditText) write.findViewById(R.id.editText_message)).setText("Hello");
        // A subject of spaces counts as filled on this screen, so Next is enabled and the request
        // is sent.
        assertTrue(nextItem(write).isEnabled());
        // Counted before the send, so the assert after the refusal proves no post was stored.
        int posts = server.state.list("posts").size();
        shadowOf(write).clickMenuItem(R.id.action_next);
        waitUntil(() -> latestDialogMessage().equals("Please add a subject to your post."));
        assertEquals(posts, server.state.list("posts").size());
        // After the refusal the form is still shown, so the member can correct it.
        assertEquals(View.VISIBLE, write.findViewById(R.id.scrollView_post).getVisibility());

        // an empty reply is not sent; a reply after the author closed replies is refused
        PostDetailActivity detail = launch(PostDetailActivity.class, postIntent("p901"));
        waitUntil(() -> ((ListView) detail.findViewById(R.id.listViewReplies)).getAdapter() != null);
        // Closed on the server after the screen has loaded, so the screen still offers replying
        // and the refusal comes from the server.
        server.state.find("posts", "p901").addProperty("noReplies", true);
        // With the reply box empty, only a toast appears and no reply request reaches the server.
        detail.findViewById(R.id.buttonPostReply).performClick();
        assertEquals(context.getString(R.string.no_data_reply), ShadowToast.getTextOfLatestToast());
        assertFalse(server.requests.contains("POST /post/reply"));
        ((EditText) detail.findViewById(R.id.editTextReply)).setText("Me too");
        detail.findViewById(R.id.buttonPostReply).performClick();
        // The server's refusal message is shown in a dialog, and nothing is stored.
        waitUntil(() -> latestDialogMessage().equals("The author has turned off replies for this post."));
        assertNull(server.state.findBy("replies", "message", "Me too"));
    }

    /** The action bar's "next" item, once the action bar has drawn its menu. */
    private static View nextItem(Activity activity) {
        // Idling 100 ms gives the action bar time to inflate its menu. The item is then found as a
        // view in the decor view, not through the menu.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return activity.getWindow().getDecorView().findViewById(R.id.action_next);
    }

    /** The intent Home's "create new post" button builds. */
    private Intent homeWritePostIntent() {
        // Extras as the Home button sets them: the feed source and the local feed selection's
        // text.
        Intent intent = new Intent(context, WritePostActivity.class);
        intent.putExtra("param_write_post_source", "feed_post");
        intent.putExtra("HomeFeedSelection", SideMenuItemsEnum.LOCAL_FEED.getText());
        return intent;
    }

    /** The intent a post link (deep link "Post") builds. */
    private Intent postIntent(String postId) {
        // The post id travels in param_item_id.
        Intent intent = new Intent(context, PostDetailActivity.class);
        intent.putExtra("param_item_id", postId);
        return intent;
    }

    /** The list's row at the position, laid out as the screen shows it. */
    private static View row(ListView list, int position) {
        // Measuring and laying the list out 480 by 20000 pixels makes it create child views for
        // the rows, down to the position asked for.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        // `getChildAt` counts from the first visible row, so the position is shifted by it. At
        // position 2 with row 0 first visible, child 2 is returned.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void clickItem(ListView list, int position) {
        // The click goes through the laid-out row, with its id from the adapter. The idle then
        // runs whatever the item listener posted.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row's "..." and returns the author menu it opens. */
    private View authorMenu(FragmentActivity activity, ListView list, int position) {
        // The row's dummySpinner is the "..." control. The idle lets the sheet fragment attach
        // before it is looked up.
        row(list, position).findViewById(R.id.dummySpinner).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The author menu's tag comes from the `TagItem` value.
        return sheetView(activity, TagItem.AuthorMenuBottomSheet.getValue());
    }

    private View sheetView(FragmentActivity activity, String tag) {
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag is used as the failure message, so a missing sheet names itself.
        assertNotNull(tag, sheet);
        return sheet.getView();
    }

    /** Taps the confirmation dialog's OK (DialogNotification puts it on the negative side). */
    private void confirmLatestDialog() {
        // Idling first ensures the confirmation dialog has been shown, so it is the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Whichever of the positive and negative buttons reads as the platform's OK label is
        // pressed. If neither does, the test fails.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            if (context.getString(android.R.string.ok).equals(dialog.getButton(which).getText().toString())) {
                dialog.getButton(which).performClick();
                return;
            }
        }
        throw new AssertionError("no OK button");
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when there is no dialog or no message. `waitUntil` conditions
        // calling `equals` on it then stay false instead of throwing.
        return dialog == null || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
    }
}
