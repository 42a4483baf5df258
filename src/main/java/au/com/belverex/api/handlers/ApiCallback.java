/*
 * Receives a handler's result: the body on success, or an HTTP code or -1 plus a message that may
 * be null.
 */
package au.com.belverex.api.handlers;

import au.com.belverex.api.data.Data;

public interface ApiCallback {
    void onSuccess(Data data);

    void onFailure(int status, String message);
}
