/*
 * Maps an account type string to a constant, returning Unknown for null, empty or unmatched
 * values.
 */
package au.com.belverex.type;

import au.com.belverex.utils.ObjectUtil;

public enum UserAccount {
    Admin("admin"),
    Business("business"),
    /**
     * Both spellings are separate constants; getEventType in ItemOriginScope treats them alike.
     */
    Organization("organization"),
    Organisation("organisation"),
    Residential("residential"),

    Unknown(null);

    private final String value;

    UserAccount(String value) {
        this.value = value;
    }

    public static UserAccount getType(String value) {
        UserAccount type = Unknown;

        if (!ObjectUtil.isNullOrEmpty(value)) {
            for (UserAccount item : values()) {
                if (value.equals(item.value)) {
                    type = item;
                    break;
                }
            }
        }
        return type;
    }
}
