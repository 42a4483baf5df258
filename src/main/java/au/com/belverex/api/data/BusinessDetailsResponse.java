/*
 * Response wrapper carrying a single business as its data payload.
 */
package au.com.belverex.api.data;

public class BusinessDetailsResponse extends Data {
    private BusinessItem data;

    public BusinessItem getData() {
        return data;
    }
}
