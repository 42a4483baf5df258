/*
 * Builds the feed preview on an account profile: a posts section and a replies section, each
 * filled from a three-item backend page. The sections are stacked in a vertical container whose
 * last child is the loading bar. requestData picks the first section to load from the two counts.
 * A posts response, whether it succeeds or fails, then chains a replies request into slot 1, and
 * the replies response ends the chain by hiding the loading bar. With no posts and no replies, the
 * viewer's own profile shows a prompt to write a first post, and any other profile hides the
 * fragment. Section views, row views and adapters are reused on refresh, and tapping rows, see-all
 * links or the prompt starts other activities for a result.
 */
package au.com.belverex.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.DomainPropertyData;
import au.com.belverex.api.data.GetFeedData;
import au.com.belverex.api.data.PostData;
import au.com.belverex.api.handlers.AccountHandler;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.type.ItemType;
import au.com.belverex.ui.GABaseFragment;
import au.com.belverex.ui.adapters.FeedListAdapter;
import au.com.belverex.ui.post.PostDetailActivity;
import au.com.belverex.ui.post.WritePostActivity;
import au.com.belverex.utils.AnalyticUtil;
import au.com.belverex.utils.CompatUtil;
import au.com.belverex.utils.FeedPropertyViewUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.ViewUtil;

import com.google.gson.Gson;

import java.util.ArrayList;

public class AccountFeedFragment extends GABaseFragment implements FeedListAdapter.PostDetailListener,
        FeedListAdapter.OnPostActionListener {

    /**
     * Private Variables
     */
    private TextView postSeeAllTextView = null;
    /**
     * Together with postSeeAllTextView, this points into the posts section so that a later replies
     * section can decide which separator between the two stays visible. Both are dropped when
     * replies take slot 0.
     */
    private View postDividerView = null;
    /**
     * True for the viewer's own profile. It selects the empty-feed behaviour (prompt or hidden
     * fragment) and the analytics category and screen.
     */
    private boolean myProfile;
    private String accountId;
    /**
     * These totals are shown beside each section title, and requestData uses them to decide which
     * sections to request. refreshContent replaces them.
     */
    private int postCount, replyCount;
    /**
     * Holds the section views in slot order, with the loading bar as the final child.
     * getContentView relies on the loading bar being in that last position.
     */
    private ViewGroup mainLinearLayout;
    private AccountActivity accountActivity;
    private View fragmentView, loadingProgressBar;
    /**
     * The empty-feed prompt, kept so that the next requestData can remove it before loading
     * sections again.
     */
    private View hintView;

    /**
     * Init Instance
     */
    public static AccountFeedFragment newInstance(AccountActivity activity, String accountId, int postCount, int replyCount, boolean myProfile) {
        // Values go straight into fields. accountActivity is the activity called back when a post
        // is deleted.
        AccountFeedFragment fragment = new AccountFeedFragment();
        fragment.accountActivity = activity;
        fragment.accountId = accountId;
        fragment.postCount = postCount;
        fragment.replyCount = replyCount;
        fragment.myProfile = myProfile;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initialise must run before requestData, because the request path and its callbacks use
        // mainLinearLayout and loadingProgressBar.
        fragmentView = inflater.inflate(R.layout.fragment_account_feed, container, false);
        initialise();
        requestData(inflater);
        return fragmentView;
    }

    /**
     * Initialise
     */
    private void initialise() {
        mainLinearLayout = (ViewGroup) fragmentView.findViewById(R.id.linearLayout_main);
        loadingProgressBar = fragmentView.findViewById(R.id.progressBar_loading);
    }

    /**
     * Request data from backend
     */
    private void requestData(final LayoutInflater inflater) {
        Context context = getContext();
        AccountHandler accountHandler = AccountHandler.getInstance();
        // A prompt left from an earlier empty load is removed first, so refreshed sections don't
        // appear beside it.
        if(hintView != null) {
            mainLinearLayout.removeView(hintView);
            hintView = null;
        }
        // Type 9 is paired with the posts labels and type 10 with the replies labels. When posts
        // exist, replies follow later from the callback in slot 1; when only replies exist, they
        // take slot 0. Example: postCount 0 and replyCount 4 loads only a replies section, into
        // slot 0.
        if(postCount > 0) {
            requestAccountFeed(context, inflater, accountHandler, 9, R.string.label_posts, R.string.label_see_all_posts, 0);
        } else if(replyCount > 0) {
            requestAccountFeed(context, inflater, accountHandler, 10, R.string.label_replies, R.string.label_see_all_replies, 0);
        } else {
            // Hide loading
            hideLoading();
            // For another member's empty profile, the whole fragment is hidden instead of showing
            // the prompt.
            if(myProfile) {
                initialiseHint(context, inflater);
            } else {
                fragmentView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Feed is empty, display hint to encourage new post to be made
     */
    private void initialiseHint(Context context, LayoutInflater inflater) {
        // Clears any earlier feed sections before showing the empty-feed hint, keeping the loading bar last.
        mainLinearLayout.removeAllViews();
        mainLinearLayout.addView(loadingProgressBar);
        View view = inflater.inflate(R.layout.view_hint_post, mainLinearLayout, false);
        mainLinearLayout.addView(view, 0);
        hintView = view;
        // Contents
        ImageView iconImageView = (ImageView) view.findViewById(R.id.imageView_icon);
        TextView whatToPostTextView = (TextView) view.findViewById(R.id.textView_what_to_post);
        View makePostButtonView = view.findViewById(R.id.button_make_first_post);
        // Load image
        ViewUtil.getInstance().loadImage(context, iconImageView, R.drawable.ic_post_pencil);
        CompatUtil.getInstance().setBreakStrategy(whatToPostTextView);
        makePostButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prompt is only built for the viewer's own profile, so the member-profile
                // category and screen are passed directly. This bypasses the one-argument
                // sendEvent, which would choose them from myProfile.
                sendEvent(R.string.GA_CATEGORY_MEMBER_PROFILE, R.string.GA_ACTION_MAKE_YOUR_FIRST_POST_BUTTON_TAPPED, R.string.GA_SCREEN_MEMBER_PROFILE);
                intentWritePost();
            }
        });
    }

    /**
     * Initialise FEED
     */
    private void initialiseFeed(final LayoutInflater inflater, GetFeedData.FeedData feedData, final int feedType, int title, int action, int position) {
        // Reuses the section view already in this slot if there is one, so a refresh updates views
        // in place. A null or empty processed list hides the section at the end instead of
        // clearing its rows.
        View feedLayout = getContentView(inflater, position);
        boolean contentVisible = true;
        // Get data
        ArrayList<PostData> data = null;
        if(feedData != null) {
            data = ObjectUtil.processPostData(getContext(), feedData);
        }
        if(data != null && !data.isEmpty()) {
            ViewGroup listContainer = (ViewGroup) feedLayout.findViewById(R.id.linearLayout_feed);
            // Labels
            TextView titleTextView = (TextView) feedLayout.findViewById(R.id.textView_title);
            TextView itemCountTextView = (TextView) feedLayout.findViewById(R.id.textView_item_count);
            TextView seeAllTextView = (TextView) feedLayout.findViewById(R.id.textView_see_all);
            // Divider
            int count = postCount;
            if(feedType == 10) {
                count = replyCount;
                if(postSeeAllTextView != null && postDividerView != null) {
                    if(position == 0) {
                        postSeeAllTextView.setVisibility(View.GONE);
                        postSeeAllTextView = null;
                        postDividerView.setVisibility(View.GONE);
                        postDividerView = null;
                    } else {
                        View postLineView = feedLayout.findViewById(R.id.view_line);
                        // Set
                        boolean postVisible = postSeeAllTextView.getVisibility() == View.VISIBLE;
                        postDividerView.setVisibility(postVisible ? View.GONE : View.VISIBLE);
                        postLineView.setVisibility(View.GONE);
                    }
                }
            } else {
                postSeeAllTextView = seeAllTextView;
                postDividerView = feedLayout.findViewById(R.id.view_divider);
                postDividerView.setVisibility(View.GONE);
            }
            // Builds a string of a leading space, the bullet label and the total. For example,
            // count 12 gives a space, the bullet text, a space, then 12. The total is the
            // account's count, not the number of rows shown.
            String text = String.format(" %1$s %2$s", getString(R.string.label_bullet), count);
            titleTextView.setText(title);
            itemCountTextView.setText(text);
            // See all
            boolean visible = false;
            // The see-all link shows only when the response's next value is non-empty. Its
            // listener is set only in that case, and the link is hidden in every other case.
            if(!ObjectUtil.isNullOrEmpty(feedData.getNext())) {
                visible = true;
                seeAllTextView.setText(action);
                seeAllTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selector_icon_arrow_next_teal, 0);
                seeAllTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        intentSeeAll(feedType);
                    }
                });
            }
            seeAllTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
            // Initialise feed
            Object obj = feedLayout.getTag();
            FragmentActivity activity = getActivity();
            final FeedListAdapter adapter;
            if(obj == null) {
                adapter = new FeedListAdapter(activity, this, getFragmentManager(), data, feedType, null, null);
                adapter.setOnPostActionListener(this);
                adapter.setPostDetailListener(this);
                adapter.setGoBack(true);
                feedLayout.setTag(adapter);
            } else {
                adapter = (FeedListAdapter) obj;
                adapter.setmData(data);
            }
            // On On Click Listener
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intentFeedDetails(adapter, v);
                }
            };
            // Rows are added by hand to a plain container. An existing child at index i is rebound
            // through getView, and a missing one is created with the click listener attached.
            // Example: with 3 old rows and 2 new items, rows 0 and 1 are rebound and the loop
            // below removes row 2.
            int length = adapter.getCount();
            for(int i = 0; i < length; i++) {
                View child = listContainer.getChildAt(i);
                if(child == null) {
                    child = adapter.getView(i, null, listContainer);
                    child.setOnClickListener(onClickListener);
                    listContainer.addView(child);
                } else {
                    adapter.getView(i, child, listContainer);
                }
            }
            // Remove
            for(int j = listContainer.getChildCount() - 1; length <= j; j--) {
                listContainer.removeViewAt(j);
            }
        } else {
            contentVisible = false;
        }
        feedLayout.setVisibility(contentVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Get ContentView
     */
    public View getContentView(final LayoutInflater inflater, int position) {
        View view;
        // The final child is the loading bar, so only slots before it count as existing sections.
        // Otherwise a new section is inserted at position, ahead of the loading bar. Example: with
        // children [posts, loading], position 1 fails the test (1 < 1), so a new section is
        // inflated and inserted at index 1.
        if(position < mainLinearLayout.getChildCount() - 1) {
            view = mainLinearLayout.getChildAt(position);
        } else {
            view = inflater.inflate(R.layout.view_account_feed_list, mainLinearLayout, false);
            mainLinearLayout.addView(view, position);
        }
        return view;
    }

    /**
     * Intent - See all
     */
    private void intentSeeAll(int itemType) {
        // Sends the analytics event first, then opens the full feed for this account and type.
        // Because the activity starts it, the result goes to the hosting activity under
        // REQUEST_CODE_FEED.
        sendEvent(itemType == 10 ? R.string.GA_ACTION_SEE_ALL_REPLIES_TAPPED: R.string.GA_ACTION_SEE_ALL_POSTS_TAPPED);
        Activity activity = getActivity();
        Intent intent = new Intent(activity, AccountFeedActivity.class);
        intent.putExtra("param_item_id", accountId);
        intent.putExtra("param_item_type", itemType);
        activity.startActivityForResult(intent, AppConstants.REQUEST_CODE_FEED);
    }

    /**
     * Intent - Feed
     */
    private void intentFeedDetails(FeedListAdapter adapter, View view) {
        TextView indexTextView = (TextView) view.findViewById(R.id.textIdPosition);
        // The row's index is read back from the text of its textIdPosition view. That text must
        // parse as a decimal integer, or Integer.valueOf throws NumberFormatException.
        Integer position = Integer.valueOf(String.valueOf(indexTextView.getText()));
        adapter.startPostDetailActivity(position, false);
    }

    /**
     * Initialise Post String
     */
    private void initialisePost(Context context, LayoutInflater inflater, AccountHandler accountHandler, GetFeedData.FeedData feedData, int feedType, int title, int action, int position) {
        // Set feed
        initialiseFeed(inflater, feedData, feedType, title, action, position);
        // Load replies
        if(feedType == 9) {
            // Request reply list
            requestAccountFeed(context, inflater, accountHandler, 10, R.string.label_replies, R.string.label_see_all_replies, 1);
        } else {
            // Hide loading
            hideLoading();
        }
    }

    /**
     * Hide loading
     */
    private void hideLoading() {
        // Only the bar is hidden here; each section keeps the visibility that initialiseFeed gave
        // it.
        loadingProgressBar.setVisibility(View.GONE);
    }

    /**
     * Hide Feed when loading
     */
    private void hideFeedContent() {
        // Called by showLoading so that old sections disappear during a refresh. initialiseFeed
        // makes a section visible again only if new data arrives for it.
        for(int i = 0; i < mainLinearLayout.getChildCount(); i++) {
            View childView = mainLinearLayout.getChildAt(i);
            if(childView != loadingProgressBar) {
                childView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Initialise Account Feed
     */
    private void requestAccountFeed(final Context context, final LayoutInflater inflater, final AccountHandler accountHandler, final int feedType, final int title, final int action, final int position) {
        // Requests a page of three items for this account and type. Both callbacks touch views
        // only while isActive() is true. If the posts request fails, replies are still requested
        // into slot 1; if the replies request fails, only the loading bar is hidden, leaving that
        // section as it was.
        accountHandler.accountPost(context, accountId, feedType, 3, new ApiCallback() {
            @Override
            public void onSuccess(Data response) {
                if (isActive()) {
                    GetFeedData.FeedData feedData = ((GetFeedData) response).getData();
                    initialisePost(context, inflater, accountHandler, feedData, feedType, title, action, position);
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
                if (isActive()) {
                    if(feedType == 9) {
                        requestAccountFeed(context, inflater, accountHandler, 10, R.string.label_replies, R.string.label_see_all_replies, 1);
                    } else {
                        hideLoading();
                    }
                }
            }
        });
    }

    /**
     * Refresh content
     */
    public void refreshContent(int postCount, int replyCount) {
        // The counts are replaced before requestData runs, so its branch choice and the section
        // totals use the new values.
        this.postCount = postCount;
        this.replyCount = replyCount;
        requestData(getLayoutInflater());
    }

    /**
     * Show loading
     */
    public void showLoading() {
        // Stop content
        hideFeedContent();
        // Show loading
        loadingProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hide
     */
    public void hide() {
        // Unlike hideLoading, this hides the whole fragment view, sections and loading bar
        // together.
        fragmentView.setVisibility(View.GONE);
    }

    /**
     * Intent - Write Post
     */
    private void intentWritePost() {
        // Started from the empty-feed prompt with param_go_back set. The result returns to the
        // hosting activity under REQUEST_CODE_POST.
        Activity activity = getActivity();
        Intent intent = new Intent(activity, WritePostActivity.class);
        intent.putExtra("param_go_back", true);
        activity.startActivityForResult(intent, AppConstants.REQUEST_CODE_POST);
    }

    /**
     * Sent event in Google Analytics
     */
    private void sendEvent(int action) {
        // Chooses the own-profile or neighbour-profile category and screen from myProfile, so
        // callers pass only the action.
        int category, screen;
        if(myProfile) {
            category = R.string.GA_CATEGORY_MEMBER_PROFILE;
            screen = R.string.GA_SCREEN_MEMBER_PROFILE;
        } else {
            category = R.string.GA_CATEGORY_NEIGHBOURS_PROFILE;
            screen = R.string.GA_SCREEN_NEIGHBOURS_PROFILE;
        }
        sendEvent(category, action, screen);
    }

    /**
     * Send Event
     */
    private void sendEvent(int category, int action, int screen) {
        Context context = getContext();
        // The screen is passed as resolved text, while category and action stay resource ids; the
        // third argument is a fixed 0.
        GAManager.getInstance().sendEvent(context, category, action, 0, getString(screen));
    }

    /**
     * Listener Implementation - Show detail
     */
    @Override
    public void showDetail(PostData postData, int position, int feedType, boolean isReplyClick) {
        // Activity
        Activity activity = getActivity();
        Intent intent = new Intent(activity, PostDetailActivity.class);
        intent.putExtra("param_go_back", true);
        // A property sales item sends its own analytics event and passes its id, plus the listing
        // as JSON when one can be extracted. Any other item logs a post or reply tap and passes
        // the whole post as JSON under a different key.
        if (postData.getItemType() == ItemType.DomainPropertySalesResults) {
            // Analytic - Property sales
            AnalyticUtil.getInstance().sendPropertySalesEvent(activity);
            DomainPropertyData listing = FeedPropertyViewUtil.getInstance().getDomainPropertyData(postData);
            intent.putExtra("param_item_id", postData.getId());
            if(listing != null) {
                intent.putExtra("param_item_json_data", new Gson().toJson(listing));
            }
        } else {
            sendEvent(feedType == 10 ? R.string.GA_ACTION_REPLY_TAPPED : R.string.GA_ACTION_POST_TAPPED);
            // Extra
            intent.putExtra("postDataJsonParam", new Gson().toJson(postData));
        }
        // These extras are added for both kinds of item, so the detail screen always receives the
        // position and whether a reply was tapped.
        intent.putExtra("param_reply_click", isReplyClick);
        intent.putExtra("param_position", position);
        intent.putExtra("param_item_flag", true);
        // Startup activity
        activity.startActivityForResult(intent, AppConstants.REQUEST_CODE_DETAIL);
    }

    /**
     * Listener Implementation - On Post Deleted
     */
    @Override
    public void onPostDeleted(int position) {
        // Instead of removing the row here, the fragment asks the activity passed to newInstance
        // to refresh the feed.
        accountActivity.refreshFeed();
    }

    /* Not Implemented */
    @Override
    public void onReplyClicked() {}

    @Override
    public void onReplyDeleted() {}

    @Override
    public void onViewPreviousRepliesClicked() {}
}
