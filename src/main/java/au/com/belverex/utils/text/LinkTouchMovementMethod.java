/*
 * Tracks which TouchableSpan is under the finger during a gesture. A press finds the span at the
 * touch point, marks it selected and selects its text. Moving onto different text drops both. Any
 * other action clears the state, but first, if a span is still held, passes the event to
 * LinkMovementMethod so the click fires.
 */
package au.com.belverex.utils.text;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Utility class to force a TextView to respond to it's {@link TouchableSpan} elements.
 *
 */
public class LinkTouchMovementMethod extends LinkMovementMethod {
    private TouchableSpan touchableSpan;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchableSpan = getTouchableSpan(widget, buffer, event);
            if (touchableSpan != null) {
                touchableSpan.setSelected(true);
                Selection.setSelection(buffer,
                        buffer.getSpanStart(touchableSpan),
                        buffer.getSpanEnd(touchableSpan));
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            TouchableSpan touchedTouchableSpan = getTouchableSpan(widget, buffer, event);

            // Spans are compared by identity, so sliding onto another span also abandons the press
            // and a later lift clicks nothing.
            if (touchableSpan != null && touchedTouchableSpan != touchableSpan) {
                touchableSpan.setSelected(false);
                touchableSpan = null;
                Selection.removeSelection(buffer);
            }
        } else {
            if (touchableSpan != null) {
                touchableSpan.setSelected(false);
                super.onTouchEvent(widget, buffer, event);
            }
            touchableSpan = null;
            Selection.removeSelection(buffer);
        }
        // Reports every action as handled, even when no span was touched.
        return true;
    }

    private TouchableSpan getTouchableSpan(TextView widget, Spannable buffer, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Maps view coordinates into layout coordinates by removing padding, then adding scroll:
        // touch x 50 with left padding 10 and scroll 0 gives 40.
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        TouchableSpan[] link = buffer.getSpans(off, off, TouchableSpan.class);
        // Where spans overlap, only the first one returned is used.
        return link.length > 0 ? link[0]
                : null;
    }
}
