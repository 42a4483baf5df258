/*
 * Shows a list of SimpleItem objects where row 0 is always a disabled header with only the item's
 * name, and every later row shows a name plus an optional description. getItemViewType splits the
 * two kinds of row, and getView picks the layout and the fill logic by that type, caching the text
 * views in a ViewHolder tag on each row.
 */
package au.com.belverex.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.SimpleItem;
import au.com.belverex.utils.ObjectUtil;

import java.util.List;

public class SimpleListAdapter extends BaseAdapter {

	private final Context context;
	private final List<SimpleItem> dataList;

	public SimpleListAdapter(Context context, List<SimpleItem> dataList) {
		this.context = context;
		this.dataList = dataList;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only the header, which is view type 1 at position 0, is unclickable.
		return getItemViewType(position) != 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each row, which the header relies on.
		return false;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public SimpleItem getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public int getViewTypeCount() {
		// Two types stop the list from handing a recycled header row to an item position or the
		// reverse, since the two layouts differ.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return (position == 0) ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView;
		ViewHolder viewHolder;

		int viewType = getItemViewType(position);

		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			rowView = inflater.inflate((viewType == 1) ? R.layout.view_header : R.layout.view_report_item, parent, false);
			viewHolder.titleTextView = (TextView) rowView.findViewById(R.id.textView_title);
			// The header branch below uses only titleTextView, so infoTextView is read only on
			// item rows.
			viewHolder.infoTextView = (TextView) rowView.findViewById(R.id.textView_info);

			rowView.setTag(viewHolder);
		} else {
			rowView = convertView;
			viewHolder = (ViewHolder) rowView.getTag();
		}

		SimpleItem simpleItem = getItem(position);
		String title = simpleItem.getName();

		if (viewType == 1) {
			viewHolder.titleTextView.setText(title);
		} else {
			String infoText = simpleItem.getDescription();
			// A null or empty description hides the info line with GONE, so the row keeps no blank
			// space for it.
			int textViewVisibility = ObjectUtil.isNullOrEmpty(infoText) ? View.GONE : View.VISIBLE;

			viewHolder.titleTextView.setText(title);
			viewHolder.infoTextView.setText(infoText);
			viewHolder.infoTextView.setVisibility(textViewVisibility);
		}

		return rowView;
	}

	public static class ViewHolder {

		public TextView titleTextView;
		public TextView infoTextView;
	}
}
