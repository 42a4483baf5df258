/*
 * Shows a list of named items, each with a toggle icon, and tracks the chosen items in
 * selectedItems, a list kept apart from items. Tapping a row flips that item's membership, swaps
 * its icon and tells the optional OnSelectedListener the position. getView redraws the icon from
 * selectedItems on every bind, so recycled rows show the right state.
 */
package au.com.belverex.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.belverex.R;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectAdapter extends ArrayAdapter<ListItemData>{
	
	private final ArrayList<ListItemData> items;
	private final LayoutInflater mInflater;
	/**
	 * Holds the item objects themselves; contains and remove compare with equals, so equal items
	 * share one selection state.
	 */
	private final List<ListItemData> selectedItems;
	private OnSelectedListener onSelectedListener;
	
	public interface OnSelectedListener {
		public void itemSelected(int position);
		public void itemDeselected(int position);
	}

	public MultiSelectAdapter(Activity context, ArrayList<ListItemData> items) {
		super(context.getApplicationContext(), R.layout.multiselect_list_item, items);
		this.items = items;
		mInflater = LayoutInflater.from(context);
		selectedItems = new ArrayList<ListItemData>();
	}

	private class ViewHolder {
		RelativeLayout layout;
		TextView text1;
		TextView textPosition;
		ImageView imageSelect;
	}

	public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
		this.onSelectedListener = onSelectedListener;
	}
	
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ListItemData getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions and change meaning if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			final boolean  attachToRoot = false;
			convertView = mInflater.inflate(R.layout.multiselect_list_item, parent, attachToRoot);
			holder = new ViewHolder();
			holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
			holder.textPosition = (TextView) convertView.findViewById(R.id.position);
			holder.imageSelect = (ImageView) convertView.findViewById(R.id.imageSelect);
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.layoutContact);
			// The listener is attached once per inflated view and cannot capture a position; it
			// reads the position text this row was last bound with, for example "3", and looks up
			// items.get(3).
			holder.layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					TextView tv = (TextView) view.findViewById(R.id.position);
					
					int indexInAllContacts = Integer.valueOf(tv.getText().toString());
					ImageView imageView = (ImageView) view.findViewById(R.id.imageSelect);
					
					//If it is selected
					if(selectedItems.contains(items.get(indexInAllContacts))) {
						selectedItems.remove(items.get(indexInAllContacts));
						// The icon on the tapped row is changed directly, so no adapter refresh is
						// needed; the listener is told only after selectedItems has changed.
						imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_cross));
						if(onSelectedListener!=null)
							onSelectedListener.itemDeselected(indexInAllContacts);
					}
					else {
						selectedItems.add(items.get(indexInAllContacts));
						imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_contactadded));
						if(onSelectedListener!=null)
							onSelectedListener.itemSelected(indexInAllContacts);
					}
					
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Recomputed on every bind because a recycled view may still show the icon of the row it
		// last displayed.
		if(selectedItems.contains(items.get(position)))
			holder.imageSelect.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_contactadded));
		else
			holder.imageSelect.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_cross));
		
		holder.text1.setText(items.get(position).getName());
		holder.textPosition.setText(position+"");
		
		return convertView;
	}
}
