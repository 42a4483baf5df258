/*
 * Response wrapper whose data field is a plain string array, returned as stored.
 */
package au.com.belverex.api.data;

public class SimpleStringArray extends Data {
    private String[] data;

    public String[] getData() {
        return data;
    }
}
