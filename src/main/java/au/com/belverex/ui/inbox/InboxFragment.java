/*
 * Shows a paged list of message threads, either the main inbox or the archive, chosen from the
 * "fragmentType" argument. onCreateView reads the type and calls getData, which fetches the first
 * page through InboxHandler and passes it to setupListWithData to build the adapter;
 * swipe-to-refresh repeats that call. Scrolling to the bottom runs loadNextPage, which appends the
 * next page to the same items list and stores the following link in nextPage. Tapping a row opens
 * the thread and marks it read locally, and onResume redraws the list once when that happened.
 */
package au.com.belverex.ui.inbox;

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

import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.GetInboxData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.InboxHandler;
import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.BasicErrorHandler;
import au.com.belverex.ui.GABaseFragment;
import au.com.belverex.ui.InboxType;
import au.com.belverex.ui.adapters.InboxAdapter;
import au.com.belverex.ui.components.TabsSpecification;
import au.com.belverex.utils.GAManager;

import java.util.ArrayList;

public class InboxFragment extends GABaseFragment {

    private View rootView = null;

    /**
     * Stays INBOX when there are no arguments or the tab id maps to neither case.
     */
    private InboxType type = InboxType.INBOX;

    /**
     * Link to the next page; paging is requested only while it is non-null, so a null link ends
     * paging.
     */
    private String nextPage;

    /**
     * Rows for the current type; the click handler indexes it by list position and loadNextPage
     * appends to it before notifying the adapter.
     */
    private ArrayList<GetInboxData.InboxItemData> items;

    private ListView list;

    private InboxAdapter arrayAdapter;

    /**
     * Row count at which the last page load started; -1 means none is recorded.
     */
    private int alreadyProcessedLast = -1;

    /**
     * Set when a tapped unread thread is marked read, so the next onResume redraws the rows once.
     */
    private boolean refreshList = false;


    public InboxFragment() {
        // With no arguments attached yet this returns without change, and onCreateView calls it
        // again.
        setInboxType();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_inbox, container, false);
        setInboxType();

        // The full-screen bar stays until the first page succeeds with items or the request fails.
        showProgress();

        SwipeRefreshLayout swipeToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads the first page, which builds a new adapter and resets the
                // paging state.
                getData();
            }
        });

        configureSwipeAction();

        getData();
        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        refreshOnResume();
        sendEvent();
    }

    private void sendEvent( ) {
        // The archive gets its own screen name; every other type reports as the inbox.
        int screenId = R.string.GA_SCREEN_INBOX;
        if (type == InboxType.ARCHIVE) {
            screenId = R.string.GA_SCREEN_ARCHIVED_INBOX;
        }
        String screenName = getString(screenId);
        GAManager.getInstance().sendScreen(screenName);
    }


    private void refreshOnResume() {
        // The flag is cleared before the redraw so later resumes skip it until another unread row
        // is opened.
        if (refreshList) {
            refreshList = false;
            arrayAdapter.notifyDataSetChanged();
        }
    }

    private void configureSwipeAction() {
        list = (ListView) rootView.findViewById(R.id.listViewInbox);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // No-op
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // Firing only when the last visible row is the last row, and only once per row
                // count, stops repeated scroll events from requesting the same page twice. With
                // first 15, visible 5 and total 20, the load starts once; it fires again only
                // after appended rows raise the total, the list is reloaded, or the user scrolls
                // back up with no page loading (so a failed page can be asked for again).
                if ((lastInScreen != alreadyProcessedLast) && (lastInScreen == totalItemCount) && (nextPage != null)) {
                    alreadyProcessedLast = lastInScreen;
                    loadNextPage();
                } else if (lastInScreen < totalItemCount && rootView.findViewById(R.id.bottomProgressBar).getVisibility() == View.GONE) {
                    alreadyProcessedLast = -1;
                }
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent messageThreadIntent = new Intent(getActivity(), MessageThreadActivity.class);
                AccountBasicsData accountData = Preferences.getUserAccount(getActivity());
                // The verified flag is added only when a stored account exists.
                if (accountData != null) {
                    messageThreadIntent.putExtra("isVerified", accountData.isVerified());
                }

                // The position maps straight onto items, so the adapter must list rows in the same
                // order.
                GetInboxData.InboxItemData threadInfo = items.get(position);
                messageThreadIntent.putExtra("conversationIdParam", threadInfo.getId());
                boolean isArchived = (type == InboxType.ARCHIVE);
                messageThreadIntent.putExtra("isArchivedParam", isArchived);
                startActivity(messageThreadIntent);

                // Marking the row read locally lets it show as read on return without a new fetch.
                if (!threadInfo.isRead()){
                    refreshList = true;
                    threadInfo.setRead(true);
                }
            }
        });
    }

    private void setInboxType(){
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        // Tab ids that are neither INBOX nor ARCHIVE leave the current type unchanged.
        TabsSpecification tabNumber = TabsSpecification.getById(args.getString("fragmentType"));
        if (tabNumber == null) {
            return;
        }
        switch(tabNumber){
            case INBOX:
                this.type = InboxType.INBOX;
                break;
            case ARCHIVE:
                this.type = InboxType.ARCHIVE;
                break;
            default:
                break;
        }
    }

    private void setupListWithData(GetInboxData.InboxData data) {
        // Skips the update when there is no data or the fragment is no longer attached to an
        // activity.
        if ((data == null) || (getActivity() == null)){
            return;
        }
        nextPage = data.getNext();
        // A link beginning with "/" loses its first "//"; for example "//host/page2" becomes
        // "host/page2", while "/page2" stays as it is.
        if ((nextPage != null) && nextPage.startsWith("/")) {
            nextPage = nextPage.replaceFirst("//","");
        }
        // The response carries both groups; only the one matching this screen is shown.
        items = type == InboxType.INBOX ? data.getUnarchivedItems() : data.getArchivedItems();
        // A fresh list starts with no recorded row count, so reaching its bottom can request page
        // two.
        alreadyProcessedLast = -1;

        // A new adapter replaces all shown rows, so a refresh discards any appended pages.
        arrayAdapter = new InboxAdapter(this, items, type);
        list.setAdapter(arrayAdapter);
    }


    /**
     * Fetches the first page for the current type; a success whose data or items are null leaves
     * the progress bars as they are.
     */
    public void getData() {
        if (type == InboxType.INBOX) {
            InboxHandler.getInbox(getActivity(), new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    if ( (!isActive()) || (data == null) ) {
                        return;
                    }
                    // The cast relies on the handler answering with GetInboxData.
                    GetInboxData inboxData = (GetInboxData) data;
                    if ( (inboxData.getData() != null) && (inboxData.getData().getItems() != null)) {
                        setupListWithData(inboxData.getData());
                        hideProgress();
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    if (!isActive()) {
                        return; //we've navigated away from this screen anyway
                    }
                    hideProgress();
                    // The inbox shows the server message.
                    BasicErrorHandler.displayMessage(getActivity(), code, message);
                }
            });
        } else if (type == InboxType.ARCHIVE) {
            InboxHandler.getArchive(getActivity(), new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    if ((!isActive()) || (data == null)) {
                        return;
                    }
                    GetInboxData inboxData = (GetInboxData) data;
                    if ((inboxData.getData() != null) && (inboxData.getData().getItems() != null)){
                        setupListWithData(inboxData.getData());
                        hideProgress();
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    if (!isActive()) {
                        return; //we've navigated away from this screen anyway
                    }
                    hideProgress();
                    BasicErrorHandler.displayMessage(getActivity(), code, message);
                }
            });
        }
    }

    private void loadNextPage() {
        // While this bar is visible the scroll listener will not reset alreadyProcessedLast, so no
        // second load starts.
        showBottomProgress();
        FragmentActivity activity = getActivity();
        // The stored app version is sent with the page request.
        String version = Preferences.getVersion(activity);
        InboxHandler.geNextPage(activity, nextPage, version, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if (!isActive()) {
                    return;
                }
                if (data != null) {
                    GetInboxData inboxData = (GetInboxData) data;
                    if ((inboxData.getData() != null) &&
                            (inboxData.getData().getItems() != null) &&
                            (inboxData.getData() != null)) {
                        // The new link replaces the old one; null here stops further paging.
                        nextPage = inboxData.getData().getNext();
                        if ((nextPage != null) && nextPage.startsWith("/")) {
                            nextPage = nextPage.replaceFirst("//","");
                        }
                        // New rows go after the existing ones, keeping earlier positions valid for
                        // the click handler.
                        items.addAll(type == InboxType.INBOX ? inboxData.getData().getUnarchivedItems() : inboxData.getData().getArchivedItems());
                        arrayAdapter.notifyDataSetChanged();
                    }
                }
                // Hidden even when the response had no items, so scrolling up and down again can
                // retry.
                hideBottomProgress();
            }

            @Override
            public void onFailure(int code, String message) {
                if (!isActive()) {
                    return; //we've navigated away from this screen anyway
                }
                // nextPage is unchanged on failure, so the same page is requested again on the
                // next trigger.
                hideBottomProgress();
                BasicErrorHandler.displayMessage(getActivity(),code,message);
            }
        });
    }


    private void hideProgress() {
        // Also ends the swipe spinner, since the same path serves the first load and a swipe
        // refresh.
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        SwipeRefreshLayout swipeToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeToRefresh.setRefreshing(false);
    }

    private void showProgress() {
        rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    }

    private void hideBottomProgress() {
        // Also stops the swipe spinner in case a refresh started while a page was loading.
        rootView.findViewById(R.id.bottomProgressBar).setVisibility(View.GONE);
        SwipeRefreshLayout swipeToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeToRefresh.setRefreshing(false);
    }


    private void showBottomProgress() {
        rootView.findViewById(R.id.bottomProgressBar).setVisibility(View.VISIBLE);
    }

}
