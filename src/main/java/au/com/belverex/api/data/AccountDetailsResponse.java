/*
 * Response wrapper adding an account-details payload to the fields inherited from Data.
 */
package au.com.belverex.api.data;

import au.com.belverex.api.data.account.AccountDetails;

public class AccountDetailsResponse extends Data {
    private AccountDetails data;

    public AccountDetails getData() {
        return data;
    }
}
