/*
 * Slides two views together by animating one view's right margin and the other's bottom margin to
 * the same value, while fading both. The direction is fixed at construction by comparing the first
 * view's current right margin with the end point.
 */
package au.com.belverex.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

public class XYAnimation extends Animation {

    private View xView, yView;
    private int startPoint, endPoint;
    private FrameLayout.LayoutParams xLayoutParams,yLayoutParams;

    public XYAnimation(View xView, View yView,int endPoint, long duration) {
        this.xView = xView;
        this.yView = yView;
        this.endPoint = endPoint;
        // Both views must carry FrameLayout layout params, or these casts throw
        // ClassCastException.
        xLayoutParams = (FrameLayout.LayoutParams)xView.getLayoutParams();
        yLayoutParams = (FrameLayout.LayoutParams)yView.getLayoutParams();
        startPoint = xLayoutParams.rightMargin;
        setDuration(duration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        int newRightMargin;
        int newBottomMargin;
        float newAlphaValue;
        if(startPoint < endPoint) {
            // Growing runs from zero rather than from startPoint and fades in; e.g. end 200 at
            // time 0.5 gives margins of 100 and alpha 0.5.
            newRightMargin = (int) (endPoint * interpolatedTime);
            newBottomMargin = newRightMargin;
            newAlphaValue = interpolatedTime;
        }
        else
        {
            // Shrinking interpolates from startPoint to endPoint and fades out, reaching alpha 0
            // at the end.
            newRightMargin = (int)(startPoint + (endPoint - startPoint) * interpolatedTime);
            newBottomMargin = newRightMargin;
            newAlphaValue = 1 - interpolatedTime;
        }

        xLayoutParams.rightMargin = newRightMargin;
        yLayoutParams.bottomMargin = newBottomMargin;
        xView.setLayoutParams(xLayoutParams);
        yView.setLayoutParams(yLayoutParams);

        xView.setAlpha(newAlphaValue);
        yView.setAlpha(newAlphaValue);
    }
}
