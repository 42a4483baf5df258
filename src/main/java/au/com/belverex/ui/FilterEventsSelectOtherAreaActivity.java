/*
 * This screen lets the user narrow a chosen city or state by adding a region and then a suburb
 * under it, and then confirm the choice. Extras from the launching intent fill the item, region
 * and suburb fields, and those fields drive which rows and labels are shown. Tapping a row opens
 * FilterEventsOtherAreasListActivity for a result, and onActivityResult writes the picked region
 * or suburb back into the same fields. Clearing a region always clears its suburb too. Done
 * forwards every field to EventsFilterActivity, while back or up records a cancel event and
 * finishes with RESULT_CANCELED.
 */
package au.com.belverex.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.type.FilterArea;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;

import com.squareup.picasso.Picasso;

public class FilterEventsSelectOtherAreaActivity extends GABaseActivity {
	private static final String TAG = "SelectOtherAreaActivity";

	private View regionLayout = null;
	private View suburbLayout = null;
	private View addLevelLayout = null;
	
	private TextView regionTitle = null;
	private TextView regionNameText = null;
	private TextView suburbNameText = null;
	private TextView addLevelText = null;
	private TextView cityStateTitleText = null; 
	private TextView cityStateNameText = null;
	private ImageView imageView = null;
	
	/**
	 * The top-level city or state being refined. An itemType of "cityId" selects the city labels
	 * and analytics actions, and any other value, including null, is handled as a state.
	 */
	private String itemId = null;
	private String itemName = null;
	private String itemType = null;
	
	/**
	 * Region and suburb choices under the item. Null means nothing is chosen, and the suburb is
	 * only meaningful while a region is set.
	 */
	private String itemRegionId = null;
	private String itemRegionName = null;
	private String itemRegionType = null;
	private String itemSuburbId = null;
	private String itemSuburbName = null;
	private String itemSuburbType = null;

	/**
	 * Zero means no image resource was passed in, so loadMainImage looks one up from FilterArea
	 * using itemId and itemType.
	 */
	private int itemResourceId = 0;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_events_other_area);
		
		setupActionBar();
		
		// Fields must be filled from the intent before setActivityContent and setRegion read them,
		// and initialise must run first so the views exist.
		intentActivity(getIntent());
		
		initialise();
		
		setActivityContent();
	
		// This runs after setActivityContent so that, when a region is present, the "add suburb"
		// label replaces the "add region" label set there.
		setRegion(itemRegionType, itemRegionName);
		setSuburb(itemSuburbName);
	}
	
	@Override
	protected void resumeLastOperation() {
		//no operation
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Region and suburb are cleared even when the same item arrives again, so the screen goes
		// back to the add-region state. The header and image reload only when the item id or type
		// changed.
		boolean isContentUpdated = intentActivity(intent);
		
		clearRegion();
		setAddRegionLabel();

		if (isContentUpdated) {
			setActivityContent();
		}		

	}

	private boolean intentActivity(Intent intent) {
		boolean isUpdated = false;
        
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
            	
            	//check intent data
            	String paramItemId = extras.getString("param_item_id");
            	String paramItemType = extras.getString("param_item_type");
            	
            	// Reload happens when nothing is loaded yet or when either id or type differs. For
            	// example, the same city id and "cityId" sent twice leaves every field untouched,
            	// while a null param id with a loaded itemId still reloads, because equals(null)
            	// is false.
            	if ((itemId == null || itemType == null) 
            			|| (!itemId.equals(paramItemId) || !itemType.equals(paramItemType))) {
            		
            		itemId = paramItemId;
            		itemType = paramItemType;
            		itemName = extras.getString("param_item_name");
            		// Defaults to 0 when the extra is absent, which makes loadMainImage do the
            		// lookup again for the new item.
            		itemResourceId = extras.getInt("param_item_resource_id", 0);
            		itemRegionId = extras.getString("param_region_id");
            		itemRegionType = extras.getString("param_region_type");
            		itemRegionName = extras.getString("param_region_name");
            		itemSuburbId = extras.getString("param_suburb_id");
            		itemSuburbType = extras.getString("param_suburb_type");
            		itemSuburbName = extras.getString("param_suburb_name");
            		
            		isUpdated = true;
            	}
            }        	
        }

		return isUpdated;
	}
	
	private void initialise() {
		
		regionLayout = findViewById(R.id.regionLayout);
		suburbLayout = findViewById(R.id.suburbLayout);
		addLevelLayout = findViewById(R.id.addLevelLayout);
		
		regionTitle = (TextView) findViewById(R.id.regionTitle);
		regionNameText = (TextView) findViewById(R.id.regionNameText);
		suburbNameText = (TextView) findViewById(R.id.suburbNameText);
		addLevelText = (TextView) findViewById(R.id.addLevelText);
		imageView = (ImageView) findViewById(R.id.imageView);
		
		cityStateTitleText = (TextView) findViewById(R.id.cityStateTitleText);
		cityStateNameText = (TextView) findViewById(R.id.cityStateNameText);
		
		View closeRegionButton = findViewById(R.id.closeRegionButton);
		View closeSuburbButton = findViewById(R.id.closeSuburbButton);
		
		View editButton = findViewById(R.id.editButton);
		editButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				intentFilterEventsCitiesAndRegionsActivity();
			}
		});
		
		// Tapping the region row reopens the region list under the current item, passing the
		// current region id as the select option. When itemType is empty, actionResId stays 0.
		regionLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int actionResId = 0;
				if (!ObjectUtil.isNullOrEmpty(itemType)) {
					//sub item type based on select item
					if (itemType.equals("cityId")) {
						actionResId = R.string.GA_ACTION_EDIT_CITY_REGION_TAPPED;
					}
					else {
						actionResId = R.string.GA_ACTION_EDIT_STATE_REGION_TAPPED;
					}
				}
				
				//edit region values
				intentFilterEventsOtherAreasListActivity(itemId, itemType, itemRegionId, actionResId);
			}
		});
		
		suburbLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//edit suburb values
				int actionResId = R.string.GA_ACTION_EDIT_SUBURB_TAPPED;
				// The suburb list is opened under the chosen region, with the current suburb id as
				// the select option.
				intentFilterEventsOtherAreasListActivity(itemRegionId, itemRegionType, itemSuburbId, 
						actionResId);
			}
		});
		
		addLevelLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				intentFilterEventsOtherAreasListActivity();
			}
		});

		closeRegionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// clearRegion also clears the suburb, so the add row is reset to offer a city or
				// state region again and made visible.
				clearRegion();
				setAddRegionLabel();
			}
		});
		
		closeSuburbButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setSuburb hid the add row, and clearSuburb does not restore it, so it is shown
				// again here with the suburb label.
				clearSuburb();
				setAddSuburbLabel();
			}
		});
				
	}
	
	private void setActivityContent() {
		// A null itemType falls into the state branch.
		if (itemType != null && itemType.equals("cityId")) {
			int titleResId = R.string.label_city;
			addLevelText.setText(R.string.label_add_city_region);
			cityStateTitleText.setText(titleResId);
			cityStateNameText.setText(itemName);
		}
		else {
			int titleResId = R.string.label_state;
			addLevelText.setText(R.string.label_add_state_region);
			cityStateTitleText.setText(titleResId);
			cityStateNameText.setText(itemName);
		}
		
		loadMainImage();
	}
	
	private void loadMainImage() {
		//load image from lookup
		if (itemResourceId == 0) {
			// Only reached when no resource id came with the intent. The result is kept in
			// itemResourceId, so later calls for the same item skip the lookup.
			FilterArea filterArea = FilterArea.getType(itemId, itemType);
			itemResourceId = filterArea.getImage();
		}
		Picasso.with(this).load(itemResourceId).into(imageView);
	}
	
	private void setRegion(String regionType, String name) {
		// If either the type or the name is empty, the region is treated as unset, which hides
		// both the region and suburb rows. The add row's visibility is not changed here.
		if (ObjectUtil.isNullOrEmpty(regionType) || ObjectUtil.isNullOrEmpty(name)) {
			clearRegion();
		}
		else {
			int regionTypeResId = R.string.label_city_region;
			// Only "cityRegionId" gets the city region title, and every other non-empty type gets
			// the state region title.
			if ("cityRegionId".equals(regionType)) {
				regionTypeResId = R.string.label_city_region;
			}
			else {
				regionTypeResId = R.string.label_state_region;
			}
			regionTitle.setText(regionTypeResId);
			regionNameText.setText(name);
			
			//display region layout
			regionLayout.setVisibility(View.VISIBLE);
			
			//set add level label
			addLevelText.setText(getString(R.string.label_add_suburb));
		}
	}
	
	private void setSuburb(String name) {
		if (ObjectUtil.isNullOrEmpty(name)) {
			clearSuburb();
		}
		else {
			suburbNameText.setText(name);
			
			//display suburb layout
			suburbLayout.setVisibility(View.VISIBLE);
			// Once a suburb is shown there is no deeper level to add, so the add row is hidden.
			addLevelLayout.setVisibility(View.GONE);
		}
	}
	
	private void setAddRegionLabel() {
		//add level label based on select item
		if ("cityId".equals(itemType)) {
			addLevelText.setText(getString(R.string.label_add_city_region));
		}
		else {
			addLevelText.setText(getString(R.string.label_add_state_region));
		}
		addLevelLayout.setVisibility(View.VISIBLE);
	}
	
	private void setAddSuburbLabel() {
		//set add level label
		addLevelText.setText(getString(R.string.label_add_suburb));
		addLevelLayout.setVisibility(View.VISIBLE);
	}
	
	private void clearRegion() {
		// The suburb belongs to the region, so it is cleared first. Neither clear method touches
		// the add row, so callers follow up with setAddRegionLabel or setAddSuburbLabel.
		clearSuburb();
		
		itemRegionId = null;
		itemRegionName = null;
		itemRegionType = null;
		
		//hide region layout
		regionLayout.setVisibility(View.GONE);
	}
	
	private void clearSuburb() {
		itemSuburbId = null;
		itemSuburbName = null;
		itemSuburbType = null;
		
		//hide suburb layout
		suburbLayout.setVisibility(View.GONE);
	}

	private void setupActionBar() {
		
		// Show the Up button in the action bar.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		setTitle("Select area");
		
		//the back button image
		int resId = Resources.getSystem().getIdentifier("up", "id", "android");
		
		// The framework action bar has had no "up" view since it became a Toolbar (API 21).
		if (resId > 0 && findViewById(resId) != null) {
			// getIdentifier returns 0 when no such id exists, and the view may also be absent, so
			// the close icon is only applied when both checks pass.
			ImageView upIconView = (ImageView) findViewById(resId);
			upIconView.setImageResource(R.drawable.selector_icon_close);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.events_done, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Done sends the full selection on to the filter screen. Up, like the back key, cancels
		// with no data.
		case R.id.action_done:
			//go to events filter activity
			intentEventsFilterActivity();
			return true;
		case android.R.id.home:
			Log.d(TAG, "go back!");
			intentCloseActivity();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		
		// Only successful results from the location list request are handled, so a cancelled list
		// leaves the current selection as it was.
		if (resultCode == RESULT_OK 
				&& reqCode == AppConstants.REQUEST_CODE_LOCATION) {
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					//extract extras data
					String returnedItemId = extras.getString("param_item_id");
					String returnedItemType = extras.getString("param_item_type");
					String returnedItemName = extras.getString("param_item_name");
					
					if (returnedItemType != null) {
						// "cityRegionId" falls through to "stateRegionId" so both share one path.
						// Any other returned type, or a null one, is ignored.
						switch (returnedItemType) {
						case "cityRegionId":
							//capital city region selected
						case "stateRegionId":
							//state region selected
							
							//send google analytics data
							sendSelectEvent(returnedItemType, returnedItemName);

							//new region selected
							itemRegionId = returnedItemId;
							// setRegion only updates views, so the fields are stored here for
							// later taps and for Done. A new region always drops the previous
							// suburb.
							itemRegionType = returnedItemType;
							itemRegionName = returnedItemName;
							
							//update region label
							setRegion(returnedItemType, returnedItemName);
							
							//clear suburb
							clearSuburb();
							//set add suburb label
							setAddSuburbLabel();
							break;
						case "suburbId":
							//suburb selected
							
							//send google analytics data
							int actionResId = R.string.GA_ACTION_SUBURB_SELECTED;
							sendEvent(actionResId, returnedItemName);
							
							//new suburb selected
							itemSuburbId = returnedItemId;
							// setSuburb hides the add row because a suburb is the deepest level.
							itemSuburbType = returnedItemType;
							itemSuburbName = returnedItemName;
							
							//update suburb label
							setSuburb(returnedItemName);
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Cancel return result to Events
	 */
	@Override
	public void onBackPressed() {
		intentCloseActivity();
	}

	private void intentCloseActivity() {
		// cancel action, don't return any result codes
		
		//send google analytics data
		int actionResId = R.string.GA_ACTION_CANCEL_ADVANCED_FILTER_SELECTION;
		// The cancel is recorded before finishing, and no result data is returned.
		sendEvent(actionResId, null);
		
		setResult(RESULT_CANCELED);
		
		finish();
	}


	/**
	 * Intent to FilterEventsOtherAreasListActivity
	 */
	private void intentFilterEventsOtherAreasListActivity() {
		String targetItemId = null;
		String targetItemType = null;
		int actionResId = 0;
		
		// With a region chosen, the add row means adding a suburb, so the list opens under the
		// region. Otherwise it opens under the item to list its regions.
		if (!ObjectUtil.isNullOrEmpty(itemRegionType)) {
			//sub item type based on select region
			targetItemId = itemRegionId;
			targetItemType = itemRegionType;
			actionResId = R.string.GA_ACTION_ADD_SUBURB_TAPPED;
		}
		else {
			//sub item type based on select item
			targetItemId = itemId;
			targetItemType = itemType;
			actionResId = getActionResId(false);
		}
		
		//string options
		String stringOptions = null;
		
		// A null select option means no current choice is marked when adding.
		intentFilterEventsOtherAreasListActivity(targetItemId, targetItemType, stringOptions, 
				actionResId);
	}

	private void intentFilterEventsOtherAreasListActivity(String targetItemId, String targetItemType, 
			String stringOptions, int actionResId) {
		
		//send google analytics data
		sendEvent(actionResId, null);
		
		//intent to FilterEventsOtherAreasListActivity
		Intent intent = new Intent(this, FilterEventsOtherAreasListActivity.class);
		intent.putExtra("param_item_id", targetItemId);
		intent.putExtra("param_item_type", targetItemType);
		intent.putExtra("param_select_option", stringOptions);
		
		//for result @see onActivityResult();
		startActivityForResult(intent, AppConstants.REQUEST_CODE_LOCATION);			
	}

	/**
	 * Return result to Events activity (filter)
	 * 
	 */
	private void intentEventsFilterActivity() {
		//send google analytics data
		int actionResId = R.string.GA_ACTION_CONFIRM_FILTER_TAPPED;
		sendEvent(actionResId, null);

		// The selection is delivered by starting EventsFilterActivity with every field, even null
		// ones, rather than through setResult. This activity is not finished here.
		Intent intent = new Intent(this, EventsFilterActivity.class);
		
		//intent caller
		intent.putExtra("param_intent_type", AppConstants.REQUEST_CODE_LOCATION);
		intent.putExtra("param_is", true);
		
		//selected item data
		intent.putExtra("param_item_id", itemId);
		intent.putExtra("param_item_type", itemType);
		intent.putExtra("param_item_name", itemName);
		
		//region data
		intent.putExtra("param_region_id", itemRegionId);
		intent.putExtra("param_region_type", itemRegionType);
		intent.putExtra("param_region_name", itemRegionName);
		
		//suburb data
		intent.putExtra("param_suburb_id", itemSuburbId);
		intent.putExtra("param_suburb_type", itemSuburbType);
		intent.putExtra("param_suburb_name", itemSuburbName);
		
		startActivity(intent);
	}

	private void intentFilterEventsCitiesAndRegionsActivity() {
		
		//send google analytics data
		int actionResId = getActionResId(true);
		sendEvent(actionResId, null);
		
		// No extras are passed, so the cities and regions screen starts without the current item.
		Intent intent = new Intent(this, FilterEventsCitiesAndRegionsActivity.class);
		startActivity(intent);
	}


	private void sendSelectEvent(String returnedItemType, String returnedItemName) {
		// Callers pass a non-null type taken from the switch in onActivityResult, so equals cannot
		// throw here.
		int actionResId = returnedItemType.equals("cityRegionId") 
				? R.string.GA_ACTION_CITY_REGION_SELECTED 
				: R.string.GA_ACTION_STATE_REGION_SELECTED;
		sendEvent(actionResId, returnedItemName);
	}


	private void sendEvent(int actionResId, String label) {
		String screenName = getString(
				R.string.GA_SCREEN_EVENTS_ADVANCED_SELECT_AREA_LOCATION_FILTER);
		GAManager.getInstance().sendEvent(this, 
				R.string.GA_CATEGORY_EVENTS_FILTERING, 
				actionResId, label, screenName);
	}

	/**
	 * isEdit is true for the edit button and false for the add row. With an empty itemType this
	 * returns 0.
	 */
	private int getActionResId(boolean isEdit) {
		//determine action resource id
		int actionResId = 0;
		if (!ObjectUtil.isNullOrEmpty(itemType)) {
			if (itemType.equals("cityId")) {
				actionResId = isEdit ? R.string.GA_ACTION_EDIT_CAPITAL_CITY_TAPPED 
						: R.string.GA_ACTION_ADD_CITY_REGION_TAPPED;
			}
			else {
				//state/territory
				actionResId = isEdit ? R.string.GA_ACTION_EDIT_REGIONAL_AREA_TAPPED 
						: R.string.GA_ACTION_ADD_STATE_REGION_TAPPED;
			}
		}
		return actionResId;
	}

}
