/*
 * Lists strings, each row having a close button that removes its string from the list and redraws
 * it. The backing list is also the one given to ArrayAdapter, and each row writes its index as
 * text into its position view, so the close listener, attached once per inflated row, can read
 * back which index to remove.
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

public class ItemWithCloseAdapter extends ArrayAdapter<String> {

    private final LayoutInflater mInflater;
    /**
     * The same list given to the superclass, so count, items and removals all act on one list.
     */
    private final ArrayList<String> mData;

    public ItemWithCloseAdapter(Activity activity, ArrayList<String> items) {
        super(activity, R.layout.simple_list_item_with_close, items);
        mData = items;
        mInflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public String getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift when an earlier item is removed.
        return position;
    }

    public static class ViewHolder {
        public TextView textView;
        public ImageView imageViewClose;
        public TextView textViewPos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            vi = mInflater.inflate(R.layout.simple_list_item_with_close, null);

            holder.textView = (TextView) vi.findViewById(android.R.id.text1);
            holder.textViewPos = (TextView) vi.findViewById(R.id.position);

            holder.imageViewClose = (ImageView) vi.findViewById(R.id.button_close);
            holder.imageViewClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is parsed from the text written at bind time; notifyDataSetChanged
                    // rebinds the rows, so after removing index 1 of three items the row that
                    // showed index 2 is rebound with "1".
                    TextView textViewPos = ((TextView) ((RelativeLayout) v.getParent()).findViewById(R.id.position));
                    int pos = Integer.valueOf(textViewPos.getText().toString());
                    mData.remove(pos);
                    notifyDataSetChanged();
                }
            });
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // When the layout has no text1 view, the position text is not written either.
        if (holder.textView != null) {
            holder.textView.setText(mData.get(position));
            holder.textViewPos.setText("" + position);
        }

        return vi;
    }
}
