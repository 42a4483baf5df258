/*
 * Holds a list of property items together with the total number of sales results reported
 * alongside them.
 */
package au.com.belverex.api.data;

import java.util.ArrayList;

public class DomainPropertyData {
    private ArrayList<PropertyData> items;
    private int totalNumberOfSalesResults;

    public ArrayList<PropertyData> getItems() {
        return items;
    }

    public int getTotalNumberOfSalesResults() {
        return totalNumberOfSalesResults;
    }
}
