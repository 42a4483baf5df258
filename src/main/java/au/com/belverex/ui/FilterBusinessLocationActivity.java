/*
 * Shows the signed-in account's home suburb and its nearby suburbs as a single-choice list, and
 * returns the row the user taps. When there is at least one nearby suburb, an "all local suburbs"
 * row is added at the top. onCreate sets up the action bar before initialise builds the rows with
 * getData. The param_suburb_id extra is handed to the adapter as the selected id. A tap sends an
 * analytics event and finishes with RESULT_OK carrying the row's id and name; the up button
 * finishes with RESULT_CANCELED and no data. The "all" row has a null id, which the caller
 * receives as param_suburb_id.
 */
package au.com.belverex.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import au.com.belverex.R;
import au.com.belverex.api.data.SuburbData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.storage.Preferences;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Location filter
 */
public class FilterBusinessLocationActivity extends GABaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_list_view);

        setupActionBar();
        initialise();
    }


    /**
     * Action bar
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar(){

        // Gets action bar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {

            // Sets navigation icon
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.label_location));
    }


    /**
     * Initialise
     */
    private void initialise(){

        LayoutInflater inflater = getLayoutInflater();

        List<SuburbData> dataList = getData();
        // Null when the caller passed no extras or no param_suburb_id.
        final String selectedSuburbId = getIntentValue();

        final SuburbAdapter adapter = new SuburbAdapter(inflater,dataList, selectedSuburbId);

        // Gets listview
        final ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Get data item
                SuburbData data = adapter.getItem(position);
                // The listener's position indexes the same list getData built, so index 0 is the
                // "all" row when one was inserted.
                returnResultToActivity(data);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            case android.R.id.home:
                // No result intent is attached, so the caller gets RESULT_CANCELED with null data.
                intentCloseActivity();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void resumeLastOperation() {

    }

    /**
     * Accepts intent value
     * @return String Suburb Id
     */
    private String getIntentValue(){
        String value = null;
        Intent intent = getIntent();

        if (intent != null){
            Bundle intentBundle = intent.getExtras();

            if (intentBundle != null){
                value = intentBundle.getString("param_suburb_id");
            }
        }

        return value;
    }


    /**
     * Retrieve SuburbData
     * @return List<SuburbData>
     */
    private List<SuburbData> getData(){

        // Create a new list
        List<SuburbData> dataList = new ArrayList<SuburbData>();

        // Get the account from the preferences
        AccountBasicsData accountData = Preferences.getUserAccount(this);

        // Without a stored account the list stays empty and the screen shows no rows.
        if (accountData != null) {

            // The default suburb
            SuburbData defaultSuburbData = new SuburbData();
            // The home suburb is always the first real row, ahead of the nearby suburbs in their
            // stored order.
            defaultSuburbData.setId(accountData.getSuburbId());
            defaultSuburbData.setName(accountData.getSuburbName());
            dataList.add(defaultSuburbData);

            // Get nearby suburbs
            SuburbData[] nearBySuburbs = accountData.getNearbySuburbs();

            // Add in the suburbs to list
            for (int i = 0; i < nearBySuburbs.length; i++){
                dataList.add(nearBySuburbs[i]);
            }

            // Add the 'all suburbs' item
            if (dataList.size() > 1) {
                // The condition size > 1 holds only when at least one nearby suburb was added. For
                // example, home plus three nearby suburbs gives size 4, so the row is built; home
                // alone gives size 1, so no "all" row is added.
                SuburbData suburbData = new SuburbData();
                suburbData.setId(null);

                // The count is taken before the "all" row is inserted, so it counts the home and
                // nearby suburbs only. With home plus three nearby suburbs, the label is formatted
                // with 4 and the final list has 5 rows.
                String allSuburbLabel = String.format(getString(R.string.label_all_x_local_suburbs), dataList.size());
                suburbData.setName(allSuburbLabel);
                // Inserting at index 0 puts the "all" row first and shifts every suburb down by
                // one position.
                dataList.add(0, suburbData);
            }
        }

        return dataList;
    }


    /**
     * Intent to close activity
     */
    private void intentCloseActivity(){
        // Returns data
        setResult(Activity.RESULT_CANCELED);
        // Close activity
        finish();
    }


    /**
     * Returns data to parent activity.
     * @param data SuburbData
     */
    private void returnResultToActivity(SuburbData data){
        String id = data.getId();
        String name = data.getName();
        // The event is sent before the result is set and the activity finishes.
        sendEvent(id, name);

        Intent result = new Intent();
        result.putExtra("param_suburb_id", id);
        result.putExtra("param_suburb_name", name);

        // Set activity result
        setResult(RESULT_OK, result);
        // Close activity
        finish();

    }

    /**
     * Sends GA event for location click
     */
    private void sendEvent(String id, String name){

        // A null or empty id means the "all" row was picked, so a fixed label is sent instead of
        // its formatted name.
        String label = (ObjectUtil.isNullOrEmpty(id)) ?
                getString(R.string.GA_LABEL_ALL_SUBURBS_SELECTED) : name;

        String screenName = getString(R.string.GA_SCREEN_BUSINESSES_LOCATION_FILTER);

        Context context = this;
        GAManager.getInstance()
                .sendEvent(context, R.string.GA_CATEGORY_BUSINESS_FILTERING,
                        R.string.GA_ACTION_BUSINESSES_LOCATION_FILTER, label, screenName);

    }
}
