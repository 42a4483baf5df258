/*
 * Drives the business screens under Robolectric against the test base's fake server, then checks
 * both what the screens show and what the server recorded: follow lists, tracked taps and the
 * requests logged. Every test signs in first, then moves from screen to screen by hand. It takes
 * the intent a screen just started and launches the target activity with it. When a picker or
 * filter finishes, its result code and result intent go back to the caller through receiveResult,
 * since Robolectric does not deliver results between activities on its own. The tall screen
 * qualifier lets every directory row and post row be laid out, which the child-count waits and
 * child lookups rely on.
 */
package au.com.belverex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import au.com.belverex.api.data.BusinessItem;
import au.com.belverex.ui.BusinessDetailsActivity;
import au.com.belverex.ui.BusinessFilterActivity;
import au.com.belverex.ui.BusinessListActivity;
import au.com.belverex.ui.FilterBusinessCategoryActivity;
import au.com.belverex.ui.FilterBusinessLocationActivity;
import au.com.belverex.ui.FilterBusinessLocationTypeActivity;
import au.com.belverex.ui.FilterBusinessSortByActivity;
import au.com.belverex.ui.ImageGalleryActivity;
import au.com.belverex.ui.OfferUpdatesActivity;
import au.com.belverex.ui.inbox.WriteMessageActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The business directory and its filters, a business's profile (follow,
 * contact, site, gallery) and its offers and updates.
 */
@Config(qualifiers = "w360dp-h1800dp")
public class BusinessesTest extends AppTestBase {

    /** Opens the directory as the side menu does and waits for every page to be listed. */
    private BusinessListActivity openDirectory(int rows) {
        // Started with a bare intent and no extras, as the side menu starts it.
        BusinessListActivity list = launch(BusinessListActivity.class, new Intent(context, BusinessListActivity.class));
        ListView listView = list.findViewById(R.id.listView_business);
        // The list has one header row above the businesses, so a full load means rows + 1 both in
        // the adapter and among laid-out children. For example, rows 4 waits for 5 of each.
        // Waiting on the child count as well makes sure the rows are actually drawn before names()
        // and the text lookups read them.
        waitUntil(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == rows + 1
                && listView.getChildCount() == rows + 1);
        return list;
    }

    /** The business names the list shows, in order. */
    private static List<String> names(Activity list) {
        // Reads the laid-out children, not the adapter, so only rows currently drawn are seen.
        ListView listView = list.findViewById(R.id.listView_business);
        List<String> names = new ArrayList<>();
        // Starts at child 1 to skip the header row that holds the count text, such as "4
        // businesses nearby".
        for (int i = 1; i < listView.getChildCount(); i++) {
            names.add(text(listView.getChildAt(i), R.id.textView_title));
        }
        return names;
    }

    /** Every visible text under the view. */
    private static String allText(View view) {
        StringBuilder sb = new StringBuilder();
        // A view that is not visible contributes nothing. The check runs before the recursion, so
        // a hidden group also hides all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Each text ends with a newline, so a row with one label reads as that label plus
            // "\n", as the offers row check expects.
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(allText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** Taps the list row at the position, as a finger would. */
    private static void tapRow(ListView listView, int position) {
        // ListView children are indexed from the first visible row, so the child is looked up at
        // position minus getFirstVisiblePosition. The item id comes from the adapter, so the click
        // listener gets the same position and id a real tap would give.
        listView.performItemClick(listView.getChildAt(position - listView.getFirstVisiblePosition()), position,
                listView.getAdapter().getItemId(position));
    }

    /** Runs a picker the screen started for a result, taps its row and hands its answer back. */
    private void pick(Activity caller, Class<? extends Activity> picker, int row, boolean done) {
        // Checks that the caller's last started intent targets the expected picker before
        // launching the picker with it, so the picker sees the extras the caller set.
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(picker.getName(), started.getComponent().getClassName());
        Activity activity = launch(picker, started);
        tapRow(activity.findViewById(R.id.listView), row);
        // Pickers that take several choices need Done from the action bar, while the others finish
        // on the tap. The isFinishing check below fails if the wrong mode is passed. In these
        // tests only the category picker is run with done set.
        if (done) {
            shadowOf(activity).clickMenuItem(R.id.action_done);
        }
        assertTrue(activity.isFinishing());
        // Hands the picker's result to the caller's onActivityResult, matched through the intent
        // the caller started.
        shadowOf(caller).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    private JsonObject business(String id) {
        // The business record as the fake server holds it at this moment, so changes the app made
        // through requests are visible.
        return server.state.find("businesses", id);
    }

    private boolean follows(String businessId, String accountId) {
        // True when the account id appears as a string primitive in the business's followedBy
        // array.
        return business(businessId).getAsJsonArray("followedBy").contains(new JsonPrimitive(accountId));
    }

    /** Opens a business from the directory row, as a member taps it (above the list in its task). */
    private BusinessDetailsActivity openFromList(BusinessListActivity list, int row) {
        // Tapping the row must start the details screen. The test then launches it from that same
        // intent, so it gets whatever extras the row put in.
        tapRow(list.findViewById(R.id.listView_business), row);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(BusinessDetailsActivity.class.getName(), started.getComponent().getClassName());
        BusinessDetailsActivity details = launch(BusinessDetailsActivity.class, started);
        // Marks the details screen as not the root of its task, so it runs as a screen opened over
        // the list rather than as the first screen of a task.
        shadowOf(details).setIsTaskRoot(false);
        return details;
    }

    private String lastClick() {
        // Looks only at the newest businessTracking record. It returns null before any tap is
        // recorded, and the waits in the contact tests compare against that until the app's
        // request lands.
        int n = server.state.list("businessTracking").size();
        if (n == 0) {
            return null;
        }
        JsonObject click = server.state.list("businessTracking").get(n - 1).getAsJsonObject();
        // Joins businessId, businessName, clickOn, clickFrom and accountId with "|". For example,
        // an email tap on the plumber gives "b1|Wattle Street
        // Plumbing|email|business_details|101", so one string compare checks every field.
        return click.get("businessId").getAsString() + "|" + click.get("businessName").getAsString() + "|"
                + click.get("clickOn").getAsString() + "|" + click.get("clickFrom").getAsString() + "|"
                + click.get("accountId").getAsString();
    }

    /** Taps the business page's "Offers & updates" row and waits for that many posts to be listed. */
    private ListView offersFromProfile(BusinessDetailsActivity details, int posts) {
        // The row may not be laid out until the profile content is shown, and the height check
        // below would fail before then.
        waitUntil(() -> details.findViewById(R.id.scrollView_content).getVisibility() == View.VISIBLE);
        View row = details.findViewById(R.id.linearLayout_business_offer);
        assertTrue(row.isShown() && row.getHeight() > 0);
        // The row's only visible text is its label, ending in the newline that allText adds.
        assertEquals(context.getString(R.string.label_offers_updates) + "\n", allText(row));
        row.performClick();
        Intent started = shadowOf(details).getNextStartedActivity();
        // Launched from the intent the row started, so the posts screen gets the extras the
        // profile set.
        ListView postList = launch(OfferUpdatesActivity.class, started).findViewById(R.id.listView_offer_updates);
        // Waits for exactly that many laid-out post rows.
        waitUntil(() -> postList.getAdapter() != null && postList.getChildCount() == posts);
        return postList;
    }

    @Test
    public void browseAndFilterTheDirectory() {
        signIn("alice@example.com", "secret1");
        // Four businesses in all, listed as two lookup pages plus the header row.
        BusinessListActivity list = openDirectory(4);

        // Alice's suburb and its nearby suburb, the second page loaded as the list reached its end
        ListView listView = list.findViewById(R.id.listView_business);
        assertEquals("4 businesses nearby", text(listView.getChildAt(0), R.id.textView_title));
        assertEquals(java.util.Arrays.asList("Wattle Street Plumbing", "Riverside Bakery", "Spark Electrical", "Corner Cafe"), names(list));
        // Row 1 is the first business. Its info line shows the category, and its offer strip shows
        // the count of valid offers.
        assertEquals("Trades", text(listView.getChildAt(1), R.id.textView_info));
        assertEquals("1 offer", text(listView.getChildAt(1), R.id.textView_offer));
        // The second business has no offers, so its offer strip is gone.
        assertEquals(View.GONE, listView.getChildAt(2).findViewById(R.id.linearLayout_offer).getVisibility());
        // Counts the exact request strings the fake server logged, so a third page load or a
        // repeated request would fail this.
        assertEquals(2, server.requests.stream().filter("GET /business/lookup"::equals).count());

        // filter: Trades, servicing the area, sorted by name
        shadowOf(list).clickMenuItem(R.id.action_filter);
        // The filter's start intent is kept so the filter's result can later be routed back to the
        // list.
        Intent filterIntent = shadowOf(list).getNextStartedActivity();
        BusinessFilterActivity filter = launch(BusinessFilterActivity.class, filterIntent);
        // Defaults before any choice: every category, and both local suburbs counted.
        assertEquals("All categories", text(filter.getWindow().getDecorView(), R.id.textView_category));
        assertEquals("All 2 local suburbs", text(filter.getWindow().getDecorView(), R.id.textView_location));
        filter.findViewById(R.id.linearLayout_category).performClick();
        // Category row 1 is Trades, as the assertion below confirms; this picker needs Done.
        pick(filter, FilterBusinessCategoryActivity.class, 1, true);
        filter.findViewById(R.id.linearLayout_sort_by).performClick();
        // Sort row 1 is name A to Z; this picker finishes on the tap.
        pick(filter, FilterBusinessSortByActivity.class, 1, false);
        assertEquals("Trades", text(filter.getWindow().getDecorView(), R.id.textView_category));
        assertEquals("Name (A to Z)", text(filter.getWindow().getDecorView(), R.id.textView_sort_by));

        // View results finishes the filter with its choices. The list only sees them once
        // receiveResult delivers them.
        filter.findViewById(R.id.textView_view_results).performClick();
        shadowOf(list).receiveResult(filterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        // Sorted by name, Spark comes before Wattle. The header then counts the matches against
        // the unfiltered total, 2 of 4.
        waitUntil(() -> names(list).equals(java.util.Arrays.asList("Spark Electrical", "Wattle Street Plumbing")));
        assertEquals("2 of 4 businesses found", text(listView.getChildAt(0), R.id.textView_title));

        // the same filter again, with one more choice: only those located in the area
        shadowOf(list).clickMenuItem(R.id.action_filter);
        filterIntent = shadowOf(list).getNextStartedActivity();
        filter = launch(BusinessFilterActivity.class, filterIntent);
        assertEquals("Trades", text(filter.getWindow().getDecorView(), R.id.textView_category));
        // the category picker opens on Trades; Done with no tap keeps it, by name too
        filter.findViewById(R.id.linearLayout_category).performClick();
        // Launched by hand rather than through pick, because no row is tapped here.
        Activity categories = launch(FilterBusinessCategoryActivity.class, shadowOf(filter).getNextStartedActivity());
        shadowOf(categories).clickMenuItem(R.id.action_done);
        // The result carries the chosen category's name even when Done is pressed without a tap.
        assertEquals("Trades", shadowOf(categories).getResultIntent().getStringExtra("param_category_name"));
        filter.findViewById(R.id.linearLayout_location_type).performClick();
        // Location type row 1 narrows the list to businesses located in the area, dropping any
        // that only service it. That leaves just the plumber.
        pick(filter, FilterBusinessLocationTypeActivity.class, 1, false);
        assertEquals("Located in the area", text(filter.getWindow().getDecorView(), R.id.textView_location_type));
        filter.findViewById(R.id.textView_view_results).performClick();
        shadowOf(list).receiveResult(filterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        waitUntil(() -> names(list).equals(java.util.Collections.singletonList("Wattle Street Plumbing")));
        assertEquals("1 of 4 businesses found", text(listView.getChildAt(0), R.id.textView_title));
    }

    // A suburb alone, and a filter nothing matches
    @Test
    public void aSuburbFilterAndAnEmptyResult() {
        signIn("alice@example.com", "secret1");
        BusinessListActivity list = openDirectory(4);

        shadowOf(list).clickMenuItem(R.id.action_filter);
        Intent filterIntent = shadowOf(list).getNextStartedActivity();
        BusinessFilterActivity filter = launch(BusinessFilterActivity.class, filterIntent);
        filter.findViewById(R.id.linearLayout_location).performClick();
        // Location row 2 is Riverside; this picker finishes on the tap.
        pick(filter, FilterBusinessLocationActivity.class, 2, false);
        assertEquals("Riverside", text(filter.getWindow().getDecorView(), R.id.textView_location));
        filter.findViewById(R.id.textView_view_results).performClick();
        shadowOf(list).receiveResult(filterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        // the bakery is in Riverside; the electrician serves it from Hillcrest
        waitUntil(() -> names(list).equals(java.util.Arrays.asList("Riverside Bakery", "Spark Electrical")));

        // Riverside and Health: nothing; the count is the message
        shadowOf(list).clickMenuItem(R.id.action_filter);
        filterIntent = shadowOf(list).getNextStartedActivity();
        filter = launch(BusinessFilterActivity.class, filterIntent);
        filter.findViewById(R.id.linearLayout_category).performClick();
        // Category row 3 is added to the Riverside choice, which the filter screen still holds.
        pick(filter, FilterBusinessCategoryActivity.class, 3, true);
        filter.findViewById(R.id.textView_view_results).performClick();
        shadowOf(list).receiveResult(filterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        TextView error = list.findViewById(R.id.textView_error);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        // With no match the list is hidden and the count moves to the error view. The total shown
        // here is 2, not the 4 of the unfiltered list.
        assertEquals("0 of 2 businesses found", error.getText().toString());
        assertEquals(View.GONE, list.findViewById(R.id.swipeRefreshLayout_business).getVisibility());
    }

    @Test
    public void viewAndFollowABusiness() {
        signIn("alice@example.com", "secret1");
        BusinessListActivity list = openDirectory(4);
        // Row 1 is the first business, the plumber.
        BusinessDetailsActivity details = openFromList(list, 1);
        View root = details.getWindow().getDecorView();

        assertEquals("Wattle Street Plumbing", text(root, R.id.textView_name));
        // Category, subcategory and suburb are combined into one info line.
        assertEquals("Trades, Plumbing in Belverex Heights", text(root, R.id.textView_info));
        assertEquals("30 Wattle Street, Belverex Heights NSW 2000", text(root, R.id.textView_address));
        assertEquals("Hot water systems", text(root, R.id.textView_business_speciality));
        assertEquals("8:00am - 5:00pm", text(root, R.id.textView_open_hours_monday));
        assertEquals("Closed", text(root, R.id.textView_open_hours_sunday));
        assertEquals("Follow", text(root, R.id.textView_button_label_follow));

        // follow: the server keeps it, and the list row learns of it on the way back
        details.findViewById(R.id.linearLayout_button_follow).performClick();
        // The label changes only after the server has answered, so this wait also covers the
        // follow request.
        waitUntil(() -> text(root, R.id.textView_button_label_follow).equals("Following"));
        assertTrue(follows("b1", "101"));
        // Back finishes with RESULT_OK and a result intent, which the list uses to mark its
        // adapter item as followed.
        details.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        shadowOf(list).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        ListView listView = list.findViewById(R.id.listView_business);
        // Adapter position 1 is the first business; position 0 is the header.
        assertTrue(((BusinessItem) listView.getAdapter().getItem(1)).isFollowing());

        // a later visit shows it followed; unfollowing takes it back
        BusinessDetailsActivity again = openFromList(openDirectory(4), 1);
        View againRoot = again.getWindow().getDecorView();
        assertEquals("Following", text(againRoot, R.id.textView_button_label_follow));
        again.findViewById(R.id.linearLayout_button_follow).performClick();
        waitUntil(() -> text(againRoot, R.id.textView_button_label_follow).equals("Follow"));
        assertFalse(follows("b1", "101"));

        // the photos: more than ten, so "see all" opens the gallery
        TextView seeAll = again.findViewById(R.id.textView_see_all);
        // The gallery receives the photos as JSON text in an extra, checked by one image name
        // inside it.
        assertEquals(View.VISIBLE, seeAll.getVisibility());
        seeAll.performClick();
        Intent gallery = shadowOf(again).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertTrue(gallery.getStringExtra("param_item_json_data").contains("b1-12.png"));
    }

    // Call, mail, message and the site, each tap tracked
    @Test
    public void contactABusiness() {
        signIn("alice@example.com", "secret1");
        BusinessDetailsActivity details = openFromList(openDirectory(4), 1);
        // Every tracked tap in this test reads as "b1", this middle part, the tap target, then
        // business_details and account 101. Only the target varies.
        String from = "|Wattle Street Plumbing|";

        details.findViewById(R.id.linearLayout_button_contact).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Three contact choices: message at 0, email at 1 and call at 2, as the taps below
        // confirm.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(2);
        Intent call = shadowOf(details).getNextStartedActivity();
        // Dial rather than call, so the number opens in the dialer and no call is placed.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:0290001111", call.getDataString());
        // Tracking is sent after the tap, so the test waits for the newest record rather than
        // asserting at once.
        waitUntil(() -> ("b1" + from + "contact_no|business_details|101").equals(lastClick()));

        details.findViewById(R.id.linearLayout_button_contact).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent mail = shadowOf(details).getNextStartedActivity();
        // Email goes through a chooser, and the actual send intent is carried in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("hello@wattleplumbing.example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        waitUntil(() -> ("b1" + from + "email|business_details|101").equals(lastClick()));

        details.findViewById(R.id.linearLayout_button_contact).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent message = shadowOf(details).getNextStartedActivity();
        // The compose screen is addressed to the business by id, name and recipient type.
        assertEquals(WriteMessageActivity.class.getName(), message.getComponent().getClassName());
        assertEquals("b1", message.getStringExtra("paramRecipientId"));
        assertEquals("Wattle Street Plumbing", message.getStringExtra("paramRecipientName"));
        assertEquals("recipientBusinessId", message.getStringExtra("paramRecipientType"));
        waitUntil(() -> ("b1" + from + "message|business_details|101").equals(lastClick()));

        details.findViewById(R.id.linearLayout_website).performClick();
        Intent site = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://wattleplumbing.example.com", site.getDataString());
        waitUntil(() -> ("b1" + from + "website_url|business_details|101").equals(lastClick()));

        // no Facebook app on this phone: the page opens in the browser
        details.findViewById(R.id.linearLayout_facebook).performClick();
        // The view intent's data is the page address.
        assertEquals("https://facebook.example.com/wattleplumbing", shadowOf(details).getNextStartedActivity().getDataString());
        waitUntil(() -> ("b1" + from + "facebook_url|business_details|101").equals(lastClick()));
        // Five taps give exactly five tracking records, so none was lost or sent twice.
        assertEquals(5, server.state.list("businessTracking").size());
    }

    // A business without a phone offers no call; an unverified member can't message
    @Test
    public void contactChoicesAndAnUnverifiedMember() {
        signIn("bob@example.com", "secret2");
        // Row 2 is the bakery.
        BusinessDetailsActivity details = openFromList(openDirectory(4), 2);
        assertEquals("Riverside Bakery", text(details.getWindow().getDecorView(), R.id.textView_name));
        // The bakery has no links section.
        assertEquals(View.GONE, details.findViewById(R.id.linearLayout_link).getVisibility());

        details.findViewById(R.id.linearLayout_button_contact).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // Item 0 is message here too, since only the call choice is absent.
        shadowOf(dialog).clickOnItem(0);
        // Nothing starts for this member; a second dialog appears in place of the compose screen.
        assertNull(shadowOf(details).getNextStartedActivity());
        AlertDialog unverified = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(unverified != dialog && unverified.isShowing());
        assertEquals(context.getString(R.string.unverified_message), shadowOf(unverified).getMessage().toString());
        // A refused message is not tracked.
        assertEquals(0, server.state.list("businessTracking").size());
    }

    // Opened by a link to a business that is gone; the server's message is shown
    @Test
    public void aBusinessThatIsGone() {
        signIn("alice@example.com", "secret1");
        // Opened by id only, with no business handed over, so the screen must fetch it.
        Intent intent = new Intent(context, BusinessDetailsActivity.class);
        intent.putExtra("param_item_id", "b9");
        BusinessDetailsActivity details = launch(BusinessDetailsActivity.class, intent);
        TextView error = details.findViewById(R.id.textView_error);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        // The text comes from the server's error answer.
        assertEquals("This business is no longer listed.", error.getText().toString());

        // by a link to one that is listed: loaded from the server; a subcategory the app has not
        // stored leaves the category line empty
        server.state.find("businesses", "b3").addProperty("subcategory", "bc99");
        // The same intent is reused; putExtra replaces the id under the same key.
        intent.putExtra("param_item_id", "b3");
        BusinessDetailsActivity found = launch(BusinessDetailsActivity.class, intent);
        waitUntil(() -> found.findViewById(R.id.scrollView_content).getVisibility() == View.VISIBLE);
        assertEquals("Spark Electrical", text(found.getWindow().getDecorView(), R.id.textView_name));
        // The whole info line is empty rather than partly filled when the subcategory cannot be
        // found.
        assertEquals("", text(found.getWindow().getDecorView(), R.id.textView_info));
        assertTrue(server.requests.contains("POST /business/b3"));
    }

    @Test
    public void readOffersAndUpdates() {
        signIn("alice@example.com", "secret1");
        BusinessListActivity list = openDirectory(4);

        // the row's offer count opens the valid offers only
        ListView listView = list.findViewById(R.id.listView_business);
        // The offer strip on the first business row.
        listView.getChildAt(1).findViewById(R.id.linearLayout_offer).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(OfferUpdatesActivity.class.getName(), started.getComponent().getClassName());
        OfferUpdatesActivity offers = launch(OfferUpdatesActivity.class, started);
        ListView offerList = offers.findViewById(R.id.listView_offer_updates);
        waitUntil(() -> offerList.getAdapter() != null && offerList.getChildCount() > 0);
        // Only one item is listed, although the business posted three in all.
        assertEquals(1, offerList.getAdapter().getCount());
        String shown = allText(offerList);
        assertTrue(shown, shown.contains("10% off hot water systems"));
        assertTrue(server.requests.contains("GET /business/b1/offers"));

        // the profile's "Offers & updates" row opens everything the business posted, newest first
        ListView allList = offersFromProfile(openFromList(list, 1), 3);
        String allShown = allText(allList);
        // Order is checked by each title's index in the joined text: the van update, then the
        // offer, then the drain check.
        assertTrue(allShown, allShown.indexOf("New van on the road") < allShown.indexOf("10% off hot water systems"));
        assertTrue(allShown, allShown.indexOf("10% off hot water systems") < allShown.indexOf("Free drain check"));
        assertTrue(server.requests.contains("GET /feed/business/b1"));

        // a business without a logo of its own
        Intent bakery = new Intent(context, BusinessDetailsActivity.class);
        bakery.putExtra("param_item_id", "b2");
        // Opened by id with no list row, as a link would open it; its single post still shows.
        String bakeryShown = allText(offersFromProfile(launch(BusinessDetailsActivity.class, bakery), 1));
        assertTrue(bakeryShown, bakeryShown.contains("Hot cross buns are back"));

        // a business that has posted nothing
        Intent none = new Intent(context, OfferUpdatesActivity.class);
        none.putExtra("param_item_id", "b4");
        OfferUpdatesActivity empty = launch(OfferUpdatesActivity.class, none);
        TextView error = empty.findViewById(R.id.textView_error);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        // The empty message comes from a string resource, not from the server.
        assertEquals(context.getString(R.string.label_business_not_posted_offers_updates), error.getText().toString());
    }
}
