/*
 * Feeds a ListView with a header row followed by one row per BusinessItem. Position 0 is the
 * header showing headerText, and position n shows item n-1, so getCount, getItem, getItemViewType
 * and isEnabled all share that one-position offset. getView either inflates a row and stores its
 * holder in the view's tag, or reads the holder back from a recycled row's tag; the holder then
 * fills the row. Category names are looked up in the categories read from Preferences at
 * construction. Tapping a row's offer area logs an analytics event and opens OfferUpdatesActivity
 * for that business.
 */
package au.com.belverex.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.AvatarData;
import au.com.belverex.api.data.BusinessItem;
import au.com.belverex.api.data.CategoriesData;
import au.com.belverex.api.data.CategoryData;
import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.OfferUpdatesActivity;
import au.com.belverex.utils.CommonUtil;
import au.com.belverex.utils.CompatUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.UserInterfaceUtil;
import au.com.belverex.utils.ViewUtil;

import java.util.List;

public class BusinessListAdapter extends BaseAdapter {
    private Context context = null;
    /**
     * Held by reference. When this is non-null, addData appends into this same list object, so the
     * list passed to the constructor or to setData grows too.
     */
    private List<BusinessItem> itemList = null;
    private String headerText = null;
    private CategoriesData categoriesData = null;
    private int itemImageWidth = 0;
    private int itemImageHeight = 0;
    private LayoutInflater layoutInflater = null;
    /**
     * Indexed by getItemViewType: slot 0 is the header layout and slot 1 the business row. Its
     * length is the type count reported to the ListView.
     */
    private int[] viewTypes = null;

    public BusinessListAdapter(
            Context context, WindowManager windowManager,
            List<BusinessItem> itemList, String headerText
    ) {
        super();

        this.context = context;
        this.itemList = itemList;

        initialise(context, windowManager, headerText);
    }

    private void initialise(Context context, WindowManager windowManager, String headerText) {
        // setInfo resolves category ids against this object. If it is null, every row shows no
        // category.
        categoriesData = Preferences.getCategories(context);

        Resources resources = context.getResources();
        int marginHorizontal = resources.getDimensionPixelSize(R.dimen.padding_default);

        // The width comes from the window and the default padding used as horizontal margin. It is
        // computed once, so every row created later uses the same image size.
        itemImageWidth = UserInterfaceUtil.getWidth(windowManager, marginHorizontal, true);
        // Cover image height follows a fixed aspect ratio of its width
        itemImageHeight = (int) (itemImageWidth * AppConstants.IMAGE_BUSINESS_HEIGHT_RATIO);

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        viewTypes = new int[] { R.layout.list_item_header, R.layout.list_item_business };

        this.headerText = headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public void setData(List<BusinessItem> itemList) {
        this.itemList = itemList;

        notifyDataSetChanged();
    }

    /**
     * Appends when a list is already held; otherwise the given list becomes the adapter's own. In
     * both cases the ListView is told to redraw.
     */
    public void addData(List<BusinessItem> addedItemList) {
        if (itemList != null) {
            itemList.addAll(addedItemList);
        }
        else {
            itemList = addedItemList;
        }

        notifyDataSetChanged();
    }

    /**
     * position is a ListView position, so getItem shifts it past the header. The id check skips
     * the change if that position now holds another business. No notifyDataSetChanged is called
     * here.
     */
    public void updateItem(int position, @NonNull String itemId, boolean isFollowing) {
        BusinessItem item = getItem(position);
        if (item != null && itemId.equals(item.getId())) {
            item.setFollowing(isFollowing);
        }
    }

    @Override
    public int getCount() {
        // Adds one row for the header, so 5 items give 6 rows. A null list gives 0 rows, so not
        // even the header appears. An empty list gives the header alone.
        return itemList != null ? itemList.size() + 1 : 0;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The header is type 0 and every other row is type 1, matching the slots of viewTypes.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypes.length;
    }

    @Override
    public boolean isEnabled(int position) {
        // The header is never clickable. With an empty list only the header exists, so nothing can
        // be clicked.
        return position != 0 && itemList != null && !itemList.isEmpty();
    }

    @Override
    public BusinessItem getItem(int position) {
        // Undoes the header offset: position 1 maps to index 0. Position 0 becomes -1 and returns
        // null, as does any index past the end of the list.
        --position;
        return position > -1 && itemList != null && position < itemList.size() ? itemList.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHeaderHolder viewHeaderHolder = null;
        ViewHolder viewHolder = null;
        int itemViewType = 0;

        // No recycled view: inflate by type and store the matching holder as the tag, so a later
        // recycle can find it.
        if (convertView == null) {
            itemViewType = getItemViewType(position);

            int layoutResId = viewTypes[itemViewType];
            view = layoutInflater.inflate(layoutResId, parent, false);

            if (layoutResId == R.layout.list_item_header) {
                viewHeaderHolder = new ViewHeaderHolder(view);
                view.setTag(viewHeaderHolder);
            }
            else {
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            }
        }
        else {
            view = convertView;
            Object tag = convertView.getTag();
            // The ListView hands back only views of the same type, so the tag's class tells which
            // holder this row carries.
            if (tag instanceof ViewHeaderHolder) {
                viewHeaderHolder = (ViewHeaderHolder) tag;
            }
            else {
                viewHolder = (ViewHolder) tag;
            }
        }

        if (viewHeaderHolder != null) {
            viewHeaderHolder.setData(headerText);
        }
        else {
            viewHolder.setData(getItem(position));
        }

        return view;
    }

    private class ViewHeaderHolder {
        private TextView titleTextView = null;

        private ViewHeaderHolder(View view) {
            initialise(view);
        }

        private void initialise(View view) {
            titleTextView = (TextView) view.findViewById(R.id.textView_title);
        }

        private void setData(String text) {
            titleTextView.setText(text);
        }
    }

    private class ViewHolder extends BaseViewHolder {
        private TextView titleTextView = null;
        private TextView infoTextView = null;
        private TextView locationTextView = null;
        private TextView statusTextView = null;
        private TextView offerTextView = null;
        private ImageView itemImageView = null;
        private ImageView offerImageView = null;
        private RatingBar itemRatingBar = null;
        private View statusFrameLayout = null;
        private View offerLinearLayout = null;

        /**
         * Id of the business currently bound to this row. The offer click listener is set once in
         * initialise and reads this field at click time, so a reused row opens its current
         * business.
         */
        private String itemId = null;

        private ViewHolder(View view) {
            initialise(view);
        }

        private void initialise(View view) {
            statusFrameLayout = view.findViewById(R.id.frameLayout_status);
            offerLinearLayout = view.findViewById(R.id.linearLayout_offer);
            statusTextView = (TextView) view.findViewById(R.id.textView_status);
            titleTextView = (TextView) view.findViewById(R.id.textView_title);
            infoTextView = (TextView) view.findViewById(R.id.textView_info);
            locationTextView = (TextView) view.findViewById(R.id.textView_location);
            offerTextView = (TextView) view.findViewById(R.id.textView_offer);
            itemImageView = (ImageView) view.findViewById(R.id.imageView_item);
            offerImageView = (ImageView) view.findViewById(R.id.imageView_offer);
            itemRatingBar = (RatingBar) view.findViewById(R.id.ratingBar_item);
            View viewImageGradient = view.findViewById(R.id.view_image_gradient);

            // The image and the view laid over it both take the height computed once in the
            // adapter's initialise.
            setHeight(itemImageView, itemImageHeight);
            setHeight(viewImageGradient, itemImageHeight);

            offerLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    intentOfferUpdatesActivity(itemId);
                }
            });
        }

        public void setData(BusinessItem item) {
            Resources resources = context.getResources();
            CompatUtil compatUtil = CompatUtil.getInstance();

            AvatarData avatarData = null;
            String title = null;
            String suburbName = null;
            String distance = null;
            String info = null;
            Integer offerCount = null;
            Boolean openNow = null;
            Float rating = null;
            // Reset so that a recycled row does not keep the previous business's id.
            itemId = null;

            if (item != null) {
                itemId = item.getId();
                avatarData = item.getCoverPhoto();
                title = item.getName();
                // getCategory carries a category id, which setInfo turns into a display name.
                info = item.getCategory();
                suburbName = item.getSuburbName();
                // Formats the distance once and caches it on the item; see getDistanceFormatted.
                distance = getDistanceFormatted(item);

                BusinessItem.Rating businessRating = item.getRating();
                if (businessRating != null) {
                    rating = businessRating.getAverage();
                }

                offerCount = item.getNumberOfValidOffers();
                openNow = item.isOpenNow();
            }

            titleTextView.setText(title);
            setOpenNowStatus(resources, compatUtil, openNow);
            setInfo(info);
            setLocation(distance, suburbName);
            setOffer(resources, offerCount);
            setItemImage(avatarData);
            setRatingBar(rating);
        }

        private void setOpenNowStatus(Resources resources, CompatUtil compatUtil, Boolean isOpen) {
            int drawableResId = 0;
            int resId = 0;

            if (isOpen) {
                drawableResId = R.drawable.shape_corners_green_transparent;
                resId = R.string.label_open_now;
            }
            else {
                drawableResId = R.drawable.shape_corners_red_transparent;
                resId = R.string.label_closed_now;
            }

            compatUtil.setBackgroundDrawable(resources, statusFrameLayout, drawableResId);
            statusTextView.setText(context.getString(resId));
        }

        /**
         * Shows no text when the id is empty, when no categories were loaded, or when the id is
         * not found.
         */
        private void setInfo(String categoryId) {
            String categoryName = null;
            if (!ObjectUtil.isNullOrEmpty(categoryId) && categoriesData != null) {
                CategoryData categoryData = categoriesData.findById(categoryId);
                if (categoryData != null) {
                    categoryName = categoryData.getName();
                }
            }
            
            infoTextView.setText(categoryName);
        }

        private void setLocation(String distance, String suburbName) {
            String text = null;

            // A suburb is required: without one, no text is shown even if a distance exists. With
            // both, for example "2.5km" and "Carlton", the text is "2.5km", then the bullet label,
            // then "Carlton", joined by single spaces.
            if (!ObjectUtil.isNullOrEmpty(suburbName)) {
                text = suburbName;

                if (!ObjectUtil.isNullOrEmpty(distance)) {
                    text = String.format(
                            "%1$s %2$s %3$s",
                            distance, context.getString(R.string.label_bullet), suburbName
                    );
                }
            }

            locationTextView.setText(text);
        }

        private void setOffer(Resources resources, Integer offerCount) {
            String offerText = null;
            int visibility = View.VISIBLE;

            // A null or zero count hides the whole offer area and clears its icon. Any other count
            // shows the tag icon and the plural label; for example, 3 picks the quantity string
            // for 3 and fills in 3.
            if (offerCount != null) {
                if (offerCount == 0) {
                    offerImageView.setImageDrawable(null);
                    visibility = View.GONE;
                }
                else {
                    offerImageView.setImageResource(R.drawable.selector_icon_tag_green);
                    offerText = resources.getQuantityString(R.plurals.label_offers, offerCount, offerCount);
                }
            }
            else {
                offerImageView.setImageDrawable(null);
                visibility = View.GONE;
            }

            offerTextView.setText(offerText);
            offerLinearLayout.setVisibility(visibility);
        }

        private void setItemImage(AvatarData avatarData) {
            // With no cover photo the URL is null. The call always passes the default drawable and
            // the row's computed image size.
            String url = avatarData != null ? avatarData.getOriginal() : null;
            ViewUtil.getInstance().loadImageCenterCrop(
                    context, itemImageView, url, R.drawable.ic_image_default, itemImageWidth, itemImageHeight);
        }

        private void setRatingBar(Float rating) {
            int visibility = View.GONE;
            // A null or zero average hides the bar, so unrated businesses show no stars.
            if (rating != null && rating != 0) {
                visibility = View.VISIBLE;
                itemRatingBar.setRating(rating);
            }

            itemRatingBar.setVisibility(visibility);
        }

        /**
         * Uses the item's own formatted text when present. Otherwise it formats a positive raw
         * distance with the km pattern and stores the result back on the item, so rebinding the
         * row skips the formatting. A distance of zero or less leaves the result null or empty,
         * which setLocation treats as no distance.
         */
        private String getDistanceFormatted(BusinessItem item) {
            String formatted = item.getDistanceFormatted();
            if (ObjectUtil.isNullOrEmpty(formatted)) {
                long distance = item.getDistance();
                if (distance > 0) {
                    formatted = CommonUtil.getInstance().formatDistance("###,###,###.#'km'", distance);
                    item.setDistanceFormatted(formatted);
                }
            }
            return formatted;
        }
    }

    /**
     * Logs the tap before starting the activity. The extras carry the business id and a true flag.
     */
    private void intentOfferUpdatesActivity(String itemId) {
        sendEventOfferUpdates();

        Intent intent = new Intent(context, OfferUpdatesActivity.class);
        intent.putExtra("param_item_id", itemId);
        intent.putExtra("param_item_flag", true);
        context.startActivity(intent);
    }

    private void sendEventOfferUpdates() {
        String screenName = context.getString(R.string.GA_SCREEN_BUSINESSES);

        GAManager.getInstance().sendEvent(
                context,
                R.string.GA_CATEGORY_BUSINESSES,
                R.string.GA_ACTION_BUSINESS_OFFER_COUNT_TAPPED,
                0,
                screenName
        );
    }
}
