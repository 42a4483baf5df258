/*
 * Envelope for a feed page: data holds a list of PostData items and a next string, both read-only
 * through getters.
 */
package au.com.belverex.api.data;

import java.util.ArrayList;

public class GetFeedData extends Data {

    private FeedData data;

    public FeedData getData() {
        return data;
    }
    public class FeedData {
        public ArrayList<PostData> getItems() {
            return items;
        }



        private ArrayList<PostData> items;

        public String getNext() {
            return next;
        }

        private String next;
    }
}
