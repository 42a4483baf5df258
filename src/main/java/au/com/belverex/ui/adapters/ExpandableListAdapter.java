/*
 * Backs an expandable list of selectable options: groups are drawn as radio rows whose tick
 * follows whether they are expanded, and children as checkbox, radio or autocomplete rows, chosen
 * by their type. Selection state is kept on the ExpandableListData objects themselves; the toggle
 * methods change it, radio types clearing their siblings first, and getCheckedChildIds reads it
 * back. An autocomplete child gets its suggestions from a StringAutoCompleteAdapter built with the
 * stored search-set creator, so setSearchSetCreator must be called before that row is drawn. A
 * picked suggestion is stored as the grand child id and name, shown under the field and reported
 * to OnSelectionListener.
 */
package au.com.belverex.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.utils.NaboAutoCompleteTextView;
import au.com.belverex.utils.ObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/* Adapter class to display checkbox list using Expandable list view */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Used to inflate rows and to load drawables and strings.
     */
    private final Context context;
    /**
     * Group rows in display order; a group position is an index into this list.
     */
    private final List<ExpandableListData> listDataHeader; // parent
    /**
     * Maps each group object to its children; lookups go through the HashMap, so they depend on
     * the group objects' equals and hashCode.
     */
    private final HashMap<ExpandableListData, List<ExpandableListData>> listDataChild;
    /**
     * Handed to each new autocomplete adapter when an autocomplete row is drawn.
     */
    private StringAutoCompleteAdapter.SearchSetCreator<Object> searchSetCreator;
    private OnSelectionListener listener;
    /**
     * Grand child id and name hold the last suggestion picked, or the values given to
     * setGrandChild, and are shown again whenever the autocomplete row is redrawn.
     */
    private String grandChildId = null;
    private String grandChildName = null;

    public ExpandableListAdapter(Context context,
                                 List<ExpandableListData> listDataHeader,
                                 HashMap<ExpandableListData, List<ExpandableListData>> listChildData
    ) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listChildData;
    }

    @Override
    public ExpandableListData getChild(int groupPosition, final int childPosititon) {
        // Finds the group's child list by its header object, then indexes into it.
        return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are just positions, which is why hasStableIds answers false.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, final ViewGroup parent) {

        final ExpandableListData childData = getChild(groupPosition, childPosition);
        ExpandableListData.ExpandableListType type = childData.getType();
        LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each case inflates a fresh row instead of reusing convertView, so a recycled view of
        // another child type is never bound; the default case returns convertView unchanged.
        switch (type) {
            case CHECKBOX:
                // Drops focus from whichever child of the list holds it, for example the
                // autocomplete field, before the row is rebuilt.
                clearFocus(parent);

                convertView = infalInflater.inflate(R.layout.check_list_item, null);
                TextView itemCheckBox = (TextView) convertView.findViewById(android.R.id.text1);
                ImageView imageChecked = (ImageView) convertView.findViewById(R.id.imageView1);
                View line  = convertView.findViewById(R.id.view_item_line);

                itemCheckBox.setText(Html.fromHtml(childData.getName()));
                Drawable drawable = childData.isChecked() ?
                        context.getResources().getDrawable(R.drawable.nabo_tickbox_s) :
                        context.getResources().getDrawable(R.drawable.nabo_tickbox_us);

                // Hides the separator on the last child only: with 3 children, position 2 gives 3
                // - 1 == 2 and the line is INVISIBLE.
                line.setVisibility(isLastChildItem(groupPosition, childPosition) ? View.INVISIBLE:View.VISIBLE);
                imageChecked.setImageDrawable(drawable);

                break;
            case RADIO:
                clearFocus(parent);

                convertView = infalInflater.inflate(R.layout.radio_whitelist_item, null);
                TextView itemRadio = (TextView) convertView.findViewById(android.R.id.text1);
                ImageView imageChecked1 = (ImageView) convertView.findViewById(R.id.imageView1);
                View line1  = convertView.findViewById(R.id.view_item_line);

                itemRadio.setText(Html.fromHtml(childData.getName()));
                // A checked radio child shows the ef_tick drawable, the same one a group row uses
                // when expanded.
                Drawable drawable1 = childData.isChecked() ?
                        context.getResources().getDrawable(R.drawable.ef_tick) :
                        context.getResources().getDrawable(R.drawable.nabo_radio_us);

                line1.setVisibility(isLastChildItem(groupPosition, childPosition) ? View.INVISIBLE:View.VISIBLE);
                imageChecked1.setImageDrawable(drawable1);

                break;
            case AUTOCOMPLETE:

                String hint = context.getString(R.string.label_search_for_recommendations);
                // Inflated with the parent but not attached, so the layout params from the parent
                // apply.
                convertView = infalInflater.inflate(R.layout.autocomplete_list_item, parent, false);

                final StringAutoCompleteAdapter autoCompleteAdapter = new StringAutoCompleteAdapter(context,
                        R.layout.autocomplete_item_formatted_string);
                autoCompleteAdapter.setSearchSetCreator(this.searchSetCreator);

                final NaboAutoCompleteTextView autoCompView = (NaboAutoCompleteTextView) convertView.
                        findViewById(R.id.naboAutoCompleteTextView_query);


                autoCompView.setRunOnce();
                autoCompView.setHint(hint);
                autoCompView.setAdapter(autoCompleteAdapter);
                // A touch opens the suggestion list if the field is attached and no list is
                // showing; returning false lets normal handling continue, such as focus and cursor
                // placement.
                autoCompView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (autoCompView != null && autoCompView.isAttachedToWindow() && !autoCompView.isPopupShowing()) {
                            autoCompView.showDropDown();
                        }
                        return false;
                    }
                });

                // Kept so the item-click handler can show the chosen suggestion on this row.
                final View autoCompleteListItem = convertView;
                autoCompView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        FormattedString item = autoCompleteAdapter.getItemData(position);
                        // A click with no item data behind it is ignored.
                        if (item == null) return;

                        ExpandableListData data = item.getData();
                        if (data != null) {
                            // Stores the pick, shows it, clears and unfocuses the field, then
                            // tells the listener, if one is set, the id and the name.
                            grandChildId = data.getId();
                            grandChildName = data.getName();

                            setRecommendation(autoCompleteListItem, grandChildName);

                            // reset autocompeteText view
                            autoCompView.setText("");
                            autoCompView.clearFocus();

                            if(listener != null)
                                listener.onCategorySelected(grandChildId, grandChildName);
                        }
                    }
                });

                View viewClose = convertView.findViewById(R.id.imageView_clear);
                viewClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears only the typed text; a suggestion picked earlier stays stored and
                        // shown.
                        autoCompView.setText("");
                    }
                });

                // Shows a previously picked or preset suggestion whenever the row is rebuilt.
                if(!ObjectUtil.isNullOrEmpty(grandChildName)) {
                    setRecommendation(convertView, grandChildName);
                }

                break;
            default:
                clearFocus(parent);
                break;
        }

        return convertView;
    }

    private void clearFocus(ViewGroup parent){
        View focused = parent.getFocusedChild();
        if (focused != null) focused.clearFocus();
    }

    /**
     * Reveals the selected-item block and its underline with the given text, and moves focus onto
     * that block.
     */
    private void setRecommendation(View view, String recommend){
        //recommend selected
        View selectedItemLayout = view.findViewById(R.id.linearLayout_selectedItem);
        TextView selectedItemText = (TextView) view.findViewById(R.id.textView_selectedItem);
        View viewLine = view.findViewById(R.id.view_line_selected_item);

        selectedItemText.setText(recommend);
        selectedItemLayout.setVisibility(View.VISIBLE);
        selectedItemLayout.requestFocus();
        viewLine.setVisibility(View.VISIBLE);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group with no child list mapped counts as having zero children.
        List<ExpandableListData> childrenList = listDataChild.get(listDataHeader.get(groupPosition));

        return (childrenList != null) ? childrenList.size() : 0;
    }

    @Override
    public ExpandableListData getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        clearFocus(parent);

        String headerTitle = getGroup(groupPosition).getName();

        // Group rows, unlike child rows, reuse convertView when one is given.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.radio_list_item, null);
        }

        TextView lblListHeader = (TextView) convertView.findViewById(android.R.id.text1);
        ImageView imageChecked = (ImageView) convertView.findViewById(R.id.imageView1);

        lblListHeader.setText(headerTitle);
        // The tick follows isExpanded, not the group's checked state.
        Drawable drawable = isExpanded ?
                this.context.getResources().getDrawable(R.drawable.ef_tick) :
                this.context.getResources().getDrawable(R.drawable.nabo_radio_us);
        imageChecked.setImageDrawable(drawable);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {

        return false;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1)
    {
        return true;
    }

    private boolean isLastChildItem(int groupPosition, int childPosition) {
        return getChildrenCount(groupPosition) - 1 == childPosition;
    }

    /**
     * A radio child clears every sibling in its group and then checks itself; a checkbox child
     * flips; other types change nothing, but the list is redrawn in every case.
     */
    public void toggleChildCheckbox(int groupPosition, int childPosition) {
        ExpandableListData data = getChild(groupPosition, childPosition);

        if(data.getType() == ExpandableListData.ExpandableListType.RADIO) {
            uncheckAll(groupPosition); // deselect all children
            data.setChecked(true);
        } else if (data.getType() == ExpandableListData.ExpandableListType.CHECKBOX) {
            data.setChecked(!data.isChecked());
        }

        notifyDataSetChanged();
    }

    public boolean isSelected(int groupPosition, int childPosition){

        ExpandableListData data = getChild(groupPosition, childPosition);

        // Unchecked when the child is null.
        return data != null ? data.isChecked():false;
    }

    /**
     * The same radio and checkbox rules as for children, applied across all groups; it does not
     * call notifyDataSetChanged, and group rows draw their tick from expansion anyway.
     */
    public void toggleGroupCheckbox(int groupPosition) {
        ExpandableListData data = getGroup(groupPosition);

        if(data.getType() == ExpandableListData.ExpandableListType.RADIO) {
            uncheckAllGroup();           // deselect all groups
            data.setChecked(true);
        } else if (data.getType() == ExpandableListData.ExpandableListType.CHECKBOX) {
            data.setChecked(!data.isChecked());
        }
    }

    /**
     * Presets the grand child values without redrawing; they appear the next time the autocomplete
     * row is built.
     */
    public void setGrandChild(String id, String name) {
        grandChildId = id;
        grandChildName = name;
    }

    private void uncheckAllGroup() {
        for(int i = 0 ; i < listDataHeader.size(); i++) {
            listDataHeader.get(i).setChecked(false);
        }
    }

    private void uncheckAll(int groupPosition) {
        ExpandableListData data = listDataHeader.get(groupPosition);

        // Clears every child of the group; the group must have a child list mapped.
        for(int i = 0;i < listDataChild.get(data).size();i++) {
            listDataChild.get(data).get(i).setChecked(false);
        }
    }

    /**
     * Returns the checked child objects themselves, not their ids, in the group's list order, or
     * an empty list when none is checked.
     */
    public ArrayList<ExpandableListData> getCheckedChildIds(int groupPosition) {
        ExpandableListData data = listDataHeader.get(groupPosition);
        ArrayList<ExpandableListData> list = new ArrayList<ExpandableListData>();

        for(int i = 0;i < listDataChild.get(data).size();i++) {
            if(listDataChild.get(data).get(i).isChecked())
                list.add(listDataChild.get(data).get(i));
        }

        return list;
    }

    public void setSearchSetCreator(StringAutoCompleteAdapter.SearchSetCreator searchSetCreator) {
        this.searchSetCreator = searchSetCreator;
    }

    public void setListener(OnSelectionListener listener) {
        this.listener = listener;
    }

    public String getGrandChildId() {
        return grandChildId;
    }

    public String getGrandChildName() {
        return grandChildName;
    }

    /**
     * Receives the picked suggestion's id as its first argument and its name as its second.
     */
    public interface OnSelectionListener{
        public void onCategorySelected(String child, String grandChild);
    }

}
