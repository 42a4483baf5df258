package au.com.belverex.ui.adapters;

/**
 * One row of a multi-select list. Two items with the same id are equal, so a selection list
 * finds and removes an item by its id.
 */
public class ListItemData {

    private String id;
    private String name;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ListItemData)) {
            return false;
        }
        ListItemData other = (ListItemData) o;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
