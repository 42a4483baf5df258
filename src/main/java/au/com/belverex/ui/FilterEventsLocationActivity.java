/*
 * Offers an event-location filter as four quick links built from the stored account (the user's
 * suburb, nearby suburbs, a region, a city or state), plus a row that leads to browsing cities and
 * regions. The incoming extras describe the current selection and decide which quick link gets a
 * tick; in advanced mode they decide which area name is shown instead. A quick link returns
 * RESULT_OK to the caller with an item id, a type key and a name. Back and home return
 * RESULT_CANCELED. The advanced row starts another screen and leaves this one open.
 */
package au.com.belverex.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.storage.Preferences;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;

public class FilterEventsLocationActivity extends GABaseActivity {

	private static final String	TAG				= "FilterEventsLocation";

	/**
	 * The three id, type and name triples mirror the top-level area, region and suburb extras.
	 * They are kept so an advanced edit can pass them on unchanged.
	 */
	private String				locationId		= null;
	private String				locationName	= null;
	private String				locationType	= null;
	private String				locationRegionId		= null;
	private String				locationRegionName	= null;
	private String				locationRegionType	= null;
	private String				locationSuburbId		= null;
	private String				locationSuburbName	= null;
	private String				locationSuburbType	= null;
	/**
	 * Read from the "param_is" extra; it stays false when that extra is missing.
	 */
	private boolean				advancedFilter	= false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_events_location);
		// Views must exist before either call. initialise wires the quick links, then
		// intentActivity marks the current selection on them.
		initialise();
		intentActivity();
		setupActionBar();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int menuId = item.getItemId();
		if (menuId == android.R.id.home) {
			Log.d(TAG, "go home!");
			returnCanceledResultToActivity();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		returnCanceledResultToActivity();
	}

	private void intentActivity() {
		final Intent intent = getIntent();
		if (intent != null) {
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				advancedFilter = extras.getBoolean("param_is");
				locationId = extras.getString("param_item_id");
				locationType = extras.getString("param_item_type");
				locationName = extras.getString("param_item_name");
				locationRegionId = extras.getString("param_region_id");
				locationRegionType = extras.getString("param_region_type");
				locationRegionName = extras.getString("param_region_name");
				locationSuburbId = extras.getString("param_suburb_id");
				locationSuburbType = extras.getString("param_suburb_type");
				locationSuburbName = extras.getString("param_suburb_name");
				final boolean nearByClick = extras.getBoolean("param_suburb_near_by");

				String name;
				String type;
				// The precedence is suburb, then region, then the nearby flag, then the top-level
				// area. For example, with an empty suburb id and a non-empty region id, the
				// region's type and name are shown. A nearby selection passes a null type and
				// name, so the tick comes from the nearBy flag alone.
				if (!ObjectUtil.isNullOrEmpty(locationSuburbId)) {
					type = locationSuburbType;
					name = locationSuburbName;
				} else if (!ObjectUtil.isNullOrEmpty(locationRegionId)) {
					type = locationRegionType;
					name = locationRegionName;
				} else if (nearByClick) {
					type = null;
					name = null;
				} else {
					type = locationType;
					name = locationName;
				}

				selectItem(type, name, advancedFilter, nearByClick);
			}
		}
	}

	private void initialise() {
		final View quickLink1Layout = findViewById(R.id.quickLink1Layout);
		final View quickLink2Layout = findViewById(R.id.quickLink2Layout);
		final View quickLink3Layout = findViewById(R.id.quickLink3Layout);
		final View quickLink4Layout = findViewById(R.id.quickLink4Layout);
		final View cityOrRegionLayout = findViewById(R.id.cityOrRegionLayout);

		final TextView quickLink1Text = (TextView)findViewById(R.id.quickLink1Text);
		final TextView quickLink2Text = (TextView)findViewById(R.id.quickLink2Text);
		final TextView quickLink3Text = (TextView)findViewById(R.id.quickLink3Text);
		final TextView quickLink4Text = (TextView)findViewById(R.id.quickLink4Text);

		// May be null. In that case the labels keep their layout defaults, while the listeners
		// below are still attached and each handler does nothing.
		final AccountBasicsData accountBasicData = Preferences.getUserAccount(this);
		if (accountBasicData != null) {
			final AccountBasicsData.LocationExtras locationExtras = accountBasicData.getLocationExtras();
			setText(quickLink1Layout, quickLink1Text, accountBasicData.getSuburbName(), null);
			setText(quickLink2Layout, quickLink2Text,
					getString(R.string.label_to_suburbs, accountBasicData.getSuburbName(), accountBasicData.getNearbySuburbs().length), null);
			if (locationExtras != null) {
				// The region row prefers the city region name and falls back to the state region
				// name. The city row does the same with city and state.
				setText(quickLink3Layout, quickLink3Text, locationExtras.getCityRegionName(), locationExtras.getStateRegionName());
				setText(quickLink4Layout, quickLink4Text, locationExtras.getCityName(), locationExtras.getStateName());
			}
		}
		quickLink1Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickSuburb(accountBasicData);
			}
		});
		quickLink2Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickNearBy(accountBasicData);
			}
		});
		quickLink3Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickRegion(accountBasicData);
			}
		});
		quickLink4Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickCityState(accountBasicData);
			}
		});
		cityOrRegionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickAdvanceFilter();
			}
		});
	}

	/**
	 * Shows the ideal text if it is non-empty, otherwise the failover. When both are null or
	 * empty, the whole row is hidden.
	 */
	private void setText(final View layout, final TextView textView, final String ideal, final String failover) {
		if (!ObjectUtil.isNullOrEmpty(ideal)) {
			textView.setText(ideal);
		} else if (!ObjectUtil.isNullOrEmpty(failover)) {
			textView.setText(failover);
		} else {
			layout.setVisibility(View.GONE);
		}
	}

	private void onClickSuburb(final AccountBasicsData accountBasicsData) {
		if (accountBasicsData != null) {
			sendEvent(R.string.GA_ACTION_SUBURB_QUICK_FILTER_SELECTED, 0);
			// The type keys returned here ("suburbId", "cityId" and so on) are the same strings
			// selectItem switches on.
			returnResultToActivity(accountBasicsData.getSuburbId(), "suburbId", accountBasicsData.getSuburbName(), false);
		}
	}

	private void onClickNearBy(final AccountBasicsData accountBasicsData) {
		if (accountBasicsData != null) {
			// A nearby result has no id or type; it carries only the formatted label and a true
			// nearby flag.
			returnResultToActivity(null, null,
					getString(R.string.label_to_suburbs, accountBasicsData.getSuburbName(), accountBasicsData.getNearbySuburbs().length), true);
		}
	}

	private void onClickCityState(final AccountBasicsData accountBasicsData) {
		if (accountBasicsData != null) {
			final AccountBasicsData.LocationExtras locationExtras = accountBasicsData.getLocationExtras();
			if (locationExtras != null) {
				sendEvent(R.string.GA_ACTION_CITY_STATE_QUICK_FILTER_SELECTED, 0);
				String id;
				String type;
				// A non-empty city name selects the city id with type "cityId". Otherwise the
				// state id and name are used, even if they are empty.
				String name = locationExtras.getCityName();
				if (!ObjectUtil.isNullOrEmpty(name)) {
					id = locationExtras.getCityId();
					type = "cityId";
				} else {
					id = locationExtras.getStateId();
					type = "stateId";
					name = locationExtras.getStateName();
				}
				// A result is returned when either the id or the name is present. If both are
				// empty, the event is still logged, but the screen stays open.
				if (!ObjectUtil.isNullOrEmpty(id) || !ObjectUtil.isNullOrEmpty(name)) {
					returnResultToActivity(id, type, name, false);
				}
			}
		}
	}

	private void onClickRegion(final AccountBasicsData accountBasicsData) {
		if (accountBasicsData != null) {
			final AccountBasicsData.LocationExtras locationExtras = accountBasicsData.getLocationExtras();
			if (locationExtras != null) {
				sendEvent(R.string.GA_ACTION_REGION_QUICK_FILTER_SELECTED, 0);
				String id;
				String type;
				// Mirrors onClickCityState, with the city region taking priority over the state
				// region.
				String name = locationExtras.getCityRegionName();
				if (!ObjectUtil.isNullOrEmpty(name)) {
					id = locationExtras.getCityRegionId();
					type = "cityRegionId";
				} else {
					id = locationExtras.getStateRegionId();
					type = "stateRegionId";
					name = locationExtras.getStateRegionName();
				}
				if (!ObjectUtil.isNullOrEmpty(id) || !ObjectUtil.isNullOrEmpty(name)) {
					returnResultToActivity(id, type, name, false);
				}
			}
		}
	}

	private void onClickAdvanceFilter() {
		final Intent intent;
		final int actionId;
		// The edit path is taken only in advanced mode with at least one of the three ids set.
		// Otherwise the city and region browser opens fresh, and the analytics label distinguishes
		// edit from select.
		if (advancedFilter && (!ObjectUtil.isNullOrEmpty(locationId)||!ObjectUtil.isNullOrEmpty(locationRegionId)||!ObjectUtil.isNullOrEmpty(locationSuburbId))) {
			intent = new Intent(this, FilterEventsSelectOtherAreaActivity.class);
			intent.putExtra("param_item_id", locationId);
			intent.putExtra("param_item_type", locationType);
			intent.putExtra("param_item_name", locationName);
			intent.putExtra("param_region_id", locationRegionId);
			intent.putExtra("param_region_type", locationRegionType);
			intent.putExtra("param_region_name", locationRegionName);
			intent.putExtra("param_suburb_id", locationSuburbId);
			intent.putExtra("param_suburb_type", locationSuburbType);
			intent.putExtra("param_suburb_name", locationSuburbName);
			actionId = R.string.GA_LABEL_EDIT_VALUE;
		} else {
			intent = new Intent(this, FilterEventsCitiesAndRegionsActivity.class);
			actionId = R.string.GA_LABEL_SELECT_VALUE;
		}
		sendEvent(R.string.GA_ACTION_ADVANCED_FILTER_SELECTED, actionId);
		// This screen does not finish here, so it stays below the started screen.
		startActivity(intent);
	}

	/**
	 * In advanced mode this shows the area name in grey, reveals the "by" view and ticks the
	 * advanced row. Otherwise it shows the browse prompt in green and picks the quick-link tick
	 * from the nearby flag or the type key.
	 */
	private void selectItem(final String type, final String name, final boolean advancedFilter, final boolean nearBy) {
		final TextView noLocationTextView = (TextView)findViewById(R.id.textView_selected_location);
		final ImageView checkView;
		final String text;
		final int textColor;
		final int checkId;
		if (advancedFilter) {
			final View byTextView = findViewById(R.id.textView_by);
			text = name;
			checkId = R.id.advancedFilterCheck;
			textColor = R.color.selector_text_light_gray;
			byTextView.setVisibility(View.VISIBLE);
		} else {
			text = getString(R.string.label_browse_by_city_or_regional_area);
			textColor = R.color.selector_text_green;
			if (nearBy) {
				checkId = R.id.quickLink2check;
			} else if (!ObjectUtil.isNullOrEmpty(type)) {
				// For example, "stateRegionId" ticks quickLink3check, while an unrecognised type
				// leaves checkId at -1.
				switch (type) {
				case "suburbId":
					checkId = R.id.quickLink1check;
					break;
				case "cityRegionId":
				case "stateRegionId":
					checkId = R.id.quickLink3check;
					break;
				case "cityId":
				case "stateId":
					checkId = R.id.quickLink4check;
					break;
				default:
					checkId = -1;
					break;
				}
			} else {
				checkId = -1;
			}
		}
		if (noLocationTextView != null) {
			// The colour resource is loaded as a colour state list, so text colour can follow the
			// view's state.
			noLocationTextView.setTextColor(getResources().getColorStateList(textColor));
			noLocationTextView.setText(text);
		}
		// no tick is shown when no quick link matches
		checkView = checkId == -1 ? null : (ImageView)findViewById(checkId);
		if (checkView != null) {
			checkView.setImageResource(R.drawable.selector_icon_tick_green);
		}
	}

	private void setupActionBar() {
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setTitle("Location");
	}

	@Override
	protected void resumeLastOperation() { }
	
	private void returnCanceledResultToActivity() {
		// The cancel event is logged before the result is set and the activity finishes.
		sendEvent(R.string.GA_ACTION_CANCEL_EVENT_FILTER_SELECTION, 0);
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * The result uses the same item keys as the incoming extras. The nearby flag marks a nearby
	 * result, whose id and type are null.
	 */
	private void returnResultToActivity(final String itemId, final String itemType, final String itemName, final boolean nearByClick) {
		final Intent intent = new Intent();
		intent.putExtra("param_item_id", itemId);
		intent.putExtra("param_item_type", itemType);
		intent.putExtra("param_item_name", itemName);
		intent.putExtra("param_suburb_near_by", nearByClick);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void sendEvent(final int actionId, final int labelId){
		final String screenName = getString(R.string.GA_SCREEN_EVENTS_LOCATION_FILTER);
		// Every event from this screen shares one category and this screen's name. Callers pass 0
		// as the label id when they have no label.
		GAManager.getInstance().sendEvent(this, R.string.GA_CATEGORY_EVENTS_FILTERING, actionId, labelId, screenName);
	}

}
