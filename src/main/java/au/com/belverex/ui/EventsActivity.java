/*
 * Hosts the events list in an EventsFragment and keeps the filter state that drives it:
 * categories, a three-level location, a time option and an optional month. The state arrives in
 * the launching intent, or in a later one through onNewIntent, under the same extra keys that
 * intentEventsFilterActivity writes when it opens the filter screen, so the values round-trip.
 * filterEvents turns the state into a filter code plus a location type and id, then reloads the
 * fragment. The side menu's Events entry first resets everything to defaults, while back and the
 * other menu entries lead to HomeActivity.
 */
package au.com.belverex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.CalendarMonth;
import au.com.belverex.type.EventFilterTime;
import au.com.belverex.type.TagItem;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;

import java.util.ArrayList;

public class EventsActivity extends BaseMenuActivity {

    // UI data
    private EventsFragment eventsFragment = null;

    // Task data
    private ArrayList<String> categoryIdList = null;
    /**
     * Parallel lists of selected category ids and their display names. Only the ids reach the
     * fragment; the names just travel back to the filter screen.
     */
    private ArrayList<String> categoryNameList = null;

    private String locationId = null;
    private String locationName = null;
    private String locationType = null;

    /**
     * Location is kept at three levels: item, region and suburb. getSelectedLocationId and
     * getSelectedLocationType pick the most specific non-empty level.
     */
    private String locationRegionId = null;
    private String locationRegionName = null;
    private String locationRegionType = null;

    private String locationSuburbId = null;
    private String locationSuburbName = null;
    private String locationSuburbType = null;

    /**
     * Only copied to and from the intent extra param_is; nothing here reads it otherwise.
     */
    private boolean locationIsAdvance = false;
    private boolean locationSuburbNearBy = true;  // "near by" is checked by default, the user's own suburb is used

    private EventFilterTime eventFilterTime = EventFilterTime.NEXT_30_DAYS;
    private CalendarMonth calendarMonth = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);
        initUIHandlers();
        setupDrawer();

        // Must run before initEventsFragment so the first load already sees the launching intent's
        // filter.
        intentFilterEvents();

        initEventsFragment();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int intentValue = bundle.getInt("param_intent_type");
                // Only intents whose type is AppConstants.REQUEST_CODE_FILTER apply a new filter;
                // all others are ignored.
                if (intentValue == AppConstants.REQUEST_CODE_FILTER) {
                    intentFilterEvents(intent);
                    // The fields are overwritten first, then the already created fragment is
                    // reloaded with them.
                    filterEvents();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.events, menu);
        boolean result = super.onCreateOptionsMenu(menu);
        super.configureActionBar(SideMenuItemsEnum.EVENTS);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.action_my_events:
                intentMyEventsActivity();
                return true;
            case R.id.action_events_filter:
                intentEventsFilterActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        if(!drawerClosed()) {
            // Back acts only when drawerClosed() returns false. As the task root, the activity
            // opens home instead of finishing, so the task is not ended.
            if (isTaskRoot()) {
                ActivityUtil.getInstance().startHomeActivity(this);
            } else {
                finish();
            }
        }
    }

    @Override
    protected void resumeLastOperation() {
        refreshData();
    }

    @Override
    protected void selectItem(SideMenuItemsEnum menuItem) {
        switch (menuItem) {
            case EVENTS:
                // Choosing Events again clears any filter and reloads with the defaults.
                resetFilterValues();
                filterEvents();
                break;
            case MY_EVENTS:
                intentMyEventsActivity();
                break;
            case HELP:
                showHelp();
                break;
            case LOGOUT:
                showLogoutDialog();
                break;
            default:
                // Any other entry returns to HomeActivity, passing along the entry's text.
                intentClose(menuItem.getText());
                break;
        }
    }

    private void intentFilterEvents() {
        intentFilterEvents(getIntent());
    }

    private void intentFilterEvents(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Missing keys read as null or false. A bundle without param_suburb_near_by
                // therefore sets near-by to false, unlike the field's default of true.
                categoryIdList = bundle.getStringArrayList("param_select_id_list");
                categoryNameList = bundle.getStringArrayList("param_select_option_list");

                locationIsAdvance = bundle.getBoolean("param_is");
                locationId = bundle.getString("param_item_id");
                locationType = bundle.getString("param_item_type");
                locationName = bundle.getString("param_item_name");

                locationRegionId = bundle.getString("param_region_id");
                locationRegionType = bundle.getString("param_region_type");
                locationRegionName = bundle.getString("param_region_name");

                locationSuburbId = bundle.getString("param_suburb_id");
                locationSuburbType = bundle.getString("param_suburb_type");
                locationSuburbName = bundle.getString("param_suburb_name");
                locationSuburbNearBy = bundle.getBoolean("param_suburb_near_by");

                String optionCode = bundle.getString("param_select_option");
                String monthId = bundle.getString("param_month");

                // Both raw strings may be null when the extras lack them; the enum lookups receive
                // them as they are.
                eventFilterTime = EventFilterTime.getType(optionCode);
                calendarMonth = CalendarMonth.getType(monthId);
            }
        }
    }

    private void filterEvents() {
        String filter;

        // A month id replaces the time code only for SPECIFIC_MONTH with a month set.
        // SPECIFIC_MONTH without a month falls back to its own filter code.
        if (eventFilterTime == EventFilterTime.SPECIFIC_MONTH && calendarMonth != null) {
            filter = calendarMonth.getId();
        } else {
            filter = eventFilterTime.getFilterCode();
        }

        String locationType = getSelectedLocationType();
        String locationId = getSelectedLocationId();

        // Unlike the first load in initEventsFragment, this one also passes the location and the
        // near-by flag.
        eventsFragment.load(EventsFragment.EventSelectionType.FILTERED_EVENTS, filter, locationType, locationId, categoryIdList, locationSuburbNearBy);
    }

    /**
     * Init fragment
     */

    private void initEventsFragment() {
        String filter;
        // Same filter choice as in filterEvents; the two must stay in step.
        if (eventFilterTime == EventFilterTime.SPECIFIC_MONTH && calendarMonth != null) {
            filter = calendarMonth.getId();
        } else {
            filter = eventFilterTime.getFilterCode();
        }
        EventsFragment.EventSelectionType eventSelectionType = EventsFragment.EventSelectionType.FILTERED_EVENTS;
        // showFragment's result is cast, so for TagItem.Events it must be an EventsFragment.
        eventsFragment = (EventsFragment) showFragment(R.id.frameLayout_container, TagItem.Events, null);

        // Only the selection type, categories and filter are set here; location is applied once
        // filterEvents runs.
        eventsFragment.setEventFilter(eventSelectionType, categoryIdList, filter);

        showHomeActionBar();
    }

    private void showHomeActionBar() {
        setTitle("Events");
        showActionDrawer();
        showCounter();
        enableDrawerSwipeMode(true);
    }

    /**
     * Information Operations
     */

    private void refreshData() {

        if(eventsFragment != null) {
            eventsFragment.refreshData();
        }

    }

    /**
     * Intent Operations
     */


    private void intentClose(String selectedItemName) {
        Bundle bundle = new Bundle();
        bundle.putString("ItemSelected", selectedItemName);
        Intent intent = new Intent(this, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK removes the current task's activities, so HomeActivity starts
        // as the task's sole activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    private void intentMyEventsActivity() {
        sendEvent(R.string.GA_ACTION_MY_EVENTS_TAPPED);

        Intent intent = new Intent(this, MyEventsActivity.class);
        intent.putExtra("close", true);
        startActivity(intent);
    }

    private void intentEventsFilterActivity() {
        sendEvent(R.string.GA_ACTION_EVENTS_FILTER_TAPPED);

        Intent intent = new Intent(this, EventsFilterActivity.class);

        // These are the same keys that intentFilterEvents reads, so the filter screen opens on the
        // current state.
        intent.putStringArrayListExtra("param_select_id_list", categoryIdList);
        intent.putStringArrayListExtra("param_select_option_list", categoryNameList);

        intent.putExtra("param_is", locationIsAdvance);
        intent.putExtra("param_item_id", locationId);
        intent.putExtra("param_item_type", locationType);
        intent.putExtra("param_item_name", locationName);

        intent.putExtra("param_region_id", locationRegionId);
        intent.putExtra("param_region_type", locationRegionType);
        intent.putExtra("param_region_name", locationRegionName);

        intent.putExtra("param_suburb_id", locationSuburbId);
        intent.putExtra("param_suburb_type", locationSuburbType);
        intent.putExtra("param_suburb_name", locationSuburbName);
        intent.putExtra("param_suburb_near_by", locationSuburbNearBy);

        // The time code is sent even for SPECIFIC_MONTH. The month goes separately and is null
        // when none is chosen.
        String eventOptionFilter = eventFilterTime.getFilterCode();
        String eventMonthFilter = (calendarMonth != null) ? calendarMonth.getId() : null;

        intent.putExtra("param_select_option", eventOptionFilter);
        intent.putExtra("param_month", eventMonthFilter);
        startActivity(intent);
    }

    private void resetFilterValues() {

        // Mirrors the field initialisers, including near-by set to true.
        categoryIdList = null;
        categoryNameList = null;

        locationId = null;
        locationName = null;
        locationType = null;

        locationRegionId = null;
        locationRegionName = null;
        locationRegionType = null;

        locationSuburbId = null;
        locationSuburbName = null;
        locationSuburbType = null;

        locationIsAdvance = false;
        locationSuburbNearBy = true;
        eventFilterTime = EventFilterTime.NEXT_30_DAYS;
        calendarMonth = null;
    }

    /**
     * Analytics Operations
     */

    private void sendEvent(int action) {
        String screen = getString(R.string.GA_SCREEN_EVENTS);
        GAManager.getInstance().sendEvent(this, R.string.GA_CATEGORY_EVENTS_FILTERING, action, 0, screen);
    }

    private String getSelectedLocationId() {
        String result;

        // Precedence: near-by uses the account's suburb, then the chosen suburb, then the region,
        // and finally the item id. Example: with near-by off, an empty suburb id and a set region
        // id, the result is the region id.
        if (locationSuburbNearBy) {
            result = Preferences.getUserAccount(this).getSuburbId();
        } else if (!ObjectUtil.isNullOrEmpty(locationSuburbId)) {
            result = locationSuburbId;
        } else if (!ObjectUtil.isNullOrEmpty(locationRegionId)) {
            result = locationRegionId;
        } else {
            result = locationId;
        }

        return result;
    }

    private String getSelectedLocationType() {
        String result;

        // Must follow the same order as getSelectedLocationId so that the type matches the id.
        // Near-by pairs "suburbId" with the account's suburb.
        if (locationSuburbNearBy) {
            result = "suburbId";
        } else if (!ObjectUtil.isNullOrEmpty(locationSuburbType)) {
            result = locationSuburbType;
        } else if (!ObjectUtil.isNullOrEmpty(locationRegionType)) {
            result = locationRegionType;
        } else {
            result = locationType;
        }

        return result;
    }
}
