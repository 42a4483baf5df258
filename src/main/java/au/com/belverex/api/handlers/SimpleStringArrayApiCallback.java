/*
 * Callback contract for requests yielding a SimpleStringArray: one result, or an error code and
 * message.
 */
package au.com.belverex.api.handlers;

import au.com.belverex.api.data.SimpleStringArray;

public interface SimpleStringArrayApiCallback {
    void onSuccess(SimpleStringArray simpleStringArray);
    void onFailure(int errorCode, String errorMessage);
}
