/*
 * Holds a time in seconds and returns it in milliseconds; for example, sec 1,000 gives 1,000,000.
 */
package au.com.belverex.api.data.account;

public class ResidentSinceDate {
    private long sec;

    public long getTimestamp() {
        return sec * 1000;
    }
}
