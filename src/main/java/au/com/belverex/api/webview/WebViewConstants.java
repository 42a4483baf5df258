/*
 * Holds the path fragments, query-building pieces and format templates that WebViewApi joins to
 * the base web URL, plus the list of link prefixes handled as native screens. Two templates carry
 * a "%1$s" placeholder filled by String.format: the session query in the my-groups URL and the
 * article id in the blog article URL.
 */
package au.com.belverex.api.webview;

import java.util.ArrayList;

public class WebViewConstants {

  static final String HELP_URL = "https://support.example/hc/en-us";
  static final String PROFILE_PREFIX = "/profile/";
  static final String CURRENT_PROFILE_PREFIX = "/account/profile";
  static final String GETTOKWONME_PROFILE_PREFIX = "/account/profile/gettoknowme";
  static final String HOME_PREFIX = "/home";
  static final String NEARBY_PREFIX = "/nearby";
  static final String ALL_GROUPS_PREFIX = "/groups";
  public static final String GROUP_PREFIX = "/group/";
  /**
   * The session query replaces %1$s ahead of the fragment. The plain MY_GROUPS_PREFIX below has no
   * session and is the form used to recognise incoming links.
   */
  static final String MY_GROUPS_SESSION_PREFIX = "/groups%1$s#filter=my";
  static final String MY_GROUPS_PREFIX = "/groups#filter=my";
  static final String CREATE_GROUP_PREFIX = "/group/create";
  public static final String POST = "/post/";
  static final String SEND_MESSAGE_PREFIX = "/conversations/new/";

  static final String ABOUT = "/about";
  static final String MEMBERS = "/members";
  static final String EVENTS = "/events";
  static final String CREATE_EVENT = "/event/create";
  public static final String INBOX = "/inbox";
  static final String LEAD_INVITATION = "/account/lead-invitation";
  static final String MAP_PREFIX = "/map";
  /**
   * The article id replaces %1$s, and the "#comments" fragment stays at the end of the path.
   */
  static final String MEMBER_BLOG_ARTICLE = "/memberblog/article/%1$s#comments";
  static final String HASH_PREFIX = "hash";
  public static final String SESSIONID_PARAM = "sessionId";
  static final String REPORTID_PARAM = "reportId";
  /**
   * Combined with PARAM_VALUE_SEPARATOR as "?" + key + "=" + value to start the query part of a
   * URL.
   */
  static final String PARAM_STARTING_MARK = "?";
  static final String MODERATION_ITEM_PREFIX = "/moderation/item/";
  static final String POST_MODERATION_PREFIX = "/moderation";
  static final String ACCOUNT_SETTINGS_PREFIX = "/account/settings/account";
  static final String SETTINGS_PREFIX = "/account/settings";
  static final String SMS_SETTINGS_PREFIX = "/account/settings/sms";
  static final String LOCAL_SUBURBS_SETTINGS_PREFIX = "/account/settings/local-suburbs";
  static final String NOTIFICATIONS_SETTINGS_PREFIX = "/account/settings/notifications";
  static final String PRIVACY_SETTINGS_PREFIX = "/account/settings/privacy";
  static final String EMAIL_SETTINGS_PREFIX = "/account/settings/email";
  static final String VERIFY_IN_APP_PREFIX = "/verifyinapp";
  static final String PARAM_VALUE_SEPARATOR = "=";

  /**
   * Builds a new list on each call, so a caller can change the returned list without affecting
   * later calls. It holds eight bare path prefixes without any base URL, in the order they are
   * added.
   */
  public static ArrayList<String> getNativeLinks() {
    ArrayList<String> nativeLinks = new ArrayList<>();

    nativeLinks.add(INBOX);
    nativeLinks.add(ALL_GROUPS_PREFIX);
    nativeLinks.add(EVENTS);
    nativeLinks.add(CREATE_GROUP_PREFIX);
    nativeLinks.add(SEND_MESSAGE_PREFIX);
    nativeLinks.add(HOME_PREFIX);
    nativeLinks.add(NEARBY_PREFIX);
    nativeLinks.add(VERIFY_IN_APP_PREFIX);

    return nativeLinks;
  }
}
