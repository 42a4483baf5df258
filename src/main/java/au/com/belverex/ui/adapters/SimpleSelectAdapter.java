/*
 * Lists SimpleItem rows with a label, and a green tick on those whose selected flag is set; the
 * adapter only displays that state and never changes it. getView reuses rows through a ViewHolder
 * tag and hands each item to setContent, which sets the label and the tick.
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

import java.util.List;

public class SimpleSelectAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private final List<SimpleItem> dataList;

	public SimpleSelectAdapter(Context context, List<SimpleItem> dataList) {
		this.dataList = dataList;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list gives zero rows.
		return (dataList != null) ? dataList.size() : 0;
	}

	@Override
	public SimpleItem getItem(int position) {
		SimpleItem simpleItem = null;
		int count = getCount();

		// A position out of range, negative included, gives null.
		if (position > -1 && position < count) {
			simpleItem = dataList.get(position);
		}

		return simpleItem;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change if the list is reordered.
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
		viewHolder.setContent(simpleItem);

		return convertView;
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

		private void setContent(SimpleItem item) {
			String name = item.getName();
			setIconResId(item.isSelected());

			labelTextView.setText(name);
		}

		private void setIconResId(boolean isSelected) {
			if (isSelected) {
				tickImageView.setImageResource(R.drawable.ic_tick_green_normal);
			} else {
				// Clearing the drawable matters on recycled rows, which may still show a tick from
				// an earlier item.
				tickImageView.setImageDrawable(null);
			}
		}
	}
}
