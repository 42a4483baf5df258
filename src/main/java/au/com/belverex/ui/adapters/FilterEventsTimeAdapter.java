/*
 * Shows every EventFilterTime constant as one row of a list, in the enum's declaration order, and
 * marks the row matching the current selection with a tick. getView reuses rows through a
 * ViewHolder stored in the view's tag, works out each row's extra text and title colour, and hands
 * these to ViewHolder.setView to fill in. Only the SPECIFIC_MONTH row differs: it shows the chosen
 * month's value and a green title. The selection and month are fixed at construction, so a new
 * adapter is needed to show a different choice.
 */
package au.com.belverex.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.type.CalendarMonth;
import au.com.belverex.type.EventFilterTime;

public class FilterEventsTimeAdapter extends BaseAdapter {
    private final EventFilterTime[] eventFilterTimes;
    private final Activity activity;
    /**
     * Compared by identity in isSelect; if null, no row gets a tick.
     */
    private final EventFilterTime selectEventFilterTime;
    private final CalendarMonth calendarMonth;

    public FilterEventsTimeAdapter(Activity activity, EventFilterTime selectEventFilterTime, CalendarMonth calendarMonth) {
        this.activity = activity;
        this.selectEventFilterTime = selectEventFilterTime;
        this.calendarMonth = calendarMonth;
        // The rows come from the enum itself, so adding a constant adds a row with no change here.
        eventFilterTimes = EventFilterTime.values();
    }

    @Override
    public int getCount() {
        return eventFilterTimes != null ? eventFilterTimes.length : 0;
    }

    @Override
    public EventFilterTime getItem(int position) {
        // A position at or past the end gives null rather than throwing; setView then shows an
        // empty title.
        return eventFilterTimes != null && position < eventFilterTimes.length ? eventFilterTimes[position] : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, so ids cannot tell rows apart.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        // A recycled row already carries its ViewHolder as its tag, so the lookups below run once
        // per inflated view.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.events_choose_time_list_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.textView_title);
            viewHolder.infoTextView = (TextView) convertView.findViewById(R.id.textView_info);
            viewHolder.tickImageView = (ImageView) convertView.findViewById(R.id.imageView_tick);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final EventFilterTime eventFilterTime = getItem(position);
        final boolean isSelect = isSelect(eventFilterTime);
        final String infoMsg;
        final int colorResId;

        if (eventFilterTime == EventFilterTime.SPECIFIC_MONTH) {
            // With no month set, the info text is cleared to null; this also clears text left over
            // from a recycled row.
            infoMsg = calendarMonth != null ? calendarMonth.getValue() : null;
            colorResId = R.color.main_green;
        } else {
            infoMsg = null;
            colorResId = R.color.black;
        }

        viewHolder.setView(eventFilterTime, infoMsg, colorResId, isSelect);

        return convertView;
    }

    private boolean isSelect(EventFilterTime eventFilterTime) {
        return selectEventFilterTime == eventFilterTime;
    }

    private class ViewHolder {
        TextView titleTextView;
        TextView infoTextView;
        ImageView tickImageView;

        private void setView(EventFilterTime eventFilterTime, String infoMsg, int colorResId, boolean isSelect) {
            final int color = activity.getResources().getColor(colorResId);
            final int resId;

            if (isSelect) {
                resId = R.drawable.ic_tick_green_normal;
            } else {
                // A resource id of 0 leaves the ImageView with no drawable, which removes a tick
                // left from a recycled row.
                resId = 0;
            }

            final String title;

            if (eventFilterTime != null) {
                title = eventFilterTime.getName();
            } else {
                title = null;
            }

            titleTextView.setText(title);
            titleTextView.setTextColor(color);

            infoTextView.setText(infoMsg);
            tickImageView.setImageResource(resId);
        }
    }
}
