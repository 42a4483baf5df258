/*
 * Shows one account's posts or replies as a paged list. The item id and feed type come from the
 * launching intent. The first page is loaded through AccountHandler and later pages through
 * FeedSuburbHandler, using the next-page link kept in nextPage. The FeedListAdapter is created on
 * the first non-empty response and later refreshed, appended to or edited in place. Changes made
 * in PostDetailActivity come back through onActivityResult into updateFeed. When the user leaves,
 * the adapter's content-changed flag is handed back to the caller.
 */
package au.com.belverex.ui.profile;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.DomainPropertyData;
import au.com.belverex.api.data.GetFeedData;
import au.com.belverex.api.data.PostData;
import au.com.belverex.api.handlers.AccountHandler;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.FeedSuburbHandler;
import au.com.belverex.type.ItemType;
import au.com.belverex.ui.GABaseFragmentActivity;
import au.com.belverex.ui.adapters.FeedListAdapter;
import au.com.belverex.ui.post.PostDetailActivity;
import au.com.belverex.utils.AnalyticUtil;
import au.com.belverex.utils.CompatUtil;
import au.com.belverex.utils.FeedPropertyViewUtil;
import au.com.belverex.utils.ObjectUtil;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * This class is responsible for displaying the user's posts or replies.
 */
public class AccountFeedActivity extends GABaseFragmentActivity implements FeedListAdapter.PostDetailListener,
        FeedListAdapter.OnPostActionListener {
    /**
     * Read from the "param_item_id" extra and passed to AccountHandler.accountPost on every
     * first-page request.
     */
    private String itemId;
    /**
     * From "param_item_type". It selects the title (10 means replies, any other value means posts)
     * and is passed both to the adapter and to the account request.
     */
    private int feedType;
    private TextView infoTextView;
    private View loadingProgressBar;
    private SwipeRefreshLayout feedSwipeRefreshLayout;
    /**
     * Stays null until a response returns a non-empty list, so onBackPressed answers
     * RESULT_CANCELED if nothing was ever shown.
     */
    private FeedListAdapter feedListAdapter = null;
    /**
     * Link to the next page. A null or empty value stops onScroll from requesting more. It is
     * cleared as soon as a page request starts and is restored only if that request fails.
     */
    private String nextPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_feed);
        // The extras must be read before setupActionBar, because the title depends on feedType.
        // The views must be found in initialise before requestData, because the callbacks use
        // them.
        intentData();
        setupActionBar();
        initialise();
        requestData(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; any other result code leaves the list untouched.
        switch (resultCode) {
            case RESULT_OK:
                // AppConstants.REQUEST_CODE_DETAIL is the request code used by showDetail. Results
                // from either code get the same handling.
                if(requestCode == AppConstants.REQUEST_CODE_DETAIL || requestCode == AppConstants.REQUEST_CODE) {
                    updateFeed(data);
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onBackPressed() {
        if(feedListAdapter != null) {
            Intent intent = new Intent();
            // Tells the caller whether any post was refreshed or removed here, so it can decide
            // whether to reload its own data.
            intent.putExtra("param_refresh_flag", feedListAdapter.hasContentChanged());
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    /**
     * Get extra data from the intent.
     */
    private void intentData() {
        Intent intent = getIntent();

        if(intent != null) {
            Bundle extras = intent.getExtras();

            if(extras != null) {
                itemId = extras.getString("param_item_id");
                feedType = extras.getInt("param_item_type");
            }
        }
    }

    /**
     * Setup action bar title, color, etc.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();

        if(actionBar != null) {
            int color = CompatUtil.getInstance().getColor(getResources(), R.color.main_green);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
            actionBar.setTitle(feedType == 10 ? R.string.label_replies : R.string.label_posts);
        }
    }

    /**
     * Find the views and initialise the swipe to refresh functionality.
     */
    private void initialise() {
        feedSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout_feed);
        loadingProgressBar = findViewById(R.id.progressBar_loading);
        infoTextView = (TextView)findViewById(R.id.textView_info);

        // Pull-to-refresh stays off until the first response arrives; resetFeedSwipeRefreshLayout
        // turns it on.
        feedSwipeRefreshLayout.setEnabled(false);
        feedSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A null link asks for the first page again, and that result replaces the
                // adapter's data instead of appending.
                requestData(null);
            }
        });
    }

    /**
     * This methods is responsible for binding posts to the listview and also keeping track of scrolling so the next page
     * of posts to be fetched when the user gets to the bottom of the scroll list.
     */
    private void initialiseContent(ArrayList<PostData> postDataList, boolean refresh) {
        if(feedListAdapter == null) {
            ListView feedListView = (ListView)findViewById(R.id.listView_feed);
            feedListAdapter = new FeedListAdapter(this, postDataList, feedType, false);
            feedListAdapter.setPostDetailListener(this);
            feedListAdapter.setGoBackData(true);
            feedListAdapter.setOnPostActionListener(this);
            feedListView.setAdapter(feedListAdapter);
            feedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The tapped list position is converted by the adapter's getOffsetPosition
                    // before the detail screen is opened.
                    position = feedListAdapter.getOffsetPosition(position);
                    feedListAdapter.startPostDetailActivity(position, false);
                }
            });
            feedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    // do nothing
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last row is on screen. For example, with firstVisibleItem 15,
                    // visibleItemCount 5 and totalItemCount 20, it fires. nextPage is cleared
                    // straight after, so the many onScroll calls that follow do not send duplicate
                    // requests.
                    if(firstVisibleItem + visibleItemCount == totalItemCount && !ObjectUtil.isNullOrEmpty(nextPage)) {
                        requestData(nextPage);
                        nextPage = null;
                    }
                }
            });

            // Once the list exists, the progress bar sits at the bottom and serves as the spinner
            // for next-page loads, which requestData shows.
            changeLoadingProgressBarGravity();
            infoTextView.setVisibility(View.GONE);
            feedListView.setVisibility(View.VISIBLE);
        } else if (refresh) {
            // A first-page result (refresh) replaces all items; a next-page result goes to
            // appendData below.
            feedListAdapter.setmData(postDataList);
            infoTextView.setVisibility(View.GONE);
        } else {
            feedListAdapter.appendData(postDataList);
            infoTextView.setVisibility(View.GONE);
        }

        loadingProgressBar.setVisibility(View.GONE);
    }

    /**
     * This method is responsible for refreshing posts when the user goes to the detail and takes action there i.e.
     * bookmarked, liked, etc..
     */
    private void updateFeed(Intent data) {
        if(data != null) {
            Bundle extras = data.getExtras();
            if(feedListAdapter != null && extras != null) {
                String postDataJson = extras.getString("postDataJsonParam", null);
                int position = extras.getInt("param_position", 0);
                // Only acts when the detail screen reports a change. A missing post JSON means the
                // post at that position was removed; otherwise the row is replaced with the
                // deserialised post. Either way the content-changed flag is set so onBackPressed
                // reports it.
                if(extras.getBoolean("param_refresh_flag", false)) {
                    feedListAdapter.setContentChanged();
                    if(postDataJson == null) {
                        feedListAdapter.removeItem(position);
                    } else {
                        PostData postData =  new Gson().fromJson(postDataJson, PostData.class);
                        feedListAdapter.refresh(postData, position);
                    }
                }
            }
        }
    }

    /**
     * Fetch the data via web service.
     */
    private void requestData(final String nextPageUrl) {
        // A null link means a first-page load or a pull-to-refresh; any other value is a next-page
        // load.
        final boolean refreshData = nextPageUrl == null;
        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                // Responses that arrive after the activity is no longer active are dropped, so the
                // views are not touched.
                if (isActive()) {
                    processResponse(data, refreshData);
                    resetFeedSwipeRefreshLayout();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                if (isActive()) {
                    // A failed next-page request puts its link back, so scrolling to the bottom
                    // again retries it. A failed refresh leaves nextPage as it was.
                    if (!refreshData) {
                        nextPage = nextPageUrl;
                    }
                    showInfo(errorMessage);
                    resetFeedSwipeRefreshLayout();
                }
            }
        };

        if(refreshData) {
            AccountHandler.getInstance().accountPost(this, itemId, feedType, null, apiCallback);
        } else {
            loadingProgressBar.setVisibility(View.VISIBLE);
            FeedSuburbHandler.geNextFeedSuburb(this, nextPageUrl, apiCallback);
        }
    }

    private void processResponse(Data data, boolean refreshData) {
        // Cleared first so that a null or empty response ends pagination.
        nextPage = null;
        if (data != null) {
            GetFeedData feedData = (GetFeedData) data;
            GetFeedData.FeedData feed = feedData.getData();
            ArrayList<PostData> postDataList = ObjectUtil.processPostData(this, feed);
            if (postDataList != null && !postDataList.isEmpty()) {
                // The feed's next link is passed through ObjectUtil.replaceFirst with "/" and ""
                // before being stored for the scroll listener.
                nextPage = ObjectUtil.replaceFirst(feed.getNext(), "/", "");
                initialiseContent(postDataList, refreshData);
            } else {
                // An empty page shows the generic message. On a next-page load this info text
                // appears while the existing rows stay in the adapter.
                showInfo(null);
            }
        } else {
            showInfo(null);
        }
    }

    private void showInfo(String errorMessage) {
        // A null or empty error message falls back to the generic "something went wrong" string.
        String message = ObjectUtil.isNullOrEmpty(errorMessage) ? getString(R.string.label_oops_something_went_wrong)
                : errorMessage;
        infoTextView.setText(message);

        loadingProgressBar.setVisibility(View.GONE);
        infoTextView.setVisibility(View.VISIBLE);
    }

    private void changeLoadingProgressBarGravity() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)loadingProgressBar.getLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM;
        loadingProgressBar.setLayoutParams(layoutParams);
    }

    private void resetFeedSwipeRefreshLayout() {
        // The first call only enables pull-to-refresh; later calls stop the refresh spinner if one
        // is running.
        if(!feedSwipeRefreshLayout.isEnabled()) {
            feedSwipeRefreshLayout.setEnabled(true);
        } else {
            if (feedSwipeRefreshLayout.isRefreshing()) {
                feedSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void showDetail(PostData postData, int position, int forumType, boolean needLoadReply) {
        Intent intent = new Intent(this, PostDetailActivity.class);

        // Property sales items pass their id and the property data as JSON. Every other item
        // passes the whole post as JSON under "postDataJsonParam", the key that updateFeed reads
        // back.
        if(postData.getItemType() == ItemType.DomainPropertySalesResults) {
            AnalyticUtil.getInstance().sendPropertySalesEvent(this);
            DomainPropertyData domainPropertyData = FeedPropertyViewUtil.getInstance().getDomainPropertyData(postData);
            intent.putExtra("param_item_id", postData.getId());

            if(domainPropertyData != null) {
                intent.putExtra("param_item_json_data", new Gson().toJson(domainPropertyData));
            }
        } else {
            intent.putExtra("postDataJsonParam", new Gson().toJson(postData));
        }

        intent.putExtra("param_reply_click", needLoadReply);
        intent.putExtra("param_position", position);
        intent.putExtra("param_item_flag", true);
        // REQUEST_CODE_DETAIL is one of the request codes onActivityResult sends on to updateFeed.
        startActivityForResult(intent, AppConstants.REQUEST_CODE_DETAIL);
    }

    @Override
    public void onPostDeleted(int position) {
        // Removes the row and marks the content as changed, so the result returned on back asks
        // the caller to refresh.
        feedListAdapter.removeItem(position);
        feedListAdapter.setContentChanged();
    }

    @Override
    public void onReplyClicked() {
        // do nothing
    }

    @Override
    public void onReplyDeleted() {
        // do nothing
    }

    @Override
    public void onViewPreviousRepliesClicked() {
        // do nothing
    }
}
