/*
 * Shows personal interests as fixed-size tiles: an icon in a bordered frame with a label, with a
 * dark orange border when checked and a gray one otherwise. The size and height passed to the
 * constructor are applied once per inflated view by the ViewHolder. The checked state lives on the
 * PersonalInterestItem objects. onItemClick flips that state and redraws the border of the clicked
 * view, which must be a row made by getView because its tag holds the ViewHolder.
 */
package au.com.belverex.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.account.PersonalInterestItem;
import au.com.belverex.utils.ViewUtil;

import java.util.List;

public class PersonalInterestAdapter extends BaseAdapter {
	
	private final LayoutInflater layoutInflater;
	private final Context context;
	private List<PersonalInterestItem> dataList;
	/**
	 * Sets the tile width, the icon frame's width and height, the label width and the icon load
	 * size; height is used only for the tile height.
	 */
	private int size;
	private int height;
	
	public PersonalInterestAdapter(Context context, List<PersonalInterestItem> dataList, int size, int height) {
		this.context = context;
		this.dataList = dataList;
		this.size = size;
		this.height = height;
		this.layoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty rather than failing.
		return dataList != null ? dataList.size() : 0;
	}
	
	@Override
	public PersonalInterestItem getItem(int position) {
		return dataList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell items apart.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final PersonalInterestItem personalInterestItem = getItem(position);
		
		ViewHolder viewHolder = null;
		
		if (convertView == null) {
			
			convertView = layoutInflater.inflate(R.layout.list_item_carousel_account_interest, parent, false);
			
			viewHolder = new ViewHolder(convertView);
			
			convertView.setTag(viewHolder);
			
		} else {
			
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Label, icon and border are all rebound on each call, so a recycled tile does not keep
		// the previous interest.
		viewHolder.setData(context, personalInterestItem.getLabelResId(), personalInterestItem.getIconResId(), personalInterestItem.isChecked());

		return convertView;
	}
	
	public void onItemClick(View view, int position) {
		final PersonalInterestItem personalInterestItem = getItem(position);
		// The item itself is changed, so the next getView for this position draws the same state
		// even after recycling.
		boolean checked = !personalInterestItem.isChecked();
		personalInterestItem.setChecked(checked);
		
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		viewHolder.setIconFrameLayoutBackground(checked);
	}
	
	class ViewHolder {
		
		private View linearLayoutParent;
		private View iconFrameLayout;
		private ImageView iconImageView;
		private TextView labelTextView;
		
		ViewHolder(View view) {
			initialise(view);
		}
		
		private void initialise(View view) {
			
			linearLayoutParent = view.findViewById(R.id.linearLayout_parent);
			iconFrameLayout = view.findViewById(R.id.frameLayout_icon);
			iconImageView = (ImageView) view.findViewById(R.id.imageView_icon);
			labelTextView = (TextView) view.findViewById(R.id.textView_label);

			initialiseParentDimensions();
			initialiseIconDimensions();
			initialiseLabelDimensions();
		}
		
		public void setData(Context context, int labelResId, int iconResId, boolean checked) {

			labelTextView.setText(labelResId);
			loadImage(context, iconResId);
			setIconFrameLayoutBackground(checked);
		}
		
		/**
		 * For example, size 120 and height 160 give a 120 by 160 tile, a 120 by 120 icon frame and
		 * a label 120 wide.
		 */
		private void initialiseParentDimensions() {
			
			ViewGroup.LayoutParams layoutParams = linearLayoutParent.getLayoutParams();
			layoutParams.width = size;
			layoutParams.height = height;
			linearLayoutParent.setLayoutParams(layoutParams);
		}
		
		
		
		private void initialiseIconDimensions() {
			
			ViewGroup.LayoutParams layoutParams = iconFrameLayout.getLayoutParams();
			layoutParams.width = size;
			layoutParams.height = size;
			iconFrameLayout.setLayoutParams(layoutParams);
		}
		
		private void initialiseLabelDimensions() {

			ViewGroup.LayoutParams layoutParams = labelTextView.getLayoutParams();
			layoutParams.width = size;
			labelTextView.setLayoutParams(layoutParams);
		}
		
		private void loadImage(Context context, int iconResId) {
			
			// Resource ids are positive, so 0 or less means no icon, and the image is cleared
			// rather than left from a recycled tile.
			if (iconResId > 0) {
				
				ViewUtil.getInstance().loadImageCenterInside(context, iconImageView, iconResId, size, size);
				
			} else {

				iconImageView.setImageDrawable(null);
			}
		}
		
		/**
		 * setBackgroundResource can replace a view's padding with the drawable's own padding, so
		 * the four paddings are read first and set back afterwards.
		 */
		private void setIconFrameLayoutBackground(boolean checked) {
			
			int paddingLeft = iconFrameLayout.getPaddingLeft();
			int paddingTop = iconFrameLayout.getPaddingTop();
			int paddingRight = iconFrameLayout.getPaddingRight();
			int paddingBottom = iconFrameLayout.getPaddingBottom();
			
			int backgroundResId = checked ? R.drawable.shape_button_border_orange_dark : R.drawable.shape_button_border_gray;
			iconFrameLayout.setBackgroundResource(backgroundResId);
			
			iconFrameLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}
	}
}
