/*
 * Shows a paged list of posts for the feed mode stored in Preferences, filtered by an optional
 * category picked in a spinner that lives in the host activity's layout. loadFeed chooses a
 * FeedSuburbHandler request by feed type (and by feed id for type 4). Each success callback stores
 * the next-page path, builds the post list (for some modes with extra alert and note items on top)
 * and passes it to setupListWithData, which creates the adapter once and afterwards only swaps its
 * data. Scrolling to the end calls loadNextFeed, and loadNextRequestMade and feedGeneration keep
 * that to one request per reach of the end and drop pages from an older load. Opening a post goes
 * through showDetail to PostDetailActivity for a result, and onActivityResult puts the returned
 * post back into the adapter at the same position.
 */
package au.com.belverex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.CategoriesData;
import au.com.belverex.api.data.CategoryData;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.DomainPropertyData;
import au.com.belverex.api.data.EventAttendeesData;
import au.com.belverex.api.data.EventData;
import au.com.belverex.api.data.GetFeedData;
import au.com.belverex.api.data.PostData;
import au.com.belverex.api.data.PostEventData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.AdditionalApiActionsListener;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.FeedSuburbHandler;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.ItemType;
import au.com.belverex.ui.adapters.DropdownRadioAdapter;
import au.com.belverex.ui.adapters.FeedListAdapter;
import au.com.belverex.ui.adapters.OnExternalLinkListener;
import au.com.belverex.ui.post.PostDetailActivity;
import au.com.belverex.ui.utils.ConnectivityInfo;
import au.com.belverex.utils.AnalyticUtil;
import au.com.belverex.utils.FeedPropertyViewUtil;
import au.com.belverex.utils.IntentUtil;
import au.com.belverex.utils.ObjectUtil;

import com.google.gson.Gson;

import java.util.ArrayList;

public class FeedFragment extends GABaseFragment implements AdditionalApiActionsListener, FeedListAdapter.PostDetailListener, FeedListAdapter.OnPostActionListener {

    /**
     * Null until the first successful load builds it in setupListWithData; refreshFeed falls back
     * to a full reload while it is still null.
     */
    private FeedListAdapter arrayAdapter;
    private View rootView;
    private TextView noPostsTextView;
    private ListView list;
    /**
     * Public and static, and this class only ever resets it to null, so any non-null value is set
     * from outside; when set, onResume uses it to update the attendance shown on the post at
     * selectedFeedPosition.
     */
    public static EventData currentEventData;
    /**
     * Never assigned in this class; onResume reads it as an adapter index together with
     * currentEventData.
     */
    public static int selectedFeedPosition;
    /**
     * Backs the category spinner; its string entries are built from topCategories in the same
     * order, so a spinner position is also an index into topCategories.
     */
    private DropdownRadioAdapter adapter;
    private SwipeRefreshLayout swipeRefresh = null;
    /**
     * Next-page path with its first "/" removed; while it is null or empty the scroll listener
     * requests no more pages.
     */
    private String nextFeed = null;
    /**
     * Null means all categories: every category-aware loader then calls the "AllCategories"
     * handler variant. It is also the key for the hidden-post lookup in addAdditionalPosts.
     */
    private String category = null;
    /**
     * Stays true until the spinner reports its first selection; while true, the nearby
     * all-categories load rebuilds the spinner once its extra actions finish.
     */
    private boolean isInitializing = true;
    private Spinner spinnerActivities;
    private ArrayList<CategoryData> topCategories;
    /**
     * Set when a next-page request fires at the end of the list; cleared when the last visible row
     * is again above the end, or when loadFeed starts, so reaching the end fires at most one
     * request.
     */
    boolean loadNextRequestMade = false;
    /**
     * Incremented by every loadFeed; loadNextFeed captures the value when it starts and ignores a
     * page whose captured value no longer matches.
     */
    private int feedGeneration = 0;

    /**
     * Replaces the post at position with the one returned from the detail screen; when no adapter
     * exists yet it reloads the whole feed instead, and when the fragment is not attached it does
     * nothing.
     */
    private void refreshFeed(int position, PostData postData) {
        if (isAdded()) {
            if (arrayAdapter != null) {
                arrayAdapter.refresh(postData, position);
            } else {
                loadFeed();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the container attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_feed, container, false);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // Cleared so that an event left over from an earlier view does not make onResume rewrite
        // attendance on the new list.
        currentEventData = null;

        // Pull to reload the feed
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // Without a connection the pull indicator is stopped through hideProgress;
                // otherwise it would keep spinning because no request callback would stop it.
                if (ConnectivityInfo.connecivityAvailable) {
                    loadFeed();
                } else {
                    Toast.makeText(getActivity(), getText(R.string.no_internet_error), Toast.LENGTH_LONG).show();
                    hideProgress();
                }

            }
        });

        noPostsTextView = (TextView) rootView.findViewById(R.id.noPostsText);
        list = (ListView) rootView.findViewById(R.id.listViewFeed);

        // Infinite scroll: the list asks for the next page whenever its last row becomes visible.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            int lastVisibleItemInList;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                if(!ObjectUtil.isNullOrEmpty(nextFeed)) {
                    // Example: first visible row 10 with 8 rows on screen gives 18; with
                    // totalItemCount 18 the last row is showing and a request fires.
                    lastVisibleItemInList = firstVisibleItem + visibleItemCount;
                    if ((loadNextRequestMade == false) && (lastVisibleItemInList == totalItemCount)) {
                        loadNextRequestMade = true;

                        loadNextFeed();

                    } else if (loadNextRequestMade && lastVisibleItemInList < totalItemCount) {
                        loadNextRequestMade = false;
                    }
                }
            }
        });
        // Must run after the view exists but needs the activity attached, because the spinner is
        // looked up in the activity's layout, not in rootView; level 1 is passed through to
        // getTopCategories.
        createCategoriesSpinner(1);
        // Needed so that onOptionsItemSelected receives action_show_categories.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When an event was set from outside, the post at selectedFeedPosition gets the current
        // user's status: GOING if the event lists them as going, otherwise MAYBE. currentEventData
        // is not cleared here, so this repeats on every resume until onCreateView resets it.
        if (currentEventData != null) {
            //update event and attendees info
            PostData selectedPost = arrayAdapter.getItem(selectedFeedPosition);
            if (selectedPost != null) {
                PostData.PostExtrasData postExtrasData = selectedPost.getExtras();
                if (postExtrasData != null) {
                    PostEventData postEventData = postExtrasData.getEventData();
                    if (postEventData != null) {
                        AccountBasicsData currentUser = Preferences.getUserAccount(getActivity());
                        if (currentUser != null) {
                            String userId = currentUser.getId();

                            if (currentEventData.isGoing(currentUser.getId())) {
                                postEventData.updateAttendeeStatus(userId, EventAttendeesData.AttendStatus.GOING);
                            } else {
                                postEventData.updateAttendeeStatus(userId, EventAttendeesData.AttendStatus.MAYBE);
                            }
                        }
                    }
                    // Redraws the list so the changed attendee status shows; it runs whenever the
                    // post has extras, even without event data.
                    arrayAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The menu action opens the spinner's dropdown by simulating a click; other items return
        // false so other handlers can still act on them.
        switch (item.getItemId()) {
            case R.id.action_show_categories:
                spinnerActivities.performClick();
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Builds the regular posts with processPostData and puts the feed's external additions in
     * front of them, keeping their own order: regular [A, B] with additions [U, S] gives [U, S, A,
     * B]. Returns null when the fragment is detached; setupListWithData turns null into an empty
     * list.
     */
    private ArrayList<PostData> addAdditionalPosts(GetFeedData feedData) {
        if(getActivity() == null) {
            return null;
        }
        Activity context = getActivity();
        ArrayList<PostData> postList = ObjectUtil.processPostData(getContext(), feedData);
        ArrayList<PostData> additionalPostList = new ArrayList<>();

        Data.AdditionsData[] additions = feedData.getExternal().getAdditions();

        if (additions != null) {
            // One hidden post id is stored per category; an addition whose id equals it is
            // skipped, and a null id on either side keeps the addition.
            String hiddenPosstId = Preferences.getHiddenPostId(context, category);
            for(int i = 0; i < additions.length; i++) {
                Data.AdditionsData additionData = additions[i];
                String additionId = additionData.getId();
                if(additionId == null || hiddenPosstId == null || !hiddenPosstId.equals(additionId)) {
                    String type = additionData.getType();
                    ItemType itemType = ItemType.getType(type, null);
                    // Only urgent alerts and sticky notes become rows; additions of any other type
                    // are dropped.
                    switch (itemType) {
                        // An urgent alert carries message, account, account id, timestamp and the
                        // organisation's name.
                        case UrgentAlert:
                            PostData item = new PostData();
                            item.setId(additionId);
                            item.setPostType(type);
                            item.setItemType(itemType);
                            item.setMessage(additions[i].getMessage());
                            item.setAccount(additions[i].getAccount());

                            item.setAccountId(additions[i].getAccountId());
                            item.setTimestamp(additions[i].getTimestamp());
                            item.setOrganization(additions[i].getOrganisation().getName());
                            additionalPostList.add(item);
                            break;
                        // A sticky note shows its content as the message, with its avatar, and
                        // gets no account or timestamp.
                        case StickyNote:
                            item = new PostData();
                            item.setId(additionId);
                            item.setPostType(type);
                            item.setItemType(itemType);
                            item.setPostType(additionData.getType());
                            item.setMessage(additions[i].getContent());
                            item.setAvatar(additions[i].getAvatar());

                            additionalPostList.add(item);
                            break;
                    }
                }
            }
        }

        if (additionalPostList.size() > 0) {
            postList.addAll(0, additionalPostList);
        }

        return postList;
    }


    /**
     * The list passed in is changed in place: for feed types 4 and 5 an empty PostData is inserted
     * at index 0 as the top placeholder row.
     */
    private void setupListWithData(ArrayList<PostData> data) {

        if (data == null) {
            data = new ArrayList<PostData>();
        }
        int userActiveFeedType = Preferences.getUserActiveFeedType(getActivity());
        if (userActiveFeedType == 4) {
            data.add(0, new PostData()); // placeholder item at the top of the list
        } else if (userActiveFeedType == 5) {
            data.add(0, new PostData()); // placeholder item at the top of the list
        }
        // Feed type, category and swipeRefresh reach the adapter only here, on first creation;
        // later loads pass only new data through setmData.
        if (arrayAdapter == null) {
            arrayAdapter = new FeedListAdapter(getActivity(), this, getFragmentManager(), data, userActiveFeedType, category, swipeRefresh);
            arrayAdapter.setOnPostActionListener(this);
            // External links are forwarded only when the host activity implements
            // OnExternalLinkListener.
            if (getActivity() instanceof OnExternalLinkListener) {
                arrayAdapter.setOnExternalLinkListener((OnExternalLinkListener) getActivity());
            }
            arrayAdapter.setPostDetailListener(this);
            list.setAdapter(arrayAdapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The raw list position is mapped through getOffsetPosition before the detail
                    // screen is opened.
                    position = arrayAdapter.getOffsetPosition(position);
                    arrayAdapter.startPostDetailActivity(position, false);
                }
            });
        } else {
            arrayAdapter.setmData(data);
            // Jumps back to the top because the whole data set was replaced.
            list.setSelection(0);
        }
    }

    /**
     * Rebuilds the spinner from the categories cached in Preferences, replacing its adapter and
     * listener on every call. With nothing cached the list stays empty and a feed load is started
     * directly, since the spinner then has no entry to select.
     */
    private void createCategoriesSpinner(int categoryLevel) {
        spinnerActivities = (Spinner) getActivity().findViewById(R.id.spinnerActivities);
        CategoriesData categoriesData = Preferences.getCategories(getActivity());
        if(categoriesData != null) {
            topCategories = categoriesData.getTopCategories(true, getString(R.string.all_categories), categoryLevel);
        } else {
            topCategories = new ArrayList<>();
            loadFeed();
        }
        // Computed after topCategories is rebuilt, so the current category stays selected when it
        // is still present; otherwise position 0 is used.
        int pos = getSelectCategoryPosition();
        adapter = new DropdownRadioAdapter(getActivity(), createObjects(topCategories), null, null);
        adapter.setSelectedPosition(pos);
        adapter.setTextColor(getResources().getColor(R.color.main_green));
        spinnerActivities.setAdapter(adapter);
        spinnerActivities.setSelection(pos);
        spinnerActivities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first call, whether from the user or from the spinner's own first report,
                // ends the initializing phase used by the nearby feed loader.
                if(isInitializing){
                    isInitializing = false;
                }
                spinnerActivities.setSelection(position);
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
                // The chosen entry's id becomes the category, which decides between the filtered
                // and the all-categories request in each loader.
                setCategory(topCategories.get(position).get_id());
                showProgress();
                loadFeed();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Linear search for the current category's index in topCategories; returns 0 when the category
     * is null or empty, the list is null, or no entry matches. Example: a category equal to the id
     * at index 2 gives 2.
     */
    private int getSelectCategoryPosition() {
        if(ObjectUtil.isNullOrEmpty(category) || topCategories == null)
            return 0;
        for(int i = 0; i < topCategories.size(); i++){
            String categoryId = topCategories.get(i).get_id();
            if(category.equals(categoryId)){
                return i;
            }
        }
        return 0;
    }

    /**
     * Keeps the order of the input, so string positions in the spinner line up with topCategories.
     */
    private ArrayList<String> createObjects(ArrayList<CategoryData> data){
        ArrayList<String> result = new ArrayList<>();
        for(CategoryData location : data){
            result.add(location.getName());
        }
        return result;
    }


    /**
     * Resets the paging flag and bumps the generation before requesting, so a next page already in
     * flight is ignored: started at generation 3, a pull to refresh makes it 4, and the late page
     * only hides the bottom bar.
     */
    private void loadFeed() {
        Activity activity = getActivity();
        int userActiveFeedType = Preferences.getUserActiveFeedType(activity);
        loadNextRequestMade = false;
        feedGeneration++;

        // Types 0 to 3 map to one loader each, type 4 picks a forum loader by the stored feed id,
        // and any other value starts no request.
        switch (userActiveFeedType) {
            case 0:
                getSuburbFeed(activity);

                break;
            case 1:
                getSuburbNearbyFeed(activity);
                break;
            case 2:
                getMyPostsFeed(activity);
                break;
            case 3:
                getFavouritesFeed(activity);
                break;
            case 4:

                // Feed id 0 loads all leads and 1 local leads; any other id starts no request.
                switch (Preferences.getUserActiveFeedId(activity)) {
                    case 0:
                        getAllLeadsForumFeed(activity);
                        break;
                    case 1:
                        getLocalLeadsForumFeed(activity);
                        break;
                }

                break;
        }
    }

    /**
     * Each success callback below follows the same steps: store the next-page path, build the
     * list, hide progress, set the empty-feed text, then show either the list or that text.
     * Failures show the retrieval error instead.
     */
    private void getSuburbFeed(Activity context) {
        if(category == null) {
            FeedSuburbHandler.getFeedSuburbAllCategories(context, new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    // Callbacks can arrive after the fragment has gone, so each one checks
                    // isActive before touching views.
                    if (isActive()) {
                        GetFeedData feedData = (GetFeedData) data;
                        nextFeed = feedData.getData().getNext();
                        // Drops only the first "/", so "/next" becomes "next"; a path without a
                        // slash stays unchanged.
                        nextFeed = ObjectUtil.replaceFirst(nextFeed, "/", "");
                        setupListWithData(addAdditionalPosts(feedData));
                        hideProgress();
                        // The empty-feed text is set before toggleNoPostsMessage because
                        // showNoPosts(false) displays whatever text is already there.
                        noPostsTextView.setText(getResources().getString(R.string.no_posts));
                        toggleNoPostsMessage();
                    }
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    if (isActive()) {
                        hideProgress();
                        showNoPosts(true);
                    }
                }
            });
        } else {
            FeedSuburbHandler.getFeedSuburb(context, category, new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    if (isActive()) {
                        GetFeedData feedData = (GetFeedData) data;
                        nextFeed = feedData.getData().getNext();
                        nextFeed = ObjectUtil.replaceFirst(nextFeed, "/", "");
                        setupListWithData(addAdditionalPosts(feedData));
                        hideProgress();
                        noPostsTextView.setText(getResources().getString(R.string.no_posts));
                        toggleNoPostsMessage();
                    }
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    if (isActive()) {
                        hideProgress();
                        showNoPosts(true);
                    }
                }
            });
        }
    }

    /**
     * Only the all-categories request takes the extra actions listener, and only its success also
     * marks the notification as read.
     */
    private void getSuburbNearbyFeed(Activity context) {
        if(category == null) {
            // load top level categories and api feed
            FeedSuburbHandler.getFeedSuburbNearbyAllCategories(context, new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    if (isActive()) {
                        GetFeedData feedData = (GetFeedData) data;
                        nextFeed = feedData.getData().getNext();
                        nextFeed = ObjectUtil.replaceFirst(nextFeed, "/", "");
                        setupListWithData(addAdditionalPosts(feedData));
                        hideProgress();
                        noPostsTextView.setText(getResources().getString(R.string.no_posts));
                        toggleNoPostsMessage();
                        markNotificationAsRead();
                    }
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    if (isActive()) {
                        hideProgress();
                        showNoPosts(true);
                    }
                }
            }, new AdditionalApiActionsListener() {
                @Override
                public void onActionsFinished() {
                    // Only during the initializing phase is the spinner rebuilt, so it picks up
                    // the categories now in Preferences without overriding a choice the user has
                    // made.
                    if (isActive() && isInitializing) {
                        createCategoriesSpinner(1);
                    }
                }
            });
        } else {
            FeedSuburbHandler.getFeedSuburbNearby(context, category, new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    if (isActive()) {
                        GetFeedData feedData = (GetFeedData) data;
                        nextFeed = feedData.getData().getNext();
                        nextFeed = ObjectUtil.replaceFirst(nextFeed, "/", "");
                        setupListWithData(addAdditionalPosts(feedData));
                        hideProgress();
                        noPostsTextView.setText(getResources().getString(R.string.no_posts));
                        toggleNoPostsMessage();
                    }
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    if (isActive()) {
                        hideProgress();
                        showNoPosts(true);
                    }
                }
            });
        }
    }

    /**
     * Favourites take no category and no additions, and use their own empty-feed text.
     */
    private void getFavouritesFeed(Activity context) {
        FeedSuburbHandler.getFeedSuburbFavouritesAllCategories(context, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if (isActive()) {
                    GetFeedData feedData = (GetFeedData) data;
                    nextFeed = feedData.getData().getNext();
                    nextFeed = ObjectUtil.replaceFirst(nextFeed, "/", "");
                    ArrayList<PostData> postList = ObjectUtil.processPostData(getContext(), feedData);
                    setupListWithData(postList);
                    hideProgress();
                    noPostsTextView.setText(getResources().getString(R.string.no_favourite_posts));
                    toggleNoPostsMessage();
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                if (isActive()) {
                    hideProgress();
                    showNoPosts(true);
                }
            }
        });
    }

    /**
     * My posts, like favourites, ignore the category, add no extra items and have their own
     * empty-feed text.
     */
    private void getMyPostsFeed(Activity context) {
        FeedSuburbHandler.getFeedMyPostsAllCategories(context, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if (isActive()) {
                    GetFeedData feedData = (GetFeedData) data;
                    nextFeed = feedData.getData().getNext();
                    nextFeed = ObjectUtil.replaceFirst(nextFeed, "/", "");
                    ArrayList<PostData> postList = ObjectUtil.processPostData(getContext(), feedData);
                    setupListWithData(postList);
                    hideProgress();
                    noPostsTextView.setText(getResources().getString(R.string.no_my_posts));
                    toggleNoPostsMessage();
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                if (isActive()) {
                    hideProgress();
                    showNoPosts(true);
                }
            }
        });
    }

    /**
     * Same flow as the suburb feed for all leads; only the all-categories success marks the
     * notification as read.
     */
    private void getAllLeadsForumFeed(Activity activity) {
        if(category == null) {
            FeedSuburbHandler.getFeedAllLeadsForumAllCategories(activity, new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    if (isActive()) {
                        GetFeedData feedData = (GetFeedData) data;
                        nextFeed = feedData.getData().getNext();
                        nextFeed = ObjectUtil.replaceFirst(nextFeed, "/", "");
                        setupListWithData(addAdditionalPosts(feedData));
                        hideProgress();
                        noPostsTextView.setText(getResources().getString(R.string.no_posts));
                        toggleNoPostsMessage();
                        markNotificationAsRead();
                    }
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    if (isActive()) {
                        hideProgress();
                        showNoPosts(true);
                    }
                }
            });
        } else {

            FeedSuburbHandler.getFeedAllLeadsForum(activity, category, new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    if (isActive()) {
                        GetFeedData feedData = (GetFeedData) data;
                        nextFeed = feedData.getData().getNext();
                        nextFeed = ObjectUtil.replaceFirst(nextFeed, "/", "");
                        setupListWithData(addAdditionalPosts(feedData));
                        hideProgress();
                        noPostsTextView.setText(getResources().getString(R.string.no_posts));
                        toggleNoPostsMessage();
                    }
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    if (isActive()) {
                        hideProgress();
                        showNoPosts(true);
                    }
                }
            });
        }
    }

    /**
     * Same flow as the suburb feed for local leads, without marking notifications.
     */
    private void getLocalLeadsForumFeed(Activity activity) {
        if(category == null) {

            FeedSuburbHandler.getFeedLocalLeadsForumAllCategories(activity, new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    if (isActive()) {
                        GetFeedData feedData = (GetFeedData) data;
                        nextFeed = feedData.getData().getNext();
                        nextFeed = ObjectUtil.replaceFirst(nextFeed, "/", "");
                        setupListWithData(addAdditionalPosts(feedData));
                        hideProgress();
                        noPostsTextView.setText(getResources().getString(R.string.no_posts));
                        toggleNoPostsMessage();
                    }
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    if (isActive()) {
                        hideProgress();
                        showNoPosts(true);
                    }
                }
            });
        } else {
            FeedSuburbHandler.getFeedLocalLeadsForum(activity, category, new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    if (isActive()) {
                        GetFeedData feedData = (GetFeedData) data;
                        nextFeed = feedData.getData().getNext();
                        nextFeed = ObjectUtil.replaceFirst(nextFeed, "/", "");
                        setupListWithData(addAdditionalPosts(feedData));
                        hideProgress();
                        noPostsTextView.setText(getResources().getString(R.string.no_posts));
                        toggleNoPostsMessage();
                    }
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    if (isActive()) {
                        hideProgress();
                        showNoPosts(true);
                    }
                }
            });
        }
    }

    /**
     * Shows the list when the adapter has rows, otherwise the empty-feed text; with no adapter yet
     * it counts as empty.
     */
    private void toggleNoPostsMessage() {
        if (arrayAdapter != null && !arrayAdapter.isEmpty()) {
            showFeedListView();
        } else {
            showNoPosts(false);
        }
    }

    /**
     * AppConstants.REQUEST_CODE_DETAIL is the request code used by showDetail. The extra keys must
     * match the ones showDetail writes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case AppConstants.REQUEST_CODE_DETAIL:
                if (resultCode == Activity.RESULT_OK) {
                    // The detail screen sends back the post as JSON under the same key showDetail
                    // writes, plus its position; the defaults "" and 0 apply when either extra is
                    // missing.
                    Gson gson = new Gson();
                    PostData postData = gson.fromJson(data.getExtras().getString("postDataJsonParam", ""), PostData.class);
                    final int position = data.getExtras().getInt("param_position", 0);
                    refreshFeed(position, postData);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the bottom bar and requests the page at nextFeed; a matching generation appends the
     * posts and moves nextFeed on, while a failure hides the bar and shows the handler's error
     * message.
     */
    private void loadNextFeed() {
        showBottomProgress();
        final int generation = feedGeneration;
        FeedSuburbHandler.geNextFeedSuburb(getActivity(), nextFeed, new ApiCallback() {

            @Override
            public void onSuccess(Data data) {
                // A page from an earlier load arrives here; it is discarded and only the bottom
                // bar is hidden.
                if (isActive() && generation != feedGeneration) {
                    hideBottomProgress();
                } else if (isActive()) {
                    GetFeedData feedData = (GetFeedData) data;
                    nextFeed = feedData.getData().getNext();
                    nextFeed = ObjectUtil.replaceFirst(nextFeed, "/", "");
                    ArrayList<PostData> postList = ObjectUtil.processPostData(getContext(), feedData);
                    arrayAdapter.appendData(postList);
                    hideBottomProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                if (isActive()) {
                    hideBottomProgress();
                    BasicErrorHandler.displayMessage(getActivity(), statusCode, message);
                }
            }
        });
    }

    /**
     * Hides the central bar, stops the pull indicator and shows the list; it does nothing before
     * the view exists.
     */
    private void hideProgress() {
        if (rootView != null) {
            View progessBar = rootView.findViewById(R.id.progressBar);
            if (progessBar != null) {
                progessBar.setVisibility(View.GONE);
            }
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
            list.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the list and the empty text behind the central bar while a new load runs; it does
     * nothing before the view exists.
     */
    private void showProgress() {
        if (rootView != null) {
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (noPostsTextView != null) {
                noPostsTextView.setVisibility(View.GONE);
            }
            list.setVisibility(View.GONE);
        }
    }

    /**
     * isError shows the retrieval-error text; otherwise the empty-feed text the caller set stays.
     * In both cases the list is hidden.
     */
    private void showNoPosts(boolean isError) {
        list.setVisibility(View.GONE);
        noPostsTextView.setVisibility(View.VISIBLE);
        if (isError) {
            noPostsTextView.setText(R.string.api_error_retrieve_feed_data);
        }
    }

    /**
     * Also stops the pull indicator, so a successful refresh ends its animation even if
     * hideProgress was not called first.
     */
    private void showFeedListView() {

        noPostsTextView.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        list.setVisibility(View.VISIBLE);
    }

    /**
     * Also stops the pull indicator, because a refresh may start while a next page is loading.
     */
    private void hideBottomProgress() {
        rootView.findViewById(R.id.bottomProgressBar).setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
    }

    private void showBottomProgress() {
        rootView.findViewById(R.id.bottomProgressBar).setVisibility(View.VISIBLE);
    }

    private void setCategory(String category) {
        this.category = category;
    }

    /**
     * Public entry point for the host screen: sets the category and rebuilds the spinner at the
     * given level. This method does not call loadFeed itself; a load follows only from
     * createCategoriesSpinner when no categories are cached, or from the new selection listener.
     */
    public void suburbSpinnerChanged(String categoryId, int categoryLevel) {
        setCategory(categoryId);
        createCategoriesSpinner(categoryLevel);
        showProgress();

    }

    @Override
    public void onActionsFinished() {
        if(isActive() && isAdded()) {
            CategoriesData categoriesData = Preferences.getCategories(getActivity());
            topCategories = categoriesData.getTopCategories(true, getResources().getString(R.string.all_categories), 0);
            adapter.clear();
            adapter.addAll(createObjects(topCategories));
            adapter.setSelectedPosition(getSelectCategoryPosition());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showDetail(PostData item, int position, int forumType, boolean isReplyClick) {
        Activity context = getActivity();
        Intent intent = new Intent(context, PostDetailActivity.class);
        if (item.getItemType() == ItemType.DomainPropertySalesResults) {
            AnalyticUtil.getInstance().sendPropertySalesEvent(context);

            DomainPropertyData domainPropertyData = FeedPropertyViewUtil.getInstance().getDomainPropertyData(item);
            intent.putExtra("param_item_id", item.getId());

            if (domainPropertyData != null) {
                intent.putExtra("param_item_json_data", new Gson().toJson(domainPropertyData));
            }

        } else {
            Gson gson = new Gson();
            String jsonPostItemData = gson.toJson(item);
            intent.putExtra("postDataJsonParam", jsonPostItemData);
        }

        intent.putExtra("param_position", position);
        intent.putExtra("param_reply_click", isReplyClick);


        context.startActivityForResult(intent, AppConstants.REQUEST_CODE_DETAIL);
    }

    @Override
    public void onPostDeleted(int position) {
        IntentUtil.getInstance().refreshHomeActivity(getContext());
    }

    @Override
    public void onReplyClicked() {

    }

    @Override
    public void onViewPreviousRepliesClicked() {

    }

    @Override
    public void onReplyDeleted() {

    }
}
