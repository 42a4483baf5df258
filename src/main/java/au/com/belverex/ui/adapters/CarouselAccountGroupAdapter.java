/*
 * Pages group cards for a ViewPager and can add one trailing page that requests more data. While
 * next is true and a callback exists, getCount adds that page. Instantiating it shows a loading
 * view and calls the callback with TaskNotification.Next. addData then appends the fetched groups,
 * or a single null entry. instantiateItem shows a null entry as a loading page if next is still
 * true, or as an error page if not. destroyItem pools group cards for reuse, while the untagged
 * loading and error views are reported by getItemPosition as changed, so the pager rebuilds them
 * after each notifyDataSetChanged.
 */
package au.com.belverex.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.AvatarData;
import au.com.belverex.api.data.TimestampData;
import au.com.belverex.api.data.account.GroupsData;
import au.com.belverex.api.webview.WebViewApi;
import au.com.belverex.callback.ISimpleTask;
import au.com.belverex.type.TaskNotification;
import au.com.belverex.ui.WebViewActivity;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CarouselAccountGroupAdapter extends PagerAdapter {
    private Context context = null;
    private SimpleDateFormat simpleDateFormat = null;
    private List<GroupsData.GroupData> dataList = null;
    /**
     * Pool of group card views handed back by destroyItem. instantiateItem takes from the front of
     * this pool before inflating a new card.
     */
    private final List<View> recycleViewList;
    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * True only while more pages can be requested and a callback exists. It controls the extra
     * trailing page in getCount.
     */
    private boolean next = false;
    private ISimpleTask nextCallback = null;
    /**
     * The loading and error views are cached and reused while detached. They carry no tag, which
     * keeps them out of the recycle pool and makes getItemPosition report them as changed.
     */
    private View loadingView = null;
    private View errorView = null;

    public CarouselAccountGroupAdapter(
            Context context, List<GroupsData.GroupData> dataList,
            int imageWidth, int imageHeight,
            boolean next, ISimpleTask nextCallback
    ) {
        this.context = context;
        this.dataList = dataList;

        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;

        // Without a callback no trailing loading page is shown, since there would be nothing to
        // ask for more data.
        this.next = next && nextCallback != null;
        this.nextCallback = nextCallback;

        recycleViewList = new ArrayList<>();
        simpleDateFormat = new SimpleDateFormat(context.getString(R.string.format_date_MMMM_yyyy), Locale.ENGLISH);
    }

    /**
     * Takes the next batch of groups. A null batch adds one null entry, which becomes the error
     * page once next is false.
     */
    public void addData(List<GroupsData.GroupData> dataList, boolean next) {
        this.next = next && nextCallback != null;

        if (dataList != null) {
            this.dataList.addAll(dataList);
        }
        else {
            this.dataList.add(null);
        }

        // With no more pages to load, the cached loading view is dropped.
        if (!next) {
            loadingView = null;
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = getItemCount();
        // The trailing page exists only once there is at least one item. For example, 4 groups
        // with next give 5 pages; page 4 has no item, so instantiateItem shows the loading view
        // there. An empty list gives 0 pages even when next is true.
        return next && count > 0 ? count + 1 : count;
    }

    private int getItemCount() {
        return dataList != null ? dataList.size() : 0;
    }

    private GroupsData.GroupData getItem(int position) {
        // Positions past the list, such as the trailing page, return null.
        return position < getItemCount() ? dataList.get(position) : null;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Views without a tag, meaning the loading and error pages, return POSITION_NONE. After
        // notifyDataSetChanged the pager re-creates them, so the trailing page can become a group
        // card or the error page. Tagged group cards stay in place.
        return object != null && ((View) object).getTag() == null ? POSITION_NONE : POSITION_UNCHANGED;
    }

    private void loadNextData() {
        if (nextCallback != null) {
            nextCallback.onTaskRequestResult(TaskNotification.Next);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GroupsData.GroupData item = null;
        CarouselAccountGroupHolder viewHolder = null;
        View view = null;

        if (container != null) {
            item = getItem(position);

            if (item == null) {
                if (next) {
                    // Reuses the cached loading view only while it is detached. A view still
                    // inside a container cannot be added twice, so a new one is inflated instead.
                    if (loadingView == null || loadingView.getParent() != null) {
                        loadingView = LayoutInflater.from(context).inflate(R.layout.list_item_carousel_loading, container, false);
                    }
                    view = loadingView;
                    // Each time the trailing page is instantiated, it asks the callback for the
                    // next batch.
                    loadNextData();
                }
                else {
                    if (errorView == null || errorView.getParent() != null) {
                        errorView = LayoutInflater.from(context).inflate(R.layout.list_item_carousel_error, container, false);
                    }
                    view = errorView;
                }
            }
            else {
                // Takes a pooled card if there is one. A pooled view without a holder tag is
                // dropped and a fresh card is inflated instead.
                if (!recycleViewList.isEmpty()) {
                    view = recycleViewList.remove(0);
                    Object tag = view.getTag();
                    if (tag != null && tag instanceof CarouselAccountGroupHolder) {
                        viewHolder = (CarouselAccountGroupHolder) tag;
                    }
                    else {
                        view = null;
                    }
                }

                if (viewHolder == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.list_item_carousel_account_group, container, false);
                    viewHolder = new CarouselAccountGroupHolder(view);
                    view.setTag(viewHolder);
                }

                viewHolder.setData(context, item);
            }

            // Only reached with a non-null container; with a null container nothing is added and
            // null is returned.
            container.addView(view);
        }

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // Only tagged group cards enter the pool, and each enters only once. Loading and error
        // views are simply removed.
        if (view.getTag() != null && !recycleViewList.contains(view)) {
            recycleViewList.add(view);
        }
        container.removeView(view);
    }

    private class CarouselAccountGroupHolder {
        private final View view;
        private final TextView nameTextView;
        private final TextView memberCountTextView;
        private final TextView joinedDateTextView;
        private final ImageView iconImageView;

        private CarouselAccountGroupHolder(View view) {
            this.view = view;

            nameTextView = (TextView) view.findViewById(R.id.textView_name);
            memberCountTextView = (TextView) view.findViewById(R.id.textView_member_count);
            joinedDateTextView = (TextView) view.findViewById(R.id.textView_joined_date);
            iconImageView = (ImageView) view.findViewById(R.id.imageView_icon);

            setSize();
        }

        /**
         * Applies the caller's image size once per card; reused cards keep it.
         */
        private void setSize() {
            ViewGroup.LayoutParams layoutParams = iconImageView.getLayoutParams();
            layoutParams.width = imageWidth;
            layoutParams.height = imageHeight;
            iconImageView.setLayoutParams(layoutParams);
        }

        private void setData(Context context, GroupsData.GroupData data) {
            Resources resources = context.getResources();
            int count = data.getMembersCount();
            String countText = resources.getQuantityString(R.plurals.label_member, count, count);

            setAvatar(context, data);
            nameTextView.setText(ObjectUtil.getHtmlSpanned(data.getName()));
            memberCountTextView.setText(countText);
            setJoinedDateTextView(context, data.getAccount());
            setItemClick(data);
        }

        private void setAvatar(Context context, GroupsData.GroupData data) {
            AvatarData avatarData = data.getProfilePhoto();
            if (avatarData != null) {
                Picasso.with(context).load(avatarData.getMedium()).into(iconImageView);
            }
            else {
                // Cancels any pending load into this reused view, so a previous group's photo
                // cannot arrive after the view is cleared.
                Picasso.with(context).cancelRequest(iconImageView);
                iconImageView.setImageDrawable(null);
            }
        }

        private void setJoinedDateTextView(Context context, GroupsData.GroupAccount groupAccount) {
            String text = null;
            if (groupAccount != null) {
                TimestampData dateJoinedData = groupAccount.getDateJoinedGroup();
                if (dateJoinedData != null) {
                    Date date = dateJoinedData.getDate();
                    // Formats the month and year with the shared formatter, which uses English
                    // month names whatever the device locale. The result is inserted into the
                    // joined label.
                    String dateText = simpleDateFormat.format(date);
                    text = String.format(context.getString(R.string.label_joined), dateText);
                }
            }
            joinedDateTextView.setText(text);
        }

        /**
         * Replaces the listener on every bind, so a tap on a reused card opens the group it now
         * shows.
         */
        private void setItemClick(GroupsData.GroupData groupData) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String groupId = groupData.getId();
                    intentGroupAbout(groupId);
                }
            });
        }

        /**
         * Logs the tap, then opens the web view in its group-about mode, passing the enum's
         * ordinal and the group id.
         */
        private void intentGroupAbout(String groupId) {
            sendEvent(context);

            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("param_item_ordinal", WebViewApi.WebViewType.VIEW_GROUP_ABOUT.ordinal());
            intent.putExtra("param_item_id", groupId);
            context.startActivity(intent);
        }

        private void sendEvent(Context context) {
            GAManager.getInstance().sendEvent(
                    context,
                    R.string.GA_CATEGORY_MEMBER_PROFILE,
                    R.string.GA_ACTION_LOCAL_GROUP_NAME_TAPPED,
                    0,
                    context.getString(R.string.GA_SCREEN_MEMBER_PROFILE)
            );
        }
    }
}
