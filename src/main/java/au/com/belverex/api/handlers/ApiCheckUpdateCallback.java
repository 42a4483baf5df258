/*
 * CheckUpdateHandler.verify tells it whether the server demands a forced update; it gets false on
 * any failure.
 */
package au.com.belverex.api.handlers;

public interface ApiCheckUpdateCallback {
    void onNotify(boolean forceUpdate);
}
