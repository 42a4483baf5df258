/*
 * Maps a web-view URL to the analytics event for the page it shows. Each constant holds a URL
 * pattern (path template, query, fragment) and the action, category and label to report.
 * getWebViewEvent narrows all constants by path, then by query, then by fragment, and any step
 * that leaves nothing ends the search with Unknown. When wildcard and literal path templates both
 * survive, the literal ones win, and the first survivor in declaration order is returned.
 */
package au.com.belverex.type;

import au.com.belverex.utils.ObjectUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public enum AnalyticsEvent {

    /**
     * The third argument is the reference, compared with the URL fragment, so Groups needs a URL
     * with no fragment and GroupsAll one ending in #filter=all. The query column is null in every
     * constant, so any URL query besides sessionId items rules them all out and yields Unknown.
     */
    Groups("/groups", null, null, "Browse groups page visited", "Groups webview", null),
    GroupsAll("/groups", null, "filter=all", "Browse groups page visited", "Groups webview", null),
    GroupMy("/groups", null, "filter=my", "My groups page visited", "Groups webview", null),
    GroupFeed("/group/*", null, null, "Group feed page visited", "Groups webview", null),
    GroupAbout("/group/*/about", null, null, "Group about page visited", "Groups webview", null),
    GroupMembers("/group/*/members", null, null, "Group members page visited", "Groups webview", null),
    GroupRequest("/group/*/requests", null, null, "Group member requests page visited", "Groups webview", null),
    GroupEdit("/group/*/edit", null, null, "Group edit page visited", "Groups webview", null),
    GroupCreate("/group/create", null, null, "Group create page visited", "Groups webview", null),
    /**
     * Its all-null pattern only matches a URL with an empty path, no query and no fragment, and
     * callers then get null action, category and label.
     */
    Unknown(null, null, null, null, null, null);

    private final String path;
    private final String query;
    private final String reference;

    private final String action;
    private final String category;
    private final String label;

    AnalyticsEvent(String path, String query, String reference, String action, String category, String label) {
        this.path = path;
        this.query = query;
        this.reference = reference;
        this.action = action;
        this.category = category;
        this.label = label;
    }

    private String getPath() {
        return path;
    }

    private String[] getPaths() {
        return ObjectUtil.isNullOrEmpty(path) ? null : path.split("/");
    }

    private String[] getQueries() {
        return ObjectUtil.isNullOrEmpty(query) ? null : query.split("&");
    }

    private String getReference() {
        return reference;
    }

    public String getAction() {
        return action;
    }

    public String getCategory() {
        return category;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Never returns null: a null or empty url, one java.net.URL cannot parse, or one no constant
     * matches all give Unknown.
     */
    public static AnalyticsEvent getWebViewEvent(String url) {
        AnalyticsEvent event = Unknown;
        if (ObjectUtil.isNullOrEmpty(url)) return event;

        try {
            final URL webUrl = new URL(url);

            List<AnalyticsEvent> fList = getBasedOnPath(webUrl);
            if (fList == null || fList.isEmpty()) return event;

            fList = getBasedOnQuery(fList, webUrl);
            if (fList == null || fList.isEmpty()) return event;

            fList = getBasedOnReference(fList, webUrl);
            if(fList == null || fList.isEmpty()) return event;

            if(containSpecificPath(fList)) {
                fList = filterPaths(fList);
                if(fList != null && !fList.isEmpty()) return fList.get(0);
            } else {
                return fList.get(0);
            }
        } catch (final Exception ex) {
            // Any exception is only printed, and control falls through to return Unknown.
            ex.printStackTrace();
        }

        return event;
    }

    private static List<AnalyticsEvent> getBasedOnPath(final URL url) {
        final List<AnalyticsEvent> fList = new ArrayList<AnalyticsEvent>();

        final AnalyticsEvent[] types = AnalyticsEvent.values();
        final String path = url.getPath();
        // String.split drops trailing empty strings, so "/groups/" and "/groups" both give ["",
        // "groups"].
        final String[] paths = ObjectUtil.isNullOrEmpty(path) ? null : path.split("/");

        for (int i = 0; i < types.length; i++) {
            final AnalyticsEvent type = types[i];

            if(matchPath(type, paths))
                fList.add(type);
        }

        return fList.isEmpty() ? null : fList;
    }

    private static List<AnalyticsEvent> getBasedOnQuery(List<AnalyticsEvent> types, final URL webUrl) {
        final List<AnalyticsEvent> fList = new ArrayList<AnalyticsEvent>();

        final String q = webUrl.getQuery();
        // Items starting with "sessionId" are dropped first, so a URL whose only query is a
        // session id counts as having no query.
        final String[] queries = ObjectUtil.isNullOrEmpty(q) ? null : removeStartsWithItem(q.split("&"), "sessionId");

        for (int i = 0; i < types.size(); i++) {
            final AnalyticsEvent type = types.get(i);

            if(matchQuery(type, queries))
                fList.add(type);
        }

        return fList.isEmpty() ? null : fList;
    }

    private static String[] removeStartsWithItem(final String[] items, final String item) {
        final List<String> fList = new ArrayList<String>();

        for (int i = 0; i < items.length; i++) {
            final String tmpItem = items[i];
            if(!tmpItem.startsWith(item)) fList.add(tmpItem);
        }

        return !fList.isEmpty() ? fList.toArray(new String[fList.size()]) : null;
    }

    private static List<AnalyticsEvent> getBasedOnReference(List<AnalyticsEvent> types, final URL webUrl) {
        final List<AnalyticsEvent> fList = new ArrayList<AnalyticsEvent>();

        String ref = webUrl.getRef();
        // An empty fragment counts as none, so "page#" matches constants with a null reference.
        if(ObjectUtil.isNullOrEmpty(ref)) ref = null;

        for (int i = 0; i < types.size(); i++) {
            final AnalyticsEvent type = types.get(i);

            if(matchReference(type, ref))
                fList.add(type);
        }

        return fList.isEmpty() ? null : fList;
    }

    /**
     * Both sides null match, and exactly one null fails. Otherwise segment counts must be equal
     * and each template segment must equal the URL segment or be "*". Example: "/group/42/members"
     * splits to ["", "group", "42", "members"], which GroupMembers matches with count 4.
     */
    private static boolean matchPath(final AnalyticsEvent type, final String[] paths) {
        boolean isMatch = false;

        final String[] tPaths = type.getPaths();

        if(tPaths != null && paths != null) {
            if(tPaths.length != paths.length) return isMatch;

            int count = 0;
            for (int i = 0; i < tPaths.length; i++) {
                if(i >= paths.length) break;

                final String tPath = tPaths[i];
                if(tPath.equals(paths[i]) || tPath.equals("*")) count++;
            }

            if(count != paths.length) return isMatch;
        } else if (tPaths != null || paths != null) {
            return isMatch;
        }

        return true;
    }

    /**
     * Items are compared by position, so order matters. A shorter template fails the length check,
     * and a longer one can't reach a count equal to its length, so only equal lists in equal order
     * match.
     */
    private static boolean matchQuery(final AnalyticsEvent type, final String[] queries) {
        boolean isMatch = false;

        final String[] tQueries = type.getQueries();

        if(tQueries != null && queries != null) {
            if(tQueries.length < queries.length) return isMatch;

            int count = 0;
            for (int i = 0; i < tQueries.length; i++) {
                if(i >= queries.length) break;

                if(tQueries[i].equals(queries[i])) count++;
            }

            if(count != tQueries.length) return isMatch;
        } else if (tQueries != null || queries != null) {
            return isMatch;
        }

        return true;
    }

    private static boolean matchReference(final AnalyticsEvent type, final String ref) {
        boolean isMatch = false;

        final String tRef = type.getReference();

        if(tRef != null && ref != null) {
            return tRef.equals(ref);
        } else if (tRef == null && ref == null) {
            return true;
        }

        return isMatch;
    }

    private static List<AnalyticsEvent> filterPaths(List<AnalyticsEvent> types) {
        List<AnalyticsEvent> fList = new ArrayList<AnalyticsEvent>();

        for (int i = 0; i < types.size(); i++) {
            final AnalyticsEvent type = types.get(i);

            final String path = type.getPath();
            if(ObjectUtil.isNullOrEmpty(path) || !path.contains("*")) fList.add(type);
        }

        return fList.isEmpty() ? null : fList;
    }

    /**
     * A null path does not count as specific, so a list holding only Unknown is returned directly.
     */
    private static boolean containSpecificPath(List<AnalyticsEvent> types) {
        boolean isSpecificPath = false;

        for (int i = 0; i < types.size(); i++) {
            final String path = types.get(i).getPath();
            if(!ObjectUtil.isNullOrEmpty(path) && !path.contains("*")) isSpecificPath = true;
        }

        return isSpecificPath;
    }
}
