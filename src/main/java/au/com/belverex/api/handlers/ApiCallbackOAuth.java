/*
 * OAuth counterpart of ApiCallback; ApiCallbackImplOAuth.callbackFailure calls its onFailure on
 * errors.
 */
package au.com.belverex.api.handlers;

import au.com.belverex.api.data.DataOAuth;

public interface ApiCallbackOAuth {
    void onSuccess(DataOAuth data);

    void onFailure(int status, String message);
}
