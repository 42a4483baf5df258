/*
 * Spinner that saves no instance state, so its selection is not restored when the view is
 * recreated. onSaveInstanceState still runs the base save but returns null. The constructors chain
 * to the two Spinner constructors shown.
 */
package au.com.belverex.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.Spinner;

public class CustomSpinnerNoSavedState extends Spinner {

    public CustomSpinnerNoSavedState(Context context) {
        this(context, null);
    }

    public CustomSpinnerNoSavedState(Context context, AttributeSet attrs, int defStyleAttr) {
        // -1 selects the mode from the theme
        this(context, attrs, defStyleAttr, 0, -1);
    }

    public CustomSpinnerNoSavedState(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        this(context, attrs, defStyleAttr, 0, mode);
    }

    public CustomSpinnerNoSavedState(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode) {
        this(context, attrs, defStyleAttr, defStyleRes, mode, null);
    }

    /**
     * mode and popupTheme are not passed on; only context, attrs and the two style values reach
     * the Spinner constructor.
     */
    public CustomSpinnerNoSavedState(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomSpinnerNoSavedState(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();

        return null;
    }

}
