/*
 * Supplies the pages of a horizontally paged carousel of neighbours. Each page shows an avatar,
 * name, location line, resident-since line, welcome count and one action button. The carousel kind
 * decides the button: the newest-neighbours kind gets a welcome button that calls
 * NeighboursHandler, and any other kind gets a message button that goes through IntentUtil.
 * Destroyed pages are pooled and rebound through the holder kept in their tag. The enclosing
 * FeedCarouselAdapter opens a neighbour's profile, and it is asked whether its screen is still
 * active when a welcome response arrives, before any views are touched.
 */
package au.com.belverex.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belverex.R;
import au.com.belverex.api.data.AvatarData;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.data.account.ResidentSinceDate;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.NeighboursHandler;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.FeedCarousel;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.IntentUtil;
import au.com.belverex.utils.ObjectUtil;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

class FeedCarouselNeighboursAdapter extends PagerAdapter {

    private final Context context;
    /**
     * Owner of this pager. It is used for profile navigation and for checking that the screen is
     * still active when a welcome response returns.
     */
    private final FeedCarouselAdapter feedCarouselAdapter;
    private List<AccountBasicsData> neighbourDataList;

    /**
     * Carousel kind. It is read at bind time to pick the button and location text, and again at
     * tap time to pick the analytics category. setData replaces it.
     */
    private FeedCarousel feedCarousel;
    /**
     * Current user's suburb id. It is compared with each neighbour's suburb id to decide whether
     * that neighbour's short address is shown.
     */
    private final String mySuburbId;
    private final int avatarWidth;
    private final int avatarHeight;

    /**
     * Pool of destroyed pages; instantiateItem reuses from the front before inflating new ones.
     */
    private final List<View> recycleViewList;

    public FeedCarouselNeighboursAdapter(Context context, FeedCarouselAdapter feedCarouselAdapter,
                                         List<AccountBasicsData> neighbourDataList, FeedCarousel feedCarousel,
                                         String mySuburbId, int avatarWidth, int avatarHeight) {
        this.context = context;
        this.feedCarouselAdapter = feedCarouselAdapter;
        this.neighbourDataList = neighbourDataList;

        this.feedCarousel = feedCarousel;
        this.mySuburbId = mySuburbId;
        this.avatarWidth = avatarWidth;
        this.avatarHeight = avatarHeight;

        recycleViewList = new ArrayList<>();
    }

    /**
     * Replaces the list and the carousel kind together, since the kind changes how every page is
     * bound.
     */
    public void setData(List<AccountBasicsData> neighbourDataList, FeedCarousel feedCarousel) {
        this.feedCarousel = feedCarousel;
        this.neighbourDataList = neighbourDataList;
        this.notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View v, Object object) {
        return v == object;
    }

    @Override
    public int getCount() {
        return neighbourDataList != null ? neighbourDataList.size() : 0;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The contains check stops one view from being pooled twice and later handed to two
        // positions. The view is detached after pooling so it can be added again.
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

            AccountBasicsData accountBasicsData = getItem(position);
            if (accountBasicsData != null) {

                FeedCarouselNeighbourHolder holder = null;

                // Reuses the oldest pooled page. A view without a neighbour holder tag is
                // discarded in favour of a fresh inflation, so every returned page carries a
                // holder.
                if (!recycleViewList.isEmpty()) {
                    view = recycleViewList.remove(0);
                    Object tag = view.getTag();

                    if (tag != null && tag instanceof FeedCarouselNeighbourHolder) {
                        holder = (FeedCarouselNeighbourHolder) tag;
                    }
                    else {
                        view = null;
                    }
                }

                if (holder == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.list_item_carousel_neighbour, container, false);
                    holder = new FeedCarouselNeighbourHolder(view);
                    view.setTag(holder);
                }

                // Passes the adapter's current kind, so a page rebound after setData reflects the
                // new kind.
                holder.setData(context, accountBasicsData, feedCarousel);
                container.addView(view);
            }
        }
        return view;
    }

    private AccountBasicsData getItem(int position) {
        return (this.neighbourDataList != null && position < this.neighbourDataList.size()) ? this.neighbourDataList.get(position) : null;
    }

    /**
     * Cached child views of one neighbour page, created once per inflated view and rebound on
     * reuse.
     */
    private class FeedCarouselNeighbourHolder {

        private final TextView nameTextView;
        private final TextView infoAreaTextView;
        private final TextView infoTextView;
        private final TextView buttonLabelTextView;
        private final TextView welcomedTextView;

        private final ImageView avatarImageView;
        private final ImageView buttonIconImageView;

        private final View itemView;
        private final View buttonLinearLayout;

        /**
         * The neighbour this holder was last bound to. A welcome response compares it with the
         * neighbour the request was sent for, to tell whether the page has since been reused for
         * someone else.
         */
        private AccountBasicsData boundData;

        private FeedCarouselNeighbourHolder(View view) {
            nameTextView = (TextView) view.findViewById(R.id.textView_name);
            infoAreaTextView = (TextView) view.findViewById(R.id.textView_info_area);
            infoTextView = (TextView) view.findViewById(R.id.textView_info);
            buttonLabelTextView = (TextView) view.findViewById(R.id.textView_button_label);
            welcomedTextView = (TextView) view.findViewById(R.id.textView_welcomed);

            avatarImageView = (ImageView) view.findViewById(R.id.imageView_avatar);
            buttonIconImageView = (ImageView) view.findViewById(R.id.imageView_button_icon);

            itemView = view.findViewById(R.id.view_item);
            buttonLinearLayout = view.findViewById(R.id.linearLayout_button);

            setSize();
        }

        /**
         * Applies the adapter-wide avatar size once per inflated view.
         */
        private void setSize() {
            ViewGroup.LayoutParams layoutParams = avatarImageView.getLayoutParams();
            layoutParams.width = avatarWidth;
            layoutParams.height = avatarHeight;
            avatarImageView.setLayoutParams(layoutParams);
        }

        private void setData(Context context, AccountBasicsData accountBasicsData, FeedCarousel feedCarousel) {

            boundData = accountBasicsData;
            Resources resources = context.getResources();
            int welcomed = accountBasicsData.getWelcomedCount();

            setAvatar(context, accountBasicsData);
            nameTextView.setText(accountBasicsData.getName());

            setInfoArea(context, accountBasicsData, feedCarousel);
            setButton(resources, accountBasicsData, feedCarousel);
            setWelcomeCount(context, welcomed);
            setItemClick(accountBasicsData);
        }

        /**
         * With no avatar, any pending Picasso load into this view is cancelled and the image is
         * cleared. This keeps a reused page from keeping, or later receiving, the previous
         * neighbour's picture.
         */
        private void setAvatar(Context context, AccountBasicsData accountBasicsData) {
            AvatarData avatarData = accountBasicsData.getAvatar();
            if (avatarData != null) {
                Picasso.with(context)
                        .load(avatarData.getMedium())
                        .into(avatarImageView);
            }
            else {
                Picasso.with(context).cancelRequest(avatarImageView);
                avatarImageView.setImageDrawable(null);
            }
        }

        /**
         * Picks the location line and the resident-since line. A neighbour in the user's own
         * suburb (non-empty short address and matching suburb id) shows the short address with the
         * plain resident label. In the closest-neighbours carousel, anyone else shows the
         * within-one-km label with a resident label that names their suburb. In other carousels,
         * anyone else shows their suburb name with the plain label.
         */
        private void setInfoArea(Context context, AccountBasicsData accountBasicsData, FeedCarousel feedCarousel) {
            String location = accountBasicsData.getFormattedAddressShort();
            int year = getResidentSinceYear(accountBasicsData);

            boolean inMySuburb = !ObjectUtil.isNullOrEmpty(location) &&
                    !ObjectUtil.isNullOrEmpty(mySuburbId) &&
                    mySuburbId.equals(accountBasicsData.getSuburbId());

            boolean newNeighbour = true;
            if (!inMySuburb &&
                    feedCarousel == FeedCarousel.NeighboursClosest) {
                location = context.getString(R.string.label_within_one_km);
                newNeighbour = false;
            }
            else if (!inMySuburb) {
                location = accountBasicsData.getSuburbName();
            }

            String details = null;

            // getResidentSinceYear returns -1 when there is no resident date, which leaves details
            // null and the info line empty. For a date in 2015, the string "2015" fills the chosen
            // format.
            if (year > 0) {
                String resident = String.valueOf(year);
                details = (newNeighbour) ? String.format(context.getString(R.string.label_resident_since), resident) :
                        String.format(context.getString(R.string.label_area_resident_since),
                                accountBasicsData.getSuburbName(), resident);
            }

            infoAreaTextView.setText(location);
            infoTextView.setText(details);
        }

        /**
         * Only the newest-neighbours kind gets the welcome button; every other kind gets the
         * message button.
         */
        private void setButton(Resources resources, AccountBasicsData accountBasicsData, FeedCarousel feedCarousel) {
            if (feedCarousel == FeedCarousel.NeighboursNewest) {
                setWelcome(resources, accountBasicsData);
            }
            else {
                setMessageButton(resources, accountBasicsData);
            }
        }

        /**
         * An unwelcomed neighbour gets the green-border button with green selector text, no icon
         * (-1 hides it) and a tap handler. A welcomed one gets the flat green button with a white
         * tick, white text and no handler, which leaves the button unclickable.
         */
        private void setWelcome(Resources resources, final AccountBasicsData neighbourData) {

            int labelResId = R.string.label_welcome_mix_case;
            int backgroundResId = R.drawable.selector_button_border_green;
            int iconResId = -1;
            int textColorResId = -1;
            ColorStateList textColorStateList = null;
            View.OnClickListener clickListener = null;

            if (neighbourData.isWelcomed()) {
                labelResId = R.string.label_welcomed_mix_case;
                backgroundResId = R.drawable.selector_button_flat_green;
                iconResId = R.drawable.ic_white_tick;
                textColorResId = R.color.white;
            }
            else {
                textColorStateList = resources.getColorStateList(R.color.selector_text_green);
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        welcomeNeighbour(neighbourData, view);
                    }
                };
            }
            setButtonView(resources, iconResId, labelResId, backgroundResId,
                    textColorResId, textColorStateList, clickListener);
        }

        /**
         * The message button looks the same for every neighbour; only its tap handler differs.
         */
        private void setMessageButton(Resources resources, final AccountBasicsData neighbourData) {

            int labelResId = R.string.label_message;
            int backgroundResId = R.drawable.selector_button_flat_green;
            int iconResId = R.drawable.ic_message;
            int textColorResId = R.color.white;
            ColorStateList textColorStateList = null;

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String neighbourId = neighbourData.getId();
                    String neighbourName = neighbourData.getName();

                    // The stored user account is read at tap time rather than at bind time.
                    AccountBasicsData myAccount = Preferences.getUserAccount(context);

                    IntentUtil intentUtil = IntentUtil.getInstance();
                    boolean canSendEvent = intentUtil.writeMessage(context, neighbourId, neighbourName, myAccount,
                            R.string.GA_CATEGORY_CLOSEST_NEIGHBOURS_CAROUSEL, R.string.GA_SCREEN_NEARBY_FEED);

                    // The message analytics event is sent only when writeMessage returns true. It
                    // always uses the closest-neighbours category, whichever carousel this page
                    // belongs to.
                    if (canSendEvent) {
                        int categoryResId = R.string.GA_CATEGORY_CLOSEST_NEIGHBOURS_CAROUSEL;
                        int actionResId = R.string.GA_ACTION_MESSAGE_TAPPED;
                        sendEvent(categoryResId, actionResId);
                    }
                }
            };

            setButtonView(resources, iconResId, labelResId, backgroundResId,
                    textColorResId, textColorStateList, clickListener);
        }

        /**
         * Shared by both button styles and by updateWelcome. Callers pass either a colour state
         * list or a real colour resource, because a null state list makes textColorResId be
         * resolved directly. An icon id of -1 hides the icon.
         */
        private void setButtonView(Resources resources, int iconResId, int labelResId, int backgroundResId,
                    int textColorResId, ColorStateList textColorStateList, View.OnClickListener clickListener) {
            buttonLabelTextView.setText(labelResId);

            boolean clickable = clickListener != null;
            Drawable background = context.getResources().getDrawable(backgroundResId);

            buttonLinearLayout.setBackgroundDrawable(background);
            buttonLinearLayout.setOnClickListener(clickListener);
            // setOnClickListener(null) does not clear the clickable flag that an earlier binding's
            // listener turned on, so the flag is set explicitly. A welcomed button then neither
            // responds to taps nor shows presses.
            buttonLinearLayout.setClickable(clickable);

            int visibility = View.VISIBLE;
            if (iconResId != -1) {
                buttonIconImageView.setImageResource(iconResId);
            }
            else {
                visibility = View.GONE;
            }

            if (textColorStateList != null) {
                buttonLabelTextView.setTextColor(textColorStateList);
            }
            else {
                int textColor = resources.getColor(textColorResId);
                buttonLabelTextView.setTextColor(textColor);
            }

            buttonIconImageView.setVisibility(visibility);
        }

        /**
         * Puts the count in front of the welcomed label with the digits bold and black. For 12
         * welcomes the text is "12 " followed by the label, and the spans cover characters 0 to 2,
         * which are the two digits. A count of 0 or less clears the text and hides the view.
         */
        private void setWelcomeCount(Context context, int welcomed) {
            SpannableStringBuilder stringBuilder = null;
            int visibility = View.VISIBLE;

            if (welcomed > 0) {
                String welcomedMixCase = context.getString(R.string.label_welcomed_mix_case);
                String welcomedText = String.format(Locale.getDefault(), "%1$d %2$s", welcomed, welcomedMixCase);

                int indexOf = String.valueOf(welcomed).length();

                stringBuilder = new SpannableStringBuilder(welcomedText);
                stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, indexOf, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.setSpan(new ForegroundColorSpan(Color.BLACK), 0, indexOf, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else {
                visibility = View.GONE;
            }

            welcomedTextView.setText(stringBuilder);
            welcomedTextView.setVisibility(visibility);
        }

        /**
         * The analytics category is taken at tap time from the adapter's current kind. The profile
         * is then opened through the owning adapter with this neighbour's id.
         */
        private void setItemClick(final AccountBasicsData neighbourData) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int categoryResId = getCategoryResId();
                    int actionResId = R.string.GA_ACTION_PROFILE_TAPPED;
                    sendEvent(categoryResId, actionResId);

                    String neighbourId = neighbourData.getId();
                    feedCarouselAdapter.intentAccountActivity(neighbourId);
                }
            });
        }

        /**
         * Year of the resident-since timestamp in the device's default time zone, or -1 when there
         * is none.
         */
        private int getResidentSinceYear(AccountBasicsData neighbourData) {
            int residentYear = -1;

            ResidentSinceDate residentSinceDate = neighbourData.getResidentSinceDate();

            if (residentSinceDate != null) {
                long timestamp = residentSinceDate.getTimestamp();

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timestamp);
                residentYear = calendar.get(Calendar.YEAR);
            }
            return residentYear;
        }

        /**
         * Logs the tap, then disables the tapped button until the request answers so it cannot be
         * sent again in the meantime.
         */
        private void welcomeNeighbour(final AccountBasicsData neighbourData, final View buttonView) {

            int categoryResId = R.string.GA_CATEGORY_NEW_NEIGHBOURS_CAROUSEL;
            int actionResId = R.string.GA_ACTION_WELCOME_TAPPED;
            sendEvent(categoryResId, actionResId);

            buttonView.setEnabled(false);

            String neighbourId = neighbourData.getId();

            NeighboursHandler.welcomeNeighbours(context, neighbourId, new ApiCallback() {

                @Override
                public void onSuccess(Data data) {
                    // If the owning screen is no longer active, nothing is touched: the button
                    // stays disabled and the neighbour's data is not marked welcomed.
                    boolean isActivityActive = feedCarouselAdapter.isActivityActive();
                    if (isActivityActive) {
                        buttonView.setEnabled(true);
                        // Reference check. If this holder still shows the same neighbour, the data
                        // and views are updated together. If the page was reused, only the data
                        // object changes, so the neighbour shows as welcomed when next bound.
                        if (boundData == neighbourData) {
                            updateWelcome(neighbourData);
                        }
                        else {
                            neighbourData.setWelcomed(true);
                            neighbourData.increaseWelcomedCount();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, String failureMessage) {
                    // The data is left unchanged, so once re-enabled the button still offers the
                    // welcome.
                    buttonView.setEnabled(true);
                    Toast.makeText(context, R.string.label_something_went_wrong, Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * Marks the neighbour welcomed and redraws the count from the value increaseWelcomedCount
         * returns. It then switches the button to the welcomed style with no listener, matching
         * what setWelcome shows for a neighbour who is already welcomed.
         */
        private void updateWelcome(AccountBasicsData neighbourData) {
            neighbourData.setWelcomed(true);
            int welcomedCount = neighbourData.increaseWelcomedCount();

            setWelcomeCount(context, welcomedCount);

            Resources resources = context.getResources();
            int labelResId = R.string.label_welcomed_mix_case;
            int backgroundResId = R.drawable.selector_button_flat_green;
            int iconResId = R.drawable.ic_white_tick;
            int textColorResId = R.color.white;

            setButtonView(resources, iconResId, labelResId, backgroundResId, textColorResId, null, null);
        }

        /**
         * Every analytics event from this carousel uses the nearby-feed screen name and a value of
         * 0.
         */
        private void sendEvent(int categoryResId, int actionResId) {
            String screenName = context.getString(R.string.GA_SCREEN_NEARBY_FEED);
            GAManager gaManager = GAManager.getInstance();
            gaManager.sendEvent(context, categoryResId, actionResId, 0, screenName);
        }

        /**
         * Reads the adapter's feedCarousel field at call time, not the kind this page was bound
         * with.
         */
        private int getCategoryResId() {
            return (feedCarousel == FeedCarousel.NeighboursNewest) ? R.string.GA_CATEGORY_NEW_NEIGHBOURS_CAROUSEL:
                    R.string.GA_CATEGORY_CLOSEST_NEIGHBOURS_CAROUSEL;
        }
    }
}
