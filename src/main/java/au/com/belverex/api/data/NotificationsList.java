/*
 * Read-side model of a page of notifications. NotificationsList holds a session id and one Data;
 * Data holds a list of Item plus a next string; each Item carries a NotificationMeta with nested
 * Account, Group, Event, Organisation and ModerationObject records. Every nested class is a
 * non-static inner class, so each instance is tied to an enclosing instance and cannot be created
 * with new without one. Only setIsRead, setIsFollowing and the cached label in ModerationObject
 * assign fields here; everything else only reads values placed in the objects from outside these
 * methods.
 */
package au.com.belverex.api.data;

import au.com.belverex.utils.CommonUtil;

import java.util.List;

/**
 * The superclass is named in full. Inside the body, the simple name Data means the nested class
 * below, so getData returns NotificationsList.Data rather than the superclass type.
 */
public class NotificationsList extends au.com.belverex.api.data.Data {

    /**
     * Backing value for the overridden getSessionId; no method in this class assigns it.
     */
    private String _sessionId;

    /**
     * Returns the nested page object, or null if nothing was placed in the field.
     */
    public Data getData() {
        return data;
    }

    private Data data;

    /**
     * Overrides the superclass accessor so that it answers from this class's own _sessionId field.
     */
    @Override
    public String getSessionId() {
        return _sessionId;
    }

    /**
     * One page of notifications: the items plus the next string. getItems returns the stored list
     * itself rather than a copy, so changes a caller makes to it show up in this object.
     */
    public class Data {
        /**
         * Returned by getNext exactly as stored, including null; nothing in this class reads or
         * interprets it.
         */
        private String next;

        private List<Item> items;

        public List<Item> getItems() {
            return items;
        }

        public String getNext(){
            return next;
        }

        /**
         * One notification. Its accountId is a separate field from NotificationMeta.accountId and
         * Account.id, and the three are read independently.
         */
        public class Item {
            private String id;
            /**
             * Integer rather than int, so getIsRead returns null when no value was set; setIsRead
             * is the only writer here.
             */
            private Integer isRead;
            private String notificationType;
            private String accountId;
            private TimestampData timestamp;
            private NotificationMeta notificationMeta;
            private Sender sender;

            public String getId() {
                return id;
            }

            public TimestampData getTimestamp() {
                return timestamp;
            }

            public Integer getIsRead() {
                return isRead;
            }

            /**
             * Takes no argument and always stores 1, whatever the current value; nothing in this
             * class sets it back to 0 or null.
             */
            public void setIsRead(){
                this.isRead = 1;
            }

            public String getNotificationType() {
                return notificationType;
            }

            public String getAccountId() {
                return accountId;
            }

            public NotificationMeta getNotificationMeta() {
                return notificationMeta;
            }

            public Sender getSender() {
                return sender;
            }

            /**
             * One class carries fields for posts, replies, thanks, reports, organisations,
             * moderation and follows, so a single notification can leave many of these fields
             * null.
             */
            public class NotificationMeta {

                private Account account;
                private String status;
                private ImageItem avatar;
                private ImageItem accountAvatar;
                private Event event;
                private String businessId;
                private String businessName;
                private String postId;
                private String groupId;
                private String groupName;
                private String postAuthor;
                private String leadAccountId;
                private String leadAccountName;
                private String postCategoryName;
                private String replyId;
                private String replyAuthorName;
                private ImageItem replyAuthorAvatar;
                private String thankerAuthorName;
                private ImageItem thankerAuthorAvatar;
                /**
                 * Boxed Boolean exposed by getNeighbour, so it can be null; isFollowing below is a
                 * primitive and reads false until it is set.
                 */
                private Boolean isNeighbour;
                private Group group;
                private String reportType;
                private String reportId;
                private String reasonLabel;
                private String reportStatus;
                private String hash;
                private ImageItem senderAvatar;
                private String senderName;
                private Organisation organisation;
                private ImageItem organisationLogo;
                private String organisationName;
                private String organisationDescription;
                private String newStatus;
                private String description;
                private String conversationId;
                private ModerationObject moderationObject;
                private String moderationId;
                private String content;
                private ImageItem groupProfilePhoto;
                private String accountName;
                private String accountId;
                /**
                 * Primitive flag and the only field in this class with a setter; it starts as
                 * false.
                 */
                private boolean isFollowing;

                public Group getGroup() { return group; }

                public ImageItem getAccountAvatar(){return accountAvatar;}

                public ImageItem getAvatar() { return avatar; }

                public ImageItem getReplyAuthorAvatar(){return replyAuthorAvatar;}

                public ImageItem getGroupProfilePhoto(){return groupProfilePhoto;}

                public Account getAccount() {
                    return account;
                }

                public Event getEvent() {
                    return event;
                }

                public String getBusinessName() {
                    return businessName;
                }

                public String getDescription() {
                    return description;
                }

                /**
                 * Paired with setIsFollowing, which overwrites the flag in place, so later readers
                 * of the same object see the new value.
                 */
                public boolean isFollowing() {
                    return isFollowing;
                }
                public void setIsFollowing(boolean isF){
                    this.isFollowing = isF;
                }

                public String getBusinessId() {
                    return businessId;
                }

                public String getPostId() {
                    return postId;
                }

                public String getPostAuthor() {
                    return postAuthor;
                }

                public String getGroupId() {
                    return groupId;
                }

                public String getGroupName() {
                    return groupName;
                }

                public String getLeadAccountId() {
                    return leadAccountId;
                }

                public String getLeadAccountName() {
                    return leadAccountName;
                }

                public String getPostCategoryName() {
                    return postCategoryName;
                }

                public String getReplyId() {
                    return replyId;
                }

                public String getReplyAuthorName() {
                    return replyAuthorName;
                }

                public ImageItem getThankerAuthorAvatar() {
                    return thankerAuthorAvatar;
                }

                public String getThankerAuthorName() {
                    return thankerAuthorName;
                }

                public String getReportType() {
                    return reportType;
                }
                public String getReasonLabel() {
                    return reasonLabel;
                }
                public String getReportId() {
                    return reportId;
                }

                public String getReportStatus(){return reportStatus;}

                public String getStatus(){return status;}
                public String getNewStatus(){return newStatus;}

                public String getHash(){ return hash; }

                public ImageItem getSenderAvatar() {
                    return senderAvatar;
                }

                public String getSenderName() {
                    return senderName;
                }

                public Organisation getOrganisation(){ return organisation; }

                public String getContent(){ return content; }

                public ImageItem getOrganisationLogo() {
                    return organisationLogo;
                }

                public String getOrganisationName(){ return organisationName; }

                public String getOrganisationDescription(){ return organisationDescription; }

                public String getConversationId(){ return conversationId; }

                public String getAccountId(){ return accountId; }

                /**
                 * Returns the boxed value unchanged, so a caller that unboxes it to boolean must
                 * handle null.
                 */
                public Boolean getNeighbour() {
                    return isNeighbour;
                }

                public String getAccountName(){
                    return this.accountName;
                }

                public String getModerationId() {
                    return moderationId;
                }

                public ModerationObject getModerationObject() {
                    return moderationObject;
                }

                /**
                 * Account details attached to the notification, including suburb fields and an
                 * ImageItem avatar.
                 */
                public class Account {
                    private String id;
                    private String name;
                    private String message;
                    private String suburbId;
                    private String suburbName;
                    private String formattedAddressShort;
                    private ImageItem avatar;

                    public String getId() {
                        return id;
                    }

                    public String getName() {
                        return name;
                    }

                    public String getMessage() {
                        return message;
                    }

                    public String getSuburbId() {
                        return suburbId;
                    }

                    public String getSuburbName() {
                        return suburbName;
                    }

                    public String getFormattedAddressShort() {
                        return formattedAddressShort;
                    }

                    public ImageItem getAvatar() {
                        return avatar;
                    }
                }

                public class Group {
                    private String id;
                    private String name;
                    private ImageItem avatar;

                    public String getId() {
                        return id;
                    }

                    public String getName() {
                        return name;
                    }

                    public ImageItem getAvatar(){
                        return avatar;
                    }
                }

                /**
                 * Unlike the other avatars in this file, Event.avatar is a plain String rather
                 * than an ImageItem.
                 */
                public class Event {

                    private String id;
                    private String name;
                    private String avatar;

                    public String getId() { return id; }

                    public String getName() { return name; }

                    public String getAvatar() { return avatar; }
                }

                /**
                 * NotificationMeta also holds organisationName and organisationLogo directly;
                 * those fields and this object's name and logo are independent of each other.
                 */
                public class Organisation {

                    private String name;
                    private ImageItem logo;

                    public String getName() { return name; }

                    public ImageItem getLogo() { return logo; }
                }

                public class ModerationObject {

                    private String id;
                    private String name;
                    private String type;
                    private String typeLabel;
                    private String slug;
                    private String blogArticleSlug;
                    private String postId;
                    private String groupId;
                    private String groupName;

                    public String getId() { return id; }
                    public String getName() { return name; }
                    public String getSlug() { return slug; }
                    public String getBlogArticleSlug() { return blogArticleSlug; }
                    public String getPostId(){ return postId; }
                    public String getGroupId(){ return groupId; }
                    public String getGroupName(){ return groupName; }
                    public String getType(){ return type; }
                    /**
                     * Fills typeLabel lazily. When it is null and type is set, the label is looked
                     * up through the CommonUtil singleton and stored in the field, so later calls
                     * return the stored value without a lookup. If type is null, the result is
                     * null. If the lookup returns null, the next call looks it up again. Example:
                     * with type set and typeLabel null, the first call stores and returns the
                     * looked-up label, and the second call returns it directly.
                     */
                    public String getTypeLabel() {
                        if(typeLabel == null && type != null)
                            typeLabel = CommonUtil.getInstance().getModerationTypeLabel(type);

                        return typeLabel;
                    }
                }

                /**
                 * Prints only group through reportType. Fields declared after reportType, such as
                 * hash, senderName, organisation, the moderation fields and isFollowing, do not
                 * appear; neither do status or the image fields other than avatar.
                 */
                @Override
                public String toString() {
                    return "NotificationMeta{" +
                            "group=" + group +
                            ", account=" + account +
                            ", avatar=" + avatar +
                            ", event=" + event +
                            ", businessId='" + businessId + '\'' +
                            ", businessName='" + businessName + '\'' +
                            ", postId='" + postId + '\'' +
                            ", groupId='" + groupId + '\'' +
                            ", groupName='" + groupName + '\'' +
                            ", postAuthor='" + postAuthor + '\'' +
                            ", leadAccountId='" + leadAccountId + '\'' +
                            ", leadAccountName='" + leadAccountName + '\'' +
                            ", postCategoryName='" + postCategoryName + '\'' +
                            ", replyId='" + replyId + '\'' +
                            ", replyAuthorName='" + replyAuthorName + '\'' +
                            ", thankerAuthorName='" + thankerAuthorName + '\'' +
                            ", isNeighbour='" + isNeighbour + '\'' +
                            ", reportType='" + this.reportType + '\'' +
                            '}';
                }
            }
        }
    }
}
