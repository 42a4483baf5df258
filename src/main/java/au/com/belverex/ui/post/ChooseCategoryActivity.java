/*
 * Lets the user pick a post category from an expandable list and returns the choice to the calling
 * activity. Each top category is a group whose children are radio rows for direct children, one
 * autocomplete row when it has grandchildren, or nothing. onCreate reads an optional categoryId
 * and activeFeedType from the intent. setupCategoryList then loads categories from Preferences,
 * builds the header and child lists, pre-expands a group for the incoming or first category, and
 * installs click listeners. The fields category and categoryName hold the running selection,
 * written by those listeners and by onCategorySelected. categorySelected either returns the
 * selection with RESULT_OK or asks the user to specify one.
 */
package au.com.belverex.ui.post;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import au.com.belverex.R;
import au.com.belverex.api.data.CategoriesData;
import au.com.belverex.api.data.CategoryData;
import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.GABaseActivity;
import au.com.belverex.ui.adapters.ExpandableListAdapter;
import au.com.belverex.ui.adapters.ExpandableListData;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.utils.ObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Screen to choose a category
 */
public class ChooseCategoryActivity extends GABaseActivity implements ExpandableListAdapter.OnSelectionListener {
    public static final int FEED_TYPE_POSTS = 1;
    public static final int FEED_TYPE_LEADS_FORUM = 2;
    public static final int FEED_TYPE_MY_GROUPS = 3;

    private ExpandableListAdapter adapter;
    private ExpandableListView listTopCategories;

    /**
     * Id and name of the current choice; categorySelected puts these into the result as categoryId
     * and nameParam.
     */
    private String category = null;
    private String categoryName = null;
    /**
     * Only used here as the filter argument to getTopCategories, so it decides which top
     * categories become groups.
     */
    private int activeFeedType = 0;
    /**
     * Drives the prompt in categorySelected; after pre-selection it can point at a parent rather
     * than at the chosen category itself.
     */
    private CategoryData selectedCategory;
    private CategoriesData categoriesData;
    private ArrayList<CategoryData> topCategories;

    /**
     * Children are keyed by the header objects themselves, so lookups must use the same instances
     * held in listDataHeader; setChildCategories fills this map after the adapter is built with
     * it.
     */
    private List<ExpandableListData> listDataHeader = new ArrayList<ExpandableListData>();
    private final HashMap<ExpandableListData, List<ExpandableListData>> listDataChild = new HashMap<ExpandableListData, List<ExpandableListData>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_category);
        // Without extras, category stays null and activeFeedType stays 0, which makes
        // setupCategoryList pre-select the first top category.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle params = intent.getExtras();
            if (params != null) {
                category = params.getString("categoryId", null);
                activeFeedType = params.getInt("activeFeedType", 0);
            }
        }
        setupActionBar();
        setupCategoryList();
    }

    /**
     * Prepare list of all top categories with child categories.
     * It also handles potential pre-selection of the category passed via intent.
     */
    private void setupCategoryList() {
        listTopCategories = (ExpandableListView) findViewById(R.id.listCategory);
        listTopCategories.setGroupIndicator(null);
        listTopCategories.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            int previousItem = -1;

            // Expanding a group collapses the one opened before it; for example, expanding group 2
            // after group 0 closes group 0.
            @Override
            public void onGroupExpand(int groupPosition) {
                if (groupPosition != previousItem)
                    listTopCategories.collapseGroup(previousItem);
                previousItem = groupPosition;
            }
        });

        categoriesData = Preferences.getCategories(getApplicationContext());
        topCategories = categoriesData.getTopCategories(false, null, activeFeedType);
        listDataHeader = createFromCategoriesObjects(topCategories);

        // The adapter must exist before setChildCategories runs, because that method calls
        // adapter.toggleChildCheckbox when the incoming id matches a direct child.
        adapter = new ExpandableListAdapter(getApplicationContext(), listDataHeader, listDataChild);
        adapter.setListener(this);
        // creating child data
        setChildCategories(listDataHeader);

        // setting the adapter
        listTopCategories.setAdapter(adapter);
        adapter.setSearchSetCreator(categoriesData);

        // FOCUS_AFTER_DESCENDANTS lets child views such as the autocomplete field take focus
        // before the list itself does.
        listTopCategories.setDescendantFocusability(ExpandableListView.FOCUS_AFTER_DESCENDANTS);

        // Up to three attempts open a group for the incoming id: the category itself when it is a
        // childless top group, then the group of its first parent, and if neither expanded, the
        // first ancestor with grandchildren.
        if (category != null) {
            // if the selected category has no child categories, expand it as a group
            selectedCategory = categoriesData.findById(category);
            categoryName = selectedCategory.getName();
            boolean isExpanded = false;
            if (!selectedCategory.hasChildren()) {
                ExpandableListData leadsForumListData = ExpandableListData.findById(listDataHeader, category);
                int groupPosition = listDataHeader.indexOf(leadsForumListData);
                if (groupPosition != -1) {
                    listTopCategories.expandGroup(groupPosition);
                    adapter.toggleGroupCheckbox(groupPosition);
                    isExpanded = true;
                }
            }

            /*
             * If the category has a parent, expand the group of its first parent.
             */
            if (selectedCategory.getParent() != null && selectedCategory.getParent().size() > 0) {
                // selectedCategory is switched to the parent here, while category and categoryName
                // keep the incoming values, so a later prompt would name the parent.
                selectedCategory = categoriesData.findById(selectedCategory.getParent().get(0));
                ExpandableListData pre = null;

                pre = ExpandableListData.findById(listDataHeader, selectedCategory.get_id());
                if (pre != null) {
                    int groupPosition = listDataHeader.indexOf(pre);
                    if (groupPosition != -1) {
                        listTopCategories.expandGroup(groupPosition);
                        adapter.toggleGroupCheckbox(groupPosition);
                        isExpanded = true;
                    }
                }
            }

            // For example, a category whose direct parent is not a top group reaches this point.
            // The loop then opens the first ancestor in getParents that has grandchildren and
            // passes the original id and name to setGrandChild for its autocomplete row.
            if (!isExpanded) {
                // otherwise expand the first ancestor that has grand children
                List<String> parents = selectedCategory.getParents();
                if (parents != null) {
                    for (int x = 0; x < parents.size(); x++) {
                        String parentId = parents.get(x);
                        CategoryData parent = categoriesData.findById(parentId);
                        if (parent != null && categoriesData.hasGrandChildren(parent)) {
                            ExpandableListData pre = ExpandableListData.findById(listDataHeader, parent.get_id());
                            if (pre != null) {
                                int groupPosition = listDataHeader.indexOf(pre);
                                if (groupPosition != -1) {
                                    listTopCategories.expandGroup(groupPosition);
                                    adapter.toggleGroupCheckbox(groupPosition);
                                    adapter.setGrandChild(category, categoryName);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // No category passed: select the first top category by default.
            selectedCategory = topCategories.get(0);
            // With no incoming id, the first top category becomes the selection and group 0 is
            // opened, matching createFromCategoriesObjects, which marks item 0 as checked.
            category = selectedCategory.get_id();
            categoryName = selectedCategory.getName();
            listTopCategories.expandGroup(0);
            adapter.toggleGroupCheckbox(0);
        }
        adapter.notifyDataSetChanged();

        // Toggling the row and then reading the group's first checked child makes the selection
        // follow the radio state held by the adapter; returning false leaves the default click
        // handling in place.
        listTopCategories.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                adapter.toggleChildCheckbox(groupPosition, childPosition);
                selectedCategory = categoriesData.findById(adapter.getCheckedChildIds(groupPosition).get(0).getId());
                category = selectedCategory.get_id();
                categoryName = selectedCategory.getName();
                return false;
            }
        });

        listTopCategories.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // Clicking an unchecked group checks it and picks a selection: its first checked
                // child, else the autocomplete values for a group with grandchildren, else the
                // group itself. Returning isChecked consumes clicks on an already checked group,
                // so it stays open, and returns false for a new group so the list expands it.
                ExpandableListData data = adapter.getGroup(groupPosition);
                boolean isChecked = data.isChecked();

                if (!isChecked) {
                    adapter.toggleGroupCheckbox(groupPosition);
                    CategoryData d = categoriesData.findById(data.getId());
                    ArrayList<ExpandableListData> checkedChildIds = adapter.getCheckedChildIds(groupPosition);
                    if (checkedChildIds != null && !checkedChildIds.isEmpty()) {
                        selectedCategory = categoriesData.findById(checkedChildIds.get(0).getId());
                        category = selectedCategory.get_id();
                        categoryName = selectedCategory.getName();
                    } else {
                        selectedCategory = d;
                        if (categoriesData.hasGrandChildren(selectedCategory)) {
                            // Whatever the adapter holds for the autocomplete row becomes the
                            // selection; if that is null or empty, categorySelected prompts using
                            // this group's name.
                            category = adapter.getGrandChildId();
                            categoryName = adapter.getGrandChildName();
                        } else {
                            category = selectedCategory.get_id();
                            categoryName = selectedCategory.getName();
                        }
                    }
                }
                return isChecked;
            }
        });
    }

    /**
     * Resolves ids through categoriesData in the same order, so child row positions match the
     * order of getChildren().
     */
    private ArrayList<CategoryData> createFromIds(ArrayList<String> categories) {
        ArrayList<CategoryData> newCategories = new ArrayList<CategoryData>();
        for (String id : categories) {
            CategoryData d = categoriesData.findById(id);
            newCategories.add(d);
        }
        return newCategories;
    }

    /**
     * Builds radio list items from the categories; the first one is checked.
     */
    private List<ExpandableListData> createFromCategoriesObjects(ArrayList<CategoryData> categories) {
        List<ExpandableListData> listData = new ArrayList<ExpandableListData>();
        // Used for child lists too, so for children [a, b, c], a starts out checked.
        for (int i = 0; i < categories.size(); i++) {
            CategoryData category = categories.get(i);
            ExpandableListData cat = new ExpandableListData();
            cat.setId(category.get_id());
            cat.setName(category.getName());
            cat.setType(ExpandableListData.ExpandableListType.RADIO);
            cat.setChecked(i == 0);
            listData.add(cat);
        }
        return listData;
    }

    /**
     * Builds a single AutoComplete child item, initialised with the
     * pre-selected category if one is given.
     */
    private List<ExpandableListData> createAutocompleteFromCategoriesObjects(CategoryData selection) {
        // With a null selection, the single row carries no id or name and only its AUTOCOMPLETE
        // type.
        List<ExpandableListData> listData = new ArrayList<ExpandableListData>();
        ExpandableListData cat = new ExpandableListData();
        if (selection != null) {
            cat.setId(selection.get_id());
            cat.setName(selection.getName());
        }
        cat.setType(ExpandableListData.ExpandableListType.AUTOCOMPLETE);
        listData.add(cat);
        return listData;
    }

    /**
     * Gives each top category one of three child layouts, with a put in every branch: an
     * autocomplete row when it has grandchildren, radio rows for direct children, or an empty
     * list.
     */
    private void setChildCategories(List<ExpandableListData> listDataHeader) {
        for (CategoryData data : topCategories) {
            if (categoriesData.hasGrandChildren(data)) {
                categoriesData.setAdditionalParam(data);
                listDataChild.put(ExpandableListData.findById(listDataHeader, data.get_id()),
                        createAutocompleteFromCategoriesObjects(categoriesData.findById(category)));
            } else if (data.hasChildren()) {
                ExpandableListData group = ExpandableListData.findById(listDataHeader, data.get_id());
                listDataChild.put(group, createFromCategoriesObjects(createFromIds(data.getChildren())));
                // When the incoming id matches a direct child, that child is toggled by group and
                // child position. For example, a match on the second child of the third group
                // toggles (2, 1).
                if (category != null) {
                    List<ExpandableListData> chilren = listDataChild.get(group);
                    for (ExpandableListData child : chilren) {
                        if (child.getId().equals(category)) {
                            adapter.toggleChildCheckbox(listDataHeader.indexOf(group), chilren.indexOf(child));
                        }
                    }
                }
            } else {
                listDataChild.put(ExpandableListData.findById(listDataHeader, data.get_id()),
                        new ArrayList<ExpandableListData>());
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void setupActionBar() {
        // Up navigation enabled here is handled in onOptionsItemSelected through
        // android.R.id.home.
        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_green)));
        bar.setTitle(getResources().getString(R.string.post_categories));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_post, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // action_next submits the selection. Home closes with a slide-down animation and sets no
        // result, so the caller sees RESULT_CANCELED.
        if (id == R.id.action_next) {
            categorySelected();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.nothing, R.anim.bottom_down);
            // app icon in action bar clicked; close the screen
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCategorySelected(String id, String name) {
        // Called through the adapter's OnSelectionListener; it overwrites only the id and name and
        // leaves selectedCategory unchanged.
        category = id;
        categoryName = name;
    }

    @Override
    protected void resumeLastOperation() {
        // Re-runs submission, the only operation this screen performs.
        categorySelected();
    }

    private void categorySelected() {
        // A null or empty id shows a dialog naming selectedCategory when there is one, or a
        // generic prompt otherwise, and the screen stays open; a valid id is returned with
        // RESULT_OK and the activity finishes.
        if (ObjectUtil.isNullOrEmpty(category)) {
            String message = selectedCategory != null ? String.format(getString(R.string.label_please_specify_category_from),
                    selectedCategory.getName()) : getString(R.string.label_please_specify_category);
            DialogNotification.getInstance().show(this, message);
        } else {
            Intent data = new Intent();
            data.putExtra("categoryId", category);
            data.putExtra("nameParam", categoryName);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
}
