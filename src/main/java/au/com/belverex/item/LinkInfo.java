/*
 * Holds four strings for a link entry (id, title, body and action data), set once in the
 * constructor with no setters.
 */
package au.com.belverex.item;

public class LinkInfo {
    private String id;
    private String title;
    private String body;
    /**
     * The action data is kept as a raw string; nothing in this class parses or checks it.
     */
    private String actionData;

    public LinkInfo(String id, String title, String body, String actionData) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.actionData = actionData;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getActionData() {
        return actionData;
    }
}
