/*
 * Holds one batch of business results: the listed items, a total result count, a total business
 * count and the next string sent alongside them.
 */
package au.com.belverex.api.data;

import java.util.ArrayList;

public class BusinessData {
    private int totalResults;
    private int totalBusinesses;
    private String next;
    private ArrayList<BusinessItem> items;

    public ArrayList<BusinessItem> getItems() {
        return items;
    }

    public int getTotalBusinesses() {
        return totalBusinesses;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public String getNext() {
        return next;
    }
}
