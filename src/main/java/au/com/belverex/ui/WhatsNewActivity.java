/*
 * Shows the "what's new" pages in a ViewPager over a blurred background. Closing by button or back
 * press records that the current version was seen and forwards the launch intent to the next
 * screen.
 */
package au.com.belverex.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import au.com.belverex.R;
import au.com.belverex.item.WhatsNewInfo;
import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.utils.CirclePageIndicator;
import au.com.belverex.utils.ImageUtils;
import au.com.belverex.utils.LinkActionUtil;

import java.util.ArrayList;
import java.util.List;

public class WhatsNewActivity extends GABaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //view
        setContentView(R.layout.activity_whats_new);
        //initialise
        initialiseView();
    }

    @Override
    public void onBackPressed() {
        closeWhatsNew();
    }

    private void initialiseView() {
        hideActionBar();
        //background
        ImageView imageViewBackground = findViewById(R.id.imageView_background);
        ImageUtils.loadImage(this, imageViewBackground, R.drawable.img_house_blur);

        //what's new fragments
        List<WhatsNewFragment> pagerAdapterData = getData();

        //view pager
        ViewPager viewPager = findViewById(R.id.pager);
        PagerAdapter adapter = new WhatsNewPagerAdapter(getSupportFragmentManager(), pagerAdapterData);
        viewPager.setAdapter(adapter);

        //indicator
        CirclePageIndicator circlePageIndicator = findViewById(R.id.indicator);
        // The page indicator is attached only when there is more than one page and is hidden
        // otherwise; getData currently builds a single page.
        if(pagerAdapterData.size() > 1) {
            circlePageIndicator.setViewPager(viewPager);
        } else {
            circlePageIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one WhatsNewFragment per page, each with the shared listener so its action button
     * closes the screen.
     */
    private List<WhatsNewFragment> getData() {
        List<WhatsNewFragment> pagerData = new ArrayList<>();

        View.OnClickListener actionOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWhatsNew();
            }
        };

        //fragment 1
        WhatsNewInfo item1 = new WhatsNewInfo(R.string.label_whats_new_title,
                R.string.label_whats_new_notifications,
                R.string.label_ok_got_it,
                R.drawable.ic_whats_new);
        WhatsNewFragment fragment1 = WhatsNewFragment.create(item1, actionOnClickListener);
        pagerData.add(fragment1);

        return pagerData;
    }

    private class WhatsNewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds the fragments themselves; getItem returns the same instance for a position rather
         * than creating a new one.
         */
        private final List<WhatsNewFragment> data;

        public WhatsNewPagerAdapter(FragmentManager fm, List<WhatsNewFragment> data) {
            super(fm);
            this.data = data;
        }

        @Override
        public Fragment getItem(int position) {
            return data.get(position);
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            int count = 0;
            if (data != null) {
                count = data.size();
            }
            return count;
        }
    }

    /**
     * Saves the "what's new" version first, then passes this activity's own intent to
     * LinkActionUtil, naming this class and HomeActivity as the source and target of the next
     * step.
     */
    private void closeWhatsNew() {
        Context context = this;
        Preferences.setWhatsNewVersion(context);
        Intent nextIntent = getIntent();
        LinkActionUtil.getInstance().nextIntent(this, this,
                WhatsNewActivity.class, HomeActivity.class, nextIntent);
    }
}
