/*
 * Sort orders for a neighbour list, each with a string key that getKey returns and getType reads
 * back.
 */
package au.com.belverex.type;

import au.com.belverex.utils.ObjectUtil;

public enum NeighbourSortBy {
    ClosestNeighbour("closest"),
    FirstName("firstName"),
    LastName("lastName"),
    MatchingInterests("matchingInterests"),
    Newest("newest");

    private String key;

    NeighbourSortBy(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public static NeighbourSortBy getType(String key) {
        // Null, empty or unmatched keys leave Newest, so the result is never null; "closest" gives
        // ClosestNeighbour.
        NeighbourSortBy sortBy = Newest;

        if (!ObjectUtil.isNullOrEmpty(key))  {
            for (NeighbourSortBy type : values()) {
                if (key.equals(type.key)) {
                    sortBy = type;
                    break;
                }
            }
        }
        return sortBy;
    }
}
