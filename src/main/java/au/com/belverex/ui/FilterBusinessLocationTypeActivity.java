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
 * 'View business by' chooser
 */
public class FilterBusinessLocationTypeActivity extends GABaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_list_view);
        setupActionBar();

        // Initialise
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

        setTitle(getString(R.string.label_view_business_by));
    }

    /**
     * Initialise
     */
    private void initialise(){

        // Get layout inflater
        LayoutInflater layoutInflater = getLayoutInflater();

        // Get data
        Resources resources = getResources();
        // The row order of this array defines the index returned. Caller and array must agree on
        // it.
        String[] dataArray = resources.getStringArray(R.array.label_location_type);

        // Get intent value
        int selectedIndex = getIntentValue();

        // selectedIndex is handed to the adapter unchecked against the array length.
        final SimpleAdapter simpleAdapter = new SimpleAdapter(layoutInflater, dataArray, selectedIndex);

        // Gets listview
        final ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(simpleAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Get data item
                String locationTypeName = simpleAdapter.getItem(position);
                // position is the row index into dataArray and is returned together with the row
                // text.
                returnResultToActivity(position, locationTypeName);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            case android.R.id.home:
                // Up returns RESULT_CANCELED with no data, so the caller keeps its previous
                // choice.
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
        // Defaults to 0, the first row. Bundle.getInt also gives 0 when the key is absent.
        int index = 0;
        Intent intent = getIntent();

        if (intent != null){
            Bundle intentBundle = intent.getExtras();

            if (intentBundle != null){
                index = intentBundle.getInt("param_location_type_index");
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
        // Send event to GA
        sendEvent(name);

        // Create a new Intent
        Intent result = new Intent();

        // Save Type indexId and name in intent
        result.putExtra("param_location_type_index", index);
        // The index goes back under the same key it was read from, so the caller can pass it
        // straight back in.
        result.putExtra("param_location_type_name", name);

        // Set activity result
        setResult(RESULT_OK, result);
        // Close activity
        finish();
    }

    /**
     * Sends GA event for view by click
     */
    private void sendEvent(String label){
        // The event label is the tapped row's text.
        String screenName = getString(R.string.GA_SCREEN_BUSINESSES_VIEW_BY_FILTER);
        Context context = this;

        GAManager.getInstance()
                .sendEvent(context,
                        R.string.GA_CATEGORY_BUSINESS_FILTERING,
                        R.string.GA_ACTION_BUSINESSES_VIEW_BY_FILTER, label, screenName);
    }

}
