/*
 * Feeds a RecyclerView grid of neighbour cards, two per row, led by a suburb count label, an
 * optional welcome-all row and an optional add-interests row. The adapter keeps one flat list in
 * which pairs of null entries reserve rows for those extra views. initialiseData inserts the pairs
 * and sets the row count, getItemViewType picks a view type from the row position, and
 * onBindViewHolder hands each holder its data, two list entries per neighbour row. Every holder
 * shares one NeighboursContent, which tracks the expanded card menu, welcome requests in flight
 * and how many new neighbours remain to welcome, so a tap in a card can update the welcome row and
 * the reverse. Binding the last row asks the callback for the next page, which the caller adds
 * through append.
 */
package au.com.belverex.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.AvatarData;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.NeighbourCounters;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.NeighboursHandler;
import au.com.belverex.callback.ISimpleTask;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.TaskNotification;
import au.com.belverex.ui.PersonalInterestActivity;
import au.com.belverex.utils.CompatUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.IntentUtil;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.ResizeAnimation;
import au.com.belverex.utils.ViewUtil;
import au.com.belverex.utils.XYAnimation;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Row positions and list indices differ: row r covers list entries 2r and 2r+1, so the list, its
 * null placeholders and getItemViewType have to agree on where each extra row sits.
 */
public class NeighboursAdapter extends RecyclerView.Adapter<NeighboursAdapter.BaseViewHolder> {

    /**
     * The caller's list, kept by reference and changed in place: null pairs are inserted for the
     * label, welcome and interest rows, and append adds later pages to it, so it must be mutable.
     */
    private List<AccountBasicsData> dataList;
    private String[] interestIds;
    private String mySuburb;
    private String filterSuburbName;
    private int filterDistance;
    private int itemWidth;
    private int itemHeight;
    private int padding;
    private int startPadding;
    private int topPadding;

    private Activity activity;
    private ISimpleTask callback;

    /**
     * Number of rows reported to the RecyclerView, recomputed by initialiseData from the list
     * size; each row spans two list entries.
     */
    private int count;
    private int totalNeighboursCount;
    /**
     * Highest row for which the next page was requested; setDataList resets it to 0 so a new list
     * can request again.
     */
    private int lastRequestPosition;
    private int filterTotalNeighboursCount;
    /**
     * These stay true until the matching null pair is inserted, so later appends neither insert
     * the pair twice nor miscount the leading placeholders.
     */
    private boolean addWelcomePlaceholder = true;
    private boolean addInterestPlaceholder = true;
    private boolean filterApplied = false;
    private boolean filterInterestApplied = false;
    private int menuItemPadding;

    private NeighboursContent neighboursContent; // to pass the content around child views

    public NeighboursAdapter(Activity activity, List<AccountBasicsData> dataList,
                             NeighbourCounters counters, String[] interestIds, String mySuburb,
                             String filterSuburbName, int filterDistance,
                             int itemWidth, int padding, int startPadding, int topPadding,
                             boolean filterApplied, boolean filterInterestApplied,
                             ISimpleTask callback) {
        this.activity = activity;
        this.interestIds = interestIds;
        this.mySuburb = mySuburb;
        this.itemWidth = itemWidth;
        // Card height follows the width by a fixed ratio, truncated by the int cast; a width of
        // 400 gives 417.
        this.itemHeight = (int) (this.itemWidth * 1.044872);
        this.padding = padding;
        this.startPadding = startPadding;
        this.topPadding = topPadding;
        this.callback = callback;
        // Margin given to the welcome and message icons when a card's menu is expanded; 0 is used
        // to collapse them.
        this.menuItemPadding = activity.getResources().getDimensionPixelOffset(R.dimen.padding_menu_item);

        neighboursContent = new NeighboursContent();

        setDataList(dataList, counters, filterSuburbName, filterDistance, filterApplied, filterInterestApplied);
    }

    /**
     * This is to set the list for the first time of for the new list for searching
     *
     * @param dataList new data list
     * @param counters neighbour counters object
     * @param filterDistance new filter distance
     * @param filterSuburbName new suburb filter name
     * @param filterApplied to check if there is filtering for distance or interest ids being apply
     *                         to add a label
     */
    public void setDataList(List<AccountBasicsData> dataList, NeighbourCounters counters,
                            String filterSuburbName, int filterDistance,
                            boolean filterApplied, boolean filterInterestApplied) {
        this.dataList = dataList;
        this.filterSuburbName = filterSuburbName;
        this.filterDistance = filterDistance;
        this.filterApplied = filterApplied;
        this.filterInterestApplied = filterInterestApplied;
        // A new list starts paging afresh, so rows bound later can trigger the next-page request
        // again.
        this.lastRequestPosition = 0;

        // Reset so that initialiseData inserts the welcome and interest pairs into the new list
        // again.
        addWelcomePlaceholder = true;
        addInterestPlaceholder = true;

        int welcomeNewNeighboursCount = 0;
        // When counters is null the welcome count becomes 0, so no welcome row is added, while
        // both neighbour totals keep their previous values.
        if (counters != null) {
            welcomeNewNeighboursCount = counters.getNewNotWelcomedNeighboursCount();
            this.filterTotalNeighboursCount = counters.getTotalAfterFiltering();
            this.totalNeighboursCount = counters.getTotalNeighbours();
        }
        neighboursContent.welcomeNewNeighboursCount = welcomeNewNeighboursCount;

        initialiseData(true);

        notifyDataSetChanged();
    }

    /**
     * Runs when the user's interests change: each neighbour's common-interest label is cleared,
     * every placeholder is stripped and the layout is rebuilt from the start, so the add-interests
     * row appears or goes away depending on whether any ids are set.
     */
    public void setInterestIds(String[] interestIds) {
        this.interestIds = interestIds;
        // Set the common interests label for each to blank and recalculate
        resetData();
        initialiseData(true);

        notifyDataSetChanged();
    }

    /**
     * Add extra data to the list for paging
     *
     * @param dataList new data list
     */
    public void append(List<AccountBasicsData> dataList) {
        // With no list yet, the passed page becomes the list itself; otherwise its entries are
        // added after the existing ones, placeholders included.
        if (this.dataList == null) {
            this.dataList = dataList;
        } else {
            this.dataList.addAll(dataList);
        }
        // false because the label pair is already at the front, so only a still-missing welcome or
        // interest pair may be added before the row count is refreshed.
        initialiseData(false);

        notifyDataSetChanged();
    }

    /**
     * Strips every null entry, which removes all placeholder pairs, and clears each neighbour's
     * common-interest text so it is worked out again on the next bind; the flags are reset so
     * initialiseData can insert the pairs again.
     */
    private void resetData() {
        // Set the common interests label for each to blank
        addWelcomePlaceholder = true;
        addInterestPlaceholder = true;

        int length = dataList != null ? dataList.size() : 0;
        // Walking from the end keeps the indices not yet visited stable when an entry is removed.
        for (int index = length - 1; -1 < index; index--) {
            AccountBasicsData object = dataList.get(index);

            if (object == null) {
                dataList.remove(index);
            } else {
                object.setCommonInterest(null);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        int returnVal;
        int welcomeNewNeighboursCount = neighboursContent.welcomeNewNeighboursCount;

        if (position == 0 && welcomeNewNeighboursCount > 0) {
            // The welcome label at the top
            returnVal = AppConstants.VIEW_TYPE_WELCOME;
        } else if ((position == 0 && welcomeNewNeighboursCount == 0) || (position == 1 && welcomeNewNeighboursCount > 0)) {
            // The number of neighbour label
        returnVal = AppConstants.VIEW_TYPE_LABEL;
        } else if (((position == 3 && welcomeNewNeighboursCount == 0) || (position == 4 && welcomeNewNeighboursCount > 0))
                && (interestIds == null || interestIds.length == 0)) {
            // This view add your interest (only show when no interest ids)
            returnVal = AppConstants.VIEW_TYPE_INTEREST;
        } else {
            // Every other row, including all rows past the interest row, is a pair of neighbour
            // cards.
            returnVal = AppConstants.VIEW_TYPE_DEFAULT;
        }

        return returnVal;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case AppConstants.VIEW_TYPE_LABEL:
                viewHolder = new LabelViewHolder(inflater.inflate(R.layout.view_label, parent, false));
                break;
            case AppConstants.VIEW_TYPE_WELCOME:
                viewHolder = new WelcomeViewHolder(inflater.inflate(R.layout.view_icon_button, parent, false), neighboursContent);
                break;
            case AppConstants.VIEW_TYPE_INTEREST:
                viewHolder = new InterestViewHolder(activity, inflater.inflate(R.layout.view_add_interest, parent, false), neighboursContent);
                break;
            default:
                viewHolder = new DefaultViewHolder(inflater.inflate(R.layout.list_view_item_neighbour, parent, false),
                        neighboursContent, itemWidth, itemHeight, padding, startPadding, topPadding, menuItemPadding);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder viewHolder, int position) {
        // Holders are matched by class, not by view type; the interest holder is never bound here
        // because its view and click handler are set up once when it is created.
        if (viewHolder instanceof LabelViewHolder) {
            viewHolder.setContent(activity, mySuburb, filterTotalNeighboursCount,
                    totalNeighboursCount, filterApplied);
        } else if (viewHolder instanceof WelcomeViewHolder) {
            viewHolder.setContent(activity);
        } else if (viewHolder instanceof DefaultViewHolder) {
            // Row 5 binds list entries 10 and 11; the placeholder pairs ahead of it are already
            // counted in those indices, so no offset is needed.
            int actualPosition = position * 2; // Multiply by 2 because there are 2 items per row
            AccountBasicsData[] items = getItem(actualPosition);

            viewHolder.setContent(activity, items, interestIds, filterSuburbName, actualPosition,
                    filterDistance, itemWidth, itemHeight, filterInterestApplied);

            // For paging
            int lastPosition = getItemCount() - 1;
            // Requests the next page once per last row: with 10 rows, binding row 9 sends Next and
            // stores 9, so binding row 9 again sends nothing, while after an append to 15 rows
            // binding row 14 asks again.
            if (callback != null && lastRequestPosition < position && position == lastPosition) {
                lastRequestPosition = lastPosition;
                callback.onTaskRequestResult(TaskNotification.Next);
            }
        }
    }

    @Override
    public int getItemCount() {
        return count;
    }

    /**
     * To prepare the data model for adapter
     *
     * @param isBegin to check if the adapter is to be inserted to the beginning
     */
    private void initialiseData(boolean isBegin) {
        // A null list is replaced with an empty one, so the insertions and size checks below never
        // see null.
        if (dataList == null) {
            dataList = new ArrayList<>();
        }

        // Leading placeholder entries already in the list (label, and welcome if added).
        int leadingCount = isBegin ? 0 : (addWelcomePlaceholder ? 2 : 4);
        // A list of 3 or fewer neighbours gets no pair and has too few rows to reach the interest
        // position: 3 neighbours plus the label pair make 5 entries, which is 3 rows.
        if (addInterestPlaceholder && (interestIds == null || interestIds.length == 0) && dataList.size() - leadingCount > 3) {
            // We only add this if the data list is bigger than 3, which is already full the page
            addInterestPlaceholder = false;
            // Inserted after the first 4 neighbours, past any leading placeholders already in the
            // list; a pair of leading nulls prepended later pushes it down one row. With only the
            // label it ends at list index 6–7, row 3; with the welcome row too it ends at index
            // 8–9, row 4. These are the rows getItemViewType reports as type 4. The add needs
            // enough entries, which the size check guarantees.
            dataList.add(leadingCount + 4, null);
            dataList.add(leadingCount + 4, null);
        }

        // The count is checked here, so a list built while the count is 0 never gets a welcome
        // row, even on later appends.
        if (addWelcomePlaceholder && neighboursContent.welcomeNewNeighboursCount > 0) {
            // Placeholder row for the welcome view at the top
            addWelcomePlaceholder = false;
            dataList.add(0, null);
            dataList.add(0, null);
        }

        if (isBegin) {
            // Placeholder row for the label view at the beginning (takes 2 items)
            dataList.add(0, null);
            dataList.add(0, null);
        }

        // Half the entries, rounded up for an odd size: 11 entries give round(5.5) = 6 rows, and
        // the last row holds one card because getItem returns null for its partner.
        count = Math.round((float) dataList.size() / 2);
    }

    /**
     * Returns the entry at position and the one after it; the second is null when position is the
     * last index, which DefaultViewHolder shows as an empty slot.
     */
    private AccountBasicsData[] getItem(int position) {
        AccountBasicsData data1 = dataList.get(position);
        position++;
        AccountBasicsData data2 = position < dataList.size() ? dataList.get(position) : null;

        return new AccountBasicsData[]{data1, data2};
    }

    /**
     * The three no-op setContent overloads let onBindViewHolder call the variant that matches each
     * holder's class without casts; each subclass overrides only the one it uses.
     */
    abstract static class BaseViewHolder extends RecyclerView.ViewHolder {

        BaseViewHolder(View itemView) {
            super(itemView);
        }

        protected void setContent(Context context) {
            // Do nothing
        }

        protected void setContent(Context context, String mySuburb, int totalFiltered, int totalNeighbours,
                                  boolean filterApplied) {
            // Do nothing
        }

        protected void setContent(Context context, AccountBasicsData[] items, String[] interestIds,
                                  String filterSuburbName, int position, int filterDistance,
                                  int itemWidth, int itemHeight, boolean filterInterestApplied) {
            // Do nothing
        }
    }

    /* The main neighbours' view holder */
    static class DefaultViewHolder extends BaseViewHolder {

        /**
         * The two card views inside one row layout, each driven by its own ItemViewHolder helper.
         */
        private View itemOneView;
        private View itemTwoView;

        private ItemViewHolder itemOneViewHolder;
        private ItemViewHolder itemTwoViewHolder;

        DefaultViewHolder(View itemView, NeighboursContent neighboursContent, int itemWidth, int itemHeight,
                          int padding, int startPadding, int topPadding, int menuItemPadding) {
            super(itemView);
            initialise(itemView, neighboursContent, itemWidth, itemHeight, padding, startPadding, topPadding, menuItemPadding);
        }

        private void initialise(View view, NeighboursContent neighboursContent,
                                int itemWidth, int itemHeight, int padding, int startPadding, int topPadding, int menuItemPadding) {
            itemOneView = view.findViewById(R.id.view_neighbour_one);
            itemTwoView = view.findViewById(R.id.view_neighbour_two);

            itemOneViewHolder = new ItemViewHolder(itemOneView, neighboursContent, itemWidth, itemHeight, padding, startPadding, topPadding, menuItemPadding);
            itemTwoViewHolder = new ItemViewHolder(itemTwoView, neighboursContent, itemWidth, itemHeight, padding, startPadding, topPadding, menuItemPadding);
        }

        /**
         * The first entry is always filled in and is dereferenced by ItemViewHolder.setContent, so
         * a neighbour row must start with a neighbour. The second card gets the next list index,
         * so menu selection tracks each card separately.
         */
        @Override
        protected void setContent(Context context, AccountBasicsData[] items, String[] interestIds,
                                  String filterSuburbName, int position, int filterDistance,
                                  int itemWidth, int itemHeight, boolean filterInterestApplied) {
            // First item
            itemOneViewHolder.setContent(context, items[0], interestIds, filterSuburbName, position,
                    filterDistance, itemWidth, itemHeight, filterInterestApplied);

            // Second item
            int visibility;
            // A missing partner is hidden with INVISIBLE, which keeps its layout space so the
            // remaining card keeps its place. Its old images and texts are cleared because the row
            // view is recycled.
            if (items[1] == null) {
                visibility = View.INVISIBLE;
                itemTwoViewHolder.clearContent();
            } else {
                visibility = View.VISIBLE;
                itemTwoViewHolder.setContent(context, items[1], interestIds, filterSuburbName,
                        position + 1, filterDistance, itemWidth, itemHeight, filterInterestApplied);
            }

            itemTwoView.setVisibility(visibility);
        }
    }

    /* This is to show individual neighbour item */
    static class ItemViewHolder {
        /**
         * Neighbour currently bound. The click and attach handlers read it, so setContent must
         * have set it before they fire.
         */
        private AccountBasicsData accountBasicsData;

        /**
         * The sense is inverted: true means the menu is collapsed and the next tap expands it.
         */
        private boolean menuExpand = true;
        /**
         * List index of the bound neighbour, not the row position; it is compared with
         * NeighboursContent.selectMenuPosition.
         */
        private int position;
        private int menuItemPadding;
        private NeighboursContent neighboursContent; // to pass the content around child views

        private View imageFrameLayout;
        private View infoLinearLayout;

        private ImageView avatarImageView;
        private ImageView badgeImageView;
        private ImageView welcomeImageView;
        private ImageView sendMessageImageView;
        private ImageView menuImageView;

        private TextView nameTextView;
        private TextView infoTextView;
        private TextView withinTextView;
        private TextView commonInterestTextView;

        ItemViewHolder(View view, NeighboursContent neighboursContent, int itemWidth, int itemHeight,
                       int padding, int startPadding, int topPadding, int menuItemPadding) {
            this.neighboursContent = neighboursContent;
            this.menuItemPadding = menuItemPadding;

            initialise(view, itemWidth, itemHeight, padding, startPadding, topPadding);
        }

        private void initialise(View view, int itemWidth, int itemHeight, int padding,
                                int startPadding, int topPadding) {
            imageFrameLayout = view.findViewById(R.id.frameLayout_image);
            infoLinearLayout = view.findViewById(R.id.linearLayout_info);
            avatarImageView = view.findViewById(R.id.imageView_avatar);
            badgeImageView = view.findViewById(R.id.imageView_badge);
            welcomeImageView = view.findViewById(R.id.imageView_welcome);
            sendMessageImageView = view.findViewById(R.id.imageView_send_message);
            menuImageView = view.findViewById(R.id.imageView_menu);
            View gradientView = view.findViewById(R.id.view_image_gradient);

            nameTextView = view.findViewById(R.id.textView_name);
            infoTextView = view.findViewById(R.id.textView_info);
            withinTextView = view.findViewById(R.id.textView_within);
            commonInterestTextView = view.findViewById(R.id.textView_common_interest);

            // The avatar is pushed down by topPadding, so it is that much shorter than the card.
            // With itemHeight 417 and topPadding 20 it is 397 tall, and the gradient covers a
            // quarter of that, 99.
            int height = itemHeight - topPadding;
            setSize(imageFrameLayout, itemWidth, itemHeight, padding);
            setSize(avatarImageView, itemWidth, height, 0);
            setSize(gradientView, itemWidth, (int) (height * .25), 0);
            setSize(infoLinearLayout, itemWidth - startPadding, ViewGroup.LayoutParams.WRAP_CONTENT, 0);

            // Half the padding goes on the card's left edge and startPadding on the info block and
            // avatar. The gradient's bottom margin equals the padding that setSize added to the
            // frame's height.
            setLinearLayoutMargin(view, padding /2);
            setLinearLayoutMargin(infoLinearLayout, startPadding);
            setFrameLayoutMargin(avatarImageView, startPadding, topPadding, 0);
            setFrameLayoutMargin(gradientView, 0, 0, padding);

            menuImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    intentMenu();
                }
            });

            welcomeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    welcomeNeighbour(view);
                }
            });

            sendMessageImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    intentWriteMessage(view);
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    intentProfileActivity(view);
                }
            });

            // Rows are recycled, so the expanded menu is tied to a list index rather than to a
            // view. On attach, a card whose index is the selected one redraws its expanded icons
            // and becomes the selected holder. On detach, the selected holder drops its icons and
            // margins and releases the reference, but selectMenuPosition is kept, so scrolling
            // back restores the menu.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    if (neighboursContent.selectMenuPosition == position) {
                        // The welcome icon is active only while this neighbour is unwelcomed and
                        // no welcome-all has succeeded, and it is disabled while either kind of
                        // request is in flight. The same check is repeated in setMenu and
                        // runMenuAnimation.
                        if (!accountBasicsData.isWelcomed() && !neighboursContent.welcomedNewNeighbours) {
                            welcomeImageView.setImageResource(R.drawable.selector_icon_welcome_smile_round);
                            boolean enable = !neighboursContent.welcomingAllNewNeighbours && !accountBasicsData.isWelcoming();
                            welcomeImageView.setEnabled(enable);
                        } else {
                            welcomeImageView.setImageResource(R.drawable.ic_welcome_smile_round_grey_normal);
                            welcomeImageView.setEnabled(false);
                        }

                        sendMessageImageView.setImageResource(R.drawable.selector_icon_message_round);
                        setMenuImageViewMargin(menuItemPadding);

                        menuExpand = false;
                        neighboursContent.selectMenuItemViewHolder = ItemViewHolder.this;
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    ItemViewHolder itemViewHolder = neighboursContent.selectMenuItemViewHolder;
                    if (itemViewHolder == ItemViewHolder.this) {
                        itemViewHolder.welcomeImageView.setImageDrawable(null);
                        itemViewHolder.sendMessageImageView.setImageDrawable(null);
                        itemViewHolder.setMenuImageViewMargin(0);

                        itemViewHolder.menuExpand = true;
                        neighboursContent.selectMenuItemViewHolder = null;
                    }
                }
            });
        }

        /**
         * Casts to FrameLayout params, so the view's parent must be a FrameLayout; the right
         * margin is always 0.
         */
        private void setFrameLayoutMargin(View view, int start, int top, int bottom) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            params.setMargins(start, top, 0, bottom);

            view.setLayoutParams(params);
        }

        /**
         * Only the left margin is set; the other three are zeroed.
         */
        private void setLinearLayoutMargin(View view, int start) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.setMargins(start,0, 0,0);

            view.setLayoutParams(params);
        }

        /**
         * Padding is added to both dimensions; WRAP_CONTENT survives only because it is passed
         * with padding 0.
         */
        private void setSize(View view, int width, int height, int padding) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width + padding;
            params.height = height + padding;

            view.setLayoutParams(params);
        }

        /* This is to set the content for view, it will work for both the firs and second view item */
        private void setContent(Context context, AccountBasicsData data, String[] interestIds,
                                String filterSuburbName, int position, int filterDistance,
                                int itemWidth, int itemHeight, boolean filterInterestApplied) {
            // Stores the index and data first, since the click and attach handlers read them.
            // Binds the avatar, name, distance, location and common-interest label, then refreshes
            // the badge and menu so nothing from the neighbour last shown in this recycled view
            // remains.
            this.position = position;
            this.accountBasicsData = data;

            // Set the data
            AvatarData avatarData = data.getAvatar();
            ViewUtil.getInstance().loadImageCenterCrop(context, avatarImageView, avatarData.getMedium(),
                    -1, itemWidth, itemHeight);

            String name = data.getName();
            String filterInfo = data.getDistanceWithin(context, filterDistance);
            String commonInterest = data.getInterestLabelCount(context, interestIds, filterInterestApplied);
            // Location shows the short address for neighbours with the same-suburb relation;
            // otherwise it shows the filtered suburb when a suburb filter is set, or else the
            // neighbour's own suburb.
            String info = ("account-seen-from-same-suburb".equals(data.getRelation()))
                    ? data.getFormattedAddressShort()
                    : (ObjectUtil.isNullOrEmpty(filterSuburbName)) ? data.getSuburbName() : filterSuburbName;
            // GONE rather than INVISIBLE, so an empty label takes no space.
            int interestVisibility = ObjectUtil.isNullOrEmpty(commonInterest) ? View.GONE : View.VISIBLE;

            nameTextView.setText(name);
            infoTextView.setText(info);
            withinTextView.setText(filterInfo);
            commonInterestTextView.setText(commonInterest);
            commonInterestTextView.setVisibility(interestVisibility);

            setBadge(context, data);
            setMenu();
        }

        /**
         * The lead badge wins over verified; with neither, the image is cleared so a recycled card
         * doesn't keep the previous badge.
         */
        private void setBadge(Context context, AccountBasicsData data) {
            if (data.isLead()) {
                ViewUtil.getInstance().loadImage(context, badgeImageView, R.drawable.ic_suburb_lead_normal);
            } else if (data.isVerified()) {
                ViewUtil.getInstance().loadImage(context, badgeImageView, R.drawable.ic_verified_normal);
            } else {
                badgeImageView.setImageDrawable(null);
            }
        }

        /**
         * With welcome visible, the menu icon is the more button, and the welcome and message
         * icons are drawn expanded only for the selected index. Without it, the menu icon becomes
         * a message button and both icons are cleared, since intentMenu then opens messaging
         * directly.
         */
        private void setMenu() {
            int resId;
            if (accountBasicsData.isWelcomeVisible()) {
                resId = R.drawable.selector_icon_more_round_grey; // visible

                if (neighboursContent.selectMenuPosition == position) {
                    if (!accountBasicsData.isWelcomed() && !neighboursContent.welcomedNewNeighbours) {
                        welcomeImageView.setImageResource(R.drawable.selector_icon_welcome_smile_round);
                        boolean enable = !neighboursContent.welcomingAllNewNeighbours && !accountBasicsData.isWelcoming();
                        welcomeImageView.setEnabled(enable);
                    } else {
                        welcomeImageView.setImageResource(R.drawable.ic_welcome_smile_round_grey_normal);
                        welcomeImageView.setEnabled(false);
                    }

                    sendMessageImageView.setImageResource(R.drawable.selector_icon_message_round);

                    setMenuImageViewMargin(menuItemPadding);
                } else {
                    welcomeImageView.setImageDrawable(null);
                    sendMessageImageView.setImageDrawable(null);

                    setMenuImageViewMargin(0);
                }
            } else {
                resId = R.drawable.selector_icon_message_grey; // send message visible
                sendMessageImageView.setImageDrawable(null);
                welcomeImageView.setImageDrawable(null);
            }

            menuImageView.setImageResource(resId);
        }

        /**
         * Moves the welcome icon by its right margin and the message icon by its bottom margin;
         * menuItemPadding spreads them for the expanded menu, and 0 removes the offset.
         */
        private void setMenuImageViewMargin(int margin) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) welcomeImageView.getLayoutParams();
            params.rightMargin = margin;
            welcomeImageView.setLayoutParams(params);

            params = (FrameLayout.LayoutParams) sendMessageImageView.getLayoutParams();
            params.bottomMargin = margin;
            sendMessageImageView.setLayoutParams(params);
        }

        /**
         * Used for an empty slot; clears images and texts but keeps accountBasicsData and
         * position, and the caller hides the view.
         */
        private void clearContent() {
            avatarImageView.setImageDrawable(null);
            welcomeImageView.setImageDrawable(null);
            sendMessageImageView.setImageDrawable(null);
            menuImageView.setImageDrawable(null);
            badgeImageView.setImageDrawable(null);

            nameTextView.setText(null);
            infoTextView.setText(null);
            withinTextView.setText(null);
            commonInterestTextView.setText(null);
        }

        /**
         * Expanding collapses the card that was open before, by animation, and flips its flag back
         * so its next tap expands again; this card is then recorded as selected. Tapping the open
         * card collapses it and clears the selection to -1.
         */
        private void intentMenu() {
            if (accountBasicsData.isWelcomeVisible()) {
                int padding = 0;
                Context context = menuImageView.getContext();

                neighboursContent.sendEvent(context, R.string.GA_ACTION_ELLIPSES_TAPPED);

                if (menuExpand) {
                    padding = menuItemPadding;
                    menuExpand = false;

                    // We will collapse the previous via animation
                    if (neighboursContent.selectMenuItemViewHolder != null) {
                        neighboursContent.selectMenuItemViewHolder.menuExpand = true;
                        neighboursContent.selectMenuItemViewHolder.runMenuAnimation(0);
                    }

                    neighboursContent.selectMenuPosition = position;
                    neighboursContent.selectMenuItemViewHolder = this;
                } else {
                    menuExpand = true;

                    neighboursContent.selectMenuPosition = -1;
                    neighboursContent.selectMenuItemViewHolder = null;
                }

                runMenuAnimation(padding);
            } else {
                intentWriteMessage(menuImageView);
            }
        }

        /**
         * Logs the tap, then opens the neighbour's account screen by its id.
         */
        private void intentProfileActivity(View view) {
            Context context = view.getContext();

            neighboursContent.sendEvent(context, R.string.GA_ACTION_MEMBER_PROFILE_TAPPED_LIST_VIEW);

            String accountId = accountBasicsData.getId();

            IntentUtil.getInstance().accountActivity(context, accountId, false);
        }

        /**
         * The message event is logged only when writeMessage reports that messaging started; the
         * user's own account from Preferences is passed along with the target id and name.
         */
        private void intentWriteMessage(View view) {
            Context context = view.getContext();
            String accountId = accountBasicsData.getId();
            String name = accountBasicsData.getName();
            AccountBasicsData userAccountBasicsData = Preferences.getUserAccount(context);

            boolean isStartMessaging = IntentUtil.getInstance().writeMessage(context, accountId, name, userAccountBasicsData,
                    R.string.GA_CATEGORY_NEIGHBOURS, R.string.GA_SCREEN_NEIGHBOURS);

            if (isStartMessaging) {
                neighboursContent.sendEvent(context, R.string.GA_ACTION_MESSAGE_TAPPED);
            }
        }

        /**
         * Welcomes one neighbour optimistically. Before the request it marks the neighbour as
         * welcoming, disables the icon and adjusts the shared count and welcome row; on failure it
         * undoes those steps.
         */
        private void welcomeNeighbour(View view) {
            Context context = view.getContext();

            neighboursContent.sendEvent(context, R.string.GA_ACTION_WELCOME_TAPPED);

            // The data object this request is for. The holder may be bound to another neighbour
            // before the callback runs, so the identity checks below update the icon only if it
            // still shows this one.
            final AccountBasicsData currentAccountBasicsData = accountBasicsData; // maintain
            String accountId = accountBasicsData.getId();
            // The count as it was before the tap; the callbacks compare this snapshot, not the
            // live value, to choose between the single-neighbour path and the last-neighbour path.
            final int welcomeNewNeighboursCount = neighboursContent.welcomeNewNeighboursCount;

            accountBasicsData.setWelcoming(true);
            welcomeImageView.setEnabled(false);

            // With more than one left, the count drops by one and the welcome row's label is
            // refreshed, so 3 becomes 2. Welcoming the last one (count 1 or less) sets the
            // welcome-all flag instead, which disables every welcome icon and the welcome button
            // until the reply.
            if (welcomeNewNeighboursCount > 1) {
                neighboursContent.welcomeNewNeighboursCount--; // number of new neighbours to be welcomed
                if (neighboursContent.welcomeItemViewHolder != null) { // The label view is shown
                    neighboursContent.welcomeItemViewHolder.setContent(context); // update the top label
                }
            } else {
                neighboursContent.welcomingAllNewNeighbours = true;

                if (neighboursContent.welcomeItemViewHolder != null) {
                    neighboursContent.welcomeItemViewHolder.buttonLinearLayout.setEnabled(false);
                }
            }

            NeighboursHandler.welcomeNeighbours(context, accountId, new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    currentAccountBasicsData.setWelcoming(false);
                    currentAccountBasicsData.setWelcomed(true);

                    if (currentAccountBasicsData == accountBasicsData) {
                        welcomeImageView.setImageResource(R.drawable.ic_welcome_smile_round_grey_normal);
                    }

                    // Only the request that covered the last neighbour marks everyone welcomed,
                    // redraws the welcome row in its done state and collapses it after a delay.
                    if (welcomeNewNeighboursCount == 1) {
                        neighboursContent.welcomingAllNewNeighbours = false;
                        neighboursContent.welcomedNewNeighbours = true;

                        if (neighboursContent.welcomeItemViewHolder != null) {
                            neighboursContent.welcomeItemViewHolder.setContent(context);
                            neighboursContent.welcomeItemViewHolder.runResizeAnimation();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, String errorMessage) {
                    // Reverses the optimistic steps: clears both in-flight flags, re-enables the
                    // icon if it still shows this neighbour, and gives back the count taken at the
                    // tap, so a failed welcome from 3 returns the label to 3.
                    neighboursContent.welcomingAllNewNeighbours = false;
                    currentAccountBasicsData.setWelcoming(false);

                    if (currentAccountBasicsData == accountBasicsData) {
                        welcomeImageView.setEnabled(true);
                    }

                    if (welcomeNewNeighboursCount > 1) {
                        neighboursContent.welcomeNewNeighboursCount++;
                    }

                    if (neighboursContent.welcomeItemViewHolder != null) {
                        neighboursContent.welcomeItemViewHolder.buttonLinearLayout.setEnabled(true);
                        neighboursContent.welcomeItemViewHolder.setContent(context);
                    }

                    Toast.makeText(context, R.string.label_something_went_wrong, Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * Sets the icon images and states, then animates both icons to the given margin over 600
         * ms; expanding passes menuItemPadding and collapsing passes 0.
         */
        private void runMenuAnimation(int padding) {
            if (!accountBasicsData.isWelcomed() && !neighboursContent.welcomedNewNeighbours) {
                welcomeImageView.setImageResource(R.drawable.selector_icon_welcome_smile_round);
                boolean enable = !neighboursContent.welcomingAllNewNeighbours && !accountBasicsData.isWelcoming();
                welcomeImageView.setEnabled(enable);

            } else {
                welcomeImageView.setImageResource(R.drawable.ic_welcome_smile_round_grey_normal);
                welcomeImageView.setEnabled(false);
            }

            sendMessageImageView.setImageResource(R.drawable.selector_icon_message_round);

            Animation anim = new XYAnimation(welcomeImageView, sendMessageImageView, padding, 600L);
            welcomeImageView.startAnimation(anim);
        }
    }

    /* This is to show the total number of neighbours in a suburb */
    static class LabelViewHolder extends BaseViewHolder {

        private TextView labelTextView;

        LabelViewHolder(View itemView) {
            super(itemView);
            initialise(itemView);
        }

        private void initialise(View view) {
            labelTextView = view.findViewById(R.id.textView_label);
        }

        /* This is for the "x neighbours in suburb" label */
        @Override
        protected void setContent(Context context, String mySuburb, int totalFiltered,
                                  int totalNeighbours, boolean filterApplied) {
            Resources res = context.getResources();
            // Groups thousands, so 12345 prints as 12,345.
            DecimalFormat formatter = new DecimalFormat("#,###,###");
            String sTotalNeighbours = formatter.format(totalNeighbours);
            String label;
            if (filterApplied) {
                String sTotalFiltered = formatter.format(totalFiltered);
                // Both plural forms pick their quantity by the overall total. With a filter, the
                // filtered total is shown against that total; without one, the total is paired
                // with the user's suburb.
                label = res.getQuantityString(R.plurals.label_neighbours_match_your_search, totalNeighbours, sTotalFiltered, sTotalNeighbours);
            } else {
                label = res.getQuantityString(R.plurals.label_neighbours_in_suburb, totalNeighbours, sTotalNeighbours, mySuburb);
            }

            labelTextView.setText(label);
        }
    }

    /* This is to show the message welcome you new neighbours */
    static class WelcomeViewHolder extends BaseViewHolder {
        /**
         * Registers itself in the shared content while attached, so taps on cards can refresh its
         * label or collapse it.
         */
        private NeighboursContent neighboursContent; // to pass the content around child views
        private View buttonLinearLayout;
        private ImageView iconImageView;
        private TextView labelTextView;
        private View main; // this will be use to animate the resizing after all neighbours welcomed

        WelcomeViewHolder(View itemView, NeighboursContent neighboursContent) {
            super(itemView);
            this.neighboursContent = neighboursContent;
            this.main = itemView;

            initialise();
        }

        private void initialise() {
            buttonLinearLayout = main.findViewById(R.id.linearLayout_button);
            iconImageView = main.findViewById(R.id.imageView_icon);
            labelTextView = main.findViewById(R.id.textView_label);

            buttonLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    welcomeAllNeighbours(view.getContext());
                }
            });

            // The row stays in the list after everyone is welcomed, so on every attach the height
            // is set to 0 when welcomedNewNeighbours is true; otherwise the label is refreshed and
            // the height is set to WRAP_CONTENT.
            main.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    neighboursContent.welcomeItemViewHolder = WelcomeViewHolder.this;

                    int height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    if (neighboursContent.welcomedNewNeighbours) {
                        height = 0; // hide
                    } else {
                        Context context = view.getContext();
                        setContent(context);
                    }

                    ViewGroup.LayoutParams params = main.getLayoutParams();
                    params.height = height;
                    main.setLayoutParams(params);
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    neighboursContent.welcomeItemViewHolder = null;
                }
            });
        }

        @Override
        protected void setContent(Context context) {
            Resources res = context.getResources();

            int padding = res.getDimensionPixelOffset(R.dimen.padding_default_small);
            int welcomeNewNeighboursCount = neighboursContent.welcomeNewNeighboursCount;

            String label;
            int iconResId;
            int textSelector;
            int backgroundResId;
            boolean enabled;
            boolean clickable;

            // Done state: grey background and white text, enabled but not clickable, so taps do
            // nothing. Otherwise the green button is enabled and clickable unless a welcome-all
            // request is in flight.
            if (neighboursContent.welcomedNewNeighbours) {
                label = res.getQuantityString(R.plurals.label_neighbours_welcomed, welcomeNewNeighboursCount,
                        welcomeNewNeighboursCount);
                iconResId = R.drawable.selector_icon_smiley_face_white;
                textSelector = R.color.selector_text_white;
                backgroundResId = R.drawable.shape_button_light_grey;
                enabled = true;
                clickable = false;
            } else {
                label = res.getQuantityString(R.plurals.label_welcome_new_neighbour, welcomeNewNeighboursCount,
                        welcomeNewNeighboursCount);
                iconResId = R.drawable.selector_icon_smiley_face;
                textSelector = R.color.selector_text_green;
                backgroundResId = R.drawable.selector_button_border_green;
                enabled = !neighboursContent.welcomingAllNewNeighbours;
                clickable = enabled;
            }

            ColorStateList textColorStateList = CompatUtil.getInstance().getColorStateList(res, textSelector);

            labelTextView.setTextColor(textColorStateList);
            iconImageView.setImageResource(iconResId);
            labelTextView.setText(label);
            buttonLinearLayout.setBackgroundResource(backgroundResId);
            // Padding is set again after the background, because setting a background resource can
            // replace a view's padding with the drawable's own.
            buttonLinearLayout.setPadding(padding, padding, padding, padding);
            buttonLinearLayout.setEnabled(enabled);
            buttonLinearLayout.setClickable(clickable);
        }

        /**
         * Logs the tap, marks the request as in flight, and disables the button and the expanded
         * card's welcome icon until the reply.
         */
        private void welcomeAllNeighbours(Context context) {
            neighboursContent.sendEvent(context, R.string.GA_ACTION_WELCOME_ALL_TAPPED);

            neighboursContent.welcomingAllNewNeighbours = true;

            if (neighboursContent.selectMenuItemViewHolder != null) {
                neighboursContent.selectMenuItemViewHolder.welcomeImageView.setEnabled(false);
            }

            buttonLinearLayout.setEnabled(false);

            NeighboursHandler.welcomeAllNeighbours(context, new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    // Only the expanded card's icon is greyed here; other cards pick up the
                    // welcomed state from this shared flag when they are next bound or expanded.
                    neighboursContent.welcomedNewNeighbours = true;
                    neighboursContent.welcomingAllNewNeighbours = false;

                    if (neighboursContent.selectMenuItemViewHolder != null) {
                        neighboursContent.selectMenuItemViewHolder.welcomeImageView.setImageResource(R.drawable.ic_welcome_smile_round_grey_normal);
                        neighboursContent.selectMenuItemViewHolder.welcomeImageView.setEnabled(false);
                    }

                    setContent(context);
                    runResizeAnimation();
                }

                @Override
                public void onFailure(int statusCode, String errorMessage) {
                    neighboursContent.welcomingAllNewNeighbours = false;

                    // Failure re-enables the expanded card's icon only if that neighbour was not
                    // already welcomed on its own.
                    if (neighboursContent.selectMenuItemViewHolder != null) {
                        AccountBasicsData accountBasicsData = neighboursContent.selectMenuItemViewHolder.accountBasicsData;
                        if (!accountBasicsData.isWelcomed()) {
                            neighboursContent.selectMenuItemViewHolder.welcomeImageView.setEnabled(true);
                        }
                    }

                    buttonLinearLayout.setEnabled(true);

                    Toast.makeText(context, R.string.label_something_went_wrong, Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * Waits 3000 ms, then animates the row to height 0 over 1000 ms; if the row attaches again
         * later, its height is set to 0 directly.
         */
        private void runResizeAnimation()
        {
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation anim = new ResizeAnimation(main, 0, 1000L);
                    main.startAnimation(anim);
                }
            }, 3000L);
        }
    }

    /**
     * Holder for the add-interests row, shown only while the user has no interest ids; tapping its
     * text opens the interests screen.
     */
    static class InterestViewHolder extends BaseViewHolder {

        private NeighboursContent neighboursContent;

        InterestViewHolder(Activity activity, View itemView, NeighboursContent neighboursContent) {
            super(itemView);

            this.neighboursContent = neighboursContent;
            initialise(activity, itemView);
        }

        private void initialise(final Activity activity, View view) {
            TextView addYourInterestTextView = view.findViewById(R.id.textView_add_interest);

            addYourInterestTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    intentInterestActivity(activity);
                }
            });
        }

        private void intentInterestActivity(Activity activity) {
            neighboursContent.sendEvent(activity, R.string.GA_ACTION_ADD_INTERESTS_BUTTON_TAPPED);

            Intent intent = new Intent(activity, PersonalInterestActivity.class);
            // The result for request code AppConstants.REQUEST_CODE_EDIT is delivered to this
            // activity's onActivityResult.
            activity.startActivityForResult(intent, AppConstants.REQUEST_CODE_EDIT);
        }
    }

    /**
     * One instance per adapter, shared by every holder the adapter creates; its private fields are
     * read and written directly by the nested holders, which share the outer class.
     */
    static class NeighboursContent {

        private WelcomeViewHolder welcomeItemViewHolder;
        /**
         * Card whose menu is drawn expanded, or null while that card is detached or no menu is
         * open.
         */
        private ItemViewHolder selectMenuItemViewHolder;
        /**
         * List index of the open menu, or -1 for none; it survives detach so the menu is restored
         * when the card scrolls back.
         */
        private int selectMenuPosition;
        /**
         * Set once a welcome-all or the last single welcome succeeds; only the constructor sets it
         * false.
         */
        private boolean welcomedNewNeighbours;
        /**
         * True while a welcome-all request, or the single welcome of the last neighbour, is
         * pending; it disables every welcome control.
         */
        private boolean welcomingAllNewNeighbours;
        /**
         * New neighbours still to welcome, taken from the counters; a single welcome decrements it
         * only while it is above 1.
         */
        private int welcomeNewNeighboursCount;

        private NeighboursContent() {
            welcomeItemViewHolder = null;
            selectMenuItemViewHolder = null;
            selectMenuPosition = -1;
            welcomedNewNeighbours = false;
            welcomingAllNewNeighbours = false;
            welcomeNewNeighboursCount = 0;
        }

        /**
         * Logs a Neighbours-category analytics event with the given action, value 0 and the
         * Neighbours screen name.
         */
        protected void sendEvent(Context context, int actionResId) {
            String screenName = context.getString(R.string.GA_SCREEN_NEIGHBOURS);
            GAManager.getInstance().sendEvent(context, R.string.GA_CATEGORY_NEIGHBOURS, actionResId, 0, screenName);
        }
    }
}
