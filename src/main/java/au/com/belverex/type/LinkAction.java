package au.com.belverex.type;

import android.net.Uri;

import au.com.belverex.utils.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app targets of web links. Each constant carries the URL it stands for: a path template
 * ("*" stands for one non-empty segment, an id or a slug), an optional query item whose value may
 * be "*", and an optional fragment. LinkActionUtil passes the ordinal to the screens, so
 * reordering or inserting constants changes the numbers they receive.
 */
public enum LinkAction {

    SignIn("signin", null, null),

    // Feeds
    Home("home", null, null),
    Feed("feed", null, null),
    NearBy("nearby", null, null),
    Category("home/*", null, null),
    CategoryNearBy("nearby/*", null, null),
    MyPosts("my-posts", null, null),
    MyPostsFavourite("my-posts/favourites", null, null),
    LeadsForumAllLeads("leads-forum/all-leads", null, null),

    // Posts
    Post("post/*", null, null),
    CreatePost("post/create", null, null),
    CreatePostFeed("post/create/feed", null, null),
    CreatePostWithCategory("post/create/*", null, null),

    // Groups
    Groups("groups", null, null),
    GroupsMy("groups", null, "filter=my"),
    GroupCreate("group/create", null, null),
    Group("group/*", null, null),
    GroupAbout("group/*/about", null, null),
    GroupMembers("group/*/members", null, null),

    // Profiles and account
    Profile("profile/*", null, null),
    AccountProfile("account/profile", null, null),
    AccountProfileGetToKnowMe("account/profile/gettoknowme", null, null),
    AccountSettings("account/settings", null, null),
    AccountSettingsAccount("account/settings/account", null, null),
    AccountSettingsEmail("account/settings/email", null, null),
    AccountSettingsNotifications("account/settings/notifications", null, null),
    AccountSettingsPrivacy("account/settings/privacy", null, null),
    AccountSettingsSMS("account/settings/sms", null, null),
    AccountSettingsLocalSuburbs("account/settings/local-suburbs", null, null),
    AddMyInterests("account/interests", null, null),
    VerifyNow("verify", null, null),
    RequestResetPassword("request-reset-password", null, null),

    // Businesses and organisations
    Business("business/*", null, null),
    BusinessGetToKnowUs("business/*/gettoknowus", null, null),
    BusinessDirectory("businesses", null, null),
    Organisation("organisation/*", null, null),

    // Messages
    Inbox("inbox", null, null),
    ConversationThread("conversation/*", null, null),
    /**
     * The two wildcards are the recipient account id and name, in that order.
     */
    ConversationsNew("conversations/new/*/*", null, null),

    // Events
    Events("events", null, null),
    EventsUpcoming("events/upcoming", null, null),
    EventsCategory("events", "category=*", null),
    EventsWhen("events", "when=*", null),
    EventsMy("events/my-events", null, null),
    EventsMyGroup("events/my-groups", null, null),
    Event("event/*", null, null),
    EventSave("event/*/save", null, null),

    // Neighbours
    Neighbours("neighbours", null, null),
    NeighboursNewest("neighbours/new", null, null),
    NeighboursNearBy("neighbours/nearby", null, null),
    NeighboursSuburb("neighbours/suburb", null, null),
    NeighboursMatchingInterests("neighbours/interests", null, null),
    NeighboursLeads("neighbours/leads", null, null),
    NeighboursClosest("neighbours/closest", null, null),

    // Other
    Invite("invite", null, null),
    Notifications("notifications", null, null),
    /**
     * A single notification, shown by the leave-group screen.
     */
    Notification("notification/*", null, null),
    ModerationItem("moderation/item/*", null, null),
    MemberblogArticleComments("memberblog/article/*", null, "comments"),

    /**
     * Matches nothing. It is the result of every failed lookup.
     */
    Unknown(null, null, null);

    private static final String WILDCARD = "*";

    private final String path;
    private final String query;
    private final String hash;

    LinkAction(String path, String query, String hash) {
        this.path = path;
        this.query = query;
        this.hash = hash;
    }

    private String[] getPaths() {
        return ObjectUtil.isNullOrEmpty(path) ? null : path.split("/");
    }

    /**
     * The query template as [name, value], or null when the constant has none.
     */
    private String[] getQueryItem() {
        return ObjectUtil.isNullOrEmpty(query) ? null : query.split("=", 2);
    }

    /**
     * Picks the constant whose templates match. Path segments must match one by one and in
     * number. A query or fragment template must be present in the link; a link may carry extra
     * query items or a fragment the template does not name. When several constants match, the
     * one with more literal segments wins, then one with a query or fragment template, then the
     * first declared. Returns Unknown, never null.
     *
     * @param urlPaths path segments, without the leading "/"
     * @param query    query items as [name, value] rows; may be null
     * @param hash     the URL fragment; may be null
     */
    public static LinkAction getType(String[] urlPaths, String[][] query, String hash) {
        LinkAction type = Unknown;

        if (urlPaths != null && urlPaths.length > 0) {
            int bestScore = -1;
            for (LinkAction action : values()) {
                int score = action.getMatchScore(urlPaths, query, hash);
                if (score > bestScore) {
                    bestScore = score;
                    type = action;
                }
            }
        }

        return type;
    }

    /**
     * Looks the constant up by its ordinal. An ordinal out of range gives Unknown.
     */
    public static LinkAction getType(int ordinal) {
        LinkAction[] values = values();
        return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : Unknown;
    }

    /**
     * True when the segment at index matches the same segment of linkAction's path template.
     */
    public static boolean matchUrlPath(LinkAction linkAction, String[] paths, int index) {
        if (linkAction == null || paths == null) {
            return false;
        }
        String[] tPaths = linkAction.getPaths();
        if (tPaths == null || index < 0 || index >= tPaths.length || index >= paths.length) {
            return false;
        }
        return matchSegment(tPaths[index], paths[index]);
    }

    /**
     * The segment standing in the first wildcard of the path template, or null when there is
     * none.
     */
    public String getWildcardPathValue(String[] urlPaths) {
        List<String> values = getWildcardPathValueList(urlPaths);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * The segments standing in the path template's wildcards, in order. Never null.
     */
    public List<String> getWildcardPathValueList(String[] urlPaths) {
        List<String> values = new ArrayList<>();
        String[] tPaths = getPaths();
        if (tPaths != null && urlPaths != null) {
            for (int i = 0; i < tPaths.length && i < urlPaths.length; i++) {
                if (WILDCARD.equals(tPaths[i])) {
                    values.add(urlPaths[i]);
                }
            }
        }
        return values;
    }

    /**
     * The value of the query parameter this constant's query template leaves open, or null.
     */
    public String getWildcardParamValue(Uri uri) {
        String[] item = getQueryItem();
        if (uri == null || uri.isOpaque() || item == null || item.length < 2 || !WILDCARD.equals(item[1])) {
            return null;
        }
        return uri.getQueryParameter(item[0]);
    }

    /**
     * -1 when the link does not match; otherwise a higher number for a more specific template.
     */
    private int getMatchScore(String[] urlPaths, String[][] queryItems, String linkHash) {
        String[] tPaths = getPaths();
        if (tPaths == null || tPaths.length != urlPaths.length) {
            return -1;
        }

        int score = 0;
        for (int i = 0; i < tPaths.length; i++) {
            if (!matchSegment(tPaths[i], urlPaths[i])) {
                return -1;
            }
            if (!WILDCARD.equals(tPaths[i])) {
                score += 4;
            }
        }

        String[] item = getQueryItem();
        if (item != null) {
            if (!matchQuery(item, queryItems)) {
                return -1;
            }
            score += 2;
        }

        if (!ObjectUtil.isNullOrEmpty(hash)) {
            if (!hash.equals(linkHash)) {
                return -1;
            }
            score += 1;
        }

        return score;
    }

    private static boolean matchSegment(String template, String segment) {
        if (ObjectUtil.isNullOrEmpty(segment)) {
            return false;
        }
        return WILDCARD.equals(template) || template.equalsIgnoreCase(segment);
    }

    private static boolean matchQuery(String[] item, String[][] queryItems) {
        if (queryItems == null) {
            return false;
        }
        String value = item.length > 1 ? item[1] : "";
        for (String[] queryItem : queryItems) {
            if (queryItem == null || queryItem.length < 1 || !item[0].equals(queryItem[0])) {
                continue;
            }
            String queryValue = queryItem.length > 1 ? queryItem[1] : null;
            if (WILDCARD.equals(value) ? !ObjectUtil.isNullOrEmpty(queryValue) : value.equals(queryValue)) {
                return true;
            }
        }
        return false;
    }
}
