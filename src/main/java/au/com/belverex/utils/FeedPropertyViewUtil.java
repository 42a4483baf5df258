/*
 * Fills a LinearLayout with one row per property sale found in a post's extras. Existing child
 * rows are reused by position, extra rows are inflated only when needed, and surplus rows are
 * removed from the end. The layout is hidden when nothing is shown. Each row is bound through an
 * inner holder that bolds the sale result. The holder makes the address a tappable link when a
 * details URL exists; a tap sends an analytics event and opens the URL.
 */
package au.com.belverex.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.DomainPropertyData;
import au.com.belverex.api.data.PostData;
import au.com.belverex.api.data.PropertyData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.storage.Preferences;
import au.com.belverex.utils.text.LinkTouchMovementMethod;
import au.com.belverex.utils.text.TouchableSpan;

import java.util.ArrayList;

public class FeedPropertyViewUtil {

    private static FeedPropertyViewUtil instance;

    private FeedPropertyViewUtil() {
    }

    public static FeedPropertyViewUtil getInstance() {
        if (instance == null) {
            instance = new FeedPropertyViewUtil();
        }
        return instance;
    }

    /**
     * The number of rows kept equals the list size. With no domain data or no item list, the count
     * stays 0, every child is removed and the layout is set to GONE.
     */
    public void addPropertySaleItems(@NonNull Context context, @NonNull LayoutInflater layoutInflater, @NonNull PostData postData, @NonNull LinearLayout propertyItemsLayout, @NonNull String screenName) {
        int numberOfItemsInView = 0;
        ArrayList<PropertyData> propertyDataList = getPropertyDataList(postData);
        if (propertyDataList != null) {
            Resources resources = context.getResources();
            int topPadding = resources.getDimensionPixelSize(R.dimen.padding_default);
            for (int i = 0; i < propertyDataList.size(); i++) {
                PropertyData propertyData = propertyDataList.get(i);
                // retrieve/create view and holder
                View view = getView(layoutInflater, propertyItemsLayout, i);
                FeedPropertyViewHolder feedPropertyViewHolder = getViewHolder(view);
                // set holder data
                feedPropertyViewHolder.setData(context, propertyData, screenName);
                // Padding for 2nd item+ (to avoid padding for 1st item)
                if (i > 0) {
                    feedPropertyViewHolder.addTopPadding(topPadding);
                }
            }
            numberOfItemsInView = propertyDataList.size();
        }
        // This must run after the loop, so that rows reused for the current items are kept and
        // only the leftovers from an earlier, longer list are dropped.
        removeChildView(propertyItemsLayout, numberOfItemsInView);
        int viewVisibility = numberOfItemsInView == 0 ? View.GONE : View.VISIBLE;
        propertyItemsLayout.setVisibility(viewVisibility);
    }

    /**
     * Reports the total from the domain data, which can differ from the number of items shown. It
     * returns 0 when the post has no extras or no domain data.
     */
    public int getTotalNumberOfSales(@NonNull PostData postData) {
        DomainPropertyData domainPropertyData = getDomainPropertyData(postData);
        return domainPropertyData != null ? domainPropertyData.getTotalNumberOfSalesResults() : 0;
    }

    public DomainPropertyData getDomainPropertyData(@NonNull PostData postData) {
        PostData.PostExtrasData postExtrasData = postData.getExtras();
        return postExtrasData != null ? postExtrasData.getDomainPropertyData() : null;
    }

    private ArrayList<PropertyData> getPropertyDataList(@NonNull PostData postData) {
        DomainPropertyData domainPropertyData = getDomainPropertyData(postData);
        return domainPropertyData != null ? domainPropertyData.getItems() : null;
    }

    /**
     * Removes from the last index down to numberOfItemsAdded, so the lower indices stay valid
     * while it runs. For example, 5 children with 2 items added removes indices 4, 3 and 2. With
     * no extra children the loop does not run.
     */
    private void removeChildView(@NonNull LinearLayout linearLayout, int numberOfItemsAdded) {
        int upperRange = linearLayout.getChildCount() - 1;
        for (int i = upperRange; numberOfItemsAdded <= i; i--) {
            linearLayout.removeViewAt(i);
        }
    }

    private View getView(@NonNull LayoutInflater layoutInflater, @NonNull LinearLayout propertyItemsLayout, int i) {
        View view;
        // A child that already exists at this position is reused. Otherwise a new row is inflated
        // without attaching it, then added at the end, which is index i because rows are requested
        // in order.
        if (i < propertyItemsLayout.getChildCount()) {
            view = propertyItemsLayout.getChildAt(i);
        } else {
            view = layoutInflater.inflate(R.layout.view_feed_property_item, propertyItemsLayout, false);
            propertyItemsLayout.addView(view);
        }
        return view;
    }

    private FeedPropertyViewHolder getViewHolder(@NonNull View view) {
        FeedPropertyViewHolder feedPropertyViewHolder;
        Object object = view.getTag();
        // A view with no tag gets a new holder built by looking up its child views. A tagged
        // view's tag is cast and reused as its holder.
        if (object == null) {
            feedPropertyViewHolder = new FeedPropertyViewHolder(view);
        } else {
            feedPropertyViewHolder = (FeedPropertyViewHolder) object;
        }
        return feedPropertyViewHolder;
    }

    private class FeedPropertyViewHolder {

        TextView soldByTextView;
        TextView soldForTextView;
        TextView addressTextView;
        TextView propertyTypeTextView;
        TextView bedroomNumberTextView;
        ImageView iconBedImageView;

        FeedPropertyViewHolder(View view) {
            initialise(view);
        }

        private void initialise(View view) {
            soldByTextView = (TextView) view.findViewById(R.id.textView_sold_by);
            soldForTextView = (TextView) view.findViewById(R.id.textView_sold_for);
            addressTextView = (TextView) view.findViewById(R.id.textView_address);
            propertyTypeTextView = (TextView) view.findViewById(R.id.textView_property_type);
            bedroomNumberTextView = (TextView) view.findViewById(R.id.textView_bedroom_number);
            iconBedImageView = (ImageView) view.findViewById(R.id.imageView_icon_bed);
        }

        /**
         * A missing or empty price shows the price-withheld text. The bed icon is hidden when the
         * bedroom count is empty. Every field is set on each call, so a reused row shows no stale
         * values.
         */
        private void setData(@NonNull Context context, @NonNull PropertyData propertyData, String screenName) {
            SpannableString soldInfo = getSoldInfo(propertyData);
            SpannableString address = getAddress(context, propertyData, screenName);

            String soldFor = propertyData.getPrice();
            String propertyType = propertyData.getPropertyType();
            String bedroomNumber = propertyData.getNumberOfBedrooms();
            // Populate fields
            soldFor = ObjectUtil.isNullOrEmpty(soldFor) ? context.getString(R.string.label_price_withheld) : soldFor;

            int bedroomIconVisibility = ObjectUtil.isNullOrEmpty(bedroomNumber) ? View.GONE : View.VISIBLE;

            soldByTextView.setText(soldInfo);
            soldForTextView.setText(soldFor);
            addressTextView.setText(address);
            propertyTypeTextView.setText(propertyType);
            bedroomNumberTextView.setText(bedroomNumber);
            iconBedImageView.setVisibility(bedroomIconVisibility);
        }

        private void addTopPadding(int topPadding) {
            int paddingLeft = soldByTextView.getPaddingLeft();
            int paddingRight = soldByTextView.getPaddingRight();
            int paddingBottom = soldByTextView.getPaddingBottom();
            soldByTextView.setPadding(paddingLeft, topPadding, paddingRight, paddingBottom);
        }

        private SpannableString getSoldInfo(@NonNull PropertyData propertyData) {
            String agency = propertyData.getAgency();
            String resultLong = propertyData.getResultLong();
            // The result is formatted first. For example, "Sold - by Agency" makes indexOf return
            // 0, and the bold span covers exactly the result text.
            String soldString = String.format("%1$s - by %2$s", resultLong, agency);
            int startIndex = soldString.indexOf(resultLong);
            int endIndex = startIndex + resultLong.length();
            StyleSpan boldStyleSpan = new StyleSpan(Typeface.BOLD);
            SpannableString spannableString = new SpannableString(soldString);
            spannableString.setSpan(boldStyleSpan, startIndex, endIndex, 0);
            return spannableString;
        }

        private SpannableString getAddress(@NonNull Context context, @NonNull PropertyData propertyData, @NonNull String screenName) {
            CharacterStyle characterStyle;
            LinkTouchMovementMethod linkTouchMovementMethod = null;
            String domainPropertyDetailsUrl = propertyData.getDomainPropertyDetailsUrl();
            final Resources resources = context.getResources();
            // With a details URL, the address becomes a TouchableSpan in the main green colours
            // whose click logs the tap and then opens the URL. Without one, it becomes a plain
            // black span.
            if (!ObjectUtil.isNullOrEmpty(domainPropertyDetailsUrl)) {
                linkTouchMovementMethod = new LinkTouchMovementMethod();
                int pressedColor = resources.getColor(R.color.main_green_pressed);
                int defaultColor = resources.getColor(R.color.main_green);
                final String _domainPropertyDetailsUrl = domainPropertyDetailsUrl;
                characterStyle = new TouchableSpan(defaultColor, pressedColor, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendEvent(context, screenName);
                        LinkActionUtil.getInstance().nextExternalAppIntent(context, _domainPropertyDetailsUrl);
                    }
                });
            } else {
                int color = resources.getColor(R.color.black);
                characterStyle = new ForegroundColorSpan(color);
            }

            // This is set on every bind, null included. A reused row whose new address has no URL
            // therefore stops handling link touches.
            addressTextView.setMovementMethod(linkTouchMovementMethod);

            String address = propertyData.getFormattedAddress();
            int endIndex = address.length();
            SpannableString spannableString = new SpannableString(address);
            // The span covers the whole formatted address, from 0 to its length.
            spannableString.setSpan(characterStyle, 0, endIndex, 0);
            return spannableString;
        }

    }

    /**
     * The event label is the stored account's suburb name, or null when no account is stored. The
     * screen name passed in is forwarded unchanged.
     */
    private void sendEvent(Context context, String screenName) {
        AccountBasicsData accountBasicsData = Preferences.getUserAccount(context);
        String label = accountBasicsData != null ? accountBasicsData.getSuburbName() : null;
        GAManager.getInstance().sendEvent(
                context, R.string.GA_CATEGORY_PROPERTY_SALES_POST, R.string.GA_ACTION_PROPERTY_ADDRESS_TAPPED, label, screenName);
    }

}
