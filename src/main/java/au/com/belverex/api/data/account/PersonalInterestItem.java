/*
 * Copies the key, icon resource id and label resource id of a PersonalInterest into a selectable
 * item. Its checked flag starts false and changes only through setChecked.
 */
package au.com.belverex.api.data.account;

import au.com.belverex.type.PersonalInterest;

public class PersonalInterestItem {
    private String id;

    private int iconResId;

    private int labelResId;

    private boolean checked = false;

    /**
     * Reads all three values from interest once, at construction.
     */
    public PersonalInterestItem(PersonalInterest interest) {
        this.id = interest.getKey();
        this.iconResId = interest.getIconResId();
        this.labelResId = interest.getLabelResId();
        this.checked = false;
    }

    public String getId() {
        return id;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
