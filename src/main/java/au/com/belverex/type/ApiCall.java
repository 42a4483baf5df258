/*
 * Declares a single constant, RefreshToken, naming one kind of API call.
 */
package au.com.belverex.type;

public enum ApiCall {

    RefreshToken
}
