/*
 * Fixed string tags, each held in a final value; getType maps a tag string back to its constant.
 */
package au.com.belverex.type;

import au.com.belverex.utils.ObjectUtil;

public enum TagItem {
    Businesses("businesses"),
    Events("events"),
    Feed("feed"),
    Group("group"),
    Help("help"),
    Maps("maps"),
    Notifications("notifications"),
    Settings("settings"),
    /**
     * Values keep underscores, so "web_view" matches but "web-view" does not.
     */
    Web_View("web_view"),

    PostMenuBottomSheet("post_menu_bottom_sheet"),
    AuthorMenuBottomSheet("author_menu_bottom_sheet"),
    MessageMenuBottomSheet("message_menu_bottom_sheet"),
    EventMenuBottomSheet("event_menu_bottom_sheet"),

    Unknown(null);

    private final String value;

    TagItem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static TagItem getType(String value) {
        // Null, empty or unmatched values give Unknown, never null, and Unknown's own null value
        // is never matched.
        TagItem type = Unknown;

        if (!ObjectUtil.isNullOrEmpty(value)) {
            for (TagItem item : values()) {
                if (value.equals(item.value)) {
                    type = item;
                    break;
                }
            }
        }
        return type;
    }
}
