/*
 * Builds a multi-select list of every personal interest, marks the ids the caller passed in, and
 * hands row taps to SimpleMultiSelectAdapter. initialise has to run after setContentView because
 * it looks up the list view, and it stores the adapter in the field that Done later reads. If the
 * stored account has interest ids, a leading row with a null id offers "select all my interests".
 * Done packs the adapter's selection into a result intent and Back or Up cancel, each sending an
 * analytics event under the neighbours-filter screen and category.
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
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.PersonalInterest;
import au.com.belverex.ui.adapters.SimpleMultiSelectAdapter;
import au.com.belverex.utils.GAManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists every personal interest for multi-selection. Done returns result code
 * AppConstants.RESULT_CODE_INTEREST with the chosen ids and, for a single choice or "all my
 * interests", a display name. Back and Up return RESULT_CANCELED.
 */
public class FilterInterestActivity extends GABaseActivity {

    /**
     * Set once in initialise. returnResultToActivity reads the selected ids, the default-row state
     * and the single name from it when Done is tapped.
     */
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

        setTitle(getString(R.string.label_interests));
    }

    private void initialise() {
        List<SimpleItem> itemList;

        AccountBasicsData account = Preferences.getUserAccount(this);
        String[] defaultInterestList = null;
        // Stays INVALID_POSITION unless the account has at least one interest id. In that case it
        // becomes 0, the position where getData inserts the "select all my interests" row.
        int defaultItem = ListView.INVALID_POSITION;
        if (account != null) {
            defaultInterestList = account.getInterestIds();

            if (defaultInterestList != null && defaultInterestList.length > 0) {
                defaultItem = 0;
            }
        }

        // getData gets the same array that set defaultItem, so the leading row exists exactly when
        // defaultItem is 0.
        itemList = getData(defaultInterestList);

        List<String> interestList = getIntentData();
        // With no extras or an empty list, no row is marked here.
        if (interestList != null && !interestList.isEmpty()) {
            selectItem(itemList, interestList);
        }

        simpleMultiSelectAdapter =
                new SimpleMultiSelectAdapter(this, itemList, defaultInterestList, 0, defaultItem);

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
     * Marks each row whose id is in interestList and removes each matched id from that list, so
     * one id can mark at most one row. The leading row's null id never matches. Example: rows
     * null, "a", "b", "c" with interestList ["c", "a"]. Row "a" is marked and the list becomes
     * ["c"], then row "c" is marked and the list is empty. Ids with no row stay in the list.
     */
    private void selectItem(List<SimpleItem> itemList, List<String> interestList) {
        for (int index = 0; index < itemList.size(); index++) {
            SimpleItem item = itemList.get(index);

            String id = item.getId();

            boolean isFound = false;

            for (int idIndex = 0; idIndex < interestList.size(); idIndex++) {
                if (id != null && id.equals(interestList.get(idIndex))) {
                    interestList.remove(idIndex);
                    isFound = true;
                    break;
                }
            }

            if (isFound) {
                item.setSelected(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Routed through intentCloseActivity so Back sends the cancel event and sets
        // RESULT_CANCELED instead of only finishing.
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
            // Up behaves exactly like Back.
            case android.R.id.home:
                intentCloseActivity();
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
                return bundle.getStringArrayList("param_interest_id_list");
            }
        }

        return null;
    }

    /**
     * Adds one row per PersonalInterest constant in declaration order, with getKey as the id and
     * the constant's string resource as the label. When the account has saved interest ids, a
     * null-id row goes in at position 0 and every other row moves down by one.
     */
    private List<SimpleItem> getData(String[] defaultInterestIdList) {
        List<SimpleItem> itemList = new ArrayList<>();

        PersonalInterest[] interestList = PersonalInterest.values();
        for (int index = 0; index < interestList.length; index++) {
            PersonalInterest interest = interestList[index];

            String key = interest.getKey();
            String interestName = getString(interest.getLabelResId());

            itemList.add(new SimpleItem(key, interestName));
        }

        if (defaultInterestIdList != null && defaultInterestIdList.length > 0
                && !itemList.isEmpty()) {
            itemList.add(0, new SimpleItem(null, getString(R.string.label_select_all_my_interests)));
        }

        return itemList;
    }

    /**
     * GABaseActivity calls this after the maintenance popup's "try again". Nothing is repeated on
     * this screen.
     */
    @Override
    protected void resumeLastOperation() {
    }

    private void intentCloseActivity() {
        sendEvent(R.string.GA_ACTION_INTERESTS_FILTER_CANCEL_TAPPED, null);

        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * The default-row check comes first, so it wins even when the id list is null, and the name
     * becomes the "all my interests" label. If the list is null instead, the "all interests" label
     * is sent with no name. Exactly one id sends the single label and uses the adapter's selected
     * name. Any other size, for example 3, formats GA_LABEL_X_INTERESTS_SELECTED with 3 and leaves
     * the name null.
     */
    private void returnResultToActivity() {
        ArrayList<String> idList = simpleMultiSelectAdapter.getSelectedIdList();
        String name = null;

        if (simpleMultiSelectAdapter.isDefaultSelected()) {
            sendEvent(R.string.GA_ACTION_INTERESTS_FILTER_DONE_TAPPED,
                    getString(R.string.GA_LABEL_MY_INTERESTS_SELECTED));

            name = getString(R.string.label_all_my_interests);

        } else if (idList == null) {
            sendEvent(R.string.GA_ACTION_INTERESTS_FILTER_DONE_TAPPED,
                    getString(R.string.GA_LABEL_ALL_INTERESTS_SELECTED));

        } else {
            int size = idList.size();

            if (size == 1) {
                sendEvent(R.string.GA_ACTION_INTERESTS_FILTER_DONE_TAPPED,
                        getString(R.string.GA_LABEL_ONE_INTEREST_SELECTED));

                name = simpleMultiSelectAdapter.getSelectedName();
            } else {
                String label = String.format(getString(R.string.GA_LABEL_X_INTERESTS_SELECTED), size);
                sendEvent(R.string.GA_ACTION_INTERESTS_FILTER_DONE_TAPPED, label);
            }
        }

        Intent intent = new Intent();
        // The id list goes back as the adapter returned it, null included, under the same key
        // getIntentData reads.
        intent.putExtra("param_interest_id_list", idList);
        intent.putExtra("param_interest_name", name);

        // The caller must match AppConstants.RESULT_CODE_INTEREST rather than RESULT_OK.
        setResult(AppConstants.RESULT_CODE_INTEREST, intent);
        finish();
    }

    /**
     * Every event from this screen uses the neighbours-filter screen name and category. The label
     * may be null, as it is for cancel.
     */
    private void sendEvent(int actionResId, String label) {
        final String screenName =  getString(R.string.GA_SCREEN_NEIGHBOURS_FILTER);
        GAManager.getInstance().sendEvent(this,
                R.string.GA_CATEGORY_NEIGHBOURS_FILTERING,
                actionResId, label, screenName);
    }
}
