/*
 * Spinner adapter for a list of strings, with an optional icon for each item and a tick on the
 * chosen item in the drop-down. getView builds the closed spinner face from spinner_top_item with
 * topIcons and textColor. getDropDownView builds each popup row from radio_dropdown_list_item with
 * rowIcons, and ticks and whitens the row whose index equals selectedPosition. Callers must call
 * setSelectedPosition when the choice changes, since nothing else here updates it.
 */
package au.com.belverex.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.R;

import java.util.ArrayList;

public class DropdownRadioAdapter extends ArrayAdapter<String> {

	private final Context context;
	private final ArrayList<String> objects;
	/**
	 * Starts at -1, so no row is ticked until setSelectedPosition is called.
	 */
	private int selectedPosition;
	private int textColor;
	private ArrayList<Integer> topIcons;
	private ArrayList<Integer> rowIcons;

	/**
	 * Each icon list may be null or empty to hide icons; otherwise it is indexed by item position,
	 * so it needs an entry for every item.
	 */
	public DropdownRadioAdapter(Context context, ArrayList<String> objects, ArrayList<Integer> topIcons, ArrayList<Integer> rowIcons) {
		super(context, R.layout.radio_dropdown_list_item, objects);
		this.context = context;
		this.objects = objects;
		this.selectedPosition = -1;
		this.topIcons = topIcons;
		this.rowIcons = rowIcons;
		this.textColor = android.graphics.Color.WHITE;
	}

	// It gets a View that displays in the drop down popup the data
	// at the specified position in the data set.
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored, so a row that loses
		// the selection never keeps an old tick.
		View v = getCustomView(parent);
		TextView text = (TextView) v.findViewById(android.R.id.text1);
		text.setText(objects.get(position));
		Drawable tick = null;
		if (selectedPosition == position) {
			tick = context.getResources().getDrawable(R.drawable.ef_tick);
			text.setTextColor(context.getResources().getColor(R.color.white));
		} else
			text.setTextColor(context.getResources().getColor(R.color.unselected_radio_text));

		v.setBackgroundColor(getContext().getResources().getColor(R.color.spinner_bgr_dark));

		final int iconW = context.getResources().getDimensionPixelSize(R.dimen.radio_button_width);
		final int iconH = context.getResources().getDimensionPixelSize(R.dimen.radio_button_height);
		if (tick != null) {
			// The tick needs explicit bounds because setCompoundDrawables draws nothing for a
			// drawable without bounds; the padding of 36 is in pixels.
			tick.setBounds(0, 0, iconW, iconH);
			text.setCompoundDrawables(null, null, tick, null);
			text.setCompoundDrawablePadding(36);
		}
		
		ImageView image = (ImageView) v.findViewById(R.id.documentImage);
		if (rowIcons != null && !rowIcons.isEmpty()) {
			// A resource id of zero or less hides the icon for that row.
			if (rowIcons.get(position) > 0) {
				image.setImageResource(rowIcons.get(position));
				image.setVisibility(View.VISIBLE);
			} else {
				image.setVisibility(View.GONE);
			}
		} else {
			image.setVisibility(View.GONE);
		}
		
		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// It gets the View shown in the spinner itself for the data
		// at the specified position in the data set.
		View v = getCustomTopView(parent);
		TextView text = (TextView) v.findViewById(R.id.rowItemText);
		text.setText(objects.get(position));
		text.setTextColor(textColor);
		ImageView image = (ImageView) v.findViewById(R.id.documentImage);
		if (topIcons != null && !topIcons.isEmpty()) {
			if (topIcons.get(position) > 0) {
				image.setImageResource(topIcons.get(position));
				image.setVisibility(View.VISIBLE);
			} else {
				image.setVisibility(View.GONE);
			}
		} else {
			image.setVisibility(View.GONE);
		}
		return v;
	}

	private View getCustomView(ViewGroup parent) {

		LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		View row = inflater.inflate(R.layout.radio_dropdown_list_item, parent, false);

		return row;
	}

	private View getCustomTopView(ViewGroup parent) {
		LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		View topRow = inflater.inflate(R.layout.spinner_top_item, parent, false);
		return topRow;
	}

	/**
	 * Use this method when the selected item gets changed
	 */
	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}
	
	/**
	 * Affects only the closed spinner face and takes effect the next time getView runs.
	 */
	public void setTextColor(int color) {
		textColor  = color;
	}
	
	public ArrayList<String> getObjects() {
		return objects;
	}
	
}
