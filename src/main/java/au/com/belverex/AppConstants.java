/*
 * Gathers the app's shared constants: notification channel ids, layout ratios, time spans in
 * seconds and in milliseconds, view-type codes, HTTP header names, request-field and extra keys
 * (some of them String.format templates), local broadcast actions, fixed server value strings, a
 * distance format pattern, and activity request and result codes. It holds only static final
 * values and no behaviour, so each one means whatever the reading code does with it. String and
 * primitive constants set from constant expressions are inlined into the classes that use them, so
 * changing a value needs every user recompiled.
 */
package au.com.belverex;

public class AppConstants {

    /**
     * Channel ids are plain strings; the matching channel must be created under exactly this id
     * before a notification can be posted to it.
     */
    public static final String CHANNEL_ID_DOWNLOADS = "channel_id_downloads";
    public static final String CHANNEL_ID_ALERTS = "channel_id_alerts";

    /**
     * Kept as double so that scaling by these factors keeps its fractional precision until the
     * caller rounds.
     */
    public static final double IMAGE_BUSINESS_HEIGHT_RATIO = 0.3868294810292194;
    public static final double VALUE_RATIO_PROFILE_AVATAR = 1.028571;

    /**
     * The limit is 50 characters below the maximum, so the two can mark separate thresholds on the
     * same input.
     */
    public static final int VALUE_MAX_CHARACTER = 300;
    public static final int VALUE_LIMIT_CHARACTER = 250;
    /**
     * 60 * 60 * 1000 = 3,600,000, well within int range.
     */
    public static final int VALUE_HOUR_IN_MILLISECONDS = 60 * 60 * 1000; // 1h = 60min = 3600s --> 1h = 60*60*1000 ms.
    /**
     * 24 * 3,600,000 = 86,400,000 fits in an int, but multiplying it by 25 or more days exceeds
     * 2,147,483,647, so longer spans must be computed in long arithmetic.
     */
    public static final int VALUE_DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000; // 1d = 24h --> 1d = 24 * 60*60*1000 ms.
    /**
     * Unlike the *_IN_MILLISECONDS values, this and the next two constants below are in seconds:
     * 60, 3,600 and 86,400.
     */
    public static final int VALUE_MINUTE = 60; // 1 minute = 60s
    /**
     * 1000 * 60 = 60,000 milliseconds.
     */
    public static final int VALUE_MINUTE_IN_MILLISECONDS = 1000 * VALUE_MINUTE; // 1 minute = 60s
    public static final int VALUE_HOUR = 60 * VALUE_MINUTE; // 1 hour = 60 minute
    public static final int VALUE_DAY = 24 * VALUE_HOUR; // 1 day = 24 hours

    /**
     * Each view type is the previous one plus one, giving the distinct values 0 to 4; a new type
     * appended to the chain keeps them unique.
     */
    public static final int VIEW_TYPE_DEFAULT = 0;
    public static final int VIEW_TYPE_HEADER = VIEW_TYPE_DEFAULT + 1;
    public static final int VIEW_TYPE_LABEL = VIEW_TYPE_HEADER + 1;
    public static final int VIEW_TYPE_WELCOME = VIEW_TYPE_LABEL + 1;
    public static final int VIEW_TYPE_INTEREST = VIEW_TYPE_WELCOME + 1;

    // 1 second = 1000 milliseconds
    public static final int VALUE_SECOND = 1;

    public static final String PACKAGE_NAME_FACEBOOK = "com.facebook.katana";


    /**
     * HTTP header names compare case-insensitively, so the server sees these regardless of
     * capitalisation.
     */
    public static final String HEADER_X_AUTH_ACCOUNT_ID = "X-Auth-AccountId";
    public static final String HEADER_X_AUTH_TOKEN = "X-Auth-Token";


    /**
     * URL_PARAM_NOTIFICATION_ID holds a different string from PARAM_NOTIFICATION_ID further down,
     * so the two cannot be swapped.
     */
    public static final String URL_API_REFRESH_TOKEN = "api-refresh-token";
    public static final String URL_PARAM_NOTIFICATION_ID = "notificationId";

    /**
     * The string values, not the constant names, are the keys actually written and read.
     * PARAM_VERSION and VALUE_VERSION share the value version, and PARAM_CATEGORY and
     * VALUE_CATEGORY share category.
     */
    public static final String PARAM_VERSION = "version";
    public static final String PARAM_CONTEXT = "context";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_CATEGORY = "category";
    public static final String PARAM_CATEGORY_ID = "categoryId";
    /**
     * PARAM_NAME is nameParam while PARAM_SEARCH_NAME is name, so each key reaches a different
     * field.
     */
    public static final String PARAM_NAME = "nameParam";
    public static final String PARAM_SEARCH_NAME = "name";
    public static final String PARAM_DATA = "param_data";
    public static final String PARAM_ITEM_ID = "param_item_id";
    public static final String PARAM_IS_STRATA_GROUP = "isStrataGroup";

    /**
     * Templates filled with String.format using a single integer: String.format(PARAM_ATTACHMENTS,
     * 0) gives attachments[images][0], and an index of 3 in PARAM_REMOVEIMAGES gives
     * removedImages[3].
     */
    public static final String PARAM_ATTACHMENTS = "attachments[images][%d]";
    public static final String PARAM_ADDIMAGES = "addedImages[%d]";
    public static final String PARAM_REMOVEIMAGES = "removedImages[%d]";
    public static final String PARAM_ATTACHMENTS_DATA = "attachmentsDataParam";
    public static final String PARAM_AVATAR = "param_avatar";
    public static final String PARAM_URI = "param_uri";
    public static final String PARAM_CATEGORY_NAME = "param_category_name";
    public static final String PARAM_LOCATION_RANGE = "param_location_range";
    public static final String PARAM_LOCATION_NAME = "param_location_name";
    public static final String PARAM_SUBURB_NAME = "param_suburb_name";
    public static final String PARAM_ITEM_ORDINAL = "param_item_ordinal";
    public static final String PARAM_ITEM_JSON_DATA = "param_item_json_data";
    public static final String PARAM_ITEM_NAME = "param_item_name";
    public static final String PARAM_ITEM_VALUE = "param_item_value";
    public static final String PARAM_ITEM_CATEGORY = "param_item_category";
    public static final String PARAM_ITEM_DESCRIPTION = "param_item_description";

    public static final String PARAM_POST_ID = "paramPostId";
    public static final String PARAM_IMAGE_URL = "imageUrlParam";
    public static final String PARAM_ORIGINAL_IMAGE_URL = "originalImageUrlParam";
    public static final String PARAM_SUBURB_NEARBY_IDS = "suburbNearbyIdsParam";

    public static final String PARAM_CONVERSATION_ID = "conversationIdParam";
    public static final String PARAM_TEXT = "textParam";
    public static final String PARAM_FROM = "fromParam";
    public static final String PARAM_IS_ARCHIVED = "isArchivedParam";

    public static final String PARAM_DOCUMENT_LIST = "documentListParam";
    public static final String PARAM_POST_REPLY_ID = "paramPostReplyId";
    public static final String PARAM_REPLY_USER = "paramReplyUser";
    public static final String PARAM_REPLY_USER_FROM = "paramReplyUserFrom";
    public static final String PARAM_REPLY_USER_THUMBNAIL_URL = "paramReplyUserThumbnail";
    public static final String PARAM_IS_VERIFIED = "isVerified";
    public static final String PARAM_POST_DATA_JSON = "postDataJsonParam";

    public static final String PARAM_LATITUDE = "latitude";
    public static final String PARAM_LONGITUDE = "longitude";
    public static final String PARAM_VERIFY_NOW = "param_verify_now";
    public static final String PARAM_HOME_PHONE = "param_home_phone";
    public static final String PARAM_MOBILE = "mobile";
    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_FLAG_HOME_PHONE = "param_flag_home_phone";
    public static final String PARAM_FLAG_MOBILE = "param_flag_mobile";
    public static final String PARAM_FLAG_EMAIL = "param_flag_email";
    public static final String PARAM_GENDER = "gender";
    public static final String PARAM_AGE = "age";
    /**
     * The key sent is addressPrivacySettings, which differs from the constant name.
     */
    public static final String PARAM_SHOW_MY_ADDRESS_DETAILS = "addressPrivacySettings";
    public static final String PARAM_PETS = "pets";
    /**
     * The %1$d placeholders take the first format argument by position, so
     * String.format(PARAM_PET_TYPE, 2) yields pets[2][type]. The child and relationship templates
     * below work the same way with one index argument.
     */
    public static final String PARAM_PET_TYPE = "pets[%1$d][type]";
    public static final String PARAM_PET_BREED = "pets[%1$d][breed]";
    public static final String PARAM_PET_NAME = "pets[%1$d][name]";
    public static final String PARAM_CHILDREN = "children";
    public static final String PARAM_CHILD_NAME = "children[%1$d][name]";
    public static final String PARAM_CHILD_DATE = "children[%1$d][date]";
    public static final String PARAM_INTERESTS = "interests";
    public static final String PARAM_FAVOURITE_THING = "favouriteThingsToDo";
    public static final String PARAM_RELATIONSHIP = "newRelationships";
    public static final String PARAM_RELATIONSHIP_TYPE = "newRelationships[%1$d][type]";
    public static final String PARAM_RELATIONSHIP_FIRST_NAME = "newRelationships[%1$d][firstName]";
    public static final String PARAM_RELATIONSHIP_LAST_NAME = "newRelationships[%1$d][lastName]";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_FIRST_NAME = "firstName";
    public static final String PARAM_LAST_NAME = "lastName";
    public static final String PARAM_ADDRESS = "address";
    public static final String PARAM_SUBURB_ID = "param_suburb_id";
    public static final String PARAM_ADDRESS_ID = "rightAddressId";
    public static final String PARAM_CLOSE = "close";
    public static final String PARAM_RESIDENT_SINCE = "residentSince";
    public static final String PARAM_NOTIFICATION_ID = "param_notification_id";
    public static final String PARAM_DEEP_LINK_URL = "param_deep_link_url";

    public static final String PARAM_GO_BACK = "param_go_back";
    public static final String PARAM_CATEGORY_RES_ID = "param_category_res_id";
    public static final String PARAM_LOCATION_TYPE_INDEX = "param_location_type_index";
    public static final String PARAM_RECIPIENT_ACCOUNT_ID = "recipientAccountId";
    public static final String PARAM_RECIPIENT_BUSINESS_ID = "recipientBusinessId";
    public static final String PARAM_REPLY_CLICK = "param_reply_click";
    public static final String PARAM_IS_NOTIFICATION = "param_is_notification";
    public static final String PARAM_INTEREST_REQUIRED = "param_interest_required";
    public static final String PARAM_INTEREST_NAME = "param_interest_name";
    public static final String PARAM_INTEREST_ID_LIST = "param_interest_id_list";
    public static final String PARAM_SCREEN_NAME = "param_screen_name";

    public static final String PARAM_LOCATION_TYPE_NAME = "param_location_type_name";
    public static final String PARAM_ITEM_KEY = "param_item_key";
    public static final String PARAM_ITEM_TYPE = "param_item_type";
    public static final String PARAM_ITEM_INSERT_VALUE = "param_item_insert_value";
    public static final String PARAM_SORT_BY_INDEX = "param_sort_by_index";
    public static final String PARAM_SORT_BY_NAME = "param_sort_by_name";
    public static final String PARAM_SORT_BY_KEY = "param_sort_by_key";
    public static final String PARAM_SUB_CATEGORY_ID = "param_sub_category_id";
    public static final String PARAM_WRITE_POST_SOURCE = "param_write_post_source";
    /**
     * PARAM_RECIPIENTS takes one integer index, so index 1 gives recipients[suburbs][1], alongside
     * the fixed recipients[leadsForum] key.
     */
    public static final String PARAM_RECIPIENTS_LEADS_FORUM = "recipients[leadsForum]";
    public static final String PARAM_RECIPIENTS = "recipients[suburbs][%d]";
    public static final String PARAM_ITEM_RESOURCE_ID = "param_item_resource_id";
    public static final String PARAM_MONTH = "param_month";
    public static final String PARAM_SELECT_OPTION = "param_select_option";
    public static final String PARAM_SELECT_OPTION_LIST = "param_select_option_list";
    public static final String PARAM_SELECT_ID_LIST = "param_select_id_list";
    public static final String PARAM_SELECT_GROUP_ID = "param_select_group_id";
    public static final String PARAM_POST_TYPE = "postType";
    public static final String PARAM_INTENT_TYPE = "param_intent_type";
    public static final String PARAM_REFRESH_FLAG = "param_refresh_flag";
    public static final String PARAM_SAVE_FLAG = "param_save_flag";
    public static final String PARAM_IGNORE = "param_ignore";
    public static final String PARAM_ITEM_START_TIMESTAMP = "param_item_start_timestamp";
    public static final String PARAM_ITEM_END_TIMESTAMP = "param_item_end_timestamp";
    public static final String PARAM_IS = "param_is";
    public static final String PARAM_INVALID_NOTIFICATION = "param_invalid_notification";
    public static final String PARAM_GO_BACK_DATA = "param_go_back_data";
    public static final String PARAM_ACTION_RES_ID = "param_action_res_id";
    public static final String PARAM_ACTION_DATA = "param_action_data";
    public static final String PARAM_EVENT_ID = "param_event_id";
    public static final String PARAM_EVENT_SLUG_KEY = "param_event_slug_key";
    public static final String PARAM_SEARCH_BY = "param_search_by";
    public static final String PARAM_SEARCH_BY_VALUE = "param_search_by_value";
    public static final String PARAM_ACTIVE_FEED_TYPE = "activeFeedType";
    public static final String PARAM_POSITION = "param_position";
    public static final String PARAM_LINK_ACTION_ORDINAL = "param_link_action_ordinal";
    public static final String PARAM_ITEM_FLAG = "param_item_flag";
    public static final String PARAM_ACCOUNT_RELATIONSHIP_LIST = "param_account_relationship_list";
    public static final String PARAM_ACCOUNT_RELATIONSHIPS = "param_account_relationships";
    public static final String PARAM_ACCOUNT_CHILD_LIST = "param_account_child_list";
    public static final String PARAM_ACCOUNT_CHILDREN = "param_account_children";
    public static final String PARAM_ACCOUNT_PET_LIST = "param_account_pet_list";
    public static final String PARAM_ACCOUNT_PETS = "param_account_pets";
    public static final String PARAM_AGE_GROUP = "age-group";
    public static final String PARAM_ACCOUNT_TYPES = "account-types";
    /**
     * Takes a string rather than a number: formatting with email gives privacy[email].
     */
    public static final String PARAM_OBJECT_PRIVACY = "privacy[%1$s]";
    public static final String PARAM_ANALYTICS_LABEL_RESOURCE_ID = "param_analytics_label_resource_id";
    public static final String PARAM_SUBURB_TYPE = "param_suburb_type";
    public static final String PARAM_SUBURB_ID_LIST = "param_suburb_id_list";
    public static final String PARAM_REGION_TYPE = "param_region_type";
    public static final String PARAM_REGION_ID = "param_region_id";
    public static final String PARAM_REGION_NAME = "param_region_name";
    public static final String PARAM_SUBURB_NEAR_BY = "param_suburb_near_by";
    /**
     * PARAM_ID carries conversationId, whereas PARAM_CONVERSATION_ID carries conversationIdParam;
     * each reaches a separate key.
     */
    public static final String PARAM_ID = "conversationId";
    public static final String PARAM_GROUP = "groupId";
    public static final String PARAM_SUBJECT = "subject";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_LEADS_FORUM_ID = "leadsForumIdParam";
    public static final String PARAM_TIME_AGO = "param_time_ago";
    public static final String PARAM_SUBURB_LEADS_ONLY = "param_suburb_leads_only";
    public static final String PARAM_POST_ORIGIN_SCOPE = "postOriginScope";
    public static final String PARAM_FOLLOWING = "param_following";
    public static final String PARAM_ITEM_OFFSET = "param_item_offset";


    /**
     * Broadcast action strings; a sender and a receiver only match when both use the identical
     * string.
     */
    public static final String LOCAL_BROADCAST_LOGGED_OUT = "local_broadcast_logged_out";
    public static final String LOCAL_BROADCAST_ACCOUNT_DATA = "local_broadcast_account_data";
    public static final String LOCAL_BROADCAST_NOTIFICATION_COUNTER = "local_broadcast_notification_counter";
    public static final String LOCAL_BROADCAST_SERVICE_NOT_AVAILABLE = "local_broadcast_service_not_available";

    /**
     * An int, so it can be compared numerically against a stored version.
     */
    public static final int VALUE_WHATS_NEW_CURRENT_VERSION = 5;
    /**
     * Held as a seven-digit string, not a number, so a caller must parse it before any numeric
     * comparison.
     */
    public static final String VERSION_DEFAULT_VALUE = "9999999";

    /**
     * Ids stored as strings, so callers must compare them with equals rather than ==.
     */
    public static final String VALUE_ID_ALL_LEADS = "0";
    public static final String VALUE_ID_LOCAL_LEADS = "1";

    public static final String VALUE_KEPT = "kept";
    public static final String VALUE_REMOVED = "removed";
    public static final String VALUE_CATEGORY = "category";
    public static final String VALUE_DISTANCE = "distance";
    public static final String VALUE_WHEN = "when";
    public static final String VALUE_SORT = "sort";
    public static final String VALUE_NEAR_BY_SUBURBS = "nearbySuburbs";
    public static final String VALUE_ONLY_SUBURB_LEADS = "onlySuburbLeads";
    public static final String VALUE_SUB_CATEGORY = "subcategory";
    public static final String VALUE_CITY_REGION_ID = "cityRegionId";
    public static final String VALUE_STATE_REGION_ID = "stateRegionId";
    public static final String VALUE_CITY_ID = "cityId";
    public static final String VALUE_STATE_ID = "stateId";
    public static final String VALUE_SUBURB_ID = "suburbId";
    public static final String VALUE_VERSION = "version";
    public static final String VALUE_ACCOUNT = "account";
    public static final String VALUE_ALL_SUBURBS = "all-suburbs";
    public static final String VALUE_ALL = "all";

    public static final String VALUE_BLOG_COMMENT = "blog-comment";
    public static final String VALUE_LABEL_BLOG_COMMENT = "blog comment";

    public static final String VALUE_NEW = "new";
    public static final String VALUE_REPLY = "reply";
    /**
     * The flags are the strings 1 and 0, not booleans or ints.
     */
    public static final String VALUE_SHOW_DETAILS = "1";
    public static final String VALUE_HIDE_DETAILS = "0";
    public static final String VALUE_START = "start";
    public static final String VALUE_ORGANISATION = "organisation";
    public static final String VALUE_BUSINESS = "business";
    public static final String VALUE_MEMBER = "member";
    /**
     * Codes are strings: male is 1, female is 0, and not specified is 10. Because they are
     * strings, 10 does not follow 0 and 1 as a range.
     */
    public static final String VALUE_MALE_SEX = "1";
    public static final String VALUE_FEMALE_SEX = "0";
    public static final String VALUE_NOT_SPECIFIED_SEX = "10";
    public static final String VALUE_ADDITIONAL_PASSWORD = "additionalPassword";
    public static final String VALUE_MOBILE_PHONE_NUMBER = "mobilePhoneNumber";
    public static final String VALUE_MOBILE_SHARING = "mobileSharing";
    public static final String VALUE_FIXED_PHONE_NUMBER = "fixedPhoneNumber";
    public static final String VALUE_HOME_PHONE_SHARING = "homePhoneSharing";
    public static final String VALUE_PUBLIC_EMAIL = "publicEmail";
    /**
     * Header name used as a key for the request user agent.
     */
    public static final String VALUE_USER_AGENT = "User-Agent";
    public static final String VALUE_LOCATION_TYPE = "locationType";
    public static final String VALUE_SUBURBS = "suburbs";

    public static final String VALUE_POST = "post";
    public static final String VALUE_POLL = "poll";
    public static final String VALUE_EVENT = "event";
    public static final String VALUE_BUSINESS_REVIEW = "business-review";
    public static final String VALUE_REVIEW = "review";
    public static final String VALUE_ADMIN = "admin";
    public static final String VALUE_GROUP = "group";
    public static final String VALUE_ACCOUNT_SEEN_OUT_OF_LOCAL_SUBURB = "account-seen-out-of-local-suburb";
    public static final String VALUE_ACCOUNT_SEEN_FROM_SAME_SUBURB = "account-seen-from-same-suburb";

    // Google Analytics key for the user id.
    public static final String GA_KEY_USER_ID = "&uid";

    /**
     * DecimalFormat pattern with grouping, at most one fraction digit and the quoted literal km.
     * With the default HALF_EVEN rounding and an English locale, 1234.56 formats as 1,234.6km.
     */
    public static final String FORMAT_DISTANCE_KM = "###,###,###.#'km'";

    /**
     * A single plus sign.
     */
    public static final String VALUE_WILDCARD_MUST_HAVE_ONE = "+";

    /**
     * A number of 10 characters that starts with the 2-character prefix leaves 8 characters after
     * it.
     */
    public static final int VALUE_PHONE_NUMBER_LENGTH = 10;
    public static final String VALUE_PHONE_NUMBER_PREFIX = "04";

    /**
     * Both base strings end in a slash, so a path segment can be appended directly.
     */
    public static final String JOIN_SMS_URL = "https://app.example/join/androidsms/";
    public static final String JOIN_WEB_URL = "https://app.example/join/androidemail/";

    /**
     * Source tags with underscore-separated lower-case values, distinct from the hyphenated server
     * values above.
     */
    public static final String SOURCE_FEED_POST = "feed_post";
    public static final String SOURCE_GROUP_POST = "group_post";
    public static final String SOURCE_LEADS_FORUM_POST = "leads_forum_post";

    /**
     * Result codes run consecutively from 5000 to 5009, apart from the 1000 to 1023 request-code
     * range below, so a result code never equals a request code.
     */
    public static final int RESULT_CLOSE = 5000;
    public static final int RESULT_CODE_ABOUT = 5001;
    public static final int RESULT_CODE_INTEREST = 5002;
    public static final int RESULT_CODE_CONTACT = 5003;
    public static final int RESULT_CODE_HOUSEHOLD = 5004;
    public static final int RESULT_CODE_NAME = 5005;
    public static final int RESULT_CODE_RESIDENCE_SINCE = 5006;
    public static final int RESULT_CODE_LOCATION_RANGE = 5007;
    public static final int RESULT_CODE_SUBURB = 5008;
    public static final int RESULT_CODE_SEARCH = 5009;
    /**
     * Request codes are consecutive from 1000; a new one should take the next unused number, 1024,
     * to stay distinct.
     */
    public static final int REQUEST_CODE_REPORT = 1000;
    public static final int REQUEST_CODE_EDIT = 1001;
    public static final int REQUEST_CODE_TO = 1002;
    public static final int REQUEST_CODE_CATEGORY = 1003;
    public static final int REQUEST_CODE_LOCATION = 1004;
    public static final int REQUEST_CODE_CATEGORIES = 1005;
    public static final int REQUEST_CODE_TIME = 1006;
    public static final int REQUEST_CODE_FILTER = 1007;
    public static final int REQUEST_CODE_PERMISSIONS = 1008;
    public static final int REQUEST_CODE_RESET_PASSWORD = 1009;
    public static final int REQUEST_CODE_LOCATION_TYPE = 1010;
    public static final int REQUEST_CODE_SORT_BY = 1011;
    public static final int REQUEST_TAKE_PHOTO = 1012;
    public static final int REQUEST_PICK_IMAGE = 1013;
    public static final int REQUEST_CODE_FEED = 1014;
    public static final int REQUEST_CODE = 1015;
    public static final int REQUEST_CODE_DETAIL = 1016;
    public static final int REQUEST_CODE_LIVES_WITH = 1017;
    public static final int REQUEST_CODE_CHILD = 1018;
    public static final int REQUEST_CODE_PET = 1019;
    public static final int REQUEST_CODE_VERIFY_ADDRESS = 1020;
    public static final int REQUEST_CODE_VERIFY_CALL = 1021;
    public static final int REQUEST_CODE_SEND_LETTER = 1022;
    public static final int REQUEST_CODE_POST = 1023;
    /**
     * A string key, placed after the numeric codes but unrelated to them.
     */
    public static final String PARAM_INDEX = "param_index";
}
