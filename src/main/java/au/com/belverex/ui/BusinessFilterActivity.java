/*
 * Lets the user edit four business-list filters (category with optional sub-category, location
 * type, suburb, sort order) and hand them back to the caller. The launching intent seeds the
 * fields through the same four onXIntent handlers that later parse picker results, so each handler
 * both stores its value and refreshes its label. Tapping a row starts a picker for result with the
 * current value, and a RESULT_OK reply replaces just that filter. Tapping view results packs all
 * five fields into the result intent and finishes, while the up button finishes without setting a
 * result.
 */
package au.com.belverex.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.SuburbData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.storage.Preferences;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;

public class BusinessFilterActivity extends GABaseActivity {

    private TextView categoryTextView = null;
    /**
     * Both ids are null when there is no category filter; onCategoryIntent always resets them
     * together before reading, so a new category never keeps an old sub-category.
     */
    private String categoryId = null;
    private String subCategoryId = null;

    private TextView locationTypeTextView = null;
    /**
     * Index into R.array.label_location_type; it is 0 when the intent lacks the extra, since
     * Bundle.getInt returns 0 for a missing key.
     */
    private int locationTypeIndex = 0;

    private TextView locationTextView = null;
    /**
     * Null means no suburb chosen, which onLocationIntent labels as the all-local-suburbs option
     * when the stored account has nearby suburbs.
     */
    private String suburbId = null;

    private TextView sortByTextView = null;
    /**
     * Index into R.array.label_sort_short, defaulting to 0 in the same way as the location type
     * index.
     */
    private int sortByIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_filter);
        // Views must be bound before intentActivity runs, because its handlers write straight into
        // the label TextViews.
        initialise();
        setupActionBar();
        intentActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result, such as backing out of a picker, leaves the current values and labels
        // unchanged; each request code routes to the same parser used for the launch intent.
        if (resultCode == RESULT_OK) {
            if (requestCode == AppConstants.REQUEST_CODE_CATEGORY)
                onCategoryIntent(data);
            else if (requestCode == AppConstants.REQUEST_CODE_LOCATION_TYPE)
                onLocationTypeIntent(data);
            else if (requestCode == AppConstants.REQUEST_CODE_LOCATION)
                onLocationIntent(data);
            else if (requestCode == AppConstants.REQUEST_CODE_SORT_BY)
                onSortByIntent(data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing without setResult gives the caller a cancelled result, so its previous
                // filter stays in place.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initialise() {
        categoryTextView = (TextView) findViewById(R.id.textView_category);
        locationTypeTextView = (TextView) findViewById(R.id.textView_location_type);
        locationTextView = (TextView) findViewById(R.id.textView_location);
        sortByTextView = (TextView) findViewById(R.id.textView_sort_by);

        View categoryView = findViewById(R.id.linearLayout_category);
        View locationTypeView = findViewById(R.id.linearLayout_location_type);
        View locationView = findViewById(R.id.linearLayout_location);
        View sortByView = findViewById(R.id.linearLayout_sort_by);

        View buttonView = findViewById(R.id.textView_view_results);

        categoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentFilterCategory();
            }
        });

        locationTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentFilterLocationType();
            }
        });

        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentFilterLocation();
            }
        });

        sortByView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentFilterSortBy();
            }
        });

        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentSearch();
            }
        });
    }

    @Override
    protected void resumeLastOperation() {
    }

    private void intentActivity() {
        // The caller passes the current filter under the same keys the pickers return, which is
        // why the result handlers can also parse the launch intent.
        Intent intent = getIntent();
        onCategoryIntent(intent);
        onLocationTypeIntent(intent);
        onLocationIntent(intent);
        onSortByIntent(intent);
    }

    private void setupActionBar() {
        final ActionBar actionBar = getActionBar();
        setTitle(R.string.label_refine_filter);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void intentSearch() {
        sendEvent(R.string.GA_ACTION_SEE_RESULTS_TAPPED);

        // Keys must match those read in BusinessListActivity.onFilterIntent; only ids and indices
        // go back, not the display names.
        Intent intent = new Intent();
        intent.putExtra("categoryId", categoryId);
        intent.putExtra("param_sub_category_id", subCategoryId);
        intent.putExtra("param_suburb_id", suburbId);
        intent.putExtra("param_location_type_index", locationTypeIndex);
        intent.putExtra("param_sort_by_index", sortByIndex);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void intentFilterCategory() {
        sendEvent(R.string.GA_ACTION_BUSINESS_CATEGORY_FILTER_TAPPED);

        Intent intent = new Intent(this, FilterBusinessCategoryActivity.class);
        // Each picker receives the current value so it can show the selection; its reply comes
        // back through onActivityResult under the matching request code.
        intent.putExtra("categoryId", categoryId);
        intent.putExtra("param_sub_category_id", subCategoryId);
        startActivityForResult(intent, AppConstants.REQUEST_CODE_CATEGORY);
    }

    private void intentFilterLocationType() {
        sendEvent(R.string.GA_ACTION_BUSINESS_LOCATION_FILTER_TAPPED);

        Intent intent = new Intent(this, FilterBusinessLocationTypeActivity.class);
        intent.putExtra("param_location_type_index", locationTypeIndex);
        startActivityForResult(intent, AppConstants.REQUEST_CODE_LOCATION_TYPE);
    }

    private void intentFilterLocation() {
        sendEvent(R.string.GA_ACTION_BUSINESS_LOCATION_FILTER_TAPPED);

        Intent intent = new Intent(this, FilterBusinessLocationActivity.class);
        intent.putExtra("param_suburb_id", suburbId);
        startActivityForResult(intent, AppConstants.REQUEST_CODE_LOCATION);
    }

    private void intentFilterSortBy() {
        sendEvent(R.string.GA_ACTION_BUSINESS_SORT_FILTER_TAPPED);

        Intent intent = new Intent(this, FilterBusinessSortByActivity.class);
        intent.putExtra("param_sort_by_index", sortByIndex);
        startActivityForResult(intent, AppConstants.REQUEST_CODE_SORT_BY);
    }

    private void onCategoryIntent(Intent intent) {
        // Reset first so an intent without these extras clears the category filter rather than
        // keeping the previous one.
        categoryId = null;
        subCategoryId = null;
        String categoryName = null;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                categoryId = bundle.getString("categoryId");
                subCategoryId = bundle.getString("param_sub_category_id");
                categoryName = bundle.getString("param_category_name");
            }
        }

        // Label fallback when no name is passed: the sub-category's stored name wins, then the
        // category's, then the all-categories string; with only categoryId set, for example, the
        // label is Preferences.getCategoryName for that id.
        if (ObjectUtil.isNullOrEmpty(categoryName)) {
            if (!ObjectUtil.isNullOrEmpty(subCategoryId))
                categoryName = Preferences.getCategoryName(this, subCategoryId);
            else if (!ObjectUtil.isNullOrEmpty(categoryId))
                categoryName = Preferences.getCategoryName(this, categoryId);
            else
                categoryName = getString(R.string.all_categories);
        }

        categoryTextView.setText(categoryName);
    }

    private void onLocationTypeIntent(Intent intent) {
        locationTypeIndex = 0;
        String locationTypeName = null;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                locationTypeIndex = bundle.getInt("param_location_type_index");
                locationTypeName = bundle.getString("param_location_type_name");
            }
        }

        // With no name passed, the label is taken from the string array at the index; an index at
        // or beyond the array end makes getValue return null.
        if (ObjectUtil.isNullOrEmpty(locationTypeName))
            locationTypeName = getValue(R.array.label_location_type, locationTypeIndex);

        locationTypeTextView.setText(locationTypeName);
    }

    private void onLocationIntent(Intent intent) {
        suburbId = null;
        String suburbName = null;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                suburbId = bundle.getString("param_suburb_id");
                suburbName = bundle.getString("param_suburb_name");
            }
        }

        // With no suburb name passed, the label is derived from the stored account; if there is no
        // stored account, suburbName stays null and the label is set to null.
        if (ObjectUtil.isNullOrEmpty(suburbName)) {
            AccountBasicsData accountBasicsData = Preferences.getUserAccount(this);
            if (accountBasicsData != null) {
                SuburbData[] nearbySuburbs = accountBasicsData.getNearbySuburbs();
                boolean hasNearbySuburbs = (nearbySuburbs != null && nearbySuburbs.length > 0);
                boolean hasSuburb = !ObjectUtil.isNullOrEmpty(suburbId);
                if(hasNearbySuburbs && !hasSuburb) {
                    // No suburb chosen but nearby suburbs exist: the count shown is the nearby
                    // suburbs plus one, so 3 nearby suburbs give 4.
                    suburbName = String.format(getString(R.string.label_all_x_local_suburbs), nearbySuburbs.length + 1);
                } else {
                    String userSuburbId = accountBasicsData.getSuburbId();
                    // This branch runs only when there are no nearby suburbs or suburbId is
                    // non-empty, so suburbId is non-null whenever equals is evaluated; when no
                    // nearby suburb id matches, suburbName stays null.
                    if (hasNearbySuburbs && !suburbId.equals(userSuburbId)) {
                        for (int i = 0; i < nearbySuburbs.length; ++i) {
                            SuburbData suburb = nearbySuburbs[i];
                            String id = suburb.getId();
                            if (suburbId.equals(id)) {
                                suburbName = suburb.getName();
                                break;
                            }
                        }
                    } else {
                        suburbName = accountBasicsData.getSuburbName();
                    }
                }
            }
        }
        locationTextView.setText(suburbName);
    }

    private void onSortByIntent(Intent intent) {
        sortByIndex = 0;
        String sortByName = null;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                sortByIndex = bundle.getInt("param_sort_by_index");
                sortByName = bundle.getString("param_sort_by_name");
            }
        }

        if (ObjectUtil.isNullOrEmpty(sortByName))
            sortByName = getValue(R.array.label_sort_short, sortByIndex);

        sortByTextView.setText(sortByName);
    }

    /**
     * Returns null instead of throwing when index is at or past the array end; for example, index
     * 5 on a 3-entry array gives null.
     */
    private String getValue(int id, int index) {
        String value = null;
        String[] retArray = getResources().getStringArray(id);
        if (index < retArray.length)
            value = retArray[index];

        return value;
    }

    /**
     * Every event from this screen is tagged with the business-filtering category and the filter
     * screen name; only the action varies between calls.
     */
    private void sendEvent(int actionId) {
        String screenName = getString(R.string.GA_SCREEN_BUSINESSES_MAIN_FILTER);
        GAManager.getInstance().sendEvent(BusinessFilterActivity.this, R.string.GA_CATEGORY_BUSINESS_FILTERING, actionId, 0, screenName);
    }
}
