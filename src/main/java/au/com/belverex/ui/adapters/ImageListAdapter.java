/*
 * Shows a row of ImageData pictures in a RecyclerView, each sized and spaced from values set at
 * construction through setDimensions. getItemCount can cap how many items appear, and
 * onBindViewHolder passes each holder its item, position and whether it needs a right margin.
 * Tapping a picture sends an optional analytics event and opens ImageActivity with the item's
 * original URL. setData replaces the list from ImageItem objects, using each medium URL as the
 * display URL and its original URL for the full view.
 */
package au.com.belverex.ui.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import au.com.belverex.R;
import au.com.belverex.api.data.ImageItem;
import au.com.belverex.ui.ImageActivity;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.ViewUtil;

import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.List;

public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.RecyclerViewHolder> {
    private Activity activity;
    private List<ImageData> dataList;
    /**
     * maxDisplay caps the visible count; 0 or less means no cap.
     */
    private int width, height, marginHorizontal, marginVertical, maxDisplay;
    /**
     * When false, only the last item gets a right margin, so items sit one margin apart with the
     * same margin at both ends.
     */
    private boolean includeRightMargin;
    private String analyticsScreenName, analyticsLabel;
    private int analyticsCategoryResId, analyticsActionResId;

    public ImageListAdapter(Activity activity, List<ImageData> data,
                            int width, int height,
                            int marginHorizontal, int marginVertical,
                            int maxDisplay,
                            boolean includeRightMargin) {
        this.activity = activity;
        dataList = data;
        setDimensions(width, height, marginHorizontal, marginVertical, maxDisplay, includeRightMargin);
    }

    void setDimensions(final int width,
                       final int height,
                       final int marginHorizontal,
                       final int marginVertical,
                       final int maxDisplay,
                       final boolean includeRightMargin) {
        this.width = width;
        this.height = height;
        this.marginHorizontal = marginHorizontal;
        this.marginVertical = marginVertical;
        this.maxDisplay = maxDisplay;
        this.includeRightMargin = includeRightMargin;
    }

    public void setAnalyticsInfo(String analyticsScreenName, int analyticsCategoryResId, int analyticsActionResId, String analyticsLabel) {
        this.analyticsScreenName = analyticsScreenName;
        this.analyticsCategoryResId = analyticsCategoryResId;
        this.analyticsActionResId = analyticsActionResId;
        this.analyticsLabel = analyticsLabel;
    }

    @Override
    public int getItemCount() {
        final int size;

        if (dataList != null) {
            size = dataList.size();
        } else {
            size = 0;
        }

        // e.g. 10 images with maxDisplay 4 gives 4; with maxDisplay 0 all 10 show.
        if (maxDisplay > 0 && size > maxDisplay) {
            return maxDisplay;
        } else {
            return size;
        }
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerViewHolder(LayoutInflater.from(activity).inflate(R.layout.list_item_image, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHolder holder, final int position) {
        // The last item always gets a right margin, so the row ends with the same gap it starts
        // with.
        boolean _includeRightMargin = includeRightMargin || isLastItem(position);
        holder.setData(getItem(position), position, _includeRightMargin);
    }

    private ImageData getItem(final int position) {
        return dataList != null && position < dataList.size() ? dataList.get(position) : null;
    }

    private void intentImageActivity(final int position) {
        sendEvent();

        String originalUrl = getItem(position).getOriginalUrl();
        Intent intent = new Intent(activity, ImageActivity.class);
        intent.putExtra("param_item_value", originalUrl);
        activity.startActivity(intent);
    }

    private boolean isLastItem(final int position) {
        // Uses the capped count, so with a cap the last shown item, not the last in the list, gets
        // the right margin.
        return position == getItemCount() - 1;
    }

    private void sendEvent() {
        // The event is sent only after setAnalyticsInfo has supplied a non-empty screen name and
        // both resource ids are non-zero.
        if (!ObjectUtil.isNullOrEmpty(analyticsScreenName) && analyticsCategoryResId != 0 && analyticsActionResId != 0) {
            GAManager.getInstance().sendEvent(activity, analyticsCategoryResId, analyticsActionResId, analyticsLabel, analyticsScreenName);
        }
    }

    public void setData(final List<ImageItem> list) {
        String medium, original;
        ImageItem imageItem;

        if (list != null && !list.isEmpty()) {
            // Each call builds a fresh list; a null or empty input sets dataList to null, which
            // shows no items.
            dataList = new ArrayList<>();

            for (int i = 0; i < list.size(); i++) {
                imageItem = list.get(i);
                medium = imageItem.getMedium();
                original = imageItem.getOriginal();
                dataList.add(new ImageData(medium, original));
            }
        } else {
            dataList = null;
        }

        // Redraws every row, since the whole list may have changed.
        notifyDataSetChanged();
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private View parentFrameLayout;
        private ImageView imageView;
        /**
         * Updated at each bind so the click listener, set once per holder, opens the image now
         * shown in it.
         */
        private int position;

        RecyclerViewHolder(final View view) {
            super(view);

            initialise(view);
        }

        private void initialise(final View view) {
            parentFrameLayout = view.findViewById(R.id.frameLayout_parent);
            imageView = (ImageView) view.findViewById(R.id.imageView_picture);
            // The listener is attached once at creation and reads position when tapped, so
            // recycling needs no new listener.
            setOnClickListener(parentFrameLayout);
        }

        private void setData(ImageData data, int position, boolean includeRightMargin) {
            this.position = position;

            // Size and margins are reapplied on each bind because a recycled holder may carry
            // another item's margins.
            setDimensions(parentFrameLayout);
            setMargins(parentFrameLayout, includeRightMargin);
            loadImage(data);
        }

        private void setDimensions(final View view) {
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
        }

        private void setOnClickListener(final View view) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intentImageActivity(position);
                }
            });
        }

        private void setMargins(final View view, final boolean includeRightMargin) {
            final RecyclerView.LayoutParams layoutParams;
            final int left, top, right, bottom;

            layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            left = marginHorizontal;
            right = includeRightMargin ? left : 0;
            // e.g. marginHorizontal 8 and marginVertical 4: a middle item gets 8, 4, 0, 4 and the
            // last item 8, 4, 8, 4.
            top = bottom = marginVertical;

            layoutParams.setMargins(left, top, right, bottom);
            view.setLayoutParams(layoutParams);
        }

        private void loadImage(final ImageData data) {
            final String url = data.getUrl();

            // Clearing the old image and showing a gray background gives a placeholder until the
            // new image arrives; onSuccess then makes the background transparent, and on error the
            // gray stays.
            imageView.setImageDrawable(null);
            parentFrameLayout.setBackgroundResource(R.color.gray);

            ViewUtil.getInstance().loadImageCenterCrop(activity, imageView, url, -1, width, height, new Callback() {
                @Override
                public void onSuccess() {
                    parentFrameLayout.setBackgroundResource(android.R.color.transparent);
                }

                @Override
                public void onError() {
                }
            });
        }
    }
}
