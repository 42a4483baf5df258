/*
 * Lets the user choose where a post is shared: suburbs for a feed post, a leads forum, or one of
 * their groups. The choice is returned to the caller as a result intent. onCreate reads the
 * request extras. For "group_post" it fetches the first page of groups and only then calls
 * setupLists; for other sources it calls setupLists straight away. setupLists fills listDataHeader
 * and listDataChild, which the adapter shares by reference, and records selectedIndex; header
 * clicks then move selectedIndex and child clicks toggle checkboxes. Scrolling to the bottom pages
 * in more groups through loadNextGroup, which appends to the same header list. The Next menu
 * action packs the current choice into the result and finishes.
 */
package au.com.belverex.ui.post;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.Toast;

import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.SuburbData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.data.account.GroupsData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.GroupsHandler;
import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.BasicErrorHandler;
import au.com.belverex.ui.GABaseActivity;
import au.com.belverex.ui.adapters.ExpandableListAdapter;
import au.com.belverex.ui.adapters.ExpandableListData;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.PostUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChooseSuburbsActivity extends GABaseActivity {
    /**
     * Compared against "feed_post", "leads_forum_post" and "group_post" to pick the list contents
     * and the result fields; onCreate dereferences it without a null check, so the caller must
     * supply it.
     */
    private String source;
    /**
     * Nearby suburb ids that arrive already selected. While it is null, isSelected treats every
     * suburb as checked. startWritePostActivity reuses this list to collect the ids it returns.
     */
    private ArrayList<String> suburbIdList;
    private AccountBasicsData accountData;
    /**
     * Set from the incoming extra; for feed posts it is recomputed from the selected header when
     * Next is pressed.
     */
    private PostUtils.Option selectedOption;
    /**
     * Address of the next page of groups; while it is null the scroll listener never requests
     * another page.
     */
    private String nextPage;
    private ExpandableListAdapter adapter;
    private ArrayList<GroupsData.GroupData> groupsData;
    private ExpandableListView listSuburb;
    private String selectGroupId;
    private String leadsForumId = null;
    /**
     * The last visible position at which a page load was triggered, so repeated scroll callbacks
     * at the same list end start only one request.
     */
    private int alreadyProcessedLast = -1;
    /**
     * The adapter holds this same instance, so addGroupsToList can append to it and just notify
     * the adapter; reassigning it after the adapter is built would detach the two.
     */
    private List<ExpandableListData> listDataHeader = new ArrayList<>();
    /**
     * Child rows keyed by their header object; only the feed branch fills it.
     */
    private final HashMap<ExpandableListData, List<ExpandableListData>> listDataChild = new HashMap<>();
    /**
     * Position of the header the user has chosen; -1 until setupLists sets it.
     */
    private int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_suburbs);

        setupActionBar();

        // Get data from the source.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // These keys match the ones written back in startWritePostActivity, so the caller
                // can pass a previous result straight back in.
                selectGroupId = bundle.getString("param_select_group_id", null);
                source = bundle.getString("param_write_post_source", null);
                suburbIdList = bundle.getStringArrayList("suburbNearbyIdsParam");
                leadsForumId = bundle.getString("leadsForumIdParam", null);

                // -1 marks an absent option and leaves selectedOption null.
                int option = bundle.getInt("param_select_option", -1);
                if (option != -1) {
                    selectedOption = PostUtils.Option.getByPosition(option);
                }
            }
        }

        if (source.equals("group_post")) {
            // We need to load the groups first before displaying the list.
            getGroups();

        } else {
            // Setup the list with all data already available.
            setupLists();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /////////////////////////////////////////////////////////////////////////
    // Groups
    /////////////////////////////////////////////////////////////////////////

    /**
     * Get the first page of groups of that user.
     */
    private void getGroups() {
        // The progress bar replaces the content until one of the callbacks hides it.
        showProgress();
        GroupsHandler.getInstance().getMyGroups(getApplicationContext(), new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                // Callbacks that arrive after the screen is no longer active are dropped so no
                // views are touched.
                if (isActive()) {
                    // Check null
                    if (data == null) {
                        hideProgress();
                        setupLists();
                        return;
                    }
                    GroupsData groups = (GroupsData) data;
                    // Check null.
                    if (groups.getData() == null || groups.getData().getItems() == null) {
                        hideProgress();
                        setupLists();
                        return;
                    }
                    groupsData = groups.getData().getItems();
                    nextPage = groups.getData().getNext();
                    // Only the first "//" is removed: "//host/groups?page=2" becomes
                    // "host/groups?page=2", while "/groups?page=2" has no "//" and is left
                    // unchanged.
                    if (nextPage != null && nextPage.startsWith("/")) {
                        nextPage = nextPage.replaceFirst("//", "");
                    }
                    hideProgress();
                    // Setup the others lists.
                    setupLists();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // On failure only the error is shown and setupLists is not called, so no list or
                // adapter is built.
                if (isActive()) {
                    hideProgress();
                    BasicErrorHandler.displayMessage(ChooseSuburbsActivity.this, errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Load the next page of groups, the nextPage param is always set from the previous call.<br/>
     * The new items are appended to the list.
     */
    private void loadNextGroup() {
        showProgress();
        // Sends the stored nextPage; when the response is empty, nextPage and alreadyProcessedLast
        // stay as they were, so scrolling to the same end does not retry.
        GroupsHandler.getInstance().geNextGroupPage(getApplicationContext(), nextPage, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if (isActive()) {
                    // Check null
                    if (data == null) {
                        hideProgress();
                        return;
                    }
                    GroupsData groups = (GroupsData) data;
                    // Check null.
                    if (groups.getData() == null || groups.getData().getItems() == null) {
                        hideProgress();
                        return;
                    }
                    // groupsData now holds only this page, which is what addGroupsToList appends,
                    // so earlier groups are not added twice.
                    groupsData = groups.getData().getItems();
                    nextPage = groups.getData().getNext();
                    if (nextPage != null && nextPage.startsWith("/")) {
                        nextPage = nextPage.replaceFirst("//", "");
                    }
                    hideProgress();

                    addGroupsToList();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                if (isActive()) {
                    hideProgress();
                    BasicErrorHandler.displayMessage(ChooseSuburbsActivity.this, errorCode, errorMessage);
                }
            }
        });
    }

    /////////////////////////////////////////////////////////////////////////
    // Implementation
    /////////////////////////////////////////////////////////////////////////

    /**
     * Setup all the lists, based on the source posting:<br/>
     * - If it is for feed: show the local suburb and nearby suburbs sections.<br/>
     * - If it is for leads forum: show the leads forum list.<br/>
     * - If it is for groups: show only the groups list.<br/>
     */
    private void setupLists() {

        // setupLists runs once per launch, either directly from onCreate or from the first groups
        // callback, so the listeners are installed a single time.
        listSuburb = (ExpandableListView) findViewById(R.id.listSuburb);
        listSuburb.setGroupIndicator(null);
        // Keeps at most one header expanded: expanding a new group collapses the previously
        // expanded one. This listener is attached before the initial expandGroup call, so that
        // first expansion is recorded too.
        listSuburb.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            int previousItem = -1;
            @Override
            public void onGroupExpand(int groupPosition) {
                if (groupPosition != (previousItem)) {
                    listSuburb.collapseGroup(previousItem);
                    previousItem = groupPosition;
                }
            }
        });
        listSuburb.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The end is reached when the last visible row is the last row, e.g. first 10 + 5
                // visible = 15 of 15 rows triggers a load.
                int lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem != alreadyProcessedLast) {
                    if ((lastItem == totalItemCount)) {
                        if (nextPage != null) {
                            alreadyProcessedLast = lastItem;
                            // Reached the end, load the next page.
                            loadNextGroup();
                        }
                    }
                }
            }
        });

        // Account data read from Preferences; it supplies the feed headers and nearby suburbs and
        // the name returned for suburb options.
        accountData = Preferences.getUserAccount(getApplicationContext());

        PostUtils postUtils = PostUtils.getInstance();

        // Prepare the headers list.
        if (source.equals("feed_post")) {
            listDataHeader = PostUtils.getInstance().createObjectsFromOptions(this, accountData, source);
            List<ExpandableListData> neighbourhoodChild = new ArrayList<>();
            addChildDataList(listDataHeader, neighbourhoodChild, PostUtils.Option.LOCAL_SUBURB);
            List<ExpandableListData> nearbySuburbs = createObjectsFromSuburbs(accountData.getNearbySuburbs());
            addChildDataList(listDataHeader, nearbySuburbs, PostUtils.Option.NEARBY_SUBURBS);

        } else if (source.equals("leads_forum_post")) {
            listDataHeader = postUtils.createObjectsForLeadsForum(this, leadsForumId);

        } else if (source.equals("group_post")
                && (groupsData != null && !groupsData.isEmpty())) {
            listDataHeader = postUtils.createObjectsFromGroups(groupsData);
        }

        // The adapter receives the same header list and child map, not copies, so later changes to
        // them appear after a notify.
        adapter = new ExpandableListAdapter(getApplicationContext(), listDataHeader, listDataChild);

        listSuburb.setAdapter(adapter);

        // getIndex returns -1 when no header carries the requested option's ordinal.
        if (source.equals("feed_post")) {
            // Select the header matching the requested option.
            selectedIndex = getIndex(listDataHeader, selectedOption);

        } else {
            // Defaults to the first header, then looks for the header whose id equals the
            // requested group or forum id; e.g. id "g2" with headers g1, g2 gives 1.
            selectedIndex = 0;
            String forumId = source.equals("group_post") ? selectGroupId : leadsForumId;
            if (!ObjectUtil.isNullOrEmpty(forumId)) {
                for (int index=0; index<listDataHeader.size(); ++index) {
                    ExpandableListData group = listDataHeader.get(index);
                    if (group.getId().equals(forumId)) {
                        selectedIndex = index;
                        break;
                    }
                }
            }
        }

        // Expands only when the list has rows, which keeps an empty group list from expanding
        // position 0.
        if (listSuburb.getCount() > 0) {
            listSuburb.expandGroup(selectedIndex);
        }

        // On child click.
        listSuburb.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // An unchecked row is checked. A checked row is unchecked only when more than one
                // row in its group is checked, so with two checked the click leaves one and a
                // further click on the last does nothing.
                if (!adapter.isSelected(groupPosition, childPosition)) {
                    // Check the unchecked child.
                    adapter.toggleChildCheckbox(groupPosition, childPosition);
                } else {
                    ArrayList<ExpandableListData> selectedSuburbs = adapter.getCheckedChildIds(groupPosition);
                    if (selectedSuburbs != null && selectedSuburbs.size() <= 1) {
                        // Keep at least one child checked.
                    } else {
                        adapter.toggleChildCheckbox(groupPosition, childPosition);
                    }
                }
                return false;
            }
        });

        // On header/group click.
        listSuburb.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                        long id) {
                // Clicking a different header records it and returns false so the list expands it;
                // the expand listener then collapses the old one. Clicking the current header
                // returns true, consuming the click so it never collapses.
                if (selectedIndex != groupPosition) {
                    selectedIndex = groupPosition;

                } else {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Attach the child list to the header of this type of option.
     */
    private void addChildDataList(List<ExpandableListData> listDataHeader, List<ExpandableListData> childData, PostUtils.Option option) {
        // The index is looked up in the parameter list but the key is taken from the field; the
        // only caller passes the field itself, so both refer to the same list.
        int index = getIndex(listDataHeader, option);
        if (index != -1) {
            listDataChild.put(this.listDataHeader.get(index), childData);
        }
    }

    /**
     * Linear search matching each header's stored ordinal to the option's enum ordinal; -1 when
     * none matches.
     */
    private int getIndex(List<ExpandableListData> headerList, PostUtils.Option option) {
        int value = option.ordinal();
        for(int index=0; index<headerList.size(); ++index) {
            ExpandableListData data = headerList.get(index);
            if (data.getOrdinal() == value) {
                return index;
            }
        }
        return -1;
    }

    private PostUtils.Option getType(List<ExpandableListData> listData, int index ) {

        // Falls back to LOCAL_SUBURB when the index is past the end of the list or the header's
        // ordinal maps to no option.
        PostUtils.Option option = listData != null && listData.size() > index
                ? PostUtils.Option.getByPosition(listData.get(index).getOrdinal())
                : null;

        if (option == null) {
            // Make sure to choose a valid case.
            option = PostUtils.Option.LOCAL_SUBURB;
        }
        return option;
    }

    /**
     * Only add the groups section to the list.
     */
    private void addGroupsToList() {
        // Converts only the newest page and appends it, then notifies the adapter, which reads the
        // same list.
        List<ExpandableListData> data = PostUtils.getInstance().createObjectsFromGroups(groupsData);
        // Append the items.
        listDataHeader.addAll(data);
        // Notify the list change.
        adapter.notifyDataSetChanged();
    }

    /**
     * Create a list of suburb based on array of SuburbData.
     */
    private List<ExpandableListData> createObjectsFromSuburbs(SuburbData[] suburbs) {
        // Each suburb becomes a checkbox row whose checked state comes from isSelected.
        List<ExpandableListData> list = new ArrayList<>();

        for(int counter=0; counter<suburbs.length; ++counter) {

            String id = suburbs[counter].getId();
            boolean isSelected = isSelected(id);

            ExpandableListData data = new ExpandableListData();
            data.setId(id);
            data.setName(suburbs[counter].getName());
            data.setChecked(isSelected);
            data.setType(ExpandableListData.ExpandableListType.CHECKBOX);
            list.add(data);
        }

        return list;
    }

    /**
     * Search in the input array to verify if this suburb id was already selected.
     */
    private boolean isSelected(String suburbId) {
        // With no incoming list every suburb starts checked. With a list, even an empty one, only
        // the listed ids are checked: for ["12"], suburb "12" is checked and "13" is not.
        boolean result = true;
        if (suburbIdList != null) {
            result = false;
            for(int index=0; index<suburbIdList.size(); ++index) {
                if (suburbIdList.get(index).equals(suburbId)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /////////////////////////////////////////////////////////////////////////
    // Action bar
    /////////////////////////////////////////////////////////////////////////

    private void setupActionBar() {

        // The home button is handled in onOptionsItemSelected, which closes with a slide-down
        // animation.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Draw the background color with green.
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_green)));

        // Set the title.
        getActionBar().setTitle(getResources().getString(R.string.share_post_with));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu from xml; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_post, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Next builds and returns the result; Up finishes without setting a result.
        if (id == R.id.action_next) {
            startWritePostActivity();
            return true;

        } else if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.nothing, R.anim.bottom_down);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /////////////////////////////////////////////////////////////////////////
    // Toolbar - Create a Post
    /////////////////////////////////////////////////////////////////////////

    /**
     * Return the selected option to the caller and close.
     */
    private void startWritePostActivity() {
        // The list is emptied before reuse so ids from the request are not returned unless they
        // are still checked.
        if (suburbIdList == null) {
            suburbIdList = new ArrayList<>();
        } else {
            suburbIdList.clear();
        }

        // Only feed posts derive the option from the selected header; groups and leads forums keep
        // the option passed in.
        if (source.equals("feed_post")) {
            // Extract the option from the current header.
            selectedOption = getType(listDataHeader, selectedIndex);
        }

        Intent intent = new Intent();
        // The ordinal goes out under the same key onCreate reads back through getByPosition.
        intent.putExtra("param_select_option", selectedOption.ordinal());

        switch (selectedOption) {
            case LOCAL_SUBURB:
                intent.putExtra("nameParam", accountData.getSuburbName());
                break;

            case NEARBY_SUBURBS:
                // Returns the checked children of the selected header, i.e. the nearby suburbs
                // still ticked.
                ArrayList<ExpandableListData> selectedSuburbs = adapter.getCheckedChildIds(selectedIndex);
                for(ExpandableListData suburbData : selectedSuburbs) {
                    suburbIdList.add(suburbData.getId());
                }
                intent.putExtra("nameParam", accountData.getSuburbName());
                intent.putStringArrayListExtra("suburbNearbyIdsParam", suburbIdList);
                break;

            case MY_GROUPS:
                // A selection outside the header list shows a toast and returns without setting a
                // result, so the screen stays open.
                ExpandableListData groupData = selectedIndex >= 0 && selectedIndex < listDataHeader.size()
                        ? listDataHeader.get(selectedIndex) : null;
                if (groupData != null) {
                    intent.putExtra("param_select_group_id", groupData.getId() );
                    intent.putExtra("nameParam", groupData.getName());
                    // True only when the group's field type is exactly "strata".
                    intent.putExtra("isStrataGroup", groupData.getFieldType().equals("strata"));
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_data_entered), Toast.LENGTH_LONG).show();
                    return;
                }
                break;

            case LEADS_FORUM:
                ExpandableListData groupIdData = listDataHeader.get(selectedIndex);
                if (groupIdData != null) {
                    intent.putExtra("leadsForumIdParam", groupIdData.getId());
                    intent.putExtra("nameParam", groupIdData.getName());
                }
                else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_data_entered), Toast.LENGTH_LONG).show();
                    return;
                }
                break;
        }
        // The caller receives RESULT_OK with the extras built above.
        setResult(RESULT_OK, intent);
        finish();
    }

    /////////////////////////////////////////////////////////////////////////
    // Progress
    /////////////////////////////////////////////////////////////////////////

    private void hideProgress() {
        // Shows the content again after a load; showProgress does the reverse.
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        findViewById(R.id.sharePost).setVisibility(View.VISIBLE);
    }

    private void showProgress() {
        findViewById(R.id.sharePost).setVisibility(View.GONE);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    }

    @Override
    protected void resumeLastOperation() {
        // Reruns the result building when the base activity asks to resume the last operation.
        startWritePostActivity();
    }
}
