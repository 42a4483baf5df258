package au.com.belverex.ui.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the list adapters' row holders: sizing helpers shared by the rows.
 */
abstract class BaseViewHolder {

    /**
     * Gives the view a fixed height in pixels; a view without layout params is left as it is.
     */
    void setHeight(View view, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
        }
    }
}
