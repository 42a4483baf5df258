/*
 * Carries per-city region lists: one data entry per city id, each holding that city's regions as
 * id and name pairs, readable only through getters.
 */
package au.com.belverex.api.data;

import java.util.List;

/**
 * Regions of each city: {"data": [{"id", "regions": [{"id", "name"}, ...]}, ...]}.
 */
public class CitiesRegionsList extends au.com.belverex.api.data.Data {
    private Data[] data;

    public Data[] getData() {
        return data;
    }

    /**
     * Within this class the name Data refers to this nested type, so the superclass can only be
     * reached by its full name.
     */
    public static class Data {
        private String id;
        private List<Region> regions;

        public String getId() {
            return id;
        }

        public List<Region> getRegions() {
            return regions;
        }

        public static class Region {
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
