/*
 * Shows the groups section of a profile. On creation it requests the account's groups, then
 * renders either a header with a paged carousel or, on the user's own profile with no groups, a
 * prompt built from popular local groups. Further carousel pages are fetched when the adapter
 * reports TaskNotification.Next, using the URL that setNextUrl saved in nextUrl. Whether
 * carouselAccountGroupAdapter is still null decides if a response is the first page or a later
 * page. loadingDone tells the parent through simpleTaskCallback once the section has loaded, been
 * hidden or shown an error.
 */
package au.com.belverex.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.account.GroupsData;
import au.com.belverex.api.handlers.AccountHandler;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.GroupsHandler;
import au.com.belverex.api.webview.WebViewApi;
import au.com.belverex.callback.ISimpleTask;
import au.com.belverex.type.TaskNotification;
import au.com.belverex.ui.GABaseFragment;
import au.com.belverex.ui.WebViewActivity;
import au.com.belverex.ui.adapters.CarouselAccountGroupAdapter;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.UserInterfaceUtil;

import java.util.List;
import java.util.Locale;

public class AccountGroupFragment extends GABaseFragment {

    //region Variable
    private String accountId;
    /**
     * Fills the local-groups prompt text that is shown when the own profile has no groups.
     */
    private String suburbName;
    /**
     * True for the signed-in user's own profile; it decides between showing errors and hiding the
     * section, whether popular groups are requested, and which analytics category and screen are
     * sent.
     */
    private boolean myProfile;
    /**
     * loadingDone sets this to null after its first call, so the parent is notified only once.
     */
    private ISimpleTask simpleTaskCallback;
    /**
     * URL of the next carousel page; it is non-null only while another page may be fetched, and it
     * is cleared as soon as that request is sent.
     */
    private String nextUrl;

    private View fragmentView;
    private ViewGroup mainLinearLayout;
    /**
     * Stays null until the first page is rendered; requestData's callbacks use it to tell the
     * first response from paging responses.
     */
    private CarouselAccountGroupAdapter carouselAccountGroupAdapter = null;
    //endregion

    //region Public
    public static AccountGroupFragment newInstance(String accountId, String suburbName, boolean myProfile, ISimpleTask simpleTaskCallback) {
        // The fields are assigned directly here, before onCreateView uses accountId for the first
        // request.
        AccountGroupFragment fragment = new AccountGroupFragment();

        fragment.accountId = accountId;
        fragment.suburbName = suburbName;
        fragment.myProfile = myProfile;
        fragment.simpleTaskCallback = simpleTaskCallback;

        return fragment;
    }
    //endregion

    //region Override
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = layoutInflater.inflate(R.layout.fragment_account_group, container, false);

        initialise();

        // The first request passes no URL and the account id; later pages pass the next URL and no
        // id.
        requestData(null, accountId);

        return fragmentView;
    }
    //endregion

    //region Private
    private void initialise() {
        mainLinearLayout = fragmentView.findViewById(R.id.linearLayout_main);
    }

    /**
     * The count text and the find-more action are set only when the account has at least one
     * group, so the (0, 0) calls from the error and popular-groups paths leave the count empty.
     */
    private void initialiseHeader(int accountGroupsCount, int commonGroupsCount) {
        // With attachToRoot true, inflate returns mainLinearLayout itself, so the lookups below
        // search the whole container and return the first view with each id.
        View headerView = getLayoutInflater().inflate(R.layout.view_account_header, mainLinearLayout, true);

        TextView titleTextView = headerView.findViewById(R.id.textView_title);
        TextView countTextView = headerView.findViewById(R.id.textView_item_count);
        String groupCount = null;

        if (accountGroupsCount > 0) {
            String bullet = getString(R.string.label_bullet);

            // The in-common part appears only when some but not all groups are shared: 5 groups
            // with 2 in common gives " <bullet> 5 (2 <in-common label>)", while 5 with 0 or 5 in
            // common gives " <bullet> 5".
            if (commonGroupsCount != 0 && commonGroupsCount != accountGroupsCount)
                groupCount = String.format(Locale.ENGLISH, " %1$s %2$d (%3$d %4$s)", bullet, accountGroupsCount, commonGroupsCount, getString(R.string.label_in_common));
            else
                groupCount = String.format(" %1$s %2$s", bullet, accountGroupsCount);

            TextView actionTextView = headerView.findViewById(R.id.textView_action);

            actionTextView.setText(R.string.label_find_more);
            actionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendEvent(R.string.GA_ACTION_FIND_MORE_GROUPS_TAPPED);

                    intentGroups(WebViewApi.WebViewType.ALL_GROUPS.ordinal());
                }
            });
        }

        titleTextView.setText(getString(R.string.label_groups));
        // A null groupCount leaves the count text empty.
        countTextView.setText(groupCount);
    }

    /**
     * Builds the carousel below the header; each item gets a square size of one third of the
     * padded screen width, and the adapter reports Next when it needs more items.
     */
    private void initialiseContent(List<GroupsData.GroupData> groupDataList, boolean hasNext) {
        // The ViewPager is looked up in the container that inflate returns, as in
        // initialiseHeader.
        ViewPager carouselViewPager = (ViewPager) getLayoutInflater().inflate(R.layout.view_pager, mainLinearLayout, true).findViewById(R.id.viewPager_carousel);
        Activity activity = getActivity();
        Resources resources = activity.getResources();
        WindowManager windowManager = activity.getWindowManager();
        int padding = resources.getDimensionPixelSize(R.dimen.padding_default);
        // For example, a width of 990 from UserInterfaceUtil.getWidth gives items of 330 by 330
        // pixels.
        int maxWidth = UserInterfaceUtil.getWidth(windowManager, padding, true) / 3;

        setViewPagerSize(windowManager, resources, carouselViewPager);

        carouselAccountGroupAdapter = new CarouselAccountGroupAdapter(activity, groupDataList, maxWidth, maxWidth
                , hasNext, new ISimpleTask() {
            @Override
            public void onTaskRequestResult(TaskNotification taskNotification) {
                // Only one page request runs at a time: nextUrl is cleared right after the request
                // is sent, and setNextUrl sets it again when the response arrives.
                if (nextUrl != null && taskNotification == TaskNotification.Next) {
                    requestData(nextUrl, null);

                    nextUrl = null;
                }
            }
        });
        carouselViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Every page change is reported as a swipe event.
                sendEvent(R.string.GA_ACTION_GROUPS_SWIPED);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        carouselViewPager.setAdapter(carouselAccountGroupAdapter);
    }

    /**
     * Built only on the own profile when the account has no groups; the wording and the button
     * depend on how many popular groups came back, and a null list counts as none.
     */
    private void initialiseBrowseStartLocalGroups(List<GroupsData.GroupData> groupDataList) {
        View popularGroupView = getLayoutInflater().inflate(R.layout.view_popular_group, mainLinearLayout, true);

        TextView infoTextView = popularGroupView.findViewById(R.id.textView_info);
        Button dateButton = popularGroupView.findViewById(R.id.button_browse_local_groups);
        int groupCount = (groupDataList == null) ? 0 : groupDataList.size();

        SpannableString spannableString;

        if (groupCount == 0) {
            dateButton.setText(R.string.label_start_a_local_group);

            String info = String.format(getString(R.string.label_currently_no_groups_in), suburbName);

            spannableString = new SpannableString(info);
        } else {
            dateButton.setText(R.string.label_browse_local_groups);

            String groupName;
            String info;
            int start;
            int end;

            // With two or more groups only the first two are named; the first name is bolded where
            // indexOf first finds it in the formatted text.
            if (groupCount > 1) {
                String group1Name = getGroupName(groupDataList, 0);
                String group2Name = getGroupName(groupDataList, 1);

                info = String.format(getString(R.string.label_most_popular_groups_are), suburbName
                        , group1Name, group2Name);
                start = info.indexOf(group1Name);
                end = start + group1Name.length();

                spannableString = new SpannableString(info);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                groupName = group2Name;
            } else {
                groupName = getGroupName(groupDataList, 0);

                info = String.format(getString(R.string.label_most_popular_group_is), suburbName, groupName);
                spannableString = new SpannableString(info);
            }

            // The bold span ends one character before the end of the text and starts
            // groupName.length() characters earlier: for a 40-character text and a 9-character
            // name, end is 39 and start is 30.
            end = info.length() - 1;
            start = end - groupName.length();

            spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        infoTextView.setText(spannableString);

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int eventAction;
                int webViewOrdinal;

                // The listener captures groupCount, so the button opens the create-group page when
                // no groups came back and the all-groups page otherwise.
                if (groupCount == 0) {
                    eventAction = R.string.GA_ACTION_START_A_LOCAL_GROUP_BUTTON_TAPPED;
                    webViewOrdinal = WebViewApi.WebViewType.CREATE_GROUP.ordinal();
                } else {
                    eventAction = R.string.GA_ACTION_BROWSE_LOCAL_GROUPS_BUTTON_TAPPED;
                    webViewOrdinal = WebViewApi.WebViewType.ALL_GROUPS.ordinal();
                }

                // Uses the member-profile category and screen directly, since this view is built
                // only for the own profile.
                sendEvent(R.string.GA_CATEGORY_MEMBER_PROFILE, eventAction, R.string.GA_SCREEN_MEMBER_PROFILE);

                intentGroups(webViewOrdinal);
            }
        });
    }

    /**
     * Expects the loading indicator to be inside mainLinearLayout; it runs before each first
     * render, which also notifies the parent.
     */
    private void hideLoading() {
        mainLinearLayout.findViewById(R.id.progressBar_loading).setVisibility(View.GONE);

        loadingDone();
    }

    /**
     * On the own profile the message, or the generic text when it is null or empty, goes under an
     * empty header; on other profiles the whole section is hidden.
     */
    private void showError(String errorMessage) {
        if (myProfile) {
            hideLoading();
            initialiseHeader(0, 0);

            TextView infoTextView = getLayoutInflater().inflate(R.layout.view_text, mainLinearLayout, true).findViewById(R.id.textView_info);

            infoTextView.setText(ObjectUtil.isNullOrEmpty(errorMessage) ? getString(R.string.label_oops_something_went_wrong) : errorMessage);
        } else {
            hide();
        }
    }

    private void hide() {
        fragmentView.setVisibility(View.GONE);

        loadingDone();
    }

    /**
     * Sends TaskNotification.Next to the parent and drops the reference, so later calls do
     * nothing.
     */
    private void loadingDone() {
        if (simpleTaskCallback != null) {
            simpleTaskCallback.onTaskRequestResult(TaskNotification.Next);
            simpleTaskCallback = null;
        }
    }

    /**
     * Throws when index is out of range; callers check the list size first.
     */
    private String getGroupName(List<GroupsData.GroupData> groupDataList, int index) {
        return groupDataList.get(index).getName();
    }

    private void setViewPagerSize(WindowManager windowManager, Resources resources, ViewPager viewPager) {
        // For example, a width of 1000 gives a height of 305 (1000 / 3.272727273, truncated); the
        // page margin reuses the default padding.
        int width = UserInterfaceUtil.getWidth(windowManager, 0, false);
        // Carousel height follows the full screen width
        int height = (int) (width / 3.272727273);
        ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();

        layoutParams.height = height;

        viewPager.setPageMargin(resources.getDimensionPixelSize(R.dimen.padding_default));
        viewPager.setLayoutParams(layoutParams);
    }

    /**
     * First-page handler: a missing or malformed response goes to showError. The server's account
     * count, not the list size, decides the rest: zero leads to popular groups on the own profile
     * and to hiding on others, and a positive count renders the header and the carousel.
     */
    private void processContentData(Data data) {
        if (data != null && data instanceof GroupsData) {
            GroupsData.GroupsItemsData groupsItemsData = ((GroupsData) data).getData();

            if (groupsItemsData != null) {
                int accountGroupsCount = groupsItemsData.getAccountGroupsCount();

                if (accountGroupsCount == 0) {
                    if (myProfile) {
                        requestPopularData();
                    } else {
                        hide();
                    }
                } else {
                    List<GroupsData.GroupData> groupDataList = groupsItemsData.getItems();
                    int commonGroupsCount = groupsItemsData.getCommonGroupsCount();
                    // Sets nextUrl before the adapter exists, so a Next notification from it can
                    // already use the URL.
                    boolean hasNext = setNextUrl(groupDataList, groupsItemsData.getNext());

                    hideLoading();
                    initialiseHeader(accountGroupsCount, commonGroupsCount);
                    initialiseContent(groupDataList, hasNext);
                }
            } else {
                showError(null);
            }
        } else {
            showError(null);
        }
    }

    /**
     * Paging handler: a missing or malformed response passes a null list and hasNext false to the
     * adapter, and nextUrl stays null, so no further page is requested.
     */
    private void processContentDataUpdate(Data data) {
        List<GroupsData.GroupData> groupDataList = null;
        boolean hasNext = false;

        if (data != null && data instanceof GroupsData) {
            GroupsData.GroupsItemsData groupsItemsData = ((GroupsData)data).getData();

            if (groupsItemsData != null) {
                groupDataList = groupsItemsData.getItems();
                hasNext = setNextUrl(groupDataList, groupsItemsData.getNext());
            }
        }

        carouselAccountGroupAdapter.addData(groupDataList, hasNext);
    }

    /**
     * Keeps the URL only when the current page had items and the URL is non-empty: 10 items with a
     * next URL returns true, while an empty page with a URL returns false and clears nextUrl,
     * which stops paging.
     */
    private boolean setNextUrl(List<GroupsData.GroupData> groupDataList, String url) {
        boolean hasNext = false;

        if (groupDataList != null && !groupDataList.isEmpty() && !ObjectUtil.isNullOrEmpty(url)) {
            hasNext = true;
            nextUrl = url;
        } else {
            nextUrl = null;
        }

        return hasNext;
    }

    /**
     * Renders the popular-groups prompt after an empty account response on the own profile; a null
     * payload inside the response gives the start-a-group wording.
     */
    private void processPopularGroupData(Data data) {
        // Populate popular groups
        if (data != null && data instanceof GroupsData) {
            GroupsData.GroupsItemsData groupsItemsData = ((GroupsData) data).getData();
            List<GroupsData.GroupData> groupDataList = null;

            if (groupsItemsData != null) {
                groupDataList = groupsItemsData.getItems();
            }

            hideLoading();
            initialiseHeader(0, 0);
            initialiseBrowseStartLocalGroups(groupDataList);
        }
    }

    /**
     * Responses are dropped once isActive() is false. A failed first page shows the error view; a
     * failed later page clears nextUrl and tells the adapter there is nothing more.
     */
    private void requestData(String url, String accountId) {
        Context context = getContext();

        AccountHandler.getInstance().requestAccountGroup(context, url, accountId, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if (isActive()) {
                    if (carouselAccountGroupAdapter == null) {
                        processContentData(data);
                    } else {
                        processContentDataUpdate(data);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                if (isActive()) {
                    if (carouselAccountGroupAdapter == null) {
                        showError(errorMessage);
                    } else {
                        nextUrl = null;

                        carouselAccountGroupAdapter.addData(null, false);
                    }
                }
            }
        });
    }

    /**
     * A failure goes to showError, which on the own profile shows the message under an empty
     * header.
     */
    private void requestPopularData() {
        Context context = getContext();

        GroupsHandler.getInstance().requestLocalGroup(context, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if (isActive()) {
                    processPopularGroupData(data);
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                if (isActive()) {
                    showError(message);
                }
            }
        });
    }

    /**
     * WebViewActivity receives the WebViewType ordinal under "param_item_ordinal".
     */
    private void intentGroups(int webViewTypeOrdinal) {
        Intent intent = new Intent(getContext(), WebViewActivity.class);

        intent.putExtra("param_item_ordinal", webViewTypeOrdinal);

        startActivity(intent);
    }

    /**
     * Picks the member or neighbour analytics category and screen from myProfile.
     */
    private void sendEvent(int accountParamResId) {
        int categoryResId;
        int screenResId;

        if (myProfile) {
            categoryResId = R.string.GA_CATEGORY_MEMBER_PROFILE;
            screenResId = R.string.GA_SCREEN_MEMBER_PROFILE;
        } else {
            categoryResId = R.string.GA_CATEGORY_NEIGHBOURS_PROFILE;
            screenResId = R.string.GA_SCREEN_NEIGHBOURS_PROFILE;
        }

        sendEvent(categoryResId, accountParamResId, screenResId);
    }

    private void sendEvent(int categoryResId, int accountParamResId, int screenResId) {
        Context context = getContext();

        // The screen is sent as its resolved string, while the category and action go as resource
        // ids.
        GAManager.getInstance().sendEvent(context, categoryResId, accountParamResId, 0, getString(screenResId));
    }
    //endregion
}
