/*
 * Holds the possible message recipients under data and can flatten them into an array of names;
 * setData replaces the wrapped object directly.
 */
package au.com.belverex.api.data;

public class GetPossibleMessageRecipientsData extends Data {

    private RecipientsData data;

    public RecipientsData getData() {
        return data;
    }

    public class RecipientsData {
        public RecipientItemData[] getItems() {
            return items;
        }

        private RecipientItemData[] items;
    }

    /**
     * One name per item in the same order, e.g. three recipients give a three-element array; data
     * and its items must be set before calling.
     */
    public String[] getItemNames() {
        String[] result = new String[data.getItems().length];
        for (int i = 0; i < data.items.length; i++) {
            result[i] = data.items[i].getName();
        }
        return result;
    }

    public void setData(RecipientsData data) {
        this.data = data;
    }
}
