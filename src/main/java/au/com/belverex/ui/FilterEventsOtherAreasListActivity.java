/*
 * An Android screen that lists the sub-areas (city regions, state regions or suburbs) below one
 * area and hands the user's pick back to the calling screen as an activity result. onCreate sets
 * up the action bar, reads the area id, the area type and the current selection from the intent
 * extras, then lets initialise choose one of four loaders by the type string and set the title.
 * Each loader shows the progress bar and asks EventHandler for data. When the data arrives, it
 * fills the list through AreaListAdapter and attaches a click listener, or shows a not-available
 * message when the list is empty or the request fails. Tapping the already selected id, or
 * pressing up, finishes with RESULT_CANCELED. Tapping any other row finishes with RESULT_OK and
 * the row's id, type and name.
 */
package au.com.belverex.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.CitiesRegionsList;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.StatesRegionsList;
import au.com.belverex.api.data.SuburbsList;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.EventHandler;
import au.com.belverex.ui.adapters.AreaListAdapter;
import au.com.belverex.utils.ObjectUtil;

import java.util.List;

/**
 * Every callback checks the inherited isActive() before touching any view, so a reply that arrives
 * when it returns false changes nothing.
 */
public class FilterEventsOtherAreasListActivity extends GABaseActivity {

    /**
     * Used only for the debug log written when the up button is pressed.
     */
    private static final String TAG = "SelectOtherAreaActivity";

    private ListView listView;
    private TextView noContentTextView;
    private View progressBar;

    /**
     * itemId and itemType describe the parent area whose children are listed, and selectOption
     * holds the id of the area the caller has already selected. All three stay null if the extras
     * are missing.
     */
    private String itemId = null;
    private String itemType = null;
    private String selectOption = null;

    //// Overridden Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: setContentView must run before initialise looks views up, and
        // intentActivity must fill itemType before initialise switches on it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_events_other_areas_list);

        // init me
        setupActionBar();
        // itemType has to arrive in the extras, because a switch on a null String throws
        // NullPointerException.
        intentActivity();
        initialise();
    }

    //// Overridden Methods
    @Override
    protected void resumeLastOperation() {
    }

    //// Get intent param
    private void intentActivity() {
        // If there is no intent or no extras bundle, the fields keep their null defaults.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                itemId = bundle.getString("param_item_id");
                itemType = bundle.getString("param_item_type");
                // The two-argument getString returns the current field value (null) when the key
                // is absent.
                selectOption = bundle.getString("param_select_option", selectOption);
            }
        }
    }

    //// Initialise
    private void initialise() {

        // init views
        listView = (ListView) findViewById(R.id.listView);
        noContentTextView = (TextView) findViewById(R.id.textView_no_content);
        progressBar = findViewById(R.id.progressBar);

        int titleStringId;
        // The incoming type decides both what is listed and how the result is tagged. "cityId"
        // lists that city's regions, returned as "cityRegionId". "stateId" lists state regions,
        // returned as "stateRegionId". Both region-id types list suburbs, returned as "suburbId".
        switch (itemType) {
            case "cityId":
                loadEventsCitiesRegions(itemId);
                titleStringId = R.string.label_select_city_region;
                break;
            case "cityRegionId":
                loadEventsSuburbsByCityRegion(itemId);
                titleStringId = R.string.label_select_suburb;
                break;
            case "stateId":
                loadEventsStatesRegions(itemId);
                titleStringId = R.string.label_select_state_region;
                break;
            case "stateRegionId":
                loadEventsSuburbsByStateRegion(itemId);
                titleStringId = R.string.label_select_suburb;
                break;
            // Default
            default:
                // An unknown type starts no request, so the views keep their inflated visibility
                // and only the title is set.
                titleStringId = R.string.label_select_suburb;
                break;
        }

        // title
        setTitle(getString(titleStringId));
    }

    ////////////////////////////////////////////////////////////////////
    //// Area list api callers - Start
    ////////////////////////////////////////////////////////////////////

    private void loadEventsCitiesRegions(final String cityId) {

        // progress
        showProgress();

        // This request fetches every city with its regions. It is not filtered by cityId, so the
        // matching city is picked out locally by findCityIndex.
        EventHandler.getEventsCitiesRegions(this, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if (isActive()) {

                    // The cast relies on this handler always delivering a CitiesRegionsList.
                    final CitiesRegionsList citiesRegions = (CitiesRegionsList) data;
                    // Index
                    final int index = findCityIndex(citiesRegions.getData(), cityId);
                    // When cityId matches no city, index is 0, so the first city's regions are
                    // shown.
                    final List<CitiesRegionsList.Data.Region> cityList = citiesRegions.getData()[index].getRegions();

                    // A null and an empty region list are handled the same way: the message
                    // replaces the list.
                    if (cityList == null || cityList.isEmpty()) {
                        // show no content message
                        showContentNotAvailable(R.string.label_city_region_not_available);
                    } else {
                        // adapter
                        AreaListAdapter adapter = new AreaListAdapter(FilterEventsOtherAreasListActivity.this, cityList, null, selectOption);
                        // The adapter is built from cityList, so a click position maps straight
                        // back to the same entry in cityList.
                        listView.setAdapter(adapter);

                        // listener
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // item clicked
                                CitiesRegionsList.Data.Region region = cityList.get(position);

                                String areaId = region.getId();
                                // Picking the area that is already selected cancels rather than
                                // returning the same value. When selectOption is null or empty,
                                // nothing counts as selected and every tap returns a result.
                                if (!ObjectUtil.isNullOrEmpty(selectOption) && selectOption.equals(areaId)) {
                                    intentCloseActivity();
                                } else {
                                    String name = region.getName();
                                    // City regions are returned under the "cityRegionId" type.
                                    intentResultToActivity("cityRegionId", areaId, name);
                                }
                            }
                        });
                        // show content
                        showContent();
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                if (isActive()) {
                    // no content
                    showContentNotAvailable(R.string.label_city_region_not_available);
                    // The placeholder message is shown first, and then the error is reported
                    // through BasicErrorHandler.
                    BasicErrorHandler.displayMessage(FilterEventsOtherAreasListActivity.this, errorCode, message);
                }
            }
        });
    }

    /**
     * Linear search that returns the position of the first entry whose id equals cityId, and 0
     * when none does, including when cityId is null. Example: ids "a", "b", "c" with cityId "b"
     * return 1; cityId "z" returns 0, the same as a real match on the first entry.
     */
    private int findCityIndex(final CitiesRegionsList.Data[] citiesRegions, final String cityId) {
        int index = 0;
        // iterate
        for (int i = 0; i < citiesRegions.length; i++) {
            CitiesRegionsList.Data cr = citiesRegions[i];

            if (cr.getId().equals(cityId)) {
                index = i;
                break;
            }
        }
        // return
        return index;
    }

    private void loadEventsStatesRegions(final String stateId) {

        // progress
        showProgress();

        // This works like the city loader: all states come back and the right one is found locally
        // with findStateIndex.
        EventHandler.getEventsStatesRegions(this, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if (isActive()) {

                    final StatesRegionsList statesRegions = (StatesRegionsList) data;
                    // Index
                    final int index = findStateIndex(statesRegions.getData(), stateId);

                    // When stateId matches nothing, the fallback index 0 gives the first state's
                    // regions.
                    final List<StatesRegionsList.Data.Region> regionList = statesRegions.getData()[index].getRegions();

                    if (regionList == null || regionList.isEmpty()) {
                        // show no content message
                        showContentNotAvailable(R.string.label_state_region_not_available);
                    } else {
                        // adapter
                        AreaListAdapter adapter = new AreaListAdapter(FilterEventsOtherAreasListActivity.this, null, regionList, selectOption);
                        listView.setAdapter(adapter);

                        // listener
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // item clicked
                                StatesRegionsList.Data.Region region = regionList.get(position);

                                String areaId = region.getId();
                                if (!ObjectUtil.isNullOrEmpty(selectOption) && selectOption.equals(areaId)) {
                                    intentCloseActivity();
                                } else {
                                    String name = region.getName();
                                    // State regions are returned under the "stateRegionId" type.
                                    intentResultToActivity("stateRegionId", areaId, name);
                                }
                            }
                        });
                        // show content
                        showContent();
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                if (isActive()) {
                    // no content
                    showContentNotAvailable(R.string.label_state_region_not_available);
                    BasicErrorHandler.displayMessage(FilterEventsOtherAreasListActivity.this, errorCode, message);
                }
            }
        });
    }

    /**
     * Same search as findCityIndex, over states. It returns the first matching position, or 0 when
     * there is no match.
     */
    private int findStateIndex(final StatesRegionsList.Data[] statesRegions, final String stateId) {
        int index = 0;
        // iterate
        for (int i = 0; i < statesRegions.length; i++) {
            StatesRegionsList.Data sr = statesRegions[i];

            if (sr.getId().equals(stateId)) {
                index = i;
                break;
            }
        }
        // return
        return index;
    }

    private void loadEventsSuburbsByCityRegion(String cityRegionId) {

        // progress
        showProgress();

        // Unlike the region loaders, this one sends the id to the server, so the reply is already
        // the suburb list for that region and no local search is needed.
        EventHandler.getEventsSuburbsByCityRegion(this, cityRegionId, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if (isActive()) {
                    final SuburbsList suburbsList = (SuburbsList) data;
                    // The suburbs sit in the items of a single data object, not in an array of
                    // parents.
                    final List<SuburbsList.Data.Item> itemList = suburbsList.getData().getItems();

                    if (itemList == null || itemList.isEmpty()) {
                        // show no content message
                        showContentNotAvailable(R.string.label_suburbs_not_available);
                    } else {
                        // adapter
                        AreaListAdapter adapter = new AreaListAdapter(FilterEventsOtherAreasListActivity.this, itemList, selectOption);

                        // Suburbs use the adapter's three-argument constructor, with one item list
                        // and the selection.
                        listView.setAdapter(adapter);

                        // listener
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Extract Item
                                SuburbsList.Data.Item item = itemList.get(position);

                                String areaId = item.getId();
                                if (!ObjectUtil.isNullOrEmpty(selectOption) && selectOption.equals(areaId)) {
                                    intentCloseActivity();
                                } else {
                                    String name = item.getName();
                                    // Suburbs are returned under the "suburbId" type, whichever
                                    // kind of region they were loaded from.
                                    intentResultToActivity("suburbId", areaId, name);
                                }
                            }
                        });
                        // show content
                        showContent();
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                if (isActive()) {
                    // no content
                    showContentNotAvailable(R.string.label_suburbs_not_available);
                    BasicErrorHandler.displayMessage(FilterEventsOtherAreasListActivity.this, errorCode, message);
                }
            }
        });
    }

    private void loadEventsSuburbsByStateRegion(String stateRegionId) {

        // progress
        showProgress();

        // Identical to the city-region suburb loader except for the request, which is keyed by
        // state region.
        EventHandler.getEventsSuburbsByStateRegion(this, stateRegionId, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if (isActive()) {
                    final SuburbsList suburbsList = (SuburbsList) data;
                    final List<SuburbsList.Data.Item> itemList = suburbsList.getData().getItems();

                    if (itemList == null || itemList.isEmpty()) {
                        // show no content message
                        showContentNotAvailable(R.string.label_suburbs_not_available);

                    } else {
                        // adapter
                        AreaListAdapter adapter = new AreaListAdapter(FilterEventsOtherAreasListActivity.this, itemList, selectOption);
                        listView.setAdapter(adapter);

                        // listener
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Extract Item
                                SuburbsList.Data.Item item = itemList.get(position);

                                String areaId = item.getId();
                                if (!ObjectUtil.isNullOrEmpty(selectOption) && selectOption.equals(areaId)) {
                                    intentCloseActivity();
                                } else {
                                    String name = item.getName();
                                    intentResultToActivity("suburbId", areaId, name);
                                }
                            }
                        });
                        // show content
                        showContent();
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                if (isActive()) {
                    // no content
                    showContentNotAvailable(R.string.label_suburbs_not_available);
                    BasicErrorHandler.displayMessage(FilterEventsOtherAreasListActivity.this, errorCode, message);
                }
            }
        });
    }

    //// Area list api callers - End

    /////////////////////////////////////////////////////////////////////
    // Progress bar
    /////////////////////////////////////////////////////////////////////

    private void showProgress() {
        // show progress bar only
        listView.setVisibility(View.GONE);
        // showProgress, showContent and showContentNotAvailable each leave exactly one of the
        // progress bar, the list and the message visible.
        noContentTextView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showContent() {
        // Update UI
        progressBar.setVisibility(View.GONE);
        noContentTextView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    private void showContentNotAvailable(int messageId) {
        // show content not available message
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        // setText takes the string resource id that the caller passes in.
        noContentTextView.setText(messageId);
        noContentTextView.setVisibility(View.VISIBLE);
    }

    /////////////////////////////////////////////////////////////////////
    // Menu Bar
    /////////////////////////////////////////////////////////////////////

    private void setupActionBar() {
        // getActionBar returns null when the theme has no action bar, and in that case the up
        // button is not enabled.
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // define up indicator
        int closeActionBarId = Resources.getSystem().getIdentifier("up", "id", "android");
        // The framework action bar has had no "up" view since it became a Toolbar (API 21).
        if (closeActionBarId > 0 && findViewById(closeActionBarId) != null) {
            // The cast assumes the framework's "up" view is an ImageView. Its arrow is swapped for
            // a close icon, since leaving this screen by that button cancels.
            ImageView actionBarImageView = (ImageView) findViewById(closeActionBarId);
            actionBarImageView.setImageResource(R.drawable.selector_icon_close);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are added; returning true lets the menu be displayed.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up button leaves with the same cancelled result as re-picking the current area.
            case android.R.id.home:
                Log.d(TAG, "go back!");
                // close activity
                intentCloseActivity();
                return true;
            default:
                break;
        }

        // Invoke the superclass to handle it.
        return super.onOptionsItemSelected(item);
    }

    //// Callback intents

    private void intentResultToActivity(final String itemType, final String itemId, final String itemName) {

        // Result
        final Intent result = new Intent();
        // The result reuses the incoming key names for id and type and adds the display name, so
        // the caller reads the same keys it sent.
        result.putExtra("param_item_id", itemId);
        result.putExtra("param_item_type", itemType);
        result.putExtra("param_item_name", itemName);

        // setResult must come before finish for the result to reach the caller.
        setResult(RESULT_OK, result);
        finish();
    }

    private void intentCloseActivity() {
        // The cancel result carries no data Intent.
        setResult(RESULT_CANCELED);
        finish();
    }
}
