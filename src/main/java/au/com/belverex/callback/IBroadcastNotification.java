/*
 * Callback receiving only the action string of a delivered broadcast.
 */
package au.com.belverex.callback;

public interface IBroadcastNotification {
    void onReceive(String action);
}
