/*
 * Holds a single device token string read from a response.
 */
package au.com.belverex.api.data;

public class DeviceToken {
    private String token;

    public String getToken() {
        return token;
    }
}
