/*
 * Frame layout that hands its children only the bottom system-window inset, dropping the top, left
 * and right ones, on API 20 and later. On older versions, or when the insets are null, the insets
 * are returned unchanged.
 */
package au.com.belverex.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class NaboFrameLayout extends FrameLayout
{
    public NaboFrameLayout(Context context)
    {
        super(context);
    }

    public NaboFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public NaboFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(20)
    @Override
    public final WindowInsets onApplyWindowInsets(WindowInsets windowInsets)
    {
        // KITKAT_WATCH is API 20, the level that added WindowInsets. Below it, super is not
        // called.
        if((windowInsets != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH))
        {
            //Keep only the bottom inset so the content can extend under the top and side system bars.
            return super.onApplyWindowInsets(windowInsets.replaceSystemWindowInsets(
                    0, 0, 0, windowInsets.getSystemWindowInsetBottom()));
        }
        else
        {
            return windowInsets;
        }
    }
}
