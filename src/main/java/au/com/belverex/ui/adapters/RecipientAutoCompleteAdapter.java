package au.com.belverex.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import au.com.belverex.api.data.GetPossibleMessageRecipientsData;
import au.com.belverex.api.handlers.InboxHandler;

import com.crashlytics.android.Crashlytics;

/**
 * Supplies names to an autocomplete field by asking InboxHandler for possible message recipients
 * that match the typed text. performFiltering fetches on the filter's worker thread and keeps the
 * full result in recipients. publishResults installs the name array on the UI thread and hands
 * recipients to the listener, which so sees the data behind the names shown.
 */
public class RecipientAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
	
	private final Context context;
	private String[] resultList;
	private GetPossibleMessageRecipientsData recipients;
	private OnAutocompleteListener onAutocompleteListener;
	
	public interface OnAutocompleteListener {
		public void autocompleteStarted();
		public void autocompleteFinished(GetPossibleMessageRecipientsData recipients);
	}

	public RecipientAutoCompleteAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context = context;
	}
	
	public void setOnAutocompleteListener(OnAutocompleteListener onAutocompleteListener) {
		this.onAutocompleteListener = onAutocompleteListener;
	}

	@Override
	public int getCount() {
		return resultList.length;
	}

	@Override
	public String getItem(int index) {
		return resultList[index];
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				if (constraint != null) {
					
					if(onAutocompleteListener!=null){
						onAutocompleteListener.autocompleteStarted();
					}
					
					try {
						// Retrieve the autocomplete results.
						recipients = InboxHandler.getPossibleRecipients(context, constraint.toString());
						
						String[] names = recipients.getItemNames();
						
						filterResults.values = names;
						filterResults.count = names.length;
						
					} catch (Exception e) {
						e.printStackTrace();
						
						Crashlytics.logException(e);
						
					}
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results != null && results.values != null)
					resultList = (String[]) results.values;
				// A count of 0, from a failure, a null constraint or no matching names,
				// invalidates the list; any other count refreshes it.
				if (results != null && results.count > 0)
					notifyDataSetChanged();
				 else
					notifyDataSetInvalidated();
				
				if(onAutocompleteListener!=null){
					onAutocompleteListener.autocompleteFinished(recipients);
				}
			}
		};
		return filter;
	}
}
