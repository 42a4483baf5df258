package au.com.belverex.api.data;

import java.util.ArrayList;

/**
 * A post or business category. Parent and child links are category ids. Categories sort by their
 * sort value, then by name.
 */
public class CategoryData implements Comparable<CategoryData> {
    private String _id;
    private String name;
    private String sort;
    private String type;
    private ArrayList<String> children;
    private ArrayList<String> parent;
    private ArrayList<String> parents;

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

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ArrayList<String> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<String> children) {
        this.children = children;
    }

    public ArrayList<String> getParent() {
        return parent;
    }

    public void setParent(ArrayList<String> parent) {
        this.parent = parent;
    }

    public ArrayList<String> getParents() {
        return parents;
    }

    public void setParents(ArrayList<String> parents) {
        this.parents = parents;
    }

    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    /**
     * Sort values are numbers sent as text ("3" or "3.0"); a missing or unreadable one sorts
     * last. Equal sort values fall back to the name, ignoring case.
     */
    @Override
    public int compareTo(CategoryData other) {
        int result = Double.compare(getSortValue(), other.getSortValue());
        if (result == 0) {
            String thisName = name == null ? "" : name;
            String otherName = other.name == null ? "" : other.name;
            result = thisName.compareToIgnoreCase(otherName);
        }
        return result;
    }

    private double getSortValue() {
        try {
            return Double.parseDouble(sort);
        } catch (Exception e) {
            return Double.MAX_VALUE;
        }
    }
}
