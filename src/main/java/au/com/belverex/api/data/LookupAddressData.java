/*
 * Holds address lookup results and converts between them and display strings. Both methods build
 * the same "Line1, Line2" text, so a string from getAddressesForDisplay can be mapped back to its
 * AddressData with findByDisplayText.
 */
package au.com.belverex.api.data;

import java.util.ArrayList;

public class LookupAddressData extends Data {

    private AddressData[] data;

    /**
     * One string per entry, in the same order as data.
     */
    public ArrayList<String> getAddressesForDisplay() {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            result.add(data[i].getLine1() + ", " + data[i].getLine2());
        }
        return result;
    }
    
    /**
     * Returns the first address whose built text equals the input, so duplicate texts resolve to
     * the earliest entry; null input or no match returns null. E.g. Line1 "1 Main St" and Line2
     * "Unit 2" match "1 Main St, Unit 2".
     */
    public AddressData findByDisplayText(String displayText) {
        if (displayText == null) {
            return null;
        }
        for (int i = 0; i < data.length; i++) {
            if ((data[i].getLine1() + ", " + data[i].getLine2()).equals(displayText)) {
                return data[i];
            }
        }
        return null;
    }


    public class AddressData {
        public String getRowID() {
            return RowID;
        }

        public String getLine1() {
            return Line1;
        }

        public String getLine2() {
            return Line2;
        }

        public String getSuburb() {
            return Suburb;
        }

        private String RowID;
        private String Line1;
        private String Line2;
        private String Suburb;

    }
}
