/*
 * An intro page fragment created from IntroData through create and drawn from the
 * popup_intro_fragment layout. When its view is destroyed, it cleans up the image view with
 * ImageUtils before the base class tears the view down.
 */
package au.com.belverex.ui;

import android.view.View;
import android.widget.ImageView;

import au.com.belverex.R;
import au.com.belverex.ui.utils.IntroData;
import au.com.belverex.utils.ImageUtils;

public class PopupIntroFragment extends BaseIntroFragment {

	public static PopupIntroFragment create(IntroData introData) {
		PopupIntroFragment popupIntroFragment = new PopupIntroFragment();
		popupIntroFragment.setData(introData);
		return popupIntroFragment;
	}

	@Override
	public void onDestroyView() {
		// Cleanup runs before super.onDestroyView, while the child view can still be reached.
		cleanUpFragment();
		super.onDestroyView();
	}

	private void cleanUpFragment() {
		final View childView = getFragmentChildView();
		// The child view may be null if it was never created, and then there is nothing to clean
		// up.
		if (childView != null) {
			final ImageView imageView = (ImageView) childView
					.findViewById(R.id.imageView);
			ImageUtils.cleanUpImageView(imageView);
		}
	}

	@Override
	protected int getFragmentChildViewResId() {
		return R.layout.popup_intro_fragment;
	}
}
