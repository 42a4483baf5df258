/*
 * Intro page that supplies its layout to BaseIntroFragment and, when its view is destroyed,
 * releases its three image views through ImageUtils.
 */
package au.com.belverex.ui;

import android.view.View;
import android.widget.ImageView;

import au.com.belverex.R;
import au.com.belverex.ui.utils.IntroData;
import au.com.belverex.utils.ImageUtils;

public class CarouselIntroFragment extends BaseIntroFragment {

    @Override
    protected int getFragmentChildViewResId() {
        return R.layout.carousel_intro_fragment;
    }

    /**
     * Sets the intro data right after construction, before any lifecycle callback runs.
     */
    public static CarouselIntroFragment create(IntroData data) {
        CarouselIntroFragment fragment = new CarouselIntroFragment();
        fragment.setData(data);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        // Runs before super.onDestroyView so the images are released first. If the child view is
        // null, the cleanup is skipped.
        cleanUpFragment();
        super.onDestroyView();
    }

    private void cleanUpFragment() {
        View view = getFragmentChildView();
        if (view != null) {
            ImageView luckyDeelImg = (ImageView) view.findViewById(R.id.imageView1);
            ImageUtils.cleanUpImageView(luckyDeelImg);

            ImageView discountImg = (ImageView) view.findViewById(R.id.imageView2);
            ImageUtils.cleanUpImageView(discountImg);

            ImageView specialOfferImg = (ImageView) view.findViewById(R.id.imageView3);
            ImageUtils.cleanUpImageView(specialOfferImg);
        }
    }


}
