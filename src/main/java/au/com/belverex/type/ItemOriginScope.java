/*
 * Resolves where a feed item came from into one scope constant, using the server's scope string,
 * its type string, the posting account and a group flag. getType is the only public entry: a
 * non-empty scope string is matched against each constant's primary key, and only when it is
 * absent does the type string decide. For the type string, "event" and "group" are handled by
 * rules, and any other type is looked up in the alternative-key arrays. Both lookups scan values()
 * in declaration order, take the first match and fall back to Unknown.
 */
package au.com.belverex.type;

import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.utils.ObjectUtil;

public enum ItemOriginScope {
    Admin("admin", new String[] { "admin", "business-created", "multi-welcome", "group-created" }),
    Advertiser("advertiser", null),
    BusinessToResident("business-to-resident", null),
    Group("group", new String[] { "group" }),
    LeadsForum("leads-forum", null),
    Member("member", new String[] { "event-shared", "post" }),
    Organisation("organisation", new String[] { "organisation" }),
    ResidentToBusiness("resident-to-business", null),
    Unknown(null, null);

    private String key;
    /**
     * Raw type strings that also select this constant; a null array is skipped, so Advertiser and
     * the other null-array constants are reachable only through daoScope.
     */
    private String[] alternativeKeys;

    ItemOriginScope(String key, String[] alternativeKeys) {
        this.key = key;
        this.alternativeKeys = alternativeKeys;
    }

    public String getKey() {
        return key;
    }

    private static ItemOriginScope getTypeFromKey(String key) {
        ItemOriginScope type = Unknown;

        for (ItemOriginScope itemType : values()) {
            // Unknown has a null key and String.equals(null) is false, so Unknown is only ever
            // returned as the default.
            if (key.equals(itemType.key)) {
                type = itemType;
                break;
            }
        }
        return type;
    }

    private static ItemOriginScope getTypeFromAlternativeKey(String alternativeKey) {
        ItemOriginScope type = Unknown;

        for (ItemOriginScope itemType : values()) {
            if (itemType.alternativeKeys != null) {
                for (String altKey : itemType.alternativeKeys) {
                    if (alternativeKey.equals(altKey)) {
                        type = itemType;
                        break;
                    }
                }
                if (type != Unknown) { // short circuit
                    break;
                }
            }
        }
        return type;
    }

    private static ItemOriginScope getEventType(AccountBasicsData adminItem, boolean isGroupPost) {
        ItemOriginScope scope = Unknown;

        // The group flag wins over the account, so a group event is Group even when adminItem is
        // null.
        if (isGroupPost) {
            scope = ItemOriginScope.Group;

        } else {
            if (adminItem != null) {
                UserAccount userType = UserAccount.getType(adminItem.getType());
                // Business and Unknown accounts fall through to default and leave the result
                // Unknown, as does a null adminItem; both organisation spellings give
                // Organisation.
                switch (userType) {
                case Admin:
                    scope = ItemOriginScope.Admin;
                    break;
                case Organisation:
                case Organization:
                    scope = ItemOriginScope.Organisation;
                    break;
                case Residential:
                    scope = ItemOriginScope.Member;
                    break;
                case Unknown:
                default:
                    break;
                }
            }
        }
        return scope;
    }

    private static ItemOriginScope getGroupType(boolean isGroupPost) {
        return isGroupPost ? Group : Admin;
    }

    public static ItemOriginScope getType(String daoScope, String daoType, AccountBasicsData adminItem, boolean isGroupPost) {
        ItemOriginScope scope = Unknown;

        // A non-empty scope string decides alone, even when it matches nothing: scope "foo" with
        // daoType "post" gives Unknown, not Member.
        if (!ObjectUtil.isNullOrEmpty(daoScope)) {
            scope = getTypeFromKey(daoScope);

        } else if (!ObjectUtil.isNullOrEmpty(daoType)) {
            switch (daoType) {
            case "event": scope = getEventType(adminItem, isGroupPost); break;
            // Because "group" is caught here, Group's own "group" alternative key is never
            // consulted; a non-group item of this type becomes Admin.
            case "group": scope = getGroupType(isGroupPost); break;
            // Example: daoType "post" matches Member's array, "group-created" matches Admin's, and
            // "reply" matches nothing and gives Unknown.
            default: scope = getTypeFromAlternativeKey(daoType); break;
            }
        }
        return scope;
    }
}
