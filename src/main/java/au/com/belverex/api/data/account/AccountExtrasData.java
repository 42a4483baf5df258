/*
 * Holds extra account data: a phone number string and activity details nested through inner
 * classes, reached as getAccountActivity().getVisitedNeighboursPage().getTimestamp(). Each level
 * is a plain field that starts null, so callers must check every step before reading the
 * timestamp.
 */
package au.com.belverex.api.data.account;

import au.com.belverex.api.data.TimestampData;

public class AccountExtrasData {
    private String sensisPhoneNumber;
    private AccountActivityData accountActivity;

    public AccountActivityData getAccountActivity() {
        return accountActivity;
    }

    public String getSensisPhoneNumber() {
        return sensisPhoneNumber;
    }

    public class AccountActivityData {
        private VisitedNeighboursData visitedNeighboursPage;

        public VisitedNeighboursData getVisitedNeighboursPage() {
            return visitedNeighboursPage;
        }

        public class VisitedNeighboursData {
            private TimestampData timestamp;

            public TimestampData getTimestamp() {
                return timestamp;
            }
        }
    }
}
