/*
 * Shows the signed-in user's notifications in a paged list with swipe-to-refresh, and opens the
 * matching screen when a row is tapped. getNotifications loads the first page, replaces the shared
 * list, filters out types that cannot be recognised and builds a new adapter. The scroll listener
 * then calls getNextNotifications, which appends later pages using the nextFeed cursor. Tapping a
 * row marks it read if needed and passes its index to gotToEvent. gotToEvent either opens an
 * activity or web view straight away, or first fetches a post or event and opens it when the
 * response arrives. Every network callback checks isActive() before it touches views or starts
 * activities.
 */
package au.com.belverex.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.EventData;
import au.com.belverex.api.data.EventItemData;
import au.com.belverex.api.data.NotificationsList;
import au.com.belverex.api.data.PostData;
import au.com.belverex.api.data.SinglePostData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.EventHandler;
import au.com.belverex.api.handlers.LogHandler;
import au.com.belverex.api.handlers.NotificationsHandler;
import au.com.belverex.api.handlers.PostHandler;
import au.com.belverex.api.webview.WebViewApi.WebViewType;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.NotificationType;
import au.com.belverex.ui.adapters.NotificationsAdapter;
import au.com.belverex.ui.inbox.MessageThreadActivity;
import au.com.belverex.ui.post.PostDetailActivity;
import au.com.belverex.ui.utils.ConnectivityInfo;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.utils.CommonUtil;
import au.com.belverex.utils.CustomDate;
import au.com.belverex.utils.IntentUtil;
import au.com.belverex.utils.LinkActionUtil;
import au.com.belverex.utils.NotificationUtil;
import au.com.belverex.utils.ObjectUtil;

import com.google.gson.Gson;

import java.util.List;

import static au.com.belverex.api.webview.WebViewApi.WebViewType.VIEW_GROUP;
import static au.com.belverex.api.webview.WebViewApi.WebViewType.VIEW_GROUP_ABOUT;
import static au.com.belverex.utils.ObjectUtil.isNullOrEmpty;

/**
 * Keeps notificationsList, its adapter and the paging cursor as shared state. The first load
 * replaces all three, and later pages only append to the list. Public methods let the host change
 * read and following flags in place without a reload.
 */
public class NotificationsFragment extends GABaseFragment {
    /**
     * Request code passed to startActivityForResult when a post detail screen is opened from a
     * notification.
     */
    private static final int REQUEST_CODE_DETAIL = 103;
    private ListView list;
    private TextView noNotificationsText;
    private NotificationsAdapter notificationsAdapter;
    private View rootView;
    private final static String TAG = "NotificationsFragment";

    /**
     * Cursor for the next page, taken from the server's next link. It is null when no further page
     * exists, and the scroll listener then stops asking for more.
     */
    private String nextFeed = null;
    private List<NotificationsList.Data.Item> notificationsList;
    /**
     * Value of last for which a next-page request was already sent, or -1 when none is pending.
     * This stops repeated onScroll calls at the same bottom position from firing duplicate
     * requests.
     */
    private int alreadyProcessedLast = -1;
    /**
     * Read from preferences in onCreateView. Later used for the user's id, suburb, verified flag
     * and timezone when opening accounts and formatting times.
     */
    private AccountBasicsData accountBasicData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the host does not call onPrepareOptionsMenu for this fragment, and the
        // notifications menu would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and inflated again on every prepare. This keeps the on/off label in
        // step with the current system notification setting instead of the setting when the menu
        // was first built.
        menu.clear();
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.notifications, menu);
        setMenuItemNotificationsLabel(menu);
        super.onPrepareOptionsMenu(menu);
    }

    private void setMenuItemNotificationsLabel(Menu menu) {
        MenuItem notificationMenuItem = menu.findItem(R.id.action_notification_on_off);
        Context context = getContext();
        boolean areNotificationsEnabled = NotificationUtil.getInstance().areNotificationsEnabled(context);
        // The label offers the opposite of the current state: if notifications are enabled the
        // item reads "turn off", otherwise "turn on".
        int label = areNotificationsEnabled ? R.string.label_notifications_turn_off : R.string.label_notifications_turn_on;
        notificationMenuItem.setTitle(label);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
        // Loaded before any list callback can run. intentAccountActivity and the
        // GroupMemberDeleted case read this object and do not reload it.
        accountBasicData = Preferences.getUserAccount(getContext());

        SwipeRefreshLayout swipeFeed = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeFeed.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // When offline, no request is made. hideProgress still runs so the swipe spinner
                // started by the gesture does not keep turning.
                if (ConnectivityInfo.connecivityAvailable) {
                    getNotifications();
                } else {
                    Toast.makeText(getActivity(), getText(R.string.no_internet_error), Toast.LENGTH_LONG).show();
                    hideProgress();
                }
            }
        });

        noNotificationsText = (TextView) rootView.findViewById(R.id.noNotificationsText);

        list = (ListView) rootView.findViewById(R.id.listViewNotifications);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows that are ads are ignored. The adapter's row positions can differ from list
                // indices, so the tapped position is mapped to an index into notificationsList
                // before the item is read.
                boolean isAdClick = notificationsAdapter.isAdClick(position);
                if (!isAdClick) {
                    int itemPosition = notificationsAdapter.getItemPosition(position);
                    NotificationsList.Data.Item item = notificationsList.get(itemPosition);
                    Log.d(TAG, "notificationId :" + item.getId());
                    // Only unread items change read state. The local flag is set and the adapter
                    // notified right away, so the row redraws as read without reloading the list.
                    if (item.getIsRead() == 0) {
                        setNotificationId(item.getId());
                        markNotificationAsRead();
                        item.setIsRead();
                        notificationsAdapter.notifyDataSetChanged();
                    }
                    // Navigation happens whether or not the item was already read, and it uses the
                    // mapped list index, not the raw row position.
                    gotToEvent(itemPosition);
                }
            }
        });

        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // last is one past the last visible row. For example, with firstVisibleItem 10 and
                // visibleItemCount 10, last is 20; if totalItemCount is also 20, the list is
                // scrolled to the bottom.
                int last = firstVisibleItem + visibleItemCount;

                //Check if we are not already processing the end of the list and last has changed
                if (last != alreadyProcessedLast) {
                    // Reaching the bottom with nextFeed set records last and starts the page
                    // request. Further onScroll calls with the same last then skip this block
                    // until it is reset.
                    if ((last == totalItemCount)) {
                        //Is there still next page available ?
                            if (nextFeed!=null) {
                                alreadyProcessedLast = last;
                                showBottomProgress();
                                getNextNotifications();
                            }
                    }
                }
                // Back up from the end with no page loading, so a failed page can be asked for again.
                if (last < totalItemCount && rootView.findViewById(R.id.bottomProgressBar).getVisibility() == View.GONE) {
                    // Example: after a page arrives, total grows from 20 to 40 while last stays
                    // 20. Because last < total and the bottom bar is hidden, the guard resets to
                    // -1, so the next time the bottom is reached another page is requested.
                    alreadyProcessedLast = -1;
                }
            }
        });

        // The first load starts as soon as the view exists, so a fragment that is recreated always
        // fetches fresh data.
        getNotifications();

        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Maps the item at index in notificationsList to a destination by notification type. Some
     * types open an activity at once. Others fetch a post or event first and open it in the
     * callback. Types that are not listed, and the "No action" group, do nothing on tap.
     */
    private void gotToEvent(int index) {
        NotificationsList.Data.Item item = notificationsList.get(index);
        NotificationsList.Data.Item.NotificationMeta notificationMeta = item.getNotificationMeta();

        NotificationType notificationType = NotificationType.getType(item.getNotificationType());
        Log.d(TAG, "Event type :" + notificationType);

        switch (notificationType) {
            case PostCreated:
            case GroupPostCreated:
            case OrganisationPostCreated:
                Log.d(TAG, "Go to post");
                intentPostDetails(notificationMeta.getPostId());
                break;
            case BusinessApproved:
                Log.d(TAG, "BusinessId :" + notificationMeta.getBusinessId());
                Intent businessIntent = new Intent(getActivity(), BusinessDetailsActivity.class);
                // The list index is passed along with the business id as extras.
                businessIntent.putExtra("param_index", index);
                businessIntent.putExtra("param_item_id", notificationMeta.getBusinessId());
                startActivity(businessIntent);
                break;
            case OrganisationCreated:
                Intent orgCreatedIntent = new Intent(getActivity(), OrganisationCreatedActivity.class);
                orgCreatedIntent.putExtra("param_item_name", ObjectUtil.decodeHtml(notificationMeta.getOrganisationName()));
                // The organisation logo and its medium size are read without null checks. Each
                // OrganisationCreated item must carry a logo.
                orgCreatedIntent.putExtra("param_avatar", notificationMeta.getOrganisationLogo().getMedium());
                orgCreatedIntent.putExtra("param_item_description", ObjectUtil.decodeHtml(notificationMeta.getOrganisationDescription()));
                getActivity().startActivity(orgCreatedIntent);
                break;

            case InvitationAccepted:
                intentAccountActivity(notificationMeta.getAccountId());
                break;
            case GroupMemberCreated:
            case AccountWelcomed:
                // Unlike InvitationAccepted, these types carry the account as a nested object, and
                // its id is used.
                intentAccountActivity(notificationMeta.getAccount().getId());
                break;
            case EntityReportedForAuthor:
            case EntityReportedForGroupAdmin:
            case EntityModeratedForAuthor:
            case EntityModeratedForReporter:
            case EntityModeratedForEscalator:
                // All five moderation types share one branch that opens the moderated object based
                // on its type string. If the meta status is "removed", nothing opens.
                NotificationsList.Data.Item.NotificationMeta.ModerationObject moderationObject = notificationMeta.getModerationObject();
                String moderationObjectType = moderationObject.getType();

                if (hasNotBeenRemoved(notificationMeta)) {
                    // Matching is on exact type strings. Blog comments, polls and business reviews
                    // open a web dialog rather than a native screen. Any other type opens as a
                    // post.
                    if (moderationObjectType.equals("account")) {
                        intentAccountActivity(moderationObject.getId());
                    } else if (moderationObjectType.equals("event")) {
                        intentEvent(null, moderationObject.getSlug());
                    } else if (moderationObjectType.equals("group")) {
                        intentWebView(moderationObject.getGroupId(), VIEW_GROUP.ordinal());
                    } else if (moderationObjectType.equals("blog-comment")) {
                        String url = WebViewType.MEMBER_BLOG_ARTICLE.getUrl(getContext(), moderationObject.getBlogArticleSlug());
                        DialogNotification.getInstance().showInWeb(getActivity(), url, moderationObject.getTypeLabel());
                    } else if (moderationObjectType.equals("poll") ||
                            moderationObjectType.equals("business-review")) {
                        String url = WebViewType.POST.getUrl(getContext(), moderationObject.getId());
                        DialogNotification.getInstance().showInWeb(getActivity(), url, moderationObject.getTypeLabel());
                    } else {
                        String postId = moderationObject.getPostId();
                        // Uses the moderation object's own id when postId is null or empty. For
                        // example, a post-type object with no postId opens the post whose id is
                        // the object's id.
                        intentPostDetails(isNullOrEmpty(postId) ? moderationObject.getId() : postId);
                    }
                }
                break;
            case EntityReportedForModerator:
                // Only the statuses "new", "kept" and "removed" have an action. Any other status
                // shows nothing.
                String moderationStatus = notificationMeta.getStatus();
                if (moderationStatus.equals("new")) {
                    // A new moderation item is handed to an external app through its moderation
                    // URL. Items that are already decided show a message naming the object's label
                    // type instead.
                    String url = WebViewType.MODERATION_ITEM.getUrl(getActivity(), notificationMeta.getModerationId());
                    LinkActionUtil.getInstance().nextExternalAppIntent(getContext(), url);

                } else if (moderationStatus.equals("kept") ||
                        moderationStatus.equals("removed")) {
                    String labelType = this.getLabelType(notificationMeta);
                    Context context = getContext();
                    String message = String.format(getString(R.string.post_already_moderated), labelType);
                    DialogNotification.getInstance().show(context, message);
                }
                break;
            case GroupMemberDeleted:
                Intent deletedintent = new Intent(getActivity(), LeaveGroupActivity.class);
                deletedintent.putExtra("param_item_name", ObjectUtil.decodeHtml(notificationMeta.getAccount().getName()));
                deletedintent.putExtra("param_avatar", notificationMeta.getAccount().getAvatar().getMedium());
                deletedintent.putExtra("param_item_description", ObjectUtil.decodeHtml(notificationMeta.getAccount().getMessage()));
                // The time shown comes from this item's timestamp, formatted as an interval until
                // now in the user's timezone from accountBasicData.
                deletedintent.putExtra("param_time_ago",new CustomDate(notificationsList.get(index).getTimestamp().getDate(), accountBasicData.getTimezone(), getContext()).getFormatedIntervalUntilNow());
                getActivity().startActivity(deletedintent);
                break;
            case GroupDeleted:
            case GroupMemberDeletedByAdmin:
            case GroupMemberLeavesAdminRole:
            case GroupMemberLeaves:
            case EntityModeratedForGroupMember:
            // These types are left in the list for display, but tapping them does nothing.
            case UrgentAlertCreated:
                //Disable click
                Log.d(TAG, "No action");
                break;
            case PostNoReply:
            case PostQuestionNoReply:
                Log.d(TAG, "Go to post");
                intentPostDetails(notificationMeta.getPostId());
                break;
            case ReplyCreatedOnPostUserReplied:
            case ThankOnPostCreated:
                Log.d(TAG, "Go to post");
                intentPostDetails(notificationMeta.getPostId());
                break;
            case ThankOnReplyCreated:
            case ReplyCreatedOnUserPost:
                Log.d(TAG, "Go to post");
                intentPostDetails(notificationMeta.getPostId());
                break;
            case GroupMemberPromotedAdminRole:
            case GroupMemberAccepted:
            case GroupMemberRejected:
                Log.d(TAG, "Go to group");
                // Promotion, acceptance and rejection all open the group's main web view page.
                // GroupMemberRequested below opens the group's members page instead.
                Intent groupAdminIntent = new Intent(getActivity(), WebViewActivity.class);
                groupAdminIntent.putExtra("param_item_ordinal", VIEW_GROUP.ordinal());
                groupAdminIntent.putExtra("param_item_id", notificationMeta.getGroup().getId());
                getActivity().startActivity(groupAdminIntent);
                break;
            case GroupMemberRequested:
                Intent requestPendingIntent = new Intent(getActivity(), WebViewActivity.class);
                requestPendingIntent.putExtra("param_item_ordinal", WebViewType.VIEW_GROUP_MEMBERS.ordinal());
                requestPendingIntent.putExtra("param_item_id", notificationMeta.getGroup().getId());
                getActivity().startActivity(requestPendingIntent);
                break;
            case GroupInvitation:
                Log.d(TAG, "Go to group");
                Intent inviteIntent = new Intent(getActivity(), WebViewActivity.class);
                inviteIntent.putExtra("param_item_ordinal", VIEW_GROUP.ordinal());
                inviteIntent.putExtra("param_item_id", notificationMeta.getGroup().getId());
                getActivity().startActivity(inviteIntent);
                break;
            case GroupCreated:
                Log.d(TAG, "Go to group about");
                Intent groupCreatedIntent = new Intent(getActivity(), WebViewActivity.class);
                groupCreatedIntent.putExtra("param_item_ordinal", VIEW_GROUP_ABOUT.ordinal());
                groupCreatedIntent.putExtra("param_item_id", notificationMeta.getGroup().getId());
                getActivity().startActivity(groupCreatedIntent);
                break;
            case UpcomingSavedEvent24:
            case UpcomingSavedEvent1:
                Log.d(TAG, "Go to event :" + notificationMeta.getEvent().getId());
                // Events from these notifications are looked up by id, so intentEvent takes its id
                // branch and the slug is null.
                intentEvent(notificationMeta.getEvent().getId(), null);
                break;
            case PrivateEventInvitation:
            case GroupEventCreated:
            case PublicEventInvitation:
            case GroupEventInvitation:
                Log.d(TAG, "Go to event :" + notificationMeta.getEvent().getId());
                intentEvent(notificationMeta.getEvent().getId(), null);
                break;
            case PrivateMessageCreated:
                Intent messageIntent = new Intent(getActivity(), MessageThreadActivity.class);
                AccountBasicsData accountBasicsData = Preferences.getUserAccount(getActivity());
                // The verified flag is only added when a stored account exists. The conversation
                // id and a non-archived flag are always passed.
                if (accountBasicsData != null) {
                    messageIntent.putExtra("isVerified", accountBasicsData.isVerified());
                }
                messageIntent.putExtra("conversationIdParam", notificationMeta.getConversationId());
                messageIntent.putExtra("isArchivedParam", false);
                getActivity().startActivity(messageIntent);
                break;
            case LeadCreatedByAdminToLead:
                Intent homeActivity = new Intent(getActivity(), HomeActivity.class);
                // Opens the home screen with the leads forum chosen as the selected side-menu
                // item.
                homeActivity.putExtra("paramSelectedItem", SideMenuItemsEnum.LEADS_FORUM.getText());
                getActivity().startActivity(homeActivity);
                break;
            case LeadInvitationSent:
                // Opens the lead invitation URL, built from the notification hash, in whatever app
                // handles ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WebViewType.LEAD_INVITATION.getUrl(getActivity(), notificationMeta.getHash()))));
                break;
            case LeadCreatedByAdminToNeighbours:
                intentAccountActivity(notificationMeta.getLeadAccountId());
                break;
        }
    }

    /**
     * Combines the target account id with the viewer's id, suburb and verified flag from
     * accountBasicData, then passes them to IntentUtil. The final argument is always false here.
     */
    private void intentAccountActivity(String accountId) {
        Context context = getContext();
        String userAccountId = accountBasicData.getId();
        String suburbId = accountBasicData.getSuburbId();
        boolean isVerified = accountBasicData.isVerified();
        IntentUtil.getInstance().accountActivity(context, accountId, userAccountId, suburbId, isVerified, false);
    }

    /**
     * True for any status except exactly "removed". The status must not be null, since equals is
     * called on it.
     */
    private boolean hasNotBeenRemoved(NotificationsList.Data.Item.NotificationMeta notificationMeta) {
        String value = "removed";
        String status = notificationMeta.getStatus();
        return !status.equals(value);
    }

    /**
     * Picks a label by precedence: the moderation object's own label if present, then "reply" if a
     * reply id exists, then "post" if a post id exists, otherwise "review".
     */
    private String getLabelType(NotificationsList.Data.Item.NotificationMeta notificationMeta) {
        String labelType;
        NotificationsList.Data.Item.NotificationMeta.ModerationObject moderationObject = notificationMeta.getModerationObject();
        if (moderationObject!=null) {
            labelType = moderationObject.getTypeLabel();
        } else {
            if (notificationMeta.getReplyId() != null) {
                labelType = "reply";
            } else if (notificationMeta.getPostId() != null) {
                labelType = "post";

            } else labelType = "review";

        }
        return labelType;
    }

    /**
     * Fetches the post before opening anything, because the screen chosen depends on the post's
     * item type in the response.
     */
    private void intentPostDetails(String postId) {

        PostHandler.getPost(getActivity(), postId, new ApiCallback() {

            @Override
            public void onSuccess(Data data) {
                if (isActive()) {
                    PostData postData = ((SinglePostData) data).getData();
                    FragmentActivity ownerActivity = getActivity();
                    String itemTypeValue = postData.getItemTypeValue();
                    // Polls and business reviews open in a web dialog labelled by their moderation
                    // type. Any other item type is serialised to JSON and opened in
                    // PostDetailActivity at position 0.
                    if ("poll".equals(itemTypeValue) ||
                            "business-review".equals(itemTypeValue)) {
                        String url = WebViewType.POST.getUrl(getContext(), postId);
                        String labelType = CommonUtil.getInstance().getModerationTypeLabel(itemTypeValue);
                        DialogNotification.getInstance().showInWeb(ownerActivity, url, labelType);
                    } else {
                        Intent intent = new Intent(getActivity(), PostDetailActivity.class);
                        intent.putExtra("postDataJsonParam", new Gson().toJson(postData));
                        intent.putExtra("param_position", 0);
                        startActivityForResult(intent, REQUEST_CODE_DETAIL);
                    }
                }
            }

            @Override
            public void onFailure(int responseCode, String statusMessage) {
                if (isActive()) {
                    BasicErrorHandler.displayMessage(getActivity(), responseCode, statusMessage);
                }
            }

        });
    }

    private void intentWebView(String itemId, int paramItemOrdinal) {
        Intent inviteIntent = new Intent(getActivity(), WebViewActivity.class);
        inviteIntent.putExtra("param_item_id", itemId);
        inviteIntent.putExtra("param_item_ordinal", paramItemOrdinal);
        getActivity().startActivity(inviteIntent);
    }

    /**
     * Looks up by id when one is given, otherwise by slug. Both lookups handle their responses the
     * same way: success opens EventDetailsActivity with the event data, and failure shows the
     * standard error message.
     */
    private void intentEvent(String eventId, String eventSlug) {
        if (eventId != null) {
            EventHandler.getEventDetails(getActivity(), eventId, new ApiCallback() {

                @Override
                public void onSuccess(Data data) {
                    if (isActive()) {
                        EventData eventData = ((EventItemData) data).getData();
                        Intent intent = new Intent(getActivity(), EventDetailsActivity.class);
                        intent.putExtra("param_data", eventData);
                        getActivity().startActivity(intent);
                    }
                }

                @Override
                public void onFailure(int responseCode, String statusMessage) {
                    if (isActive()) {
                        BasicErrorHandler.displayMessage(getActivity(), responseCode, statusMessage);
                    }
                }

            });
        } else {
            EventHandler.getEvent(getActivity(), eventSlug, new ApiCallback() {

                @Override
                public void onSuccess(Data data) {
                    if (isActive()) {
                        EventData eventData = ((EventItemData) data).getData();
                        Intent intent = new Intent(getActivity(), EventDetailsActivity.class);
                        intent.putExtra("param_data", eventData);
                        getActivity().startActivity(intent);
                    }
                }

                @Override
                public void onFailure(int responseCode, String statusMessage) {
                    if (isActive()) {
                        BasicErrorHandler.displayMessage(getActivity(), responseCode, statusMessage);
                    }
                }

            });
        }
    }


    /**
     * Full reload, used on first view and on swipe-to-refresh. It returns early when detached
     * because the handler needs the activity as its context.
     */
    private void getNotifications() {
        Log.d(TAG,"getNotifications");
        if (getActivity()==null) {
            return;
        }
        showProgress();
        NotificationsHandler.getNotifications(getActivity(), new ApiCallback() {

            @Override
            public void onSuccess(Data data) {
                if (isActive()) {
                    NotificationsList notificationsList = (NotificationsList) data;

                    //Retrieve the next feed id
                    nextFeed = notificationsList.getData().getNext();
                    // Empty or null next links are left as they are. Only a link that starts with
                    // '/' has its first 21 characters removed before it is used as the page
                    // cursor.
                    if (nextFeed != null && nextFeed.length() > 0) {
                        //Trim the response url to get data only
                        if (nextFeed.charAt(0) == '/') {
                            nextFeed = nextFeed.substring(21);
                        }
                    }

                    List<NotificationsList.Data.Item> list = notificationsList.getData().getItems();
                    // Replaces the list reference. Any next-page request still in flight sees that
                    // its captured list differs from this one, and drops its result.
                    NotificationsFragment.this.notificationsList = list;
                    // A fresh list starts with no page request recorded, so scrolling to its
                    // bottom can load page two.
                    alreadyProcessedLast = -1;
                    // Filtering happens before the adapter is built. The adapter and gotToEvent
                    // therefore never see Unknown items, and the switch needs no case for them.
                    removeUnknowType(NotificationsFragment.this.notificationsList);

                    Context context = getContext();
                    // A new adapter is built on each reload rather than refreshing the old one,
                    // and it wraps the same list object that later pages append to.
                    notificationsAdapter = new NotificationsAdapter(context, NotificationsFragment.this.notificationsList);
                    NotificationsFragment.this.list.setAdapter(notificationsAdapter);

                    hideProgress();

                    // The empty-state text is only set after a load succeeds. toggleNoPostsMessage
                    // then shows or hides it based on whether the adapter is empty.
                    noNotificationsText.setText(getResources().getString(R.string.no_notifications));
                    toggleNoPostsMessage();

                    markNotificationAsRead();
                }
            }

            @Override
            public void onFailure(int responseCode, String statusMessage) {
                // A failed full load only logs the message and stops the spinners. The old list,
                // if any, stays on screen and no error is shown to the user.
                if (statusMessage != null) {
                    Log.d(TAG, "errorMessage :" + statusMessage);
                }
                // The fragment may no longer be attached when the response arrives
                if (isActive()) {
                    hideProgress();
                }
            }
        });
    }

    private void getNextNotifications() {
        if (getActivity() == null) {
            return;
        }
        // A page asked for before a full reload is dropped.
        final List<NotificationsList.Data.Item> pagedList = notificationsList;
        NotificationsHandler.getNextNotifications(getActivity(), nextFeed, new ApiCallback() {

            @Override
            public void onSuccess(Data data) {
                // Example: page two is requested against list A, then the user refreshes and the
                // list becomes B. When page two arrives, A != B, so only the bottom bar is hidden
                // and nothing is appended.
                if (isActive() && pagedList != NotificationsFragment.this.notificationsList) {
                    hideBottomProgress();
                } else if (isActive()) {
                    NotificationsList notificationsList = (NotificationsList) data;
                    //Retrieve the next feed id
                    nextFeed = notificationsList.getData().getNext();
                    if (nextFeed != null && nextFeed.length() > 0) {
                        //Trim the response url to get data only
                        if (nextFeed.charAt(0) == '/') {
                            nextFeed = nextFeed.substring(21);
                        }
                    }

                    List<NotificationsList.Data.Item> list = notificationsList.getData().getItems();
                    // New items are filtered before they are appended, so Unknown types never
                    // reach the shared list. The adapter is only notified because it already wraps
                    // this list.
                    removeUnknowType(list);
                    NotificationsFragment.this.notificationsList.addAll(list);
                    notificationsAdapter.notifyDataSetChanged();

                    // Hiding the bottom bar lets the scroll listener's reset rule run, so the next
                    // time the list reaches the bottom another page can be requested.
                    hideBottomProgress();
                }
            }

            @Override
            public void onFailure(int responseCode, String statusMessage) {
                // On failure, nextFeed is left unchanged. Once the user scrolls back up and
                // returns to the bottom, the same page is requested again.
                if (isActive()) {
                    hideBottomProgress();
                    BasicErrorHandler.displayMessage(getActivity(), responseCode, statusMessage);
                }
            }
        });
    }

    /**
     * Walks backward so that removing an item does not shift the indices of items still to be
     * visited. A null list is left alone, and each removed item is logged first.
     */
    private void removeUnknowType(List<NotificationsList.Data.Item> list) {
        if (list != null) {
            for (int i = list.size() -1; i >= 0 ; i--) {
                NotificationsList.Data.Item item = list.get(i);
                NotificationType type = NotificationType.getType(item.getNotificationType());
                if (type == NotificationType.Unknown) {
                    log(item);
                    list.remove(i);
                }
            }
        }
    }

    /**
     * Sends an info-level log containing the unrecognised item as JSON, wrapped in a data object.
     * A null item is logged as the literal null. The error format's first argument is passed as
     * null.
     */
    private void log(NotificationsList.Data.Item item) {
        String itemJson = item==null ? "null" :
                new Gson().toJson(item);
        Context context = getContext();
        String data = String.format("{\"data\":%1$s}", itemJson);
        String body = String.format(context.getString(R.string.log_error), null, data);
        String title = context.getString(R.string.log_message_unrecognised_notification_in_app);
        LogHandler.log(context, (LogHandler.LogType.Info), title, body);
    }

    private void toggleNoPostsMessage() {
        // Before the first successful load there is no adapter, so the empty-state text keeps
        // whatever visibility it already has.
        if (notificationsAdapter == null) {
            return;
        }

        if (notificationsAdapter.isEmpty()) {
            showNoPosts();
        } else {
            hideNoPosts();
        }
    }

    /**
     * Stops both the full-screen progress bar and the swipe refresh spinner, covering loads
     * started either way.
     */
    private void hideProgress() {
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container)).setRefreshing(false);
    }


    private void showProgress() {
        ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Null checks here let showProgress run before every view is bound, unlike the hide
        // methods, which assume the views exist.
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        if (noNotificationsText != null) {
            noNotificationsText.setVisibility(View.GONE);
        }
    }

    private void hideNoPosts() {
        // The swipe spinner is also stopped here, so showing a non-empty list always ends a
        // refresh in progress.
        noNotificationsText.setVisibility(View.GONE);
        ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container)).setRefreshing(false);
    }

    private void showNoPosts() {
        noNotificationsText.setVisibility(View.VISIBLE);
    }

    /**
     * Hiding this bar is also the condition the scroll listener checks before it allows another
     * page request.
     */
    private void hideBottomProgress() {
        rootView.findViewById(R.id.bottomProgressBar).setVisibility(View.GONE);
        ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container)).setRefreshing(false);
    }

    private void showBottomProgress() {
        rootView.findViewById(R.id.bottomProgressBar).setVisibility(View.VISIBLE);
    }

    /**
     * Changes only the local read flags and redraws. No server call is made here, and the method
     * does nothing before the first load.
     */
    public void markAllAsRead() {
        if (notificationsList!=null) {
            for (int i = 0; i < notificationsList.size() ; i++) {
                notificationsList.get(i).setIsRead();
            }
            if (notificationsAdapter !=null) {
                notificationsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * position is an index into notificationsList. Positions at or beyond its size, a list that is
     * not loaded yet, and items without meta are all ignored.
     */
    public void setFollowing(int position, boolean isFollowing) {
        if (notificationsList!=null) {
            if (position < notificationsList.size()) {
                NotificationsList.Data.Item item = notificationsList.get(position);
                NotificationsList.Data.Item.NotificationMeta meta = item.getNotificationMeta();
                if (meta!=null) {
                    meta.setIsFollowing(isFollowing);
                    if (notificationsAdapter!=null) {
                        notificationsAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
