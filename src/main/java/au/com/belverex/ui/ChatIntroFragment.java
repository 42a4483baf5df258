/*
 * Intro page with three chat bubble images that supplies its layout to BaseIntroFragment and hands
 * each bubble image view to ImageUtils for release when the view goes away.
 */
package au.com.belverex.ui;

import android.view.View;
import android.widget.ImageView;

import au.com.belverex.R;
import au.com.belverex.ui.utils.IntroData;
import au.com.belverex.utils.ImageUtils;

public class ChatIntroFragment extends BaseIntroFragment {
    @Override
    protected int getFragmentChildViewResId() {
        return R.layout.chat_intro_fragment;
    }

    /**
     * Builds the page and sets its intro data before the fragment is attached.
     */
    public static ChatIntroFragment create(IntroData data) {
        ChatIntroFragment fragment = new ChatIntroFragment();
        fragment.setData(data);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        // Cleanup comes before the superclass call, and a null child view means there is nothing
        // to release.
        cleanUpFragment();
        super.onDestroyView();
    }

    private void cleanUpFragment() {
        View view = getFragmentChildView();
        if (view != null) {
            ImageView chatBubble1 = (ImageView) view.findViewById(R.id.chatBubble1);
            ImageUtils.cleanUpImageView(chatBubble1);

            ImageView chatBubble2 = (ImageView) view.findViewById(R.id.chatBubble2);
            ImageUtils.cleanUpImageView(chatBubble2);

            ImageView chatBubble3 = (ImageView) view.findViewById(R.id.chatBubble3);
            ImageUtils.cleanUpImageView(chatBubble3);
        }
    }
}
