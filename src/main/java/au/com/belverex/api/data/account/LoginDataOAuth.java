/*
 * The same AccountData wrapper as LoginData, but on the DataOAuth base; ApiCallbackImplOAuth
 * parses error bodies into this type.
 */
package au.com.belverex.api.data.account;

import au.com.belverex.api.data.DataOAuth;

public class LoginDataOAuth extends DataOAuth {
    private AccountData data;

    public AccountData getData() {
        return data;
    }
}
