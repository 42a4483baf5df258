/*
 * Loads images into ImageViews with Picasso and offers small layout helpers. Every loader goes
 * through getRequestCreator. It picks one source, taking a file before a URL before a drawable,
 * and applies the placeholder, resize and stable key. Public overloads pass -1 or null for what
 * they do not use, and -1 for a width or height means no resize. The avatar overloads size the
 * image from the screen width and a fixed ratio, then crop it.
 */
package au.com.belverex.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.widget.ImageView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;

public class ViewUtil {

    private static ViewUtil instance;

    private ViewUtil()
    {

    }

    public static ViewUtil getInstance()
    {
        if(instance == null)
            instance = new ViewUtil();

        return instance;
    }

    /**
     * With a target, the bitmap goes to the target instead of into the view.
     */
    public void loadUserAvatarImageCenterCrop(Activity activity, ImageView imageView, String stableKey, String url, Target target) {
        loadUserAvatarImageCenterCrop(activity, imageView, stableKey, url,target, null);
    }

    public void loadUserAvatarImageCenterCrop(Activity activity,ImageView imageView, String stableKey, String url, Callback callback) {
        loadUserAvatarImageCenterCrop(activity, imageView, stableKey, url, null, callback);
    }

    private void loadUserAvatarImageCenterCrop(Activity activity,ImageView imageView, String stableKey, String url,Target target,Callback callback) {
        int imageWidth = getSize(activity).x;
        // The height is the screen width times the avatar ratio, truncated.
        int imageHeight = (int)(imageWidth*AppConstants.VALUE_RATIO_PROFILE_AVATAR);
        loadUserAvatarImageCenterCrop(activity,imageView, stableKey, url,null, imageWidth, imageHeight,target,callback);
    }

    public void loadUserAvatarImageCenterCrop(Activity activity, ImageView imageView, String stableKey, String url,File file, int width, int height, Target target, Callback callback)
    {
        RequestCreator requestCreator = getRequestCreator(activity,stableKey,file,url,-1,-1, width, height);
        // No request is made when neither a file nor a URL is given, and the view is left
        // unchanged.
        if(requestCreator == null)
            return;
        requestCreator.centerCrop();
        if(target != null)
        {
            // The view holds the target as its tag, which keeps a reference to it for as long as
            // that tag stays set.
            imageView.setTag(target);
            requestCreator.into(target);
        }
        else
            requestCreator.into(imageView, callback);
    }

    public void loadImageCenterCrop(Context context, ImageView imageView, File file, int placeholderId, int width, int height) {
        loadImageCenterCrop(context, imageView, file, null, placeholderId, width, height);
    }

    public void loadImageCenterCrop(Context context, ImageView imageView, String url, int placeholderId, int width, int height) {
        loadImageCenterCrop(context, imageView, null, url, placeholderId, width, height);
    }

    public void loadImageCenterCrop(Context context, ImageView imageView, String url, int placeholderId, int width, int height, Callback callback) {
        loadImageCenterCrop(context, imageView, null, url, placeholderId, width, height, callback);
    }

    private void loadImageCenterCrop(Context context, ImageView imageView, File file, String url, int placeholderId, int width, int height) {
        loadImageCenterCrop(context, imageView, file, url, placeholderId, width, height,null);
    }

    private void loadImageCenterCrop(Context context, ImageView imageView, File file, String url, int placeholderId, int width, int height, Callback callback)
    {
        RequestCreator requestCreator = getRequestCreator(context,null,file,url,-1,placeholderId, width, height);
        if(requestCreator == null)
            return;
        // Cropping only when a size is set matches getRequestCreator, which resizes only when both
        // dimensions differ from -1.
        if(width != -1 && height != -1)
            requestCreator.centerCrop();
        requestCreator.into(imageView, callback);

    }

    public void loadImageCenterInside(Context context, ImageView imageView, File file, int placeholderId, int width, int height)
    {
        // The file must be non-null, since the returned request is used directly.
        RequestCreator requestCreator = getRequestCreator(context,null,file,null,-1,placeholderId, width, height);
        requestCreator.centerInside();
        requestCreator.into(imageView);
    }

    public void loadImageCenterInside(Context context, ImageView imageView, String url, int placeholderId, int width, int height, Callback callback)
    {
        RequestCreator requestCreator = getRequestCreator(context,null,null,url,-1,placeholderId, width, height);
        requestCreator.centerInside();
        requestCreator.into(imageView, callback);
    }

    public void loadImageCenterInside(Context context, ImageView imageView, int drawableId, int width, int height)
    {
        RequestCreator requestCreator = getRequestCreator(context,null,null,null,drawableId,-1, width, height);
        requestCreator.centerInside();
        requestCreator.into(imageView);
    }

    public void loadImage(Context context, ImageView imageView, int drawableId)
    {
        RequestCreator requestCreator = getRequestCreator(context,null,null,null,drawableId,-1, -1, -1);
        requestCreator.into(imageView);
    }

    public int getColumnNumber(int parentWidth, int basicWidth, int horizontalMargin)
    {
        // Integer division floors the count; e.g. parent 1080, basic 300 and margin 15 give 1080 /
        // 330 = 3. A zero divisor throws ArithmeticException.
        return parentWidth/(basicWidth + (horizontalMargin*2));
    }

    public Point getSize(Activity context) {
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Fills size with the display's width in x and its height in y.
        display.getSize(size);
        return size;
    }

    private RequestCreator getRequestCreator(Context context, String stableKey, File file, String url, int drawableId, int placeholderId, int width, int height) {
        RequestCreator requestCreator = null;
        Picasso picasso = Picasso.with(context);
        // Only the first non-null source is used; drawableId -1 counts as none, and null is
        // returned when no source is given.
        if(file != null)
            requestCreator = picasso.load(file);
        else if(url != null)
            requestCreator = picasso.load(url);
        else if(drawableId != -1)
            requestCreator = picasso.load(drawableId);
        if(requestCreator != null) {
            if (placeholderId != -1)
                requestCreator.placeholder(placeholderId);
            if (width != -1 && height != -1) {
                requestCreator.resize(width, height);
                // Together with resize, this shrinks larger images to the size but leaves smaller
                // ones at their own size.
                requestCreator.onlyScaleDown();
            }
            if (stableKey != null)
                requestCreator.stableKey(stableKey);
        }
        return requestCreator;
    }

    public String getDistanceLabel(Context context, double distance) {
        int labelId;
        // Each bound is exclusive, so 100.9 falls in zone one, 300 in zone two and 1000.5 in zone
        // four, while 5001 or more gives the over label.
        if(distance < 101)
            labelId = R.string.label_located_within_zone_one;
        else if(distance < 301)
            labelId = R.string.label_located_within_zone_two;
        else if(distance < 501)
            labelId = R.string.label_located_within_zone_three;
        else if(distance < 1001)
            labelId = R.string.label_located_within_zone_four;
        else if(distance < 5001)
            labelId = R.string.label_located_within_zone_five;
        else
            labelId = R.string.label_located_over;

        return context.getString(labelId);
    }

}
