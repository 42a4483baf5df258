/*
 * Exercises the events screens under Robolectric against the fake server. It covers paging and
 * filtering the list, the multi-level area picker, the member's own events, saving and unsaving,
 * reporting, the feed carousel and the error messages. Pickers return results, which the test
 * routes with receiveResult. The filter and area screens instead start their parent screen again
 * with a param_intent_type extra saying what changed, and the test delivers that through
 * ActivityController.newIntent. Tests that need this path or lifecycle calls build the activity
 * with Robolectric.buildActivity, so the controller stays at hand. Server changes are read back
 * from server.state and from the logged request strings.
 */
package au.com.belverex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

import au.com.belverex.ui.EventDetailsActivity;
import au.com.belverex.ui.EventsActivity;
import au.com.belverex.ui.EventsFilterActivity;
import au.com.belverex.ui.FilterEventsCategoriesActivity;
import au.com.belverex.ui.FilterEventsCitiesAndRegionsActivity;
import au.com.belverex.ui.FilterEventsLocationActivity;
import au.com.belverex.ui.FilterEventsOtherAreasListActivity;
import au.com.belverex.ui.FilterEventsSelectOtherAreaActivity;
import au.com.belverex.ui.FilterEventsTimeActivity;
import au.com.belverex.ui.GABaseFragment;
import au.com.belverex.ui.MyEventsActivity;
import au.com.belverex.ui.ReportItemReasonActivity;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Events: browse and filter, my events, event details with save,
 * unsave and report, and the feed's events carousel.
 */
public class EventsTest extends AppTestBase {

    // The list pages, and the time and category filters come back through onNewIntent.
    @Test
    public void browseAndFilterEvents() {
        signIn("alice@example.com", "secret1");
        // Built through a controller so the test can later pass it a new intent and run pause,
        // stop and destroy.
        ActivityController<EventsActivity> events = Robolectric.buildActivity(EventsActivity.class, new Intent(context, EventsActivity.class)).setup();
        ListView list = events.get().findViewById(R.id.listView1);
        waitUntil(() -> rows(list) == 5);
        // Row 0's header holds the total over all pages, 8, although only 5 events are loaded yet.
        assertEquals("8 events found", rowText(list, 0, R.id.textHeaderTime));
        assertEquals("Coffee morning", rowText(list, 0, R.id.textTitle));

        // Scrolling to the end loads the next page from the answer's "next".
        list.setSelection(4);
        waitUntil(() -> rows(list) == 8);
        assertTrue(server.requests.contains("GET /events/upcoming"));
        assertEquals("Neighbourhood barbecue", rowText(list, 7, R.id.textTitle));

        shadowOf(events.get()).clickMenuItem(R.id.action_events_filter);
        Intent filterIntent = nextStarted();
        ActivityController<EventsFilterActivity> filter = Robolectric.buildActivity(EventsFilterActivity.class, filterIntent).setup();
        // Default location: the member's suburb plus its one nearby suburb.
        assertEquals("Belverex Heights and 1 nearby suburbs", text(filter.get().getWindow().getDecorView(), R.id.locationSelectedText));

        // Time: Today.
        filter.get().findViewById(R.id.timeLayout).performClick();
        Intent timeIntent = nextStarted();
        FilterEventsTimeActivity time = launch(FilterEventsTimeActivity.class, timeIntent);
        ListView timeList = time.findViewById(R.id.listView);
        // performItemClick with a null view still calls the item listener. Position 0 is Today,
        // and the tap alone finishes the picker with RESULT_OK.
        timeList.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(time).getResultCode());
        shadowOf(filter.get()).receiveResult(timeIntent, Activity.RESULT_OK, shadowOf(time).getResultIntent());
        assertEquals("Today", text(filter.get().getWindow().getDecorView(), R.id.timeSelectedText));

        // Categories: Community.
        filter.get().findViewById(R.id.categoriesLayout).performClick();
        Intent categoriesIntent = nextStarted();
        FilterEventsCategoriesActivity categories = launch(FilterEventsCategoriesActivity.class, categoriesIntent);
        ListView categoryList = categories.findViewById(R.id.listView);
        // Position 1 is Community; this picker takes several choices and needs Done.
        assertEquals("Community", ((au.com.belverex.api.data.EventCategoryData) categoryList.getAdapter().getItem(1)).getName());
        categoryList.performItemClick(null, 1, 1);
        shadowOf(categories).clickMenuItem(R.id.action_done);
        shadowOf(filter.get()).receiveResult(categoriesIntent, Activity.RESULT_OK, shadowOf(categories).getResultIntent());

        filter.get().findViewById(R.id.textView_view_results).performClick();
        Intent results = nextStarted();
        // The filter does not return a result. It starts the events screen with param_intent_type
        // set to REQUEST_CODE_FILTER and finishes.
        assertEquals(AppConstants.REQUEST_CODE_FILTER, results.getIntExtra("param_intent_type", 0));
        assertTrue(filter.get().isFinishing());
        // Delivered to the existing events screen through onNewIntent, which reloads the list with
        // the filters.
        events.newIntent(results);
        // Waits for both the single row and the new header, since the old page can still be in the
        // adapter while the reload runs.
        waitUntil(() -> rows(list) == 1 && "1 event found".equals(rowText(list, 0, R.id.textHeaderTime)));
        assertEquals("Coffee morning", rowText(list, 0, R.id.textTitle));

        // Closed, the list no longer takes event updates.
        Object adapter = list.getAdapter();
        events.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(adapter));
    }

    // Location by city, city region and suburb, handed back through onNewIntent.
    @Test
    public void filterEventsByOtherArea() {
        signIn("alice@example.com", "secret1");
        ActivityController<EventsActivity> events = Robolectric.buildActivity(EventsActivity.class, new Intent(context, EventsActivity.class)).setup();
        ListView list = events.get().findViewById(R.id.listView1);
        waitUntil(() -> rows(list) == 5);
        shadowOf(events.get()).clickMenuItem(R.id.action_events_filter);
        ActivityController<EventsFilterActivity> filter = Robolectric.buildActivity(EventsFilterActivity.class, nextStarted()).setup();

        filter.get().findViewById(R.id.locationLayout).performClick();
        FilterEventsLocationActivity location = launch(FilterEventsLocationActivity.class, nextStarted());
        location.findViewById(R.id.cityOrRegionLayout).performClick();
        FilterEventsCitiesAndRegionsActivity cities = launch(FilterEventsCitiesAndRegionsActivity.class, nextStarted());
        ViewPager citiesPager = cities.findViewById(R.id.citiesPager);
        // The pager's first page opens the area screen for that city, whose name is passed in
        // upper case.
        citiesPager.getChildAt(0).performClick();
        Intent areaIntent = nextStarted();
        assertEquals("SYDNEY", areaIntent.getStringExtra("param_item_name"));
        FilterEventsSelectOtherAreaActivity area = launch(FilterEventsSelectOtherAreaActivity.class, areaIntent);

        // City -> its regions (POST /events-get-cities).
        area.findViewById(R.id.addLevelLayout).performClick();
        Intent regionsIntent = nextStarted();
        FilterEventsOtherAreasListActivity regions = launch(FilterEventsOtherAreasListActivity.class, regionsIntent);
        ListView regionList = regions.findViewById(R.id.listView);
        // The city has two regions, and position 1 is picked.
        waitUntil(() -> regionList.getAdapter() != null && regionList.getAdapter().getCount() == 2);
        regionList.performItemClick(null, 1, 1);
        // Region and suburb pickers return their results to the area screen, not to the filter.
        shadowOf(area).receiveResult(regionsIntent, Activity.RESULT_OK, shadowOf(regions).getResultIntent());
        assertEquals("Northern Suburbs", text(area.getWindow().getDecorView(), R.id.regionNameText));

        // Region -> its suburbs (GET /suburb/get-suburbs-by-region).
        area.findViewById(R.id.addLevelLayout).performClick();
        Intent suburbsIntent = nextStarted();
        FilterEventsOtherAreasListActivity suburbs = launch(FilterEventsOtherAreasListActivity.class, suburbsIntent);
        ListView suburbList = suburbs.findViewById(R.id.listView);
        waitUntil(() -> suburbList.getAdapter() != null && suburbList.getAdapter().getCount() == 1);
        suburbList.performItemClick(null, 0, 0);
        shadowOf(area).receiveResult(suburbsIntent, Activity.RESULT_OK, shadowOf(suburbs).getResultIntent());
        assertEquals("Hillcrest", text(area.getWindow().getDecorView(), R.id.suburbNameText));

        // Done on the area screen starts the filter again with REQUEST_CODE_LOCATION, which
        // reaches it through newIntent.
        shadowOf(area).clickMenuItem(R.id.action_done);
        Intent back = nextStarted();
        assertEquals(AppConstants.REQUEST_CODE_LOCATION, back.getIntExtra("param_intent_type", 0));
        filter.newIntent(back);
        // The location is named after the most specific level picked, the suburb.
        assertEquals("Hillcrest", text(filter.get().getWindow().getDecorView(), R.id.locationSelectedText));

        filter.get().findViewById(R.id.textView_view_results).performClick();
        // The filter hands its choices to the events list in the same way, through a new intent.
        events.newIntent(nextStarted());
        waitUntil(() -> rows(list) == 1 && "1 event found".equals(rowText(list, 0, R.id.textHeaderTime)));
        assertEquals("Hillcrest night market", rowText(list, 0, R.id.textTitle));
        assertTrue(server.requests.contains("POST /events-get-cities"));
        assertTrue(server.requests.contains("GET /suburb/get-suburbs-by-region"));
    }

    // My events (created by me or saved), from the events screen's action bar.
    @Test
    public void myEvents() {
        signIn("alice@example.com", "secret1");
        EventsActivity events = launch(EventsActivity.class, new Intent(context, EventsActivity.class));
        shadowOf(events).clickMenuItem(R.id.action_my_events);
        Intent intent = nextStarted();
        // The my events screen is started with the close extra set to true.
        assertTrue(intent.getBooleanExtra("close", false));
        MyEventsActivity mine = launch(MyEventsActivity.class, intent);
        ListView list = mine.findViewById(R.id.listView1);
        waitUntil(() -> rows(list) == 2);
        // One she created (not saved), one she saved.
        assertEquals("Wattle Street party", rowText(list, 0, R.id.textTitle));
        // An event she created but has not saved shows the save button; a saved one shows the
        // saved marker instead.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.saveEventButton).getVisibility());
        assertEquals("Library book swap", rowText(list, 1, R.id.textTitle));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.eventSavedButton).getVisibility());
        assertTrue(server.requests.contains("POST /events/my-events"));
    }

    // Save from the list, open the details (map marker), unsave there, and the list row
    // follows when the details hand the event back.
    @Test
    public void viewSaveAndUnsaveEvent() {
        signIn("alice@example.com", "secret1");
        ActivityController<EventsActivity> events = Robolectric.buildActivity(EventsActivity.class, new Intent(context, EventsActivity.class)).setup();
        ListView list = events.get().findViewById(R.id.listView1);
        waitUntil(() -> rows(list) == 5);
        assertEquals("Wattle Street party", rowText(list, 1, R.id.textTitle));

        // Saving from the row records the member as going on the server.
        row(list, 1).findViewById(R.id.saveEventButton).performClick();
        waitUntil(() -> row(list, 1).findViewById(R.id.eventSavedButton).getVisibility() == View.VISIBLE);
        assertEquals("going", attendeeStatus("ev1", "101"));

        // Taps row 1 with item id 0. The details intent is kept so the result can be routed back
        // to the list.
        list.performItemClick(row(list, 1), 1, 0);
        Intent detailsIntent = nextStarted();
        EventDetailsActivity details = launch(EventDetailsActivity.class, detailsIntent);
        waitUntil(() -> "Wattle Street party".equals(text(details.getWindow().getDecorView(), R.id.subtitle_image_textview)));
        View root = details.getWindow().getDecorView();
        // Handed over from the row: the event is shown (visible up to the window), with no spinner.
        for (int id : new int[]{R.id.subtitle_image_textview, R.id.event_address_text, R.id.buttonGoing}) {
            assertTrue(root.findViewById(id).isShown());
        }
        assertFalse(root.findViewById(R.id.progressBar).isShown());
        assertEquals("12 Wattle Street, Belverex Heights NSW 2000", text(root, R.id.event_address_text));
        ((android.widget.TabHost) root.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        assertTrue(root.findViewById(R.id.more_detail_content).isShown());
        assertEquals("Bring a plate and meet the neighbours on Wattle Street.", text(root, R.id.more_detail_content));
        assertEquals("Saved", text(root, R.id.buttonGoing));
        assertEquals("Join 1 other", text(root, R.id.join_others));
        // The map comes through getMapAsync, whose callback runs when the main looper idles.
        com.google.android.gms.maps.GoogleMap map = mapOf(details);
        assertEquals(1, map.getMarkers().size());
        // The single marker sits at the event's latitude, within 1e-6.
        assertEquals(-33.8688, map.getMarkers().get(0).getPosition().latitude, 1e-6);

        root.findViewById(R.id.buttonNotGoing).performClick();
        waitUntil(() -> "Save event".equals(text(root, R.id.buttonGoing)));
        // Unsaving removes the attendee record entirely, so the status lookup returns null.
        assertEquals(null, attendeeStatus("ev1", "101"));
        // Saving and unsaving again checks that the button toggles both ways more than once.
        root.findViewById(R.id.buttonGoing).performClick();
        waitUntil(() -> "Saved".equals(text(root, R.id.buttonGoing)));
        assertEquals("going", attendeeStatus("ev1", "101"));
        root.findViewById(R.id.buttonNotGoing).performClick();
        waitUntil(() -> "Save event".equals(text(root, R.id.buttonGoing)));

        // Back finishes with the event in its last, unsaved state, which the list row then takes
        // on.
        details.onBackPressed();
        shadowOf(events.get()).receiveResult(detailsIntent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        // Idling the main looper runs the list's posted update before the row is rebuilt.
        shadowOf(Looper.getMainLooper()).idle();
        // row() builds a fresh view from the adapter, so it shows the adapter's current data.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.saveEventButton).getVisibility());
    }

    // Report from the event's menu opens the report screen for the event.
    @Test
    public void reportEvent() {
        signIn("alice@example.com", "secret1");
        Intent intent = new Intent(context, EventDetailsActivity.class);
        intent.putExtra("param_event_id", "ev3");
        // Opened by event id only, so the screen loads the event from the server.
        EventDetailsActivity details = launch(EventDetailsActivity.class, intent);
        View root = details.getWindow().getDecorView();
        waitUntil(() -> "Riverside fun run".equals(text(root, R.id.subtitle_image_textview)));
        root.findViewById(R.id.imageView_menu).performClick();
        // The menu opens as a fragment, so the wait needs more than one fragment and a built view
        // holding the Report text.
        waitUntil(() -> ((FragmentActivity) details).getSupportFragmentManager().getFragments().size() > 1
                && findText(details, "Report event") != null);
        findText(details, "Report event").performClick();
        // Waits for the report screen to start rather than reading the next started intent at
        // once.
        Intent report = waitForStarted();
        assertEquals(ReportItemReasonActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("ev3", report.getStringExtra("param_item_id"));
        assertEquals("event", report.getStringExtra("param_item_type"));
    }

    // The feed's events carousel loads feed/events, and a card opens the event by slug.
    @Test
    public void eventsCarouselOpensEvent() throws Exception {
        signIn("alice@example.com", "secret1");
        EventsActivity host = launch(EventsActivity.class, new Intent(context, EventsActivity.class));
        // The events screen's first fragment is used as the fragment the carousel takes.
        GABaseFragment fragment = (GABaseFragment) host.getSupportFragmentManager().getFragments().get(0);
        ArrayAdapter<String> feed = new ArrayAdapter<>(host, android.R.layout.simple_list_item_1, new ArrayList<String>());
        // The adapter class is found by name and its first declared constructor is made
        // accessible, so the test can build it without a feed screen.
        Class<?> type = Class.forName("au.com.belverex.ui.adapters.FeedCarouselAdapter");
        Constructor<?> constructor = type.getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        // An empty feed adapter is passed, so the carousel row is tested on its own.
        Object carousel = constructor.newInstance(host, fragment, feed, null, "101", "s1", true);
        Method getCount = type.getDeclaredMethod("getCount", int.class);
        getCount.setAccessible(true);
        // Called only for its effect on where the carousel row goes; the return value is not used.
        getCount.invoke(carousel, 4); // four posts: the Events carousel follows at row 5
        Method getView = type.getDeclaredMethod("getView", android.view.LayoutInflater.class, ViewGroup.class, View.class, int.class);
        getView.setAccessible(true);
        ViewGroup parent = new android.widget.FrameLayout(host);
        // Position 5 asks for the carousel row, and the null convert view makes the adapter
        // inflate a new one.
        View row = (View) getView.invoke(carousel, host.getLayoutInflater(), parent, null, 5);
        // The row becomes visible once the feed events request has answered.
        waitUntil(() -> row.getVisibility() == View.VISIBLE);
        assertEquals("Events this week", text(row, R.id.textView_title));
        assertTrue(server.requests.contains("GET /feed/events"));

        ViewPager pager = row.findViewById(R.id.viewPager_carousel);
        // Eight pages, the same count as the full events list.
        assertEquals(8, pager.getAdapter().getCount());
        // Attach and lay the row out so the pager makes its pages, as the feed's list would.
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(row);
        pager.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // Laying out at 1000 by 400 makes the pager create its current page as child 0.
        pager.layout(0, 0, 1000, 400);
        View card = pager.getChildAt(0);
        assertEquals("Coffee morning", text(card, R.id.textView_title));
        assertEquals("Riverside, NSW", text(card, R.id.textView_area));
        // The card's click target is view_item, and it opens the details by slug rather than by
        // id.
        card.findViewById(R.id.view_item).performClick();
        Intent intent = nextStarted();
        assertEquals("coffee-morning", intent.getStringExtra("param_event_slug_key"));

        EventDetailsActivity details = launch(EventDetailsActivity.class, intent);
        waitUntil(() -> "Coffee morning".equals(text(details.getWindow().getDecorView(), R.id.subtitle_image_textview)));
        // A load by slug posts to the slug endpoint.
        assertTrue(server.requests.contains("POST /event/slug/coffee-morning"));
    }

    // Rules: a deep link with the save flag saves the event at once, also one with no end time or
    // description; a category cannot be unticked when it is the only one ticked.
    @Test
    public void saveFlagAndCategoryRules() {
        signIn("bob@example.com", "secret2");
        // Removing the duration and description on the server checks that the save still runs when
        // these fields are absent.
        server.state.find("events", "ev4").remove("durationHours");
        server.state.find("events", "ev4").remove("description");
        Intent intent = new Intent(context, EventDetailsActivity.class);
        intent.putExtra("param_event_slug_key", "park-cricket");
        // With the save flag set, the screen saves the event on load, with no tap.
        intent.putExtra("param_save_flag", true);
        EventDetailsActivity details = launch(EventDetailsActivity.class, intent);
        waitUntil(() -> "Saved".equals(text(details.getWindow().getDecorView(), R.id.buttonGoing)));
        assertEquals("going", attendeeStatus("ev4", "102"));

        Intent categoriesIntent = new Intent(context, FilterEventsCategoriesActivity.class);
        ArrayList<String> ids = new ArrayList<>();
        ids.add("e2");
        // The picker opens with e2 already ticked, and that id is Sport at position 3.
        categoriesIntent.putStringArrayListExtra("param_select_id_list", ids);
        FilterEventsCategoriesActivity categories = launch(FilterEventsCategoriesActivity.class, categoriesIntent);
        ListView list = categories.findViewById(R.id.listView);
        au.com.belverex.api.data.EventCategoryData sport = (au.com.belverex.api.data.EventCategoryData) list.getAdapter().getItem(3);
        assertEquals("Sport", sport.getName());
        assertTrue(sport.isSelected());
        // Tapping the only ticked category leaves it ticked.
        list.performItemClick(null, 3, 3);
        assertTrue(sport.isSelected());
        shadowOf(categories).clickMenuItem(R.id.action_done);
        // Done returns the same id list, so nothing was unticked.
        assertEquals(ids, shadowOf(categories).getResultIntent().getStringArrayListExtra("param_select_id_list"));
    }

    // Errors: the server's message is shown when a save fails or the event is gone; an area with
    // no regions says so.
    @Test
    public void errorsAreShown() {
        signIn("alice@example.com", "secret1");
        Intent intent = new Intent(context, EventDetailsActivity.class);
        intent.putExtra("param_event_id", "ev2");
        EventDetailsActivity details = launch(EventDetailsActivity.class, intent);
        View root = details.getWindow().getDecorView();
        waitUntil(() -> "Heights farmers market".equals(text(root, R.id.subtitle_image_textview)));
        // The event is removed on the server after it has loaded, so the next save fails.
        server.state.list("events").remove(server.state.find("events", "ev2"));
        root.findViewById(R.id.buttonGoing).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("This event no longer exists.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A failed save leaves the button unchanged.
        assertEquals("Save event", text(root, R.id.buttonGoing));

        // Clearing the last dialog lets the wait below see only a new one.
        ShadowAlertDialog.reset();
        // Reopened by the same id, now missing on the server, so the load error appears in a
        // dialog.
        intent.putExtra("param_event_id", "ev2");
        launch(EventDetailsActivity.class, intent);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("This event no longer exists.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Intent melbourne = new Intent(context, FilterEventsOtherAreasListActivity.class);
        melbourne.putExtra("param_item_id", "2");
        // A city id with type cityId asks for that city's regions; the server holds none for it.
        melbourne.putExtra("param_item_type", "cityId");
        FilterEventsOtherAreasListActivity areas = launch(FilterEventsOtherAreasListActivity.class, melbourne);
        waitUntil(() -> areas.findViewById(R.id.textView_no_content).getVisibility() == View.VISIBLE);
        assertEquals("No city regions are available.", text(areas.getWindow().getDecorView(), R.id.textView_no_content));
    }

    private static int rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // Returns 0 while the adapter is unset or the list is hidden, so count waits do not pass
        // early on a list that exists but is not shown. Otherwise it counts every adapter item,
        // laid out or not.
        return adapter == null || list.getVisibility() != View.VISIBLE ? 0 : adapter.getCount();
    }

    private static View row(ListView list, int position) {
        // Builds a new row view from the adapter with no convert view, so it works for positions
        // off screen and reflects the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(ListView list, int position, int id) {
        return text(row(list, position), id);
    }

    /** The status the server holds for the member at the event, or null when not attending. */
    private String attendeeStatus(String eventId, String accountId) {
        JsonObject event = server.state.find("events", eventId);
        // The first attendee record with the account id decides the status.
        for (JsonElement a : event.getAsJsonArray("attendees")) {
            if (a.getAsJsonObject().get("accountId").getAsString().equals(accountId)) {
                return a.getAsJsonObject().get("status").getAsString();
            }
        }
        return null;
    }

    private static com.google.android.gms.maps.GoogleMap mapOf(EventDetailsActivity details) {
        com.google.android.gms.maps.SupportMapFragment fragment = (com.google.android.gms.maps.SupportMapFragment)
                details.getSupportFragmentManager().findFragmentById(R.id.google_map);
        // A one-slot array lets the lambda store the map, because a lambda can only capture
        // effectively final locals.
        final com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        // The callback is posted, so idling the main looper runs it before map[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** A visible TextView with the text in any window of the activity (dialogs included). */
    private static TextView findText(FragmentActivity activity, String text) {
        // Only dialog fragments with a built view are searched; the activity's own layout is not.
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof android.support.v4.app.DialogFragment && f.getView() != null) {
                TextView found = findText(f.getView(), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static TextView findText(View view, String text) {
        // contentEquals compares the view's CharSequence with the string, so styled text with the
        // same characters also matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Searches depth first, and the first match in child order is returned.
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
