/*
 * Feeds an auto-complete field with suggestions that a pluggable SearchSetCreator builds for the
 * typed text. The Filter asks the creator for a list of FormattedString rows. publishResults swaps
 * that list into resultList and adds a single no-recommendations row when nothing came back.
 * getView then draws each row with the creator's current criteria highlighted, so
 * setSearchSetCreator has to be called before rows are drawn.
 */
package au.com.belverex.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.utils.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

public class StringAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

	/**
	 * getSearchSet builds the rows for a typed string, and getCriteria gives the text that getView
	 * highlights when drawing them.
	 */
	public interface SearchSetCreator<T> {

		public String getCriteria();

		public ArrayList<FormattedString> getSearchSet(String criteria);
		
		public void setAdditionalParam(T t);
	}

	private final Context context;
	private final int textViewResourceId;
	private ArrayList<FormattedString> resultList;
	private SearchSetCreator searchSetCreator;
	/**
	 * A single span object is reused for every highlighted row.
	 */
	private ForegroundColorSpan selectedTextColor;
	private Filter filter;

	public StringAutoCompleteAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context = context;
		this.textViewResourceId = textViewResourceId;

		initialiseAdapter();
	}

	private void initialiseAdapter() {
		Resources resources = context.getResources();

		int selectedTextColorId = resources.getColor(R.color.main_green);
		selectedTextColor = new ForegroundColorSpan(selectedTextColorId);

		filter = new Filter() {

			@Override
			protected Filter.FilterResults performFiltering(CharSequence constraint) {
				// Under Android's Filter, this runs on a worker thread and publishResults runs on
				// the UI thread, so resultList is only replaced on the UI thread.
				Filter.FilterResults filterResults = new Filter.FilterResults();

				// Without a creator, or with a null constraint, the results stay empty, and
				// publishResults turns that into the placeholder row.
				if (searchSetCreator != null && constraint != null) {
					List<FormattedString> searchSet = searchSetCreator.getSearchSet(constraint.toString());
					int searchSetCount = (searchSet == null) ? 0 : searchSet.size();

					filterResults.values = searchSet;
					filterResults.count = searchSetCount;
				}

				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
				if (results.values != null) {
					resultList = (ArrayList<FormattedString>) results.values;
				} else {
					resultList = new ArrayList<FormattedString>();
				}

				// The placeholder keeps the dropdown showing a message instead of an empty list.
				// It is not a header, so isEnabled decides whether it can be clicked from its data
				// id.
				if (resultList.isEmpty()) {
					String message = context.getString(R.string.label_no_recommendations_found);
					FormattedString formattedString = new FormattedString();
					formattedString.setData(new ExpandableListData(message, false));
					formattedString.setHeader(false);
					resultList.add(formattedString);
				}

				notifyDataSetChanged();
			}
		};
	}

	public void setSearchSetCreator(SearchSetCreator searchSetCreator) {
		this.searchSetCreator = searchSetCreator;
	}

	@Override
	public int getCount() {
		return (resultList != null) ? resultList.size() : 0;
	}

	@Override
	public String getItem(int index) {
		String text = null;

		if (resultList != null && index < resultList.size()) {
			FormattedString formattedString = getItemData(index);
			if (formattedString != null) {
				ExpandableListData listData = formattedString.getData();
				// The field receives the row's display name as the chosen text.
				text = listData.getName();
			}
		}

		return text;
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	@Override
	public boolean isEnabled(int position) {
		boolean isEnabled = false;

		FormattedString formattedString = getItemData(position);
		if (formattedString != null) {
			// Headers are never clickable, and neither is a row whose data id is null or empty. A
			// non-header row with no data stays enabled.
			isEnabled = !formattedString.isHeader();
			if (isEnabled) {
				ExpandableListData listData = formattedString.getData();
				if (listData != null) {
					isEnabled = !ObjectUtil.isNullOrEmpty(listData.getId());
				}
			}
		}

		return isEnabled;
	}

	public FormattedString getItemData(int index) {
		FormattedString formattedString = null;

		if (resultList != null && index < resultList.size()) {
			formattedString = resultList.get(index);
		}

		return formattedString;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = (convertView == null) ? getCustomView(parent) : convertView;

		TextView textView = (TextView) view.findViewById(R.id.textView_text);

		FormattedString formattedString = getItemData(position);
		String text = formattedString.getData().getName();
		boolean isHeader = formattedString.isHeader();
		String lowerCase = text.toLowerCase();

		// Matching ignores case and highlights only the first occurrence. For example, text
		// Melbourne with criteria bour gives index 3, so characters 3 up to 7 get the colour and
		// the underline.
		int indexFound = lowerCase.indexOf(searchSetCreator.getCriteria().toLowerCase());

		SpannableStringBuilder spannableString = new SpannableStringBuilder(text);
		if (indexFound != -1) {
			spannableString.setSpan(selectedTextColor, indexFound,
					indexFound + searchSetCreator.getCriteria().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			spannableString.setSpan(new UnderlineSpan(), indexFound, indexFound + searchSetCreator.getCriteria().length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}

		textView.setText(spannableString);

		Resources resources = context.getResources();
		ColorStateList textColor;
		// Non-header rows are set to white explicitly so a recycled header row does not keep its
		// background.
		int backgroundColor = Color.WHITE;

		if (isHeader) {
			textColor = resources.getColorStateList(R.color.notification_text);
			backgroundColor = resources.getColor(R.color.event_background);
		} else {
			textColor = resources.getColorStateList(R.color.selector_text_black);
		}

		textView.setTextColor(textColor);
		textView.setBackgroundColor(backgroundColor);

		return view;
	}

	private View getCustomView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(textViewResourceId, parent, false);
	}
}
