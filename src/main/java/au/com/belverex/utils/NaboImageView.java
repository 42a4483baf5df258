/*
 * An ImageView that clears its resource, drawable and bitmap each time it is detached from a
 * window, so it no longer holds image data off screen.
 */
package au.com.belverex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class NaboImageView extends ImageView {

    public NaboImageView(Context context) {
        super(context);
    }

    public NaboImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NaboImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Release bitmap manually
        setImageResource(0);
        setImageDrawable(null);

        setImageBitmap(null);
    }
}
