/*
 * Represents one node of a category tree, with an id, a name and nested child nodes of the same
 * type.
 */
package au.com.belverex.item;

import java.util.List;

public class CategoryItem {
    private String id;
    private String name;
    private List<CategoryItem> childrenItemList;

    /**
     * The child list is stored and returned as the same reference, so it may be null and is shared
     * with the caller.
     */
    public CategoryItem(String id, String name, List<CategoryItem> childrenItemList) {
        this.id = id;
        this.name = name;
        this.childrenItemList = childrenItemList;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<CategoryItem> getChildrenItemList() {
        return childrenItemList;
    }
}
