/*
 * Describes one "what's new" entry entirely through Android resource ids: three string resources
 * for the title, info and button label, and one drawable for the icon.
 */
package au.com.belverex.item;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

/**
 * All fields are final and have no setters, so an entry cannot change after it is built.
 */
public class WhatsNewInfo {
    private final @StringRes int titleResId;
    private final @StringRes int infoResId;
    private final @StringRes int buttonLabelResId;
    private final @DrawableRes int iconResId;

    public WhatsNewInfo(@StringRes int titleResId, @StringRes int infoResId,
                        @StringRes int buttonLabelResId, @DrawableRes  int iconResId) {
        this.titleResId = titleResId;
        this.infoResId = infoResId;
        this.buttonLabelResId = buttonLabelResId;
        this.iconResId = iconResId;
    }

    @StringRes
    public int getTitleResId() {
        return titleResId;
    }

    @StringRes
    public int getInfoResId() {
        return infoResId;
    }

    @StringRes
    public int getButtonLabelResId() {
        return buttonLabelResId;
    }

    @DrawableRes
    public int getIconResId() {
        return iconResId;
    }
}
