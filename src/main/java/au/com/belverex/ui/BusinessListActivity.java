/*
 * Hosts the business list fragment in the drawer screen and relays filtering between it and
 * BusinessFilterActivity. The filter action reads the fragment's current category, sub-category,
 * suburb, location type and sort index, starts the filter screen for result, and on RESULT_OK
 * applies the returned values back to the fragment. Other OK results are forwarded to the fragment
 * unchanged. Choosing the businesses menu entry or resuming resets the fragment to its default
 * filter, while entries other than help and logout reopen HomeActivity with the item's text and
 * close this screen.
 */
package au.com.belverex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.type.TagItem;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.GAManager;

public class BusinessListActivity extends BaseMenuActivity {

    /**
     * Assigned once in onCreate from showFragment; the filter relay, refresh and menu handling all
     * read it.
     */
    private BusinessListFragment businessListFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_list);

        initUIHandlers();
        setupDrawer();
        initBusinessListFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK replies are acted on, so cancelling the filter screen keeps the
        // fragment's current filter.
        if (resultCode == RESULT_OK) {
            if (requestCode == AppConstants.REQUEST_CODE_FILTER)
                onFilterIntent(data);
            else if (businessListFragment != null)
                businessListFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.business, menu);
        // The business menu is inflated before the base class handles the menu, and the base
        // call's return value is passed through unchanged.
        boolean onCreatedOptionsMenu = super.onCreateOptionsMenu(menu);
        super.configureActionBar(SideMenuItemsEnum.BUSINESSES);

        return onCreatedOptionsMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter:
                intentBusinessListFilterActivity();
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back acts here only when drawerClosed() returns false: at the root of its task it opens
        // the home activity instead of finishing, otherwise it finishes.
        if(!drawerClosed()) {
            if (isTaskRoot())
                ActivityUtil.getInstance().startHomeActivity(this);
            else
                finish();
        }
    }

    @Override
    protected void resumeLastOperation() {
        refreshData();
    }

    @Override
    protected void selectItem(SideMenuItemsEnum itemType) {
        switch (itemType) {
            case BUSINESSES:
                // Reselecting this screen's own entry resets the list to its default filter rather
                // than starting a new activity.
                businessListFragment.setDefaultFilter();
                break;

            case HELP:
                showHelp();
                break;

            case LOGOUT:
                showLogoutDialog();
                break;

            default:
                // Any remaining menu entry is passed by its text to HomeActivity, and this screen
                // finishes after starting it.
                intentClose(itemType.getText());
                break;
        }
    }

    private void initBusinessListFragment() {
        // The result of showFragment is cast, so the Businesses tag must produce a
        // BusinessListFragment.
        businessListFragment = (BusinessListFragment) showFragment(R.id.frameLayout_container, TagItem.Businesses, null);
        showHomeActionBar();
    }

    private void showHomeActionBar() {
        setTitle(getString(R.string.label_business_directory));
        showActionDrawer();
        showCounter();
        enableDrawerSwipeMode(true);
    }

    private void refreshData() {
        if (businessListFragment != null)
            businessListFragment.setDefaultFilter();
    }

    private void intentClose(String itemName) {
        Bundle bundle = new Bundle();
        bundle.putString("ItemSelected", itemName);
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    private void onFilterIntent(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // Without extras or a fragment the reply is dropped; missing int extras read as 0,
            // matching the defaults the filter screen uses.
            if (bundle != null && businessListFragment != null) {
                String categoryId = bundle.getString("categoryId");
                String subCategoryId = bundle.getString("param_sub_category_id");
                String suburbId = bundle.getString("param_suburb_id");
                int locationTypeIndex = bundle.getInt("param_location_type_index");
                int sortByIndex = bundle.getInt("param_sort_by_index");
                businessListFragment.applyFilter(categoryId, subCategoryId, suburbId, locationTypeIndex, sortByIndex);
            }
        }
    }

    private void intentBusinessListFilterActivity() {
        sendEventFilterTapped();

        String categoryId = null;
        String subCategoryId = null;
        String suburbId = null;
        int locationTypeIndex = 0;
        int sortByIndex = 0;

        // Without a fragment the filter screen opens with null ids and zero indices, so it shows
        // its default labels.
        if (businessListFragment != null) {
            categoryId = businessListFragment.getCategoryId();
            subCategoryId = businessListFragment.getSubCategoryId();
            suburbId = businessListFragment.getSuburbId();
            locationTypeIndex = businessListFragment.getLocationTypeIndex();
            sortByIndex = businessListFragment.getSortIndex();
        }

        Intent intent = new Intent(this, BusinessFilterActivity.class);
        intent.putExtra("categoryId", categoryId);
        intent.putExtra("param_sub_category_id", subCategoryId);
        intent.putExtra("param_suburb_id", suburbId);
        intent.putExtra("param_location_type_index", locationTypeIndex);
        intent.putExtra("param_sort_by_index", sortByIndex);
        // Request code AppConstants.REQUEST_CODE_FILTER must match the check in onActivityResult.
        startActivityForResult(intent, AppConstants.REQUEST_CODE_FILTER);
    }

    private void sendEventFilterTapped() {
        String screenName = getString(R.string.GA_SCREEN_BUSINESSES);
        GAManager.getInstance().sendEvent(BusinessListActivity.this, R.string.GA_CATEGORY_BUSINESSES,
                R.string.GA_ACTION_BUSINESSES_FILTER_TAPPED, 0, screenName);
    }
}
