package au.com.belverex.utils.text;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.TextUtils;

/**
 * Replacement class for the {@link android.text.style.URLSpan} or
 * {@link ClickableSpan}. It's used to support different text colors for
 * clicked links.
 *
 */
public class TouchableSpan extends ClickableSpan {
    /**
     * A null colour leaves the paint colour unchanged for that state.
     */
    private final View.OnClickListener onClickListener;
    private boolean underlineText = false;
    private final Integer normalColor;
    private final Integer pressedColor;
    private boolean selected;

    /**
     * Standard constructor.
     *
     * @param normalColor   the base text color
     * @param pressedColor  the text color when clicked
     * @param underlineText specific underline links without modifying layout underline i.e. when
     *                      previously set to false.
     * @param onClickListener <code>OnClickListener</code> for the TouchableSpan's click action.
     */
    public TouchableSpan(Integer normalColor, Integer pressedColor,
                         boolean underlineText, View.OnClickListener onClickListener) {
        this.normalColor = normalColor;
        this.pressedColor = pressedColor;
        this.underlineText = underlineText;
        this.onClickListener = onClickListener;
    }

    /**
     * Constructor taking only colours.
     *
     * @param normalColor the base text color
     * @param pressedColor the text color when clicked
     *
     * @param onClickListener <code>OnClickListener</code> for the TouchableSpan's click action.
     */
    public TouchableSpan(int normalColor, int pressedColor, View.OnClickListener onClickListener) {
        // The ints are boxed, so neither colour is ever null here, and underlining is off.
        this(normalColor, pressedColor, false, onClickListener);
    }

    /**
     * Utility method for truncating a piece of text to provide a link at the end.
     *
     * @param tv the text view for the final CharSequence
     * @param content the content to be truncated including the link
     * @param linkText the portion of the content to turn into a link
     * @param charLength the number of content characters kept before the ellipsis
     * @param maxLength the content length above which the content gets truncated
     */
    public void ellipsizeEndLink(TextView tv, String content, String linkText, int charLength, int maxLength) {
        Spannable linkSpannable = TextUtils.linkSpannable(content);

        // When the content yields null, the TextView is given null text.
        if (linkSpannable != null) {
            // Truncation happens only when linkText is non-empty and the content is strictly
            // longer than maxLength. charLength must not exceed the content length, or subSequence
            // throws.
            if (limitContentDisplay(linkSpannable, linkText, maxLength)) {
                final SpannableStringBuilder builder = new SpannableStringBuilder();

                // For example, 200 characters with maxLength 150 and charLength 100 become 100
                // characters, then "...", then linkText.
                builder.append(linkSpannable.subSequence(0, charLength));
                builder.append("...");
                final SpannableString link = new SpannableString(linkText);
                // linkText is appended after the ellipsis rather than found in the content, and
                // this span makes it clickable.
                link.setSpan(this, 0, linkText.length(), 0);
                builder.append(link);

                linkSpannable = builder;
            }
        }
        tv.setText(linkSpannable);
    }

    /**
     * Updates the selected state for this link which in turn controls the link's color.
     *
     * @param selected the new selected state - true means selected
     */
    public void setSelected(boolean selected) {
        // This only records the state. The new colour shows when the text is next drawn.
        this.selected = selected;
    }

    /** {@inheritDoc} **/
    @Override
    public void onClick(View widget) {
        // Delegate
        if (onClickListener != null) onClickListener.onClick(widget);
    }

    /** {@inheritDoc} **/
    @Override
    public void updateDrawState(TextPaint paint) {
        setTextColor(paint);
        // Underlining is always set explicitly, which overrides the default ClickableSpan
        // underline in both directions.
        paint.setUnderlineText(underlineText);
    }

    private void setTextColor(TextPaint ds) {
        // super.updateDrawState is not called, so with no matching colour the paint keeps whatever
        // colour it already had.
        if (!selected && normalColor != null) {
            ds.setColor(normalColor);
        } else if (selected && pressedColor != null) {
            ds.setColor(pressedColor);
        }
    }

    private boolean limitContentDisplay(final Spannable content, final String linkText, final int maxLength) {
        return !ObjectUtil.isNullOrEmpty(linkText) && content.length() > maxLength;
    }
}
