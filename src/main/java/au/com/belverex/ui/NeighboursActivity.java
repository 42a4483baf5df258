/*
 * Shows a paged list of neighbour accounts fetched from the server, narrowed by filter values that
 * arrive with the launching intent or come back from NeighboursFilterActivity. onCreate reads the
 * filter into fields, then initialise wires the views and calls requestData, which builds a query
 * map from those fields and sends it through NeighboursHandler. The callback from getCallback
 * hands the response to loadData, which stores the next-page path and has showContent create,
 * reset or append to the NeighboursAdapter. The adapter later reports TaskNotification.Next to
 * trigger loadNextPage with that stored path. The filter fields, nextPage and the adapter are
 * shared state for all these steps, and the progress, content and info helpers switch which of the
 * loading bar, list and message is visible.
 */
package au.com.belverex.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.GetNeighboursData;
import au.com.belverex.api.data.NeighbourCounters;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.NeighboursHandler;
import au.com.belverex.callback.ISimpleTask;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.NeighbourSortBy;
import au.com.belverex.type.TaskNotification;
import au.com.belverex.ui.adapters.NeighboursAdapter;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.NaboLinearLayoutManager;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NeighboursActivity extends BaseMenuActivity {

    private SwipeRefreshLayout contentSwipeRefreshLayout;

    private RecyclerView contentRecyclerView;

    private View loadingProgressBar;

    private TextView infoTextView;

    /**
     * Kept as a field so scrolling can be locked during a pull refresh and the list scrolled back
     * to the top when results are replaced.
     */
    private NaboLinearLayoutManager naboLinearLayoutManager;

    /**
     * Null until the first response arrives; showContent creates it once and afterwards only
     * resets or appends, and intentInterest does nothing while it is null.
     */
    private NeighboursAdapter neighboursAdapter;

    // Filter parameters
    private ArrayList<String> suburbIdList;
    private ArrayList<String> interestIdList;
    private String filterSuburbName;
    private String locationName;
    private String interestName;
    /**
     * Search radius; 0 means no distance parameter is sent in the query.
     */
    private int locationRangeValue = 0;

    private boolean suburbLeadsOnly = false;

    /**
     * searchBy is used as the query key and searchByValue as its value, so the pair is only
     * meaningful together.
     */
    private String searchBy;
    private String searchByValue;

    /**
     * Defaults to the Newest sort key; isDefaultFilter compares against that key.
     */
    private String sortBy;

    /**
     * Server path for the following page, set by loadData from the response's next value and null
     * when there is none or an empty next page arrived.
     */
    private String nextPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_neighbours);

        // The filter must be read before initialise, because initialise ends with requestData,
        // which builds its query from these fields.
        initialiseFilter();
        initialise();
    }

    /**
     * Resets every filter field to its default first, so a missing intent or missing extras leave
     * the default filter, then overrides each field from the launching intent's extras.
     */
    private void initialiseFilter() {

        suburbIdList = null;
        interestIdList = null;

        filterSuburbName = null;
        locationName = null;
        interestName = null;

        searchBy = null;
        searchByValue = null;

        sortBy = NeighbourSortBy.Newest.getKey();

        locationRangeValue = 0;

        suburbLeadsOnly = false;

        Intent intent = getIntent();
        if (intent != null) {

            Bundle bundle = intent.getExtras();

            if (bundle != null) {

                suburbIdList = bundle.getStringArrayList("param_suburb_id_list");
                interestIdList = bundle.getStringArrayList("param_interest_id_list");

                filterSuburbName = bundle.getString("param_suburb_name", null);
                locationName = bundle.getString("param_location_name", null);
                interestName = bundle.getString("param_interest_name", null);

                locationRangeValue = bundle.getInt("param_location_range", 0);

                suburbLeadsOnly = bundle.getBoolean("param_suburb_leads_only", false);

                searchBy = bundle.getString("param_search_by", null);
                searchByValue = bundle.getString("param_search_by_value", null);

                // If the extra is absent, the Newest key is kept as the sort order.
                sortBy = bundle.getString("param_sort_by_key", NeighbourSortBy.Newest.getKey());
            }
        }
    }

    /**
     * True only when each checked field still holds the value initialiseFilter gives it without
     * extras; the negation is passed to the adapter as its filter flag. Example: any suburb list,
     * or a locationRangeValue of 5, makes this false.
     */
    private boolean isDefaultFilter() {

        return (    suburbIdList == null
                &&  interestIdList == null
                &&  filterSuburbName == null
                &&  interestName == null
                &&  searchBy == null
                &&  searchByValue == null
                &&  sortBy.equals(NeighbourSortBy.Newest.getKey())
                &&  locationRangeValue == 0
                &&  suburbLeadsOnly == false);
    }

    private void initialise() {

        contentSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_content);
        contentRecyclerView = (RecyclerView) findViewById(R.id.recyclerView_content);
        loadingProgressBar = findViewById(R.id.progressBar_loading);
        infoTextView = (TextView) findViewById(R.id.textView_info);

        naboLinearLayoutManager = new NaboLinearLayoutManager(this);

        contentRecyclerView.setLayoutManager(naboLinearLayoutManager);

        // SwipeRefreshLayout
        contentSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // A pull refresh passes true so the list stays on screen with the swipe spinner while
            // scrolling is locked; the result still replaces the list rather than appending.
            @Override
            public void onRefresh() {

                // request the content page
                requestData(true);
            }
        });

        // Initialise the UI handlers of the parent class
        initUIHandlers();

        setupDrawer();
        setActivityTitle();

        // The first load uses the full-screen progress bar and hides both the list and the info
        // text.
        requestData(false);
    }

    private void setActivityTitle() {
        setTitle("Neighbours");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.neighbours, menu);
        boolean result = super.onCreateOptionsMenu(menu);

        // The action bar is configured after the base class has handled the inflated menu.
        super.configureActionBar(SideMenuItemsEnum.NEIGHBOURS);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_neighbours_filter) {
            // Neighbours filter
            intentNeighboursFilterActivity();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // AppConstants.REQUEST_CODE_FILTER is the request code passed to startActivityForResult
        // when opening NeighboursFilterActivity; only result AppConstants.RESULT_CODE_SEARCH
        // applies the returned filter.
        if (requestCode == AppConstants.REQUEST_CODE_FILTER) {
            if (resultCode == AppConstants.RESULT_CODE_SEARCH) {
                // Neighbours Filter
                intentSearch(data);
            }
        }
        else if (requestCode == AppConstants.REQUEST_CODE_EDIT) {
            // Results from an edit request carry updated interest ids that only change the
            // adapter's display; the list is not requested again.
            if (resultCode == AppConstants.RESULT_CODE_INTEREST) {
                // Interest
                intentInterest(data);
            }
        }
    }

    private void intentInterest(Intent data) {

        // Before the first response there is no adapter to update, so the returned ids are
        // dropped.
        if (neighboursAdapter == null) {
            return;
        }

        if (data != null) {

            Bundle bundle = data.getExtras();

            if (bundle != null) {
                String[] interestIds = bundle.getStringArray("param_item_value");
                neighboursAdapter.setInterestIds(interestIds);
            }
        }
    }

    /**
     * Replaces every filter field with the values the filter screen returned and reloads from the
     * first page; getString, getInt and getBoolean without defaults give null, 0 or false for
     * absent keys. When data or its extras are null the old filter is kept, but the request still
     * runs.
     */
    private void intentSearch(Intent data) {

        if (data != null) {

            Bundle bundle = data.getExtras();

            if (bundle != null) {

                suburbIdList = bundle.getStringArrayList("param_suburb_id_list");
                interestIdList = bundle.getStringArrayList("param_interest_id_list");

                filterSuburbName = bundle.getString("param_suburb_name");
                locationName = bundle.getString("param_location_name");
                interestName = bundle.getString("param_interest_name");

                locationRangeValue = bundle.getInt("param_location_range");

                suburbLeadsOnly = bundle.getBoolean("param_suburb_leads_only");

                searchBy = bundle.getString("param_search_by");
                searchByValue = bundle.getString("param_search_by_value");

                sortBy = bundle.getString("param_sort_by_key");

            }
        }

        // request the content page
        requestData(false);
    }

    /**
     * Suburbs, sort and version are always present, while interests, distance, the search pair and
     * onlySuburbLeads are added only when set. Example: the default filter gives suburbs
     * "all-suburbs", sort set to the Newest key and the stored version.
     */
    private Map<String, Object> getQuery() {

        Map<String, Object> query = new HashMap<>();

        // Suburb Ids
        addSuburbs(query);

        String version = Preferences.getVersion(this);

        // sort
        query.put("sort", sortBy);
        // version
        query.put("version", version);

        // Interest Ids
        if ((interestIdList != null) && (!interestIdList.isEmpty())) {
            addInterests(query);
        }

        // distance
        if (locationRangeValue > 0) {
            query.put("distance", locationRangeValue);
        }

        // search by
        if (!ObjectUtil.isNullOrEmpty(searchByValue)) {
            // Inclusion depends only on searchByValue; the key is whatever searchBy holds.
            query.put(searchBy, searchByValue);
        }

        // Suburb Leads
        if (suburbLeadsOnly) {
            query.put("onlySuburbLeads", true);
        }

        return query;
    }

    /**
     * Joins the suburb ids with "|" into one value. Example: ["12", "34", "56"] gives "12|34|56",
     * while a null or empty list gives "all-suburbs".
     */
    private void addSuburbs(Map<String, Object> query) {

        StringBuilder builder = new StringBuilder();

        if ((suburbIdList != null) && (!suburbIdList.isEmpty())) {

            builder.append(suburbIdList.get(0));

            for (int index = 1; index < suburbIdList.size(); index++) {

                String id = suburbIdList.get(index);

                builder.append("|");
                builder.append(id);
            }
        }
        else {
            // All (default)
            builder.append("all-suburbs");
        }

        query.put("suburbs", builder.toString());
    }

    /**
     * Same joining as addSuburbs but with no fallback: the list must be non-empty, which getQuery
     * checks before calling, since get(0) would throw on an empty list. Example: ["7", "9"] gives
     * "7|9".
     */
    private void addInterests(Map<String, Object> query) {

        StringBuilder builder = new StringBuilder();

        builder.append(interestIdList.get(0));

        for (int index = 1; index < interestIdList.size(); index++) {

            String id = interestIdList.get(index);

            builder.append("|");
            builder.append(id);
        }

        query.put("interests", builder.toString());
    }

    /**
     * A missing body or missing data shows the generic error for a first-page load, or just stops
     * the progress for a next-page load; otherwise the page goes to showContent to be shown, reset
     * or appended.
     */
    private void loadData(GetNeighboursData response, boolean forNextPage) {

        boolean noResponseData = false;

        if (response != null) {

            GetNeighboursData.NeighboursData neighboursData = response.getData();

            if (neighboursData != null) {

                List<AccountBasicsData> listData = neighboursData.getItems();
                NeighbourCounters counters = neighboursData.getCounters();

                boolean noPageData = false;

                if ((listData == null) || listData.isEmpty()) {
                    noPageData = true;
                }

                // Clear the next page
                nextPage = null;

                // Only an empty next page skips showContent; an empty first-page response still
                // reaches it and shows an empty list.
                if ((forNextPage) && (noPageData)) {
                    // don't append data
                    hideProgress();
                }
                else {
                    // Store the details of the next page
                    nextPage = neighboursData.getNext();

                    // When the next value begins with "/", the first "//" in it is removed.
                    // Example: "//api/neighbours?page=2" becomes "api/neighbours?page=2", while
                    // "/api/neighbours?page=2" has no "//" and stays unchanged.
                    if (    nextPage != null
                            && nextPage.startsWith("/")) {

                        nextPage = nextPage.replaceFirst("//", "");
                    }

                    // show the data, append
                    showContent(listData, counters, forNextPage);
                }

            } else {
                noResponseData = true;
            }
        }
        else {
            noResponseData = true;
        }

        if (noResponseData) {

            if (forNextPage) {
                // can't add anymore
                hideProgress();
            }
            else {
                // Passing null makes showInfo fall back to the generic error string.
                showInfo(null);
            }
        }
    }


    /**
     * On the first call, builds the adapter from the stored account's suburb name and interest ids
     * and from the computed card sizes. Later calls append a next page or replace the list and
     * scroll it to the top.
     */
    private void showContent(List<AccountBasicsData> listData, NeighbourCounters counters, boolean forNextPage) {

        if (neighboursAdapter == null) {

            String monitorSuburbName = null;
            String[] monitorInterestIds = null;

            AccountBasicsData userAccount = Preferences.getUserAccount(this);
            if (userAccount != null) {
                // Monitor screen settings for the user account
                monitorSuburbName = userAccount.getSuburbName();
                monitorInterestIds = userAccount.getInterestIds();
            }

            // Get the display width in pixels
            int displayWidth = ViewUtil.getInstance().getSize(this).x;

            Resources res = getResources();

            int neighboursListPadding = res.getDimensionPixelSize(R.dimen.padding_default);
            int neighboursListViewSpacing = res.getDimensionPixelSize(R.dimen.padding_default_small);
            int neighboursListCardBottomMargin = res.getDimensionPixelSize(R.dimen.padding_default);

            // Lays out two cards per row: three paddings (both edges and the gap) come off the
            // display width, the rest is halved, then half the spacing is subtracted. Example:
            // width 1080, padding 32 and spacing 16 give (1080 - 96) / 2 - 8 = 484 pixels.
            int imageWidth = ((displayWidth - (neighboursListPadding * 3)) / 2) - (neighboursListViewSpacing / 2); // pixels

            boolean filter = (!isDefaultFilter());

            boolean interests = ((interestIdList != null) && (interestIdList.size() > 0));

            neighboursAdapter = new NeighboursAdapter(this,
                                                        listData,
                                                        counters,
                                                        monitorInterestIds,
                                                        monitorSuburbName,
                                                        filterSuburbName,
                                                        locationRangeValue,
                                                        imageWidth,
                                                        neighboursListPadding,
                                                        neighboursListViewSpacing,
                                                        neighboursListCardBottomMargin,
                                                        filter,
                                                        interests,
                                                        new ISimpleTask() {
                                                            // The adapter reports Next when it needs the
                                                            // following page, which starts loadNextPage with the
                                                            // stored nextPage.
                                                            @Override
                                                            public void onTaskRequestResult(TaskNotification notification) {
                                                                if (notification == TaskNotification.Next) {
                                                                    loadNextPage();
                                                                }
                                                            }
                                                        });

            contentRecyclerView.setAdapter(neighboursAdapter);

            // show the content
            showContent();
        }
        else {
            if (forNextPage) {
                // append
                neighboursAdapter.append(listData);
                // update the progress
                hideProgress();
            }
            else {

                // reset
                boolean filter = (!isDefaultFilter());

                // A first-page result (new filter or refresh) recomputes the filter and interests
                // flags, because the filter may have changed since the adapter was built. The list
                // is scrolled to the top before its data is replaced.
                boolean interests = ((interestIdList != null) && (interestIdList.size() > 0));

                // Scroll List to the beginning
                naboLinearLayoutManager.scrollToPosition(0);

                // refresh the data
                neighboursAdapter.setDataList(listData, counters, filterSuburbName, locationRangeValue, filter, interests);
                showContent();
            }
        }
    }

    /**
     * Shows a message in place of the list, with a null or empty message falling back to the
     * generic error string. Swipe refresh is re-enabled so a pull can retry the load.
     */
    private void showInfo(String message) {

        String info;

        if (ObjectUtil.isNullOrEmpty(message)) {
            info = getString(R.string.label_oops_something_went_wrong);
        }
        else {
            info = message;
        }

        // no progress
        loadingProgressBar.setVisibility(View.GONE);
        contentSwipeRefreshLayout.setRefreshing(false);
        contentSwipeRefreshLayout.setEnabled(true);
        naboLinearLayoutManager.setScrollEnabled(true);
        // no content
        contentRecyclerView.setVisibility(View.GONE);
        // info
        infoTextView.setText(info);
        infoTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Both results are dropped unless isActive() returns true when they arrive. The status code is
     * ignored: a failed first-page load shows the error message (or the generic one when it is
     * empty), while a failed next page only stops the progress and keeps the list.
     */
    private ApiCallback getCallback(final boolean forNextPage) {

        return new ApiCallback() {

            @Override
            public void onSuccess(Data response) {

                if (isActive()) {

                    // The cast expects NeighboursHandler to deliver GetNeighboursData for these
                    // requests and would throw ClassCastException for any other Data type.
                    GetNeighboursData data = (GetNeighboursData) response;
                    loadData(data, forNextPage);
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {

                if (isActive()) {

                    // ignore status code

                    if (forNextPage) {
                        hideProgress();
                    }
                    else {
                        showInfo(errorMessage);
                    }
                }
            }
        };
    }

    /**
     * Always starts from the first page with getCallback(false), so its result resets the list;
     * refresh only selects which progress display is used.
     */
    private void requestData(boolean refresh) {

        showProgress(refresh);

        ApiCallback callback = getCallback(false);
        NeighboursHandler.getNeighbours(this, getQuery(), callback);
    }

    /**
     * Fetches the stored next-page path using the application context, and its callback appends to
     * the list rather than replacing it.
     */
    private void loadNextPage() {

        showProgress();

        ApiCallback callback = getCallback(true);
        NeighboursHandler.getByPath(getApplicationContext(), nextPage, callback);
    }

    /**
     * A pull refresh keeps the list and its swipe spinner on screen and only locks scrolling; any
     * other load swaps the list and message for the centred progress bar and disables pulling.
     */
    private void showProgress(boolean refresh) {

        if(refresh) {
            naboLinearLayoutManager.setScrollEnabled(false);
        } else {
            contentSwipeRefreshLayout.setEnabled(false);
            infoTextView.setVisibility(View.GONE);
            contentRecyclerView.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used for next pages: the list stays visible and the progress bar shows with pulling disabled
     * until hideProgress or showContent runs.
     */
    private void showProgress() {

        contentSwipeRefreshLayout.setEnabled(false);
        loadingProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Ends any kind of loading without changing whether the list or the message is visible.
     */
    private void hideProgress() {
        contentSwipeRefreshLayout.setEnabled(true);
        contentSwipeRefreshLayout.setRefreshing(false);
        naboLinearLayoutManager.setScrollEnabled(true);
        loadingProgressBar.setVisibility(View.GONE);
    }

    /**
     * Leaves only the list visible and unlocks pulling and scrolling after a successful load.
     */
    private void showContent() {

        contentSwipeRefreshLayout.setRefreshing(false);
        contentSwipeRefreshLayout.setEnabled(true);
        loadingProgressBar.setVisibility(View.GONE);
        infoTextView.setVisibility(View.GONE);
        naboLinearLayoutManager.setScrollEnabled(true);
        contentRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * NEIGHBOURS is this screen, so it does nothing; help and logout are handled by the base
     * class, and any other item closes this screen and passes the item's text on to HomeActivity.
     */
    @Override
    protected void selectItem(SideMenuItemsEnum item) {

        switch (item) {
            case NEIGHBOURS:
                break;
            case HELP:
                super.showHelp();
                break;
            case LOGOUT:
                super.showLogoutDialog();
                break;
            default:
                String itemText = item.getText();
                intentClose(itemText);
                break;
        }
    }

    @Override
    protected void resumeLastOperation() {

    }

    @Override
    public void onBackPressed() {

        // Back is handed to ActivityUtil only when drawerClosed() returns false; otherwise this
        // method does nothing more.
        if (!drawerClosed()) {
            ActivityUtil.getInstance().onBackPressed(this);
        }
    }

    /**
     * Sends the current filter so the filter screen opens with it; the result comes back through
     * onActivityResult with request code AppConstants.REQUEST_CODE_FILTER.
     */
    private void intentNeighboursFilterActivity() {

        // GA
        sendEvent(R.string.GA_ACTION_NEIGHBOURS_FILTER_TAPPED);

        Intent intent = new Intent(this, NeighboursFilterActivity.class);

        // Every filter field is sent under the same keys that initialiseFilter and intentSearch
        // read, so the filter screen starts from the current values.
        intent.putStringArrayListExtra("param_suburb_id_list", suburbIdList);
        intent.putStringArrayListExtra("param_interest_id_list", interestIdList);

        // Filter parameters

        intent.putExtra("param_suburb_name", filterSuburbName);
        intent.putExtra("param_location_range", locationRangeValue);
        intent.putExtra("param_location_name", locationName);
        intent.putExtra("param_interest_name", interestName);

        intent.putExtra("param_suburb_leads_only", suburbLeadsOnly);

        intent.putExtra("param_sort_by_key", sortBy);
        intent.putExtra("param_search_by", searchBy);
        intent.putExtra("param_search_by_value", searchByValue);

        // Start the activity
        startActivityForResult(intent, AppConstants.REQUEST_CODE_FILTER);
    }

    /**
     * The two flags clear the existing task so HomeActivity starts as its root, and finish ends
     * this screen; HomeActivity receives the selected item's text under "ItemSelected".
     */
    private void intentClose(String itemName) {

        // create the intent
        Bundle bundle = new Bundle();
        bundle.putString("ItemSelected", itemName);

        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtras(bundle);

        // start the activity
        startActivity(intent);
        finish();
    }

    /**
     * Records an analytics event under the neighbours category and screen name, with the given
     * action and a value of 0.
     */
    protected void sendEvent(int actionId) {

        String screeenName = getString(R.string.GA_SCREEN_NEIGHBOURS);

        GAManager.getInstance().sendEvent(this,
                                            R.string.GA_CATEGORY_NEIGHBOURS, actionId, 0, screeenName);
    }
}
