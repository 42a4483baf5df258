/*
 * Holds one type string, readable only through its getter.
 */
package au.com.belverex.api.data;

public class OtherAccounts {
    private String type;

    public String getType() {
        return type;
    }
}
