/*
 * Shows parent categories as one flat list, with the children of the selected parent inserted just
 * after it. parentIndex and childIndex record the selection, which setSelectIndex looks up by id.
 * isParent and getItemPosition turn a list position into a parent or child index. Example: with 5
 * parents and parentIndex 2 holding 3 children, getCount is 8. Positions 0–2 are parents 0–2,
 * positions 3–5 are children 0–2, and positions 6–7 are parents 3–4. Parents and children use
 * separate layouts through two view types.
 */
package au.com.belverex.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.item.CategoryItem;

import java.util.List;

public class BusinessCategoryAdapter extends BaseAdapter {

  private final int parentView = 0;
  private final int childView = 1;

  /**
   * Index of the selected parent in dataList, or -1 when no parent matched.
   */
  private int parentIndex;
  /**
   * Index of the selected child within the selected parent's children, or -1.
   */
  private int childIndex;

  private LayoutInflater layoutInflater = null;
  private List<CategoryItem> dataList = null;

  public BusinessCategoryAdapter(LayoutInflater layoutInflater, List<CategoryItem> businessCategoryList,
                                 String parentId, String childId) {
    this.layoutInflater = layoutInflater;
    this.dataList = businessCategoryList;

    // dataList must be non-null here, because setSelectIndex loops over it without a check.
    setSelectIndex(parentId, childId);
  }


  @Override
  public int getCount() {
    // Only the selected parent's children are counted. With parentIndex -1, the count is just the
    // number of parents.
    return getParentCount() + getChildCount(parentIndex);
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getItemViewType(int itemPosition) {
    // The returned 0 or 1 lets a recycled view come back with the matching layout and ViewHolder
    // kind.
    return isParent(itemPosition) ? 0 : 1;
  }

  @Override
  public CategoryItem getItem(int itemPosition) {
    boolean isParent = isParent(itemPosition);
    itemPosition = getItemPosition(itemPosition, isParent);
    return getItem(itemPosition, isParent);
  }

  @Override
  public long getItemId(int itemPosition) {
    return itemPosition;
  }

  @Override
  public View getView(int itemPosition, View convertView, ViewGroup parent) {

    boolean isParent = isParent(itemPosition);
    View view = convertView;
    Object object;
    ViewHolder viewHolder = null;

    if (view == null) {

      // Parent and child rows inflate different layouts, and the view type keeps the two kinds
      // from being recycled into each other.
      int resId = isParent ? R.layout.list_item_select : R.layout.list_item_select_child;
      view = layoutInflater.inflate(resId, parent, false);

      viewHolder = new ViewHolder(view, isParent);
      view.setTag(viewHolder);
    }
    else {

      object = view.getTag();
      viewHolder = (ViewHolder) object;
    }

    itemPosition = getItemPosition(itemPosition, isParent);
    viewHolder.setData(getItem(itemPosition, isParent), itemPosition);
    return view;
  }

  /**
   * Resets both indices to -1, then takes the first parent whose id equals parentId. A null
   * parentId matches a parent with a null id. This updates only the indices and does not refresh
   * the list itself.
   */
  public void setSelectIndex(String parentId, String childId) {

    CategoryItem categoryItem;

    parentIndex = -1;
    childIndex = -1;

    for (int count = 0; count < dataList.size(); count++) {
      categoryItem = dataList.get(count);

      String itemId = categoryItem.getId();

      if (((parentId == null && itemId == null)) ||
        (parentId != null && parentId.equals(itemId))) {
        setChildIndex(categoryItem, childId);
        parentIndex = count;
        break;
      }
    }
  }

  private void setChildIndex(CategoryItem categoryItem, String childId) {

    if (childId != null) {
      List<CategoryItem> childItemList = categoryItem.getChildrenItemList();
      if (childItemList != null) {

        for (int count = 0; count < childItemList.size(); count++) {
          if (childId.equals(childItemList.get(count).getId())) {
            childIndex = count;
            break;
          }
        }
      }
    }
  }

  public boolean isParent(int itemPosition) {

    boolean isParent = true;

    // Only positions after the selected parent can be children. With parentIndex -1 the child
    // count is 0, so every position is a parent.
    if ((itemPosition > parentIndex)) {
      int childCount = getChildCount(parentIndex);
      if (itemPosition <= (parentIndex + childCount)) {
        isParent = false;
      }
    }
    return isParent;
  }

  public int getItemPosition(int itemPosition, boolean isParent) {

    if ((itemPosition > parentIndex)) {

      int childCount = getChildCount(parentIndex);
      // Parents after the expanded block shift back by the child count (position 6 becomes parent
      // 3 in the example). Children count from just after the parent (position 4 becomes child 1).
      itemPosition = isParent ? (itemPosition - childCount) : (itemPosition - (parentIndex + 1));
    }
    return itemPosition;
  }


  private int getParentCount() {

    return (dataList != null) ? dataList.size() : 0;
  }

  private int getChildCount(int parentIndex) {

    int count = 0;
    if (parentIndex != -1) {

      CategoryItem categoryItem = getParentItem(parentIndex);
      List<CategoryItem> childItemList = categoryItem.getChildrenItemList();
      count = childItemList != null ? childItemList.size() : 0;
    }
    return count;
  }

  public CategoryItem getItem(int itemPosition, boolean isParent) {
    return isParent ? getParentItem(itemPosition) : getChildItem(parentIndex, itemPosition);
  }


  private CategoryItem getParentItem(int itemPosition) {

    // Returns null past the end. setData reads the name without a null check, so positions must
    // stay below getCount.
    return itemPosition < getParentCount() ? dataList.get(itemPosition) : null;
  }

  private CategoryItem getChildItem(int parentIndex, int itemPosition) {

    CategoryItem selectedBusinessCategory = getParentItem(parentIndex);
    List<CategoryItem> bussinessCategoryList = null;
    if (selectedBusinessCategory != null) {

      bussinessCategoryList = selectedBusinessCategory.getChildrenItemList();
      if (bussinessCategoryList != null) {
        if (itemPosition < bussinessCategoryList.size()) {
          return bussinessCategoryList.get(itemPosition);
        }
      }
    }
    return null;
  }

  private class ViewHolder {

    ImageView indicatorImageView;
    TextView titleTextView;
    boolean parentView;

    private ViewHolder(View view, boolean isParentView) {
      initialise(view);
      this.parentView = isParentView;
    }

    private void initialise(View view) {

      this.titleTextView = (TextView) view.findViewById(R.id.textView_title);
      indicatorImageView = (ImageView) view.findViewById(R.id.imageView_indicator);
    }

    private void setData(CategoryItem businessCategory, int itemPosition) {

      String title = businessCategory.getName();
      int resId = getIconResId(itemPosition);
      this.titleTextView.setText(title);
      this.indicatorImageView.setImageResource(resId);
    }

    private int getIconResId(int itemPosition) {

      int resId;

      // The parent row at parentIndex gets the green circle.
      if (parentView) {

        if (parentIndex == itemPosition) {
          resId = R.drawable.ic_greencircle;
        }
        else if (parentIndex != 0) {
          resId = R.drawable.ic_greycircle;
        }
        else {
          resId = R.drawable.ic_lightgreen;
        }
      }
      else {

        // With no selected child, every child shows light green. Otherwise the chosen child is
        // green and the rest are grey.
        if (childIndex != -1) {

          if (childIndex == itemPosition) {
            resId = R.drawable.ic_greencircle;
          }
          else {
            resId = R.drawable.ic_greycircle;
          }
        }
        else {
          resId = R.drawable.ic_lightgreen;
        }
      }
      return resId;
    }
  }
}
