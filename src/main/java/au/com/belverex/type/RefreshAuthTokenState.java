/*
 * Progress of an auth token refresh: running, failed or succeeded.
 */
package au.com.belverex.type;

public enum RefreshAuthTokenState {
    InProgress,
    Failed,
    Successful
}
