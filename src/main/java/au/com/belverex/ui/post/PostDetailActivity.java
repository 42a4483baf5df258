/*
 * Shows one post with its replies in a single list. The post comes either from a server request by
 * item id or from JSON carried in the launching intent. Replies are then fetched and inserted
 * below the post, which stays at index 0 of newPostsData, the list shared with FeedListAdapter.
 * Posts of Unknown item type open in a web dialog instead. Edits, reports, deletes and new replies
 * patch that list through onActivityResult and listener callbacks, and leaving the screen returns
 * the post as JSON with its feed position and a refresh flag.
 */
package au.com.belverex.ui.post;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.CategoriesData;
import au.com.belverex.api.data.CountersData;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.DomainPropertyData;
import au.com.belverex.api.data.GetFeedData;
import au.com.belverex.api.data.PostData;
import au.com.belverex.api.data.PostReplyResponse;
import au.com.belverex.api.data.PropertyData;
import au.com.belverex.api.data.ReplyData;
import au.com.belverex.api.data.SinglePostData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.PostHandler;
import au.com.belverex.api.handlers.PostReplyHandler;
import au.com.belverex.api.webview.WebViewApi;
import au.com.belverex.callback.ISimpleTask;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.ItemType;
import au.com.belverex.type.TagItem;
import au.com.belverex.type.TaskNotification;
import au.com.belverex.ui.BasicErrorHandler;
import au.com.belverex.ui.GABaseFragmentActivity;
import au.com.belverex.ui.WebViewFragment;
import au.com.belverex.ui.adapters.FeedListAdapter;
import au.com.belverex.ui.adapters.OnExternalLinkListener;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.AnalyticUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.IntentUtil;
import au.com.belverex.utils.ObjectUtil;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Activity that allows user to view a post and replies.
 */
public class PostDetailActivity extends GABaseFragmentActivity implements FeedListAdapter.OnPostActionListener, OnExternalLinkListener {

    /**
     * Log tag, used only by showWebFragment.
     */
    private static final String TAG = "PostDetailActivity";

    /**
     * Backing list for the adapter; element 0 is the post itself and replies follow it, which
     * getCounter(0) relies on.
     */
    private ArrayList<PostData> newPostsData;
    private PostData postData;
    /**
     * Paging link from the latest replies response; null or empty means there are no earlier
     * replies to offer.
     */
    private String nextRepliesPath;
    private ListView listReplies;
    private FeedListAdapter adapterReplies;
    private EditText messageEditText;

    /**
     * Passed unchanged to the adapter through setGoBackData.
     */
    private boolean goBack;
    /**
     * Set by a reply or a post edit, then combined with the adapter's own change flag to build
     * param_refresh_flag on exit.
     */
    private boolean dataChanged = false;
    /**
     * Chooses what a delete does: finish with a result, or refresh the home activity.
     */
    private boolean goBackOnDelete;
    /**
     * One-shot request to open the keyboard after the first replies load; it is cleared so reloads
     * after replying don't refocus.
     */
    private boolean replyClick;

    /**
     * Echoed back in the result so the caller can locate the item; defaults to 0 when absent.
     */
    private int positionInFeed;
    /**
     * Optional property JSON from the intent, read only by getDataJSON for
     * DomainPropertySalesResults posts.
     */
    private String domainPropertyJSONData;
    private View replyLayout;

    // ---------------------------------------------------------------------------------------------
    //----------------------------------------Activity methods-------------------------------------|
    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);

        // The action bar gets its default title first; showPost later refines it by item type.
        setupActionBar();
        initialise();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled. For REQUEST_CODE, both the post-edit and reply-edit
        // paths run on the same intent, and each one skips when its keys are missing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case AppConstants.REQUEST_CODE_REPORT:
                    processPostReplyReport(data);
                    break;
                case AppConstants.REQUEST_CODE:
                    processPostEdit(data);
                    processPostReplyEdit(data);
                    break;
                case AppConstants.REQUEST_CODE_EDIT:
                    processPostReplyEdit(data);
                    break;
            }
        }

    }

    // ---------------------------------------------------------------------------------------------
    //----------------------------------------Private methods--------------------------------------|
    // ---------------------------------------------------------------------------------------------

    private void initialise() {
        // Loading source in order of precedence: a non-empty param_item_id triggers a server
        // fetch, otherwise postDataJsonParam is parsed locally, otherwise an error is shown. A
        // null intent or null extras also ends in the generic error.
        Intent intent = getIntent();
        if (intent == null) {
            showError(null);
        } else {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                showError(null);
            } else {
                String itemId = bundle.getString("param_item_id");
                String notificationId = bundle.getString("param_notification_id");
                domainPropertyJSONData = bundle.getString("param_item_json_data");
                positionInFeed = bundle.getInt("param_position", 0);
                goBack = bundle.getBoolean("param_go_back");
                goBackOnDelete = bundle.getBoolean("param_item_flag");
                replyClick = bundle.getBoolean("param_reply_click");

                // The notification id is stored before loading; markNotificationAsRead is only
                // called later, after replies load successfully.
                setNotificationId(notificationId);

                if (!ObjectUtil.isNullOrEmpty(itemId)) {
                    requestData(itemId);
                } else {
                    String postDataJSON = bundle.getString("postDataJsonParam");
                    if (ObjectUtil.isNullOrEmpty(postDataJSON)) {
                        showError(null);
                    } else {
                        try {
                            // Malformed JSON throws, and the catch below turns that into the
                            // generic error text.
                            postData = new Gson().fromJson(postDataJSON, PostData.class);
                            showPost(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showError(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes true to showPost so the sponsored-impression event fires only for posts fetched from
     * the server. Results arriving while isActive() is false are dropped.
     */
    private void requestData(String itemId) {
        showProgress();
        PostHandler.getPost(this, itemId, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if (isActive()) {
                    postData = ((SinglePostData) data).getData();
                    showPost(true);
                }
            }

            @Override
            public void onFailure(int error, String message) {
                if (isActive()) {
                    showError(message);
                }
            }
        });
    }

    /**
     * Splits posts by type: Unknown posts go to a web dialog, and all others build the list with
     * the post at index 0 and then fetch replies.
     */
    private void showPost(boolean sendEvent) {
        if (postData == null) {
            showError(null);
        } else {
            ItemType itemType = postData.getItemType();

            if (isForWeb(itemType)) {
                String url = WebViewApi.WebViewType.POST.getUrl(this, postData.getId());
                // When the dialog reports back, the activity runs its back handling and leaves
                // this screen.
                DialogNotification.getInstance().showInWeb(this, url, postData.getPostType(), new ISimpleTask() {
                    @Override
                    public void onTaskRequestResult(TaskNotification requestTaskResult) {
                        onBackPressed();
                    }
                });
                // False keeps the main layout hidden, since the post is shown in the dialog.
                hideProgress(false);
            } else {
                sendEvent(itemType, sendEvent);

                setActivityTitle(null, itemType);

                newPostsData = new ArrayList<>();
                newPostsData.add(postData);

                // These views are only looked up here, so checkData, reply and onReplyClicked need
                // this branch to have run first.
                listReplies = (ListView) findViewById(R.id.listViewReplies);
                messageEditText = ((EditText) findViewById(R.id.editTextReply));

                showReplies();
            }
        }
    }

    private boolean isForWeb(ItemType itemType) {
        return (itemType == ItemType.Unknown);
    }

    /**
     * Replaces element 0 with the edited post while keeping the replies. For example, [P, r1, r2]
     * becomes [r1, r2] after the remove and then [P', r1, r2].
     */
    private void processPostEdit(Intent data) {

        if (data == null || adapterReplies == null) {
            return;
        }
        Bundle bundle = data.getExtras();
        if (bundle != null) {
            String postDataJSON = bundle.getString("postDataJsonParam");
            if (!ObjectUtil.isNullOrEmpty(postDataJSON)) {
                postData = new Gson().fromJson(postDataJSON, PostData.class);
                PostData oldPost = newPostsData.get(0);
                newPostsData.remove(oldPost);
                newPostsData.add(0, postData);
                adapterReplies.setmData(newPostsData);
            }
        }
        // Set even when the bundle carries no post JSON, so the caller is still told to refresh.
        dataChanged = true;
    }

    private void processPostReplyEdit(Intent data) {

        if (data == null || adapterReplies == null) {
            return;
        }
        Bundle bundle = data.getExtras();
        if (bundle != null) {
            // Acts only when a reply id is present; the message content may be null and is passed
            // on as is.
            String paramPostReplyId = bundle.getString("paramPostReplyId", null);
            if (paramPostReplyId != null) {
                String paramPostReplyContent = bundle.getString("message", null);
                adapterReplies.updatePost(paramPostReplyId, paramPostReplyContent);
            }
        }
    }

    private void processPostReplyReport(Intent data) {
        if (data == null || adapterReplies == null) {
            return;
        }
        Bundle bundle = data.getExtras();
        if (bundle != null) {
            // The id is read from param_item_id and passed to the adapter even when it is null.
            String paramPostReplyId = bundle.getString("param_item_id", null);
            adapterReplies.updatePostReplyReport(paramPostReplyId);
        }
    }

    /**
     * Full reload: on success the list is reset to just the post and then refilled with the first
     * page of replies. It also runs after each successful reply.
     */
    private void showReplies() {
        showProgress();

        PostReplyHandler.getReplies(getApplicationContext(), postData.getId(), new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if (isActive()) {
                    //map the categories we receive out to the data store
                    if (data.getExternal() != null && data.getExternal().getCategories() != null) {
                        CategoriesData categoriesData = new CategoriesData();
                        categoriesData.setCategories(data.getExternal().parseCategories());
                    }

                    GetFeedData getFeedData = ((GetFeedData) data);
                    nextRepliesPath = getFeedData.getData().getNext();
                    // Clearing and re-adding the post stops repeated loads from duplicating
                    // replies.
                    newPostsData.clear();
                    newPostsData.add(postData);
                    ArrayList<PostData> remotePostsData = getFeedData.getData().getItems();
                    setupListWithData(remotePostsData);
                    hideProgress(true);

                    markNotificationAsRead();

                    // Cleared before use so only the first successful load opens the keyboard.
                    if (replyClick) {
                        replyClick = false;

                        onReplyClicked();
                    }
                }
            }

            @Override
            public void onFailure(int error, String message) {
                if (isActive()) {
                    // On failure an empty batch still builds the adapter, so the post shows alone
                    // with the error message.
                    setupListWithData(new ArrayList<PostData>());
                    hideProgress(true);
                    BasicErrorHandler.displayMessage(PostDetailActivity.this, error, message);
                }
            }
        });
    }

    /**
     * Loads the next page using the stored nextRepliesPath without clearing the list. Only the
     * bottom spinner shows, so the list stays visible.
     */
    private void showNextReplies() {
        showBottomProgress();

        PostReplyHandler.getNextReplies(getApplicationContext(), nextRepliesPath, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if (isActive()) {
                    //map the categories we receive out to the data store
                    if (data.getExternal() != null && data.getExternal().getCategories() != null) {
                        CategoriesData categoriesData = new CategoriesData();
                        categoriesData.setCategories(data.getExternal().parseCategories());
                    }

                    GetFeedData getFeedData = ((GetFeedData) data);
                    // The next link is replaced on each page; once it comes back empty, the "more
                    // replies" option is turned off.
                    nextRepliesPath = getFeedData.getData().getNext();
                    ArrayList<PostData> remotePostsData = getFeedData.getData().getItems();
                    setupListWithData(remotePostsData);
                    hideBottomProgress();
                }
            }

            @Override
            public void onFailure(int error, String message) {
                if (isActive()) {
                    setupListWithData(new ArrayList<PostData>());
                    hideBottomProgress();
                    BasicErrorHandler.displayMessage(PostDetailActivity.this, error, message);
                }
            }
        });
    }

    /**
     * Each batch is marked as replies and inserted from the back at index 1. The batch keeps its
     * order and lands above previously loaded replies. For example, [P, a, b, c] plus a page [x,
     * y] gives [P, x, y, a, b, c].
     */
    private void setupListWithData(ArrayList<PostData> remotePostsData) {
        replyLayout = findViewById(R.id.layoutReply);

        for (int i = remotePostsData.size() - 1; i >= 0; i--) {
            // get the given post
            PostData post = remotePostsData.get(i);

            // make sure it's a reply
            post.setItemType(ItemType.Reply);

            // add to the data model so it can be displayed
            newPostsData.add(1, post);
        }

        int userActiveFeedType = Preferences.getUserActiveFeedType(getApplicationContext());

        // screen flag passed to the adapter depends on the active feed type
        int screenFlag = (userActiveFeedType == 4) ? 5 : 1;

        // The adapter is created once on the first load; later loads only swap its data. The
        // external-link listener is set on both paths.
        if (adapterReplies == null) {
            adapterReplies = new FeedListAdapter(this, newPostsData, screenFlag, true);
            adapterReplies.setOnPostActionListener(this);
            adapterReplies.setGoBackData(goBack);
            adapterReplies.setReplyView(replyLayout);

            listReplies.setAdapter(adapterReplies);
        } else {
            adapterReplies.setmData(newPostsData);
        }
        adapterReplies.setOnExternalLinkListener(this);

        // getChildAt(0) is the first row currently laid out, not adapter position 0. When no row
        // exists yet it returns null and this step is skipped.
        if (!ObjectUtil.isNullOrEmpty(nextRepliesPath)) {
            adapterReplies.setShowMoreRepliesOption(true);
        } else {
            adapterReplies.setShowMoreRepliesOption(false);

            //hide the previous replies option on the first row
            View firstRow = listReplies.getChildAt(0);

            if (firstRow != null) {
                LinearLayout previousRepliesLayout = (LinearLayout) firstRow.findViewById(R.id.previousRepliesLayout);
                if (previousRepliesLayout != null) {
                    previousRepliesLayout.setVisibility(View.GONE);
                }
            }

        }

        adapterReplies.notifyDataSetChanged();

        //because the post could have been edited to disable replies
        replyLayout.setVisibility(newPostsData.get(0).isNoReplies() ? View.GONE : View.VISIBLE);

        // The click listener is set again on every load; checkData blocks empty input before any
        // request is sent.
        findViewById(R.id.buttonPostReply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkData()) {
                    reply();
                }
            }
        });

    }

    /**
     * Only an exactly empty string is rejected, so whitespace-only text passes and is sent.
     */
    private boolean checkData() {
        if (messageEditText.getText() == null || messageEditText.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.no_data_reply), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Also called when leaving the web view to restore the bar's look and default title.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_green)));

            setActivityTitle(null, null);
        }
    }

    /**
     * Title priority: a web view type first, then the BusinessOffer label, and the replies label
     * for everything else.
     */
    private void setActivityTitle(WebViewApi.WebViewType webViewType, ItemType itemType) {
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            String title;
            if (webViewType != null) {
                title = WebViewApi.getTitle(webViewType);
            } else if (itemType == ItemType.BusinessOffer) {
                title = getString(R.string.label_business_offer);
            } else {
                title = getString(R.string.label_replies);
            }
            actionBar.setTitle(title);
        }
    }

    // ---------------------------------------------------------------------------------------------
    //--------------------------------------------Overrides----------------------------------------|
    // ---------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the create_post menu with its next action hidden.
        getMenuInflater().inflate(R.menu.create_post, menu);

        menu.findItem(R.id.action_next).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // The Up button goes through onBackPressed so the result intent is still delivered.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        onBackPressed(false);
    }

    /**
     * Three outcomes. If the web container is visible, it is hidden and the title restored. If
     * this is the task root, the home activity starts. Otherwise the activity finishes with the
     * post JSON (unless skipped or null), its position and the refresh flag.
     */
    public void onBackPressed(boolean skipPostData) {
        boolean isWebVisible = (findViewById(R.id.webContent).getVisibility() == View.VISIBLE);
        if (isWebVisible) {
            setupActionBar();
            setActivityTitle(null, postData.getItemType());
            hideWebView();
        } else {
            if (isTaskRoot()) {
                ActivityUtil.getInstance().startHomeActivity(this);
            } else {
                Intent intent = new Intent();
                if ((!skipPostData) && (postData != null)) {
                    String data = getDataJSON();

                    intent.putExtra("postDataJsonParam", data);
                }
                intent.putExtra("param_position", positionInFeed);
                // True if this screen set dataChanged or if the adapter reports its own changes.
                boolean hasContentChanged = dataChanged || (adapterReplies != null && adapterReplies.hasContentChanged());
                intent.putExtra("param_refresh_flag", hasContentChanged);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Serializes postData for the result. For DomainPropertySalesResults posts, it first trims the
     * property list in place to its first three items. Property data parsed from the intent JSON
     * is preferred; if it is absent or fails to parse, the data already in the post extras is
     * used. If the post has no extras, nothing is trimmed.
     */
    private String getDataJSON() {
        ItemType itemType = postData.getItemType();

        //keep only the first three property items in the returned data
        if (ItemType.DomainPropertySalesResults == itemType) {
            DomainPropertyData domainPropertyData = null;
            if (!ObjectUtil.isNullOrEmpty(domainPropertyJSONData)) {
                try {
                    domainPropertyData = new Gson().fromJson(domainPropertyJSONData, DomainPropertyData.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            PostData.PostExtrasData postExtrasData = postData.getExtras();

            if (postExtrasData != null) {
                if (domainPropertyData == null) {
                    domainPropertyData = postExtrasData.getDomainPropertyData();
                }

                if (domainPropertyData != null) {
                    ArrayList<PropertyData> items = domainPropertyData.getItems();
                    // Removes from the end while the index is above 2; with 5 items, indices 4 and
                    // 3 go and 3 items remain.
                    for (int i = items.size() - 1; 3 - 1 < i; i--) {
                        items.remove(i);
                    }
                }
                // Writes the chosen data back, so intent-provided data replaces what the extras
                // held.
                postExtrasData.setDomainPropertyData(domainPropertyData);
            }
        }

        return new Gson().toJson(postData);
    }

    private void hideProgress(boolean showMainLayout) {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        // False leaves the main layout hidden, which is used when the post went to the web dialog.
        if (showMainLayout) {
            findViewById(R.id.editPost).setVisibility(View.VISIBLE);
        }
    }

    private void showProgress() {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        findViewById(R.id.editPost).setVisibility(View.GONE);
    }

    private void showError(String message) {

        // A null or empty message falls back to the generic error string; both the spinner and the
        // main layout are hidden.
        if (ObjectUtil.isNullOrEmpty(message)) {
            message = getString(R.string.label_oops_something_went_wrong);
        }
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        findViewById(R.id.editPost).setVisibility(View.GONE);
        TextView errorTextView = (TextView) findViewById(R.id.textView_error);

        errorTextView.setText(message);
        errorTextView.setVisibility(View.VISIBLE);
    }

    private void hideBottomProgress() {
        findViewById(R.id.bottomProgressBar).setVisibility(View.GONE);
    }

    private void showBottomProgress() {
        findViewById(R.id.bottomProgressBar).setVisibility(View.VISIBLE);
    }

    /**
     * editPost and webContent are toggled as a pair; onBackPressed reads webContent visibility to
     * decide whether back should just close the web view.
     */
    private void showWebView() {
        findViewById(R.id.editPost).setVisibility(View.GONE);
        findViewById(R.id.webContent).setVisibility(View.VISIBLE);
    }

    private void hideWebView() {
        findViewById(R.id.editPost).setVisibility(View.VISIBLE);
        findViewById(R.id.webContent).setVisibility(View.GONE);
    }

    /**
     * dataChanged is set before the request is sent, so the caller refreshes even if posting
     * fails. A null edit-text value is sent as an empty string.
     */
    private void reply() {
        dataChanged = true;

        String screenName = getString(R.string.GA_SCREEN_POST_DETAIL);
        GAManager.getInstance().sendEvent(this, R.string.GA_CATEGORY_POST_REPLIES, R.string.GA_ACTION_SUBMIT_REPLY_TAPPED, 0, screenName);

        String message = (messageEditText.getText() != null) ? messageEditText.getText().toString() : "";
        showProgress();

        PostReplyHandler.reply(getApplicationContext(), message, postData.getId(), new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if (isActive()) {
                    //close keyboard
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);

                    messageEditText.setText("");


                    // Merging happens before the reload; showReplies then rebuilds the list around
                    // this updated postData.
                    mergePostData(data);


                    //refresh the data from api
                    showReplies();
                }
            }

            @Override
            public void onFailure(int error, String message) {
                if (isActive()) {
                    hideProgress(true);
                    BasicErrorHandler.displayMessage(PostDetailActivity.this, error, message);
                }
            }
        });
    }

    /**
     * Adds one to the reply counter of element 0, the post. When the response is a
     * PostReplyResponse, the new reply is also prepended to the post's reply metadata. For
     * example, [r1, r2] becomes [new, r1, r2], and no metadata becomes [new]. Any other response
     * type changes only the counter.
     */
    private void mergePostData(Data data) {
        CountersData counters = getCounter(0);
        if (counters != null) {
            counters.increaseReplies();
        }

        // Optionally (only if the API response is PostReplyResponse) add the reply to our PostData.
        if (data != null && data instanceof PostReplyResponse) {
            PostReplyResponse repliesResponse = (PostReplyResponse) data;
            ReplyData[] replyDatas;
            ReplyData replyData = repliesResponse.getData();
            ReplyData[] replies = postData.getRepliesMeta();
            if (replies == null) {
                replyDatas = new ReplyData[1];

            } else {
                replyDatas = new ReplyData[replies.length + 1];
                for (int i = 0; i < replies.length; i++) {
                    replyDatas[i + 1] = replies[i];
                }
            }
            replyDatas[0] = replyData;

            postData.setRepliesMeta(replyDatas);
        }
    }

    // ---------------------------------------------------------------------------------------------
    //------------------------------------Listener implementation------------------------------------|
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onPostDeleted(int position) {
        // The position argument is not used. Going back with skipPostData keeps the deleted post
        // out of the result intent.
        if (goBackOnDelete) {
            onBackPressed(true);
        } else {
            IntentUtil.getInstance().refreshHomeActivity(this);
        }
    }

    @Override
    public void onReplyClicked() {
        messageEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(messageEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onClicked(int containerId, WebViewApi.WebViewType webViewType, String itemId) {
        showWebFragment(webViewType, itemId);
    }

    @Override
    public void onReplyDeleted() {
        CountersData counters = getCounter(0);
        if (counters != null) {
            counters.decreaseReplies();
        }
    }

    @Override
    public void onViewPreviousRepliesClicked() {
        showNextReplies();
    }

    /**
     * Replaces the webContent fragment and adds the change to the back stack under the web-view
     * tag. Pending transactions run immediately so the fragment is attached before the container
     * is shown. commitAllowingStateLoss lets the commit go through even after state is saved.
     */
    private void showWebFragment(WebViewApi.WebViewType webViewType, String reportId) {
        Log.d(TAG, "showWebFragment");
        setActivityTitle(webViewType, null);

        String tag = TagItem.Web_View.getValue();
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.setData(webViewType, reportId);

        FragmentManager fragmentManager = getSupportFragmentManager();

        fragmentManager.beginTransaction().replace(R.id.webContent, webViewFragment, tag).addToBackStack(tag).commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();

        showWebView();
    }

    /**
     * Returns null while newPostsData is still null, before showPost has built it; position 0 is
     * the post itself.
     */
    private CountersData getCounter(int position) {
        if (newPostsData != null) {
            PostData postData = newPostsData.get(position);
            if (postData != null) {
                return postData.getCounters();
            }
        }
        return null;
    }

    /**
     * Sends an impression only for Sponsored posts, and only when the flag is true, meaning the
     * post came from the server. userId is null when no account is stored.
     */
    private void sendEvent(ItemType itemType, boolean onlyForServerData) {
        if (onlyForServerData) {
            if (itemType == ItemType.Sponsored) {
                AccountBasicsData user = Preferences.getUserAccount(this);

                String userId = (user == null) ? null : user.getId();
                AnalyticUtil.getInstance().sendSponsoredPostImpression(this, postData.getId(), userId, getString(R.string.GA_SCREEN_POST_DETAIL));
            }
        }
    }
}
