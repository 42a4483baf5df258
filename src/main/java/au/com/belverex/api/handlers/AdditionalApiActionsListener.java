/*
 * Called by ApiCallbackImpl after ExtraDataHandler.saveData has handled a successful response
 * body.
 */
package au.com.belverex.api.handlers;

public interface AdditionalApiActionsListener {
    void onActionsFinished();
}
