package au.com.belverex.ui.adapters;

import android.graphics.drawable.Drawable;

/**
 * One row of a header list: text, an id, and an image given as a URL or a drawable. The type is
 * the account type of the person the row stands for.
 */
public class ItemData {

    private String id;
    private String text;
    private String imageUrl;
    private Drawable imageRes;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Drawable getImageRes() {
        return imageRes;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
