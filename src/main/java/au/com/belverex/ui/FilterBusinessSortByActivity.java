/*
 * Lists the sort options from the label_sort string array as a single-choice list, preselecting
 * the index the caller passed in, and returns the option the user taps. A tap sends an analytics
 * event labelled with the option text. It then finishes with RESULT_OK, carrying the tapped
 * position under param_sort_by_index and the text under param_sort_by_name. Because the same key
 * is read on launch, the caller can pass the returned index back in to reopen with that row
 * preselected. The up button finishes with RESULT_CANCELED and no data.
 */
package au.com.belverex.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import au.com.belverex.R;
import au.com.belverex.ui.adapters.SimpleAdapter;
import au.com.belverex.utils.GAManager;

/**
 * Sort By
 */
public class FilterBusinessSortByActivity extends GABaseActivity {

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

        setTitle(getString(R.string.label_sort_result_by));
    }

    /**
     * Initialise
     */
    private void initialise(){

        // Get layout inflater
        LayoutInflater layoutInflater = getLayoutInflater();

        // Get data
        Resources resources = getResources();
        // The order of this array defines the index that is stored and returned, so reordering it
        // changes what saved indexes mean.
        String[] dataArray = resources.getStringArray(R.array.label_sort);

        // Get intent value
        int selectedIndex = getIntentValue();

        final SimpleAdapter simpleAdapter = new SimpleAdapter(layoutInflater, dataArray, selectedIndex);

        // Gets listview
        final ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(simpleAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Get data item
                String sortName = simpleAdapter.getItem(position);
                // The list position itself is returned as the sort index.
                returnResultToActivity(position, sortName);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            case android.R.id.home:
                // No intent is attached, so the caller receives RESULT_CANCELED with null data.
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
     * @return int Index
     */
    private int getIntentValue(){
        // Defaults to the first option when the activity is started without extras.
        int index = 0;
        Intent intent = getIntent();

        if (intent != null){
            Bundle intentBundle = intent.getExtras();

            if (intentBundle != null){
                // Bundle.getInt returns 0 when the key is absent, so a missing index also selects
                // the first option.
                index = intentBundle.getInt("param_sort_by_index");
            }
        }

        return index;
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
     * Return result to parent activity
     * @param index int
     * @param name String
     */
    private void returnResultToActivity(int index, String name){
        // The analytics event goes out before the result is set, so every confirmed choice is
        // recorded even though the activity finishes right after.
        sendEvent(name);

        // Create a new Intent
        Intent result = new Intent();

        // Save SortBy indexId and name in intent
        result.putExtra("param_sort_by_index", index);
        result.putExtra("param_sort_by_name", name);

        // Set activity result
        setResult(RESULT_OK, result);
        // Close activity
        finish();
    }

    /**
     * Sends GA event for sort click
     */
    private void sendEvent(String label){

        String screenName = getString(R.string.GA_SCREEN_BUSINESSES_SORT_FILTER);
        Context context = this;

        // The label is the visible option text rather than its index.
        GAManager.getInstance()
                .sendEvent(context,
                        R.string.GA_CATEGORY_BUSINESS_FILTERING,
                        R.string.GA_ACTION_BUSINESSES_SORT_FILTER, label, screenName);
    }

}
