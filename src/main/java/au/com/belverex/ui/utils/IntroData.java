package au.com.belverex.ui.utils;

import android.content.Context;
import android.content.res.ColorStateList;

/**
 * Intro content information about single intro card.
 */
public class IntroData {
    /**
     * Information page background image.
     */
    private final int backgroundImage;

    /**
     * Information page header text.
     */
    private final int header;

    /**
     * Information page title text.
     */
    private final int title;

    /**
     * Information page information text.
     */
    private final int info;

    /**
     * Integer resource id of the information page title text size.
     */
    private final int titleTextSize;

    /**
     * Information page action text.
     */
    private final String action;

    /**
     * Information page action text color.
     */
    private final int actionTextColor;

    /**
     * backgroundImage, titleTextSize and actionTextColor are resource ids resolved later against a
     * Context. action is literal text.
     */
    public IntroData(int backgroundImage, int header, int title, int info,
                     int titleTextSize, String action, int actionTextColor) {
        this.backgroundImage = backgroundImage;
        this.header = header;
        this.title = title;
        this.info = info;
        this.titleTextSize = titleTextSize;
        this.action = action;
        this.actionTextColor = actionTextColor;
    }

    /**
     * Gets drawable resource key for background image.
     *
     * @return drawable resource key for background image.
     */
    public int getBackgroundImage() {
        return backgroundImage;
    }

    /**
     * Gets Information page header text.
     *
     * @return Information page header text.
     */
    public int getHeader() {
        return header;
    }

    /**
     * Gets Information page title text.
     *
     * @return Information page title text.
     */
    public int getTitle() {
        return title;
    }

    /**
     * Gets Information page information text.
     *
     * @return Information page information text.
     */
    public int getInfo() {
        return info;
    }

    /**
     * Gets Information page title text size.
     *
     * @return title text size resolved from the integer resource.
     */
    public long getTextSizeDim(Context context) {
        // titleTextSize names an integer resource, not a dimension, so the value comes back as a
        // plain number with no unit conversion. The int is widened to long.
        return context.getResources().getInteger(titleTextSize);
    }

    /**
     * Action text color.
     *
     * @return color state list resolved from the color resource.
     */
    public ColorStateList getActionTextColor(Context context) {
        // Resolved on every call. An id that is not a color or color selector resource throws
        // Resources.NotFoundException.
        return context.getResources().getColorStateList(actionTextColor);
    }

    /**
     * Gets Information page action text.
     *
     * @return with Information page Action text.
     */
    public String getAction() {
        return action;
    }
}
