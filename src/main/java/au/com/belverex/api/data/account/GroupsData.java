/*
 * Models a page of groups returned for an account. The top-level data holds the item list, a next
 * value and two counts. Each item carries its id, name, type, member count, active flag, profile
 * photo, and the account's join timestamp for that group. AccountHandler.requestAccountGroup hands
 * an instance of this type to its callback, and takes a separate next string to ask for a further
 * page instead of the first one. The nested types expose getters only.
 */
package au.com.belverex.api.data.account;

import au.com.belverex.api.data.AvatarData;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.TimestampData;

import java.util.ArrayList;

public class GroupsData extends Data {

    private GroupsItemsData data;

    public GroupsItemsData getData() {
        return data;
    }

    public class GroupsItemsData {
        private ArrayList<GroupData> items;

        private String next;

        /**
         * accountGroupsCount and commonGroupsCount are plain ints, so an absent value reads as 0.
         */
        private int accountGroupsCount;

        private int commonGroupsCount;

        public ArrayList<GroupData> getItems() {
            return items;
        }

        public String getNext() {
            return next;
        }

        public int getAccountGroupsCount() {
            return accountGroupsCount;
        }

        public int getCommonGroupsCount() {
            return commonGroupsCount;
        }
    }

    public class GroupData {
        private String id;

        private String name;

        private String type;

        private int membersCount;

        private boolean active;

        private AvatarData profilePhoto;

        private GroupAccount account;

        public GroupAccount getAccount() {
            return account;
        }

        public AvatarData getProfilePhoto() {
            return profilePhoto;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public int getMembersCount() {
            return membersCount;
        }

        public boolean isActive() {
            return active;
        }
    }

    public class GroupAccount {
        private TimestampData dateJoinedGroup;

        public TimestampData getDateJoinedGroup() {
            return dateJoinedGroup;
        }
    }
}
