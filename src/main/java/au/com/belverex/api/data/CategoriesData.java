/*
 * Holds the full flat list of categories and answers lookups over it: root categories for a feed
 * type, categories of one type, lookup by id, and the autocomplete search set. Parent and child
 * links are stored as id lists, so every traversal resolves ids back through findById, a linear
 * scan. For search, setAdditionalParam may first narrow the scope to one parent; getSearchSet then
 * records the criteria and builds a flat list of FormattedString rows in which header rows mark
 * parents. setCategories must be called before any lookup, since each method iterates the list
 * directly.
 */
package au.com.belverex.api.data;

import au.com.belverex.ui.adapters.ExpandableListData;
import au.com.belverex.ui.adapters.FormattedString;
import au.com.belverex.ui.adapters.StringAutoCompleteAdapter;
import au.com.belverex.ui.post.ChooseCategoryActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoriesData implements StringAutoCompleteAdapter.SearchSetCreator<CategoryData> {
    private ArrayList<CategoryData> categories;
    private CategoryData parentCategoryForSearch;
    private String criteria;

    /**
     * Returns the sorted root categories of one feed type. With showAll, a synthetic entry with a
     * null id and sort "0" is added and sorted along with the rest. Any type other than the two
     * named feed constants falls back to "post"; for example, FEED_TYPE_MY_GROUPS keeps only root
     * categories whose type equals "strata".
     */
    public ArrayList<CategoryData> getTopCategories(boolean showAll, String allTitle, int type) {
        ArrayList<CategoryData> cats = new ArrayList<>();
        if (showAll) {
            CategoryData allCategory = new CategoryData();
            allCategory.setName(allTitle);
            allCategory.setSort("0");
            allCategory.set_id(null);
            cats.add(allCategory);
        }
        String typeString = "post";
        switch (type) {
            case ChooseCategoryActivity.FEED_TYPE_LEADS_FORUM: {
                typeString = "leads-forum";
                break;
            }
            case ChooseCategoryActivity.FEED_TYPE_MY_GROUPS: {
                typeString = "strata";
                break;
            }
        }
        for (CategoryData category : categories) {
            // A category counts as a root when its parents list is null or empty, and its type
            // must match exactly.
            if ((category.getParents() == null || category.getParents().size() == 0) && category.getType().equals(typeString)) {
                cats.add(category);
            }
        }
        Collections.sort(cats);
        return cats;
    }

    /**
     * Unlike getTopCategories this keeps children as well; equals is called on the argument, so
     * the type passed in must not be null, while a category with a null type simply fails to
     * match.
     */
    public List<CategoryData> getCategoryList(String type) {
        List<CategoryData> cats = new ArrayList<>();
        for (CategoryData category : categories) {
            if (type.equals(category.getType())) {
                cats.add(category);
            }
        }
        Collections.sort(cats);
        return cats;
    }

    /**
     * True when any direct child itself has children; each child id must resolve through findById.
     */
    public boolean hasGrandChildren(CategoryData category) {
        ArrayList<String> children = category.getChildren();
        for (String childId : children) {
            if (findById(childId).hasChildren()) {
                return true;
            }
        }
        return false;
    }

    public void setCategories(ArrayList<CategoryData> categories) {
        this.categories = categories;
    }

    /**
     * Linear search returning the first category with that id, or null when none matches; equals
     * is called on each stored id, so every stored category needs a non-null id.
     */
    public CategoryData findById(String itemId) {
        for (CategoryData category : categories) {
            if (category.get_id().equals(itemId)) {
                return category;
            }
        }
        return null;
    }

    /**
     * Builds the scope to search: the whole list when no parent is set, otherwise the parent's
     * children plus their own children, and nothing deeper. Matching is a case-insensitive
     * substring test, so "PLUMB" matches "Plumbing".
     */
    private ArrayList<CategoryData> findByNamePart(String namePart) {
        ArrayList<CategoryData> list = new ArrayList<>();
        ArrayList<CategoryData> toSearch = new ArrayList<>();
        if (parentCategoryForSearch != null) {
            for (String childId : parentCategoryForSearch.getChildren()) {
                CategoryData category = findById(childId);
                toSearch.add(category);
                if (category.hasChildren()) {
                    for (String grandChildId : category.getChildren()) {
                        toSearch.add(findById(grandChildId));
                    }
                }
            }
        } else {
            // Uses the field's list itself rather than a copy; it is only read below.
            toSearch = categories;
        }
        for (CategoryData category : toSearch) {
            if (category.getName().toLowerCase().indexOf(namePart.toLowerCase()) != -1) {
                list.add(category);
            }
        }
        return list;
    }

    /**
     * Builds autocomplete rows for the criteria. Each match becomes a row, marked as a header when
     * it has children, followed by those of its children that did not match on their own. A
     * matched child whose parent did not match gets the parent inserted first as a header, unless
     * that parent has grandchildren. For example, if "pl" matches only Plumbing, a leaf under
     * Trades, and Trades has no grandchildren, the result is a Trades header then a plain Plumbing
     * row.
     */
    @Override
    public ArrayList<FormattedString> getSearchSet(String criteria) {
        this.criteria = criteria;
        ArrayList<FormattedString> list = new ArrayList<>();
        ArrayList<CategoryData> foundData = findByNamePart(criteria);
        CategoryData parentCategory = null;
        for (CategoryData foundItem : foundData) {
            // parentCategory holds the last parent handled, so consecutive matches under the same
            // parent get one header. The first match with a non-empty parent list always enters
            // this branch. A later match without a parent keeps the previous one.
            if (foundItem.getParent() != null && foundItem.getParent().size() > 0 && (parentCategory == null || !foundItem.getParent().get(0).equals(parentCategory.get_id()))) {
                parentCategory = findById(foundItem.getParent().get(0));
                // A parent that matched by itself gets its own row in its own turn, so it is not
                // inserted here as well.
                if (!foundData.contains(parentCategory)) {
                    ExpandableListData parentData = new ExpandableListData();
                    parentData.setId(parentCategory.get_id());
                    parentData.setName(parentCategory.getName());
                    if (!hasGrandChildren(parentCategory)) {
                        FormattedString formattedString = new FormattedString();
                        formattedString.setHeader(true);
                        formattedString.setData(parentData);
                        list.add(formattedString);
                    }
                }
            }
            FormattedString formattedString = new FormattedString();
            ExpandableListData itemData = new ExpandableListData();
            itemData.setId(foundItem.get_id());
            itemData.setName(foundItem.getName());
            boolean hasChildren = foundItem.hasChildren();
            formattedString.setHeader(hasChildren);
            formattedString.setData(itemData);
            list.add(formattedString);
            if (hasChildren) {
                for (String childId : foundItem.getChildren()) {
                    // Children that matched the search already have rows of their own, so they are
                    // not repeated under this parent.
                    boolean alreadyAdded = false;
                    for (CategoryData category : foundData) {
                        if (category.get_id().equals(childId)) {
                            alreadyAdded = true;
                        }
                    }
                    if (!alreadyAdded) {
                        CategoryData childData = findById(childId);
                        ExpandableListData childItemData = new ExpandableListData();
                        childItemData.setId(childData.get_id());
                        childItemData.setName(childData.getName());
                        FormattedString childString = new FormattedString();
                        childString.setHeader(childData.hasChildren());
                        childString.setData(childItemData);
                        list.add(childString);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Sets the parent that narrows later searches; passing null goes back to searching the whole
     * list.
     */
    @Override
    public void setAdditionalParam(CategoryData parentCategoryForSearch) {
        this.parentCategoryForSearch = parentCategoryForSearch;
    }

    /**
     * Picks the most specific category for a set of ids in three passes: first any id that is a
     * leaf, then the first leaf child of any id that has children, and last the category of the
     * first id, which may be null. For example, ids [A, B] where A has children and B is a leaf
     * return B from the first pass.
     */
    public CategoryData getChildCategory(String[] ids) {
        if (ids == null || ids.length == 0) {
            return null;
        }
        for (int i = 0; i < ids.length; i++) {
            CategoryData category = findById(ids[i]);
            if (category != null && !category.hasChildren()) {
                return category;
            }
        }
        for (int i = 0; i < ids.length; i++) {
            CategoryData category = findById(ids[i]);
            if (category != null && category.hasChildren()) {
                ArrayList<String> children = category.getChildren();
                for (String childId : children) {
                    CategoryData childCategory = findById(childId);
                    if (!childCategory.hasChildren()) {
                        return childCategory;
                    }
                }
            }
        }
        if (ids.length > 0) {
            return findById(ids[0]);
        }
        return null;
    }

    /**
     * Returns the criteria last given to getSearchSet, or null before any search.
     */
    @Override
    public String getCriteria() {
        return criteria;
    }
}
