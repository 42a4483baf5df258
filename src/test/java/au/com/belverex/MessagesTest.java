/*
 * Drives the inbox, thread and write-message screens against the API server and checks both the
 * views and the server's JSON state. Each test signs in as a seeded member, launches a screen with
 * an intent, and waits on list counts, dialogs or toasts. It then asserts on row texts, on
 * server.state conversations, and on the server.requests log of method-and-path strings.
 * Activities the app starts are not run automatically: the test reads the recorded intent and
 * launches it itself. Private helpers wait for list rows, tap tabs, open the recipient drop-down,
 * and reach the Send menu item and the popup through reflection.
 */
package au.com.belverex;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ListPopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.HomeActivity;
import au.com.belverex.ui.inbox.InboxActivity;
import au.com.belverex.ui.inbox.MessageThreadActivity;
import au.com.belverex.ui.inbox.WriteMessageActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Private messages: inbox and archive with paging, a thread and
 * its reply, a new message, archive and unarchive.
 */
public class MessagesTest extends AppTestBase {

    @Test
    public void readsInboxAndArchiveWithPaging() {
        signIn("alice@example.com", "secret1");
        // Alice's unread count (2) is already stored by sign-in, before any inbox screen is
        // opened.
        assertEquals(2, Preferences.getInboxCount(context));
        InboxActivity activity = launch(InboxActivity.class, new Intent(context, InboxActivity.class));
        // Exactly five rows are expected, the size of the first page served.
        ListView list = waitForRows(activity, 5);
        View first = list.getChildAt(0);
        assertEquals("Lost cat near River Road", text(first, R.id.textTitle));
        assertEquals("Carol Jones", text(first, R.id.textPersonName));
        assertEquals(View.VISIBLE, first.findViewById(R.id.lineUnread).getVisibility());
        // Read rows use INVISIBLE, not GONE, for the marker.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.lineUnread).getVisibility());

        // Scrolling to the bottom fetches the next page.
        list.setSelection(4);
        // Selecting the last row of five triggers the second page, so the count goes from 5 to 6
        // and the request log holds two inbox POSTs, one per page.
        waitForRows(activity, 6);
        assertEquals(2, server.requests.stream().filter("POST /conversations/inbox"::equals).count());
        // Row 5 is checked through the adapter's item rather than a child view.
        assertEquals("Parcel left at my door", ((au.com.belverex.api.data.GetInboxData.InboxItemData) list.getItemAtPosition(5)).getSubject());

        // Tab index 1 is the archive, which is loaded through its own endpoint.
        tapTab(activity, 1);
        ListView archive = waitForRows(activity, 1);
        assertEquals("Old bike for sale", text(archive.getChildAt(0), R.id.textTitle));
        assertTrue(server.requests.contains("POST /conversations/archive"));
    }

    /** An inbox that can't be read says why. */
    @Test
    public void inboxLoadErrorSaysWhy() {
        signIn("alice@example.com", "secret1");
        // With the maintenance flag set, the inbox request is expected to fail. The dialog then
        // shows the generic login-retry string.
        server.state.maintenance = true;
        launch(InboxActivity.class, new Intent(context, InboxActivity.class));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(context.getString(R.string.label_unable_to_login_please_try_again),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void readsThreadAndReplies() {
        signIn("alice@example.com", "secret1");
        InboxActivity inbox = launch(InboxActivity.class, new Intent(context, InboxActivity.class));
        ListView list = waitForRows(inbox, 5);
        // Row 0 is conversation c1. The click only records the thread intent, which the test
        // launches next.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = nextStarted();
        assertEquals(MessageThreadActivity.class.getName(), opened.getComponent().getClassName());

        MessageThreadActivity thread = launch(MessageThreadActivity.class, opened);
        ListView messages = thread.findViewById(R.id.listView_reply);
        waitUntil(() -> messages.getCount() == 1);
        assertTrue(text(messages.getChildAt(0), R.id.textMessage).startsWith("Hi Alice, have you seen a grey cat"));
        // Opening the thread removes Alice (101) from c1's unreadBy.
        assertFalse(conversation("c1").getAsJsonArray("unreadBy").contains(new JsonPrimitive("101")));
        assertEquals(View.VISIBLE, thread.findViewById(R.id.layoutReply).getVisibility());

        ((EditText) thread.findViewById(R.id.editTextReply)).setText("Yes, she is in my garden.");
        thread.findViewById(R.id.buttonPostReply).performClick();
        // Posting appends the reply as a second row, read through textMessage2, not the
        // textMessage used by the first row. The server marks the other participant (103) unread,
        // and the reply field is cleared.
        waitUntil(() -> messages.getCount() == 2);
        assertEquals("Yes, she is in my garden.", text(messages.getChildAt(1), R.id.textMessage2));
        JsonObject c1 = conversation("c1");
        assertEquals(2, c1.getAsJsonArray("messages").size());
        assertTrue(c1.getAsJsonArray("unreadBy").contains(new JsonPrimitive("103")));
        assertEquals("", ((EditText) thread.findViewById(R.id.editTextReply)).getText().toString());
    }

    @Test
    public void writesNewMessageToLookedUpRecipient() {
        signIn("alice@example.com", "secret1");
        InboxActivity inbox = launch(InboxActivity.class, new Intent(context, InboxActivity.class));
        inbox.findViewById(R.id.create_new_post_button).performClick();
        Intent opened = nextStarted();
        assertEquals(WriteMessageActivity.class.getName(), opened.getComponent().getClassName());

        WriteMessageActivity write = launch(WriteMessageActivity.class, opened);
        // Typing "Car" and picking suggestion 0 chooses Carol as the recipient.
        pickRecipient(write, "Car", 0);
        ((EditText) write.findViewById(R.id.editTextSubject)).setText("Spare seedlings");
        ((EditText) write.findViewById(R.id.editTextMessage)).setText("I have tomato seedlings to give away.");
        tapSend(write);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(context.getString(R.string.successfully_sent), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(server.requests.contains("POST /account/private-message-account-lookup"));
        // Back on the dialog closes the sent message's screen too.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The sent-message screen is finishing once the dialog is cancelled and the looper has
        // run.
        assertTrue(write.isFinishing());

        JsonArray all = server.state.list("conversations");
        // The new conversation is appended to the end of the server's list.
        JsonObject created = all.get(all.size() - 1).getAsJsonObject();
        assertEquals("Spare seedlings", created.get("subject").getAsString());
        // Participants list the sender (101) and then the recipient (103). Only the recipient is
        // unread.
        assertEquals(JsonParser.parseString("[\"101\",\"103\"]"), created.get("participants"));
        assertEquals(JsonParser.parseString("[\"103\"]"), created.get("unreadBy"));

        // Carol sees it unread at the top of her inbox and in her badge count.
        signIn("carol@example.com", "secret3");
        assertEquals(1, Preferences.getInboxCount(context));
        InboxActivity carols = launch(InboxActivity.class, new Intent(context, InboxActivity.class));
        // Carol's inbox holds four rows, with the new message first.
        ListView list = waitForRows(carols, 4);
        assertEquals("Spare seedlings", text(list.getChildAt(0), R.id.textTitle));
        assertEquals("Alice Nguyen", text(list.getChildAt(0), R.id.textPersonName));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.lineUnread).getVisibility());
    }

    @Test
    public void archivesFromThreadAndUnarchivesFromArchiveTab() {
        signIn("alice@example.com", "secret1");
        Intent intent = new Intent(context, MessageThreadActivity.class);
        // These extras open c2 directly as a verified member, not archived, without going through
        // the inbox.
        intent.putExtra("isVerified", true);
        intent.putExtra("conversationIdParam", "c2");
        intent.putExtra("isArchivedParam", false);
        MessageThreadActivity thread = launch(MessageThreadActivity.class, intent);
        // c2 holds two messages, so two rows mean the thread has loaded.
        waitUntil(() -> ((ListView) thread.findViewById(R.id.listView_reply)).getCount() == 2);

        Menu menu = shadowOf(thread).getOptionsMenu();
        thread.onOptionsItemSelected(menu.findItem(R.id.action_menu));
        // The action_menu item opens a fragment, so the wait covers both its attachment and its
        // view's creation.
        waitUntil(() -> thread.getSupportFragmentManager().getFragments().size() > 0
                && thread.getSupportFragmentManager().getFragments().get(0).getView() != null);
        TextView archive = thread.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.textView_archive);
        assertEquals(context.getString(R.string.label_archive_message), archive.getText().toString());
        archive.performClick();
        // Archiving sends the app to HomeActivity with "Messages" selected and shows a toast.
        Intent home = waitForStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Messages", home.getStringExtra("paramSelectedItem"));
        assertEquals(context.getString(R.string.message_archived), ShadowToast.getTextOfLatestToast());
        assertTrue(conversation("c2").getAsJsonArray("archivedBy").contains(new JsonPrimitive("101")));

        // Home hands "Messages" on to the inbox screen.
        launch(HomeActivity.class, home);
        Intent next;
        // Home may start other activities first, so started intents are skipped until the inbox
        // one appears.
        do {
            next = waitForStarted();
        } while (!next.getComponent().getClassName().equals(InboxActivity.class.getName()));

        InboxActivity inbox = launch(InboxActivity.class, next);
        tapTab(inbox, 1);
        // The archive tab now holds c2 ("Borrowing a ladder") first, with two rows in all.
        ListView list = waitForRows(inbox, 2);
        assertEquals("Borrowing a ladder", text(list.getChildAt(0), R.id.textTitle));
        View row = list.getChildAt(0);
        row.findViewById(R.id.imageView1).performClick();
        // Two seconds of looper time let delayed work from the tap run before the button is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View button = row.findViewById(R.id.viewArchive);
        assertEquals(View.VISIBLE, button.getVisibility());
        // On an archived row the button reads as the inbox label, so tapping it unarchives.
        assertEquals(context.getString(R.string.inbox_small), text(row, R.id.textArchive));
        button.performClick();
        // Unarchiving removes the row, so the count drops from 2 to 1.
        waitUntil(() -> list.getCount() == 1);
        assertFalse(conversation("c2").getAsJsonArray("archivedBy").contains(new JsonPrimitive("101")));
    }

    @Test
    public void unverifiedMemberIsSentToVerifyInstead() {
        // Bob's account is unverified.
        signIn("bob@example.com", "secret2");
        InboxActivity inbox = launch(InboxActivity.class, new Intent(context, InboxActivity.class));
        inbox.findViewById(R.id.create_new_post_button).performClick();
        // No screen is started; a dialog explains the refusal instead.
        assertNull(nextStarted());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.unverified_message), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void emptyReplyAndOthersThreadAreRefused() {
        signIn("alice@example.com", "secret1");
        // c9 is added straight to server state, between members 102 and 103 only, so Alice is not
        // a participant.
        server.state.list("conversations").add(JsonParser.parseString("{\"id\":\"c9\",\"subject\":\"Private\","
                + "\"participants\":[\"102\",\"103\"],\"messages\":[{\"sender\":\"102\",\"text\":\"Hello\",\"timestamp\":1735000000}],"
                + "\"archivedBy\":[],\"unreadBy\":[\"103\"]}"));
        Intent intent = new Intent(context, MessageThreadActivity.class);
        intent.putExtra("param_item_id", "c9");
        MessageThreadActivity other = launch(MessageThreadActivity.class, intent);
        TextView error = other.findViewById(R.id.textView_error);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        // The error text is compared with a literal, not a string resource.
        assertEquals("You are not part of this conversation.", error.getText().toString());

        // The same intent is reused: putExtra replaces the c9 id with c3.
        intent.putExtra("param_item_id", "c3");
        MessageThreadActivity thread = launch(MessageThreadActivity.class, intent);
        waitUntil(() -> ((ListView) thread.findViewById(R.id.listView_reply)).getCount() == 1);
        // The reply field is empty, so only a toast appears, no request is sent, and c3 keeps its
        // single message.
        thread.findViewById(R.id.buttonPostReply).performClick();
        assertEquals(context.getString(R.string.label_enter_reply_message), ShadowToast.getTextOfLatestToast());
        assertFalse(server.requests.contains("POST /conversation/create"));
        assertEquals(1, conversation("c3").getAsJsonArray("messages").size());
    }

    @Test
    public void pickingYourselfAsRecipientIsRefused() {
        signIn("alice@example.com", "secret1");
        WriteMessageActivity write = launch(WriteMessageActivity.class, new Intent(context, WriteMessageActivity.class));
        // Typing "Ali" matches Alice herself. The pick is refused and the To field cleared, so
        // Send stays disabled even after subject and body are filled.
        pickRecipient(write, "Ali", 0);
        assertEquals(context.getString(R.string.error_message_to_myself), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((AutoCompleteTextView) write.findViewById(R.id.autocompleteTo)).getText().toString());
        ((EditText) write.findViewById(R.id.editTextSubject)).setText("Note");
        ((EditText) write.findViewById(R.id.editTextMessage)).setText("To me");
        assertFalse(sendItem(write).isEnabled());
    }

    private JsonObject conversation(String id) {
        return server.state.find("conversations", id);
    }

    /**
     * The count must equal rows exactly, so a list holding more rows never satisfies the wait.
     */
    private ListView waitForRows(InboxActivity activity, int rows) {
        waitUntil(() -> activity.findViewById(R.id.listViewInbox) != null
                && ((ListView) activity.findViewById(R.id.listViewInbox)).getCount() == rows);
        return activity.findViewById(R.id.listViewInbox);
    }

    private void tapTab(InboxActivity activity, int index) {
        TabHost tabHost = activity.findViewById(android.R.id.tabhost);
        // This works only because HostShadows.RealTabHost puts the indicators in the TabWidget.
        // The idle then runs the tab change.
        tabHost.getTabWidget().getChildTabViewAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types into the To field, waits for the look-up and taps the given suggestion. Robolectric
     * reports the activity window as not visible, so the drop-down the field opens by itself on a
     * phone once suggestions arrive is opened here.
     */
    private void pickRecipient(WriteMessageActivity write, String typed, int position) {
        AutoCompleteTextView to = write.findViewById(R.id.autocompleteTo);
        // A frame passes first: the action bar menu (Send) is built on it, as on a phone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        to.requestFocus();
        to.setText(typed);
        // Until the first look-up answers, the adapter can be null, and that NullPointerException
        // counts as "not yet". A count above position means suggestion position exists.
        waitUntil(() -> {
            try {
                return to.getAdapter().getCount() > position;
            } catch (NullPointerException noResultsYet) {
                return false;
            }
        });
        to.showDropDown();
        // The popup's list view exists only once the drop-down has been shown.
        ListView suggestions = popup(to).getListView();
        // Items are clickable only after the popup's list has laid out its child rows.
        waitUntil(() -> suggestions.getChildCount() > position);
        suggestions.performItemClick(suggestions.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListPopupWindow popup(AutoCompleteTextView view) {
        try {
            Field field = AutoCompleteTextView.class.getDeclaredField("mPopup");
            field.setAccessible(true);
            // mPopup is a private framework field. A reflection failure becomes an AssertionError,
            // so the test fails instead of continuing.
            return (ListPopupWindow) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void tapSend(WriteMessageActivity write) {
        android.view.MenuItem send = sendItem(write);
        // A disabled Send fails the test here rather than calling the handler anyway.
        assertTrue(send.isEnabled());
        write.onOptionsItemSelected(send);
    }

    /** The action bar's Send item, as the screen keeps it (the screen builds its menu without super). */
    private static android.view.MenuItem sendItem(WriteMessageActivity write) {
        try {
            // menuItemNext is the screen's private field holding its Send item. Reflection failure
            // is turned into an AssertionError.
            Field field = WriteMessageActivity.class.getDeclaredField("menuItemNext");
            field.setAccessible(true);
            return (android.view.MenuItem) field.get(write);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
