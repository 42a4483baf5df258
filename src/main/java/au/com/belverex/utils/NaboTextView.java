/*
 * A TextView that auto-links web URLs, email addresses, phone numbers and map addresses, and
 * handles taps on those links itself. Each constructor calls init to set the link mask, and
 * setText then clears any movement method. onTouchEvent turns the touch point into a character
 * offset through getCharPosition. On press it selects the link span under that offset, and on
 * release it clicks it.
 */
package au.com.belverex.utils;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class NaboTextView extends TextView {

    public NaboTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public NaboTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NaboTextView(Context context) {
        super(context);
        init();
    }

    private void init() {
        int flags = Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES;
        setAutoLinkMask(flags);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isConsumed = false;

        CharSequence text = this.getText();
        if (text instanceof Spanned) {
            final Spanned spannedText = (Spanned) text;
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_DOWN:
                    // Both bounds are the same offset, so only spans covering the touched
                    // character are returned; when several overlap, only the first is used.
                    final ClickableSpan[] spans = spannedText.getSpans(getCharPosition(event), getCharPosition(event), ClickableSpan.class);
                    if (spans.length > 0) {
                        isConsumed = true;
                        final ClickableSpan span = spans[0];
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            span.onClick(this);
                        } else {
                            Selection.setSelection(new SpannableString(spannedText),
                                    spannedText.getSpanStart(span),
                                    spannedText.getSpanEnd(span)
                            );
                        }
                    }
                    break;
            }
        }

        // False for touches off a link and for every action other than down and up, so those
        // events are left unconsumed; super.onTouchEvent is never called.
        return isConsumed;
    }

    /**
     * Converts the touch point to content coordinates by removing padding and adding scroll, then
     * asks the layout for the line at that height and the nearest offset on it. getLayout returns
     * null before the text has been laid out, so this needs a measured view.
     */
    private int getCharPosition(MotionEvent event) {

        int x = (int) event.getX();
        int y = (int) event.getY();

        x -= getTotalPaddingLeft();
        y -= getTotalPaddingTop();

        x += getScrollX();
        y += getScrollY();

        Layout layout = getLayout();

        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);

        return offset;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Applying the auto-link mask in setText may install a movement method; clearing it
        // afterwards leaves link handling to onTouchEvent alone.
        setMovementMethod(null);
    }
}
