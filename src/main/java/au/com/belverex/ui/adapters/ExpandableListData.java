package au.com.belverex.ui.adapters;

import java.util.List;

/**
 * One row of an expandable choice list: a group header or a child entry. The type says how a
 * child is shown and toggled.
 */
public class ExpandableListData {

    public enum ExpandableListType {
        RADIO,
        CHECKBOX,
        AUTOCOMPLETE
    }

    private String id;
    private String name;
    private ExpandableListType type;
    private boolean checked;
    private String fieldType;
    private int ordinal;

    public ExpandableListData() {
    }

    public ExpandableListData(String name, boolean checked) {
        this.name = name;
        this.checked = checked;
    }

    /**
     * The first entry whose id equals id, or null. A null id matches an entry with a null id.
     */
    public static ExpandableListData findById(List<ExpandableListData> list, String id) {
        if (list != null) {
            for (ExpandableListData data : list) {
                if (data != null && (id == null ? data.id == null : id.equals(data.id))) {
                    return data;
                }
            }
        }
        return null;
    }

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

    public ExpandableListType getType() {
        return type;
    }

    public void setType(ExpandableListType type) {
        this.type = type;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Free-form type of the item behind the row, e.g. a group's type.
     */
    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }
}
