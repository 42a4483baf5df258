/*
 * Holds one reply as read-only data: its message text, the account summary attached to it and its
 * TimestampData.
 */
package au.com.belverex.api.data;

import au.com.belverex.api.data.account.AccountBasicsData;

public class ReplyData {
    private AccountBasicsData account;
    private String message;
    private TimestampData timestamp;

    public String getMessage() {
        return message;
    }

    public AccountBasicsData getAccount() {
        return account;
    }

    public TimestampData getTimestamp() {
        return timestamp;
    }
}
