/*
 * Holds a list of FeedEventItem entries and a next string, both exposed through getters only.
 */
package au.com.belverex.api.data;

import java.util.ArrayList;

public class FeedEventData extends Data {

    public ArrayList<FeedEventItem> getItems() {
        return items;
    }

    private ArrayList<FeedEventItem> items;

    public String getNext() {
        return next;
    }

    private String next;

}
