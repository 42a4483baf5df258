/*
 * Static helpers for null-tolerant string and array access, change detection on EditText content,
 * query-parameter building, HTML and URL decoding, dumping intents and push messages as text,
 * image list conversion, blank-line trimming of styled text and feed post filtering. Many helpers
 * treat null and "" alike through isNullOrEmpty and return null rather than an empty result.
 * processPostData also reads the stored account and active feed type and reports sponsored post
 * impressions while it filters.
 */
package au.com.belverex.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.widget.EditText;

import au.com.belverex.api.data.Attachments;
import au.com.belverex.api.data.GetFeedData;
import au.com.belverex.api.data.ImageItem;
import au.com.belverex.api.data.PostData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.ItemType;
import au.com.belverex.ui.adapters.ImageData;

import com.google.firebase.messaging.RemoteMessage;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObjectUtil {

    public static boolean isNullOrEmpty(String string) {
        // A string holding only whitespace counts as non-empty here.
        return (string == null || string.equals(""));
    }

    /**
     * Returns null when the view or its text is null; unlike the two-argument overload, the text
     * is not trimmed.
     */
    public static String getValue(EditText editText) {
        String value = null;

        if (editText != null) {
            Editable editable = editText.getText();
            if (editable != null) {
                value = editable.toString();
            }
        }

        return value;
    }

    /**
     * Returns null for a null array or an index at or past the end; the index must not be
     * negative.
     */
    public static String[] getValue(String[][] array, int index) {
        return array != null && index < array.length ? array[index] : null;
    }

    public static String getValue(String[] array, int index) {
        return array != null && index < array.length ? array[index] : null;
    }

    /**
     * Trims the text and returns defaultValue when nothing is left; the EditText and its text must
     * be non-null.
     */
    public static String getValue(EditText editText, String defaultValue) {
        String value = editText.getText().toString().trim();
        return isNullOrEmpty(value) ? defaultValue : value;
    }

    /**
     * value must be non-null because equals is called on it; null entries in the array never
     * match.
     */
    public static boolean containsValue(String[] array, String value) {
        boolean contains = false;

        for (int i = 0; i < array.length; i++) {
            if (value.equals(array[i])) {
                contains = true;
                break;
            }
        }

        return contains;
    }

    /**
     * The field text is trimmed, and an empty field becomes null before the comparison.
     */
    public static boolean hasContentChanged(EditText editText, String value) {
        return hasContentChanged(getValue(editText, null), value);
    }

    /**
     * Null and "" count as the same value. So ("", null) is unchanged, ("a", null) and (null, "a")
     * are changed, and two non-empty strings compare with equals.
     */
    public static boolean hasContentChanged(String newValue, String oldValue) {
        boolean changed;

        if (isNullOrEmpty(oldValue)) {
            changed = !isNullOrEmpty(newValue);
        } else {
            if (isNullOrEmpty(newValue)) {
                // Always true in this branch, since oldValue is already known to be non-empty.
                changed = !isNullOrEmpty(oldValue);
            } else {
                changed = !newValue.equals(oldValue);
            }
        }

        return changed;
    }

    /**
     * Walks the set in its iteration order and returns the key at position ordinal. The result is
     * null when ordinal is negative or past the end, so it is only meaningful for a set with a
     * stable order.
     */
    public static String getKey(Set<String> keys, int ordinal) {
        int i = 0;
        for (String key : keys) {
            if (i == ordinal) {
                return key;
            }

            i++;
        }

        return null;
    }

    /**
     * Returns the first matching position, or defaultValue if none matches; value must be
     * non-null.
     */
    public static int getIndex(String[] array, String value, int defaultValue) {
        int index = defaultValue;

        for (int i = 0; i < array.length; i++) {
            if (value.equals(array[i])) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Null or empty values are skipped so no blank entry is added; an existing key is overwritten.
     */
    public static void appendParameter(Map<String, String> map, String key, String value) {
        if (!isNullOrEmpty(value)) {
            map.put(key, value);
        }
    }

    /**
     * Builds a query string such as a=1&b=2, joining with & only after the first pair; key and
     * value are written as given, without URL encoding.
     */
    public static void appendParameter(StringBuilder builder, String key, String value) {
        if (!isNullOrEmpty(value)) {
            if (builder.length() > 0) {
                builder.append("&");
            }

            builder.append(String.format("%1$s=%2$s", key, value));
        }
    }

    public static String decodeHtml(String text) {
        return decodeHtml(text, false);
    }

    /**
     * Null or empty input gives null. If Html.fromHtml throws, the original text is returned, or
     * null when returnNullOnError is true.
     */
    public static String decodeHtml(String text, boolean returnNullOnError) {
        String html = null;

        if (!isNullOrEmpty(text)) {
            try {
                html = Html.fromHtml(text).toString();
            } catch (Exception e) {
                e.printStackTrace();

                if (!returnNullOnError) {
                    html = text;
                }
            }
        }

        return html;
    }

    /**
     * Decodes as UTF-8, so + becomes a space and %XX escapes become characters. A failure such as
     * a malformed escape follows the same null-or-original rule as decodeHtml.
     */
    public static String decodeUrl(String text, boolean returnNullOnError) {

        String url = null;

        if (!isNullOrEmpty(text)) {
            try {
                url = URLDecoder.decode(text, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();

                if (!returnNullOnError) {
                    url = text;
                }
            }
        }

        return url;
    }

    /**
     * Checks whether name contains the text of string resource labelId; false for a null context
     * or an empty name.
     */
    public static boolean contains(Context context, String name, int labelId) {
        boolean contains = false;

        if (context != null && !isNullOrEmpty(name)) {
            contains = name.contains(context.getResources().getString(labelId));
        }

        return contains;
    }

    /**
     * Stores the trimmed field text under key only when it differs from value by
     * hasContentChanged's rule. A cleared field is stored as "", so the clearing is still
     * recorded.
     */
    public static void addValue(Map<String, Object> map, EditText editText, String key, String value) {
        String newValue = ObjectUtil.getValue(editText, "");
        if (ObjectUtil.hasContentChanged(newValue, value)) {
            map.put(key, newValue);
        }
    }

    /**
     * Copies the extras and data URI; nothing happens when from is null, and extras already on to
     * with the same keys are replaced.
     */
    public static void addExtrasToIntent(Intent to, Intent from) {
        if (from != null) {
            Bundle extras = from.getExtras();
            if (extras != null) {
                to.putExtras(extras);
            }

            Uri data = from.getData();
            if (data != null) {
                to.setData(data);
            }
        }
    }

    /**
     * False for a null or empty parent; startsWith must be non-null.
     */
    public static boolean startsWith(String parent, String startsWith) {
        boolean isStartsWith = false;

        if (!ObjectUtil.isNullOrEmpty(parent)) {
            isStartsWith = parent.startsWith(startsWith);
        }

        return isStartsWith;
    }

    /**
     * String.replaceFirst reads startsWithText as a regular expression and replaceText as a
     * replacement pattern, so characters such as . or $ carry regex meaning.
     */
    public static String replaceFirst(String text, String startsWithText, String replaceText) {
        if (startsWith(text, startsWithText)) {
            text = text.replaceFirst(startsWithText, replaceText);
        }

        return text;
    }

    /**
     * Produces comma-separated "key": "value" pairs from the message data, with no enclosing
     * braces and no escaping; null for a null message or empty data.
     */
    public static String toString(RemoteMessage remoteMessage) {
        String string = null;

        if (remoteMessage != null) {
            Map<String, String> map = remoteMessage.getData();
            if (map != null && !map.isEmpty()) {
                StringBuilder builder = new StringBuilder();

                for (Map.Entry<String, String> entry : map.entrySet()) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }

                    builder.append(String.format("\"%1$s\": \"%2$s\"", entry.getKey(), entry.getValue()));
                }

                string = builder.toString();
            }
        }

        return string;
    }

    /**
     * Same format as the RemoteMessage overload, with each extra turned into text by
     * String.valueOf. The result is null when there are no extras and "" when the bundle is empty.
     */
    public static String toString(Intent intent) {
        String string = null;

        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                StringBuilder builder = new StringBuilder();

                for (String key : extras.keySet()) {
                    String value = String.valueOf(extras.get(key));

                    if (builder.length() > 0) {
                        builder.append(",");
                    }

                    builder.append(String.format("\"%1$s\": \"%2$s\"", key, value));
                }

                string = builder.toString();
            }
        }

        return string;
    }

    /**
     * Maps each image to its small and original URLs and returns null instead of an empty list;
     * attachments must be non-null.
     */
    public static List<ImageData> convertToList(Attachments attachments) {
        List<ImageData> list = null;

        List<ImageItem> items = attachments.getImages();
        if (items != null) {
            list = new ArrayList<>();

            for (ImageItem item : items) {
                ImageData data = new ImageData(item.getSmall(), item.getOriginal());
                list.add(data);
            }

            if (list.isEmpty()) {
                list = null;
            }
        }

        return list;
    }

    /**
     * Each string becomes an ImageData with only the original URL set; an empty input gives null.
     */
    public static List<ImageData> convertToList(List<String> items) {
        List<ImageData> list = null;

        if (items != null) {
            list = new ArrayList<>();

            for (String item : items) {
                ImageData data = new ImageData(null, item);
                list.add(data);
            }

            if (list.isEmpty()) {
                list = null;
            }
        }

        return list;
    }

    /**
     * Edits a SpannableStringBuilder copy so the spans survive. It first strips trailing line
     * breaks, then rewrites each run of three or more breaks, with the whitespace between them, as
     * exactly two. Null input gives null.
     */
    public static Spanned removeExcessBlankLines(Spanned spanned) {
        Spanned result = null;

        if (spanned != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder(spanned);

            // Remove blank lines at the end
            int length = builder.length();
            for (int i = length - 1; i >= 0; i--) {
                char c = builder.charAt(i);
                if (c != '\n') {
                    // At the last character that is not a line break, the index moves one past it
                    // and everything after is removed. For example, "ab\n\n" has length 4: 'b' is
                    // at 1, so [2,4) is deleted, leaving "ab". Text made only of line breaks is
                    // left as it is.
                    i++;
                    if (i < length) {
                        builder.replace(i, length, "");
                    }

                    break;
                }
            }

            // Collapse runs of more than two line breaks into a single blank line,
            // keeping any non-breaking space indentation after the last break
            int index = -1;
            // index is where the current run of line breaks starts, and count is its length.
            // startIndex is where the latest run of non-breaking spaces starts, or -1.
            int startIndex = -1;
            int count = 0;

            for (int i = 0; i < builder.length(); i++) {

                char c = builder.charAt(i);

                if (c == '\n') {
                    if (count == 0) {
                        index = i;
                    }

                    count++;
                } else if (c == '\u00a0') {
                    // A non-breaking space records where indentation may begin. It skips the reset
                    // at the bottom of the loop, so a run keeps its first position.
                    if (startIndex == -1) {
                        startIndex = i;
                    }

                    continue;
                } else if (count <= 0 || Character.isWhitespace(c)) {
                    continue;
                } else {
                    // For "a\n\n\n\nb" the breaks are at 1 to 4 and b is at 5, so count is 4 and
                    // startIndex is -1. startIndex becomes 5, and [1,5) is replaced by two breaks,
                    // giving "a\n\nb". If non-breaking spaces follow the last break, startIndex
                    // lies past index and they are kept as indentation.
                    if (count > 2) {
                        if (startIndex <= index) {
                            startIndex = i;
                        }

                        builder.replace(index, startIndex, "\n\n");

                        // After i++ the scan resumes on the second inserted break with count at
                        // zero, so the shortened run is counted as one break and not collapsed
                        // again.
                        i = index;
                    }

                    count = 0;
                }

                // Line breaks and the character that ends a run both clear startIndex, so only
                // non-breaking spaces after the last break count as indentation.
                startIndex = -1;
            }

            result = builder;
        }

        return result;
    }

    public static ArrayList<PostData> processPostData(Context context, GetFeedData feedData) {
        // A null feed gives an empty list.
        return processPostData(context, feedData != null ? feedData.getData() : null);
    }

    /**
     * Returns a new list, never null, holding the feed items whose type is not Unknown, in feed
     * order. Each Sponsored item kept triggers an impression event with the stored account id,
     * which may be null, and the screen name for the user's active feed type.
     */
    public static ArrayList<PostData> processPostData(Context context, GetFeedData.FeedData feedData) {
        ArrayList<PostData> items = new ArrayList<>();

        if (feedData != null) {
            ArrayList<PostData> feedItems = feedData.getItems();
            if (feedItems != null) {
                AnalyticUtil analyticUtil = AnalyticUtil.getInstance();
                AccountBasicsData account = Preferences.getUserAccount(context);
                int feedType = Preferences.getUserActiveFeedType(context);

                String accountId = account == null ? null : account.getId();
                String screenName = analyticUtil.getFeedScreenName(context, feedType, false);

                for (int i = 0; i < feedItems.size(); i++) {
                    PostData item = feedItems.get(i);
                    ItemType itemType = item.getItemType();

                    if (itemType != ItemType.Unknown) {

                        if (itemType == ItemType.Sponsored) {
                            analyticUtil.sendSponsoredPostImpression(context, item.getId(), accountId, screenName);
                        }

                        items.add(item);
                    }
                }
            }
        }

        return items;
    }

    /**
     * Null or empty input gives null; otherwise this returns the styled result of Html.fromHtml.
     * Unlike decodeHtml, it does not catch errors.
     */
    public static Spanned getHtmlSpanned(String string) {
        Spanned spanned = null;

        if (!ObjectUtil.isNullOrEmpty(string)) {
            spanned = Html.fromHtml(string);
        }

        return spanned;
    }
}
