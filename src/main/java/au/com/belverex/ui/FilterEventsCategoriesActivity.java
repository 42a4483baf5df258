package au.com.belverex.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.EventCategoriesData;
import au.com.belverex.api.data.EventCategoryData;
import au.com.belverex.storage.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * For user to select from
 */
public class FilterEventsCategoriesActivity extends GABaseActivity{
    private static final String TAG = "ChooseEventsCategories";

    /**
     * The list comes from stored event categories, with the "all" row inserted at index 0. That
     * insert changes the list object returned by getEventCategories.
     */
    private ArrayList<EventCategoryData> eventCategoryList;
    /**
     * Index of the "all" row. The click rules, the result and the icons all assume it is first.
     */
    private final int defaultItemIndex = 0;


    /**
     * Stays null when no event categories are stored.
     */
    private CategoriesAdapter categoriesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_list_view);

        initialise();
        setupActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.done, menu);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        switch(item.getItemId()){

            case android.R.id.home:
                Log.d(TAG, "go home!");
                returnCanceledResultToActivity();

                return true;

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

        // Get EventCategoriesData frm Preferences
        EventCategoriesData eventCategoryListData = Preferences.getEventCategories(this);

        // Without stored categories, no rows or listener are set up. Ids passed in are ticked
        // before "all" is inserted. "All" starts ticked only when none of them matched.
        if (eventCategoryListData != null){
            // Retrieve eventCategoryList
            eventCategoryList = eventCategoryListData.getEventCategories();

            // Select passed in categories
            boolean isDefaultSelected = !selectCategories(eventCategoryList);

            // Add ALL category to eventCategoryList
            eventCategoryList.add(defaultItemIndex,
                    new EventCategoryData("all", getString(R.string.label_all_event_categories),
                            isDefaultSelected));

            // Gets list view
            final ListView listView = (ListView) findViewById(R.id.listView);

            // Sets up adapter
            categoriesAdapter = new CategoriesAdapter(this, eventCategoryList);

            //Sets up list view
            listView.setAdapter(categoriesAdapter);

            // On click listening
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Get category data item
                    EventCategoryData categoryData = categoriesAdapter.getItem(position);

                    if (categoryData != null) {
                        // If selected, then we simply de-select it.
                        boolean isSelected = categoryData.isSelected();
                        // This is the row's new state, since a tap toggles it.
                        boolean hasValueChanged = !isSelected;

                        // Tapping "all" toggles it and sets every other row to its old state.
                        // Ticking "all" clears all categories; unticking it ticks every category.
                        if (position == defaultItemIndex){

                            categoryData.setSelected(hasValueChanged);

                            // Reset selection of all categories
                            resetSelection(position, isSelected);
                        }else {
                            // A category can always be ticked, but it can be unticked only while
                            // another row stays ticked. This keeps at least one row selected.
                            if (hasValueChanged || allowSelectionChange(position)){
                                categoryData.setSelected(hasValueChanged);

                                // De-selects ALL category
                                EventCategoryData defaultCategoryData = categoriesAdapter.getItem(defaultItemIndex);
                                if (defaultCategoryData != null) {
                                    // Any category change clears "all", so "all" and specific
                                    // categories are never ticked together after a category tap.
                                    defaultCategoryData.setSelected(false);
                                }
                            }

                        }

                        // Notify set change
                        categoriesAdapter.notifyDataSetChanged();
                    }
                }
            });

        }
    }


    /**
     * Pre-select category passed in from previous activity
     * @param categoryList
     * @return boolean
     */
    private boolean selectCategories(List<EventCategoryData> categoryList){
        // Returns true when at least one passed id matched. The break ticks only the first stored
        // entry with that id.
        boolean hasSelection = false;

        // Returns intent
        Intent intent = getIntent();

        if (intent != null){
            Bundle intentExtra = intent.getExtras();

            if (intentExtra != null){
                // Get from the put array list
                List<String> selectCategoryIdList = intentExtra.getStringArrayList("param_select_id_list");

                if (selectCategoryIdList != null) {
                    // Loop through selectCategoryList
                    for (int i = 0; i < selectCategoryIdList.size(); i++){

                        // Get current value
                        String selectCategoryId = selectCategoryIdList.get(i);

                        // Loop through CategoryData eventCategoryList and see if category id match
                        // this.categoryList category item
                        for (int c = 0; c < categoryList.size(); c++){

                            // Get category data item
                            EventCategoryData categoryData = categoryList.get(c);

                            // Passed ids must not be null.
                            if (selectCategoryId.equals(categoryData.get_id())){
                                categoryData.setSelected(true);
                                hasSelection = true;
                                break;
                            }
                        }

                    }
                }
            }
        }

        return hasSelection;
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
     * Returns true if any other item is selected
     * @param index
     * @return boolean
     */
    private boolean allowSelectionChange(int index){
        // Indexes include the "all" row at 0.
        boolean isSelectable = false;

        // Loop and find if any selected
        for (int i = 0; i < eventCategoryList.size(); i++){
            if (i != index){
                EventCategoryData categoryData = eventCategoryList.get(i);
                isSelectable = categoryData.isSelected();
                if (isSelectable){
                    break;
                }
            }
        }

        return isSelectable;
    }


    /**
     * Update all exempt from updating value to given state
     * @param value int (value to exempt)
     * @param state boolean
     */
    private void resetSelection(int value, boolean state){
        // value is the index left untouched.
        for (int i = 0; i < eventCategoryList.size(); i++){
            if (i != value){
                EventCategoryData categoryData = eventCategoryList.get(i);
                categoryData.setSelected(state);
            }
        }

    }

    /**
     * Return canceled result to parent activity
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
        // Stays null when "all" is ticked, so the caller gets RESULT_OK with no data for "all
        // categories".
        Intent result = null;

        // Only send a result when the default 'ALL' category is not selected
        boolean isDefault = isDefaultSelected();

        if (!isDefault){
            // Initialise
            result = new Intent();

            // Save category ID in intent
            ArrayList<String> selectedCategoryList = new ArrayList<String>();
            ArrayList<String> selectCategoryOptionList = new ArrayList<String>();

            for (int i = 0; i < eventCategoryList.size();i++){
                EventCategoryData categoryData = eventCategoryList.get(i);
                if (categoryData.isSelected()){

                    // Add id
                    selectedCategoryList.add(categoryData.get_id());

                    // Only add category name up to 4 items for label to display
                    if (selectCategoryOptionList.size() < 4) {
                        selectCategoryOptionList.add(categoryData.getName());
                    }
                }
            }

            // If nothing selected, give nulls
            if (selectedCategoryList.isEmpty()){
                // An empty selection sends null lists rather than empty ones.
                selectedCategoryList = null;
                selectCategoryOptionList = null;
            } else {
                // With more than 4 selected, drop the last name
                if (selectedCategoryList.size() > 4){
                    // Up to 4 names are collected. When more than 4 are selected, the 4th is
                    // dropped. For example, 6 selected gives 6 ids but 3 names.
                    selectCategoryOptionList.remove(selectCategoryOptionList.size()-1);
                }
            }

            // Pass selected id list and label
            result.putStringArrayListExtra("param_select_id_list", selectedCategoryList);
            result.putStringArrayListExtra("param_select_option_list", selectCategoryOptionList);
        }

        // Set activity result
        setResult(RESULT_OK, result);
        // Close activity
        finish();
    }

    /**
     * Returns true when default is true
     * @return boolean
     */
    private boolean isDefaultSelected(){
        // With no stored categories there is no adapter, which counts as "all".
        boolean isSelected = categoriesAdapter == null;

        // Reads through the adapter when categoriesAdapter is set.
        EventCategoryData categoryData = (categoriesAdapter != null)
                ? categoriesAdapter.getItem(defaultItemIndex) : null;
        if (categoryData != null){
            isSelected = categoryData.isSelected();
        }

        return isSelected;
    }


    /**
     * Holds the same list object as eventCategoryList, so selection changes made in the activity
     * show after notifyDataSetChanged.
     */
    public class CategoriesAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;

        private final List<EventCategoryData> dataList;

        public CategoriesAdapter(Context context, List<EventCategoryData> dataList) {
            this.dataList = dataList;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return (dataList != null) ? dataList.size() : 0;
        }

        @Override
        public EventCategoryData getItem(int position) {
            // Positions past the end return null. Negative positions are not checked.
            return (position < this.getCount()) ? dataList.get(position) : null;
        }

        @Override
        public long getItemId(int id) {
            // The item id is just the position.
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the ViewHolder stored in the view tag instead of calling
            // findViewById again.
            ViewHolder holder = null;

            // Open null holder
            if (convertView == null){
                // Inflate layout
                int resId = R.layout.events_choose_categories_list_item;
                convertView = inflater.inflate(resId, parent, false);

                // Initilaise view holder
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                holder.textView = (TextView) convertView.findViewById(R.id.textView);

                // Set holder tag
                convertView.setTag(holder);

            } else {
                // Get view holder
                holder = (ViewHolder) convertView.getTag();
            }

            // Get category data item
            EventCategoryData categoryData = getItem(position);

            // Get name
            String name = categoryData.getName();

            // Get icon
            int resId = getIconResId(position, categoryData.isSelected());

            // Set text
            holder.textView.setText(name);
            // Set icon
            holder.imageView.setImageResource(resId);

            // Returns conbertView
            return convertView;
        }

        private int getIconResId(int position, boolean hasSelected){

            int resId;
            // While "all" is ticked, every other row shows the light green icon whatever its own
            // state.
            if (position != defaultItemIndex && isDefaultSelected()){
                resId = R.drawable.ic_lightgreen;
            } else if (hasSelected){
                resId = R.drawable.ic_greencircle;
            } else {
                resId = R.drawable.ic_greycircle;
            }

            return resId;
        }

        class ViewHolder{

            private ImageView imageView;
            private TextView textView;

            public ViewHolder(){
            }
        }
    }
}
