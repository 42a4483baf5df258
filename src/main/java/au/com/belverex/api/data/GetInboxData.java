/*
 * Models an inbox response: data wraps an array of conversation entries plus count and next.
 * InboxData can split that array into archived and unarchived lists, and each InboxItemData
 * carries subject, participant, last activity time and read flag. read is the only field with a
 * setter, so it alone can change after parsing.
 */
package au.com.belverex.api.data;

import au.com.belverex.api.data.account.AccountBasicsData;

import java.util.ArrayList;

public class GetInboxData extends Data {

    private InboxData data;

    public InboxData getData() {
        return data;
    }
    public class InboxData {
        public InboxItemData[] getItems() {
            return items;
        }
        /**
         * Builds a new list on each call, keeping array order; e.g. items [a archived, b not, c
         * not] give [b, c] here and [a] from getArchivedItems.
         */
        public ArrayList<InboxItemData> getUnarchivedItems() {
            ArrayList<InboxItemData> result = new ArrayList<InboxItemData>();
            for (InboxItemData item : items) {
                if (! item.isArchived()) {
                    result.add(item);
                }
            }
            return result;
        }

        public ArrayList<InboxItemData> getArchivedItems() {
            ArrayList<InboxItemData> result = new ArrayList<InboxItemData>();
            for (InboxItemData item : items) {
                if (item.isArchived()) {
                    result.add(item);
                }
            }
            return result;
        }


        /**
         * Raw array returned as is by getItems; the two filters above read it without changing it.
         */
        private InboxItemData[] items;

        public int getCount() {
            return count;
        }

        private int count;

        public String getNext() {
            return next;
        }

        private String next;
    }

    public class InboxItemData {
        private String id;
        private boolean archived;
        private boolean read;
        private String subject;
        private AccountBasicsData participant;
        private TimestampData dateOfLastActivity;

        public AccountBasicsData getParticipant() {
            return participant;
        }

        public String getSubject() {
            return subject;
        }

        public TimestampData getDateOfLastActivity() {
            return dateOfLastActivity;
        }

        public boolean isRead() {
            return read;
        }

        /**
         * Changes only this object's flag; nothing in this class sends the change anywhere.
         */
        public void setRead(boolean read) {
            this.read = read;
        }

        public boolean isArchived() {
            return archived;
        }

        public String getId() {
            return id;
        }
    }
}
