package au.com.belverex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.data.account.AccountExtrasData;
import au.com.belverex.api.webview.WebViewApi;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.LinkAction;
import au.com.belverex.type.TagItem;
import au.com.belverex.ui.inbox.InboxActivity;
import au.com.belverex.ui.post.WritePostActivity;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.IntentUtil;

/**
 * Main screen after login. It shows the feeds (FeedFragment) and the group, map and settings web
 * pages (WebViewFragment), and starts the other drawer screens. The item to show comes from the
 * intent ("ItemSelected" or "paramSelectedItem" as item text, or a deep link's LinkAction
 * ordinal); without one, the last active feed is shown.
 */
public class HomeActivity extends BaseMenuActivity {

    /**
     * The feed or web page item on screen, reloaded by resumeLastOperation.
     */
    private SideMenuItemsEnum currentItem = null;
    private String currentItemId = null;
    private WebViewApi.WebViewType currentWebViewType = null;

    /**
     * Handed to the next fragment shown, which marks it read, then cleared.
     */
    private String notificationId = null;

    /**
     * A category or category level for a feed fragment whose view did not exist yet. It is applied
     * in onResume, after the fragment has built its view.
     */
    private boolean feedChangePending = false;
    private String pendingCategoryId = null;
    private int pendingCategoryLevel = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        initUIHandlers();
        setupDrawer();
        showActionDrawer();
        showCounter();
        enableDrawerSwipeMode(true);

        createNewPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentWritePost();
            }
        });

        processIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        processIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (feedChangePending) {
            if (currentFragment instanceof FeedFragment && currentFragment.getView() != null) {
                feedChangePending = false;
                ((FeedFragment) currentFragment).suburbSpinnerChanged(pendingCategoryId, pendingCategoryLevel);
            }
        } else if (hasAccountDataChanged()) {
            resumeLastOperation();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        configureActionBar(isFeed(currentItem) ? currentItem : null);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (drawerClosed()) {
            return;
        }
        if (currentFragment instanceof WebViewFragment) {
            // The page's own history first, then back to the last feed.
            if (!((WebViewFragment) currentFragment).onBackPressed()) {
                showFeed(getLastFeedItem(), null, false);
            }
        } else {
            finish();
        }
    }

    /**
     * FeedFragment (AppConstants.REQUEST_CODE_DETAIL) and WebViewFragment's image picker
     * (AppConstants.REQUEST_TAKE_PHOTO, AppConstants.REQUEST_PICK_IMAGE) start their requests on
     * the activity, so the results are passed on to the fragment on screen. The verify call screen
     * (AppConstants.REQUEST_CODE_VERIFY_CALL) asks for the code form, as the other hosts of the
     * verify sheet do.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (currentFragment != null && (requestCode == AppConstants.REQUEST_CODE_DETAIL || requestCode == AppConstants.REQUEST_TAKE_PHOTO || requestCode == AppConstants.REQUEST_PICK_IMAGE)) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == AppConstants.REQUEST_CODE_VERIFY_CALL && resultCode == RESULT_OK && data != null
                && data.getBooleanExtra("paramEnterCode", false)) {
            // The verify call is on its way: the sheet opens again on the code form.
            showVerifyBottomSheet(true);
        }
    }

    @Override
    protected void resumeLastOperation() {
        if (isFeed(currentItem)) {
            showFeed(currentItem, Preferences.getUserActiveFeedId(this), null, true);
        } else if (currentWebViewType != null) {
            showWebView(currentItem, currentWebViewType, currentItemId);
        }
    }

    @Override
    protected void selectItem(SideMenuItemsEnum item) {
        switch (item) {
            case NEARBY_FEED:
            case LOCAL_FEED:
            case MY_POSTS:
            case MY_FAVOURITES:
            case LEADS_FORUM:
                showFeed(item, null, true);
                break;
            case GROUPS:
                showWebView(item, WebViewApi.WebViewType.ALL_GROUPS, null);
                break;
            case MY_GROUPS:
                showWebView(item, WebViewApi.WebViewType.MY_GROUPS, null);
                break;
            case MAPS:
                showWebView(item, WebViewApi.WebViewType.MAP, null);
                break;
            case SETTINGS:
                showWebView(item, WebViewApi.WebViewType.SETTINGS, null);
                break;
            case PROFILE:
                IntentUtil.getInstance().accountActivity(this, false);
                break;
            case INVITE:
                startActivity(new Intent(this, ChooseInviteActivity.class));
                break;
            case INBOX:
                startActivity(new Intent(this, InboxActivity.class));
                break;
            case NEIGHBOURS:
                startActivity(new Intent(this, NeighboursActivity.class));
                break;
            case EVENTS:
                startActivity(new Intent(this, EventsActivity.class));
                break;
            case MY_EVENTS:
                startActivity(new Intent(this, MyEventsActivity.class));
                break;
            case BUSINESSES:
                startActivity(new Intent(this, BusinessListActivity.class));
                break;
            case NOTIFICATIONS:
                startActivity(new Intent(this, NotificationsActivity.class));
                break;
            case HELP:
                showHelp();
                break;
            case LOGOUT:
                showLogoutDialog();
                break;
            default:
                // Separators, the version row and INBOX_DETAILS do nothing.
                break;
        }
    }

    private void processIntent(Intent intent) {
        String itemText = null;
        LinkAction linkAction = null;
        String categoryId = null;
        String groupId = null;
        boolean verifyNow = false;
        boolean refresh = false;

        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            itemText = extras.getString("ItemSelected");
            if (itemText == null) {
                itemText = extras.getString("paramSelectedItem");
            }
            if (extras.containsKey("param_item_ordinal")) {
                linkAction = LinkAction.getType(extras.getInt("param_item_ordinal"));
            }
            categoryId = extras.getString("param_item_category");
            groupId = extras.getString("param_item_id");
            notificationId = extras.getString("param_notification_id");
            // Sent as the String "true" by LinkActionUtil.
            verifyNow = "true".equals(extras.getString("param_verify_now"));
            refresh = extras.getBoolean("FeedRefresh", false);
        }

        SideMenuItemsEnum item = null;
        if (itemText != null) {
            item = getItemByTextOrName(itemText);
        } else if (linkAction != null) {
            item = SideMenuItemsEnum.getType(linkAction);
            if (linkAction == LinkAction.Category) {
                item = SideMenuItemsEnum.LOCAL_FEED;
            } else if (linkAction == LinkAction.CategoryNearBy) {
                item = SideMenuItemsEnum.NEARBY_FEED;
            }
        }
        if (item == null) {
            item = getLastFeedItem();
        }

        if (groupId != null || item == SideMenuItemsEnum.GROUPS) {
            // A group id opens that group's page; the LinkAction picks about or members.
            WebViewApi.WebViewType defaultType = groupId != null
                    ? WebViewApi.WebViewType.VIEW_GROUP : WebViewApi.WebViewType.ALL_GROUPS;
            showWebView(SideMenuItemsEnum.GROUPS, WebViewApi.WebViewType.getType(linkAction, defaultType), groupId);
        } else if (isFeed(item)) {
            showFeed(item, categoryId, refresh);
        } else {
            // Screens and dialogs started from here need the feed under them; web pages don't.
            boolean webPage = item == SideMenuItemsEnum.MY_GROUPS || item == SideMenuItemsEnum.MAPS
                    || item == SideMenuItemsEnum.SETTINGS;
            if (currentFragment == null && !webPage) {
                showFeed(getLastFeedItem(), null, false);
            }
            selectItem(item);
        }

        if (verifyNow) {
            showVerifyBottomSheet(false);
        }
    }

    /**
     * Item text as the drawer screens send it, or the enum name as WebViewFragment sends it
     * (LOCAL_FEED, NEARBY_FEED).
     */
    private SideMenuItemsEnum getItemByTextOrName(String text) {
        for (SideMenuItemsEnum item : SideMenuItemsEnum.values()) {
            if (item.name().equals(text)) {
                return item;
            }
        }
        return SideMenuItemsEnum.getByText(text);
    }

    private SideMenuItemsEnum getLastFeedItem() {
        // An unset feed type (-1) gives NEARBY_FEED.
        return SideMenuItemsEnum.getType(Preferences.getUserActiveFeedType(this));
    }

    private boolean isFeed(SideMenuItemsEnum item) {
        return item == SideMenuItemsEnum.NEARBY_FEED
                || item == SideMenuItemsEnum.LOCAL_FEED
                || item == SideMenuItemsEnum.MY_POSTS
                || item == SideMenuItemsEnum.MY_FAVOURITES
                || item == SideMenuItemsEnum.LEADS_FORUM;
    }

    /**
     * Stores the feed type that FeedFragment.loadFeed reads (0 suburb, 1 nearby, 2 my posts,
     * 3 favourites, 4 leads forum, with feed id 0 for all leads) and shows the feed. A feed
     * fragment that already has its view is reloaded when reload is true or a category is given.
     */
    private void showFeed(SideMenuItemsEnum item, String categoryId, boolean reload) {
        showFeed(item, 0, categoryId, reload);
    }

    /**
     * As above, with the feed id: 1 shows the local leads of the leads forum, 0 all leads.
     */
    private void showFeed(SideMenuItemsEnum item, int feedId, String categoryId, boolean reload) {
        int feedType;
        switch (item) {
            case LOCAL_FEED:
                feedType = 0;
                break;
            case MY_POSTS:
                feedType = 2;
                break;
            case MY_FAVOURITES:
                feedType = 3;
                break;
            case LEADS_FORUM:
                feedType = 4;
                break;
            case NEARBY_FEED:
            default:
                feedType = 1;
                break;
        }
        boolean otherFeedType = Preferences.getUserActiveFeedType(this) != feedType;
        if (otherFeedType) {
            // FeedFragment makes its list adapter for the feed type of that moment, so another
            // feed type gets a new fragment.
            getSupportFragmentManager().popBackStackImmediate(TagItem.Feed.getValue(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        boolean feedTypeChanged = otherFeedType || Preferences.getUserActiveFeedId(this) != feedId;
        Preferences.setUserActiveFeedType(this, feedType);
        Preferences.setUserActiveFeedId(this, feedId);

        currentItem = item;
        currentWebViewType = null;
        currentItemId = null;

        setTitle(item);
        configureActionBar(item);
        createNewPostButton.setVisibility(View.VISIBLE);
        // Categories only for the feeds whose action bar offers them (configureActionBar). The
        // others keep the spinner laid out, as FeedFragment loads on the selection it reports.
        boolean categories = item == SideMenuItemsEnum.NEARBY_FEED || item == SideMenuItemsEnum.LOCAL_FEED
                || item == SideMenuItemsEnum.LEADS_FORUM;
        findViewById(R.id.spinnerActivities).setVisibility(categories ? View.VISIBLE : View.INVISIBLE);
        setupTopFeedSpinner(item, feedId);

        // Level 2 lists the leads forum categories, level 1 the post categories.
        int categoryLevel = item == SideMenuItemsEnum.LEADS_FORUM ? 2 : 1;

        GABaseFragment fragment = showFragment(R.id.frameLayout_container, TagItem.Feed, notificationId);
        notificationId = null;
        if (fragment.getView() != null) {
            if (reload || feedTypeChanged || categoryId != null) {
                ((FeedFragment) fragment).suburbSpinnerChanged(categoryId, categoryLevel);
            }
        } else if (categoryId != null || categoryLevel != 1) {
            feedChangePending = true;
            pendingCategoryId = categoryId;
            pendingCategoryLevel = categoryLevel;
        }

        GAManager gaManager = GAManager.getInstance();
        gaManager.sendScreen(gaManager.getScreenNameFromHomeActivity(this, feedType, false));
    }

    /**
     * The action bar's spinner switches between the suburb hub and the suburb feed (the suburb
     * feed has no side menu item), or between all leads and local leads in the leads forum. The
     * other feeds hide it.
     */
    private void setupTopFeedSpinner(final SideMenuItemsEnum item, int feedId) {
        final boolean leadsForum = item == SideMenuItemsEnum.LEADS_FORUM;
        if (!leadsForum && item != SideMenuItemsEnum.NEARBY_FEED && item != SideMenuItemsEnum.LOCAL_FEED) {
            spinnerTopFeedContainer.setVisibility(View.GONE);
            return;
        }
        String[] names;
        final int selected;
        if (leadsForum) {
            names = new String[]{getString(R.string.label_all_leads), getString(R.string.label_local_leads)};
            selected = feedId;
        } else {
            names = new String[]{SideMenuItemsEnum.NEARBY_FEED.getText(), SideMenuItemsEnum.LOCAL_FEED.getText()};
            selected = item == SideMenuItemsEnum.LOCAL_FEED ? 1 : 0;
        }
        spinnerTopFeed.setOnItemSelectedListener(null);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTopFeed.setAdapter(adapter);
        spinnerTopFeed.setSelection(selected, false);
        spinnerTopFeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == selected) {
                    return;
                }
                if (leadsForum) {
                    showFeed(item, position, null, true);
                } else {
                    showFeed(position == 1 ? SideMenuItemsEnum.LOCAL_FEED : SideMenuItemsEnum.NEARBY_FEED, null, true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerTopFeedContainer.setVisibility(View.VISIBLE);
    }

    private void showWebView(SideMenuItemsEnum item, WebViewApi.WebViewType webViewType, String itemId) {
        currentItem = item;
        currentWebViewType = webViewType;
        currentItemId = itemId;

        configureActionBar(null);
        createNewPostButton.setVisibility(View.GONE);
        spinnerTopFeedContainer.setVisibility(View.GONE);
        findViewById(R.id.spinnerActivities).setVisibility(View.GONE);
        setTitle(item);

        showFragment(R.id.frameLayout_container, TagItem.Web_View, webViewType, itemId, notificationId);
        notificationId = null;
    }

    private void showVerifyBottomSheet(boolean enterCodeRequest) {
        AccountBasicsData account = getAccountBasicsData();
        if (account != null) {
            AccountExtrasData accountExtras = Preferences.getUserAccountExtras(this);
            String sensisPhoneNumber = accountExtras != null ? accountExtras.getSensisPhoneNumber() : null;
            VerifyBottomSheet.newInstance(this, account.getVerificationStep(), sensisPhoneNumber, enterCodeRequest)
                    .show(getSupportFragmentManager(), VerifyBottomSheet.class.getName());
        }
    }

    /**
     * A leads forum post starts in the leads forum; every other feed writes a feed post.
     */
    private void intentWritePost() {
        SideMenuItemsEnum item = isFeed(currentItem) ? currentItem : getLastFeedItem();
        Intent intent = new Intent(this, WritePostActivity.class);
        intent.putExtra("param_write_post_source",
                item == SideMenuItemsEnum.LEADS_FORUM ? "leads_forum_post" : "feed_post");
        intent.putExtra("HomeFeedSelection", item.getText());
        startActivity(intent);
    }
}
