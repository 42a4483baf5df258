package au.com.belverex.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import au.com.belverex.R;
import au.com.belverex.api.data.CategoryData;
import au.com.belverex.item.CategoryItem;
import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.adapters.BusinessCategoryAdapter;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Business Category filter activity
 */
public class FilterBusinessCategoryActivity extends GABaseActivity{
    /**
     * Current selection. A null categoryId is the "all categories" row, and a null subCategoryId
     * means no child is chosen. The names are set only by row clicks, so they stay null if Done is
     * pressed without a click.
     */
    private String categoryId;
    private String subCategoryId;
    private String categoryName;
    private String subCategoryName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_list_view);

        // Initialise
        initialise();

        setupActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){

            case android.R.id.home:
                // Up returns RESULT_CANCELED with an empty intent, so the caller should keep its
                // current category filter.
                returnCanceledResultToActivity();
                return true;

            // Only Done returns a result. Tapping a row just moves the tick.
            case R.id.action_done:
                returnResultToActivity();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void resumeLastOperation() {

    }

    /**
     * Initialisation
     */
    private void initialise(){
        // Cleared first so that a missing intent or bundle leaves both ids null, which matches the
        // null id of the first list row.
        categoryId = null;
        subCategoryId = null;

        Intent intent = getIntent();
        if (intent != null){
            Bundle intentExtras = intent.getExtras();
            if (intentExtras != null) {
                // These keys are the same ones written back in returnResultToActivity, so a caller
                // can pass the last result straight back in.
                categoryId = intentExtras.getString("categoryId");
                subCategoryId = intentExtras.getString("param_sub_category_id");
                categoryName = Preferences.getCategoryName(this, categoryId);
                subCategoryName = Preferences.getCategoryName(this, subCategoryId);
            }
        }

        // Get list data
        List<CategoryItem> dataList = getCategoryItemList();

        // Sets up adapter
        final BusinessCategoryAdapter adapter = new BusinessCategoryAdapter(getLayoutInflater(),
                dataList, categoryId, subCategoryId);

        // Get list view
        final ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);

        // Setup listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClicked(listView, adapter, position);

            }
        });
    }


    /**
     * When view is clicked.
     * @param view
     * @param adapter
     * @param offset Item position
     */
    private void onListItemClicked(ListView view, BusinessCategoryAdapter adapter, int offset){

        // Is parent selected
        boolean isParent = adapter.isParent(offset);
        // Get the position
        int position = adapter.getItemPosition(offset, isParent);
        // Get category item
        CategoryItem categoryItem = adapter.getItem(position, isParent);
        // Check whether the selection changed
        boolean hasSelectionChanged = hasSelectionChanged(categoryItem, isParent);

        // -1 means leave the scroll position alone. left is the pixel offset later passed to
        // setSelectionFromTop.
        int selectPosition = -1;
        int left = 0;

        if (hasSelectionChanged) {

            // Picking a parent always clears the child selection and its name.
            if (isParent) {
                // Set category id
                categoryId = categoryItem.getId();
                categoryName = categoryItem.getName();

                // Reset sub category id
                subCategoryId = null;
                subCategoryName  = null;

                // When index is not the same, user selects an hidden one
                if (offset != position) {

                    // Gets adapter index
                    int adapterViewIndex = offset - view.getFirstVisiblePosition();

                    // Example: offset 14 with first visible row 10 gives index 4. With position 6,
                    // the list scrolls so row 2 sits where the first child now sits, leaving room
                    // below it.
                    if (adapterViewIndex < position) {

                        // This is to get one below to show up, otherwise selected item would be clipped.
                        position -= adapterViewIndex;

                        // Keep the offset of the first visible child
                        left = view.getChildAt(0).getTop();
                        selectPosition = position;
                    } else {
                        // Otherwise scroll to the top
                        selectPosition = 0;
                    }

                }
            } else {
                // Set sub category id
                subCategoryId = categoryItem.getId();
                subCategoryName = categoryItem.getName();
            }

            // Sets adapter tick
            adapter.setSelectIndex(categoryId, subCategoryId);
            // Redraw after the tick moves. The optional scroll below is applied to the refreshed
            // list.
            adapter.notifyDataSetChanged();

            // This is a way to make user see the selected item clearly,
            // otherwise the ListView view will choose for us.
            if (selectPosition != -1) {
                view.setSelectionFromTop(selectPosition, left);
            }
        }
    }

    /**
     * Returns true if there is a different item selected
     * @param item
     * @param isParent
     * @return
     */
    private boolean hasSelectionChanged(CategoryItem item, boolean isParent){
        // For a parent row, a click is a change when the ids differ (null against non-null counts
        // as different) or when a child is selected. So tapping the ticked parent again still
        // clears its child.
        String itemId = item.getId();
        boolean valueChangeFromNullToValue;
        if (isParent){
            valueChangeFromNullToValue =  (categoryId == null) != (itemId == null);
            return valueChangeFromNullToValue
                    ||
                    categoryId != null && !categoryId.equals(itemId) ||
                    subCategoryId != null;
        } else {
            // For a child row, only the sub category id is compared. Tapping the ticked child
            // again changes nothing.
            valueChangeFromNullToValue =  (subCategoryId == null) != (itemId == null);
            return valueChangeFromNullToValue ||
                    subCategoryId != null && !subCategoryId.equals(itemId);
        }
    }

    /**
     * Retriecve category Item List from Preferences
     * @return List<CategoryItem>
     */
    private List<CategoryItem> getCategoryItemList(){
        // Create new list
        List<CategoryItem> categoryItemList = new ArrayList<CategoryItem>();

        // Add default item
        String id = null;
        // The first row is always "all categories", with a null id and no children.
        String label = getString(R.string.all_categories);
        categoryItemList.add(new CategoryItem(id, label, null));

        // Declare variables
        CategoryData categoryData = null;
        String parentCategoryId = null;
        String parentCategoryName = null;
        List<CategoryItem> childrenCategoryList = null;
        ArrayList<String> childCategoryIdList = null;
        CategoryData childData = null;


        // Get category data list from preferences
        List<CategoryData> categoryDataList
                = Preferences.getCategories(this).getCategoryList("business");

        // Loop through list to build parent items
        for (int i = 0; i < categoryDataList.size(); i++){
            // This reads and removes entries from the list returned by getCategoryList. Each
            // parent found is removed and i is reset to -1, so the scan restarts on the shrinking
            // list. Parents therefore keep their list order, and the loop ends once no parent is
            // left. For example, [P1, C1, P2] yields P1 then P2, with C1 left over. Children are
            // never removed, so one child id can appear under several parents.
            categoryData = categoryDataList.get(i);

            // Check to see if this is an parent
            if (isParent(categoryData)){
                // Set parent category id
                parentCategoryId = categoryData.get_id();
                parentCategoryName = categoryData.getName();
                childrenCategoryList = new ArrayList<CategoryItem>();

                // Get children category id list
                childCategoryIdList = categoryData.getChildren();

                // Remove this from large list
                categoryDataList.remove(i);

                // Loop through children list
                if (childCategoryIdList != null){
                    // Go through child
                    for (int k = 0; k < childCategoryIdList.size(); k++){
                        // Set category id
                        String childId = childCategoryIdList.get(k);

                        // Find the details
                        for (int c = 0; c < categoryDataList.size(); c++){
                            // Get category data item
                            childData = categoryDataList.get(c);

                            // Child ids in the children list must not be null. Only entries still
                            // in the list can match.
                            if (childId.equals(childData.get_id())){
                                // Add to list
                                childrenCategoryList.add(new CategoryItem(childId, childData.getName(), null));
                            }
                        }
                    }
                }

                // Set the list empty if no child to null
                if (childrenCategoryList != null && childrenCategoryList.isEmpty()){
                    // A parent with no matched children gets null rather than an empty list.
                    childrenCategoryList = null;
                }

                // Add to category item list
                categoryItemList.add(new CategoryItem(parentCategoryId, parentCategoryName, childrenCategoryList));

                // Reset loop
                i = -1;
            }
        }

        return categoryItemList;
    }

    /**
     * Returns true or false to indicate that category is a parent
     * @param categoryData
     * @return boolean
     */
    private boolean isParent(CategoryData categoryData){
        // A category is a parent only when both its parent and parents lists are null or empty.
        boolean isParent = true;
        // Check to see if it has a parent field
        ArrayList<String> categoryParentId  = categoryData.getParent();
        ArrayList<String> categoryParentIds = categoryData.getParents();

        // Nulls and empty list mean it's a parent.
        if (categoryParentId != null && !categoryParentId.isEmpty()){
            isParent = false;
        } else if (categoryParentIds != null && !categoryParentIds.isEmpty()){
            isParent = false;
        }

        return isParent;
    }

    /**
     * Action bar
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar(){

        // Initialise actionbar
        ActionBar actionBar = getActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set title
        setTitle("Categories");
    }


    /**
     * Intent to close activity
     */
    private void returnCanceledResultToActivity(){
        // Returns data
        setResult(Activity.RESULT_CANCELED, new Intent());
        // Close activity
        finish();
    }


    /**
     * Return result to parent activity
     */
    private void returnResultToActivity(){
        sendEvent();
        // Use the sub category name when one is selected
        String categoryName = (ObjectUtil.isNullOrEmpty(subCategoryName)) ? this.categoryName : subCategoryName;

        // Initialise
        Intent result = new Intent();

        // Save category ID in intent
        result.putExtra("categoryId", categoryId);
        result.putExtra("param_sub_category_id", subCategoryId);
        // This holds the child's name when one is picked, otherwise the parent's. Without a click
        // it is the stored name of the selection passed in, or null for all categories.
        result.putExtra("param_category_name", categoryName);

        // Set activity result
        setResult(RESULT_OK, result);
        // Close activity
        finish();
    }


    /**
     * Sends GA event for category click
     */
    private void sendEvent(){

        String screenName = getString(R.string.GA_SCREEN_BUSINESSES_CATEGORY_FILTER);
        String label = getEventLabel();

        Context context = this;
        GAManager.getInstance()
                .sendEvent(context, R.string.GA_CATEGORY_BUSINESS_FILTERING,
                        R.string.GA_ACTION_BUSINESSES_CATEGORY_FILTER, label, screenName);
    }

    private String getEventLabel(){

        String label = null;

        // A null or empty id sends the fixed "all" label. Otherwise the label is the parent name
        // alone, or "Parent - Child" when a child is picked.
        if (ObjectUtil.isNullOrEmpty(categoryId)){
            label = getString(R.string.GA_LABEL_ALL_CATEGORIES_SELECTED);

        } else if (ObjectUtil.isNullOrEmpty(subCategoryId)){
            label = categoryName;

        } else {
            label = String.format("%1$s - %2$s",categoryName,subCategoryName);
        }

        return label;
    }
}
