/*
 * Builds the web addresses the app opens in a web view, and maps incoming links back to a screen
 * type. Each WebViewType constant except HELP appends its path from WebViewConstants to the base
 * web URL given by AppConfigManager, and most then add "?sessionId=" with the id held in
 * Preferences. getTypeByNativeLink works the other way, testing a link against those URLs and
 * prefixes in a fixed order, and extractNativeLinkParams splits out the path segments after a
 * prefix.
 */
package au.com.belverex.api.webview;

import android.content.Context;

import au.com.belverex.AppConfigManager;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.LinkAction;
import au.com.belverex.ui.SideMenuItemsEnum;
import au.com.belverex.utils.ObjectUtil;

import static au.com.belverex.api.webview.WebViewConstants.*;

public class WebViewApi {

  /**
   * Always starts with "?", so it suits only the first query parameter of a URL; for key sessionId
   * and value abc it returns "?sessionId=abc". The value is joined as given, without URL encoding.
   */
  private static String addFirstParam(String key, String value) {
    return PARAM_STARTING_MARK + key + PARAM_VALUE_SEPARATOR + value;
  }

  public static WebViewType getTypeByNativeLink(Context context, String nativeLink) {
    WebViewType type = null;

    if (nativeLink != null) {
      String url = nativeLink.replace("www.", "");

      if (url.contains(WebViewType.HOME.getUrl(context, null))) {
        type = WebViewType.HOME;
      } else if (url.contains(WebViewType.NEARBY.getUrl(context, null))) {
        type = WebViewType.NEARBY;
      } else if (url.contains(WebViewType.VERIFY_IN_APP.getUrl(context, null))) {
        type = WebViewType.VERIFY_IN_APP;
      } else if (url.contains(MY_GROUPS_PREFIX)) {
        type = WebViewType.MY_GROUPS;
      } else if (url.contains(ALL_GROUPS_PREFIX)) {
        type = WebViewType.ALL_GROUPS;
      } else if (url.contains(CREATE_GROUP_PREFIX)) {
        type = WebViewType.CREATE_GROUP;
      } else if (url.contains(WebViewType.SEND_PRIVATE_MESSAGE.getUrl(context, null))) {
        type = WebViewType.SEND_PRIVATE_MESSAGE;
      } else if (url.contains(GROUP_PREFIX)) {
        type = WebViewType.VIEW_GROUP;
      } else if (url.contains(WebViewType.INBOX.getUrl(context, null))) {
        type = WebViewType.INBOX;
      } else if (url.contains(WebViewType.EVENTS.getUrl(context, null))) {
        type = WebViewType.EVENTS;
      } else if (url.contains(WebViewType.POST.getUrl(context, null))) {
        type = WebViewType.POST;
      } else if (url.contains(WebViewType.PROFILE.getUrl(context, null))) {
        type = WebViewType.PROFILE;
      } else if (url.contains(WebViewType.MY_PROFILE.getUrl(context, null))) {
        type = WebViewType.MY_PROFILE;
      }
    }

    return type;
  }

  public static String[] extractNativeLinkParams(String nativeLink, String startFrom) {
    nativeLink = nativeLink.replace("www.", "");
    String str = nativeLink.substring(nativeLink.indexOf(startFrom) +
        startFrom.length());
    String[] parts = str.split("/");

    return parts;
  }

  /**
   * Returns the side-menu label for the group screens and for notification settings, and an empty
   * string for every other type. webViewType must not be null, since switching on a null enum
   * throws NullPointerException.
   */
  public static String getTitle(WebViewType webViewType) {
    String title = "";

    switch (webViewType) {
      case ALL_GROUPS:
      case MY_GROUPS:
      case CREATE_GROUP:
        title = SideMenuItemsEnum.GROUPS.getText();
        break;
      case NOTIFICATIONS_SETTINGS:
        title = SideMenuItemsEnum.SETTINGS.getText();
        break;
    }

    return title;
  }

  /**
   * What params means depends on the constant (group id, report id, post id, blog item id or
   * invitation hash), and many constants ignore it. Declaration order matters because getType(int)
   * looks constants up by ordinal, so adding or moving one changes which id maps to which type.
   */
  public enum WebViewType {
    ALL_GROUPS {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += ALL_GROUPS_PREFIX;
        url += addFirstParam(SESSIONID_PARAM, Preferences.getSessionId(context));
        return url;
      }
    },
    MY_GROUPS {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        String sessionIdParam = addFirstParam(SESSIONID_PARAM, Preferences.getSessionId(context));
        url = String.format(url + MY_GROUPS_SESSION_PREFIX, sessionIdParam);
        return url;
      }
    },
    HELP {
      @Override
      public String getUrl(Context context, String id) {
        // Returns a fixed address and ignores both context and id, so it does not depend on the
        // configured base web URL.
        return HELP_URL;
      }
    },
    CREATE_GROUP {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += CREATE_GROUP_PREFIX;
        url += addFirstParam(SESSIONID_PARAM, Preferences.getSessionId(context));
        return url;
      }
    },
    VIEW_GROUP {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += GROUP_PREFIX;
        // params is the group id, placed straight after "/group/", so id 42 gives
        // ".../group/42?sessionId=abc".
        url += params;
        url += addFirstParam(SESSIONID_PARAM, Preferences.getSessionId(context));
        return url;
      }
    },
    VIEW_GROUP_ABOUT {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += GROUP_PREFIX;
        url += params;
        // The suffix sits between the group id and the query, as in
        // ".../group/42/about?sessionId=abc".
        url += ABOUT;
        url += addFirstParam(SESSIONID_PARAM, Preferences.getSessionId(context));
        return url;
      }
    },
    VIEW_GROUP_MEMBERS {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += GROUP_PREFIX;
        url += params;
        url += MEMBERS;
        url += addFirstParam(SESSIONID_PARAM, Preferences.getSessionId(context));
        return url;
      }
    },
    PROFILE {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        // Ignores params and adds no session id, so the result is fixed; getTypeByNativeLink
        // compares links against this exact form.
        url += PROFILE_PREFIX;
        return url;
      }
    },
    MY_PROFILE {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += CURRENT_PROFILE_PREFIX;
        return url;
      }
    },
    GET_TO_KNOW_ME_PROFILE {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += GETTOKWONME_PROFILE_PREFIX;
        url += addFirstParam(SESSIONID_PARAM, Preferences.getSessionId(context));
        return url;
      }
    },
    LEAD_INVITATION {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += WebViewConstants.LEAD_INVITATION;
        // Builds the query by hand as "?hash=" plus params and sends no session id; params "xyz"
        // gives ".../account/lead-invitation?hash=xyz".
        url += PARAM_STARTING_MARK + HASH_PREFIX + PARAM_VALUE_SEPARATOR + params;
        return url;
      }
    },
    MAP {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += MAP_PREFIX;
        url += addFirstParam(SESSIONID_PARAM, Preferences.getSessionId(context));
        return url;
      }
    },
    SETTINGS {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += SETTINGS_PREFIX;
        url += addFirstParam(SESSIONID_PARAM, Preferences.getSessionId(context));
        return url;
      }
    },
    LOCAL_SUBURBS_SETTINGS {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += LOCAL_SUBURBS_SETTINGS_PREFIX;
        url += addFirstParam(SESSIONID_PARAM, Preferences.getSessionId(context));
        return url;
      }
    },
    ACCOUNT_SETTINGS {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += ACCOUNT_SETTINGS_PREFIX;
        url += addFirstParam(SESSIONID_PARAM, Preferences.getSessionId(context));
        return url;
      }
    },
    PRIVACY_SETTINGS {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += PRIVACY_SETTINGS_PREFIX;
        url += addFirstParam(SESSIONID_PARAM, Preferences.getSessionId(context));
        return url;
      }
    },
    EMAIL_SETTINGS {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += EMAIL_SETTINGS_PREFIX;
        url += addFirstParam(SESSIONID_PARAM, Preferences.getSessionId(context));
        return url;
      }
    },
    SMS_SETTINGS {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += SMS_SETTINGS_PREFIX;
        url += addFirstParam(SESSIONID_PARAM, Preferences.getSessionId(context));
        return url;
      }
    },
    NOTIFICATIONS_SETTINGS {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += NOTIFICATIONS_SETTINGS_PREFIX;
        url += addFirstParam(SESSIONID_PARAM, Preferences.getSessionId(context));
        return url;
      }
    },
    SEND_PRIVATE_MESSAGE {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += SEND_MESSAGE_PREFIX;
        return url;
      }
    },
    HOME {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += HOME_PREFIX;
        return url;
      }
    },
    NEARBY {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += NEARBY_PREFIX;
        return url;
      }
    },
    VERIFY_IN_APP {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += VERIFY_IN_APP_PREFIX;
        return url;
      }
    },
    POST_MODERATION {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += POST_MODERATION_PREFIX;
        // The report id starts the query with "?", and the session id follows it after "&".
        url += addFirstParam(REPORTID_PARAM, params);
        // For report id 7 and session abc the tail is "/moderation?reportId=7&sessionId=abc".
        url += "&" + SESSIONID_PARAM + PARAM_VALUE_SEPARATOR + Preferences.getSessionId(context);
        return url;
      }
    },
    MODERATION_ITEM {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += MODERATION_ITEM_PREFIX;
        // params is the item id, placed between "/moderation/item/" and the session query.
        url += params;
        url += addFirstParam(SESSIONID_PARAM, Preferences.getSessionId(context));
        return url;
      }
    },
    INBOX {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += WebViewConstants.INBOX;
        return url;
      }
    },
    EVENTS {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += WebViewConstants.EVENTS;
        return url;
      }
    },
    POST {
      @Override
      public String getUrl(Context context, String postId) {
        String url;
        // Without an id the bare "/post/" URL is returned with no session parameter, the form
        // getTypeByNativeLink compares links against; with id 55 the result is
        // ".../post/55?sessionId=abc".
        if (ObjectUtil.isNullOrEmpty(postId)) {
          url = AppConfigManager.getInstance().getWebUrl(context);
          url += WebViewConstants.POST;
        } else {
          url = AppConfigManager.getInstance().getWebUrl(context);
          url += WebViewConstants.POST;
          url += postId;
          url += addFirstParam(SESSIONID_PARAM, Preferences.getSessionId(context));
        }
        return url;
      }
    },
    MEMBER_BLOG_ARTICLE {
      @Override
      public String getUrl(Context context, String blogItemId) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        // The id fills "%1$s" and the session query is appended after the whole path, so id 9 with
        // session abc gives ".../memberblog/article/9#comments?sessionId=abc".
        url += String.format(WebViewConstants.MEMBER_BLOG_ARTICLE, blogItemId);
        url += addFirstParam(SESSIONID_PARAM, Preferences.getSessionId(context));
        return url;
      }
    },
    CREATE_EVENT {
      @Override
      public String getUrl(Context context, String params) {
        String url = AppConfigManager.getInstance().getWebUrl(context);
        url += WebViewConstants.CREATE_EVENT;
        return url;
      }
    };

    /**
     * Implemented by every constant. Where params is used it is joined into the URL without
     * encoding, so it must already be text that is valid in a URL.
     */
    public abstract String getUrl(Context context, String params);

    // Looks the type up by its ordinal.
    public static WebViewType getType(int id) {
      WebViewType[] values = values();
      // With 30 constants, 0 gives ALL_GROUPS, 29 gives CREATE_EVENT and 30 or more gives null. A
      // negative id is not checked and throws ArrayIndexOutOfBoundsException.
      return id < values.length ? values[id] : null;
    }

    /**
     * Maps group and account-settings link actions to their screens, with AccountSettings and
     * AccountSettingsAccount both giving ACCOUNT_SETTINGS. A null action or any other action falls
     * through to the supplied default, which may itself be null.
     */
    public static WebViewType getType(LinkAction linkAction, WebViewType value) {
      if (linkAction != null) {
        switch (linkAction) {
          case Group:
            return WebViewType.VIEW_GROUP;
          case GroupCreate:
            return WebViewType.CREATE_GROUP;
          case GroupAbout:
            return WebViewType.VIEW_GROUP_ABOUT;
          case GroupMembers:
            return WebViewType.VIEW_GROUP_MEMBERS;
          case AccountSettings:
          case AccountSettingsAccount:
            return WebViewType.ACCOUNT_SETTINGS;
          case AccountSettingsSMS:
            return WebViewType.SMS_SETTINGS;
          case AccountSettingsEmail:
            return WebViewType.EMAIL_SETTINGS;
          case AccountSettingsPrivacy:
            return WebViewType.PRIVACY_SETTINGS;
          case AccountSettingsNotifications:
            return WebViewType.NOTIFICATIONS_SETTINGS;
          case AccountSettingsLocalSuburbs:
            return WebViewType.LOCAL_SUBURBS_SETTINGS;
        }
      }

      return value;
    }
  }

}
