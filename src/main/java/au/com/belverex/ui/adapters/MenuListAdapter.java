/*
 * Builds the side menu from SideMenuItemsEnum: the constants declared before LOCAL_FEED, with
 * LEADS_FORUM kept only when the stored account is a lead. Each item's getType picks one of six
 * row layouts, and getView inflates a fresh view on every call instead of reusing convertView, so
 * a row is never reused for a different type. The profile row shows the stored account's name,
 * suburb and avatar, and the avatar is rounded once Picasso has loaded it. The version row shows a
 * build label on long press.
 */
package au.com.belverex.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belverex.R;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.SideMenuItemsEnum;
import au.com.belverex.utils.ImageUtils;
import au.com.belverex.utils.ViewUtil;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public class MenuListAdapter extends BaseAdapter {

    /**
     * These values are what SideMenuItemsEnum.getType returns; getView switches on them and
     * getItemViewType reports them.
     */
    public static final int TYPE_COMPLEX_ITEM = 1;
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_SEPARATOR = 2;
    public static final int TYPE_INVITE_ITEM = 3;
    public static final int TYPE_PROFILE_ITEM = 4;
    public static final int TYPE_VERSION_ITEM = 5;

    private final ArrayList<SideMenuItemsEnum> mData = new ArrayList<SideMenuItemsEnum>();
    private final LayoutInflater mInflater;
    private final Activity activity;

    public MenuListAdapter(Activity activity) {
        this.activity = activity;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // only the items listed before LOCAL_FEED belong to the side menu
        int itemsLength = SideMenuItemsEnum.LOCAL_FEED.ordinal();
        SideMenuItemsEnum[] items = SideMenuItemsEnum.values();

        AccountBasicsData accountBasicData = Preferences.getUserAccount(activity);
        // A missing stored account counts as not a lead, so LEADS_FORUM is left out; every other
        // constant before LOCAL_FEED is added in declaration order.
        boolean isLead = accountBasicData != null && accountBasicData.isLead();
        for (int i = 0; i < itemsLength; i++) {
            if (items[i] != SideMenuItemsEnum.LEADS_FORUM) {
                mData.add(items[i]);
            } else if (isLead) {
                mData.add(items[i]);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public SideMenuItemsEnum getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder {
        public TextView textView;
        public TextView textViewSubtitle;
        public ImageView imageView;
        public TextView textViewBadge;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        SideMenuItemsEnum item = getItem(position);
        int type = item.getType();
        int imgId = item.getLeftDrawableId();
        // The badge count is fetched for every row but used only by complex items.
        int badgeNumber = item.getBadgeNumber(activity);

        // A new holder is made on every call; it is set as the view's tag but never read back
        // here, since views are not reused.
        ViewHolder holder = new ViewHolder();

        // A type with no matching case leaves vi as the convertView passed in.
        switch (type) {
            case TYPE_ITEM:
                vi = mInflater.inflate(R.layout.menu_simple_list_item, null);
                holder.textView = (TextView) vi.findViewById(R.id.text);
                if (holder.textView != null) {
                    holder.textView.setText(item.getText());
                }
                break;
            case TYPE_COMPLEX_ITEM:
                vi = mInflater.inflate(R.layout.menu_complex_list_item, null);
                holder.textView = (TextView) vi.findViewById(R.id.textComplex);

                holder.imageView = (ImageView) vi.findViewById(R.id.imageView1);
                // -1 means the item has no icon, so the image view is hidden.
                if (imgId != -1) {
                    holder.imageView.setImageDrawable(activity.getResources().getDrawable(imgId));
                } else {
                    holder.imageView.setVisibility(View.GONE);
                }

                if (holder.textView != null) {
                    holder.textView.setText(item.getText());
                }

                holder.textViewBadge = (TextView) vi.findViewById(R.id.textbadge);
                // The badge is made visible only for positive counts; otherwise it keeps the
                // visibility set in its layout.
                if (badgeNumber > 0) {
                    holder.textViewBadge.setVisibility(View.VISIBLE);
                    holder.textViewBadge.setText(String.valueOf(badgeNumber));
                }

                break;
            case TYPE_SEPARATOR:
                // Only the separator is inflated against the parent (without attaching), so its
                // layout parameters are applied; the other rows are inflated with no parent.
                vi = mInflater.inflate(R.layout.menu_list_separator, parent, false);
                break;
            case TYPE_INVITE_ITEM:
                vi = mInflater.inflate(R.layout.menu_invite_item, null);
                break;
            case TYPE_PROFILE_ITEM:
                vi = mInflater.inflate(R.layout.menu_profile_list_item, null);

                holder.textView = (TextView) vi.findViewById(R.id.textComplex);
                holder.textViewSubtitle = (TextView) vi.findViewById(R.id.textSubtitle);
                holder.imageView = (ImageView) vi.findViewById(R.id.imageView1);

                AccountBasicsData accountBasicData = Preferences.getUserAccount(activity);
                if (accountBasicData != null) {
                    holder.textView.setText(accountBasicData.getName());
                    holder.textViewSubtitle.setText(activity.getString(R.string.from) + " " + accountBasicData.getSuburbName());

                    // The original-size avatar URL and a key stored for it are passed to ViewUtil,
                    // and the loaded bitmap is rounded before it is set; a failed load leaves the
                    // image untouched.
                    String accountThumbUrl = accountBasicData.getAvatar().getOriginal();
                    String accountEntityName = Preferences.getUserAccountAvatarKey(activity, accountThumbUrl);
                    ViewUtil.getInstance().loadUserAvatarImageCenterCrop(activity, holder.imageView, accountEntityName, accountThumbUrl, new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            Bitmap bmpRounded = ImageUtils.getRoundedCornerBitmap(bitmap);
                            holder.imageView.setImageBitmap(bmpRounded);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    });
                }
                break;
            case TYPE_VERSION_ITEM:
                vi = mInflater.inflate(R.layout.menu_version_item, null);
                holder.textView = (TextView) vi.findViewById(R.id.textView_label);
                // The item's text is placed into the version label format string.
                String version = String.format(activity.getString(R.string.label_version), item.getText());
                holder.textView.setText(version);
                holder.textView.setOnLongClickListener(new View.OnLongClickListener() {

                    // The build text is formatted once, when the listener is created, not on each
                    // long press.
                    final String versionCode = String.format(activity.getString(R.string.label_build), Integer.valueOf(278));


                    @Override
                    public boolean onLongClick(View v) {
                        Toast.makeText(activity, versionCode, Toast.LENGTH_LONG).show();
                        // Returning true consumes the long press, so it does not also count as a
                        // click.
                        return true;
                    }
                });
                break;
        }
        // vi is null only if no case matched and no convertView was passed in.
        if (null != vi) {
            vi.setTag(holder);
        }
        return vi;
    }

}
