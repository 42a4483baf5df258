/*
 * Response wrapper whose payload is a single boolean, false unless set.
 */
package au.com.belverex.api.data;

public class EditAccountDetailsResponse extends Data {
    private boolean data;

    public boolean getData() {
        return data;
    }
}
