/*
 * Chooses between older and newer Android resource and view calls by SDK level, so callers get
 * drawables, colours, colour lists and backgrounds through one method on any version. From API 23
 * the getters use the overloads that take a theme, passing null; below that they use the
 * single-argument forms.
 */
package au.com.belverex.utils;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.view.View;
import android.widget.TextView;

public class CompatUtil {

    private static CompatUtil instance;

    private CompatUtil() {
    }

    public static CompatUtil getInstance() {
        if (null == instance) {
            instance = new CompatUtil();
        }
        return instance;
    }

    /**
     * Used only by setBackgroundDrawable; the drawable is not themed, since null is passed as the
     * theme.
     */
    private Drawable getDrawable(Resources resources, int resId) {
        Drawable drawable;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            drawable = resources.getDrawable(resId);
        } else {
            drawable = resources.getDrawable(resId, null);
        }
        return drawable;
    }

    public int getColor(Resources resources, int resId) {
        int color;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            color = resources.getColor(resId);
        } else {
            // With a null theme, theme attributes referenced by the colour resource are not
            // resolved.
            color = resources.getColor(resId, null);
        }
        return color;
    }

    public ColorStateList getColorStateList(Resources resources, int resId) {
        ColorStateList colorStateList;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            colorStateList = resources.getColorStateList(resId);
        } else {
            colorStateList = resources.getColorStateList(resId, null);
        }
        return colorStateList;
    }

    public void setBackgroundDrawable(Resources resources, View view, int resId) {
        Drawable drawable = null;
        // A resId of 0 leaves drawable null, which clears the view's background.
        if (resId != 0) {
            drawable = getDrawable(resources, resId);
        }
        // setBackground exists only from API 16, so older devices fall back to
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * Android Marshmallow addition, to improve text rendering of TextView in some situations (overlapping text). Api 23 and up required
     *
     * @param textView to set the break strategy on
     */
    public void setBreakStrategy(TextView textView) {
        // Greater than LOLLIPOP_MR1 means API 23 and up, where setBreakStrategy first exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            textView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        }
    }
}
