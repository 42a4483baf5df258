/*
 * Standalone response envelope with the same message, session id and external block layout as
 * Data, though it does not extend Data. Its external block has no additions and exposes the
 * account config through getConfig instead of getAccountConfig. The raw category maps are parsed
 * on demand into fresh sorted lists, with null returned when a map is missing or empty.
 */
package au.com.belverex.api.data;

import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.data.account.AccountConfig;
import au.com.belverex.api.data.account.AccountExtrasData;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataOAuth {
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
        private LinkedTreeMap categories;
        private LinkedTreeMap eventCategories;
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
                // The cast only fails for a non-string sort, such as a Gson Double; the fallback
                // then stores its text form, so 2 becomes "2.0", while a missing sort is stored as
                // null.
                try {
                    categoryData.setSort((String) itemData.get("sort"));
                } catch (Throwable e) {
                    Object sortField = itemData.get("sort");
                    categoryData.setSort(sortField == null ? "0" : sortField.toString());
                }
                // The empty string means no links and becomes an empty list; other values are cast
                // unchecked, and absent keys leave the lists null.
                categoryData.setChildren("".equals(itemData.get("children")) ? new ArrayList<String>() : (ArrayList<String>) itemData.get("children"));
                categoryData.setParent("".equals(itemData.get("parent")) ? new ArrayList<String>() : (ArrayList<String>) itemData.get("parent"));
                categoryData.setParents("".equals(itemData.get("parents")) ? new ArrayList<String>() : (ArrayList<String>) itemData.get("parents"));
                // Missing types are normalised to the empty string so later equals calls on the
                // type do not meet null.
                categoryData.setType(itemData.get("type") == null ? "" : itemData.get("type").toString());
                cats.add(categoryData);
            }
            // Sorting relies on the ordering CategoryData itself defines; map key order does not
            // decide the final order.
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

        public AccountExtrasData getAccountExtras() {
            return accountExtras;
        }

        public AccountBasicsData getAccount() {
            return account;
        }

        public List<OtherAccounts> getOtherAccounts() {
            return otherAccounts;
        }

        public Integer getInboxCount() {
            return inboxCount;
        }

        public Integer getNotificationsCount() {
            return notificationsCount;
        }

        public ItemCounters getItemCounters() {
            return counters;
        }

        public AccountConfig getConfig() {
            return config;
        }

        /**
         * Boxed counters that stay null when not set; getLeadsForumNewPostsCount reads lfm and
         * getNewNeighboursCount reads ngb.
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
}
