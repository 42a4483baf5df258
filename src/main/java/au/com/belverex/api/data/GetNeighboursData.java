/*
 * Envelope for a page of neighbours: data holds AccountBasicsData items, a next string and a
 * NeighbourCounters object with totals.
 */
package au.com.belverex.api.data;

import au.com.belverex.api.data.account.AccountBasicsData;

import java.util.ArrayList;

public class GetNeighboursData extends Data {
    private NeighboursData data;

    public NeighboursData getData() {
        return data;
    }


    public class NeighboursData {
        public ArrayList<AccountBasicsData> getItems() {
            return items;
        }

        private ArrayList<AccountBasicsData> items;
        /**
         * Totals are stored apart from items, and nothing here ties them to the size of the list.
         */
        private NeighbourCounters counters;

        public NeighbourCounters getCounters() {
            return counters;
        }

        public String getNext() {
            return next;
        }

        private String next;
    }
}
