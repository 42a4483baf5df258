/*
 * An intro page that takes its IntroData through create and leaves all display to
 * BaseIntroFragment.
 */
package au.com.belverex.ui;

import au.com.belverex.ui.utils.IntroData;

public class WelcomeIntroFragment extends BaseIntroFragment {

    public WelcomeIntroFragment() {
        // Required empty public constructor
    }

    /**
     * Factory that builds the fragment and hands the intro data to setData.
     */
    public static WelcomeIntroFragment create(IntroData introData) {
        WelcomeIntroFragment introFragment = new WelcomeIntroFragment();
        introFragment.setData(introData);
        return introFragment;
    }

    @Override
    protected int getFragmentChildViewResId() {
        return 0;
    }
}
