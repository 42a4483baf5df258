/*
 * Shows a paged list of events, either the user's own events or those matching a time, location
 * and category filter. loadData resets paging and fetches the first page for the current mode.
 * setupListWithData puts that page in the adapter, adds a count header to the first item and
 * stores the path of the next page. Scrolling to the end calls loadNextPage, which appends further
 * pages while a next path exists. loadGeneration ties each page response to the load it belongs
 * to, and results from the detail screen update single rows in place.
 */
package au.com.belverex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.DataData;
import au.com.belverex.api.data.EventData;
import au.com.belverex.api.data.EventsData;
import au.com.belverex.api.data.EventsNextPageData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.EventHandler;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.EventFilterTime;
import au.com.belverex.ui.adapters.EventsAdapter;
import au.com.belverex.utils.ObjectUtil;

import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class EventsFragment extends GABaseFragment {
    /**
     * Chooses which request loadData sends and which empty-list message is shown.
     */
    enum EventSelectionType {
        MY_EVENTS,
        FILTERED_EVENTS,
    }

    private SwipeRefreshLayout swipeRefresh;
    private TextView noEventsTextView;
    private View progressBar;
    private View bottomProgressBar;
    private ListView list;
    private EventsAdapter arrayAdapter;
    /**
     * Path of the following page with any leading slashes removed, or null when there is none. A
     * non-null value lets scrolling call loadNextPage.
     */
    private String nextPage;
    /**
     * Filter values used for FILTERED_EVENTS. loadData fills an empty time or location with
     * defaults and keeps them in these fields.
     */
    private String when;
    private String locationSelectType;
    private String locationSelectId;
    private List<String> categoryIdList;
    /**
     * List end position that has already started a page load. -1 lets the next end-of-list scroll
     * start one.
     */
    private int alreadyProcessedLast = -1;
    /**
     * Raised by each reset. A next-page response is used only if this value has not changed since
     * its request was made.
     */
    private int loadGeneration;
    private boolean locationSuburbNearBy = true;
    private EventSelectionType type = EventSelectionType.FILTERED_EVENTS;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_events, container, false);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // Pull-to-refresh reloads without the centre spinner, because the swipe indicator already
        // shows progress. hideProgress stops that indicator when the load ends.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(false);
            }
        });

        list = (ListView) rootView.findViewById(R.id.listView1);
        progressBar = rootView.findViewById(R.id.progressBar);
        noEventsTextView = (TextView) rootView.findViewById(R.id.textView_noEvents);
        bottomProgressBar = rootView.findViewById(R.id.bottomProgressBar);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
                // Load the next page once the end of the list is reached
                int lastItem = firstVisible + visibleCount;
                // For example, with 20 rows, the first visible at 15 and 5 visible, lastItem is 20
                // and equals the total, so one load starts. Later callbacks at 20 are skipped
                // until the list grows or the marker resets.
                if((lastItem != alreadyProcessedLast) && (lastItem == totalCount) && (nextPage != null)){
                    alreadyProcessedLast = lastItem;
                    loadNextPage();
                } else if (lastItem < totalCount && bottomProgressBar.getVisibility() == View.GONE) {
                    // Back up from the end with no page loading, so a failed page can be asked for again.
                    alreadyProcessedLast = -1;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The event goes to the detail screen together with its position. The position
                // comes back in onActivityResult to find the row to update.
                Intent intent = new Intent(getActivity(), EventDetailsActivity.class);
                intent.putExtra("param_data", arrayAdapter.getItem(position));
                intent.putExtra("param_position", position);
                startActivityForResult(intent, AppConstants.REQUEST_CODE_DETAIL);
            }

        });

        arrayAdapter = new EventsAdapter(this, getActivity());
        list.setAdapter(arrayAdapter);

        setHasOptionsMenu(true);

        // The first load uses whatever mode and filter were set before the view was created. By
        // default that is FILTERED_EVENTS with empty values that loadData fills in.
        loadData();

        return rootView;
    }

    public void refreshData() {
        loadData();
    }

    @Override
    public void onDestroyView() {
        // The adapter registered itself for event updates; it goes with the view it fills.
        EventBus.getDefault().unregister(arrayAdapter);
        super.onDestroyView();
    }

    /**
     * Replaces the whole filter, location included, and reloads at once.
     */
    public void load(EventSelectionType type, String when, String locationSelectType, String locationSelectId, List<String> categoryIdList, boolean locationSuburbNearBy) {
        this.type = type;
        this.when = when;
        this.locationSelectType = locationSelectType;
        this.locationSelectId = locationSelectId;
        this.categoryIdList = categoryIdList;
        this.locationSuburbNearBy = locationSuburbNearBy;
        loadData();
    }

    /**
     * Sets the mode, categories and time but keeps the location and does not reload. The next
     * loadData or refreshData uses the new values.
     */
    public void setEventFilter(EventSelectionType type, List<String> categoryIdList, String when) {
        this.type = type;
        this.categoryIdList = categoryIdList;
        this.when = when;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AppConstants.REQUEST_CODE_DETAIL) {
            if (resultCode == Activity.RESULT_OK) {
                // The detail screen returns the event as a JSON string, which is parsed and
                // written back at the returned position, or at 0 if no position is given.
                Gson gson = new Gson();
                String eventDataString = data.getExtras().getString("param_data", "");
                EventData eventData = gson.fromJson(eventDataString, EventData.class);
                int position = data.getExtras().getInt("param_position", 0);

                arrayAdapter.refresh(eventData, position);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void loadNextPage() {
        showBottomProgress();
        // The generation is captured before the request, so rows for a list that was reloaded in
        // the meantime are dropped. The bottom spinner is still hidden in that case.
        final int generation = loadGeneration;

        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            EventHandler.getEvents(fragmentActivity, nextPage, new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    if (isActive()) {
                        if (data != null && generation == loadGeneration) {
                            EventsNextPageData eventsNextPageData = (EventsNextPageData) data;
                            if (eventsNextPageData.getData() != null && eventsNextPageData.getData().getItems() != null) {
                                ArrayList<EventData> eventDataArray = eventsNextPageData.getData().getItems();

                                // The new next path replaces the old one before rows are added; a
                                // null path ends paging.
                                nextPage = eventsNextPageData.getData().getNext();
                                if (nextPage != null) {
                                    // Same stripping as in setupListWithData: "//a/b" gives "a/b"
                                    // and "/a" gives "a".
                                    if (nextPage.startsWith("//")) {
                                        nextPage = nextPage.replaceFirst("//", "");
                                    } else if (nextPage.startsWith("/")) {
                                        nextPage = nextPage.replaceFirst("/", "");
                                    }
                                }
                                arrayAdapter.addAll(eventDataArray);
                            }
                        }
                        hideBottomProgress();
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    if (isActive()) {
                        hideBottomProgress();
                        BasicErrorHandler.displayMessage(getActivity(), errorCode, errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Replaces the list with a first page. A non-empty page gets the count header and its next
     * path. An empty page clears both the adapter and paging and shows the no-events message.
     */
    private void setupListWithData(EventsData eventsData) {
        ArrayList<EventData> eventDataArray = null;

        if (eventsData != null) {
            eventDataArray = eventsData.getItems();
            if (eventDataArray != null && (!eventDataArray.isEmpty())) {
                insertCounter(eventDataArray, eventsData.getCount());
                nextPage = eventsData.getNext();
                if (nextPage != null) {
                    if (nextPage.startsWith("//")) {
                        nextPage = nextPage.replaceFirst("//", "");
                    } else if (nextPage.startsWith("/")) {
                        nextPage = nextPage.replaceFirst("/", "");
                    }
                }
                arrayAdapter.setData(eventDataArray);
                showList();
            } else {
                nextPage = null;
                arrayAdapter.setData(new ArrayList<EventData>());
                showNoEventsMessage();
            }
        } else {
            showNoEventsMessage();
        }
    }

    /**
     * Called before each first-page request. It allows the next end-of-list load, makes pending
     * next-page responses stale and scrolls back to the top.
     */
    private void reset() {
        alreadyProcessedLast = -1;
        loadGeneration++;
        list.setSelection(0);
    }

    private void loadData() {
        loadData(true);
    }

    /**
     * isShowProgress is false only for pull-to-refresh. In that case the list and empty message
     * are hidden, but the centre spinner is not shown.
     */
    private void loadData(boolean isShowProgress) {
        if (isShowProgress) {
            showProgress();
        } else {
            hideList();
            hideNoEventsMessage();
        }
        if (type == EventSelectionType.MY_EVENTS) {
            reset();
            EventHandler.getMyEvents(getActivity(), new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    if (isActive()) {
                        if (data != null) {
                            EventsData eventsData = ((DataData) data).getData();
                            setupListWithData(eventsData);
                        }
                        hideProgress();
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    if (isActive()) {
                        hideProgress();
                        BasicErrorHandler.displayMessage(getActivity(), errorCode, errorMessage);
                    }
                }
            });
        } else if (type == EventSelectionType.FILTERED_EVENTS) {
            reset();
            Context context = getContext();
            // The default time is written into the field, so later reloads send it too.
            if (ObjectUtil.isNullOrEmpty(when)) {
                when = EventFilterTime.NEXT_30_DAYS.getFilterCode();
            }
            // Fall back to the user's own suburb when no location is selected
            if (ObjectUtil.isNullOrEmpty(locationSelectType) || ObjectUtil.isNullOrEmpty(locationSelectId)) {
                AccountBasicsData accountBasicsData = Preferences.getUserAccount(context);
                // This fallback is stored in the fields, so later loads keep the account suburb
                // until load supplies another location.
                locationSelectType = "suburbId";
                locationSelectId = accountBasicsData.getSuburbId();
            }

            EventHandler.getFilteredEvents(context, when, locationSelectType, locationSelectId, categoryIdList, locationSuburbNearBy, new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    if (isActive()) {
                        if (data != null) {
                            EventsData eventsData = ((DataData) data).getData();
                            setupListWithData(eventsData);
                        }
                        hideProgress();
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    if (isActive()) {
                        hideProgress();
                        BasicErrorHandler.displayMessage(getActivity(), errorCode, errorMessage);
                    }
                }
            });
        } else {
            // Reached only for a type that is neither value, such as null passed to load. No
            // request is made.
            if (isShowProgress) {
                hideProgress();
            }
        }
    }

    private void hideList() {
        list.setVisibility(View.GONE);
    }

    private void showList() {
        hideNoEventsMessage();
        hideProgress();
        list.setVisibility(View.VISIBLE);
    }

    private void hideNoEventsMessage() {
        noEventsTextView.setVisibility(View.GONE);
    }

    private void showNoEventsMessage() {
        hideList();
        hideProgress();

        // Filtered mode gets its own message, and MY_EVENTS gets the general one.
        int resId = (type == EventSelectionType.FILTERED_EVENTS) ? R.string.label_no_events_filter : R.string.label_no_events;
        noEventsTextView.setText(resId);
        noEventsTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Also ends the pull-to-refresh animation, because refreshes finish through the same
     * callbacks.
     */
    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
    }

    private void showProgress() {
        hideList();
        hideNoEventsMessage();
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideBottomProgress() {
        bottomProgressBar.setVisibility(View.GONE);
        // A next-page load ends the swipe indicator too, in case a refresh was started meanwhile.
        swipeRefresh.setRefreshing(false);
    }

    private void showBottomProgress() {
        bottomProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Needs a non-empty list, which setupListWithData checks first. One event uses the singular
     * string with the number. Any other count, 0 included, is grouped in thousands first (12345
     * becomes "12,345") and passed in as text. The first item carries the header and is marked as
     * the start of a time group.
     */
    private void insertCounter(ArrayList<EventData> eventDataArray, int count) {
        String headerCount = null;
        if (count == 1) {
            headerCount = String.format(getString(R.string.label_event_found), count);
        } else {
            NumberFormat formatter = new DecimalFormat("#,###,###");
            headerCount = formatter.format(count);
            headerCount = String.format(getString(R.string.label_events_found), headerCount);
        }
        EventData eventData = eventDataArray.get(0);
        eventData.setHeaderText(headerCount);
        eventData.setFirstInTimeGroup();
    }
}
