/*
 * Defines the side-menu entries, each with a display label, an integer type code and an optional
 * left icon, and maps other app values onto them. Entries with a badge override getBadgeNumber to
 * read a count from Preferences, and all others return 0. The static lookups translate a label, an
 * integer code, a TagItem or a LinkAction into an entry. All but the LinkAction lookup fall back
 * to NEARBY_FEED when nothing matches, while the LinkAction lookup returns null.
 */
package au.com.belverex.ui;

import android.content.Context;

import au.com.belverex.R;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.LinkAction;
import au.com.belverex.type.TagItem;

public enum SideMenuItemsEnum
{
    /**
     * The second argument is the code returned by getType(). Here 1 marks most rows, 2 the
     * separators, and 0 LOCAL_FEED and INBOX_DETAILS, while PROFILE, INVITE and APP_VERSION use 4,
     * 3 and 5.
     */
    PROFILE         ("Profile", 4),
    INVITE          ("Invite", 3),

    NEARBY_FEED("Suburb hub", 1, R.drawable.selector_icon_local_feed),
    INBOX("Messages", 1, R.drawable.selector_icon_inbox)
    {
        @Override
        public int getBadgeNumber(Context context){return Preferences.getInboxCount(context);}
    },
    NEIGHBOURS("Neighbours", 1, R.drawable.selector_icon_neighbours)
    {
        @Override
        public int getBadgeNumber(Context context){return Preferences.getNewNeighboursCount(context);}
    },
    GROUPS("Groups", 1, R.drawable.selector_icon_groups),
    EVENTS("Events", 1, R.drawable.selector_icon_events),
    BUSINESSES("Businesses", 1, R.drawable.selector_icon_business),
    LEADS_FORUM("Leads forum", 1, R.drawable.selector_icon_leads)
    {
        @Override
        public int getBadgeNumber(Context context){return Preferences.getLeadsForumNewPostsCount(context);}
    },
    NOTIFICATIONS("Notifications", 1, R.drawable.selector_icon_notifications)
    {
        @Override
        public int getBadgeNumber(Context context){return Preferences.getNotificationCounter(context);}
    },
    MAPS("Map", 1, R.drawable.selector_icon_map_navigator),

    SEPARATOR1("", 2),

    MY_POSTS("My posts", 1),
    MY_FAVOURITES("My favourites", 1),
    MY_GROUPS("My groups", 1),
    MY_EVENTS("My events", 1),

    SEPARATOR2("", 2),

    HELP("Help", 1),
    SETTINGS("Settings", 1),
    LOGOUT("Log out", 1),

    SEPARATOR3("", 2),

    /**
     * Built with a null label but overrides getText, so getText and getByText see the fixed
     * version string instead of null.
     */
    APP_VERSION(null, 5)
    {
        @Override
        public String getText(){return "3.11.14";}
    },

    LOCAL_FEED("Suburb feed", 0),
    INBOX_DETAILS("Inbox Details", 0);

    private final String    text;
    private final int       type;
    /**
     * Holds -1 when the entry was created through the two-argument constructor, that is, without
     * an icon.
     */
    private final int       leftDrawableId;

    SideMenuItemsEnum(String text, int type)
    {
        // -1 marks an entry with no left icon.
        this(text, type, -1);
    }

    SideMenuItemsEnum(String text, int type, int drawableId)
    {
        this.text               = text;
        this.type               = type;
        this.leftDrawableId     = drawableId;
    }

    public String getText(){return text;}
    public int getType(){return type;}
    public int getLeftDrawableId(){return leftDrawableId;}
    /**
     * Default badge count; only INBOX, NEIGHBOURS, LEADS_FORUM and NOTIFICATIONS override this to
     * read a stored count.
     */
    public int getBadgeNumber(Context context){return 0;}

    public static SideMenuItemsEnum getByText(String text)
    {
        SideMenuItemsEnum selectedSideMenuItemsEnum = SideMenuItemsEnum.NEARBY_FEED;
        if(text != null)
        {
            // Scans every entry without breaking, so the last match wins: getByText("") returns
            // SEPARATOR3, not SEPARATOR1. Null text or no match keeps NEARBY_FEED.
            for(SideMenuItemsEnum it :SideMenuItemsEnum.values())
            {
                // Compares against getText() rather than the field, so the string returned by
                // APP_VERSION's override is what gets matched.
                if(text.equals(it.getText()))
                {
                    selectedSideMenuItemsEnum = it;
                }
            }
        }
        return selectedSideMenuItemsEnum;
    }

    /**
     * Maps an external integer code, not an entry's own type field, onto an entry. For example, 7
     * gives MY_GROUPS, while 5 or any unlisted code takes the default branch and yields
     * NEARBY_FEED.
     */
    public static SideMenuItemsEnum getType(int type){
        SideMenuItemsEnum selectedSideMenuItemsEnum = SideMenuItemsEnum.NEARBY_FEED;
        switch ( type )
        {
            // Placed directly above case 1, so unknown codes fall through into the NEARBY_FEED
            // branch.
            default:
            case  1: // Feed
                selectedSideMenuItemsEnum = SideMenuItemsEnum.NEARBY_FEED;
                break;
            case  2: // MyPosts
                selectedSideMenuItemsEnum = SideMenuItemsEnum.MY_POSTS;
                break;
            case  7: // MyGroups
                selectedSideMenuItemsEnum = SideMenuItemsEnum.MY_GROUPS;
                break;
            case  0: // Feed
                selectedSideMenuItemsEnum = SideMenuItemsEnum.LOCAL_FEED;
                break;
            case  3: // FavPosts
                selectedSideMenuItemsEnum = SideMenuItemsEnum.MY_FAVOURITES;
                break;
            case  4: // LeadsForum
                selectedSideMenuItemsEnum = SideMenuItemsEnum.LEADS_FORUM;
                break;
            case  6: // Groups
                selectedSideMenuItemsEnum = SideMenuItemsEnum.GROUPS;
                break;
        }
        return selectedSideMenuItemsEnum;
    }

    public static SideMenuItemsEnum getType(TagItem ti){
        SideMenuItemsEnum selected;
        // A null TagItem throws NullPointerException here, because switching on an enum
        // dereferences it.
        switch ( ti )
        {
            // TagItem values not listed below map to NEARBY_FEED.
            default:
                selected = SideMenuItemsEnum.NEARBY_FEED;
                break;
            case Notifications:
                selected = SideMenuItemsEnum.NOTIFICATIONS;
                break;
            case Settings:
                selected = SideMenuItemsEnum.SETTINGS;
                break;
            case Help:
                selected = SideMenuItemsEnum.HELP;
                break;
            case Group:
                selected = SideMenuItemsEnum.GROUPS;
                break;
            case Maps:
                selected = SideMenuItemsEnum.MAPS;
                break;
        }
        return selected;
    }

    /**
     * Unlike the other lookups, returns null for any LinkAction not listed, so callers have to
     * handle a null result.
     */
    public static SideMenuItemsEnum getType(LinkAction linkAction){
        SideMenuItemsEnum selected;
        switch ( linkAction )
        {
            case Home:

                // Home maps to LOCAL_FEED, not to the NEARBY_FEED entry that Feed and NearBy use.
                selected = SideMenuItemsEnum.LOCAL_FEED;
                break;
            case Feed:
            case NearBy:
                selected = SideMenuItemsEnum.NEARBY_FEED;
                break;
            // Every account-settings action collapses onto the single SETTINGS entry.
            case AccountSettingsSMS:
            case AccountSettings:
            case AccountSettingsAccount:
            case AccountSettingsLocalSuburbs:
            case AccountSettingsNotifications:
            case AccountSettingsEmail:
            case AccountSettingsPrivacy:
                selected = SideMenuItemsEnum.SETTINGS;
                break;
            case Group:
            case Groups:
            case GroupMembers:
            case GroupAbout:
            case GroupCreate:
                selected = SideMenuItemsEnum.GROUPS;
                break;
            case GroupsMy:
                selected = SideMenuItemsEnum.MY_GROUPS;
                break;
            case Profile:
            case AccountProfileGetToKnowMe:
            case AccountProfile:
                selected = SideMenuItemsEnum.PROFILE;
                break;
            case MyPostsFavourite:
                selected = SideMenuItemsEnum.MY_FAVOURITES;
                break;
            case MyPosts:
                selected = SideMenuItemsEnum.MY_POSTS;
                break;
            case LeadsForumAllLeads:
                selected = SideMenuItemsEnum.LEADS_FORUM;
                break;
            default:
                selected = null;
                break;
        }
        return selected;
    }
}
