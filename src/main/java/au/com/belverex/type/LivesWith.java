/*
 * Maps household-relation keys to string resources for a selection list. getLabels, getKey and
 * getLabelResId all index values() by position, so a label's index gives the matching key and
 * resource only while declaration order stays the same. Reordering constants changes which key
 * each position selects.
 */
package au.com.belverex.type;

import android.content.Context;

import au.com.belverex.R;
import au.com.belverex.utils.ObjectUtil;

public enum LivesWith {
    Mother("mother", R.string.label_mother),
    Father("father", R.string.label_father),
    Sister("sister", R.string.label_sister),
    Brother("brother", R.string.label_brother),
    Husband("husband", R.string.label_husband),
    Partner("partner", R.string.label_partner),
    Wife("wife", R.string.label_wife),
    Uncle("uncle", R.string.label_uncle),
    Aunt("aunt", R.string.label_aunt),
    Niece("niece", R.string.label_niece),
    Nephew("nephew", R.string.label_nephew),
    Cousin("cousin", R.string.label_cousin),
    Grandmother("grandmother", R.string.label_grandmother),
    Grandfather("grandfather", R.string.label_grandfather),
    Friend("friend", R.string.label_friend),
    Flatmate("flatmate", R.string.label_flatmate);

    private String key;
    private int labelResId;

    LivesWith(String key, int labelResId) {
        this.key = key;
        this.labelResId = labelResId;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public static LivesWith getType(String key) {
        if (!ObjectUtil.isNullOrEmpty(key))  {
            for (LivesWith type : values()) {
                if (key.equals(type.key)) {
                    return type;
                }
            }
        }
        // No match gives null rather than a default constant, so callers must check for it.
        return null;
    }

    public static String[] getLabels(Context context) {
        LivesWith[] types = values();
        String[] labels = new String[types.length];

        for (int i = 0; i < types.length; i++) {
            // Labels are resolved through the given Context, so they follow its resources and
            // locale at call time.
            labels[i] = context.getString(types[i].labelResId);
        }
        return labels;
    }

    public static String getKey(int position) {
        LivesWith[] types = values();
        // Out-of-range positions such as -1 return null; position 2 returns "sister".
        return ((position >= 0) && (position < types.length)) ? types[position].key : null;
    }

    public static int getLabelResId(int position) {
        LivesWith[] types = values();
        // Out-of-range positions fall back to the please-select label instead of failing.
        return ((position >= 0) && (position < types.length)) ? types[position].labelResId : R.string.label_please_select;
    }
}
