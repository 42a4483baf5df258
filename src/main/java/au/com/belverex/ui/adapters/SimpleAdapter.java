/*
 * Shows a fixed string array as list rows and marks one row, chosen when the adapter is built,
 * with a green tick. getView inflates or reuses a row, keeps its views in a ViewHolder stored as
 * the row's tag, and fills it from getItem and isSelect.
 */
package au.com.belverex.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.R;

public class SimpleAdapter extends BaseAdapter {

	private final LayoutInflater layoutInflater;
	/**
	 * May be null, in which case getCount reports zero rows.
	 */
	private String[] array;
	private int selectedIndex;

	public SimpleAdapter(LayoutInflater layoutInflater, String[] array, int selectedIndex) {
		this.layoutInflater = layoutInflater;
		this.array = array;
		this.selectedIndex = selectedIndex;
	}

	@Override
	public int getCount() {
		return (array != null) ? array.length : 0;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id of -1, so ids cannot tell rows apart.
		return -1;
	}

	@Override
	public String getItem(int position) {
		String item = null;

		// A position at or beyond the array length gives null instead of throwing.
		if (array != null && position < array.length) {
			item = array[position];
		}

		return item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.simple_list_item, parent, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.setView(getItem(position), isSelect(position));

		return convertView;
	}

	private boolean isSelect(int index) {
		return selectedIndex == index;
	}

	private class ViewHolder {

		TextView titleTextView;
		ImageView tickImageView;

		private ViewHolder(View view) {
			initialise(view);
		}

		private void initialise(View view) {
			titleTextView = (TextView) view.findViewById(R.id.textView_title);
			tickImageView = (ImageView) view.findViewById(R.id.imageView_indicator);
		}

		private void setView(String title, boolean isSelected) {
			// Resource id 0 clears the image, so a recycled row that once showed the tick loses
			// it.
			int rightIconId = (isSelected) ? R.drawable.ic_tick_green_normal : 0;

			titleTextView.setText(title);
			tickImageView.setImageResource(rightIconId);
		}
	}
}
