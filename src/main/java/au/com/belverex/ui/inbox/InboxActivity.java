/*
 * Shows the inbox screen. onCreate sets the layout and drawer, builds two tabs (Inbox and Archive)
 * with Inbox selected, and wires a button that starts writing a message using the stored account.
 * Side-menu choices other than logout, help and inbox restart HomeActivity as a fresh task that
 * carries the chosen item's text. Back is offered in turn to drawerClosed, then showInbox, then
 * ActivityUtil, and the first one to report true stops the rest. mTabHost, currentFragment and the
 * spinner fields come from BaseMenuActivity.
 */
package au.com.belverex.ui.inbox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import au.com.belverex.R;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.BaseMenuActivity;
import au.com.belverex.ui.CustomSpinnerNoSavedState;
import au.com.belverex.ui.HomeActivity;
import au.com.belverex.ui.SideMenuItemsEnum;
import au.com.belverex.ui.WebViewFragment;
import au.com.belverex.ui.components.TabsSpecification;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.IntentUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Inbox screen of the App
 * 
 */
public class InboxActivity extends BaseMenuActivity {
	private Button createNewPostButton;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inbox_activity_layout);

		initUIHandlers();

		createNewPostButton = (Button) findViewById(R.id.create_new_post_button);

		setupDrawer();

		createTabs();

		setActivityTitle();

		// The account is read once here and the click listener keeps this instance, so the button
		// keeps using whatever was stored at creation.
		final AccountBasicsData accountBasicsData = Preferences.getUserAccount(getApplicationContext());
		createNewPostButton.setVisibility(View.VISIBLE);

		setupCreatePostHandlers(accountBasicsData);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The action bar is configured each time the menu is created, with INBOX passed as the
		// current item.
		super.configureActionBar(SideMenuItemsEnum.INBOX);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// Returning false leaves this item unhandled and skips the base class handling.
		case R.id.action_show_categories:
			return false;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void createTabs() {
		// Base setup runs first, then the two tabs are built. Selecting INBOX explicitly also
		// paints its indicator.
		super.createTabs();
		mTabHost.createTabs(Arrays.asList(TabsSpecification.INBOX, TabsSpecification.ARCHIVE));
		mTabHost.selectTab(TabsSpecification.INBOX);
	}

	/**
	 * Executed to then try again to execute the operation.
	 */
	@Override
	protected void resumeLastOperation() {
		// Only the first fragment in the manager's list is checked. If it is an InboxFragment its
		// data is requested again; otherwise nothing happens.
		final List<Fragment> frags = getSupportFragmentManager().getFragments();
		if (frags != null && frags.size() > 0) {
			final Fragment fragment = frags.get(0);
			if (fragment != null && fragment instanceof InboxFragment) {
				((InboxFragment) fragment).getData();
			}
		}
	}

	@Override
	protected void selectItem(final SideMenuItemsEnum itemSelected) {
		switch (itemSelected) {
		case LOGOUT:
			showLogoutDialog();
			break;
		case HELP:
			showHelp();
			break;
		// Choosing INBOX does nothing, since this screen is already the inbox.
		case INBOX:
			break;
		default:
			intentClose(itemSelected.getText());
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Short-circuit order: showInbox runs only when drawerClosed returns false, and the shared
		// back handling runs only when both return false.
		if (!drawerClosed() && !showInbox()) {
			ActivityUtil.getInstance().onBackPressed(this);
		}
	}

	/**
	 * Returns from a web view to the inbox tab, if there is a back stack entry
	 */
	private boolean showInbox() {
		boolean popped = false;

		// Acts only when a web view is current and the back stack is not empty. The title, tab bar
		// and INBOX selection are restored before the pop.
		if (currentFragment instanceof WebViewFragment) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			if (fragmentManager.getBackStackEntryCount() > 0) {
				setActivityTitle();
				mTabHost.getTabWidget().setVisibility(View.VISIBLE);
				mTabHost.selectTab(TabsSpecification.INBOX);
				fragmentManager.popBackStackImmediate();
				popped = true;
			}
		}
		return popped;
	}

	private void setActivityTitle() {
		setTitle(SideMenuItemsEnum.INBOX.getText());
	}

	/**
	 * Closes current activity and opens home activity with the selected item
	 * 
	 * @param itemSelected
	 */
	private void intentClose(final String itemSelected) {
		Bundle bundle = new Bundle();
		bundle.putString("ItemSelected", itemSelected);
		Intent intent = new Intent(this, HomeActivity.class);
		// NEW_TASK together with CLEAR_TASK clears the existing task, so HomeActivity starts as
		// the only activity in it; finish also ends this one right away.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	private void setupCreatePostHandlers(final AccountBasicsData accountBasicsData) {
		createNewPostButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtil.getInstance().writeMessage(InboxActivity.this, null, null, accountBasicsData, R.string.GA_CATEGORY_MESSAGES,
						R.string.GA_SCREEN_MESSAGES);

			}
		});

		// Also assigns the inherited spinner fields from this layout.
		spinnerTopFeedContainer = (LinearLayout) findViewById(R.id.suburb_spinner_container);
		spinnerTopFeed = ((CustomSpinnerNoSavedState) findViewById(R.id.spinnerSuburbs));
	}
}
