/*
 * Reads pixel sizes of the window manager's default display and derives widths and heights from
 * them.
 */
package au.com.belverex.utils;

import android.util.DisplayMetrics;
import android.view.WindowManager;

public class UserInterfaceUtil {

    private static DisplayMetrics getDisplayMetrics(WindowManager windowMgr)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        windowMgr.getDefaultDisplay().getMetrics(metrics);

        return metrics;
    }

    public static int getScreenHeight(WindowManager windowMgr)
    {
        return getDisplayMetrics(windowMgr).heightPixels;
    }

    public static int getWidth(WindowManager windowMgr, int margin,boolean doubleMargin)
    {
        DisplayMetrics metrics = getDisplayMetrics(windowMgr);

        // Subtracts the margin once or twice, e.g. 1080 wide with margin 16 and doubleMargin true
        // gives 1048.
        return metrics.widthPixels - (doubleMargin ? margin*2 : margin);
    }

    public static int getHeightBySixteenRation(int width)
    {
        // Truncates, e.g. width 1080 gives 1832.
        return (int)(width*1.697);
    }
}
