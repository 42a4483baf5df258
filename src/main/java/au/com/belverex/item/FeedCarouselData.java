/*
 * Keeps the state of one feed carousel. The carousel type is fixed, while the neighbour list,
 * event list, next page URL and selected page are filled in or changed later through the setters.
 * The class reports whether there is enough content to show and maps the type to a string resource
 * used as an analytics category.
 */
package au.com.belverex.item;

import android.support.annotation.StringRes;

import au.com.belverex.R;
import au.com.belverex.api.data.FeedEventItem;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.type.FeedCarousel;

import java.util.List;

public class FeedCarouselData {
    private final FeedCarousel feedCarousel;

    private List<AccountBasicsData> neighbourItemList;
    private List<FeedEventItem> feedEventItemList;

    private String nextApiUrl;

    private int pageSelected;

    /**
     * Both lists and the next URL start as null and the page index starts at 0, so hasData returns
     * false until a list with at least two items is set.
     */
    public FeedCarouselData(FeedCarousel feedCarousel) {
        this.feedCarousel = feedCarousel;
        this.neighbourItemList = null;
        this.feedEventItemList = null;

        this.nextApiUrl = null;

        this.pageSelected = 0;
    }

    public FeedCarousel getFeedCarousel() {
        return feedCarousel;
    }

    public List<AccountBasicsData> getNeighbourItemList() {
        return neighbourItemList;
    }

    public List<FeedEventItem> getFeedEventItemList() {
        return feedEventItemList;
    }

    public void setNeighbourItemList(List<AccountBasicsData> neighbourItemList) {
        this.neighbourItemList = neighbourItemList;
    }

    public void setFeedEventItemList(List<FeedEventItem> feedEventItemList) {
        this.feedEventItemList = feedEventItemList;
    }

    public String getNextApiUrl() {
        return nextApiUrl;
    }

    public void setNextApiUrl(String nextApiUrl) {
        this.nextApiUrl = nextApiUrl;
    }

    public int getPageSelected() {
        return pageSelected;
    }

    public void setPageSelected(int pageSelected) {
        this.pageSelected = pageSelected;
    }

    /**
     * Each list needs more than one element to count, and either list alone is enough. For
     * example, a single neighbour and a null event list gives false, while two events give true.
     */
    public boolean hasData() {
        return ((neighbourItemList != null && neighbourItemList.size() > 1)
                || (feedEventItemList != null && feedEventItemList.size() > 1));
    }

    /**
     * Picks the analytics category string resource for the carousel type.
     */
    @StringRes
    public int getCategoryResId() {
        // Any FeedCarousel constant without a matching case below leaves this at 0. Because the
        // switch reads the enum, a null feedCarousel would throw a NullPointerException here.
        @StringRes int categoryResId = 0;
        switch (feedCarousel) {
            case NeighboursNewest:
                categoryResId = R.string.GA_CATEGORY_NEW_NEIGHBOURS_CAROUSEL;
                break;
            case NeighboursClosest:
                categoryResId = R.string.GA_CATEGORY_CLOSEST_NEIGHBOURS_CAROUSEL;
                break;
            case Events:
                categoryResId = R.string.GA_CATEGORY_EVENTS_CAROUSEL;
                break;
        }

        return categoryResId;
    }
}
