/*
 * Holds one shared key constant, the string "fragmentType".
 */
package au.com.belverex.ui;

public class FragmentConstants {
    public static final String TYPE = "fragmentType";
}
