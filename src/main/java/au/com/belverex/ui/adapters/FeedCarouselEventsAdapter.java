/*
 * Supplies the pages of a horizontally paged carousel of events. Each page shows an event's cover
 * image, suburb and state, name, date line and a category label whose background colour depends on
 * the category's position in the category list stored in preferences. Pages removed by the pager
 * go into a pool, and instantiateItem rebinds them. It reuses the holder kept as the view's tag,
 * so child lookups and image sizing run once per inflated view. The holder formats the text, loads
 * the image with Picasso, and wires a tap that logs an analytics event before opening
 * EventDetailsActivity with the event's id and slug. The category list is read once at
 * construction, so an existing adapter does not see later changes to the stored categories.
 */
package au.com.belverex.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.EventCategoriesData;
import au.com.belverex.api.data.EventCategoryData;
import au.com.belverex.api.data.FeedEventItem;
import au.com.belverex.api.data.TimestampData;
import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.EventDetailsActivity;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class FeedCarouselEventsAdapter extends PagerAdapter {

    private final Context context;
    /**
     * Backing list for the pages. It may be null, in which case getCount reports zero pages.
     * setData replaces it wholesale.
     */
    private List<FeedEventItem> feedEventItemList;
    /**
     * Stays null when no categories are stored, which makes every category label fall back to the
     * default purple background.
     */
    private List<EventCategoryData> categoryList;

    /**
     * Pixel size applied to each page's image view when its holder is created, so every inflated
     * page gets the same image dimensions.
     */
    private final int imageWidth;
    private final int imageHeight;

    /**
     * Pool of pages handed back by destroyItem. instantiateItem takes from the front of it before
     * inflating anything new.
     */
    private List<View> recycleViewList;

    public FeedCarouselEventsAdapter(Context context, List<FeedEventItem> feedEventItemList,
                                     int imageWidth, int imageHeight) {
        this.context = context;
        this.feedEventItemList = feedEventItemList;

        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;

        initialise();
    }

    public void setData(List<FeedEventItem> feedEventItemList) {
        this.feedEventItemList = feedEventItemList;
        this.notifyDataSetChanged();
    }

    /**
     * Runs from the constructor before any page is built: it creates the recycle pool and takes a
     * snapshot of the stored categories used for label colours.
     */
    private void initialise() {
        recycleViewList = new ArrayList<>();

        EventCategoriesData categoryData = Preferences.getEventCategories(context);
        if (categoryData != null) {
            categoryList = categoryData.getEventCategories();
        }
    }

    @Override
    public boolean isViewFromObject(View v, Object object) {
        // instantiateItem returns the page View itself as the key object, so an identity
        // comparison is enough.
        return v == object;
    }

    @Override
    public int getCount() {
        return feedEventItemList != null ? feedEventItemList.size() : 0;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The contains check keeps a view from entering the pool twice, which would let two
        // positions share one view. The view is then detached from the container so it can be
        // added again when reused.
        View recycledView = (View) object;
        if (!recycleViewList.contains(recycledView)) {
            recycleViewList.add(recycledView);
        }
        container.removeView(recycledView);
    }

    @Override
    public Object instantiateItem (ViewGroup container, int position) {

        View view = null;

        if (container != null) {

            // Null for a position at or past the end of the list, in which case no page is built
            // and null is returned.
            FeedEventItem eventItem = getItem(position);
            if (eventItem != null) {

                FeedCarouselEventHolder holder = null;

                // Reuses the oldest pooled page. A pooled view without a holder tag is dropped and
                // a fresh one is inflated instead, so every page returned carries a holder.
                if (!recycleViewList.isEmpty()) {
                    view = recycleViewList.remove(0);
                    Object tag = view.getTag();

                    if (tag != null && tag instanceof FeedCarouselEventHolder) {
                        holder = (FeedCarouselEventHolder) tag;
                    }
                    else {
                        view = null;
                    }
                }

                if (holder == null) {
                    // Inflated with attachToRoot false because the view is added to the container
                    // explicitly below, after binding.
                    view = LayoutInflater.from(context).inflate(R.layout.list_item_carousel_event, container, false);
                    holder = new FeedCarouselEventHolder(view);
                    view.setTag(holder);
                }

                holder.setData(context, eventItem);
                container.addView(view);
            }
        }
        return view;
    }

    /**
     * Returns null when the list is null or position is not below its size.
     */
    private FeedEventItem getItem(int position) {
        return (this.feedEventItemList != null && position < this.feedEventItemList.size()) ? this.feedEventItemList.get(position) : null;
    }

    /**
     * Cached child views of one page, created once per inflated view and stored as its tag.
     * setData rebinds it to another event whenever the page is reused.
     */
    private class FeedCarouselEventHolder {

        private final TextView areaTextView;
        private final TextView titleTextView;
        private final TextView infoTextView;
        private final TextView categoryTextView;
        private final ImageView eventImageView;
        private final View itemView;

        private FeedCarouselEventHolder(View view) {
            areaTextView = (TextView) view.findViewById(R.id.textView_area);
            titleTextView = (TextView) view.findViewById(R.id.textView_title);
            infoTextView = (TextView) view.findViewById(R.id.textView_info);
            categoryTextView = (TextView) view.findViewById(R.id.textView_category);
            eventImageView = (ImageView) view.findViewById(R.id.imageView_event);
            itemView = view.findViewById(R.id.view_item);

            setSize();
        }

        /**
         * Replaces the layout's image dimensions with the adapter-wide width and height. It is
         * called from the constructor, so it runs once per inflated view, not on every rebind.
         */
        private void setSize() {
            ViewGroup.LayoutParams layoutParams = eventImageView.getLayoutParams();
            layoutParams.width = imageWidth;
            layoutParams.height = imageHeight;
            eventImageView.setLayoutParams(layoutParams);
        }

        private void setData(Context context, FeedEventItem feedEventItem) {
            setImage(context, feedEventItem);
            setInfo(feedEventItem);
            setItemClick(feedEventItem);
        }

        private void setImage(Context context, FeedEventItem feedEventItem) {
            String coverPhotoLocation = feedEventItem.getCoverPhoto();
            Picasso.with(context)
                    .load(coverPhotoLocation)
                    .into(eventImageView);
        }

        private void setInfo(FeedEventItem feedEventItem) {

            String area = String.format("%1$s, %2$s", feedEventItem.getLocationSuburbName(), feedEventItem.getLocationStateAbbreviation());
            String title = feedEventItem.getName();
            String dates = getDate(feedEventItem);

            String categoryId = feedEventItem.getCategoryId();
            String category = feedEventItem.getCategoryName();
            // The colour depends on where this category id sits in the stored list, not on the
            // category name.
            int backgroundResource = getCategoryBackgroundResource(categoryId);

            areaTextView.setText(area);
            titleTextView.setText(title);
            infoTextView.setText(dates);

            categoryTextView.setText(category);
            categoryTextView.setBackgroundResource(backgroundResource);
        }

        /**
         * The listener captures this event, and rebinding a reused page installs a new one, so a
         * tap always opens the event currently shown.
         */
        private void setItemClick(final FeedEventItem feedEventItem) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String eventId = feedEventItem.getId();
                    String eventSlug = feedEventItem.getSlug();
                    intentEventDetailsActivity(eventId, eventSlug);
                }
            });
        }

        /**
         * Builds the date line, or returns null when there is no start time, which leaves the info
         * text empty. A same-day event shows its start with day, full month and 12-hour time. When
         * the end falls on another calendar day, both ends show only the day and abbreviated
         * month. In an English locale, a 5 March 7:30 pm start ending that evening gives "05
         * March, 07:30 PM", while an end on 7 March gives "05 Mar to 07 Mar".
         */
        private String getDate(FeedEventItem feedEventItem) {

            String date = null;

            TimestampData startDateTimestamp = feedEventItem.getStartDateTime();
            if (startDateTimestamp != null) {

                TimestampData endDateTimestamp = feedEventItem.getEndDateTime();
                Date startDate = startDateTimestamp.getDate();
                String dateFormat = "dd MMMM, hh:mm a";

                // Without an end time the start is shown with its time, the same as a same-day
                // event.
                if (endDateTimestamp != null) {
                    Date endDate = endDateTimestamp.getDate();

                    if (hasEndDate(startDate, endDate)) {
                        date = new SimpleDateFormat("dd MMM", Locale.getDefault()).format(endDate);
                        dateFormat = "dd MMM";
                    }
                }
                String formattedStartDate = new SimpleDateFormat(dateFormat, Locale.getDefault()).format(startDate);

                // date is non-empty only when the multi-day branch above has formatted an end
                // date.
                if (!ObjectUtil.isNullOrEmpty(date)) {
                    date = String.format("%1$s to %2$s", formattedStartDate, date);
                }
                else {
                    date = String.format("%1$s", formattedStartDate);
                }
            }
            return date;
        }

        /**
         * True when start and end fall on different calendar days, compared as local midnights in
         * the device's default time zone.
         */
        private boolean hasEndDate(Date startDate, Date endDate) {
            return getDateOnly(startDate) != getDateOnly(endDate);
        }

        /**
         * Moves the instant back to local midnight and returns it in epoch milliseconds, so two
         * instants on the same local day give equal values.
         */
        private long getDateOnly(Date endDate) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTimeInMillis();
        }

        /**
         * Logs the tap under the events-carousel category with the nearby-feed screen name and a
         * value of 0, then opens the event details screen with the event's id and slug as extras.
         */
        private void intentEventDetailsActivity(String eventId, String eventSlug) {
            String screenName = context.getString(R.string.GA_SCREEN_NEARBY_FEED);
            GAManager gaManager = GAManager.getInstance();
            gaManager.sendEvent(context, R.string.GA_CATEGORY_EVENTS_CAROUSEL, R.string.GA_ACTION_EVENT_TAPPED, 0, screenName);

            Intent intent = new Intent(context, EventDetailsActivity.class);
            intent.putExtra("param_event_id", eventId);
            intent.putExtra("param_event_slug_key", eventSlug);
            context.startActivity(intent);
        }
    }

    /**
     * Uses the index of the first stored category whose id equals categoryId as the colour slot.
     * No list, a null id or no match leaves the slot at -1. For example, a match at the third
     * entry gives index 2, the main green shape.
     */
    private int getCategoryBackgroundResource(String categoryId) {
        int colorIndex = -1;
        if (categoryList != null) {
            for (int i = 0; i < categoryList.size(); i++) {
                EventCategoryData data = categoryList.get(i);
                String id = data.get_id();
                if (id != null && id.equals(categoryId)) {
                    colorIndex = i;
                    break;
                }
            }
        }
        return getShapeCornersResourceId(colorIndex);
    }

    /**
     * Maps a colour slot to a rounded-corner drawable. Any slot without its own case, including
     * -1, gets the purple default.
     */
    private int getShapeCornersResourceId(int category) {
        int resourceId;

        switch (category) {
            case 0: // sky blue
                resourceId = R.drawable.shape_corners_sky_blue;
                break;
            case 1: // gold
                resourceId = R.drawable.shape_corners_gold;
                break;
            case 2: // main green
                resourceId = R.drawable.shape_corners_main_green;
                break;
            case 4: // pink label
                resourceId = R.drawable.shape_corners_pink_feed_carousel;
                break;
            case 5: // maroon
                resourceId = R.drawable.shape_corners_maroon;
                break;
            case 6: // cyan
                resourceId = R.drawable.shape_corners_cyan;
                break;
            case 7: // teal blue
                resourceId = R.drawable.shape_corners_teal_blue;
                break;
            case 8: // blue purple
                resourceId = R.drawable.shape_corners_blue_purple;
                break;
            case 9: // camel
                resourceId = R.drawable.shape_corners_camel;
                break;
            case 10: // dark green
                resourceId = R.drawable.shape_corners_dark_green_feed_carousel;
                break;
            case 11: // sea green
                resourceId = R.drawable.shape_corners_sea_green;
                break;
            case 12: // light pink
                resourceId = R.drawable.shape_corners_light_pink;
                break;
            case 13: // grey
                resourceId = R.drawable.shape_corners_grey;
                break;
            case 14: // brown
                resourceId = R.drawable.shape_corners_brown;
                break;
            case 15: // pink
                resourceId = R.drawable.shape_corners_pink;
                break;
            case 16: // bright blue
                resourceId = R.drawable.shape_corners_bright_blue;
                break;
            case 17: // dark blue
                resourceId = R.drawable.shape_corners_dark_blue;
                break;
            case 18: // parrot green
                resourceId = R.drawable.shape_corners_parrot_green;
                break;
            case 19: // rust
                resourceId = R.drawable.shape_corners_rust;
                break;
            case 20: // light green
                resourceId = R.drawable.shape_corners_light_green_feed_carousel;
                break;
            default://	Purple
                resourceId = R.drawable.shape_corners_purple;
                break;
        }

        return resourceId;
    }
}
