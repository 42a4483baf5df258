/*
 * Response wrapper carrying a page of business results as its data payload.
 */
package au.com.belverex.api.data;

public class BusinessResponse extends Data {
    private BusinessData data;

    public BusinessData getData() {
        return data;
    }
}
