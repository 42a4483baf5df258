/*
 * Names the keys used for stored preferences, such as session and account data, counters, tokens
 * and permission-request markers. Each constant can also build a per-account key that is numbered
 * by an index.
 */
package au.com.belverex.storage;

public enum  PreferenceNameEnum {
    SESSION_ID,
    USER_ACCOUNT,
    USER_ACCOUNT_EXTRAS,
    USER_ACCOUNT_AVATAR_KEY,
    USER_ACCOUNT_AVATAR_URL,
    USER_OTHER_ACCOUNT_LIST,
    CATEGORIES,
    EVENT_CATEGORIES,
    USER_ACTIVE_FEED_ID,
    USER_ACTIVE_FEED_TYPE,

    ACCOUNT_VERSION,
    INBOX_COUNT,
    NOTIFICATIONS_COUNT,
    LEADS_FORUM_NEW_POSTS_COUNT,
    NEW_NEIGHBOURS_COUNT,
    VERSION,
    HIDDEN_POST_ID,
    ACCESS_TOKEN,
    SERIES_TOKEN,
    LOGIN_TOKEN,
    USER_ID,
    INTRO_SHOW,
    WHATS_NEW_VERSION,
    LOGGED_IN_EMAIL,
    NEW_GCM_TOKEN,

    LAST_ACTIVITY_TIMESTAMP,

    PERMISSION_REQUESTED_BEFORE_CAMERA,
    PERMISSION_REQUESTED_BEFORE_CONTACTS,
    PERMISSION_REQUESTED_BEFORE_LOCATION,
    PERMISSION_REQUESTED_BEFORE_STORAGE,

    AUTH_TOKEN_VALID,
    SUBURB_COLLECTION_IDS,
    HINT_AUTO_SAVED_EVENT,
    ACCOUNT_CONFIG,
    ;

    /**
     * The positional format places the constant name first, then the number, then the account id.
     * For example, USER_ACCOUNT with "abc" and 2 gives "USER_ACCOUNT_2_abc", and a null accountId
     * gives a key ending in "null".
     */
    public String getItemKey(String accountId, int number) {
        return String.format("%1$s_%3$s_%2$s", this, accountId, number);
    }
}
