/*
 * Turns an HTML string into styled text whose links open through LinkActionUtil. cleanUpHtml
 * rewrites line breaks and list tags before parsing. linkSpannable then runs three passes over
 * that result, and they share a list of handled ranges: anchors become click spans, email matches
 * are recorded, and web address matches that touch neither are linked. The passes must run in that
 * order for the skips to work.
 */
package au.com.belverex.utils;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils {

    public static Spanned cleanUpHtml(String htmlStr)
    {
        // Stays null when the input is null or empty, so callers get null rather than empty text.
        Spanned spanned = null;

        if (!ObjectUtil.isNullOrEmpty(htmlStr))
        {
            //Turning \n, <ul> and </li> into <br />, then removing a leading <br /> and </ul>
            htmlStr = htmlStr.replaceAll("\n *<ul *> *\n *|\n *<ul *>|<ul *> *\n *|<ul *>|</li *> *\n|</li *>|\n","<br />");
            // Each list item opener becomes an asterisk and a non-breaking space, giving a plain
            // text bullet.
            htmlStr = htmlStr.replaceAll("<li *>", "*&nbsp;");
            // The caret anchors only a break at the very start, such as one made from a leading
            // newline or list opener, while every closing list tag is removed.
            htmlStr = htmlStr.replaceAll("^<br */>|</ul *>", "");
            spanned = Html.fromHtml(htmlStr);
            spanned = ObjectUtil.removeExcessBlankLines(spanned);
        }

        return spanned;
    }

    public static Spannable linkSpannable(String htmlStr)
    {
        Spannable spannable = null;
        Spanned spanned = cleanUpHtml(htmlStr);
        if(spanned != null)
        {
            spannable = new SpannableString(spanned);
            List<int[]> appended = new ArrayList<int[]>();
            appendUrlSpan((SpannableString)spannable,appended);
            appendUrlSpan(Patterns.EMAIL_ADDRESS, (SpannableString)spannable,appended);
            urlLink(Patterns.WEB_URL, (SpannableString)spannable, appended);
        }

        return spannable;
    }

    private static void appendUrlSpan(SpannableString content, List<int[]> handled) {
        URLSpan[] urlSpans = content.getSpans(0, content.length(), URLSpan.class);
        for (int spanIndex = 0; spanIndex < urlSpans.length; spanIndex++) {
            URLSpan span = urlSpans[spanIndex];
            String urlString = span.getURL();
            int start = content.getSpanStart(span);
            int end = content.getSpanEnd(span);

            ClickableSpan clickableSpan = getClickableSpan(urlString);
            content.removeSpan(span);
            // The new span covers exactly the anchor's range, and that range is recorded so the
            // later passes leave it alone.
            content.setSpan(clickableSpan, start, end, 15);
            handled.add(new int[] { start, end });
        }
    }
    /**
     * Sets no span; email matches are only recorded, which keeps the web address pass from linking
     * matches that start or end inside them.
     */
    private static void appendUrlSpan(Pattern pattern,SpannableString content, List<int[]> handled)
    {
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            if (!isHandled(handled, start, end)) {
                handled.add(new int[] { start, end });
            }
        }
    }

    private static void urlLink(Pattern pattern,SpannableString content, List<int[]> handled) {
        Matcher matcherUrl = pattern.matcher(content);
        while (matcherUrl.find()) {
            int start = matcherUrl.start();
            int end = matcherUrl.end();
            String urlString = matcherUrl.group();
            // A link already set inside this match (an HTML anchor) keeps the match unlinked.
            if (!isHandled(handled, start, end) && content.getSpans(start, end, ClickableSpan.class).length == 0) {
                ClickableSpan clickableSpan = getClickableSpan(urlString);

                content.setSpan(clickableSpan, start, end, 15);
            }
        }
    }

    /**
     * A range counts as handled when its start or end falls inside a recorded range, both ends
     * inclusive; with [10, 20] recorded, [15, 30] and [20, 25] are handled but [5, 25] is not.
     */
    private static boolean isHandled(List<int[]> listHandled, int start, int end) {
        boolean result = false;
        if (listHandled != null) {
            for (int index = 0; index < listHandled.size(); index++) {
                int startValue = listHandled.get(index)[0];
                int endValue = listHandled.get(index)[1];
                if ((start >= startValue && start <= endValue)
                        || (end >= startValue && end <= endValue)) {
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * The click takes the context from the clicked view and passes the captured string unchanged
     * to LinkActionUtil.
     */
    private static ClickableSpan getClickableSpan(final String urlString) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Context context = widget.getContext();
                LinkActionUtil.getInstance().nextIntent(context, urlString);
            }
        };
    }
}
