/*
 * Stores a person's first name, last name and relationship type for an account, and decides
 * whether two such records match.
 */
package au.com.belverex.api.data.account;

import au.com.belverex.utils.ObjectUtil;

public class AccountRelationship {
    private String firstName;

    private String lastName;

    private String type;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getType() {
        return type;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        // Null and empty last names are both stored as null, so a record set with "" and one set
        // with null count as the same in isSame.
        if (ObjectUtil.isNullOrEmpty(lastName)) {
            this.lastName = null;
        } else {
            this.lastName = lastName;
        }
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * True when first names and types are equal by equals; last names match when both are null or
     * when they are equal.
     */
    public boolean isSame(AccountRelationship relationship) {
        return (this.firstName.equals(relationship.firstName) &&
                ((this.lastName == null && relationship.lastName == null) ||
                 (this.lastName != null && this.lastName.equals(relationship.lastName))) &&
                 this.type.equals(relationship.type));
    }
}
