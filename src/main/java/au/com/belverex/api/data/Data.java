/*
 * Base response envelope that the response classes in this package extend with a typed data field;
 * it carries a message, a session id and an external block. The external block bundles account
 * context, unread counts, item counters, additions and raw category maps. The category maps arrive
 * untyped as LinkedTreeMap, and parseCategories and parseEventCategories turn their "items"
 * entries into sorted CategoryData and EventCategoryData lists on demand, building a fresh list on
 * each call.
 */
package au.com.belverex.api.data;

import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.data.account.AccountConfig;
import au.com.belverex.api.data.account.AccountExtrasData;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Data {
    private String message;
    private String sessionId;
    private ExternalData external;

    public String getMessage() {
        return message;
    }

    public String getSessionId() {
        return sessionId;
    }

    public ExternalData getExternal() {
        return external;
    }

    public class ExternalData {
        private String version;
        /**
         * Raw map expected to hold an "items" map with one entry per category; it is either
         * returned as is or read through parseCategories.
         */
        private LinkedTreeMap categories;
        private LinkedTreeMap eventCategories;
        private AdditionsData[] additions;
        private AccountExtrasData accountExtras;
        private AccountBasicsData account;
        private List<OtherAccounts> otherAccounts;
        private Integer inboxCount;
        private Integer notificationsCount;
        private ItemCounters counters;
        private AccountConfig config;

        public String getVersion() {
            return version;
        }

        public LinkedTreeMap getCategories() {
            return categories;
        }

        @SuppressWarnings("unchecked")
        public ArrayList<CategoryData> parseCategories() {
            if (categories == null || categories.isEmpty())
                return null;
            ArrayList<CategoryData> cats = new ArrayList<>();
            LinkedTreeMap items = (LinkedTreeMap) categories.get("items");
            LinkedTreeMap itemData;
            CategoryData categoryData;
            for (Object key : items.keySet()) {
                itemData = (LinkedTreeMap) items.get(key);
                categoryData = new CategoryData();
                categoryData.set_id((String)itemData.get("_id"));
                categoryData.setName((String)itemData.get("name"));
                // A non-string sort value makes the cast throw, and the catch stores its toString
                // form instead, while a missing sort passes the cast as null. For example, a
                // number 3 parsed by Gson arrives as the Double 3.0 and is stored as "3.0".
                try {
                    categoryData.setSort((String) itemData.get("sort"));
                } catch (Throwable e) {
                    Object sortField = itemData.get("sort");
                    categoryData.setSort(sortField == null ? "0" : sortField.toString());
                }
                // An empty string stands for no links and becomes an empty list; any other value
                // is cast unchecked to a list of id strings, so a missing key stays null. The same
                // rule applies to parent and parents.
                categoryData.setChildren("".equals(itemData.get("children")) ? new ArrayList<String>() : (ArrayList<String>) itemData.get("children"));
                categoryData.setParent("".equals(itemData.get("parent")) ? new ArrayList<String>() : (ArrayList<String>) itemData.get("parent"));
                categoryData.setParents("".equals(itemData.get("parents")) ? new ArrayList<String>() : (ArrayList<String>) itemData.get("parents"));
                // A missing type becomes the empty string, so categories built here never carry a
                // null type.
                categoryData.setType(itemData.get("type") == null ? "" : itemData.get("type").toString());
                cats.add(categoryData);
            }
            Collections.sort(cats);
            return cats;
        }

        public LinkedTreeMap getEventCategories() {
            return eventCategories;
        }

        @SuppressWarnings("unchecked")
        public ArrayList<EventCategoryData> parseEventCategories() {
            if (eventCategories == null || eventCategories.isEmpty())
                return null;
            ArrayList<EventCategoryData> cats = new ArrayList<>();
            LinkedTreeMap items = (LinkedTreeMap) eventCategories.get("items");
            LinkedTreeMap itemData;
            EventCategoryData categoryData;
            for (Object key : items.keySet()) {
                itemData = (LinkedTreeMap) items.get(key);
                categoryData = new EventCategoryData();
                categoryData.set_id((String)itemData.get("_id"));
                categoryData.setName((String)itemData.get("name"));
                cats.add(categoryData);
            }
            Collections.sort(cats);
            return cats;
        }

        public AdditionsData[] getAdditions() {
            return additions;
        }

        public AccountExtrasData getAccountExtras() {
            return accountExtras;
        }

        public AccountBasicsData getAccount() {
            return account;
        }

        public Integer getInboxCount() {
            return inboxCount;
        }

        public Integer getNotificationsCount() {
            return notificationsCount;
        }

        public List<OtherAccounts> getOtherAccounts() {
            return otherAccounts;
        }

        public ItemCounters getItemCounters() {
            return counters;
        }

        public AccountConfig getAccountConfig() {
            return config;
        }

        /**
         * Both counters are boxed Integers, so either may be null; the getters expose them under
         * descriptive names.
         */
        public class ItemCounters {
            private Integer ngb;
            private Integer lfm;

            public Integer getLeadsForumNewPostsCount() {
                return lfm;
            }

            public Integer getNewNeighboursCount() {
                return ngb;
            }
        }
    }

    /**
     * One entry of the external additions array, holding the account and organisation it concerns,
     * its content, a relative time string and a timestamp.
     */
    public class AdditionsData {
        private String id;
        private String message;
        private AccountBasicsData account;
        private String accountId;
        private AdditionOrganizationData organisation;
        private AvatarData avatar;
        private String content;
        private String timeAgo;
        private String type;
        private TimestampData timestamp;

        public String getId() {
            return id;
        }

        public String getMessage() {
            return message;
        }

        public AccountBasicsData getAccount() {
            return account;
        }

        public String getAccountId() {
            return accountId;
        }

        public AdditionOrganizationData getOrganisation() {
            return organisation;
        }

        public AvatarData getAvatar() {
            return avatar;
        }

        public String getContent() {
            return content;
        }

        public String getTimeAgo() {
            return timeAgo;
        }

        public String getType() {
            return type;
        }

        public TimestampData getTimestamp() {
            return timestamp;
        }

        /**
         * Organisation summary attached to an addition: id, active flag and name.
         */
        public class AdditionOrganizationData {
            private String id;
            private boolean active;
            private String name;

            public String getId() {
                return id;
            }

            public boolean isActive() {
                return active;
            }

            public String getName() {
                return name;
            }
        }
    }
}
