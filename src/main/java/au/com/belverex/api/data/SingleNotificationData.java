/*
 * Wraps one notification: its data holds a timestamp and notification meta typed as
 * NotificationsList.Data.Item.NotificationMeta.
 */
package au.com.belverex.api.data;

/**
 * The superclass is fully qualified because the nested class Data below shadows the package's Data
 * inside this file.
 */
public class SingleNotificationData extends au.com.belverex.api.data.Data {
    private Data data;

    public Data getData() {
        return data;
    }

    public class Data {
        private TimestampData timestamp;
        private NotificationsList.Data.Item.NotificationMeta notificationMeta;

        public TimestampData getTimestamp() {
            return timestamp;
        }

        public NotificationsList.Data.Item.NotificationMeta getNotificationMeta() {
            return notificationMeta;
        }
    }
}
