/*
 * Builds one page of an intro screen inside an IntroActivity host: a shared frame layout with a
 * background image, header, title, info text and an action button, plus an optional child layout
 * chosen by the subclass. onCreateView inflates both layouts, caches the views and applies the
 * IntroData handed in through setData. It then builds three chains of animators for the carousel,
 * popup and chat child layouts. The host calls startAnimation to run one chain, and fadeLayout to
 * fade the text in or out. Flags on the host activity record whether each chain has already
 * played, so a recreated page shows its items at once instead of replaying them.
 */
package au.com.belverex.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.ui.utils.IntroData;
import au.com.belverex.utils.ImageUtils;
import au.com.belverex.utils.ObjectUtil;

/**
 * Subclasses only supply the child layout through getFragmentChildViewResId; all view lookup,
 * content, animation and cleanup live here.
 */
public abstract class BaseIntroFragment extends GABaseFragment {
    /**
     * Root of the inflated shared layout; it is nulled in cleanUp, so it is only valid between
     * onCreateView and onDestroyView.
     */
    private View fragmentView = null;
    private View fragmentChildView = null;

    /**
     * Content for the page, set by setData; it is only read in onCreateView, so it must be set
     * before the view is created to have any effect.
     */
    private IntroData introData;

    private ImageView imageView_background;
    private ImageView chatImage1;
    private ImageView chatImage2;
    private ImageView chatImage3;
    private TextView titleTextView;
    private TextView headerTextView;
    private TextView actionTextView;
    private TextView infoTextView;
    private LinearLayout carouselLayout1;
    private LinearLayout carouselLayout2;
    private LinearLayout carouselLayout3;
    private LinearLayout popupLayout;
    private LinearLayout chatLayout1;
    private LinearLayout chatLayout2;
    private LinearLayout chatLayout3;
    /**
     * Animator sets are created on each onCreateView and reference the views found in that same
     * call, so a set started later drives the current view tree.
     */
    private AnimatorSet carousel3AnimationSet;
    private AnimatorSet carousel2AnimationSet;
    private AnimatorSet carousel1AnimationSet;
    private AnimatorSet popupAnimatorSet;
    private AnimatorSet chat1PicAnimationSet;
    private AnimatorSet chat1BubbleAnimationSet;
    private AnimatorSet chat2PicAnimationSet;
    private AnimatorSet chat2BubbleAnimationSet;
    private AnimatorSet chat3PicAnimationSet;
    private AnimatorSet chat3BubbleAnimationSet;
    /**
     * Host activity, whose carouselFirstTime, popupFirstTime and chatFirstTime flags are read and
     * written by this page.
     */
    private IntroActivity introActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the fragment view
        fragmentView = inflater.inflate(R.layout.fragment_intro_base, container, false);

        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than IntroActivity.
        introActivity = (IntroActivity) getActivity();

        // Inflate the child view
        int fragmentChildView_resId = getFragmentChildViewResId();
        // A resource id of 0 means the subclass has no child layout, and the frame stays empty.
        if (fragmentChildView_resId != 0) {
            // Inflating with attachToRoot false and then calling addView lets the child take
            // layout params suited to frame_layout_child.
            fragmentChildView = inflater.inflate(fragmentChildView_resId, container, false);
            ViewGroup fragmentViewLayout_child = (ViewGroup) fragmentView.findViewById(R.id.frame_layout_child);
            fragmentViewLayout_child.addView(fragmentChildView);
        }

        imageView_background = (ImageView) fragmentView.findViewById(R.id.imageView_background);
        actionTextView = (TextView) fragmentView.findViewById(R.id.actionTextView);
        headerTextView = (TextView) fragmentView.findViewById(R.id.headerTextView);
        titleTextView = (TextView) fragmentView.findViewById(R.id.titleTextView);
        infoTextView = (TextView) fragmentView.findViewById(R.id.infoTextView);
        carouselLayout1 = (LinearLayout) fragmentView.findViewById(R.id.carouselLayout1);
        carouselLayout2 = (LinearLayout) fragmentView.findViewById(R.id.carouselLayout2);
        carouselLayout3 = (LinearLayout) fragmentView.findViewById(R.id.carouselLayout3);
        popupLayout = (LinearLayout) fragmentView.findViewById(R.id.popupLayout);
        chatLayout1 = (LinearLayout) fragmentView.findViewById(R.id.chatLayout1);
        chatLayout2 = (LinearLayout) fragmentView.findViewById(R.id.chatLayout2);
        chatLayout3 = (LinearLayout) fragmentView.findViewById(R.id.chatLayout3);
        chatImage1 = (ImageView) fragmentView.findViewById(R.id.chatImage1);
        chatImage2 = (ImageView) fragmentView.findViewById(R.id.chatImage2);
        chatImage3 = (ImageView) fragmentView.findViewById(R.id.chatImage3);

        // When the window draws under a translucent status bar, the action text is pushed down by
        // the status bar height so it is not hidden beneath it.
        if (isTranslucentStatusBar()) {
            addTopMargin();
        }

        // density is pixels per dp; each margin below is dp times density, with 0.5 added so the
        // int cast rounds to the nearest pixel.
        float dpi = getResources().getDisplayMetrics() .density;
        int titleTopMargin;
        int titleBottomMargin;
        // Worked example at density 2.0: with no child, top is (int)(40.5) = 40 px and bottom is
        // 20 px; with a child, top is 20 px and bottom is (int)(0.5) = 0 px.
        if (fragmentChildView_resId == 0) {
            titleTopMargin = (int) (20 * dpi + 0.5f);
            titleBottomMargin = (int) (10 * dpi + 0.5f);
        } else {
            titleTopMargin = (int) (10 * dpi + 0.5f);
            titleBottomMargin = (int) (0 * dpi + 0.5f);
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
        // The margins are negated, so the title is pulled up by the top value and the next view
        // moves up by the bottom value.
        layoutParams.setMargins(0, -titleTopMargin, 0, - titleBottomMargin);
        titleTextView.setLayoutParams(layoutParams);

        // Each first-time flag decides the chat page's start state: it is either shown fully at
        // once, or its bubbles are hidden until startAnimation plays them in.
        if (fragmentChildView_resId == R.layout.chat_intro_fragment) {
            if (!introActivity.chatFirstTime) {
                chatLayout1.setVisibility(View.VISIBLE);
                chatLayout2.setVisibility(View.VISIBLE);
                chatLayout3.setVisibility(View.VISIBLE);

                chatImage1.setVisibility(View.VISIBLE);
                chatImage2.setVisibility(View.VISIBLE);
                chatImage3.setVisibility(View.VISIBLE);
            } else {
                chatLayout1.setVisibility(View.INVISIBLE);
                chatLayout2.setVisibility(View.INVISIBLE);
                chatLayout3.setVisibility(View.INVISIBLE);
            }
        }

        // The carousel items start invisible only while the carousel has not yet played; the
        // onAnimationStart listeners make each one visible again.
        if (fragmentChildView_resId == R.layout.carousel_intro_fragment) {
            if (!introActivity.carouselFirstTime) {
                carouselLayout1.setVisibility(View.VISIBLE);
                carouselLayout2.setVisibility(View.VISIBLE);
                carouselLayout3.setVisibility(View.VISIBLE);
            } else {
                carouselLayout1.setVisibility(View.INVISIBLE);
                carouselLayout2.setVisibility(View.INVISIBLE);
                carouselLayout3.setVisibility(View.INVISIBLE);
            }
        }

        // Same rule for the popup; its flag is cleared when popupAnimatorSet starts.
        if (fragmentChildView_resId == R.layout.popup_intro_fragment) {
            if (!introActivity.popupFirstTime) {
                popupLayout.setVisibility(View.VISIBLE);
            } else {
                popupLayout.setVisibility(View.INVISIBLE);
            }
        }

        // Update the page content based on data
        if (introData != null) {
            // All text, the title size in sp and the action colour come from introData; without
            // data, the layout's defaults stay in place.
            ImageUtils.loadImage(getActivity(), imageView_background, introData.getBackgroundImage());
            actionTextView.setText(introData.getAction());
            headerTextView.setText(introData.getHeader());
            titleTextView.setText(introData.getTitle());
            infoTextView.setText(introData.getInfo());
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, introData.getTextSizeDim(getActivity()));
            actionTextView.setTextColor(introData.getActionTextColor(getActivity()));
        }

        // Set the on click listener for the action button
        actionTextView.setOnClickListener(new View.OnClickListener() {
            // Opens AfterIntroActivity, passing the launching intent to
            // ObjectUtil.addExtrasToIntent together with the new intent. It then finishes the
            // intro activity, so Back does not return to it.
            public void onClick(View v) {
                Activity activity = getActivity();
                Intent intent = new Intent(activity, AfterIntroActivity.class);
                ObjectUtil.addExtrasToIntent(intent, activity.getIntent());
                startActivity(intent);
                activity.finish();
            }
        });

        // These must run after the views are found, because each ObjectAnimator and listener holds
        // the view references that exist at this point.
        setUpCarouselAnimation();
        setUpPopupAnimation();
        setUpChatAnimation();

        return fragmentView;
    }

    // Override to specify a layout resource file
    protected abstract int getFragmentChildViewResId();

    /**
     * Image cleanup runs after the superclass has torn down the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cleanUp();
    }

    /**
     * Returns null before onCreateView, after onDestroyView, and when the subclass gave no child
     * layout.
     */
    View getFragmentChildView() {
        return fragmentChildView;
    }

    /**
     * Releases the images through ImageUtils and drops the root and child view references; the
     * other cached view fields are not nulled.
     */
    private void cleanUp() {
        ImageUtils.cleanUpImageView(imageView_background);
        ImageUtils.cleanUpImageView(chatImage1);
        ImageUtils.cleanUpImageView(chatImage2);
        ImageUtils.cleanUpImageView(chatImage3);
        ImageUtils.cleanUpImageView(chatImage3);
        ImageUtils.cleanUpImageView(chatImage3);
        ImageUtils.cleanUpImageView(chatImage3);

        fragmentView = null;
        fragmentChildView = null;
    }

    /**
     * Index 1 plays the carousel, 2 the popup and 3 the chat; any other index does nothing. Each
     * chain starts only while its first-time flag is still set, and its first animator clears that
     * flag, so each chain plays at most once for each value of the flag. The animator sets exist
     * only after onCreateView, so this is valid only once the view has been created.
     */
    public void startAnimation(int index) {
        switch (index) {
            case 1:
                if (introActivity.carouselFirstTime)
                    carousel2AnimationSet.start();
                break;
            case 2:
                if (introActivity.popupFirstTime)
                    popupAnimatorSet.start();
                break;
            case 3:
                if (introActivity.chatFirstTime)
                    chat1PicAnimationSet.start();
                break;
        }
    }

    /**
     * Must be called before onCreateView; a later call only changes the field and does not refresh
     * views already shown.
     */
    void setData(IntroData data) {
        this.introData = data;
    }

    /**
     * Alpha 1 puts each text view at x = 0. Lower alpha slides it right in pixels: alpha 0.5 gives
     * x = 100, and alpha 0 gives x = 200. The null checks let this run before the view exists
     * without effect.
     */
    public void fadeLayout(float alpha) {
        if (headerTextView != null) {
            headerTextView.setAlpha(alpha);
            headerTextView.setX(200-200*alpha);
        }

        if (titleTextView != null) {
            titleTextView.setAlpha(alpha);
            titleTextView.setX(200-200*alpha);
        }

        if (infoTextView != null) {
            infoTextView.setAlpha(alpha);
            infoTextView.setX(200-200*alpha);
        }
    }

    /**
     * The carousel plays in order 2, then 1, then 3: each set's onAnimationEnd starts the next
     * one, so the whole chain takes about 750 ms.
     */
    private void setUpCarouselAnimation() {
        carousel2AnimationSet = new AnimatorSet();
        // Alpha keyframes 0,1,1,1 reach full opacity in the first third of the progress and hold
        // there, while scale grows from 0.3 past 1.05 and settles at 1 for a small overshoot.
        carousel2AnimationSet.playTogether(
                ObjectAnimator.ofFloat(carouselLayout2, "alpha", 0, 1, 1, 1),
                ObjectAnimator.ofFloat(carouselLayout2, "scaleX", 0.3f, 1.05f, 1f),
                ObjectAnimator.ofFloat(carouselLayout2, "scaleY", 0.3f, 1.05f, 1f));
        // setDuration on the set overrides the duration of each child animator, so all three
        // properties run over the same 250 ms.
        carousel2AnimationSet.setDuration(250);
        carousel2AnimationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Clearing the flag at start, not at end, means a page recreated mid-animation
                // shows all carousel items as visible at once.
                introActivity.carouselFirstTime = false;
                // The layout may have been made INVISIBLE in onCreateView; alpha alone would not
                // show it, so visibility is restored when the animation begins.
                carouselLayout2.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // Starts the next item only after this one finishes; if the set is cancelled,
                // onAnimationCancel does nothing and Android still calls onAnimationEnd, so the
                // chain continues.
                carousel1AnimationSet.start();
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        carousel1AnimationSet = new AnimatorSet();
        carousel1AnimationSet.playTogether(
                ObjectAnimator.ofFloat(carouselLayout1, "alpha", 0, 1, 1, 1),
                ObjectAnimator.ofFloat(carouselLayout1, "scaleX", 0.3f, 1.05f, 1f),
                ObjectAnimator.ofFloat(carouselLayout1, "scaleY", 0.3f, 1.05f, 1f));
        carousel1AnimationSet.setDuration(250);
        carousel1AnimationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                carouselLayout1.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                carousel3AnimationSet.start();
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        carousel3AnimationSet = new AnimatorSet();
        carousel3AnimationSet.playTogether(
                ObjectAnimator.ofFloat(carouselLayout3, "alpha", 0, 1, 1, 1),
                ObjectAnimator.ofFloat(carouselLayout3, "scaleX", 0.3f, 1.05f, 1f),
                ObjectAnimator.ofFloat(carouselLayout3, "scaleY", 0.3f, 1.05f, 1f));
        carousel3AnimationSet.setDuration(250);
        carousel3AnimationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Last item of the carousel chain; its end listener starts nothing further.
                carouselLayout3.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

    /**
     * Single pop-in for the popup layout: the same alpha and overshoot scale as the carousel, but
     * over 350 ms and with no follow-on animator.
     */
    private void setUpPopupAnimation() {
        popupAnimatorSet = new AnimatorSet();
        popupAnimatorSet.playTogether(
                ObjectAnimator.ofFloat(popupLayout, "alpha", 0, 1, 1, 1),
                ObjectAnimator.ofFloat(popupLayout, "scaleX", 0.3f, 1.05f, 1f),
                ObjectAnimator.ofFloat(popupLayout, "scaleY", 0.3f, 1.05f, 1f));
        popupAnimatorSet.setDuration(350);
        popupAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Marks the popup as shown so both onCreateView and startAnimation treat it as
                // already played.
                introActivity.popupFirstTime = false;
                popupLayout.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

    /**
     * The chat plays in a fixed sequence: picture 1, bubble 1, picture 2, bubble 2, picture 3,
     * bubble 3. Each picture pops in over 200 ms and each bubble fades in over 400 ms, about 1800
     * ms in total.
     */
    private void setUpChatAnimation() {
        chat1PicAnimationSet = new AnimatorSet();
        chat1PicAnimationSet.playTogether(
                ObjectAnimator.ofFloat(chatImage1, "alpha", 0, 1, 1, 1),
                ObjectAnimator.ofFloat(chatImage1, "scaleX", 0.3f, 1.05f, 1f),
                ObjectAnimator.ofFloat(chatImage1, "scaleY", 0.3f, 1.05f, 1f));
        chat1PicAnimationSet.setDuration(200);
        chat1PicAnimationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Every picture animator clears chatFirstTime, so the flag is already false once
                // the first one starts.
                introActivity.chatFirstTime = false;
                chatImage1.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // Each picture's end starts its bubble, and each bubble's end starts the next
                // picture, which gives the strict alternation.
                chat1BubbleAnimationSet.start();
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        chat1BubbleAnimationSet = new AnimatorSet();
        // Bubbles only fade from 0 to 1 with no scale, unlike the pictures.
        chat1BubbleAnimationSet.playTogether(
                ObjectAnimator.ofFloat(chatLayout1, "alpha", 0, 1));
        chat1BubbleAnimationSet.setDuration(400);
        chat1BubbleAnimationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The chat flag is cleared when the first picture starts, and again when the
                // first bubble does.
                introActivity.chatFirstTime = false;
                // Restores visibility hidden in onCreateView for a first-time chat page.
                chatLayout1.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                chat2PicAnimationSet.start();
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        chat2PicAnimationSet = new AnimatorSet();
        chat2PicAnimationSet.playTogether(
                ObjectAnimator.ofFloat(chatImage2, "alpha", 0, 1, 1, 1),
                ObjectAnimator.ofFloat(chatImage2, "scaleX", 0.3f, 1.05f, 1f),
                ObjectAnimator.ofFloat(chatImage2, "scaleY", 0.3f, 1.05f, 1f));
        chat2PicAnimationSet.setDuration(200);
        chat2PicAnimationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                introActivity.chatFirstTime = false;
                chatImage2.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                chat2BubbleAnimationSet.start();
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        chat2BubbleAnimationSet = new AnimatorSet();
        chat2BubbleAnimationSet.playTogether(
                ObjectAnimator.ofFloat(chatLayout2, "alpha", 0, 1));
        chat2BubbleAnimationSet.setDuration(400);
        chat2BubbleAnimationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The bubble becomes visible at the start of its fade; the fade begins at alpha 0,
                // so there is no flash at full opacity.
                chatLayout2.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // Moves the chain on to the third picture.
                chat3PicAnimationSet.start();
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        chat3PicAnimationSet = new AnimatorSet();
        chat3PicAnimationSet.playTogether(
                ObjectAnimator.ofFloat(chatImage3, "alpha", 0, 1, 1, 1),
                ObjectAnimator.ofFloat(chatImage3, "scaleX", 0.3f, 1.05f, 1f),
                ObjectAnimator.ofFloat(chatImage3, "scaleY", 0.3f, 1.05f, 1f));
        chat3PicAnimationSet.setDuration(200);
        chat3PicAnimationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                introActivity.chatFirstTime = false;
                chatImage3.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // Starts the final bubble; chat3BubbleAnimationSet ends the chain because its end
                // listener starts nothing.
                chat3BubbleAnimationSet.start();
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        chat3BubbleAnimationSet = new AnimatorSet();
        chat3BubbleAnimationSet.playTogether(
                ObjectAnimator.ofFloat(chatLayout3, "alpha", 0, 1));
        chat3BubbleAnimationSet.setDuration(400);
        chat3BubbleAnimationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                chatLayout3.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

    /**
     * getIdentifier returns 0 when the platform has no status_bar_height dimension; the margin is
     * then left as it is.
     */
    private void addTopMargin() {
        int statusBarHeight;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) actionTextView.getLayoutParams();
            // Replaces all four margins of the action text with a top margin equal to the status
            // bar height in pixels, clearing any other margins set in the layout.
            layoutParams.setMargins(0, statusBarHeight, 0, 0);
            actionTextView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Casts the context to Activity to read its window flags; it is called only from onCreateView,
     * while the fragment is attached.
     */
    private boolean isTranslucentStatusBar(){
        Window w = ((Activity)getContext()).getWindow();
        WindowManager.LayoutParams attrs = w.getAttributes();
        // Masking with the flag and comparing to the flag checks that this one bit is set,
        // whatever other window flags are present.
        return ((attrs.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) == WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
