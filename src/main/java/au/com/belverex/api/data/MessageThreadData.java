/*
 * Holds one conversation's messages as a list under data. Each MessageData has sender and
 * recipient accounts, text, timestamp, attachments and two flags, noBlock and noReply, all exposed
 * through getters only.
 */
package au.com.belverex.api.data;

import au.com.belverex.api.data.account.AccountBasicsData;

import java.util.ArrayList;

public class MessageThreadData extends Data {

    private ArrayList<MessageData> data;

    public ArrayList<MessageData> getData() {
        return data;
    }

    public class MessageData {

        private String conversationId;

        public AccountBasicsData getSender() {
            return sender;
        }

        public AccountBasicsData getRecipient() {
            return recipient;
        }

        private AccountBasicsData sender;

        private AccountBasicsData recipient;

        private String message;
        private TimestampData timestamp;
        private Attachments attachments;
        /**
         * Primitive flags, so both read false when absent from the JSON.
         */
        private boolean noBlock;
        private boolean noReply;

        public String getMessage() {
            return message;
        }

        public TimestampData getTimestamp() {
            return timestamp;
        }

        public Attachments getAttachments() {
            return attachments;
        }

        public boolean isNoBlock() {
            return noBlock;
        }

        public boolean isNoReply() {
            return noReply;
        }

    }

}
