package au.com.belverex.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.DrawableRes;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Image helpers: loading drawables into views and releasing them, resolving picked images to
 * files, and rounding avatars.
 */
public class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Loads a drawable resource into the view through Picasso, so large backgrounds are decoded
     * off the main thread and kept in its memory cache. A 0 resource clears the view.
     */
    public static void loadImage(Context context, ImageView imageView, @DrawableRes int resId) {
        if (context == null || imageView == null) {
            return;
        }
        if (resId == 0) {
            imageView.setImageDrawable(null);
            return;
        }
        Picasso.with(context).load(resId).into(imageView);
    }

    /**
     * Lets go of the view's image so it can be collected when the screen goes away. Bitmaps are
     * not recycled, because resource drawables share theirs with other views.
     */
    public static void cleanUpImageView(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Picasso.with(imageView.getContext()).cancelRequest(imageView);
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            drawable.setCallback(null);
        }
        imageView.setImageDrawable(null);
    }

    /**
     * The file path behind a picked or captured image. A content Uri is looked up in the media
     * store; a file Uri gives its own path. Returns null when no path can be found.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }

        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        String path = null;
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (columnIndex != -1) {
                    path = cursor.getString(columnIndex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (path == null && uri.getScheme() == null) {
            path = uri.getPath();
        }

        return path;
    }

    /**
     * Reads only the image's size: the returned options carry outWidth and outHeight (-1 when the
     * file cannot be decoded), and no bitmap is allocated.
     */
    public static BitmapFactory.Options getBitmapFactoryOptions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (path != null) {
            BitmapFactory.decodeFile(path, options);
        }
        return options;
    }

    /**
     * Image URLs may come without a scheme ("//host/image.jpg"); those get "https:". Null, empty
     * and complete URLs are returned unchanged.
     */
    public static String fixImageUrl(String url) {
        if (ObjectUtil.isNullOrEmpty(url)) {
            return url;
        }
        if (url.startsWith("//")) {
            return "https:" + url;
        }
        return url;
    }

    /**
     * A new bitmap with the centre square of the source cut to a circle, for round avatars.
     * Returns null for a null source. The source is left as it is.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        if (size <= 0) {
            return null;
        }
        int x = (bitmap.getWidth() - size) / 2;
        int y = (bitmap.getHeight() - size) / 2;

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (x != 0 || y != 0) {
            Matrix matrix = new Matrix();
            matrix.setTranslate(-x, -y);
            shader.setLocalMatrix(matrix);
        }
        paint.setShader(shader);

        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);

        return output;
    }

    /**
     * Same as the Bitmap form, for a drawable. Returns null for a null drawable or one without a
     * size.
     */
    public static Bitmap getRoundedCornerBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            if (width <= 0 || height <= 0) {
                return null;
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }

        return getRoundedCornerBitmap(bitmap);
    }
}
