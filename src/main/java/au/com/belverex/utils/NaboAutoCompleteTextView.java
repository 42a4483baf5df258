/*
 * Auto-complete field that can open its suggestion list without any typing. enoughToFilter always
 * allows filtering, so even empty text produces suggestions. When setRunOnce was called
 * beforehand, attaching to a window focuses the field, filters on its current text and shows the
 * drop-down one time. A back press while the list is showing first hides the keyboard and consumes
 * the key. Attachment is tracked in the class's own flag.
 */
package au.com.belverex.utils;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

//Special version of AutoCompleteTextView that shows the auto completion text upon gaining focus (instead of when the
//user types at least the minimum number of characters).
public class NaboAutoCompleteTextView extends AutoCompleteTextView {

    //Instance fields.
    private boolean runOnce = false;
    /**
     * Set and cleared by the attach and detach callbacks, and returned by isAttachedToWindow.
     */
    private boolean attachedToWindow = false;

    public NaboAutoCompleteTextView(Context context) {
        super(context);
    }

    public NaboAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NaboAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
        showAll();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attachedToWindow = false;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            if (isPopupShowing()) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    InputMethodManager manager = (InputMethodManager) this.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // When the keyboard was actually hidden, the back key is consumed so the open
                    // list stays. Otherwise the key falls through to the default handling, which
                    // can dismiss the list.
                    if (manager.hideSoftInputFromWindow(findFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS))
                        return true;
                }
            }

        return super.onKeyPreIme(keyCode, event);
    }

    public void setRunOnce() {
        this.runOnce = true;
    }

    private void showAll() {
        // Cleared before the list is shown, so a later reattach does not reopen it unless
        // setRunOnce is called again.
        if (runOnce) {
            runOnce = false;
            Editable editable = getText();
            requestFocus();
            performFiltering(editable, 0);
            showDropDown();
        }
    }

    @Override
    public boolean isAttachedToWindow() {
        return attachedToWindow;
    }

    // This forces the auto completion popup to show even if the searchTerm is empty.
    @Override
    public boolean enoughToFilter() {
        return true;
    }
}
