/*
 * Base activity for the app's main screens: it wraps the window in a left drawer menu, puts a
 * custom action bar with a notification badge on top, and swaps fragments by tag into a content
 * container. onCreate sets up the action bar before re-parenting the window's views into the
 * drawer. Subclasses must call initUIHandlers, setupDrawer and, if they use tabs, createTabs; they
 * supply selectItem and resumeLastOperation. While resumed, two receivers are registered: one
 * refreshes the badge and the shared account cache, the other overlays a server-maintenance panel.
 * Account data is cached in a static field shared by every instance and loaded lazily from
 * Preferences.
 */
package au.com.belverex.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import au.com.belverex.NotificationCountsReceiver;
import au.com.belverex.R;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.webview.WebViewApi;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.TagItem;
import au.com.belverex.ui.adapters.MenuListAdapter;
import au.com.belverex.ui.adapters.OnExternalLinkListener;
import au.com.belverex.ui.components.CustomFragmentTabHost;
import au.com.belverex.utils.AccountUtil;
import au.com.belverex.utils.LinkActionUtil;

public abstract class BaseMenuActivity extends GABaseFragmentActivity implements OnExternalLinkListener {

    /**
     * Static, so all instances share one cached copy; it stays null until the first
     * getAccountBasicsData call and after each resetAccountBasicsData.
     */
    private static AccountBasicsData accountBasicsData;

    protected CustomFragmentTabHost mTabHost;
    CustomSpinnerNoSavedState spinnerLeadsForum;
    protected CustomSpinnerNoSavedState spinnerTopFeed;
    protected LinearLayout spinnerTopFeedContainer;
    TextView textTitle;
    private View actionDrawer;
    private View actionBarLayout;

    private DrawerLayout mDrawerLayout;
    Button createNewPostButton;

    //Counter
    private Button notificationCountTotal;

    Menu menu;
    /**
     * Static one-shot flag; setAccountDataChanged raises it and hasAccountDataChanged clears it as
     * it reads it.
     */
    private static boolean accountDataChanged = false;

    private BroadcastReceiver counterCheckingReceiver = null;
    /**
     * The fragment most recently returned by showFragment, whether it was reused or newly added.
     */
    protected GABaseFragment currentFragment;

    /**
     * Keeps registration and unregistration paired, so onResume never registers the two receivers
     * twice and onPause never unregisters ones that are not registered.
     */
    private boolean isReceiverRegistered = false;
    /**
     * Stops repeated service-unavailable broadcasts from adding more than one maintenance panel to
     * the root view.
     */
    private boolean serverDownPopUpAddedInRootView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass is handed null rather than the saved bundle; the three setup steps then
        // run in this order, and the drawer wrap comes last because it moves the already built
        // window content.
        super.onCreate(null);
        setupStatusBar();
        setupActionBar();
        moveDrawerToTop();
    }

    /**
     * Loads from Preferences only on a cache miss; after a reset, the next call reads storage
     * again.
     */
    AccountBasicsData getAccountBasicsData() {
        if (accountBasicsData == null) {
            accountBasicsData = Preferences.getUserAccount(getApplicationContext());
        }
        return accountBasicsData;
    }

    public static void resetAccountBasicsData() {
        accountBasicsData = null;
    }

    /**
     * Read-and-clear: after one setAccountDataChanged, the first call returns true and every later
     * call returns false until the flag is raised again.
     */
    public static boolean hasAccountDataChanged() {
        boolean changed = false;
        if (accountDataChanged) {
            changed = true;
            accountDataChanged = false;
        }
        return changed;
    }

    public static void setAccountDataChanged() {
        BaseMenuActivity.accountDataChanged = true;
    }

    /**
     * Called when the maintenance panel's try-again button is pressed, so a subclass can repeat
     * the work that failed.
     */
    protected abstract void resumeLastOperation();

    @Override
    protected void onResume() {
        super.onResume();
        // Register the broadcast receiver to check for notification counter
        // update.
        if (!isReceiverRegistered) {
            // The counter receiver is registered on the Context with this action, while the
            // maintenance receiver is registered through LocalBroadcastManager; each is
            // unregistered the same way in onPause.
            IntentFilter intentFilter = new IntentFilter("local_broadcast_notification_counter");
            counterCheckingReceiver = new NotificationCountsReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The cache is cleared before the badge is redrawn, so the next
                    // getAccountBasicsData call reloads the account from Preferences.
                    BaseMenuActivity.resetAccountBasicsData();
                    BaseMenuActivity.this.updateCounter();
                }
            };
            registerReceiver(counterCheckingReceiver,
                    intentFilter);
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                    new IntentFilter("local_broadcast_service_not_available"));
            isReceiverRegistered = true;
        }
        // Runs on every resume, not only on first registration, so a count stored while the
        // activity was paused shows right away.
        updateCounter();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isReceiverRegistered) {
            unregisterReceiver(counterCheckingReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
            isReceiverRegistered = false;
        }
    }

    @Override
    public void onBackPressed() {
        // drawerClosed returns true only when it has just closed an open drawer; that press is
        // consumed, and a later press reaches the superclass.
        if (drawerClosed()) {
            return; // if drawer was open, close first, dont finish the activity
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Returning false marks the item as unhandled here, leaving it for the fragments' menu
            // handlers.
            case R.id.action_show_categories:
                return false;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Relies on initUIHandlers having already set textTitle.
        textTitle.setVisibility(View.VISIBLE);
        textTitle.setText(title);

    }

    // Wraps the window's content view in the drawer layout
    private void moveDrawerToTop() {
        // Replaces the window's first decor child with a drawer layout that contains that child,
        // so the drawer sits above everything the window drew, not just the content view.
        DrawerLayout drawerLayout = (DrawerLayout) ((LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.decor, null);

        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        View child = decor.getChildAt(0);
        decor.removeView(child);
        LinearLayout container = (LinearLayout) drawerLayout.findViewById(R.id.drawer_content);
        container.addView(child, 0);

        Resources r = getResources();
        int statusBarHeight = getStatusBarHeight(r);
        int navigationBarHeight = getNavigationBarHeight(r);

        // The drawer list is padded by the system bar heights so its first and last rows are not
        // hidden under the status and navigation bars.
        drawerLayout.findViewById(R.id.left_drawer)
                    .setPadding(0, statusBarHeight, 0, navigationBarHeight);

        decor.addView(drawerLayout);
    }

    private int getStatusBarHeight(Resources r) {
        int statusBarHeight = 0;
        // Looks up the platform dimension by name; getIdentifier returns 0 when it is absent, and
        // the height then stays 0.
        int resourceId = r.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = r.getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    private int getNavigationBarHeight(Resources r) {
        int navigationBarHeight = 0;

        // Below Lollipop no lookup is made, so the bottom padding of the drawer is 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int resourceId = r.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navigationBarHeight = r.getDimensionPixelSize(resourceId);
            }
        }
        return navigationBarHeight;
    }

    @Override
    public void onClicked(int containerId, WebViewApi.WebViewType webViewType, String itemId) {
        // These five web view types are routed through selectItem, so they open exactly as if
        // picked from the side menu.
        if (webViewType == WebViewApi.WebViewType.INBOX) {
            selectItem(SideMenuItemsEnum.INBOX);
        } else if (webViewType == WebViewApi.WebViewType.EVENTS) {
            selectItem(SideMenuItemsEnum.EVENTS);
        } else if (webViewType == WebViewApi.WebViewType.ALL_GROUPS) {
            selectItem(SideMenuItemsEnum.GROUPS);
        } else if (webViewType == WebViewApi.WebViewType.MY_GROUPS) {
            selectItem(SideMenuItemsEnum.MY_GROUPS);
        } else if (webViewType == WebViewApi.WebViewType.NEARBY) {
            selectItem(SideMenuItemsEnum.NEARBY_FEED);
        } else {
            // Passing null hides the choose-categories action, because only feed and forum items
            // show it.
            configureActionBar(null);
            if (this.spinnerTopFeedContainer != null) {
                this.spinnerTopFeedContainer.setVisibility(View.GONE);
            }
            if (this.createNewPostButton != null) {
                this.createNewPostButton.setVisibility(View.GONE);
            }
            setActivityTitle(webViewType);
            if (mTabHost != null) {
                mTabHost.deselectAllTabsWithDummy();
            }
            // Every other web view type shares the single Web_View tag, so an existing web view
            // fragment is reused and reloaded rather than stacked.
            showFragment(containerId, TagItem.Web_View, webViewType, itemId, null);
        }
    }

    private void setActivityTitle(WebViewApi.WebViewType webViewType) {
        setTitle(WebViewApi.getTitle(webViewType));
    }

    private void setupActionBar() {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        actionBarLayout = inflater.inflate(R.layout.action_bar, null);

        //Counter
        notificationCountTotal = (Button) actionBarLayout
                .findViewById(R.id.notification_count_total);

        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setDisplayShowCustomEnabled(true);

        actionDrawer = actionBarLayout.findViewById(R.id.action_drawer);

        actionDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLeftDrawer();
            }
        });

        notificationCountTotal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                toggleLeftDrawer();
            }
        });

    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu. The categories action is visible
     * only for LOCAL_FEED, NEARBY_FEED and LEADS_FORUM; null and all other items hide it.
     */
    protected void configureActionBar(SideMenuItemsEnum menuItem) {
        if (this.menu != null) {
            MenuItem menuItemChooseCategories = this.menu.findItem(R.id.action_show_categories);
            boolean showMenuItem = false;
            if (menuItem != null) {
                switch (menuItem) {
                    case LOCAL_FEED:
                    case NEARBY_FEED:
                    case LEADS_FORUM:
                        showMenuItem = true;
                        break;
                }
            }
            if (menuItemChooseCategories != null) {
                menuItemChooseCategories.setVisible(showMenuItem);
            }
        }
    }

    protected void showLogoutDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Log out");
        alert.setMessage("Are you sure you want to log out?");
        alert.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // logout is not declared here; the activity or one of its parents supplies
                        // it.
                        logout();
                    }
                });

        alert.setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        alert.setIcon(android.R.drawable.ic_dialog_alert).show();

    }

    protected void showHelp() {
        // The help page opens through LinkActionUtil rather than inside the app's own web view
        // fragment.
        String helpUrl = WebViewApi.WebViewType.HELP.getUrl(this, null);
        LinkActionUtil.getInstance().nextExternalAppIntent(this, helpUrl);
    }

    protected void initUIHandlers() {
        // Must run after the content view is set, because these views are looked up in the
        // activity's hierarchy.
        this.textTitle = (TextView) findViewById(R.id.textActionBarTitle);
        spinnerTopFeedContainer = (LinearLayout) findViewById(R.id.suburb_spinner_container);
        spinnerTopFeed = (CustomSpinnerNoSavedState) findViewById(R.id.spinnerSuburbs);
        this.createNewPostButton = (Button) findViewById(R.id.create_new_post_button);
    }

    protected void setupDrawer() {
        // A new adapter is built on each call, and toggleLeftDrawer calls this before each open,
        // so the menu reflects the current account every time.
        MenuListAdapter menuListAdapter = new MenuListAdapter(this);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        ListView menuList = (ListView) findViewById(R.id.left_drawer);
        menuList.setAdapter(menuListAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Non-leads don't see the leads forum entry, so later positions shift by one
                if (!AccountUtil.getInstance().isLead(getAccountBasicsData())) {
                    // Rows are assumed to follow enum order. For a non-lead, any position at or
                    // after the LEADS_FORUM ordinal moves up one; with that ordinal at 3, row 3
                    // becomes 4, skipping the hidden forum entry.
                    if (position > SideMenuItemsEnum.LEADS_FORUM.ordinal() - 1) {
                        position++;
                    }
                }
                selectItem(SideMenuItemsEnum.values()[position]);
                mDrawerLayout.closeDrawer(GravityCompat.START);
            }
        });

    }

    protected abstract void selectItem(SideMenuItemsEnum sideMenuItem);

    /**
     * Binds the tab host to the support fragment manager with tabcontent as the container; the tab
     * widget is drawn without dividers.
     */
    protected void createTabs() {
        this.mTabHost = (CustomFragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        mTabHost.getTabWidget().setDividerDrawable(null);
    }

    private void toggleLeftDrawer() {
        // mDrawerLayout is first set in setupDrawer, so setupDrawer must have run at least once
        // before this toggle is used.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            setupDrawer();
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Safe before the drawer exists; it returns false then, and also when the drawer is already
     * closed.
     */
    protected boolean drawerClosed() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        return false;

    }

    GABaseFragment showFragment(int contentId, TagItem tag, String notificationId) {
        return showFragment(contentId, tag, null, null, notificationId);
    }

    /**
     * Looks up a fragment by the tag's value. A match is reused: web view data is refreshed, and
     * the back stack is popped back down to it. Otherwise a new fragment is added to contentId and
     * pushed onto the back stack under that same name.
     */
    GABaseFragment showFragment(int contentId, TagItem tag, WebViewApi.WebViewType webViewType,
            String itemId, String notificationId) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        String tagName = tag.getValue();

        Fragment fragment = fragmentManager.findFragmentByTag(tagName);

        if (fragment != null) {
            currentFragment = (GABaseFragment) fragment;
            setFragmentData(currentFragment, webViewType, itemId, notificationId);
            popFragments(fragmentManager, tagName);
        } else {

            currentFragment = getFragment(tag, webViewType, itemId);
            currentFragment.setNotificationId(notificationId);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(contentId, currentFragment, tagName);
            fragmentTransaction.addToBackStack(tagName);
            // commitAllowingStateLoss lets the switch go through even after the activity has saved
            // its state, at the cost that the transaction can be lost on restore.
            fragmentTransaction.commitAllowingStateLoss();

            // Runs the add at once, so the fragment is attached and findable by tag before this
            // method returns.
            fragmentManager.executePendingTransactions();
        }

        return currentFragment;
    }

    /**
     * Web_View and any tag without its own case both produce a web view fragment built from the
     * given type and item id.
     */
    private GABaseFragment getFragment(TagItem tag, WebViewApi.WebViewType webViewType,
            String itemId) {
        GABaseFragment fragment;
        switch (tag) {
            case Feed:
                fragment = getFeedFragment();
                break;
            case Events:
                fragment = getEventsFragment();
                break;
            case Notifications:
                fragment = getNotificationsFragment();
                break;
            case Businesses:
                fragment = getBusinessListFragment();
                break;
            case Web_View:
            default:
                fragment = getWebViewFragment(webViewType, itemId);
                break;
        }

        return fragment;
    }

    private EventsFragment getEventsFragment() {
        return new EventsFragment();
    }

    private BusinessListFragment getBusinessListFragment() {
        return new BusinessListFragment();
    }

    private FeedFragment getFeedFragment() {
        return new FeedFragment();
    }

    private NotificationsFragment getNotificationsFragment() {
        return new NotificationsFragment();
    }

    private WebViewFragment getWebViewFragment(WebViewApi.WebViewType type, String itemId) {
        WebViewFragment fragment = new WebViewFragment();
        fragment.setData(type, itemId);
        return fragment;
    }

    private void popFragments(FragmentManager fragmentManager, String tag) {
        int i = fragmentManager.getBackStackEntryCount() - 1;
        // Pops from the top until the entry named tag is on top, but never the bottom entry. For
        // [Feed, Events, Web_View] and tag Feed: Web_View is popped, then Events, leaving [Feed];
        // with tag Events, only Web_View is popped.
        while (i > 0) {
            if (tag.equals(fragmentManager.getBackStackEntryAt(i).getName())) {
                break;
            }
            fragmentManager.popBackStackImmediate();
            i--;
        }
    }

    private void setFragmentData(Fragment fragment, WebViewApi.WebViewType webViewType,
            String itemId, String notificationId) {
        // Only web view fragments take new data; a reused native fragment keeps its state and
        // notification id.
        if (fragment != null && fragment instanceof WebViewFragment) {
            WebViewFragment webViewFragment = (WebViewFragment) fragment;
            webViewFragment.setNotificationId(notificationId);
            webViewFragment.setData(webViewType, itemId);
            webViewFragment.loadUrl();
        }
    }

    /**
     * Updates only the custom title view; unlike the CharSequence overload, it does not call the
     * activity's setTitle.
     */
    void setTitle(SideMenuItemsEnum text) {
        this.textTitle.setVisibility(View.VISIBLE);
        String title = text.getText();
        this.textTitle.setText(title);
    }
    /**
     * Method to update the counter
     */

    private void updateCounter() {
        //Counter
        int notificationCounter = Preferences.getNotificationCounter(getApplicationContext());
        String counterContent = "";
        int visibility = View.GONE;


        // Counts above 9 show as "9+", 1 to 9 show the number, and 0 or less hide the badge. For
        // example, 12 gives "9+", 5 gives "5" and 0 hides it.
        if (notificationCounter > 9) {
            counterContent = "9+";
            visibility = View.VISIBLE;
        } else if (notificationCounter > 0) {
            counterContent = String.valueOf(notificationCounter);
            visibility = View.VISIBLE;

        }
        if (notificationCountTotal != null) {
            //Total counter

            notificationCountTotal.setText(counterContent);
            notificationCountTotal.setVisibility(visibility);

        }

    }

    void showActionDrawer() {
        if (actionDrawer != null) {
            actionDrawer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the badge whatever its text, even if updateCounter had hidden it for a zero count.
     */
    void showCounter() {
        if (notificationCountTotal != null) {
            notificationCountTotal.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Locking closed stops the drawer from being swiped open; like toggleLeftDrawer, this needs
     * setupDrawer to have run first.
     */
    void enableDrawerSwipeMode(boolean enabled) {
        mDrawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED
                : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Broadcast receiver that shows the server maintenance popup when the service is not available.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On each broadcast a new panel is inflated under topLayout and the action bar is
            // hidden; the panel is added only if no panel is present.
            final ViewGroup rootView = (ViewGroup) findViewById(R.id.topLayout);

            LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View popupView = layoutInflater
                    .inflate(R.layout.view_server_maintenance, rootView, false);

            Button buttonLogin = (Button) popupView.findViewById(R.id.button_try_again_now);
            buttonLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Try again undoes the overlay: it restores the action bar, removes this
                    // panel, clears the flag so a later failure can show a panel again, and then
                    // lets the subclass retry.
                    showActionBar();

                    if (rootView != null) {
                        rootView.removeView(popupView);
                    }
                    serverDownPopUpAddedInRootView = false;
                    resumeLastOperation();
                }
            });

            hideActionBar();
            if (rootView != null && !serverDownPopUpAddedInRootView) {
                serverDownPopUpAddedInRootView = true;
                rootView.addView(popupView);
            }
        }
    };

}
