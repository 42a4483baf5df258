/*
 * Response wrapper whose payload is an array of entries, each holding one number string.
 */
package au.com.belverex.api.data;

public class CallVerificationData extends Data {
    private CallVerification[] data;

    public CallVerification[] getData() {
        return data;
    }


    public class CallVerification {
        private String number;

        public String getNumber() {
            return number;
        }
    }

}
