package au.com.belverex.api.data;

/**
 * A plain list entry: a report sub-reason read from JSON (name and description), or a filter
 * option built in code with an id or an int value. The selected flag is screen state.
 */
public class SimpleItem {
    private String id;
    private String name;
    private String description;
    private int value;
    private boolean selected;

    public SimpleItem(String name) {
        this.name = name;
    }

    public SimpleItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public SimpleItem(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
