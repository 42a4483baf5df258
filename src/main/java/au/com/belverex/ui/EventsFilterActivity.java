/*
 * Collects an events filter made of categories, a location and a time window, shows the current
 * choices, and hands them on to the events list. onCreate reads the starting values from the
 * launching intent through the same three on...Intent handlers that later apply results from the
 * category, location and time pickers. Each handler resets its part of the state and rebuilds its
 * label from the incoming extras. Each picker is started with the current values as extras. The
 * results button copies every field into an intent for EventsActivity under the same extra keys.
 * onNewIntent can also replace the location.
 */
package au.com.belverex.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.CalendarMonth;
import au.com.belverex.type.EventFilterTime;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;

import java.util.ArrayList;

public class EventsFilterActivity extends GABaseActivity {

    private TextView allCategoriesText;
    private TextView locationSelectedText;
    private TextView timeSelectedText;
    private LinearLayout categoriesListLayout;
    /**
     * Parallel lists from the category picker. The ids are sent on to the picker and the results
     * screen; the names are only displayed. Both are null when the last intent carried no such
     * extras.
     */
    private ArrayList<String> categoryIdList = null;
    private ArrayList<String> categoryNameList = null;
    /**
     * Three location levels, each an id, a type and a name: the selected item, a region and a
     * suburb. onLocationIntent keeps them only if at least one level is complete, and setLocation
     * shows the most specific named level.
     */
    private String locationId = null;
    private String locationName = null;
    private String locationType = null;
    private String locationRegionId = null;
    private String locationRegionName = null;
    private String locationRegionType = null;
    private String locationSuburbId = null;
    private String locationSuburbName = null;
    private String locationSuburbType = null;
    /**
     * Both flags are received from and sent back to the location picker unchanged, and these
     * defaults match clearLocationData. When locationSuburbNearBy is true, setLocation shows the
     * user's own suburb and nearby count instead of any stored name.
     */
    private boolean locationIsAdvance = false;
    private boolean locationSuburbNearBy = true;
    /**
     * Used only until onCreate runs onTimeIntent, which replaces both fields from the launching
     * intent. calendarMonth is shown only when the time is SPECIFIC_MONTH.
     */
    private EventFilterTime eventFilterTime = EventFilterTime.NEXT_30_DAYS;
    private CalendarMonth calendarMonth = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_events_filter);

        initialise();

        setupActionBar();

        // Runs after initialise because applying the extras writes to the labels and category
        // layout bound there.
        intentActivity();
    }

    /**
     * Cancelled results are ignored, so the previous choice stays. An OK result replaces the
     * matching part of the filter wholesale, and a null data intent clears that part, because each
     * handler resets before reading.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == AppConstants.REQUEST_CODE_CATEGORIES) {
                onCategoriesIntent(data);
            } else if (requestCode == AppConstants.REQUEST_CODE_LOCATION) {
                onLocationIntent(data);
            } else if (requestCode == AppConstants.REQUEST_CODE_TIME) {
                onTimeIntent(data);
            }
        }
    }

    @Override
    protected void resumeLastOperation() {
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // getInt returns 0 when the key is absent, so only an intent explicitly tagged
                // AppConstants.REQUEST_CODE_LOCATION replaces the location; every other new intent
                // is ignored.
                int paramIntentType = extras.getInt("param_intent_type");
                if (paramIntentType == AppConstants.REQUEST_CODE_LOCATION) {
                    onLocationIntent(intent);
                }
            }
        }
    }

    /**
     * Up in the action bar only finishes, dropping the choices made here; only intentSearch passes
     * them on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                closeActivity();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the label views, makes each row open its picker and makes the results text start the
     * search.
     */
    private void initialise() {
        allCategoriesText = (TextView) findViewById(R.id.allCategoriesText);
        locationSelectedText = (TextView) findViewById(R.id.locationSelectedText);
        timeSelectedText = (TextView) findViewById(R.id.timeSelectedText);
        categoriesListLayout = (LinearLayout) findViewById(R.id.categoriesListLayout);

        View categoriesLayout = findViewById(R.id.categoriesLayout);
        View locationLayout = findViewById(R.id.locationLayout);
        View timeLayout = findViewById(R.id.timeLayout);
        View searchText = findViewById(R.id.textView_view_results);

        categoriesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentFilterCategories();
            }
        });
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentFilterLocation();
            }
        });
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentFilterTime();
            }
        });
        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentSearch();
            }
        });
    }

    private void intentActivity() {
        Intent intent = getIntent();

        onCategoriesIntent(intent);
        onLocationIntent(intent);
        onTimeIntent(intent);
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();

        setTitle(R.string.label_refine_filter);

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Sends the whole filter to EventsActivity. Null lists or strings go as null extras, and the
     * time goes as its filter code plus the month id, or null when no month is set.
     */
    private void intentSearch() {
        sendEvent(R.string.GA_ACTION_SEE_RESULTS_TAPPED);

        Intent intent = new Intent(this, EventsActivity.class);

        // AppConstants.REQUEST_CODE_FILTER tells EventsActivity that these extras come from the
        // filter screen.
        intent.putExtra("param_intent_type", AppConstants.REQUEST_CODE_FILTER);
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

        String timeText = eventFilterTime.getFilterCode();
        String monthText = calendarMonth != null ? calendarMonth.getId() : null;

        intent.putExtra("param_select_option", timeText);
        intent.putExtra("param_month", monthText);

        // Finishing here takes this screen off the back stack, so Back from the results does not
        // return to the filter.
        finish();
        startActivity(intent);
    }

    /**
     * Only the ids are sent. The picker's result must carry both ids and names for
     * onCategoriesIntent to list them.
     */
    private void intentFilterCategories() {
        sendEvent(R.string.GA_ACTION_EVENTS_CATEGORY_FILTER_TAPPED);

        Intent intent = new Intent(this, FilterEventsCategoriesActivity.class);
        intent.putStringArrayListExtra("param_select_id_list", categoryIdList);
        startActivityForResult(intent, AppConstants.REQUEST_CODE_CATEGORIES);
    }

    /**
     * Sends all eleven location values so the picker can start from the current state. Its result
     * returns through onActivityResult under the same keys.
     */
    private void intentFilterLocation() {
        sendEvent(R.string.GA_ACTION_EVENTS_LOCATION_FILTER_TAPPED);

        Intent intent = new Intent(this, FilterEventsLocationActivity.class);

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

        startActivityForResult(intent, AppConstants.REQUEST_CODE_LOCATION);
    }

    private void intentFilterTime() {
        sendEvent(R.string.GA_ACTION_EVENTS_TIME_FILTER_TAPPED);

        // The picker gets the current time code and month id; its result comes back as the same
        // two extras.
        Intent intent = new Intent(this, FilterEventsTimeActivity.class);

        String timeText = eventFilterTime.getFilterCode();
        String monthText = calendarMonth != null ? calendarMonth.getId() : null;

        intent.putExtra("param_select_option", timeText);
        intent.putExtra("param_month", monthText);

        startActivityForResult(intent, AppConstants.REQUEST_CODE_TIME);
    }

    /**
     * Rebuilds the category summary from scratch. Lists and rows are cleared first, so an intent
     * without these extras resets the filter to all categories.
     */
    private void onCategoriesIntent(Intent intent) {

        categoryIdList = null;
        categoryNameList = null;

        categoriesListLayout.removeAllViews();

        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                categoryIdList = extras.getStringArrayList("param_select_id_list");
                categoryNameList = extras.getStringArrayList("param_select_option_list");
            }
        }

        int allCategoriesTextVisibility = View.VISIBLE;

        // Both lists must be present and non-empty. Otherwise the all-categories label stays
        // visible and no rows are added.
        if (categoryIdList != null && categoryNameList != null && (!categoryIdList.isEmpty()) && (!categoryNameList.isEmpty())) {
            allCategoriesTextVisibility = View.GONE;
            ColorStateList colorStateList = getResources().getColorStateList(R.color.selector_text_light_gray);

            for (int position=0; position<categoryNameList.size(); position++) {
                String categoryName = categoryNameList.get(position);
                // Names use 17 sp. The size 0 passed below keeps the TextView default size.
                addTextView(categoriesListLayout, categoryName, 17, colorStateList);
            }
            // Beyond four selections an extra row reports how many lie past the first three; for
            // example, six ids give a count of 3. Every name still gets its own row above that
            // row.
            if (categoryIdList.size() > 4) {
                int count = categoryIdList.size() - 3;
                String othersText = String.format(getString(R.string.label_and_others), count);
                addTextView(categoriesListLayout, othersText, 0, colorStateList);
            }
        }

        allCategoriesText.setVisibility(allCategoriesTextVisibility);
    }

    /**
     * Clears first so values from a previous selection never mix with the new ones.
     */
    private void onLocationIntent(Intent intent) {

        clearLocationData();

        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // getBoolean gives false for a missing key, so a bundle without
                // param_suburb_near_by turns the nearby flag off, unlike clearLocationData. The
                // check below restores true when no level is complete.
                locationIsAdvance = extras.getBoolean("param_is");
                locationId = extras.getString("param_item_id");
                locationType = extras.getString("param_item_type");
                locationName = extras.getString("param_item_name");

                locationRegionId = extras.getString("param_region_id");
                locationRegionType = extras.getString("param_region_type");
                locationRegionName = extras.getString("param_region_name");

                locationSuburbId = extras.getString("param_suburb_id");
                locationSuburbType = extras.getString("param_suburb_type");
                locationSuburbName = extras.getString("param_suburb_name");
                locationSuburbNearBy = extras.getBoolean("param_suburb_near_by");
            }
        }

        // Reset when no location level is fully specified
        if ((ObjectUtil.isNullOrEmpty(locationId) || ObjectUtil.isNullOrEmpty(locationType) || ObjectUtil.isNullOrEmpty(locationName)) &&
            (ObjectUtil.isNullOrEmpty(locationRegionId) || ObjectUtil.isNullOrEmpty(locationRegionType) || ObjectUtil.isNullOrEmpty(locationRegionName)) &&
            (ObjectUtil.isNullOrEmpty(locationSuburbId) || ObjectUtil.isNullOrEmpty(locationSuburbType) || ObjectUtil.isNullOrEmpty(locationSuburbName))) {
            // Clearing again also sets locationSuburbNearBy back to true, so an empty or partial
            // location falls back to the user's nearby suburbs. For example, with only a region
            // id, type and name and near-by false, that level is complete, nothing is cleared, and
            // the region name is shown.
            clearLocationData();
        }

        setLocation();
    }

    /**
     * A missing intent or bundle passes null to both getType lookups.
     */
    private void onTimeIntent(Intent intent) {

        String timeText = null;
        String monthText = null;

        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                timeText = extras.getString("param_select_option");
                monthText = extras.getString("param_month");
            }
        }

        eventFilterTime = EventFilterTime.getType(timeText);
        calendarMonth = CalendarMonth.getType(monthText);

        String displayText = null;
        // The month is shown only for SPECIFIC_MONTH with a month set. Otherwise the filter's own
        // name is shown, even when a month id was received.
        if (eventFilterTime == EventFilterTime.SPECIFIC_MONTH && calendarMonth != null) {
            displayText = calendarMonth.getValue();
        } else {
            displayText = eventFilterTime.getName();
        }

        timeSelectedText.setText(displayText);
    }

    /**
     * Adds one single-line row that is cut off with an ellipsis at the end. A textSize of 0 leaves
     * the default size.
     */
    private void addTextView(LinearLayout layout, String name, int textSize, ColorStateList colorStateList) {
        TextView textView = new TextView(this);

        textView.setText(name);
        textView.setTextColor(colorStateList);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setMaxLines(1);

        if (textSize != 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
        layout.addView(textView);
    }

    /**
     * In nearby mode the label comes from the stored account: its suburb name and the length of
     * its nearby suburb array. Otherwise the first non-empty name wins, checking suburb, then
     * region, then the item name, which may itself be null.
     */
    private void setLocation() {

        String displayName = null;

        if (locationSuburbNearBy) {
            AccountBasicsData accountBasicsData = Preferences.getUserAccount(this);
            int nearbySuburbSize = accountBasicsData.getNearbySuburbs().length;
            displayName = getString(R.string.label_to_suburbs, accountBasicsData.getSuburbName(), nearbySuburbSize);
        } else {
            if (!ObjectUtil.isNullOrEmpty(locationSuburbName)) {
                displayName = locationSuburbName;
            } else if (!ObjectUtil.isNullOrEmpty(locationRegionName)) {
                displayName = locationRegionName;
            } else {
                displayName = locationName;
            }
        }

        locationSelectedText.setText(displayName);
    }

    /**
     * Restores every location field to its declared default, including the nearby flag to true.
     */
    private void clearLocationData() {
        locationIsAdvance = false;
        locationId = null;
        locationType = null;
        locationName = null;
        locationRegionId = null;
        locationRegionType = null;
        locationRegionName = null;
        locationSuburbId = null;
        locationSuburbType = null;
        locationSuburbName = null;
        locationSuburbNearBy = true;
    }

    /**
     * Every tap is passed to GAManager under the events-filtering category and this screen's name,
     * with the value 0.
     */
    private void sendEvent(int action) {
        String screen = getString(R.string.GA_SCREEN_EVENTS_MAIN_FILTER);
        GAManager.getInstance().sendEvent(this, R.string.GA_CATEGORY_EVENTS_FILTERING, action, 0, screen);
    }
}
