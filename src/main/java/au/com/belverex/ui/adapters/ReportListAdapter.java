/*
 * Lists report reasons in which position 0 is a header row and every later position is a
 * selectable reason with an optional description. Declaring two view types keeps header and reason
 * views in separate recycling pools, so getView can rely on a reused view matching the type it is
 * binding.
 */
package au.com.belverex.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.ReportReason;
import au.com.belverex.utils.ObjectUtil;

import java.util.List;

public class ReportListAdapter extends BaseAdapter {
	
	public static class ViewHolder {
		
		public TextView titleTextView;
		public TextView infoTextView;
	}
	
	private final List<ReportReason> dataList;
	private final Context context;
	
	public ReportListAdapter(Context context, List<ReportReason> dataList) {
		this.context = context;
		this.dataList = dataList;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Type 1, which only position 0 has, is the header and cannot be clicked.
		return getItemViewType(position) != 1;
	}
	
	@Override
	public int getCount() {
		return dataList.size();
	}
	
	@Override
	public ReportReason getItem(int position) {
		return dataList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// For example, position 0 gives type 1 and position 5 gives type 0.
		return position == 0 ? 1 : 0;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		int type = getItemViewType(position);
		ViewHolder viewHolder;
		
		if (view == null) {
			
			viewHolder = new ViewHolder();
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			view = inflater.inflate(type == 1 ? R.layout.view_header : R.layout.view_report_item, parent, false);
			
			viewHolder.titleTextView = (TextView) view.findViewById(R.id.textView_title);
			// Looked up for both layouts, but only reason rows set its text.
			viewHolder.infoTextView = (TextView) view.findViewById(R.id.textView_info);
			
			view.setTag(viewHolder);
			
		} else {
			
			viewHolder = (ViewHolder) view.getTag();
		}
		
		ReportReason rr = getItem(position);
		String title = rr.getName();
				
		if (type == 1) {
			
			viewHolder.titleTextView.setText(title);
			
		} else {

			String info = rr.getDescription();
			
			// The description is hidden when null or empty, so such a row shows only its title.
			int infoVisibility = ObjectUtil.isNullOrEmpty(info) ?  View.GONE : View.VISIBLE;
			
			viewHolder.titleTextView.setText(title);
			viewHolder.infoTextView.setText(info);
			viewHolder.infoTextView.setVisibility(infoVisibility);

		}
		
		return view;
	}
}
