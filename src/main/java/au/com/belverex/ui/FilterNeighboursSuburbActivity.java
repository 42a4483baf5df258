/*
 * Offers the user's own suburb and its nearby suburbs as a multi-select list, with the caller's
 * suburb ids marked in advance. initialise builds rows from the stored account with getData, marks
 * matches with selectItem, and passes the match count to SimpleMultiSelectAdapter. The adapter is
 * kept in a field that Done reads. With no stored account the list is empty. Back and Up both go
 * through intentCloseActivity and its cancel event. Done sends a label chosen from how many ids
 * are selected.
 */
package au.com.belverex.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.SimpleItem;
import au.com.belverex.api.data.SuburbData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.adapters.SimpleMultiSelectAdapter;
import au.com.belverex.utils.GAManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-select of the user's own suburb and nearby suburbs. Done returns result code
 * AppConstants.RESULT_CODE_SUBURB with the ids and, for a single choice, its name. Back and Up
 * return RESULT_CANCELED.
 */
public class FilterNeighboursSuburbActivity extends GABaseActivity {

    private SimpleMultiSelectAdapter simpleMultiSelectAdapter;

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

        setTitle(getString(R.string.label_suburb_mix_case));
    }

    private void initialise() {
        List<SimpleItem> itemList = getData();
        // Stays 0 when the caller passed no ids. Otherwise it becomes the number of rows
        // selectItem marked.
        int count = 0;

        List<String> suburbList = getIntentData();
        if (suburbList != null && !suburbList.isEmpty()) {
            // selectItem removes matched ids from the copy it is given.
            count = selectItem(itemList, new ArrayList<>(suburbList));
        }

        // Unlike the interests filter, no default-id array is passed.
        simpleMultiSelectAdapter =
                new SimpleMultiSelectAdapter(this, itemList, null, count, 0);

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(simpleMultiSelectAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                simpleMultiSelectAdapter.itemClick(position);
            }
        });
    }

    /**
     * Like the interests version, but it also counts the rows it marks. Example: rows null, "s1",
     * "s2", "s3" with ["s3", "s9"] mark only "s3" and return 1. "s9" stays in the copy, and the
     * null-id row never matches.
     */
    private int selectItem(List<SimpleItem> itemList, List<String> suburbList) {
        int count = 0;

        for (int index = 0; index < itemList.size(); index++) {
            SimpleItem item = itemList.get(index);

            String id = item.getId();

            boolean isFound = false;

            for (int idIndex = 0; idIndex < suburbList.size(); idIndex++) {
                if (id != null && id.equals(suburbList.get(idIndex))) {
                    suburbList.remove(idIndex);
                    isFound = true;
                    count++;

                    break;
                }
            }

            if (isFound) {
                item.setSelected(true);
            }
        }

        return count;
    }

    @Override
    public void onBackPressed() {
        intentCloseActivity();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through onBackPressed, so both exits send the same cancel event.
                onBackPressed();
                return true;

            case R.id.action_done:
                returnResultToActivity();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private List<String> getIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Null when the key is absent, which initialise treats like an empty list.
                return bundle.getStringArrayList("param_suburb_id_list");
            }
        }

        return null;
    }

    /**
     * Puts the own suburb first, then the nearby suburbs in array order. A null-id "all local
     * suburbs" row is inserted at 0 only when there is at least one nearby suburb. Example: own
     * suburb plus two nearby gives four rows, with the own suburb at position 1.
     */
    private List<SimpleItem> getData() {
        List<SimpleItem> itemList = new ArrayList<>();

        AccountBasicsData account = Preferences.getUserAccount(this);
        if (account != null) {
            itemList.add(new SimpleItem(account.getSuburbId(), account.getSuburbName()));

            SuburbData[] nearbySuburbList = account.getNearbySuburbs();

            for (int index = 0; index < nearbySuburbList.length; index++) {
                SuburbData suburb = nearbySuburbList[index];

                String suburbId = suburb.getId();
                String suburbName = suburb.getName();

                itemList.add(new SimpleItem(suburbId, suburbName));
            }

            if (itemList.size() > 1) {
                itemList.add(0, new SimpleItem(null, getString(R.string.label_all_local_suburbs)));
            }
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

    private void intentCloseActivity() {
        sendEvent(R.string.GA_ACTION_SUBURB_FILTER_CANCEL_TAPPED, null);

        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * A null id list sends the "all suburbs" label with no name. Exactly one id sends the single
     * label and takes the adapter's selected name. Any other size, for example 4, formats
     * GA_LABEL_X_SUBURBS_SELECTED with 4 and leaves the name null.
     */
    private void returnResultToActivity() {
        ArrayList<String> idList = simpleMultiSelectAdapter.getSelectedIdList();
        String name = null;

        if (idList == null) {
            sendEvent(R.string.GA_ACTION_SUBURB_FILTER_DONE_TAPPED,
                    getString(R.string.GA_LABEL_ALL_SUBURBS_SELECTED));

        } else {
            int size = idList.size();

            if (size == 1) {
                sendEvent(R.string.GA_ACTION_SUBURB_FILTER_DONE_TAPPED,
                        getString(R.string.GA_LABEL_ONE_SUBURB_SELECTED));

                name = simpleMultiSelectAdapter.getSelectedName();
            } else {
                String label = String.format(getString(R.string.GA_LABEL_X_SUBURBS_SELECTED), size);
                sendEvent(R.string.GA_ACTION_SUBURB_FILTER_DONE_TAPPED, label);
            }
        }

        Intent intent = new Intent();
        // The id list goes out under the same key getIntentData reads on the way in.
        intent.putExtra("param_suburb_id_list", idList);
        intent.putExtra("param_suburb_name", name);

        // The caller must match AppConstants.RESULT_CODE_SUBURB.
        setResult(AppConstants.RESULT_CODE_SUBURB, intent);
        finish();
    }

    /**
     * Events share the interests filter's screen name and category, told apart only by their
     * action.
     */
    private void sendEvent(int actionResId, String label) {
        final String screenName =  getString(R.string.GA_SCREEN_NEIGHBOURS_FILTER);
        GAManager.getInstance().sendEvent(this,
                R.string.GA_CATEGORY_NEIGHBOURS_FILTERING,
                actionResId, label, screenName);
    }
}
