/*
 * Response wrapper whose data field is a single string, returned unchanged by getData.
 */
package au.com.belverex.api.data;

public class UploadImageResponse extends Data {
    private String data;

    public String getData() {
        return data;
    }
}
