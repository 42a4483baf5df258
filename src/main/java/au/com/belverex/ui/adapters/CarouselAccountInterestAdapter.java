/*
 * Binds personal interests to RecyclerView cells whose sizes and margins are given by the caller.
 * Each holder sizes its cell, icon frame and label once when created. Each bind sets the label,
 * sets the cell's margins and loads the interest's icon, plus a marker image for checked
 * interests. setData replaces the list and redraws everything.
 */
package au.com.belverex.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.account.PersonalInterestItem;
import au.com.belverex.utils.ViewUtil;

import com.squareup.picasso.Picasso;

import java.util.List;

public class CarouselAccountInterestAdapter extends RecyclerView.Adapter<CarouselAccountInterestAdapter.RecyclerViewHolder> {
    private Context context = null;
    private List<PersonalInterestItem> dataList = null;
    private int size = 0;
    private int height = 0;
    private int marginHorizontal = 0;
    private int marginVertical = 0;
    /**
     * When true, every cell gets the right margin, not only the last one.
     */
    private boolean includeRightMargin = false;

    public CarouselAccountInterestAdapter(
            Context context, List<PersonalInterestItem> dataList,
            int size,
            int height,
            int marginHorizontal,
            int marginVertical,
            boolean includeRightMargin
    ) {
        super();

        this.context = context;
        this.dataList = dataList;

        setDimensions(size, height, marginHorizontal, marginVertical, includeRightMargin);
    }

    private void setDimensions(
            int size,
            int height,
            int marginHorizontal,
            int marginVertical,
            boolean includeRightMargin
    ) {
        this.size = size;
        this.height = height;
        this.marginHorizontal = marginHorizontal;
        this.marginVertical = marginVertical;
        this.includeRightMargin = includeRightMargin;
    }

    public void setData(List<PersonalInterestItem> dataList) {
        this.dataList = dataList;

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.list_item_carousel_account_interest, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        // isLast here means "add a right margin". With marginHorizontal 8, a middle cell gets left
        // 8 and right 0, so cells sit 8 apart. The last cell also gets right 8, closing the end of
        // the list.
        boolean isLast = includeRightMargin || isLastItem(position);
        holder.setData(getItem(position), isLast);
    }

    private PersonalInterestItem getItem(int position) {
        // Gives null for a missing list or an out-of-range position.
        return dataList != null && position < dataList.size() ? dataList.get(position) : null;
    }

    private boolean isLastItem(int position) {
        return position == getItemCount() - 1;
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private View linearLayoutParent = null;
        private View iconFrameLayout = null;
        private ImageView iconImageView = null;
        private ImageView commonImageView = null;
        private TextView labelTextView = null;

        RecyclerViewHolder(View view){
            super(view);
            initialise(view);
        }

        private void initialise(View view) {
            linearLayoutParent = view.findViewById(R.id.linearLayout_parent);
            iconFrameLayout = view.findViewById(R.id.frameLayout_icon);
            iconImageView = (ImageView) view.findViewById(R.id.imageView_icon);
            commonImageView = (ImageView) view.findViewById(R.id.imageView_common);
            labelTextView = (TextView) view.findViewById(R.id.textView_label);

            // Sizes are set once per holder, at creation, since they do not change between binds.
            // The cell is size by height, the icon frame is a square of side size, and the label
            // is size wide.
            initialiseParentDimensions();
            initialiseIconDimensions();
            initialiseLabelDimensions();
        }

        private void setData(PersonalInterestItem data, boolean isLast) {
            labelTextView.setText(data.getLabelResId());
            setMargins(linearLayoutParent, isLast);
            loadImage(data);
        }

        private void initialiseParentDimensions() {
            ViewGroup.LayoutParams layoutParams = linearLayoutParent.getLayoutParams();
            layoutParams.width = size;
            layoutParams.height = height;
            linearLayoutParent.setLayoutParams(layoutParams);
        }

        private void initialiseIconDimensions() {
            ViewGroup.LayoutParams layoutParams = iconFrameLayout.getLayoutParams();
            layoutParams.width = size;
            layoutParams.height = size;
            iconFrameLayout.setLayoutParams(layoutParams);
        }

        private void initialiseLabelDimensions() {
            ViewGroup.LayoutParams layoutParams = labelTextView.getLayoutParams();
            layoutParams.width = size;
            labelTextView.setLayoutParams(layoutParams);
        }

        private void setMargins(View view, boolean isLast) {
            // The cast needs linearLayout_parent to be the cell's root view, whose params come
            // from the RecyclerView it was inflated into.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            int marginRight = isLast ? marginHorizontal : 0;
            layoutParams.setMargins(marginHorizontal, marginVertical, marginRight, marginVertical);
            view.setLayoutParams(layoutParams);
        }

        private void loadImage(PersonalInterestItem data) {
            int resId = data.getIconResId();
            // Checked interests get the common marker image. Others clear it, so a reused holder
            // does not keep a previous marker.
            if (data.isChecked()) {
                Picasso.with(context).load(R.drawable.ic_interest_common).into(commonImageView);
            }
            else {
                commonImageView.setImageDrawable(null);
            }
            // A resource id of zero or less means no icon, and the view is cleared. Otherwise the
            // icon is loaded at size by size.
            if (resId > 0) {
                ViewUtil.getInstance().loadImageCenterInside(context, iconImageView, resId, size, size);
            }
            else {
                iconImageView.setImageDrawable(null);
            }
        }
    }
}
