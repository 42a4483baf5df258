/*
 * Maps integer gender keys to the string values, with any unknown key reported as not specified.
 */
package au.com.belverex.type;

public enum GenderType {

    Female(0, "Female"),
    Male(1, "Male"),
    /**
     * Its key is 10, not 2, so getValue(2) also falls back to this constant.
     */
    NotSpecified(10, "not-specified");

    private final int key;
    private final String value;

    GenderType(int key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Looks the key up among the constants and returns its value, e.g. 1 gives "Male" and 5 gives
     * "not-specified".
     */
    public static String getValue(int key) {
        GenderType type = NotSpecified;

        final GenderType[] types = GenderType.values();

        for (int i = 0; i < types.length; i++) {
            final GenderType typ = types[i];
            if(key == typ.key) {
                type = typ;
                break;
            }
        }

        return type.value;
    }
}
