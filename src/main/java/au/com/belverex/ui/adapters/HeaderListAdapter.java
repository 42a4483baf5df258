/*
 * Builds a list whose first row is a header holding a given title and whose other rows show
 * ItemData text, an optional image and an id. The constructor inserts the header at index 0 of the
 * caller's own list, so that list grows by one and every position here includes the header.
 * getItemViewType and getViewTypeCount split header and item rows so that recycled views keep the
 * matching layout. When not all items are enabled, only rows whose type maps to
 * UserAccount.Residential can be tapped, and disabled rows are drawn in a lighter text colour.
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
import au.com.belverex.type.UserAccount;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class HeaderListAdapter extends BaseAdapter {

    public static class ViewHolder {
        public TextView textView, textViewId;
        public ImageView imageView;
    }

    private ArrayList<ItemData> mData = new ArrayList<>();

    private final LayoutInflater mInflater;
    private final Context context;
    private final boolean allItemsEnabled;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    public HeaderListAdapter(final Context context, final ArrayList<ItemData> data, final String headerTitle, final boolean allItemsEnabled) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The given list is kept, not copied, so later changes to it show up here.
        mData = data;
        this.context = context;
        this.allItemsEnabled = allItemsEnabled;

        ItemData header = new ItemData();

        header.setText(headerTitle);

        // Inserting at 0 shifts every original item down one, e.g. three items become positions 1
        // to 3.
        mData.add(0, header);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids move if the list changes.
        return position;
    }

    @Override
    public ItemData getItem(int position) {
        return mData.get(position);
    }

    public boolean areAllItemsEnabled() {
        return allItemsEnabled;
    }

    public boolean isEnabled(int position) {
        // With the flag off, a row is enabled only if its ItemData type resolves to Residential.
        return areAllItemsEnabled() || UserAccount.getType(getItem(position).getType()) == UserAccount.Residential;
    }

    public int getItemViewType(final int position) {
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    public int getViewTypeCount() {
        // Two layouts, header and item; the list recycles a view only into a row of the same type.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        ItemData data = mData.get(position);
        final int type = getItemViewType(position);

        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.report_message_list_item, null);
                    holder.textView = (TextView) convertView.findViewById(R.id.textComplex);
                    holder.imageView = (ImageView) convertView.findViewById(R.id.imageView1);
                    holder.textViewId = (TextView) convertView.findViewById(R.id.textId);
                    break;

                case TYPE_HEADER:
                    // Header rows fill only textView, so their imageView and textViewId stay null
                    // and the checks below skip them.
                    convertView = mInflater.inflate(R.layout.transparent_header_list_item, null);
                    holder.textView = (TextView) convertView.findViewById(R.id.text);
                    break;

                default:
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textView.setText(data.getText());

        // A URL wins over a drawable; with neither, any pending Picasso load is cancelled and the
        // image cleared so a recycled row does not show its previous picture.
        if (holder.imageView != null && data.getImageUrl() != null) {
            Picasso.with(context).load(data.getImageUrl()).into(holder.imageView);
        } else if (data.getImageRes() != null) {
            holder.imageView.setImageDrawable(data.getImageRes());
        } else if (holder.imageView != null) {
            Picasso.with(context).cancelRequest(holder.imageView);
            holder.imageView.setImageDrawable(null);
        }

        if (holder.textViewId != null) {
            holder.textViewId.setText(data.getId());
        }

        // Colours are set only when some rows can be disabled; otherwise the layout's own text
        // colour stays.
        if (areAllItemsEnabled() == false) {
            final int colorResId;
            final int color;

            if (isEnabled(position)) {
                colorResId = R.color.black;
            } else {
                colorResId = R.color.feed_text;
            }

            color = context.getResources().getColor(colorResId);
            holder.textView.setTextColor(color);
        }

        return convertView;
    }
}
