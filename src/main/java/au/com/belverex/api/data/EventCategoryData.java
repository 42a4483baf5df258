/*
 * Holds an event category's id, name and selection flag; the no-argument constructor leaves
 * selected false and the others null, while the three-argument one sets all fields.
 */
package au.com.belverex.api.data;

/**
 * An event category. Selection is kept on the item while a filter screen is open. Categories sort
 * by name, ignoring case.
 */
public class EventCategoryData implements Comparable<EventCategoryData> {
    private String _id;
    private String name;
    private boolean selected;

    public EventCategoryData() {
    }

    public EventCategoryData(String id, String name, boolean selected) {
        this._id = id;
        this.name = name;
        this.selected = selected;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * A null name counts as empty, so it sorts before any named category; "Music" and "music"
     * compare as 0, and "art" comes before "Books".
     */
    @Override
    public int compareTo(EventCategoryData other) {
        String thisName = name == null ? "" : name;
        String otherName = other.name == null ? "" : other.name;
        return thisName.compareToIgnoreCase(otherName);
    }
}
