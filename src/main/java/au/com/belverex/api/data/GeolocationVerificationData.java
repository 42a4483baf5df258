/*
 * Envelope whose data field holds one verified flag; isVerified reads false when the JSON omits
 * it, since the field is a primitive boolean.
 */
package au.com.belverex.api.data;

public class GeolocationVerificationData extends Data {

    private GeolocationVerification data;


    public GeolocationVerification getData() {
        return data;
    }

    public class GeolocationVerification {

        private boolean verified;

        public boolean isVerified() {
            return verified;
        }
    }
}
