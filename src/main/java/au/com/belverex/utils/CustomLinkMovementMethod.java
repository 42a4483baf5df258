package au.com.belverex.utils;

import android.content.ActivityNotFoundException;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import au.com.belverex.api.webview.WebViewConstants;

import java.util.List;

/**
 * Single shared instance, so one listener serves every TextView using it. Setting a new listener
 * replaces the previous one.
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {

    private static CustomLinkMovementMethod instance;

    private OnLinkClickedListener onLinkClickedListener;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        // Native links are checked only on finger up. Other events go straight to the default
        // handling.
        if (action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Convert touch coordinates to layout coordinates: remove padding, then add scroll.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Spans that cover the character under the touch.
            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
            boolean foundNativeLink = false;
            if (link != null) {
                List<String> nativeLinks = WebViewConstants.getNativeLinks();
                for (int i = 0; i < link.length; i++) {
                    String clickPath = link[i].getURL();
                    for (int j = 0; j < nativeLinks.size(); j++) {
                        // Substring match: any URL containing a native link fragment matches. The
                        // first match wins, and the touch is consumed even when no listener is
                        // set.
                        if (clickPath.contains(nativeLinks.get(j))) {
                            if (onLinkClickedListener != null) {
                                onLinkClickedListener.clickedOnNativeLink(clickPath);
                            }
                            foundNativeLink = true;
                            break;
                        }
                    }
                    if (foundNativeLink) {
                        break;
                    }
                }
            }

            if (foundNativeLink) {
                return true;
            }

            //if no native link was then act as normal
            // act as normal if there was no activity found exception
            try {
                // The default handling opens the URL in another activity. If no app can handle it,
                // the exception is swallowed and the touch still counts as handled.
                return super.onTouchEvent(widget, buffer, event);
            } catch (ActivityNotFoundException e) {
                return true;
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * Sets listener that will be invoked when {@link CustomLinkMovementMethod#onTouchEvent(TextView, Spannable, MotionEvent)}
     * finds native app link that should be handled locally
     *
     * @param onLinkClickedListener Listener
     */
    public void setOnLinkClickedListener(OnLinkClickedListener onLinkClickedListener) {
        this.onLinkClickedListener = onLinkClickedListener;
    }

    /**
     * @return singleton instance of CustomLinkMovementMethod
     */
    public static CustomLinkMovementMethod getInstance() {
        if (null == instance) {
            instance = new CustomLinkMovementMethod();
        }
        return instance;
    }

    public interface OnLinkClickedListener {
        /**
         * Called when user click on native link
         *
         * @param url on which user clicked and will be handled
         */
        public void clickedOnNativeLink(String url);
    }
}
