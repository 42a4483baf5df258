package au.com.belverex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import au.com.belverex.R;
import au.com.belverex.type.TagItem;
import au.com.belverex.utils.ActivityUtil;

/**
 * The user's own events: EventsFragment in MY_EVENTS mode. With the extra "close" (set by
 * EventsActivity) choosing Events in the drawer closes this screen and returns to the events list
 * underneath; otherwise it starts EventsActivity.
 */
public class MyEventsActivity extends BaseMenuActivity {

    private EventsFragment eventsFragment = null;
    private boolean close = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);
        initUIHandlers();
        setupDrawer();

        Intent intent = getIntent();
        if (intent != null) {
            close = intent.getBooleanExtra("close", false);
        }

        // The fragment's view, and with it the first load, is created later, so the mode set here
        // is the one it loads with.
        eventsFragment = (EventsFragment) showFragment(R.id.frameLayout_container, TagItem.Events, null);
        eventsFragment.setEventFilter(EventsFragment.EventSelectionType.MY_EVENTS, null, null);

        setTitle(SideMenuItemsEnum.MY_EVENTS);
        showActionDrawer();
        showCounter();
        enableDrawerSwipeMode(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        super.configureActionBar(SideMenuItemsEnum.MY_EVENTS);
        return result;
    }

    @Override
    public void onBackPressed() {
        if (!drawerClosed()) {
            ActivityUtil.getInstance().onBackPressed(this);
        }
    }

    @Override
    protected void resumeLastOperation() {
        if (eventsFragment != null) {
            eventsFragment.refreshData();
        }
    }

    @Override
    protected void selectItem(SideMenuItemsEnum menuItem) {
        switch (menuItem) {
            case MY_EVENTS:
                resumeLastOperation();
                break;
            case EVENTS:
                if (!close) {
                    startActivity(new Intent(this, EventsActivity.class));
                }
                finish();
                break;
            case HELP:
                showHelp();
                break;
            case LOGOUT:
                showLogoutDialog();
                break;
            default:
                intentClose(menuItem.getText());
                break;
        }
    }

    /**
     * Restarts HomeActivity in a cleared task with the item's text under "ItemSelected".
     */
    private void intentClose(String selectedItemName) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("ItemSelected", selectedItemName);
        startActivity(intent);
        finish();
    }
}
