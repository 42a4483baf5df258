/*
 * Maps raw notification type strings to constants, grouped by topic such as alerts, group
 * membership, posts and moderation, events, groups, businesses, leads and unanswered posts.
 * getType is the only lookup: a linear scan over values() in declaration order that returns the
 * first constant whose key equals the string, or Unknown.
 */
package au.com.belverex.type;

public enum NotificationType {
    UrgentAlertCreated("urgent-alert-created"),

    GroupDeleted("group-deleted"),
    GroupMemberDeletedByAdmin("group-member-deleted-by-admin"),
    GroupMemberLeavesAdminRole("group-member-leaves-admin-role"),
    GroupMemberLeaves("group-member-leaves"),

    EntityModeratedForGroupMember("entity-moderated-for-group-member"),
    GroupMemberDeleted("group-member-deleted"),

    ReplyCreatedOnUserPost("reply-created-on-user-post"),
    ThankOnReplyCreated("thank-on-reply-created"),
    ThankOnPostCreated("thank-on-post-created"),
    ReplyCreatedOnPostUserReplied("reply-created-on-post-user-replied"),
    PostCreated("post-created"),
    GroupPostCreated("group-post-created"),
    OrganisationPostCreated("organisation-post-created"),
    EntityReportedForAuthor("entity-reported-for-author"),
    EntityReportedForGroupAdmin("entity-reported-for-group-admin"),
    EntityModeratedForAuthor("entity-moderated-for-author"),
    EntityModeratedForReporter("entity-moderated-for-reporter"),
    EntityModeratedForEscalator("entity-moderated-for-escalator"),
    EntityReportedForModerator("entity-reported-for-moderator"),

    GroupEventInvitation("group-event-invitation"),
    GroupEventCreated("group-event-created"),
    PrivateEventInvitation("private-event-invitation"),
    PublicEventInvitation("public-event-invitation"),
    /**
     * The numeric suffixes are part of the key strings and are matched exactly, like every other
     * key.
     */
    UpcomingSavedEvent1("upcoming-saved-event-1"),
    UpcomingSavedEvent24("upcoming-saved-event-24"),

    GroupCreated("group-created"),
    GroupMemberRejected("group-member-rejected"),
    GroupMemberAccepted("group-member-accepted"),
    GroupInvitation("group-invitation"),
    GroupMemberPromotedAdminRole("group-member-promoted-admin-role"),
    GroupMemberRequested("group-member-requested"),

    BusinessApproved("business-approved"),
    OrganisationCreated("organisation-created"),

    InvitationAccepted("invitation-accepted"),
    LeadCreatedByAdminToNeighbours("lead-created-by-admin-to-neighbours"),
    GroupMemberCreated("group-member-created"),
    AccountWelcomed("account-welcomed"),
    PrivateMessageCreated("private-message-created"),
    LeadCreatedByAdminToLead("lead-created-by-admin-to-lead"),
    LeadInvitationSent("lead-invitation-sent"),

    PostQuestionNoReply("post-question-no-reply"),
    PostNoReply("post-no-reply"),

    /**
     * Unknown's null key can never equal a string, so Unknown is returned only when nothing
     * matches.
     */
    Unknown(null);

    /**
     * Exact string each constant is matched on; every key is distinct, so scan order never changes
     * the result.
     */
    private String key;

    NotificationType(String key) {
        this.key = key;
    }

    public static NotificationType getType(String daoType) {
        NotificationType type = Unknown;

        for (NotificationType itemType : values()) {
            // daoType is dereferenced without a check, so callers must pass a non-null string;
            // matching is case-sensitive, so "Post-Created" gives Unknown.
            if (daoType.equals(itemType.key)) {
                type = itemType;
                break;
            }
        }
        return type;
    }

}
