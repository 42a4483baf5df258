/*
 * Lets callers finish a screen or ask whether it is still active.
 */
package au.com.belverex.callback;

public interface IActivity {
    void finish();

    boolean isActive();
}
