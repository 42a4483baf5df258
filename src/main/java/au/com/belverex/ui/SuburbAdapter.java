/*
 * Adapts a list of SuburbData to list rows that show each suburb's name, with a green tick on the
 * one whose id matches selectedId. Rows are recycled through a ViewHolder stored in the view's
 * tag. Each bind looks the suburb up with getItem, then sets both the text and the tick image.
 */
package au.com.belverex.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.SuburbData;

import java.util.List;

class SuburbAdapter extends BaseAdapter
{
    private final LayoutInflater    layoutInflater;
    private List<SuburbData>        suburbDataList;
    private String                  selectedId;

    public SuburbAdapter(LayoutInflater layoutInflater, List<SuburbData> suburbDataList, String selectedId)
    {
        this.layoutInflater     = layoutInflater;
        this.suburbDataList     = suburbDataList;
        this.selectedId         = selectedId;
    }

    @Override
    public int getCount()
    {
        // A null list behaves as an empty one.
        return suburbDataList != null ? suburbDataList.size() : 0;
    }

    @Override
    public SuburbData getItem(int position)
    {
        // Returns null for a null list or for a position at or past the end.
        return suburbDataList != null && position < suburbDataList.size() ? suburbDataList.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        // Rows have no stable ids; every position reports -1.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;
        if(convertView == null)
        {
            convertView = layoutInflater.inflate(R.layout.simple_list_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            // Storing the holder in the tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final SuburbData suburbData = getItem(position);

        viewHolder.setView(suburbData, isSelect(suburbData));

        return convertView;
    }

    private boolean isSelect(SuburbData suburbData)
    {
        // Two null ids also count as a match, so when selectedId is null the suburb whose id is
        // null gets the tick; otherwise the ids are compared with equals.
        return selectedId == null && suburbData.getId() == null
                || selectedId != null && selectedId.equals(suburbData.getId());
    }

    private class ViewHolder
    {
        TextView    titleTextView;
        ImageView   tickImageView;

        private ViewHolder(View view)
        {
            initialise(view);
        }

        private void initialise(View view)
        {
            titleTextView = (TextView) view.findViewById(R.id.textView_title);
            tickImageView = (ImageView) view.findViewById(R.id.imageView_indicator);
        }

        private void setView(SuburbData suburbData, boolean isTick)
        {
            // Resource id 0 clears the image, so a recycled row drops any tick left over from the
            // suburb it showed before.
            int tickDrawableId = isTick ? R.drawable.ic_tick_green_normal : 0;

            titleTextView.setText(suburbData.getName());
            tickImageView.setImageResource(tickDrawableId);
        }
    }
}
