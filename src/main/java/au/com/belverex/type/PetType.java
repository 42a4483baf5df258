/*
 * Pet kinds for a selection list, each tying a key to a label resource. getLabels, getKey and
 * getLabelResId all index values() by position, so a position in the label array maps to the
 * matching key and label id.
 */
package au.com.belverex.type;

import android.content.Context;

import au.com.belverex.R;
import au.com.belverex.utils.ObjectUtil;

public enum PetType {
    Dog("dog", R.string.label_dog),
    Cat("cat", R.string.label_cat),
    Bird("bird", R.string.label_bird),
    Other("other", R.string.label_other);

    private String key;
    private int labelResId;

    PetType(String key, int labelResId) {
        this.key = key;
        this.labelResId = labelResId;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public static PetType getType(String key) {
        if (!ObjectUtil.isNullOrEmpty(key))  {
            for (PetType type : values()) {
                if (key.equals(type.key)) {
                    return type;
                }
            }
        }
        // No match gives null, not Other, since "other" is itself a key.
        return null;
    }

    public static String[] getLabels(Context context) {
        PetType[] types = values();
        String[] labels = new String[types.length];

        for (int i = 0; i < types.length; i++) {
            labels[i] = context.getString(types[i].labelResId);
        }
        return labels;
    }

    public static String getKey(int of) {
        PetType[] types = values();
        // For of equal to 1 this returns "cat"; negative or too-large indexes give null.
        return ((of >= 0) && (of < types.length)) ? types[of].key : null;    }

    public static int getLabelResId(int of) {
        PetType[] types = values();
        // Out-of-range indexes fall back to the please-select label.
        return ((of >= 0) && (of < types.length)) ? types[of].labelResId : R.string.label_please_select;
    }

}
