/*
 * Shows a member's profile answers as swipeable pages in a ViewPager with a circle indicator, one
 * InfoFragment per answer. newInstance stores the profile data in fields, onCreateView inflates
 * the layout, and initialise builds the page list through getContentEntityList and
 * addContentEntity before handing it to InfoPagerAdapter. On the member's own profile every answer
 * gets a page, even an empty one; on anyone else's, empty answers are skipped. update writes a new
 * value from a result Intent into the page currently shown, and each page selection sends an
 * analytics event.
 */
package au.com.belverex.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.com.belverex.R;
import au.com.belverex.api.data.TimestampData;
import au.com.belverex.api.data.account.AccountAbout;
import au.com.belverex.item.ContentEntity;
import au.com.belverex.ui.GABaseFragment;
import au.com.belverex.ui.InfoFragment;
import au.com.belverex.ui.utils.CirclePageIndicator;
import au.com.belverex.utils.DateUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

public class AccountAboutFragment extends GABaseFragment {

    private ViewPager aboutViewPager;
    private AccountAbout accountAbout = null;
    private TimestampData dateJoined = null;
    private String firstName;
    private String suburbName;
    private boolean myProfile;
    private InfoPagerAdapter infoPagerAdapter;

    public AccountAboutFragment() {
        // Required empty public constructor
    }

    /**
     * Values are assigned straight to fields, not put in an arguments Bundle. accountAbout must be
     * non-null because every answer is read from it, and dateJoined must be non-null whenever the
     * about label is non-empty.
     */
    public static AccountAboutFragment newInstance(AccountAbout accountAbout, TimestampData dateJoined, String firstName, String suburbName, boolean myProfile) {
        AccountAboutFragment fragment = new AccountAboutFragment();
        fragment.accountAbout = accountAbout;
        fragment.dateJoined = dateJoined;
        fragment.firstName = firstName;
        fragment.suburbName = suburbName;
        fragment.myProfile = myProfile;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_about, container, false);
        initialise(view);
        return view;
    }

    private void initialise(View rootView) {

        //Init UI
        aboutViewPager = (ViewPager) rootView.findViewById(R.id.viewPager_about);
        CirclePageIndicator aboutIndicator = (CirclePageIndicator) rootView.findViewById(R.id.circlePageIndicator_about);

        //Get data
        List<ContentEntity> dataList = getContentEntityList();

        //Set data list on view pager
        FragmentManager fragmentManager = getFragmentManager();
        // The adapter keeps this same list object, so update changes the entries the pages were
        // built from.
        infoPagerAdapter = new InfoPagerAdapter(fragmentManager, dataList);
        aboutViewPager.setAdapter(infoPagerAdapter);
        aboutIndicator.setViewPager(aboutViewPager);

        //Adjust ui visibilities
        if (dataList.isEmpty()) {
            // With no answers at all, such as another member who filled nothing in, the whole
            // fragment view is hidden.
            rootView.setVisibility(View.GONE);
        } else if (dataList.size() < 2) {
            // A single page needs no indicator; INVISIBLE hides the dots but still keeps their
            // space in the layout.
            aboutIndicator.setVisibility(View.INVISIBLE);
        }

        aboutViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Fires for every page the user lands on, so three swipes send three events.
                sendEvent();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
    }

    private List<ContentEntity> getContentEntityList() {
        // The order of the addContentEntity calls below sets the page order, and update relies on
        // it because it finds its entry by page index.
        List<ContentEntity> contentDataList = new ArrayList<>();

        //Get about label
        String aboutMeInfo = getAboutLabel();

        String infoLabel2 = null;
        // getAboutLabel returns a resource string or a formatted one, so the member-since line is
        // skipped only if that text is empty; in that case infoLabel2 stays null.
        boolean hasAboutInfo = !ObjectUtil.isNullOrEmpty(aboutMeInfo);
        if (hasAboutInfo) {
            String formatDate = getString(R.string.format_date_MMM_yyyy);
            DateUtil dateUtil = DateUtil.getInstance();
            // The join date is formatted with a month-and-year pattern from resources, then placed
            // into the member-since label as its second line.
            String date = dateUtil.getFormattedTimestamp(dateJoined.getDate(), formatDate);
            infoLabel2 = String.format(getString(R.string.label_nabo_member_since), date);
        }

        //Build about me data item
        addContentEntity(contentDataList, aboutMeInfo, infoLabel2, accountAbout.getAboutMe(), null, R.string.label_share_about_yourself, R.string.param_about_me, R.string.GA_LABEL_ABOUT_ME);

        //Originally from
        String originallyFrom = getString(R.string.label_originally_from);
        addContentEntity(contentDataList, originallyFrom, null, accountAbout.getOriginallyFrom(), null, R.string.label_add_hometown, R.string.param_about_originally_from, R.string.GA_LABEL_ORIGINALLY_FROM);

        //Job info
        String myJob = getString(R.string.label_what_I_do_for_work);
        addContentEntity(contentDataList, myJob, null, accountAbout.getWhatIdoForWork(), null, R.string.label_add_your_occupation, R.string.param_about_job, R.string.GA_LABEL_WHAT_I_DO_FOR_WORK);

        //What I do for fun
        String fun = getString(R.string.label_what_I_do_for_fun);
        addContentEntity(contentDataList, fun, null, accountAbout.getWhatIdoForFun(), null, R.string.label_share_things_do_for_fun, R.string.param_about_fun, R.string.GA_LABEL_WHAT_I_DO_FOR_FUN);

        //Organisation you volunteer with
        String volunteering = getString(R.string.label_volunteer_with);
        addContentEntity(contentDataList, volunteering, null, accountAbout.getVolunteerWith(), null, R.string.label_list_organisation_volunteer_with, R.string.param_about_volunteer_with, R.string.GA_LABEL_I_VOLUNTEER_WITH);

        //Favourite things to do in suburb
        String suburbActivities = getString(R.string.label_best_suburb_activities);
        // Only this answer and the suburb-improvements answer pass suburbName; every other entry
        // passes null.
        addContentEntity(contentDataList, suburbActivities, null, accountAbout.getFavouriteThingsToDo(), suburbName, R.string.label_add_favourite_things_in_suburb, R.string.param_about_favourite_things_do, R.string.GA_LABEL_BEST_SUBURB_ACTIVITIES);

        //What you do on the weekend
        String weekendInfo = getString(R.string.label_find_me_on_the_weekend);
        addContentEntity(contentDataList, weekendInfo, null, accountAbout.getWeekendYouCanFindMe(), null, R.string.label_share_how_you_spend_weekend, R.string.param_about_weekend_find_me, R.string.GA_LABEL_FIND_ME_ON_THE_WEEKEND);

        //Suburb improvements
        String suburbImprovements = getString(R.string.label_suburb_improvements);
        addContentEntity(contentDataList, suburbImprovements, null, accountAbout.getChangeSuburb(), suburbName, R.string.label_thing_you_change_about_your_suburb, R.string.param_about_change_suburb, R.string.GA_LABEL_SUBURB_IMPROVEMENTS);

        //Return list
        return contentDataList;
    }

    private String getAboutLabel() {
        String label;
        if (myProfile) {
            label = getString(R.string.label_about_me);
        } else {
            // firstName is put into the label's format placeholder, so a first name of Sam gives
            // the label text with Sam filled in; on the own profile a fixed label is used instead.
            label = String.format(getString(R.string.label_about), firstName);
        }
        return label;
    }

    private void addContentEntity(List<ContentEntity> contentDataList, String infoLabel, String infoLabel2, String infoValue, String suburbName, int editHintLabel, int paramItemName, int gaLabel) {
        boolean isNullOrEmpty = ObjectUtil.isNullOrEmpty(infoValue);
        // For example, a null hometown on another member's profile adds no page, while on the
        // member's own profile it still adds an entry with a null value.
        if (!(myProfile) && isNullOrEmpty) {
            return;
        }
        ContentEntity contentEntity = new ContentEntity(infoLabel, infoLabel2, infoValue, suburbName, editHintLabel, paramItemName, gaLabel, myProfile);
        contentDataList.add(contentEntity);
    }

    /**
     * Null extras make this a no-op. If the extras lack "param_item_value", newInfo is null and
     * the description is set to null. The value goes to whatever page is current, so the pager
     * must still be on the page that was edited.
     */
    public void update(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            String newInfo = extras.getString("param_item_value");
            int index = aboutViewPager.getCurrentItem();
            infoPagerAdapter.updateAboutInfo(index, newInfo);
        }

    }

    private class InfoPagerAdapter extends FragmentPagerAdapter {

        /**
         * Maps page positions to the fragments this adapter made in getItem. A position appears
         * here only after getItem has run for it.
         */
        private SparseArray<InfoFragment> infoFragmentSparseArray = new SparseArray<>();
        private List<ContentEntity> dataList;

        InfoPagerAdapter(FragmentManager fm, List<ContentEntity> contentEntityList) {
            super(fm);
            this.dataList = contentEntityList;
        }

        private ContentEntity getDataItem(int position) {
            return dataList.get(position);
        }

        /**
         * The data entry is changed first, so a fragment created later by getItem for this
         * position shows the new text. A fragment already on screen is refreshed only if it was
         * recorded in the map.
         */
        private void updateAboutInfo(int index, String info) {
            ContentEntity contentEntity = getDataItem(index);
            contentEntity.setDescription(info);
            InfoFragment infoFragment = infoFragmentSparseArray.get(index);
            if (infoFragment != null) {
                infoFragment.updateInfo(contentEntity);
            }
        }

        @Override
        public Fragment getItem(int position) {
            ContentEntity dataItem = getDataItem(position);
            // Each call builds a new fragment and replaces any fragment already recorded for the
            // same position.
            InfoFragment infoFragment = InfoFragment.newInstance(dataItem, myProfile);
            infoFragmentSparseArray.put(position, infoFragment);
            return infoFragment;
        }

        @Override
        public int getCount() {
            // The list is never added to or removed from after construction; only its entries
            // change, so the page count stays fixed.
            return dataList.size();
        }
    }

    private void sendEvent() {
        Context context = getContext();
        GAManager gaManager = GAManager.getInstance();
        // Both category and screen depend on whether the profile is the member's own. Category and
        // action are passed as resource ids, the screen as resolved text, with an event value of
        // 0.
        int category = myProfile ? R.string.GA_CATEGORY_MEMBER_PROFILE : R.string.GA_CATEGORY_NEIGHBOURS_PROFILE;
        int page = myProfile ? R.string.GA_SCREEN_MEMBER_PROFILE : R.string.GA_SCREEN_NEIGHBOURS_PROFILE;
        gaManager.sendEvent(context, category, R.string.GA_ACTION_ABOUT_ME_SWIPED, 0, getString(page));

    }
}
