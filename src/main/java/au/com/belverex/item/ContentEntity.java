/*
 * Carries the text and the resource references for one content entry. It has three free-text
 * fields, an insert value, three string resource ids and an edit flag. After construction only the
 * description can be replaced.
 */
package au.com.belverex.item;

import android.support.annotation.StringRes;

public class ContentEntity {
    private String title;
    private String info;
    private String description;

    private String insertValue;

    @StringRes
    private int linkLabelResId;
    @StringRes
    private int paramResId;
    @StringRes
    private int analyticsLabelResId;

    /**
     * Fixed at construction; no setter exists, so the flag cannot change later.
     */
    private boolean edit;

    public ContentEntity(String title, String info, String description,
                         String insertValue, @StringRes int linkLabelResId,
                         @StringRes int paramResId, @StringRes int analyticsLabelResId, boolean edit) {
        this.title = title;
        this.info = info;
        this.description = description;
        this.insertValue = insertValue;
        this.linkLabelResId = linkLabelResId;
        this.paramResId = paramResId;
        this.analyticsLabelResId = analyticsLabelResId;
        this.edit = edit;
    }

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }

    public String getDescription() {
        return description;
    }

    /**
     * This is the only mutator, which lets the description be replaced while every other field
     * keeps its constructor value.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getInsertValue() {
        return insertValue;
    }

    public int getParamResId() {
        return paramResId;
    }

    public int getLinkLabelResId() {
        return linkLabelResId;
    }

    public int getAnalyticsLabelResId() {
        return analyticsLabelResId;
    }

    public boolean isEdit() {
        return edit;
    }
}
