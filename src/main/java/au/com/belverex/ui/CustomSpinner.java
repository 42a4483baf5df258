/*
 * Spinner that keeps its own item-selected listener instead of giving it to the base class, and
 * calls it from setSelection whenever that position ends up selected, so re-picking the same
 * position still reports it.
 */
package au.com.belverex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class CustomSpinner extends Spinner {
    private AdapterView.OnItemSelectedListener listener;

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if (position == getSelectedItemPosition()) {
            // The listener gets a null parent, a null view and id 0, and must be set before
            // setSelection runs.
            listener.onItemSelected(null, null, position, 0);
        }
    }

    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }
}
