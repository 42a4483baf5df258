/*
 * Drives a multi-select list of SimpleItem rows in which the row at defaultItemIndex acts as a
 * catch-all choice that the other rows switch on and off. Selection lives in each item's own
 * selected flag. itemClick toggles a row, keeps the default row consistent, and calls
 * notifyDataSetChanged so getView redraws the icons. When selectArray holds ids, the default row
 * means exactly that set of items; otherwise it means all or none, and selectCount tracks how many
 * other rows are on.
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
import au.com.belverex.api.data.SimpleItem;
import au.com.belverex.utils.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

public class SimpleMultiSelectAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private final List<SimpleItem> dataList;
	/**
	 * These are the ids the default row stands for; when null or empty, the adapter works in
	 * counting mode.
	 */
	private String[] selectArray = null;

	private final int defaultItemIndex;
	/**
	 * This counts the selected non-default rows in counting mode. The caller sets it, and
	 * afterwards only itemClick and resetSelection change it.
	 */
	private int selectCount;

	public SimpleMultiSelectAdapter(Context context, List<SimpleItem> dataList, String[] selectArray, int selectCount,
			int defaultItemIndex) {
		this.dataList = dataList;
		this.selectArray = selectArray;
		this.selectCount = selectCount;
		this.defaultItemIndex = defaultItemIndex;
		inflater = LayoutInflater.from(context);

		// With an id set, the default row starts selected only when the current selection matches
		// that set exactly; without one, it starts selected when selectCount is zero.
		if (defaultItemIndex > -1 && selectArray != null && selectArray.length > 0) {
			boolean isMyItemsSelected = isMyItemsSelected();
			getItem(defaultItemIndex).setSelected(isMyItemsSelected);
		} else if (defaultItemIndex != -1 && selectCount == 0) {
			getItem(defaultItemIndex).setSelected(true);
		}
	}

	@Override
	public int getCount() {
		return (dataList != null) ? dataList.size() : 0;
	}

	@Override
	public SimpleItem getItem(int position) {
		SimpleItem simpleItem = null;
		int count = getCount();

		if (position > -1 && position < count) {
			simpleItem = dataList.get(position);
		}

		return simpleItem;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.simple_select_list_item, parent, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		SimpleItem simpleItem = getItem(position);
		viewHolder.setContent(simpleItem, position);

		return convertView;
	}

	public void itemClick(int position) {
		SimpleItem simpleItem = getItem(position);

		if (simpleItem != null) {
			boolean oldState = simpleItem.isSelected();
			boolean newState = !oldState;

			simpleItem.setSelected(newState);

			// In id-set mode, turning the default on selects exactly the listed items and turning
			// it off clears the others. Any other click re-tests whether the selection still
			// matches the set.
			if (selectArray != null && selectArray.length > 0) {
				if (position == defaultItemIndex) {
					if (newState) {
						selectMyItems();
					} else {
						resetSelection(false);
					}
				} else {
					SimpleItem defaultItem = getItem(defaultItemIndex);
					if (defaultItem != null) {
						boolean isMyItemsSelected = isMyItemsSelected();
						defaultItem.setSelected(isMyItemsSelected);
					}
				}
			} else {
				if (position == defaultItemIndex) {
					// In counting mode, selecting the default clears every other row, while
					// deselecting it selects them all and sets selectCount to the total minus one.
					resetSelection((newState) ? false : true);
				} else if (defaultItemIndex > -1) {
					SimpleItem defaultItem = getItem(defaultItemIndex);
					if (defaultItem != null) {
						if (newState) {
							selectCount++;
							defaultItem.setSelected(false);
						} else {
							// For example, with two rows on, unticking both takes selectCount from
							// 2 to 0, and the default row turns back on.
							selectCount--;

							if (selectCount < 1) {
								defaultItem.setSelected(true);
							}
						}
					}
				}
			}

			notifyDataSetChanged();
		}
	}

	private void selectMyItems() {
		SimpleItem simpleItem;
		String categoryId;

		for (int itemIndex = 0; itemIndex < dataList.size(); itemIndex++) {
			if (itemIndex == defaultItemIndex) {
				continue;
			}

			simpleItem = dataList.get(itemIndex);
			categoryId = simpleItem.getId();

			boolean isItemSelected = false;

			for (int myCategoryIndex = 0; myCategoryIndex < selectArray.length; myCategoryIndex++) {
				if (categoryId.equals(selectArray[myCategoryIndex])) {
					isItemSelected = true;
					break;
				}
			}

			simpleItem.setSelected(isItemSelected);
		}
	}

	private boolean isMyItemsSelected() {
		boolean isMyItemsSelected = false;

		SimpleItem simpleItem;
		String categoryId;
		int isSelectedCount = 0;

		for (int itemIndex = 0; itemIndex < dataList.size(); itemIndex++) {
			if (itemIndex == defaultItemIndex) {
				continue;
			}

			simpleItem = dataList.get(itemIndex);
			if (!simpleItem.isSelected()) {
				continue;
			} else {
				categoryId = simpleItem.getId();
			}

			boolean isItemSelected = false;

			for (int myCategoryIndex = 0; myCategoryIndex < selectArray.length; myCategoryIndex++) {
				if (categoryId.equals(selectArray[myCategoryIndex])) {
					isItemSelected = true;
					break;
				}
			}
			// Any selected item outside the set zeroes the count and stops the loop, so the result
			// is false.
			if (!isItemSelected) {
				isSelectedCount = 0;
				break;
			} else {
				isSelectedCount++;
			}
		}

		// Example with set {a, b}: selecting a and b gives 2 and true, a alone gives 1 and false,
		// and a, b and c gives 0 and false.
		isMyItemsSelected = (isSelectedCount == selectArray.length) ? true : false;

		return isMyItemsSelected;
	}

	private void resetSelection(boolean isSelected) {
		for (int itemIndex = 0; itemIndex < dataList.size(); itemIndex++) {
			if (itemIndex == defaultItemIndex) {
				continue;
			}

			SimpleItem simpleItem = dataList.get(itemIndex);
			simpleItem.setSelected(isSelected);
		}

		// Selecting all leaves every row but the default on, hence getCount() - 1.
		selectCount = (isSelected) ? getCount() - 1 : 0;
	}

	public ArrayList<String> getSelectedIdList() {
		ArrayList<String> selectedIdList = null;

		SimpleItem selectedItem = null;

		// In counting mode, a selected default row makes the method return null without collecting
		// any ids.
		if (selectArray == null || selectArray.length == 0) {
			selectedItem = getItem(defaultItemIndex);
		}

		if (selectedItem == null || !selectedItem.isSelected()) {
			ArrayList<String> selectedIds = new ArrayList<String>();
			SimpleItem simpleItem;

			for (int index = 0; index < dataList.size(); index++) {
				simpleItem = dataList.get(index);

				if (simpleItem.isSelected()) {
					String simpleItemId = simpleItem.getId();

					// Selected items with a null or empty id are skipped, and if none remain the
					// method returns null rather than an empty list.
					if (!ObjectUtil.isNullOrEmpty(simpleItemId)) {
						selectedIds.add(simpleItem.getId());
					}
				}
			}

			if (!selectedIds.isEmpty()) {
				selectedIdList = selectedIds;
			}
		}

		return selectedIdList;
	}

	public String getSelectedName() {
		String name = null;

		for (int index = 0; index < dataList.size(); index++) {
			SimpleItem simpleItem = dataList.get(index);

			if (simpleItem.isSelected()) {
				// This returns the first selected row in list order, so only one name comes back
				// when several rows are selected.
				name = simpleItem.getName();
				break;
			}
		}

		return name;
	}

	public boolean isDefaultSelected() {
		SimpleItem defaultItem = getItem(defaultItemIndex);

		return (defaultItem != null && defaultItem.isSelected());
	}

	class ViewHolder {

		TextView labelTextView;
		ImageView tickImageView;

		ViewHolder(View view) {
			initialise(view);
		}

		private void initialise(View view) {
			tickImageView = (ImageView) view.findViewById(R.id.imageView_tick);
			labelTextView = (TextView) view.findViewById(R.id.textView_label);
		}

		private void setContent(SimpleItem item, int index) {
			String name = item.getName();
			int iconResId = getIconResId(index, item.isSelected());

			labelTextView.setText(name);
			tickImageView.setImageResource(iconResId);
		}

		private int getIconResId(int index, boolean isSelected) {

			// In counting mode, while the default row is selected, every other row shows the light
			// green icon whatever its own flag. The default row itself, and every row in id-set
			// mode, shows the green or grey circle by its own selection.
			boolean isDefaultSelected = (defaultItemIndex > -1 && defaultItemIndex != index
					&& (selectArray == null || selectArray.length == 0) && isDefaultSelected());

			return (isDefaultSelected) ? R.drawable.ic_lightgreen : (isSelected) ? R.drawable.ic_greencircle
					: R.drawable.ic_greycircle;
		}
	}
}
