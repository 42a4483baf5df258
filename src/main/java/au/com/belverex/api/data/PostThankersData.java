/*
 * Wraps a reply whose data field holds an inner object with an array of account summaries, reached
 * as getData().getItems(); setItems is the only method here that fills that array.
 */
package au.com.belverex.api.data;

import au.com.belverex.api.data.account.AccountBasicsData;

public class PostThankersData extends Data {
    private PostThankersAccountsData data;

    public PostThankersAccountsData getData() {
        return data;
    }

    public class PostThankersAccountsData {
        private AccountBasicsData[] items;

        public AccountBasicsData[] getItems() {
            return items;
        }

        public void setItems(AccountBasicsData[] items) {
            this.items = items;
        }
    }
}
