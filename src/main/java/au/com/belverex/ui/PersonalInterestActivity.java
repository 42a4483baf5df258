/*
 * Lets the user choose personal interests from a grid holding every PersonalInterest constant,
 * with the ids passed in by the caller pre-checked. Each tap compares the checked items with those
 * original ids to decide whether Save is enabled. Saving sends the differences as numbered add and
 * remove entries through AccountHandler, and the ids returned by the server are handed back as the
 * activity result. The allow flag blocks leaving while a save is pending, and interestRequired
 * forbids leaving or saving with nothing selected.
 */
package au.com.belverex.ui;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.account.PersonalInterestItem;
import au.com.belverex.api.handlers.AccountHandler;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.type.PersonalInterest;
import au.com.belverex.ui.adapters.PersonalInterestAdapter;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.UserInterfaceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PersonalInterestActivity extends GABaseFragmentActivity {

	// EXTRA
	private String[] personalInterestIds = null;
	/**
	 * Set false by showTaskProgress while a save request is pending, so onBackPressed does
	 * nothing, and set true again by showContent.
	 */
	private boolean allow = true;
	private boolean interestRequired = false;

	// DATA
	private List<PersonalInterestItem> personalInterestItemList;
	/**
	 * True only when the current selection differs from the original ids and still satisfies the
	 * required rule; it drives both the Save item and the save prompt on back.
	 */
	private boolean dataChanged = false;

	// UI
	private MenuItem saveMenuItem;
	private View taskProgressBar;
	private GridView interestGridView;
	private TextView titleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_interest);
		// Must run before initialise, because getDataList and the title text read the fields it
		// sets.
		intentData();
		setupActionBar(true);
		initialise();
	}

	@Override
	public void onBackPressed() {
		if (allow) {
			// When interests are required and none are checked, a dialog is shown and the screen
			// stays open.
			if (interestRequired && !hasInterestsSelected()) {
				DialogNotification.getInstance().show(this,
						getString(R.string.label_interest_save_continue));
			} else {
				if (dataChanged) {
					showSaveData();
				} else {
					closeActivity();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.common_save, menu);
		saveMenuItem = menu.findItem(R.id.action_save);
		// Save starts disabled and is enabled only by updateSaveMenuItemState or showContent.
		saveMenuItem.setEnabled(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.action_save:
			savePersonalInterest();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// ================================================================
	// UI Methods
	// ================================================================
	private void setupActionBar(boolean enable) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.label_interests);
			actionBar.setDisplayHomeAsUpEnabled(enable);
		}
	}

	// ================================================================
	// Initialise Methods
	// ================================================================
	private void intentData() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				personalInterestIds = bundle
						.getStringArray("param_item_id");
				interestRequired = bundle
						.getBoolean(
								"param_interest_required",
								false);
			}
		}
	}

	private void initialise() {
		taskProgressBar = findViewById(R.id.progressBar_task);
		interestGridView = (GridView) findViewById(R.id.gridView_interest);
		titleTextView = (TextView) findViewById(R.id.textView_title);

		Resources resources = getResources();
		// Three columns: the result of UserInterfaceUtil.getWidth for three default paddings is
		// divided by 3, and each cell is 1.45 times as tall. A result of 900 px gives 300 px
		// columns and 435 px cells.
		int paddingMargin = resources
				.getDimensionPixelSize(R.dimen.padding_default) * 3;
		int width = UserInterfaceUtil.getWidth(getWindowManager(),
				paddingMargin, true) / 3;
		personalInterestItemList = getDataList();
		final PersonalInterestAdapter personalInterestAdapter = new PersonalInterestAdapter(
				this, personalInterestItemList, width,
				(int) (width * 1.45F));
		interestGridView.setColumnWidth(width);
		interestGridView.setAdapter(personalInterestAdapter);

		interestGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter handles the tap on the item, and then Save is recomputed from the
				// whole list.
				personalInterestAdapter.onItemClick(view, position);
				updateSaveMenuItemState();
			}
		});

		int interestText = (interestRequired) ? R.string.label_select_interests_required
				: R.string.label_select_interests;
		titleTextView.setText(interestText);

	}

	/**
	 * One item per enum constant, in declaration order. Passed ids that match no constant are
	 * ignored, and a repeated id just checks the same item again.
	 */
	private List<PersonalInterestItem> getDataList() {
		List<PersonalInterestItem> dataList = new ArrayList<PersonalInterestItem>();

		PersonalInterest[] personalInterestArray = PersonalInterest.values();
		PersonalInterest personalInterest;
		PersonalInterestItem item;
		for (int index = 0; index < personalInterestArray.length; index++) {
			personalInterest = personalInterestArray[index];
			item = new PersonalInterestItem(personalInterest);
			dataList.add(item);
		}

		if (personalInterestIds != null) {

			String id;
			for (int index1 = 0; index1 < personalInterestIds.length; index1++) {
				id = personalInterestIds[index1];
				for (int index2 = 0; index2 < dataList.size(); index2++) {
					item = dataList.get(index2);
					if (id.equals(item.getId())) {
						item.setChecked(true);
						break;
					}
				}
			}

		}

		return dataList;
	}

	// ================================================================
	// UI Methods
	// ================================================================
	private void showTaskProgress() {
		allow = false;
		setupActionBar(false);
		saveMenuItem.setEnabled(false);
		taskProgressBar.setVisibility(View.VISIBLE);
		titleTextView.setVisibility(View.GONE);
		interestGridView.setVisibility(View.GONE);
	}

	private void showContent() {
		allow = true;
		setupActionBar(true);
		// Save is re-enabled without rechecking for changes, so after a failed save the same
		// selection can be retried.
		saveMenuItem.setEnabled(true);
		taskProgressBar.setVisibility(View.GONE);
		titleTextView.setVisibility(View.VISIBLE);
		interestGridView.setVisibility(View.VISIBLE);
	}

	/**
	 * Changed means any item's checked state differs from whether its id was in the original
	 * array. For example, original {a} with a and b now checked differs at b.
	 */
	private void updateSaveMenuItemState() {
		dataChanged = false;

		boolean oldValueContainer;
		boolean newValue;
		PersonalInterestItem item;
		for (int index = 0; index < personalInterestItemList.size(); index++) {
			item = personalInterestItemList.get(index);
			newValue = item.isChecked();

			oldValueContainer = false;
			if (personalInterestIds != null) {
				for (int index2 = 0; index2 < personalInterestIds.length; index2++) {
					if (personalInterestIds[index2].equals(item.getId())) {
						oldValueContainer = true;
						break;
					}
				}

			}

			if ((oldValueContainer && !newValue)
					|| (!oldValueContainer && newValue)) {
				dataChanged = true;
				break;
			}
		}

		// if interest selection is required
		// at least one interest must be selected
		if (dataChanged && interestRequired) {
			if (!hasInterestsSelected()) {
				// Under the required rule, an empty selection never enables Save, even though it
				// differs from the original.
				dataChanged = false;
			}
		}

		saveMenuItem.setEnabled(dataChanged);
	}

	private boolean hasInterestsSelected() {
		boolean hasInterestsSelected = false;
		for (int index = 0; index < personalInterestItemList.size(); index++) {
			if (personalInterestItemList.get(index).isChecked()) {
				hasInterestsSelected = true;
				break;
			}
		}
		return hasInterestsSelected;
	}

	private void showErrorMessage(String errorMessage) {
		showContent();
		DialogNotification.getInstance().show(this, errorMessage);
	}

	/**
	 * The toast appears only in the required-interest flow.
	 */
	private void intentResultSet(final String[] interestIds) {
		if (interestRequired) {
			Toast.makeText(this, R.string.label_interest_saved,
					Toast.LENGTH_SHORT).show();
		}

		Intent intent = new Intent();
		intent.putExtra("param_item_value", interestIds);
		// AppConstants.RESULT_CODE_INTEREST is the result code callers check for the updated ids
		// under "param_item_value".
		setResult(AppConstants.RESULT_CODE_INTEREST, intent);
		ActivityUtil.getInstance().onBackPressed(this);
	}

	// ================================================================
	// Data Methods
	// ================================================================
	private void savePersonalInterest() {
		// Only differences are sent, with separate counters for each kind. Original {a, b} with b
		// and c now checked gives remove[0]=a and add[0]=c; unchanged items are omitted, and the
		// key order follows the enum order.
		sendEvent(R.string.GA_ACTION_EDIT_INTERESTS_SAVE_TAPPED);
		showTaskProgress();

		Map<String, String> interestMap = new HashMap<String, String>();
		int addCount = 0;
		int removeCount = 0;
		boolean oldValueContainer;
		boolean newValue;
		PersonalInterestItem item;
		for (int index = 0; index < personalInterestItemList.size(); index++) {
			item = personalInterestItemList.get(index);
			newValue = item.isChecked();

			oldValueContainer = false;
			if (personalInterestIds != null) {
				for (int index2 = 0; index2 < personalInterestIds.length; index2++) {
					if (personalInterestIds[index2].equals(item.getId())) {
						oldValueContainer = true;
						break;
					}
				}

			}

			if (oldValueContainer && !newValue) {
				interestMap.put(
						String.format(Locale.ENGLISH,
								"remove[%1$d]", removeCount),
						item.getId());
				removeCount++;
			} else if (!oldValueContainer && newValue) {
				interestMap.put(
						String.format(Locale.ENGLISH, "add[%1$d]",
								addCount), item.getId());
				addCount++;
			}
		}

		AccountHandler.getInstance().updateInterest(this, interestMap,
				new ApiCallback() {

					@Override
					public void onSuccess(Data data) {
						if (isActive()) {
							// The result carries the ids the server returned, not the local
							// selection.
							final String[] interestIds = data.getExternal()
									.getAccount().getInterestIds();
							intentResultSet(interestIds);
						}
					}

					@Override
					public void onFailure(int statusCode, String errorMessage) {
						if (isActive()) {
							// On failure the grid is restored with the user's choices kept, and
							// the message is shown in a dialog.
							showErrorMessage(errorMessage);
						}
					}
				});
	}

	// ================================================================
	// SHow Data
	// ================================================================
	private void showSaveData() {
		// Confirming saves the changes; cancelling discards them and closes the screen.
		DialogInterface.OnClickListener okOnClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				savePersonalInterest();
			};
		};

		DialogInterface.OnClickListener cancelOnClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				closeActivity();
			}
		};
		DialogNotification.getInstance().showSaveChanges(this,
				okOnClickListener,
				cancelOnClickListener);
	}

	// ================================================================
	// Close Activity
	// ================================================================
	private void closeActivity() {
		// Logs the cancel event on every close through this path, including when nothing changed.
		sendEvent(R.string.GA_ACTION_EDIT_INTERESTS_CANCEL_TAPPED);
		ActivityUtil.getInstance().onBackPressed(this);
	}

	private void sendEvent(int resId) {

		// Every event uses the member-profile category and screen name with value 0.
		GAManager.getInstance().sendEvent(this,
				R.string.GA_CATEGORY_MEMBER_PROFILE, resId, 0,
				getString(R.string.GA_SCREEN_MEMBER_PROFILE));
	}
}
