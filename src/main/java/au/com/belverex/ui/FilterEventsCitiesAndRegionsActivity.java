/*
 * Shows two swipeable pagers of image cards, one built from FilterArea.getCities() and one from
 * FilterArea.getStates(), so the user can pick an area to filter events by. initialise measures
 * the padding and one card size a single time and hands the same values to both pagers, so their
 * cards match. Each pager gets its own CustomPagerAdapter with a click callback that carries a
 * different analytics action. A tap logs that action, opens FilterEventsSelectOtherAreaActivity
 * with the area's details and finishes this screen. Back and the action bar home button both log a
 * cancel event and finish.
 */
package au.com.belverex.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.type.FilterArea;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.UserInterfaceUtil;

public class FilterEventsCitiesAndRegionsActivity extends GABaseActivity {

	private static final String		TAG						= "ChooseCitiesAndRegions";

	/**
	 * Both pagers are assigned in initialise during onCreate, and onDestroy dereferences them, so
	 * they must be set before the activity can be destroyed.
	 */
	private ViewPager				mCitiesPager, mRegionsPager;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_events_cities_regions);
		setupActionBar();
		// Must follow setContentView, because initialise looks up both pagers in that layout.
		initialise();
	}

	@Override
	public void onDestroy() {
		mCitiesPager.removeAllViews();
		mRegionsPager.removeAllViews();
		super.onDestroy();
	}

	@Override
	protected void resumeLastOperation() { }

	@Override
	public void onBackPressed() {
		// Back is handled the same way as the home button: the cancel event is logged and the
		// screen finishes.
		intentCloseActivity();
	}

	private void initialise() {
		final Resources resources = getResources();
		final int horizontalPadding = getHorizontalPaddingInPixel(resources);
		final int verticalPadding = getVerticalPaddingInPixel(resources);
		final int pageMargin = getPageMarginInPixel(resources);
		final WindowManager windowManager = getWindowManager();
		// The card width already takes the horizontal padding into account. The height is derived
		// only from that width, so every card in both pagers has one shared size.
		final int viewWidth = UserInterfaceUtil.getWidth(windowManager, horizontalPadding, true);
		final int viewHeight = UserInterfaceUtil.getHeightBySixteenRation(viewWidth);
		initialiseCity(horizontalPadding, verticalPadding, pageMargin, viewWidth, viewHeight);
		initialiseRegion(horizontalPadding, verticalPadding, pageMargin, viewWidth, viewHeight);
	}

	private int getHorizontalPaddingInPixel(Resources resources) {
		return resources.getDimensionPixelSize(R.dimen.padding_default_large);
	}

	private int getVerticalPaddingInPixel(Resources resources) {
		return resources.getDimensionPixelSize(R.dimen.padding_default_small);
	}

	private int getPageMarginInPixel(Resources resources) {
		return resources.getDimensionPixelSize(R.dimen.padding_default);
	}

	private void initialiseCity(final int horizontalPadding, final int verticalPadding, final int pageMargin,
			final int viewWidth, final int viewHeight) {
		final String labelFormat = getString(R.string.label_format_city);
		final FilterArea[] array = FilterArea.getCities();
		mCitiesPager = ((ViewPager)findViewById(R.id.citiesPager));
		// With a limit of 1, only the current page and one neighbour on each side stay
		// instantiated. The adapter therefore creates at most three cards at a time.
		mCitiesPager.setOffscreenPageLimit(1);
		mCitiesPager.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		mCitiesPager.setPageMargin(pageMargin);
		// Pages sit inside the padding and are separated by pageMargin pixels, with nothing drawn
		// in the gap.
		mCitiesPager.setPageMarginDrawable(null);

		// The callback fixes the analytics action for this pager. The regions pager is built the
		// same way and differs only in its data, label format and action.
		final CustomPagerAdapter adapter = new CustomPagerAdapter(this, array, labelFormat, viewWidth, viewHeight,
				new IOnItemClickListener() {
					@Override
					public void onClick(FilterArea filterArea) {
						intentFilterEventsSelectOtherAreaActivity(R.string.GA_ACTION_CAPITAL_CITY_SELECTED, filterArea);
					}
				});
		mCitiesPager.setAdapter(adapter);
	}

	private void initialiseRegion(final int horizontalPadding, final int verticalPadding, final int pageMargin,
			final int viewWidth, final int viewHeight) {
		final String labelFormat = getString(R.string.label_format_regional);
		// The regional pager is filled from the state list.
		final FilterArea[] array = FilterArea.getStates();
		mRegionsPager = ((ViewPager)findViewById(R.id.regionsPager));
		mRegionsPager.setOffscreenPageLimit(1);
		mRegionsPager.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		mRegionsPager.setPageMargin(pageMargin);
		mRegionsPager.setPageMarginDrawable(null);

		final CustomPagerAdapter adapter = new CustomPagerAdapter(this, array, labelFormat, viewWidth, viewHeight,
				new IOnItemClickListener() {
					@Override
					public void onClick(FilterArea filterArea) {
						intentFilterEventsSelectOtherAreaActivity(R.string.GA_ACTION_REGIONAL_AREA_SELECTED, filterArea);
					}
				});
		mRegionsPager.setAdapter(adapter);
	}

	private void setupActionBar() {
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setTitle("Select area");

		// close icon
		final int id = android.content.res.Resources.getSystem().getIdentifier("up", "id", "android");
		// The framework action bar has had no "up" view since it became a Toolbar (API 21).
		if (0 < id && findViewById(id) != null) {
			// getIdentifier returns 0 when the id is unknown, and findViewById may find nothing.
			// Either case skips swapping the icon.
			final ImageView up = (ImageView)findViewById(id);
			up.setImageResource(R.drawable.selector_icon_close);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int menuId = item.getItemId();
		if (menuId == android.R.id.home) {
			Log.d(TAG, "go back!");
			intentCloseActivity();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Lets each adapter report a tapped area without knowing which analytics action the activity
	 * logs for it.
	 */
	public interface IOnItemClickListener {
		void onClick(FilterArea filterArea);
	}

	/**
	 * Hands the area's id, name, type and image to the next screen. Only the selected action is
	 * logged; the screen finishes without recording the cancel event.
	 */
	private void intentFilterEventsSelectOtherAreaActivity(int actionId, FilterArea filterArea) {
		final String itemId = filterArea.getId();
		final String itemName = filterArea.getName();
		final String itemType = filterArea.getType();
		final int resourceId = filterArea.getImage();
		sendEvent(actionId, itemName);
		final Intent intent = new Intent(this, FilterEventsSelectOtherAreaActivity.class);
		intent.putExtra("param_item_type", itemType);
		intent.putExtra("param_item_name", itemName);
		intent.putExtra("param_item_id", itemId);
		intent.putExtra("param_item_resource_id", resourceId);
		startActivity(intent);
		finish();
	}

	private void intentCloseActivity() {
		// A cancel carries no item label, so null is passed as the label.
		sendEvent(R.string.GA_ACTION_CANCEL_ADVANCED_FILTER_SELECTION, null);
		finish();
	}

	private void sendEvent(int actionId, String item) {
		// Every event from this screen shares one category and one screen name. Only the action
		// and the item label vary.
		final String screenName = getString(R.string.GA_SCREEN_EVENTS_ADVANCED_LOCATION_FILTER);
		GAManager.getInstance().sendEvent(this, R.string.GA_CATEGORY_EVENTS_FILTERING, actionId, item, screenName);
	}

	/**
	 * Builds one card view per FilterArea on demand. The view itself is returned as the page key.
	 */
	class CustomPagerAdapter extends PagerAdapter {

		private final Context				context;
		private final FilterArea[]			dataArray;
		private final String				labelFormat;
		private final int					viewWidth;
		private final int					viewHeight;
		private final IOnItemClickListener	onItemClickListener;

		public CustomPagerAdapter(Context context, FilterArea[] dataArray, String labelFormat, int viewWidth,
				int viewHeight, IOnItemClickListener onItemClickListener) {
			this.context = context;
			this.dataArray = dataArray;
			this.labelFormat = labelFormat;
			this.viewWidth = viewWidth;
			this.viewHeight = viewHeight;
			this.onItemClickListener = onItemClickListener;
		}

		@Override
		public Object instantiateItem(ViewGroup viewGroup, int position) {
			final LayoutInflater layoutInflater = LayoutInflater.from(context);
			final FilterArea item = dataArray[position];
			// The view is inflated unattached and then added explicitly, because ViewPager expects
			// instantiateItem to add the page to the container and return its key.
			final View layout = layoutInflater.inflate(R.layout.cities_regions_layout, viewGroup, false);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Each card's listener captures its own FilterArea, so a tap reports the area
					// at the position the card was built for.
					onItemClickListener.onClick(item);
				}
			});
			final ViewGroup frameLayout = (ViewGroup)layout.findViewById(R.id.frameLayout_main);
			final ImageView imageView = (ImageView)layout.findViewById(R.id.imageView);
			final TextView itemName = (TextView)layout.findViewById(R.id.itemName);
			final ViewGroup.LayoutParams frameLayoutParams = frameLayout.getLayoutParams();
			// Overrides the layout's frame size with the precomputed card size.
			frameLayoutParams.width = viewWidth;
			frameLayoutParams.height = viewHeight;
			frameLayout.setLayoutParams(frameLayoutParams);
			imageView.setImageResource(item.getImage());
			// The area name fills the activity's label format, which is the city format or the
			// regional format depending on the pager.
			itemName.setText(String.format(labelFormat, item.getName()));
			viewGroup.addView(layout);
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup viewGroup, int position, Object item) {
			// Works because instantiateItem returned the view itself as the key.
			viewGroup.removeView((View)item);
		}

		@Override
		public int getCount() {
			// An empty array gives zero pages.
			return dataArray.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object item) {
			// A plain identity check is enough because the key and the page view are the same
			// object.
			return view == item;
		}
	}
}
