package au.com.belverex.api.data;

/**
 * A member a private message can be sent to.
 */
public class RecipientItemData {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
