/*
 * Records one attendee's account id and attendance status; the status is kept as a raw string and
 * mapped to AttendStatus only when getStatusEnum is called. The class is Serializable, so
 * instances can be passed in serialized form.
 */
package au.com.belverex.api.data;

import java.io.Serializable;

public class EventAttendeesData implements Serializable {
    private String accountId;
    private String status;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getStatus() {
        return status;
    }

    public AttendStatus getStatusEnum() {
        return AttendStatus.getStatus(status);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public enum AttendStatus {
        GOING("going"),
        CANCEL_ATTENDANCE("cancelled"),
        MAYBE("maybe");

        private final String key;

        AttendStatus(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * Case-sensitive match against each key; an unknown or null status gives null, so
         * getStatusEnum callers must handle null. For example, "going" gives GOING but "Going"
         * gives null.
         */
        public static AttendStatus getStatus(String keyStatus) {
            for (AttendStatus status : AttendStatus.values()) {
                if (status.getKey().equals(keyStatus)) {
                    return status;
                }
            }
            return null;
        }
    }
}
