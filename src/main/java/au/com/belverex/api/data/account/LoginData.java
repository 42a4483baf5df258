/*
 * Wraps the AccountData carried under data in a login response, on the Data base type.
 */
package au.com.belverex.api.data.account;

import au.com.belverex.api.data.Data;

public class LoginData extends Data {

    private AccountData data;

    public AccountData getData() {
        return data;
    }
}
