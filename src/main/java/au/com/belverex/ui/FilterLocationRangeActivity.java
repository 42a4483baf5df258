/*
 * Lists every LocationRange as a single-choice row, marks the one whose value the caller passed,
 * and returns the tapped row straight away. Control goes from onCreate through getIntentData and
 * getData to build the rows. A row tap then calls returnResultToActivity, which sets the result
 * and finishes. Up cancels. Unlike the multi-select filters, it sends no analytics events.
 */
package au.com.belverex.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.SimpleItem;
import au.com.belverex.type.LocationRange;
import au.com.belverex.ui.adapters.SimpleSelectAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice list of location ranges. Tapping a row returns it at once with result code
 * AppConstants.RESULT_CODE_LOCATION_RANGE, so there is no Done menu.
 */
public class FilterLocationRangeActivity extends GABaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_list_view);

        setupActionBar();

        initialise();
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.label_location_range));
    }

    private void initialise() {
        // The incoming value has to be known before the adapter is built, because getData marks
        // the rows' selected state as it creates them.
        List<SimpleItem> itemList = getData(getIntentData());

        final SimpleSelectAdapter simpleSelectAdapter = new SimpleSelectAdapter(this, itemList);

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(simpleSelectAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is read back from the adapter so the int value stored in getData travels
                // with the result.
                SimpleItem item = simpleSelectAdapter.getItem(position);

                returnResultToActivity(item);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                intentCloseActivity();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private int getIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
               // A missing extra or key gives 0, so the constant whose value is 0, if there is
               // one, shows as selected.
               return bundle.getInt("param_location_range", 0);
            }
        }

        return 0;
    }

    /**
     * Builds rows in enum declaration order, each holding its int value rather than a string id. A
     * row is marked only when its value equals selectedValue. If no constant matches, no row is
     * marked. Example: selectedValue 5 marks only the constant whose getValue is 5.
     */
    private List<SimpleItem> getData(int selectedValue) {
        List<SimpleItem> itemList = new ArrayList<>();

        LocationRange[] rangeList = LocationRange.values();
        for (int index = 0; index < rangeList.length; index++) {
            LocationRange value = rangeList[index];

            int range = value.getValue();
            String label = getString(value.getLabelResId());
            boolean isSelected = (range == selectedValue);

            SimpleItem item = new SimpleItem(range, label);
            item.setSelected(isSelected);

            itemList.add(item);
        }

        return itemList;
    }

    /**
     * Called by GABaseActivity after the maintenance popup's "try again". This screen has nothing
     * to repeat.
     */
    @Override
    protected void resumeLastOperation() {
    }

    /**
     * Up returns RESULT_CANCELED with no extras. Back is not overridden, so it uses the activity's
     * default finish.
     */
    private void intentCloseActivity() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * For LocationRange.Any the name sent back is its short label rather than the row label. Every
     * other range uses the row's own name. The range value itself is unchanged.
     */
    private void returnResultToActivity(SimpleItem item) {
        String name;
        int range = item.getValue();

        if (range == LocationRange.Any.getValue()) {
            name = getString(LocationRange.Any.getShortLabelResId());
        } else {
            name = item.getName();
        }

        Intent intent = new Intent();
        intent.putExtra("param_location_range", range);
        intent.putExtra("param_location_name", name);

        // The caller must match AppConstants.RESULT_CODE_LOCATION_RANGE. The extras carry the range
        // value and its display name.
        setResult(AppConstants.RESULT_CODE_LOCATION_RANGE, intent);
        finish();
    }

    private void sendEvent() {
    }
}
