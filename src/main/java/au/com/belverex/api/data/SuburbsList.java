/*
 * Carries one list of suburbs: unlike the region lists, data is a single object whose items are id
 * and name pairs.
 */
package au.com.belverex.api.data;

import java.util.List;

/**
 * Suburbs of a city or state region: {"data": {"items": [{"id", "name"}, ...]}}.
 */
public class SuburbsList extends au.com.belverex.api.data.Data {
    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * Here Data names this nested type; the superclass needs its full name.
     */
    public static class Data {
        private List<Item> items;

        public List<Item> getItems() {
            return items;
        }

        public static class Item {
            private String id;
            private String name;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        }
    }
}
