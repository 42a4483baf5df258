/*
 * Resolves a raw item type into one ItemType constant. getType prefers the primary key and falls
 * back to the alternative-key arrays only when the key is null or empty. Both lookups scan
 * values() in declaration order, take the first match and otherwise return Unknown.
 */
package au.com.belverex.type;

import au.com.belverex.utils.ObjectUtil;

public enum ItemType {
    BlogArticleCreated("blog-article-created", new String[] { "blog-article-created" }),
    BusinessOffer("business-offer", null),
    DomainPropertySalesResults("domain-property-sales-results", null),
    EventCreated("event-created", new String[]{ "event" }),
    EventShared("event-shared", new String[] { "event-shared" }),
    FeedCarouselEvents("feed-carousel-events", null),
    FeedCarouselNeighbours("feed-carousel-neighbours", null),
    GroupCreated("group-created", new String[] { "group-created" }),
    MultiWelcome("multi-welcome", new String[] { "multi-welcome" }),
    Regular("regular", new String[] { "post", "organisation", "group", "admin" }),
    Reply("reply", null),
    UrgentAlert("urgent-alert", null),
    Sponsored("sponsored", null),
    StickyNote("sticky-note", null),
    Unknown(null, null);

    private String key;
    /**
     * Alternative strings accepted in place of the key; Regular collects four of them, so "post",
     * "organisation", "group" and "admin" all resolve to Regular.
     */
    private String[] alternativeKeys;

    ItemType(String key, String[] alternativeKeys) {
        this.key = key;
        this.alternativeKeys = alternativeKeys;
    }

    private static ItemType getTypeFromKey(String key) {
        ItemType type = Unknown;

        for (ItemType itemType : values()) {
            // Unknown's key is null and never equals a string, so Unknown is reached only as the
            // default.
            if (key.equals(itemType.key)) {
                type = itemType;
                break;
            }
        }
        return type;
    }

    private static ItemType getTypeFromAlternativeKey(String alternativeKey) {
        ItemType type = Unknown;

        for (ItemType itemType : values()) {
            if (itemType.alternativeKeys != null) {
                for (String key : itemType.alternativeKeys) {
                    if (alternativeKey.equals(key)) {
                        type = itemType;
                        break;
                    }
                }
                if (type != Unknown) { // short circuit
                    break;
                }
            }
        }
        return type;
    }

    public static ItemType getType(String key, String altKey) {
        ItemType type = Unknown;

        if (!ObjectUtil.isNullOrEmpty(key)) {
            type = getTypeFromKey(key);

        } else if (!ObjectUtil.isNullOrEmpty(altKey)) {
            // Example: key null and altKey "event" gives EventCreated, while key "sponsored" gives
            // Sponsored whatever altKey holds.
            type = getTypeFromAlternativeKey(altKey);
        }
        return type;
    }
}
