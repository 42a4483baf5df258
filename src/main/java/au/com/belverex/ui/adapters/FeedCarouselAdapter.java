/*
 * Interleaves horizontally paged carousels of events and neighbours into a scrolling feed list,
 * placing one carousel at every fifth list row and hiding each until its data arrives. The hosting
 * list adapter calls getCount to extend the carousel list, then getItemViewType and getView per
 * row, using getOffset to map rows past carousels. Each new carousel requests its page from the
 * API, taking the "next" URL from the previous carousel of the same type, so pages load as a
 * chain. Callbacks find the waiting view holder through pendingDataSparseArray, bind it, and
 * request the following carousel's page; an empty page, an error or no next URL stops that type.
 */
package au.com.belverex.ui.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.FeedEvent;
import au.com.belverex.api.data.FeedEventData;
import au.com.belverex.api.data.FeedEventItem;
import au.com.belverex.api.data.GetNeighboursData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.EventHandler;
import au.com.belverex.api.handlers.NeighboursHandler;
import au.com.belverex.item.FeedCarouselData;
import au.com.belverex.type.FeedCarousel;
import au.com.belverex.type.ItemViewType;
import au.com.belverex.ui.ChooseInviteActivity;
import au.com.belverex.ui.EventsActivity;
import au.com.belverex.ui.GABaseFragment;
import au.com.belverex.ui.NeighboursActivity;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.IntentUtil;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.UserInterfaceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Carousels are created only inside getCount and initialise, so the host must call getCount before
 * asking for views or view types of the new rows.
 */
class FeedCarouselAdapter {

    private final Activity activity;

    /**
     * Entry k is shown at list row k * index; a failed NeighboursNewest entry is replaced by null
     * rather than removed so later carousels keep their rows.
     */
    private List<FeedCarouselData> feedCarouselDataList = null;
    // Neighbour and event data is returned asynchronously.
    // Need to know which carousel holder received the data:
    private SparseArray<CarouselViewHolder> pendingDataSparseArray = null;

    /**
     * Its isActive() result gates every API callback, so responses arriving after the screen is
     * gone are ignored.
     */
    private GABaseFragment gaBaseFragment = null;
    /**
     * The host list adapter, notified whenever carousels are removed or blanked so row positions
     * are recomputed.
     */
    private BaseAdapter baseAdapter = null;
    /**
     * May be null; it is only enabled and disabled around pager drags.
     */
    private SwipeRefreshLayout swipeRefresh = null;

    /**
     * These two flags are cleared for good when their type runs out of pages or fails, and
     * getFeedCarouselType stops creating that type.
     */
    private boolean requestEventData;
    private boolean requestClosestNeighboursData;

    // Alternates new carousels between the events and the closest neighbours types
    private FeedCarousel nextCarouselItemType;

    /**
     * The account and suburb values are only handed on to the neighbours pager adapter and the
     * account screen.
     */
    private String myAccountId = null;
    private String mySuburbId = null;
    private boolean meVerified;

    /**
     * Spacing between carousels in list rows: rows 0, 5, 10 and so on hold carousels.
     */
    private final int index = 5;

    /**
     * Construction already issues the first network request, because initialise adds the
     * NeighboursNewest carousel.
     */
    public FeedCarouselAdapter(Activity activity, GABaseFragment gaBaseFragment, BaseAdapter baseAdapter, SwipeRefreshLayout swipeRefresh, String myAccountId, String mySuburbId, boolean meVerified) {
        this.activity = activity;
        this.gaBaseFragment = gaBaseFragment;
        this.baseAdapter = baseAdapter;
        this.swipeRefresh = swipeRefresh;
        this.myAccountId = myAccountId;
        this.mySuburbId = mySuburbId;
        this.meVerified = meVerified;
        initialise();
    }

    /**
     * The first alternating carousel after the NeighboursNewest one at row 0 is an Events
     * carousel.
     */
    private void initialise() {
        nextCarouselItemType = FeedCarousel.Events;
        requestEventData = true;
        requestClosestNeighboursData = true;
        feedCarouselDataList = new ArrayList<>();
        pendingDataSparseArray = new SparseArray<>();
        // Always insert a NeighboursNewest at initialization:
        addCarouselItem(FeedCarousel.NeighboursNewest);
    }

    // region HOUSE KEEPING
    private void addCarouselItem(FeedCarousel feedCarousel) {
        // The carousel must be in the list before requesting, because requestCarouselData searches
        // the list for the previous carousel of its type.
        FeedCarouselData feedCarouselData = new FeedCarouselData(feedCarousel);
        feedCarouselDataList.add(feedCarouselData);
        requestCarouselData(feedCarouselData);
    }

    /**
     * Only the NeighboursNewest case blanks its slot; any other type is removed outright and a
     * replacement of whichever type is still wanted is appended at the end.
     */
    private void removeCarouselItem(FeedCarouselData feedCarouselData) {
        if (feedCarouselDataList != null) {
            FeedCarousel feedCarousel = feedCarouselData.getFeedCarousel();
            boolean itemRemoved = false;
            if (feedCarousel == FeedCarousel.NeighboursNewest) {
                // Do not change the size or order of feedCarouselDataList
                int position = feedCarouselDataList.indexOf(feedCarouselData);
                // indexOf returns -1 when the carousel is no longer listed, in which case nothing
                // changes and no refresh is sent.
                if (position > -1 && position < feedCarouselDataList.size()) {
                    feedCarouselDataList.set(position, null);
                    itemRemoved = true;
                }
            } else {
                // Remove the item and append a replacement carousel if one is still wanted
                itemRemoved = feedCarouselDataList.remove(feedCarouselData);
                feedCarousel = getFeedCarouselType();
                if (feedCarousel != null) {
                    addCarouselItem(feedCarousel);
                }
            }
            if (itemRemoved) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }

    // Stop requesting data of this carousel type and remove its carousels from this one on that have no data
    private void stopRequestData(FeedCarouselData feedCarouselData, FeedCarousel feedCarousel) {
        // Besides clearing the type's flag, this drops carousels of that type at or after the
        // given one that report no data through hasData(), so empty placeholders never stay in the
        // feed.
        boolean dataRemoved = false;
        switch (feedCarousel) {
            case Events:
                requestEventData = false;
                break;
            case NeighboursClosest:
                requestClosestNeighboursData = false;
                break;
        }
        int position = feedCarouselDataList.indexOf(feedCarouselData);
        // Walking from the end keeps the indices still to be visited valid while entries are
        // removed; null slots are skipped by the check below.
        for (int i = feedCarouselDataList.size() - 1; i >= position; i--) {
            FeedCarouselData carouselData = feedCarouselDataList.get(i);
            if (carouselData != null && carouselData.getFeedCarousel() == feedCarousel && !carouselData.hasData()) {
                // The pending entry is dropped too, so a late callback cannot bind a holder for a
                // carousel that is gone.
                int key = carouselData.hashCode();
                pendingDataSparseArray.remove(key);
                feedCarouselDataList.remove(i);
                dataRemoved = true;
            }
        }
        if (dataRemoved) {
            baseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null past the end of the list as well as for a blanked NeighboursNewest slot.
     */
    private FeedCarouselData getItem(int position) {
        FeedCarouselData feedCarouselData = null;
        if (position < feedCarouselDataList.size()) {
            feedCarouselData = feedCarouselDataList.get(position);
        }
        return feedCarouselData;
    }

    /**
     * Alternates while both types are wanted and falls back to the only remaining type otherwise;
     * returns null when neither is wanted. Example: both wanted and next is Events gives Events,
     * Closest, Events; once events stop, every call gives NeighboursClosest.
     */
    private FeedCarousel getFeedCarouselType() {
        FeedCarousel feedCarousel = null;

        if (requestEventData &&
                (!requestClosestNeighboursData || nextCarouselItemType == FeedCarousel.Events)) {
            feedCarousel = FeedCarousel.Events;
            nextCarouselItemType = FeedCarousel.NeighboursClosest;
        } else if (requestClosestNeighboursData &&
                (!requestEventData || nextCarouselItemType == FeedCarousel.NeighboursClosest)) {
            feedCarousel = FeedCarousel.NeighboursClosest;
            nextCarouselItemType = FeedCarousel.Events;
        }
        return feedCarousel;
    }

    /**
     * A row is a carousel only if it is a multiple of index and a carousel exists for it. Example:
     * with 3 carousels row 10 qualifies, but row 15 does not because its offset 3 is not below the
     * size.
     */
    private boolean isCarouselPosition(int listPosition, int adapterPosition) {
        boolean isCarouselPosition = false;
        if (adapterPosition < feedCarouselDataList.size() && listPosition % index == 0) {
            isCarouselPosition = true;
        }
        return isCarouselPosition;
    }

    /**
     * Counts the carousel rows strictly before position, capped at the number of carousels.
     * Example: position 6 passes rows 0 and 5 and gives 2; position 5 gives 1, which is also that
     * carousel's own index.
     */
    int getOffset(int position) {
        int offset = 0;
        int currentPosition = 0;
        while (currentPosition < position && offset < feedCarouselDataList.size()) {
            offset++;
            currentPosition += index;
        }
        return offset;
    }

    /**
     * Views of one carousel row, stored as the row view's tag so recycled rows can be recognised.
     */
    private class CarouselViewHolder {

        final ImageView iconImageView;
        final TextView titleTextView;
        final TextView linkTextView;
        final ViewPager carouselViewPager;
        final View carouselView;

        /**
         * The pager height is fixed here from the ratio, so a reused holder keeps the height
         * chosen when it was inflated.
         */
        CarouselViewHolder(Activity activity, View rootView, double viewPagerHeightRatio) {
            iconImageView = (ImageView) rootView.findViewById(R.id.imageView_icon);
            titleTextView = (TextView) rootView.findViewById(R.id.textView_title);
            linkTextView = (TextView) rootView.findViewById(R.id.textView_link);
            carouselViewPager = (ViewPager) rootView.findViewById(R.id.viewPager_carousel);
            carouselView = rootView;
            setViewPagerSize(activity, viewPagerHeightRatio);
        }

        private void setViewPagerSize(Activity activity, double viewPagerHeightRatio) {
            int screenWidth = UserInterfaceUtil.getWidth(activity.getWindowManager(), 0, false);
            // Height is the screen width divided by the ratio. Example: a width of 1080 gives 432
            // px at 2.5 and 360 px at 3.0.
            int viewPagerHeight = (int) (screenWidth / viewPagerHeightRatio);
            ViewGroup.LayoutParams layoutParams = carouselViewPager.getLayoutParams();
            layoutParams.height = viewPagerHeight;

            int margin = activity.getResources().getDimensionPixelSize(R.dimen.padding_default);
            carouselViewPager.setPageMargin(margin);

            carouselViewPager.setLayoutParams(layoutParams);
        }

        /**
         * Height 1 together with GONE collapses the row while its data is still pending or absent.
         */
        private void hideCarouselView() {
            ViewGroup.LayoutParams layoutParams = carouselView.getLayoutParams();
            layoutParams.height = 1;
            carouselView.setLayoutParams(layoutParams);
            carouselView.setVisibility(View.GONE);
        }

        private void showCarouselView() {
            ViewGroup.LayoutParams layoutParams = carouselView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            carouselView.setLayoutParams(layoutParams);
            carouselView.setVisibility(View.VISIBLE);
        }

        /**
         * Clearing first stops a recycled pager from reporting swipes against the carousel it
         * showed before.
         */
        private void setOnPageChangeListeners(final FeedCarouselData feedCarouselData) {
            carouselViewPager.clearOnPageChangeListeners();
            carouselViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Restoring the stored page through setCurrentItem yields the same position,
                    // so only real page changes are counted.
                    if (position != feedCarouselData.getPageSelected()) {
                        // Avoid sending an event if position has not changed
                        int gaCategoryResId = feedCarouselData.getCategoryResId();
                        sendEvent(gaCategoryResId, R.string.GA_ACTION_SWIPE);
                        feedCarouselData.setPageSelected(position);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Pull-to-refresh is allowed only while the pager is idle, so horizontal drags
                    // do not start a refresh.
                    boolean enable = state == ViewPager.SCROLL_STATE_IDLE;
                    enableDisableSwipeRefresh(enable);
                }
            });
        }

        private void enableDisableSwipeRefresh(boolean enable) {
            if (swipeRefresh != null) {
                swipeRefresh.setEnabled(enable);
            }
        }

        private void setViewPagerAdapter(PagerAdapter pagerAdapter, int position) {
            carouselViewPager.setAdapter(pagerAdapter);
            // Restores the page the user last left this carousel on.
            carouselViewPager.setCurrentItem(position);
        }

    }

    /**
     * False when no fragment was given or it reports itself inactive.
     */
    boolean isActivityActive() {
        return gaBaseFragment != null && gaBaseFragment.isActive();
    }
    // endregion

    public int getCount(int adapterCount) {
        // Once neither type is wanted no carousel is added and the count stays fixed.
        if (requestEventData || requestClosestNeighboursData) {
            // The bound re-reads the list size on each pass, so carousels are added until one sits
            // beyond the last row. Example: with 1 carousel and 20 items, i runs 5 to 25 and adds
            // five, giving six carousels at rows 0 to 25 of 26.
            for (int i = feedCarouselDataList.size() * index; i <= feedCarouselDataList.size() + adapterCount; i += index) {
                FeedCarousel feedCarousel = getFeedCarouselType();
                if (feedCarousel == null) {
                    break;
                } else {
                    addCarouselItem(feedCarousel);
                }
            }
        }
        // Returns only the carousel count, which the host adds to its own item count.
        return feedCarouselDataList.size();
    }

    /**
     * Returns null for rows that are not carousel rows, leaving those to the host adapter.
     */
    public View getView(LayoutInflater inflater, ViewGroup parent, View convertView, int position) {
        int adapterPosition = getOffset(position);  // Adapter position to adjust for carousel
        View view = null;
        if (isCarouselPosition(position, adapterPosition)) {
            FeedCarouselData feedCarouselData = getItem(adapterPosition);
            // hasData means only that the slot is not null; whether pages have loaded is checked
            // later in loadEvents and loadNeighbours.
            boolean hasData = feedCarouselData != null;
            // The events cards are different from the neighbour cards,
            // so they have different aspect ratios:
            double viewPagerRatio;
            if (hasData && feedCarouselData.getFeedCarousel() == FeedCarousel.Events) {
                viewPagerRatio = 2.5;
            } else {
                viewPagerRatio = 3.0;
            }

            CarouselViewHolder holder = null;
            // Only a view tagged with a CarouselViewHolder is reused; any other recycled row is
            // replaced by a fresh inflation.
            if (convertView != null) {
                Object tag = convertView.getTag();
                if (tag instanceof CarouselViewHolder) {
                    holder = (CarouselViewHolder) tag;
                }
            }
            if (holder == null) {
                view = inflater.inflate(R.layout.list_item_carousel, parent, false);
                holder = new CarouselViewHolder(activity, view, viewPagerRatio);
                view.setTag(holder);
            } else {
                view = convertView;
            }
            // The row stays hidden until loadEventView or loadNeighbourView shows it, either now
            // or from an API callback.
            holder.hideCarouselView();
            if (hasData) {
                holder.setOnPageChangeListeners(feedCarouselData);
                loadViewData(holder, feedCarouselData);
            }
        }
        return view;
    }

    /**
     * The click listener replaces any listener a recycled holder had for its previous carousel.
     */
    private void loadView(CarouselViewHolder carouselViewHolder, @DrawableRes final int resIconId, @StringRes final int resTitleId, @StringRes final int resLinkId, View.OnClickListener onClickListener) {
        carouselViewHolder.iconImageView.setImageResource(resIconId);
        carouselViewHolder.titleTextView.setText(resTitleId);
        carouselViewHolder.linkTextView.setText(resLinkId);
        carouselViewHolder.linkTextView.setOnClickListener(onClickListener);
    }

    /**
     * Clears every pending link to this carousel or this holder before registering again, so each
     * holder waits for at most one carousel.
     */
    private void loadViewData(CarouselViewHolder carouselViewHolder, FeedCarouselData feedCarouselData) {
        FeedCarousel feedCarousel = feedCarouselData.getFeedCarousel();
        // The carousel's hashCode is the key shared with the API callbacks and stopRequestData.
        int key = feedCarouselData.hashCode();
        pendingDataSparseArray.remove(key);
        // A recycled holder may still be registered for the carousel it showed before.
        int holderIndex;
        // indexOfValue compares holder references, and the loop repeats until no entry still
        // points at this holder.
        while ((holderIndex = pendingDataSparseArray.indexOfValue(carouselViewHolder)) > -1) {
            pendingDataSparseArray.removeAt(holderIndex);
        }
        switch (feedCarousel) {
            case Events:
                loadEvents(carouselViewHolder, feedCarouselData, key);
                break;
            case NeighboursClosest:
            case NeighboursNewest:
                loadNeighbours(carouselViewHolder, feedCarouselData, key);
                break;
        }
    }

    /**
     * A null list means the request has not returned; the holder then waits in
     * pendingDataSparseArray for the callback to bind it.
     */
    private void loadNeighbours(CarouselViewHolder carouselViewHolder, FeedCarouselData feedCarouselData, int key) {
        if (feedCarouselData.getNeighbourItemList() != null) {
            // Feed carousel data has been retrieved
            loadNeighbourView(carouselViewHolder, feedCarouselData);
        } else {
            // Add item to list of pending feed carousel data
            pendingDataSparseArray.put(key, carouselViewHolder);
        }
    }

    private void loadEvents(CarouselViewHolder carouselViewHolder, FeedCarouselData feedCarouselData, int key) {
        if (feedCarouselData.getFeedEventItemList() != null) {
            // Feed carousel data has been retrieved
            loadEventView(carouselViewHolder, feedCarouselData);
        } else {
            // Add item to list of pending feed carousel data
            pendingDataSparseArray.put(key, carouselViewHolder);
        }
    }

    /**
     * Newest neighbours link to the full neighbours list; closest neighbours link to inviting more
     * neighbours.
     */
    private void loadNeighbourView(CarouselViewHolder carouselViewHolder, FeedCarouselData feedCarouselData) {
        FeedCarousel feedCarousel = feedCarouselData.getFeedCarousel();
        List<AccountBasicsData> feedCarouselItemList = feedCarouselData.getNeighbourItemList();
        int position = feedCarouselData.getPageSelected();
        int titleTextResId;
        int linkTextResId;
        View.OnClickListener onClickListener;
        if (feedCarousel == FeedCarousel.NeighboursNewest) {
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intentNeighboursActivity();
                }
            };
            titleTextResId = R.string.label_welcome_your_new_neighbours;
            linkTextResId = R.string.label_see_more;
        } else {
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intentChooseInviteActivity();
                }
            };
            titleTextResId = R.string.label_neighbours_closest_to_you;
            linkTextResId = R.string.label_invite_more_neighbours;
        }
        loadView(carouselViewHolder, R.drawable.ic_welcome, titleTextResId, linkTextResId, onClickListener);
        // Binds the pager before making the row visible, so it never appears with a previous
        // carousel's pages.
        loadNeighbourCarousel(feedCarousel, carouselViewHolder, feedCarouselItemList, position);
        carouselViewHolder.showCarouselView();
    }

    /**
     * Reuses the pager's adapter when it already shows neighbours, only swapping its data;
     * otherwise a new adapter is built.
     */
    private void loadNeighbourCarousel(FeedCarousel feedCarousel, CarouselViewHolder carouselViewHolder, List<AccountBasicsData> accountItemList, int pageSelected) {
        PagerAdapter pagerAdapter = carouselViewHolder.carouselViewPager.getAdapter();
        FeedCarouselNeighboursAdapter feedCarouselNeighboursAdapter = null;
        if (pagerAdapter != null && pagerAdapter instanceof FeedCarouselNeighboursAdapter) {
            feedCarouselNeighboursAdapter = (FeedCarouselNeighboursAdapter) pagerAdapter;
        }
        if (feedCarouselNeighboursAdapter == null) {
            int padding = activity.getResources().getDimensionPixelSize(R.dimen.padding_default_large);
            // Pages are square, a third of the width UserInterfaceUtil.getWidth reports for the
            // large padding. Example: 1020 px gives 340 by 340.
            int carouselWidth = UserInterfaceUtil.getWidth(activity.getWindowManager(), padding, true) / 3;
            int carouselHeight = carouselWidth;
            feedCarouselNeighboursAdapter = new FeedCarouselNeighboursAdapter(activity, this, accountItemList, feedCarousel, mySuburbId, carouselWidth, carouselHeight);
        } else {
            feedCarouselNeighboursAdapter.setData(accountItemList, feedCarousel);
        }
        carouselViewHolder.setViewPagerAdapter(feedCarouselNeighboursAdapter, pageSelected);
    }

    /**
     * Same reuse rule as the neighbour carousel, keyed on FeedCarouselEventsAdapter.
     */
    private void loadEventCarousel(CarouselViewHolder carouselViewHolder, List<FeedEventItem> eventItemList, int pageSelected) {
        PagerAdapter pagerAdapter = carouselViewHolder.carouselViewPager.getAdapter();
        FeedCarouselEventsAdapter feedCarouselEventsAdapter = null;
        if (pagerAdapter != null && pagerAdapter instanceof FeedCarouselEventsAdapter) {
            feedCarouselEventsAdapter = (FeedCarouselEventsAdapter) pagerAdapter;
        }
        if (feedCarouselEventsAdapter == null) {
            int padding = activity.getResources().getDimensionPixelSize(R.dimen.padding_default_large);
            // Division by 2.5 happens before the int cast, so the result truncates. Example: 1020
            // px gives 408 by 408.
            int carouselWidth = (int) (UserInterfaceUtil.getWidth(activity.getWindowManager(), padding, true) / 2.5);
            int carouselHeight = carouselWidth;
            feedCarouselEventsAdapter = new FeedCarouselEventsAdapter(activity, eventItemList, carouselWidth, carouselHeight);
        } else {
            feedCarouselEventsAdapter.setData(eventItemList);
        }
        carouselViewHolder.setViewPagerAdapter(feedCarouselEventsAdapter, pageSelected);
    }

    // region API REQUESTS
    private void requestCarouselData(FeedCarouselData feedCarouselData) {
        FeedCarousel feedCarousel = feedCarouselData.getFeedCarousel();
        switch (feedCarousel) {
            case Events:
            case NeighboursClosest:
                // A carousel's own next URL is set only by a successful response, so a freshly
                // added one normally falls through to the previous carousel's URL.
                String apiUrl = feedCarouselData.getNextApiUrl();
                // If the previous carousel of this type is still loading, its URL is empty and no
                // request is made yet; requestNextCarouselData issues it once that carousel loads.
                if (ObjectUtil.isNullOrEmpty(apiUrl)) {
                    // Take the next API URL from the previous FeedCarouselData of this FeedCarousel type
                    apiUrl = getNextApiUrl(feedCarouselData);
                    if (!ObjectUtil.isNullOrEmpty(apiUrl)) {
                        requestCarouselItemData(feedCarouselData, apiUrl);
                    }
                } else {
                    requestCarouselItemData(feedCarouselData, apiUrl);
                }
                break;
            case NeighboursNewest:
                // The newest neighbours carousel always requests this fixed first page and never
                // chains to further pages.
                apiUrl = "neighbours/new?includeNearby=1&pageSize=10";
                requestNeighbourData(feedCarouselData, apiUrl);
                break;
        }
    }

    /**
     * NeighboursNewest is not handled here and so issues no request through this path.
     */
    private void requestCarouselItemData(FeedCarouselData feedCarouselData, String apiUrl) {
        FeedCarousel feedCarousel = feedCarouselData.getFeedCarousel();
        switch (feedCarousel) {
            case Events:
                requestEventData(feedCarouselData, apiUrl);
                break;
            case NeighboursClosest:
                requestNeighbourData(feedCarouselData, apiUrl);
                break;
        }
    }

    /**
     * Continues the chain after a page arrives: requests the first later carousel of the same type
     * using the URL the current page returned. Only one carousel is requested per arrival; it
     * chains on when its own page loads.
     */
    private void requestNextCarouselData(@NonNull FeedCarouselData currentFeedCarouselData) {
        FeedCarousel feedCarousel = currentFeedCarouselData.getFeedCarousel();
        int position = feedCarouselDataList.indexOf(currentFeedCarouselData);
        if (position > -1) {
            // An empty next URL means the last page has been reached, so the type stops and its
            // empty carousels are removed.
            if (ObjectUtil.isNullOrEmpty(currentFeedCarouselData.getNextApiUrl())) {
                // There is no more data: stop requesting data
                stopRequestData(currentFeedCarouselData, feedCarousel);
                return;
            }
            FeedCarouselData nextFeedCarouselData;
            // Null slots and carousels of the other type are skipped; if no later carousel of this
            // type exists yet, the URL waits on this carousel for one added later.
            for (int i = position + 1; i < feedCarouselDataList.size(); i++) {
                nextFeedCarouselData = feedCarouselDataList.get(i);
                if (nextFeedCarouselData != null && feedCarousel == nextFeedCarouselData.getFeedCarousel()) {
                    String nextApiUrl = currentFeedCarouselData.getNextApiUrl();
                    if (ObjectUtil.isNullOrEmpty(nextApiUrl)) {
                        // There is no more data: stop requesting data
                        stopRequestData(currentFeedCarouselData, feedCarousel);
                    } else {
                        if (feedCarousel == FeedCarousel.Events) {
                            requestEventData(nextFeedCarouselData, nextApiUrl);
                        } else {
                            requestNeighbourData(nextFeedCarouselData, nextApiUrl);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns the next URL of the nearest earlier carousel of the same type, which may be empty if
     * it has not loaded; only the first carousel of a type gets the fixed first-page path.
     */
    private String getNextApiUrl(FeedCarouselData feedCarouselData) {
        String apiUrl = null;
        FeedCarousel feedCarousel = feedCarouselData.getFeedCarousel();
        int position = feedCarouselDataList.indexOf(feedCarouselData);
        boolean feedCarouselLocated = false;
        FeedCarouselData previousFeedCarouselData;
        // Search backwards for the previous carousel of this type
        for (int i = position - 1; i >= 0; i--) {
            // Null slots from a blanked NeighboursNewest carousel are skipped.
            previousFeedCarouselData = feedCarouselDataList.get(i);
            if (previousFeedCarouselData != null && feedCarousel == previousFeedCarouselData.getFeedCarousel()) {
                apiUrl = previousFeedCarouselData.getNextApiUrl();
                feedCarouselLocated = true;
                break;
            }
        }
        if (!feedCarouselLocated) {
            if (feedCarousel == FeedCarousel.Events) {
                apiUrl = "feed/events?pageSize=10";
            } else if (feedCarousel == FeedCarousel.NeighboursClosest) {
                apiUrl = "neighbours/nearby";
            }
        }
        return apiUrl;
    }

    /**
     * Handles both neighbour types; the same callback serves the newest carousel and the paged
     * closest carousels.
     */
    private void requestNeighbourData(final FeedCarouselData feedCarouselData, String apiUrl) {
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                // Responses after the fragment stops being active are dropped without touching
                // views or state.
                if (isActivityActive()) {
                    if (data != null) {
                        // The cast assumes the neighbours handler always delivers
                        // GetNeighboursData.
                        GetNeighboursData.NeighboursData neighboursData = ((GetNeighboursData) data).getData();
                        int key = feedCarouselData.hashCode();
                        // Null if this carousel's row has not been bound or has since been rebound
                        // to another carousel.
                        CarouselViewHolder holder = pendingDataSparseArray.get(key);
                        pendingDataSparseArray.remove(key);
                        if (neighboursData != null) {
                            String next = neighboursData.getNext();
                            List<AccountBasicsData> items = neighboursData.getItems();
                            // Fewer than two items is treated as no data. Example: a page of one
                            // neighbour stops the type instead of showing a single-card carousel.
                            if (items != null && items.size() > 1) {
                                feedCarouselData.setNextApiUrl(next);
                                feedCarouselData.setNeighbourItemList(items);
                                // Without a waiting holder the data is only stored, and the next
                                // getView for this row binds it directly.
                                if (holder != null) {
                                    loadNeighbourView(holder, feedCarouselData);
                                }
                                requestNextCarouselData(feedCarouselData);
                            } else {
                                // Error: stop requesting data
                                stop(feedCarouselData);
                            }
                        } else {
                            // Error: stop requesting data
                            stop(feedCarouselData);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // Error: stop requesting data
                stop(feedCarouselData);
            }

            // A failed newest carousel blanks its slot; a failed closest carousel stops all
            // further closest-neighbour carousels.
            private void stop(FeedCarouselData feedCarouselData) {
                FeedCarousel feedCarousel = feedCarouselData.getFeedCarousel();
                if (feedCarousel == FeedCarousel.NeighboursNewest) {
                    removeCarouselItem(feedCarouselData);
                } else {
                    stopRequestData(feedCarouselData, feedCarousel);
                }
            }
        };
        // The callback runs later, after this method returns.
        NeighboursHandler.getByPath(activity, apiUrl, callback);
    }

    /**
     * Event carousels share one title, icon and link; only the pages and restored position differ.
     */
    private void loadEventView(CarouselViewHolder carouselViewHolder, FeedCarouselData feedCarouselData) {
        List<FeedEventItem> feedEventItemList = feedCarouselData.getFeedEventItemList();
        int position = feedCarouselData.getPageSelected();
        int titleTextResId = R.string.label_event_this_week;
        int linkTextResId = R.string.label_see_more;
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentEventsActivity();
            }
        };
        loadView(carouselViewHolder, R.drawable.ic_event, titleTextResId, linkTextResId, onClickListener);
        loadEventCarousel(carouselViewHolder, feedEventItemList, position);
        carouselViewHolder.showCarouselView();
    }

    /**
     * Mirrors requestNeighbourData, except every error path stops Events directly rather than
     * checking the carousel type.
     */
    private void requestEventData(final FeedCarouselData feedCarouselData, String nextApiUrl) {
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if (isActivityActive()) {
                    if (data != null) {
                        // The cast assumes the events handler always delivers a FeedEvent.
                        FeedEventData feedEventData = ((FeedEvent) data).getData();
                        int key = feedCarouselData.hashCode();
                        CarouselViewHolder holder = pendingDataSparseArray.get(key);
                        pendingDataSparseArray.remove(key);
                        if (feedEventData != null) {
                            String next = feedEventData.getNext();
                            List<FeedEventItem> items = feedEventData.getItems();
                            // As with neighbours, a page needs at least two items to be kept.
                            if (items != null && items.size() > 1) {
                                feedCarouselData.setNextApiUrl(next);
                                feedCarouselData.setFeedEventItemList(items);
                                if (holder != null) {
                                    loadEventView(holder, feedCarouselData);
                                }
                                // Requested after binding so later event carousels load in order,
                                // one page per carousel.
                                requestNextCarouselData(feedCarouselData);
                            } else {
                                // Error: stop requesting data
                                stopRequestData(feedCarouselData, FeedCarousel.Events);
                            }
                        } else {
                            // Error: stop requesting data
                            stopRequestData(feedCarouselData, FeedCarousel.Events);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // All errors disable requesting event data (not neighbour data)
                stopRequestData(feedCarouselData, FeedCarousel.Events);
            }
        };
        EventHandler.getFeedEvents(activity, nextApiUrl, callback);
    }
    // endregion

    public int getItemViewType(int position) {
        // -1 marks rows the host should type itself, including blanked carousel slots.
        int viewType = -1; // All non Carousel viewTypes
        int adapterPosition = getOffset(position);  // Adapter position to adjust for carousel
        if (isCarouselPosition(position, adapterPosition)) {
            FeedCarouselData feedCarouselData = getItem(adapterPosition);
            if (feedCarouselData != null) {
                FeedCarousel feedCarousel = feedCarouselData.getFeedCarousel();
                switch (feedCarousel) {
                    case Events:
                        // Both neighbour carousels share one view type because they use the same
                        // layout and pager adapter type.
                        viewType = ItemViewType.CarouselEvents.ordinal();
                        break;
                    case NeighboursClosest:
                    case NeighboursNewest:
                        viewType = ItemViewType.CarouselNeighbours.ordinal();
                        break;
                }
            }
        }
        return viewType;
    }

    /**
     * Each link logs its analytics event before the navigation starts.
     */
    private void intentNeighboursActivity() {
        sendEvent(R.string.GA_CATEGORY_NEW_NEIGHBOURS_CAROUSEL, R.string.GA_ACTION_SEE_MORE_TAPPED);
        Intent intent = new Intent(activity, NeighboursActivity.class);
        activity.startActivity(intent);
    }

    private void intentChooseInviteActivity() {
        sendEvent(R.string.GA_CATEGORY_CLOSEST_NEIGHBOURS_CAROUSEL, R.string.GA_ACTION_INVITE_MORE_TAPPED);
        Intent intent = new Intent(activity, ChooseInviteActivity.class);
        activity.startActivity(intent);
    }

    private void intentEventsActivity() {
        sendEvent(R.string.GA_CATEGORY_EVENTS_CAROUSEL, R.string.GA_ACTION_SEE_MORE_TAPPED);
        Intent intent = new Intent(activity, EventsActivity.class);
        // Started for a result, so the outcome comes back to the host activity's onActivityResult
        // with request code 100.
        activity.startActivityForResult(intent, 100);
    }

    /**
     * Public so code outside this class, such as the neighbour pages it was given this adapter,
     * can open an account screen.
     */
    public void intentAccountActivity(String accountId) {
        IntentUtil intentUtil = IntentUtil.getInstance();
        intentUtil.accountActivity(activity, accountId, myAccountId, mySuburbId, meVerified, false);
    }

    private void sendEvent(int categoryResId, int actionResId) {
        String screenName = activity.getString(R.string.GA_SCREEN_NEARBY_FEED);
        // Every carousel event is logged under the nearby feed screen name with a value of 0.
        GAManager.getInstance().sendEvent(activity, categoryResId, actionResId, 0, screenName);
    }
}
