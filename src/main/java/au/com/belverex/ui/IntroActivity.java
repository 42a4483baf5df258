/*
 * Runs a four-page intro pager. loadData builds the page fragments once, in a fixed order, into
 * fragmentList, and the adapter serves them by position, so NUM_PAGES has to match that list. The
 * page listener cross-fades the two pages involved while a swipe is in progress. When the swipe
 * settles, it starts the selected page's animation, and each newly selected page is recorded as a
 * screen view. The first page's screen view is sent directly at the end of onCreate.
 */
package au.com.belverex.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import au.com.belverex.R;
import au.com.belverex.type.IntroAction;
import au.com.belverex.ui.utils.CirclePageIndicator;
import au.com.belverex.ui.utils.IntroData;
import au.com.belverex.utils.GAManager;

import java.util.ArrayList;

public class IntroActivity extends GABaseFragmentActivity {

    /**
     * Must equal the number of fragments loadData adds. A larger value would make getItem index
     * past the end of fragmentList.
     */
    private static final int NUM_PAGES = 4;

    private PagerAdapter mPagerAdapter;
    /**
     * Holds one instance per page, in page order. The adapter, the fade logic and the idle
     * animation all index into it by position.
     */
    private final ArrayList<BaseIntroFragment> fragmentList = new ArrayList<BaseIntroFragment>();

    private CirclePageIndicator circleIndicator;

    /**
     * The last page reported by onPageSelected, starting at 0 to match the initial page. It picks
     * which fragment animates once scrolling stops.
     */
    private int pageNum = 0;

    public Boolean carouselFirstTime = true;
    public Boolean popupFirstTime = true;
    public Boolean chatFirstTime = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intro_pager);

        hideActionBar();

        // Must run before setAdapter, because the adapter reads fragmentList when it asks for
        // pages.
        loadData();

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                pageNum = position;
                sendGAEvent(pageNum);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Position below 3 guarantees that position + 1 is still a valid page. For
                // example, dragging from page 1 toward page 2 with offset 0.25 fades page 1 to
                // 0.75 and page 2 to 0.25.
                if ((position < 3)) {
                    BaseIntroFragment a = fragmentList.get(position);
                    a.fadeLayout(1 - positionOffset);

                    BaseIntroFragment b = fragmentList.get(position + 1);
                    b.fadeLayout(positionOffset);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Runs once the swipe has fully settled, so the animation starts on the page the
                // user landed on rather than one passed over.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    BaseIntroFragment frag = fragmentList.get(pageNum);
                    frag.startAnimation(pageNum);
                }
            }

        });

        // instantiate pager indicator
        circleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // The indicator is bound to the same pager so its dots follow the current page.
        circleIndicator.setViewPager(viewPager);

        // send first intro screen GA tag
        sendGAEvent(0);
    }

    /**
     * Creates the four pages in display order; the order of the adds is the page order. Each page
     * gets a background, header, title, info text, title size resource, action label and text
     * colour. The first three use the skip label with white text, and the last uses the
     * get-started label with green text.
     */
    private void loadData() {
        // Welcome fragment
        WelcomeIntroFragment welcomeFrag = WelcomeIntroFragment.create(
                new IntroData(R.drawable.intro_bg_a,
                        R.string.welcome_intro_header,
                        R.string.welcome_intro_title,
                        R.string.welcome_intro_info,
                        R.integer.intro_welcome_size_title,
                        IntroAction.SKIP.getLabel(),
                        R.color.selector_text_white));
        fragmentList.add(welcomeFrag);

        // Carousel fragment
        CarouselIntroFragment carouselFrag = CarouselIntroFragment.create(
                new IntroData(R.drawable.intro_bg_b,
                        R.string.carousel_intro_header,
                        R.string.carousel_intro_title,
                        R.string.carousel_intro_info,
                        R.integer.intro_carousel_size_title,
                        IntroAction.SKIP.getLabel(),
                        R.color.selector_text_white));
        fragmentList.add(carouselFrag);

        // Popup fragment
        PopupIntroFragment popupFrag = PopupIntroFragment.create(
                new IntroData(R.drawable.intro_bg_c,
                        R.string.popup_intro_header,
                        R.string.popup_intro_title,
                        R.string.popup_intro_info,
                        R.integer.intro_popup_size_title,
                        IntroAction.SKIP.getLabel(),
                        R.color.selector_text_white));
        fragmentList.add(popupFrag);

        // Chat fragment
        ChatIntroFragment chatFrag = ChatIntroFragment.create(
                new IntroData(R.drawable.intro_bg_d,
                        R.string.chat_intro_header,
                        R.string.chat_intro_title,
                        R.string.chat_intro_info,
                        R.integer.intro_chat_size_title,
                        IntroAction.GET_STARTED.getLabel(),
                        R.color.selector_text_green));
        fragmentList.add(chatFrag);

    }

    public class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance built in loadData instead of creating a new fragment.
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    /**
     * Maps a page position to its screen name and sends it as a screen view. Positions outside 0
     * to 3 leave screenName as the empty string it starts with.
     */
    private void sendGAEvent(final int actionId)
    {
        String screenName = "";

        switch (actionId) {
            case 0: {
                screenName = getString(R.string.GA_ACTION_INTRO_SCREEN_1);
                break;
            }
            case 1: {
                screenName = getString(R.string.GA_ACTION_INTRO_SCREEN_2);
                break;
            }
            case 2: {
                screenName = getString(R.string.GA_ACTION_INTRO_SCREEN_3);
                break;
            }
            case 3: {
                screenName = getString(R.string.GA_ACTION_INTRO_SCREEN_4);
                break;
            }
        }
        final GAManager gaManager = GAManager.getInstance();
        gaManager.sendScreen(screenName);
    }

}
