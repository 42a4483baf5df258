/*
 * Tests the neighbours list against the stub server: paging, filtering through the filter screen
 * and its chooser screens, welcoming new neighbours, editing one's own interests and server
 * refusals. Most tests sign in, launch NeighboursActivity and wait for its RecyclerView to become
 * visible before reading its flattened texts. The filter flow is driven by hand, because
 * Robolectric only records the activities an app starts. openFilter stores the intent the list
 * started in filterRequest, choose launches each chooser and delivers its result to the filter
 * screen, and viewResults returns the filter's result to the list under that same intent, so
 * openFilter must run before viewResults. Assertions read both the screen and the server's stored
 * JSON accounts.
 */
package au.com.belverex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import au.com.belverex.storage.Preferences;
import au.com.belverex.type.NeighbourSortBy;
import au.com.belverex.ui.FilterInterestActivity;
import au.com.belverex.ui.FilterLocationRangeActivity;
import au.com.belverex.ui.FilterNeighboursSuburbActivity;
import au.com.belverex.ui.NeighboursActivity;
import au.com.belverex.ui.NeighboursFilterActivity;
import au.com.belverex.ui.PersonalInterestActivity;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NeighboursTest extends AppTestBase {

    @Test
    public void browsesNeighboursNewestFirstAndPagesOn() throws Exception {
        RecyclerView list = openNeighbours(new Intent(context, NeighboursActivity.class));

        List<String> shown = texts(list);
        assertTrue(shown.contains("7 neighbours in Belverex Heights"));
        // The header text is followed directly by the first neighbour's name, so index + 1 checks
        // that Dan Brown leads the newest-first order.
        assertEquals("Dan Brown", shown.get(shown.indexOf("7 neighbours in Belverex Heights") + 1));
        assertTrue(shown.contains("Located within 1km"));
        // Carol Jones only arrives with the second page, so her absence shows that only the first
        // page has loaded so far.
        assertFalse(shown.contains("Carol Jones"));

        // The last row asks for the next page through the "next" link.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Requests are matched as exact "METHOD /path" strings, so a count of 2 means the scroll
        // caused exactly one follow-up fetch after the first page.
        waitUntil(() -> server.requests.stream().filter(r -> r.equals("GET /account/get-neighbours-with-interests")).count() == 2);
        // Waiting for the adapter to grow to 6 items makes the next scroll target the new last row
        // rather than the old one.
        waitUntil(() -> list.getAdapter().getItemCount() == 6);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Carol's row is only bound once the appended rows come into view, so this waits instead
        // of asserting at once.
        waitUntil(() -> texts(list).contains("Carol Jones"));
    }

    @Test
    public void filtersBySuburbInterestAndRange() throws Exception {
        RecyclerView list = openNeighbours(new Intent(context, NeighboursActivity.class));
        // The list's context is its hosting activity, which the helpers need for clicking its menu
        // and delivering results to it.
        NeighboursActivity neighbours = (NeighboursActivity) list.getContext();

        // Suburb Riverside and interest Cooking.
        NeighboursFilterActivity filter = openFilter(neighbours);
        // Position 2 of the suburb chooser is Riverside, as the next assertion shows, and true
        // taps Done to close the chooser.
        choose(filter, R.id.linearLayout_suburb, FilterNeighboursSuburbActivity.class, 2, true);
        assertEquals("Riverside", text(filter.getWindow().getDecorView(), R.id.textView_suburb));
        choose(filter, R.id.linearLayout_interests, FilterInterestActivity.class, 2, true);
        assertEquals("Cooking", text(filter.getWindow().getDecorView(), R.id.textView_interests));
        viewResults(filter, neighbours);
        // The header changes to "matches of total" form once a filter applies: here 2 of the 7
        // neighbours live in Riverside and cook.
        waitUntil(() -> texts(list).contains("2 of 7 neighbours match your search"));
        List<String> shown = texts(list);
        assertTrue(shown.containsAll(Arrays.asList("Erin White", "Grace Lee", "1 matching interest")));
        assertFalse(shown.contains("Dan Brown"));

        // Back to all local suburbs, within 100 m: only Bob, in Alice's own suburb, cooks.
        filter = openFilter(neighbours);
        // Position 0 returns to all local suburbs, and the range row is picked without Done, so
        // that chooser must finish on the tap alone, which choose asserts through isFinishing.
        choose(filter, R.id.linearLayout_suburb, FilterNeighboursSuburbActivity.class, 0, true);
        choose(filter, R.id.linearLayout_location_range, FilterLocationRangeActivity.class, 1, false);
        viewResults(filter, neighbours);
        waitUntil(() -> texts(list).contains("1 of 7 neighbours match your search"));
        shown = texts(list);
        assertTrue(shown.contains("Bob Smith"));
        assertFalse(shown.contains("Grace Lee"));
    }

    @Test
    public void welcomesOneNewNeighbourThenAllOfThem() throws Exception {
        RecyclerView list = openNeighbours(new Intent(context, NeighboursActivity.class));
        assertTrue(texts(list).contains("Welcome 2 new neighbours"));

        // neighbourCard only finds cards that are bound, so Dan must be on screen at this point.
        View dan = neighbourCard(list, "Dan Brown");
        // The menu icon is tapped first because the welcome button is reached through the card's
        // menu.
        dan.findViewById(R.id.imageView_menu).performClick();
        dan.findViewById(R.id.imageView_welcome).performClick();
        // A welcome is stored on the welcomed member's account, 104 for Dan, as the welcomer's id;
        // Alice is account 101.
        waitUntil(() -> welcomedBy("104").contains(new JsonPrimitive("101")));
        // The count drops from 2 to 1 and the wording becomes singular.
        waitUntil(() -> texts(list).contains("Welcome 1 new neighbour"));

        // The welcome row's button welcomes everyone still unwelcomed, which after Dan leaves only
        // account 105.
        list.findViewById(R.id.linearLayout_button).performClick();
        waitUntil(() -> welcomedBy("105").contains(new JsonPrimitive("101")));
        waitUntil(() -> texts(list).contains("1 new neighbour welcomed"));
        // Dan's array still has one entry, so welcoming everyone did not send Dan a second
        // welcome.
        assertEquals(1, welcomedBy("104").size());

        // A later answer carries the welcomes: no welcome row, and Dan's welcome button is off.
        RecyclerView again = openNeighbours(new Intent(context, NeighboursActivity.class));
        assertFalse(texts(again).contains("Welcome 0 new neighbours"));
        // With no welcome row, the header becomes the first text of the list.
        assertTrue(texts(again).get(0).startsWith("7 neighbours"));
        View danAgain = neighbourCard(again, "Dan Brown");
        danAgain.findViewById(R.id.imageView_menu).performClick();
        assertFalse(danAgain.findViewById(R.id.imageView_welcome).isEnabled());
    }

    @Test
    public void setsMyInterestsAndTheyFilterNeighbours() throws Exception {
        // Signing in comes first so the save below has a session and a stored account to update.
        signIn("alice@example.com", "secret1");
        // As the profile's interests card opens it: the current interests are preselected.
        Intent intent = new Intent(context, PersonalInterestActivity.class);
        // These ids are the current interests the screen shows as preselected.
        intent.putExtra("param_item_id", new String[]{"gardening", "cooking"});
        PersonalInterestActivity activity = launch(PersonalInterestActivity.class, intent);
        GridView grid = activity.findViewById(R.id.gridView_interest);
        tapGridItem(grid, 1); // Cooking off
        tapGridItem(grid, 6); // Dogs on
        // The activity finishes once the save is complete, so the test waits for isFinishing
        // before reading results.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitUntil(activity::isFinishing);

        assertEquals(AppConstants.RESULT_CODE_INTEREST, shadowOf(activity).getResultCode());
        // A worked case: preselected [gardening, cooking], minus cooking, plus dogs, gives
        // [gardening, dogs], with the kept interest before the added one.
        assertArrayEquals(new String[]{"gardening", "dogs"},
                shadowOf(activity).getResultIntent().getStringArrayExtra("param_item_value"));
        // The same list must appear in the server's account and in the locally stored account.
        JsonObject alice = server.state.find("accounts", "101");
        assertEquals("[\"gardening\",\"dogs\"]", alice.get("interestIds").toString());
        assertArrayEquals(new String[]{"gardening", "dogs"}, Preferences.getUserAccount(context).getInterestIds());

        // The neighbours list by "all my interests" now ranks Dan (gardening and dogs) first.
        Intent mine = new Intent(context, NeighboursActivity.class);
        // The extras pass the saved interest ids, the filter label and the matching-interests sort
        // key, all read back from the stored account.
        mine.putStringArrayListExtra("param_interest_id_list", new ArrayList<>(Arrays.asList(Preferences.getUserAccount(context).getInterestIds())));
        mine.putExtra("param_interest_name", "All my interests");
        mine.putExtra("param_sort_by_key", NeighbourSortBy.MatchingInterests.getKey());
        RecyclerView list = launchNeighbours(mine);
        List<String> shown = texts(list);
        // In the flattened texts the matching-interests label sits three entries after the
        // member's name, so this offset depends on the card's layout order.
        assertEquals("2 matching interests", shown.get(shown.indexOf("Dan Brown") + 3));
        assertTrue(shown.contains("2 of 7 neighbours match your search"));
    }

    /** A member with no interests picks one from the list's prompt: the list keeps its label and order. */
    @Test
    public void interestsPickedFromTheListKeepItsRows() throws Exception {
        // Alice's interests are emptied before signing in, so the signed-in account starts with no
        // interests.
        server.state.find("accounts", "101").add("interestIds", new JsonArray());
        signIn("alice@example.com", "secret1");
        NeighboursActivity activity = launch(NeighboursActivity.class, new Intent(context, NeighboursActivity.class));
        RecyclerView list = activity.findViewById(R.id.recyclerView_content);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        // The result the interest screen would send back is delivered directly, without launching
        // that screen.
        activity.onActivityResult(AppConstants.REQUEST_CODE_EDIT, AppConstants.RESULT_CODE_INTEREST, new Intent().putExtra("param_item_value", new String[]{"gardening"}));
        // Idling the main looper runs the work the result posts before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = texts(list);
        assertTrue(shown.contains("7 neighbours in Belverex Heights"));
        // The label and the newest-first order are unchanged, so picking an interest here does not
        // turn on an interest filter.
        assertEquals("Dan Brown", shown.get(shown.indexOf("7 neighbours in Belverex Heights") + 1));
    }

    @Test
    public void requiredInterestsNeedOneBeforeLeaving() throws Exception {
        signIn("bob@example.com", "secret2");
        Intent intent = new Intent(context, PersonalInterestActivity.class);
        // With this flag the screen must not be left until at least one interest is chosen.
        intent.putExtra("param_interest_required", true);
        PersonalInterestActivity activity = launch(PersonalInterestActivity.class, intent);
        // Bob is signed in, and back is pressed with nothing selected, which brings up the dialog
        // instead of finishing.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Please select at least one interest to continue.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void serverRefusalsReachTheUser() throws Exception {
        // A suburb outside Alice's local suburbs: the server's message replaces the list.
        signIn("alice@example.com", "secret1");
        Intent intent = new Intent(context, NeighboursActivity.class);
        // Suburb s3, shown as Hillcrest, is not among Alice's local suburbs, so the server refuses
        // the request.
        intent.putStringArrayListExtra("param_suburb_id_list", new ArrayList<>(Arrays.asList("s3")));
        intent.putExtra("param_suburb_name", "Hillcrest");
        NeighboursActivity activity = launch(NeighboursActivity.class, intent);
        TextView info = activity.findViewById(R.id.textView_info);
        // The info text replaces the list, so the wait targets its visibility rather than the
        // RecyclerView's.
        waitUntil(() -> info.getVisibility() == View.VISIBLE);
        assertEquals("You can only browse neighbours in your local suburbs.", info.getText().toString());

        // A welcome the server refuses (the member has gone) is undone with a notice.
        RecyclerView list = launchNeighbours(new Intent(context, NeighboursActivity.class));
        View dan = neighbourCard(list, "Dan Brown");
        // Dan's account is removed only after his card is shown, so the card remains while the
        // server can no longer find him.
        server.state.list("accounts").remove(server.state.find("accounts", "104"));
        dan.findViewById(R.id.imageView_menu).performClick();
        dan.findViewById(R.id.imageView_welcome).performClick();
        waitUntil(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the welcome count and Dan's button return to their state before the
        // tap.
        assertTrue(texts(list).contains("Welcome 2 new neighbours"));
        assertTrue(dan.findViewById(R.id.imageView_welcome).isEnabled());
    }

    // ---------------------------------------------------------------- helpers

    private Intent filterRequest;

    /**
     * Alice is signed in only when no account is stored, so a test that signed in someone else
     * keeps that user.
     */
    private RecyclerView openNeighbours(Intent intent) throws Exception {
        if (Preferences.getUserAccount(context) == null) {
            signIn("alice@example.com", "secret1");
        }
        return launchNeighbours(intent);
    }

    /**
     * No sign-in happens here, so callers must already be signed in.
     */
    private RecyclerView launchNeighbours(Intent intent) {
        NeighboursActivity activity = launch(NeighboursActivity.class, intent);
        RecyclerView list = activity.findViewById(R.id.recyclerView_content);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    /** Taps the filter icon of the list and opens the filter screen with the intent it built. */
    private NeighboursFilterActivity openFilter(NeighboursActivity neighbours) {
        // The started intent is kept in filterRequest because viewResults must return the result
        // under the same request.
        shadowOf(neighbours).clickMenuItem(R.id.action_neighbours_filter);
        filterRequest = nextStarted();
        assertEquals(NeighboursFilterActivity.class.getName(), filterRequest.getComponent().getClassName());
        // Robolectric records the started intent without running it, so the filter screen is
        // launched from that intent by hand.
        return launch(NeighboursFilterActivity.class, filterRequest);
    }

    /** Taps a filter row, picks a row of the list screen it opens (then Done) and hands the result back. */
    private void choose(NeighboursFilterActivity filter, int rowId, Class<? extends Activity> screen, int position, boolean done) {
        // Each row tap should start exactly the chooser screen given, which the class name check
        // confirms.
        filter.findViewById(rowId).performClick();
        Intent started = nextStarted();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        Activity chooser = launch(screen, started);
        AdapterView<?> listView = chooser.findViewById(R.id.listView);
        // The item click passes no view, so the chooser's click handling must work from the
        // position alone.
        listView.performItemClick(null, position, 0);
        if (done) {
            shadowOf(chooser).clickMenuItem(R.id.action_done);
        }
        // Both paths, with or without Done, must leave the chooser finishing before its result is
        // read.
        assertTrue(chooser.isFinishing());
        // The chooser's result code and intent reach the filter screen as if the framework had
        // returned them for the started request.
        shadowOf(filter).receiveResult(started, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    private void viewResults(NeighboursFilterActivity filter, NeighboursActivity neighbours) {
        filter.findViewById(R.id.textView_view_results).performClick();
        // Tapping View results must set RESULT_CODE_SEARCH, which is also the code passed on to
        // the list.
        assertEquals(AppConstants.RESULT_CODE_SEARCH, shadowOf(filter).getResultCode());
        shadowOf(neighbours).receiveResult(filterRequest, AppConstants.RESULT_CODE_SEARCH, shadowOf(filter).getResultIntent());
    }

    /** The card (one of the two per row) that shows the member's name. */
    private static View neighbourCard(RecyclerView list, String name) {
        // Only attached children are searched, so a card scrolled out of view counts as not shown
        // and causes an AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            for (int id : new int[]{R.id.view_neighbour_one, R.id.view_neighbour_two}) {
                View card = row.findViewById(id);
                // A row may lack one of the card ids, so a null card is skipped rather than read.
                if (card != null && name.equals(((TextView) card.findViewById(R.id.textView_name)).getText().toString())) {
                    return card;
                }
            }
        }
        throw new AssertionError(name + " is not shown");
    }

    private JsonArray welcomedBy(String accountId) {
        JsonObject account = server.state.find("accounts", accountId);
        // An account with no welcomedBy field yields an empty array, so size() is 0 and contains()
        // is false instead of a null failure.
        return account.has("welcomedBy") ? account.getAsJsonArray("welcomedBy") : new JsonArray();
    }

    private static void tapGridItem(GridView grid, int position) {
        // getChildAt takes an index among attached children, so the first visible position is
        // subtracted; the position also serves as the item id.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
    }

}
