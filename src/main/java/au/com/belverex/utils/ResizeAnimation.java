/*
 * Animates a view's layout height from the height it has when the animation is built to a target
 * height, rewriting its layout params on each frame.
 */
package au.com.belverex.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {

    private View view;
    private int height, heightStart;
    private ViewGroup.LayoutParams layoutParams;

    public ResizeAnimation(View view, int height, long duration) {
        this.view = view;
        this.height = height;
        layoutParams = view.getLayoutParams();
        heightStart = view.getHeight();
        setDuration(duration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // Linear step between the two heights, e.g. from 100 to 300 at time 0.25 gives 150.
        int newHeight = (int) (heightStart + (height - heightStart) * interpolatedTime);
        layoutParams.height = newHeight;
        view.setLayoutParams(layoutParams);
    }
}
