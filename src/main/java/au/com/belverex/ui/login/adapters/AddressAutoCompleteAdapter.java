/*
 * Supplies address suggestions to an autocomplete view by running a lookup for the typed text on
 * the filter's worker thread and publishing display strings as the adapter's items.
 * performFiltering notifies the optional listener that a lookup started and fetches through
 * LookupAddressHandler. publishResults then replaces resultList, notifies the view and hands the
 * raw lookup data to autocompleteFinished. getCount and getItem read resultList rather than the
 * ArrayAdapter's own storage.
 */
package au.com.belverex.ui.login.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import au.com.belverex.api.data.LookupAddressData;
import au.com.belverex.api.handlers.LookupAddressHandler;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

public class AddressAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    private final Context context;
    private ArrayList<String> resultList = null;

    public AddressAutoCompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
    }

    private OnAutocompleteListener onAutocompleteListener;

    public void setOnAutocompleteListener(OnAutocompleteListener listener) {
        onAutocompleteListener = listener;
    }

    @Override
    public int getCount() {
        // Zero before the first lookup and after a failed one, since resultList is null in both
        // cases.
        return (resultList != null) ? resultList.size() : 0;
    }

    @Override
    public String getItem(int index) {
        return resultList.get(index);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    if (null != onAutocompleteListener) {
                        onAutocompleteListener.autocompleteStarted();
                    }
                    try {
                        // An exception is logged to Crashlytics and leaves values null, which
                        // publishResults treats the same as no results.
                        filterResults.values = LookupAddressHandler.getLookupAddress(context, constraint.toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Crashlytics.logException(ex);
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                LookupAddressData addressData = getLookupAddressData(results);
                resultList = getList(addressData);
                // An empty or missing list invalidates the data set so the view drops stale rows;
                // otherwise it is told the rows changed.
                if (resultList != null && !resultList.isEmpty()) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }

                if (null != onAutocompleteListener) {
                    // Runs for every published result, including null data after a failed lookup
                    // or a null constraint, where autocompleteStarted was never called.
                    onAutocompleteListener.autocompleteFinished(addressData);
                }
            }

            private LookupAddressData getLookupAddressData(FilterResults results) {
                // The instanceof check returns null for values of any other type instead of
                // failing the cast.
                if (null != results && null != results.values && results.values instanceof LookupAddressData) {
                    return (LookupAddressData) results.values;
                }
                return null;
            }

            private ArrayList<String> getList(LookupAddressData data) {
                return data != null ? data.getAddressesForDisplay() : null;
            }
        };
    }


    /**
     * autocompleteStarted fires on the filter's worker thread before the request;
     * autocompleteFinished fires from publishResults on the UI thread with the lookup data or
     * null.
     */
    public interface OnAutocompleteListener {
        void autocompleteStarted();
        void autocompleteFinished(LookupAddressData data);
    }
}
