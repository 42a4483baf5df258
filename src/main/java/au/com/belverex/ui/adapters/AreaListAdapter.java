/*
 * Backs a picker list of areas drawn from one of three lists (cities, regions or suburbs) and
 * ticks the row whose id matches the selected id. The suburb constructor fills only the suburb
 * list, and the other constructor fills the city and region lists. getCount and getItem check
 * cities first, then regions, then suburbs. Each row keeps a ViewHolder in its view tag, so views
 * are looked up once, when the row is inflated.
 */
package au.com.belverex.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.CitiesRegionsList;
import au.com.belverex.api.data.StatesRegionsList;
import au.com.belverex.api.data.SuburbsList;
import au.com.belverex.utils.ObjectUtil;

import java.util.List;

public class AreaListAdapter extends BaseAdapter {

  /**
   * Supplies the layout inflater for new rows.
   */
  private final Activity activity;


  private List<CitiesRegionsList.Data.Region> cityList = null;
  private List<StatesRegionsList.Data.Region> regionList = null;
  private List<SuburbsList.Data.Item> itemList = null;

  // Keep the item that is selected
  private String selectOption = null;

  /**
   * Suburb mode: the city and region lists stay null, so the count and the rows come only from
   * suburbsList.
   */
  public AreaListAdapter(Activity context, List<SuburbsList.Data.Item> suburbsList, String selectSuburb) {

    this.activity = context;
    this.itemList = suburbsList;

    this.selectOption = selectSuburb;
  }

  /**
   * Either list may be null. A non-null cityList alone sets the count, even when it is empty: an
   * empty city list with five regions gives a count of 0.
   */
  public AreaListAdapter(Activity context, List<CitiesRegionsList.Data.Region> cityList,
                         List<StatesRegionsList.Data.Region> regionList, String selectionId) {
    this.activity = context;
    this.cityList = cityList;
    this.regionList = regionList;

    this.selectOption = selectionId;

  }

  public int getCount() {
    return (cityList != null) ? cityList.size() :
      (regionList != null) ? regionList.size() :
        (itemList != null) ? itemList.size() : 0;
  }

  @Override
  public Object getItem(int position) {
    // Uses the same priority as getCount, and returns null when the position is past the end of
    // every non-null list.
    return (cityList != null && position < cityList.size()) ? cityList.get(position) :
      (regionList != null && position < regionList.size()) ? regionList.get(position) :
        (itemList != null && position < itemList.size()) ? itemList.get(position) : null;
  }

  private CitiesRegionsList.Data.Region getCityItem(int position) {
    return (cityList != null && position < cityList.size()) ? cityList.get(position) : null;
  }

  private StatesRegionsList.Data.Region getRegionItem(int position) {
    return (regionList != null && position < regionList.size()) ? regionList.get(position) : null;
  }

  private SuburbsList.Data.Item getSuburbsItem(int position) {
    return (itemList != null && position < itemList.size()) ? itemList.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    // Rows have no stable ids, so every row reports -1.
    return -1;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    View view = convertView;
    ViewHolder viewHolder = null;
    Object object;

    // A recycled view already carries its ViewHolder in its tag, so findViewById runs only for
    // newly inflated rows.
    if (view == null) {

      view = activity.getLayoutInflater().inflate(R.layout.events_choose_time_list_item, parent, false);
      viewHolder = new ViewHolder();
      viewHolder.titleTextView = (TextView) view.findViewById(R.id.textView_title);
      viewHolder.infoTextView = (TextView) view.findViewById(R.id.textView_info);
      viewHolder.tickImageView = (ImageView) view.findViewById(R.id.imageView_tick);
      view.setTag(viewHolder);
    }
    else {
      object = view.getTag();
      viewHolder = (ViewHolder) object;
    }

    setViewData(viewHolder, position);
    return view;
  }

  /**
   * Takes the id and name from the first list that has an item at this position. If none does,
   * both stay null, so the row shows a blank title and no tick.
   */
  private void setViewData(ViewHolder viewHolder, int position) {
    CitiesRegionsList.Data.Region city = getCityItem(position);
    StatesRegionsList.Data.Region region;
    SuburbsList.Data.Item item;
    String id;
    String name;


    if (city != null) {
      id = city.getId();
      name = city.getName();
    }
    else {
      region = getRegionItem(position);
      if (region != null) {
        id = region.getId();
        name = region.getName();
      }
      else {
        item = getSuburbsItem(position);
        if (item != null) {
          id = item.getId();
          name = item.getName();
        }
        else {
          id = null;
          name = null;
        }
      }
    }

    // The info line is always passed null, which empties the second text view.
    viewHolder.setView(name, null, isSelected(id));
  }


  /**
   * A null or empty selection ticks nothing. Otherwise the match is an exact string comparison: a
   * selectOption of "12" ticks only the row whose id is "12".
   */
  private boolean isSelected(String itemId) {
    boolean isSelected = false;
    if (!ObjectUtil.isNullOrEmpty(selectOption)) {
      isSelected = (selectOption.equals(itemId));
    }
    return isSelected;
  }

  private class ViewHolder {
    TextView titleTextView;
    TextView infoTextView;
    ImageView tickImageView;

    private void setView(String title, String info, boolean isSelected) {

      // A resource id of 0 clears the tick, so a recycled row that was ticked before shows none.
      int resId = isSelected ? R.drawable.ic_tick_green_normal : 0;
      this.titleTextView.setText(title);
      this.infoTextView.setText(info);
      this.tickImageView.setImageResource(resId);
    }
  }


}
