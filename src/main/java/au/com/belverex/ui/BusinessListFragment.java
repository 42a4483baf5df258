/*
 * Shows a paged, filterable list of businesses inside a swipe-to-refresh list, and switches
 * between a loading indicator, the list, an error message and an invite placeholder. Each filter
 * change, refresh or first load clears the paging cursor and calls loadData(true). Reaching the
 * end of the list while a cursor is held calls loadData(false) for the next page. loadData builds
 * the query through getQuery, which consumes the cursor, and hands the response to
 * setupListWithData, which stores the next cursor, fills or extends the adapter and picks the
 * visible state. A generation counter shared by these calls discards success responses that belong
 * to an earlier reset, and a row returned from the details screen is updated in place.
 */
package au.com.belverex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.BusinessData;
import au.com.belverex.api.data.BusinessItem;
import au.com.belverex.api.data.BusinessResponse;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.BusinessHandler;
import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.adapters.BusinessListAdapter;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;

import com.google.gson.Gson;

import java.util.List;
import java.util.Locale;

public class BusinessListFragment extends GABaseFragment {

    private SwipeRefreshLayout businessSwipeRefreshLayout;
    private View loadingProgressBar;
    private TextView errorTextView;
    /**
     * Holds the invite layout, which is inflated into it the first time showInvite runs.
     */
    private ViewGroup placeHolderFrameLayout = null;
    private ListView businessListView;
    private BusinessListAdapter businessListAdapter;

    /**
     * Paging cursor taken from the "start" query parameter of the last response's next URL. Null
     * or empty means the first page is requested, or that no further page is known. getQuery
     * clears it once it has been sent.
     */
    private String startIndex;
    /**
     * Current filter. Null ids and zero indexes make up the default filter checked by
     * isDefaultFilter. The two indexes pick entries of the value_location_type and value_sort
     * string arrays.
     */
    private String categoryId;
    private String subCategoryId;
    private String suburbId;
    private int locationTypeIndex;
    private int sortIndex;
    /**
     * Incremented on every reset load; a success callback whose captured value no longer matches
     * this is ignored.
     */
    private int loadGeneration;

    /**
     * Inflates the layout and wires it. initialise ends by starting the first load, so the
     * returned view already shows the loading indicator.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_business_list, container, false);
        initialise(rootView);
        return rootView;
    }

    /**
     * Only an OK result for the details request is handled here. Any other result code goes to the
     * superclass, and OK results with other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case AppConstants.REQUEST_CODE_DETAIL:
                    onResultBusinessDetails(data);
                    break;

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Initialize the layout.
     */
    private void initialise(View rootView) {
        // Views are looked up before the swipe and list setup and before setDefaultFilter, because
        // the show and hide helpers that setDefaultFilter calls dereference these fields.
        loadingProgressBar = rootView.findViewById(R.id.progressBar_loading);
        errorTextView = (TextView) rootView.findViewById(R.id.textView_error);
        placeHolderFrameLayout = (ViewGroup) rootView.findViewById(R.id.frameLayout_place_holder);
        initialiseSwipeRefresh(rootView);
        initialiseList(rootView);
        setHasOptionsMenu(true);
        setDefaultFilter();
    }

    private void initialiseSwipeRefresh(View rootView) {
        businessSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout_business);
        businessSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Dropping the held cursor makes the refresh ask for the first page and
                        // replace the list rather than append to it.
                        startIndex = null;
                        loadData(true);
                    }
                }
        );
    }

    private void initialiseList(View rootView) {
        businessListView = (ListView) rootView.findViewById(R.id.listView_business);
        // Loads the next page once the end of the list is reached
        businessListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // NOP
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires once the last row is visible, e.g. first visible 15 plus 5 visible equals
                // 20 total. onScroll can fire many times at the end, but getQuery clears
                // startIndex as soon as a request is built, so only one page request goes out
                // until a response sets a new cursor.
                if ((firstVisibleItem + visibleItemCount == totalItemCount) && !ObjectUtil.isNullOrEmpty(startIndex)) {
                    showLoadingProgress();
                    loadData(false);
                }
            }
        });
        businessListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The list position indexes the adapter, and it is also sent to the details screen
                // so the row can be found again when a result comes back.
                BusinessItem item = businessListAdapter.getItem(position);
                intentBusinessDetailsActivity(item, position);
            }
        });
    }

    private void onResultBusinessDetails(Intent data) {
        if (businessListAdapter == null || data == null) {
            return;
        }
        Bundle extras = data.getExtras();
        if (extras != null) {
            // Reads the row id, position and flag sent back by the details screen. Nothing changes
            // unless there is a non-empty id and a position other than -1.
            String itemId = extras.getString("param_item_id", null);
            int position = extras.getInt("param_position", -1);
            boolean value = extras.getBoolean("param_item_value", false);
            if (!ObjectUtil.isNullOrEmpty(itemId) && position != -1) {
                businessListAdapter.updateItem(position, itemId, value);
            }
        }
    }

    /**
     * Public reset to the unfiltered query: it clears every filter and the cursor, hides all
     * areas, then starts a fresh load behind the loading indicator. If the default filter yields
     * no businesses, the invite placeholder is shown rather than an error.
     */
    public void setDefaultFilter() {
        categoryId = null;
        subCategoryId = null;
        suburbId = null;
        locationTypeIndex = 0;
        sortIndex = 0;
        startIndex = null;

        hideLoadingProgress();
        hideList();
        hideError();
        hideInvite();

        showLoadingProgress();
        loadData(true);
    }

    /**
     * Applies the input filters to query the businesses.
     *
     * @param category     The business category that we are querying for.
     * @param subcategory  The business sub category that we are querying for.
     * @param suburb       The suburb to query for.
     * @param locationType The index of the location type.
     * @param sort         The index of the sort order.
     */
    public void applyFilter(String category, String subcategory, String suburb, int locationType,
                            int sort) {
        // Same steps as setDefaultFilter but with the given values. The indexes must be valid for
        // the string arrays read in getQuery. Passing nulls and zeros makes isDefaultFilter true
        // again.
        categoryId = category;
        subCategoryId = subcategory;
        suburbId = suburb;
        locationTypeIndex = locationType;
        sortIndex = sort;
        startIndex = null;

        hideLoadingProgress();
        hideList();
        hideError();
        hideInvite();

        showLoadingProgress();
        loadData(true);
    }

    /**
     * Whether no filter other than the default one is applied.
     */
    private boolean isDefaultFilter() {
        return categoryId == null && subCategoryId == null && suburbId == null &&
                locationTypeIndex == 0 && sortIndex == 0;
    }

    /**
     * Called with (totalResults, totalBusinesses). When the two match it uses the plural "nearby"
     * text, otherwise the "found" text; e.g. 12 and 12 give the plural for 12, while 5 and 40
     * format the found string with 5 and 40.
     */
    private String getListViewHeaderText(int numberOfResults, int totalApproved) {
        Resources resources = this.getResources();
        return numberOfResults == totalApproved ? resources.getQuantityString(R.plurals.label_businesses_nearby,
                numberOfResults, numberOfResults) :
                String.format(this.getString(R.string.label_businesses_found), numberOfResults, totalApproved);
    }

    private void showError(String errorText) {
        // A null or empty message falls back to the generic error text.
        if (ObjectUtil.isNullOrEmpty(errorText)) {
            errorText = getString(R.string.label_oops_something_went_wrong);
        }

        hideLoadingProgress();
        hideList();
        hideInvite();

        errorTextView.setText(errorText);
        errorTextView.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorTextView.setText(null);
        errorTextView.setVisibility(View.GONE);
    }

    private void showInvite() {
        hideLoadingProgress();
        hideList();
        hideError();

        // The invite layout is inflated and its button wired only once; later calls just make the
        // placeholder visible again.
        if (placeHolderFrameLayout.getChildCount() == 0) {
            Activity activity = getActivity();
            activity.getLayoutInflater().inflate(R.layout.item_invite_business,
                    placeHolderFrameLayout, true);
            Button btnInvite = (Button) placeHolderFrameLayout.findViewById(R.id.button_invite_businesses);
            btnInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intentChooseInviteActivity();
                }
            });
        }
        placeHolderFrameLayout.setVisibility(View.VISIBLE);
    }

    private void hideInvite() {
        placeHolderFrameLayout.setVisibility(View.GONE);
    }

    private void hideList() {
        businessSwipeRefreshLayout.setVisibility(View.GONE);
    }

    private void showList() {
        hideLoadingProgress();
        hideError();
        hideInvite();

        businessSwipeRefreshLayout.setVisibility(View.VISIBLE);
    }

    /**
     * showError, showInvite and showList each hide the other areas before showing their own. This
     * method only adds the spinner, so it can sit over a visible list while the next page loads.
     */
    private void showLoadingProgress() {
        loadingProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoadingProgress() {
        // Also stops the swipe refresh spinner, so every state change that hides the loader ends a
        // pull-to-refresh.
        businessSwipeRefreshLayout.setRefreshing(false);
        loadingProgressBar.setVisibility(View.GONE);
    }

    /**
     * resetList true replaces the list with the first page, and false appends the next page. The
     * query is built, and the cursor consumed, before the request is sent.
     */
    private void loadData(final boolean resetList) {
        Context context = getContext();
        StringBuilder query = getQuery();
        // A page asked for before a reset is dropped.
        final int generation = resetList ? ++loadGeneration : loadGeneration;
        // For example, a next-page load taken at generation 3 and then a pull-to-refresh that
        // moves the counter to 4 means the page result no longer matches and is dropped.
        BusinessHandler.getBusinessList(context, query, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                // setupListWithData repeats the isActive check, so a success that arrives after
                // the fragment is gone leaves the UI alone.
                if (generation == loadGeneration) {
                    setupListWithData(data, resetList);
                }
            }

            @Override
            public void onFailure(int statusCode, String error) {
                // Callbacks can arrive after the fragment stops being active, in which case the
                // views are not touched.
                if (!isActive()) {
                    return;
                }

                if (!isActive()) {
                    return;
                }

                // With nothing on screen the failure replaces the list: for 400 and 403 the
                // server's error text is shown, and for any other status the generic message. With
                // rows already shown, the rows stay and a toast reports the failure.
                if (businessListAdapter == null || businessListAdapter.isEmpty()) {
                    if (statusCode == 400 || statusCode == 403) {
                        showError(error);
                    } else {
                        showError(null);
                    }
                } else {
                    hideLoadingProgress();
                    Toast.makeText(getActivity(),
                            getString(R.string.label_oops_something_went_wrong),
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }

    /**
     * data must be a BusinessResponse or null. A null response or null payload is treated like an
     * empty page with zero totals.
     */
    private void setupListWithData(Data data, boolean resetList) {
        if (!isActive()) {
            return;
        }

        List<BusinessItem> businesses = null;
        int totalBusinesses = 0;
        int totalResults = 0;
        if (data != null) {
            BusinessData businessData = ((BusinessResponse) data).getData();
            if (businessData != null) {
                businesses = businessData.getItems();
                totalBusinesses = businessData.getTotalBusinesses();
                totalResults = businessData.getTotalResults();
                if (businesses != null && !businesses.isEmpty()) {
                    // The cursor is only updated when the page has items and a next URL. Otherwise
                    // it stays null after getQuery, which stops further scroll loads. For example,
                    // a next URL with ?start=40 sets startIndex to "40".
                    String nextUrl = businessData.getNext();
                    if (!ObjectUtil.isNullOrEmpty(nextUrl)) {
                        Uri nextUri = Uri.parse(nextUrl);
                        startIndex = nextUri.getQueryParameter("start");
                    }
                }
            }
        }

        boolean hasBusinesses = businesses != null && !businesses.isEmpty();
        if (hasBusinesses) {
            // The first non-empty page creates the adapter with its header. A reset after that
            // swaps the header and the data, reattaches the adapter and scrolls to the top. A next
            // page is appended.
            if (businessListAdapter == null) {
                WindowManager windowManager = getActivity().getWindowManager();
                String header = getListViewHeaderText(totalResults, totalBusinesses);
                businessListAdapter = new BusinessListAdapter(getContext(), windowManager,
                        businesses, header);
                businessListView.setAdapter(businessListAdapter);
            } else if (resetList) {
                String header = getListViewHeaderText(totalResults, totalBusinesses);
                businessListAdapter.setHeaderText(header);
                businessListAdapter.setData(businesses);
                businessListView.setAdapter(businessListAdapter);
                businessListView.setSelection(0);
            } else {
                businessListAdapter.addData(businesses);
            }
            showList();
        } else if (resetList || businessListAdapter == null || businessListAdapter.getCount() == 0) {
            // only clear list if data is reset or when we try to load more but there are no more
            boolean defaultFilter = isDefaultFilter();
            // With no rows to keep, the default filter shows the invite placeholder, while a
            // narrowed filter shows the header text as the message; e.g. totals of 0 and 0 give
            // the plural text for 0.
            if (defaultFilter) {
                showInvite();
            } else {
                String header = getListViewHeaderText(totalResults, totalBusinesses);
                showError(header);
            }
        } else {
            // An empty next page with rows already shown only ends the loading indicator; the list
            // is kept.
            hideLoadingProgress();
        }
    }

    /**
     * Appends the query parameters to a string builder. Suburbs are added as indexed
     * parameters, ex. suburbs[0], suburbs[1].
     *
     * @return The query string in the format of a string builder.
     */
    private StringBuilder getQuery() {
        Context context = getContext();
        String version = Preferences.getVersion(context);
        StringBuilder sb = new StringBuilder();
        ObjectUtil.appendParameter(sb, "version", version);
        ObjectUtil.appendParameter(sb, "start", startIndex);
        ObjectUtil.appendParameter(sb, "category", categoryId);
        ObjectUtil.appendParameter(sb, "subcategory", subCategoryId);
        // Indexes are turned into the values stored in the string arrays, so index 0 sends the
        // first entry of each.
        appendParameter(context, sb, R.array.value_location_type, "locationType", locationTypeIndex);
        appendParameter(context, sb, R.array.value_sort, "sort", sortIndex);
        appendSuburbQuery(context, sb, suburbId);
        // Clearing the cursor here marks it as used; setupListWithData sets it again only if the
        // response has a further page.
        startIndex = null;
        return sb;
    }

    private void appendParameter(Context context, StringBuilder sb, int stringArrayId, String key, int index) {
        Resources res = context.getResources();
        String[] values = res.getStringArray(stringArrayId);
        // index must lie within the array, or this throws ArrayIndexOutOfBoundsException.
        String value = values[index];
        ObjectUtil.appendParameter(sb, key, value);
    }

    private void appendSuburbQuery(Context context, StringBuilder sb, String suburbId) {
        // With no suburb chosen, the signed-in account's suburbs are sent: the primary as
        // suburbs[0] and the nearby ones after it, e.g. two nearby ids give suburbs[0], suburbs[1]
        // and suburbs[2]. Without a stored account no suburb parameter is added.
        if (ObjectUtil.isNullOrEmpty(suburbId)) {
            AccountBasicsData basics = Preferences.getUserAccount(context);
            if (basics != null) {
                String[] nearbySuburbIds = basics.getNearbySuburbIds();
                String primarySuburbId = basics.getSuburbId();
                int i = 0;
                ObjectUtil.appendParameter(sb, String.format(Locale.getDefault(), "%1$s[%2$d]", "suburbs", i), primarySuburbId);
                for (String nearbySuburbId : nearbySuburbIds) {
                    i++;
                    ObjectUtil.appendParameter(sb, String.format(Locale.getDefault(), "%1$s[%2$d]", "suburbs", i), nearbySuburbId);
                }
            }
        } else {
            // A chosen suburb is sent alone as suburbs[0] in place of the account's suburbs.
            int i = 0;
            ObjectUtil.appendParameter(sb, String.format(Locale.getDefault(), "%1$s[%2$d]", "suburbs", i), suburbId);
        }
    }

    /**
     * These getters return the filter last set by applyFilter or setDefaultFilter.
     */
    public String getCategoryId() {
        return categoryId;
    }

    public String getSuburbId() {
        return suburbId;
    }

    public String getSubCategoryId() {
        return subCategoryId;
    }

    public int getLocationTypeIndex() {
        return locationTypeIndex;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    /**
     * Passes the item as Gson JSON plus its list position, and that position is what
     * onResultBusinessDetails later reads back. The screen is started through the hosting activity
     * with REQUEST_CODE_DETAIL.
     */
    private void intentBusinessDetailsActivity(BusinessItem item, int position) {
        Activity activity = getActivity();
        sendEvent(activity, R.string.GA_CATEGORY_BUSINESS_PROFILE,
                R.string.GA_ACTION_VIEW_BUSINESS_PROFILE,
                R.string.GA_LABEL_BUSINESSES);
        Gson gson = new Gson();
        String json = gson.toJson(item);
        Intent intent = new Intent(activity, BusinessDetailsActivity.class);
        intent.putExtra("param_position", position);
        intent.putExtra("param_data", json);
        activity.startActivityForResult(intent, AppConstants.REQUEST_CODE_DETAIL);
    }

    /**
     * Logs the invite tap, then opens the invite chooser with a plain startActivity that expects
     * no result.
     */
    private void intentChooseInviteActivity() {
        FragmentActivity activity = getActivity();
        sendEvent(activity, R.string.GA_CATEGORY_BUSINESSES, R.string.GA_ACTION_INVITE_BUSINESSES_BUTTON_TAPPED, 0);
        Intent intent = new Intent(activity, ChooseInviteActivity.class);
        startActivity(intent);
    }

    /**
     * Every event from this screen carries the businesses screen name along with the given
     * category, action and label.
     */
    private void sendEvent(Context context, int category, int action, int label) {
        String screenName = context.getString(R.string.GA_SCREEN_BUSINESSES);
        GAManager.getInstance().sendEvent(context, category, action, label, screenName);
    }

}
