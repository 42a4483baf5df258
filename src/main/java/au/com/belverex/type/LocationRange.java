/*
 * Distance choices, each with a numeric value, a label resource and an optional short label; Any
 * carries value 0.
 */
package au.com.belverex.type;

import au.com.belverex.R;

public enum LocationRange {
    Any(0, R.string.label_any_distance, R.string.label_any),
    /**
     * -1 marks a constant with no short label of its own.
     */
    WithinZoneOne(100, R.string.label_within_zone_one, -1),
    WithinZoneTwo(300, R.string.label_within_zone_two, -1),
    WithinZoneThree(500, R.string.label_within_zone_three, -1),
    WithinZoneFour(1000, R.string.label_within_zone_four, -1),
    WithinZoneFive(5000, R.string.label_within_zone_five, -1);

    private int value;
    private int labelResId;
    private int shortLabelResId;

    LocationRange(int value, int labelResId, int shortLabelResId) {
        this.value = value;
        this.labelResId = labelResId;
        this.shortLabelResId = shortLabelResId;
    }

    public int getValue() {
        return value;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public int getShortLabelResId() {
        // For -1 the full label stands in, so WithinZoneTwo's short label is
        // label_within_zone_two, while Any's is label_any.
        return (shortLabelResId != -1) ? shortLabelResId : getLabelResId();
    }
}
