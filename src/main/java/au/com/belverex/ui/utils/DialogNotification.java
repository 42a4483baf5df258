package au.com.belverex.ui.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import au.com.belverex.R;
import au.com.belverex.callback.ISimpleTask;
import au.com.belverex.type.TaskNotification;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.IntentUtil;
import au.com.belverex.utils.LinkActionUtil;
import au.com.belverex.utils.ObjectUtil;

/**
 * Class that takes care of displaying notification dialogs inside the application.
 */
public class DialogNotification {
    /**
     * Created lazily on first getInstance call. The class keeps no per-dialog state, so one
     * instance serves every caller.
     */
    private static DialogNotification instance;

    private DialogNotification() {
    }

    /**
     * Gets singleton instance of DialogNotification class.
     *
     * @return DialogNotification instance
     */
    public static DialogNotification getInstance() {
        if (instance == null) {
            instance = new DialogNotification();
        }
        return instance;
    }

    /**
     * Opens dialog with specified message, default title and 'OK' button.
     *
     * @param context context we are currently in.
     * @param message notification message
     */
    public void show(Context context, String message) {
        // A null title leaves the dialog without a title, because the builder only sets a
        // non-empty one.
        show(context, null, message);
    }

    /**
     * Opens dialog with specified title, message and 'OK' button.
     *
     * @param context
     * @param title
     * @param message
     */
    public void show(Context context, String title, String message) {
        // The default button only dismisses. Its label comes from R.string.label_ok.
        show(context, title, message, context.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Opens dialog with specified title, message, text for 'OK' button and listener for this button.
     *
     * @param context
     * @param title
     * @param message
     * @param positiveButtonText
     * @param positiveOnClickListener
     * @see #show(Context, String, String, String, DialogInterface. OnClickListener, String, DialogInterface. OnClickListener)
     */
    public void show(Context context, String title, String message, String positiveButtonText,
                     DialogInterface.OnClickListener positiveOnClickListener) {
        // Passing null for the second button's text and listener leaves it out, because the
        // builder adds a button only when both are present.
        show(context, title, message, positiveButtonText, positiveOnClickListener, null, null);
    }

    /**
     * Opens dialog with specified title, message, text for 'OK' button and listener for this button, default text for 'Cancel' button and listener for this button.
     *
     * @param context
     * @param title
     * @param message
     * @param positiveButtonText
     * @param positiveOnClickListener
     * @param negativeButtonText
     * @param negativeOnClickListener
     */
    public void show(Context context, String title, String message,
                     String positiveButtonText, DialogInterface.OnClickListener positiveOnClickListener,
                     String negativeButtonText, DialogInterface.OnClickListener negativeOnClickListener) {
        AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder(context, title, positiveButtonText,
                positiveOnClickListener, negativeButtonText, negativeOnClickListener, false);
        // A null or empty message leaves the dialog with no message text rather than an empty
        // line.
        if (!ObjectUtil.isNullOrEmpty(message)) {
            alertDialogBuilder.setMessage(message);
        }
        // Builds and displays in one step. Nothing is returned, so the dialog can only be closed
        // from its own listeners.
        alertDialogBuilder.show();
    }

    /**
     * Opens dialog with specified title, array items to display and listener for each item.
     *
     * @param context
     * @param title
     * @param items
     * @param itemsOnClickListener
     * @param negativeButtonText
     * @param negativeOnClickListener
     */
    public void show(Context context, String title, String[] items,
                     DialogInterface.OnClickListener itemsOnClickListener,
                     String negativeButtonText,
                     DialogInterface.OnClickListener negativeOnClickListener) {
        // Only one button is added, from negativeButtonText and negativeOnClickListener. It is
        // left out if either is null or empty.
        AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder(context, title, negativeButtonText,
                negativeOnClickListener, null, null, false);
        // Tapping an item calls itemsOnClickListener with that item's index as the which argument.
        alertDialogBuilder.setItems(items, itemsOnClickListener);
        alertDialogBuilder.show();
    }

    /**
     * Opens dialog with specified title, array items to display, index of checked item and listener for each item.
     *
     * @param context
     * @param title
     * @param items
     * @param itemsOnClickListener
     * @param positiveButtonText
     * @param positiveOnClickListener
     */
    public void show(Context context, String title, String[] items,
                     int checkedItemIndex,
                     DialogInterface.OnClickListener itemsOnClickListener,
                     String positiveButtonText,
                     DialogInterface.OnClickListener positiveOnClickListener) {
        AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder(context, title, positiveButtonText,
                positiveOnClickListener, null, null, false);
        // checkedItemIndex is preselected, and -1 preselects nothing. Tapping an item changes the
        // selection but does not close the dialog.
        alertDialogBuilder.setSingleChoiceItems(items, checkedItemIndex, itemsOnClickListener);
        alertDialogBuilder.show();
    }

    /**
     * Opens custom dialog view.
     *
     * @param context
     * @param title
     * @param view
     * @param positiveButtonText
     * @param positiveOnClickListener
     * @param negativeButtonText
     * @param negativeOnClickListener
     */
    public void show(final Context context, String title, View view,
                     String positiveButtonText,
                     final DialogInterface.OnClickListener positiveOnClickListener,
                     String negativeButtonText, DialogInterface.OnClickListener negativeOnClickListener) {
        AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder(context, title, positiveButtonText,
                positiveOnClickListener, negativeButtonText, negativeOnClickListener, false);
        alertDialogBuilder.setView(view);
        // Built with create() instead of show(), so the show listener can be attached before the
        // dialog appears. Dialog buttons only exist once it has been shown.
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        positiveOnClickListener.onClick(alertDialog, 0);
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * View in web dialog.
     *
     * @param context
     * @param url
     * @param infoText
     */
    public void showInWeb(final Context context, final String url, final String infoText) {
        showInWeb(context, url, infoText, null);
    }

    /**
     * View in web dialog.
     *
     * @param context
     * @param url
     * @param infoText
     * @param simpleTask
     */
    public void showInWeb(final Context context, final String url, final String infoText,
                          final ISimpleTask simpleTask) {
        // infoText is filled into the label_can_only_be_view_on_website format string. The dialog
        // offers a view button and a cancel button.
        show(context, null, String.format(context.getString(R.string.label_can_only_be_view_on_website), infoText),
                context.getString(R.string.label_view), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The dialog is dismissed before the url is handed on. simpleTask is told
                        // Successful as soon as the hand-off is requested.
                        LinkActionUtil.getInstance().nextExternalAppIntent(context, url);
                        simpleCallback(simpleTask, TaskNotification.Successful);
                    }
                }, context.getString(R.string.cancel_large),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        simpleCallback(simpleTask, TaskNotification.Cancelled);
                    }
                });
    }

    /**
     * Shows warning dialog about unverified account with redirect to Account Verification flow.
     *
     * @param context   context we are currently in.
     * @param category  category telling what context we are currently work with.
     * @param screenRes screen we are currently in.
     */
    public void showUnverifiedMessaging(final Context context, final int category, final int screenRes) {
        String title = context.getString(R.string.unverified_alert);
        String body = context.getString(R.string.unverified_message);
        String verify = context.getString(R.string.label_verify_now);
        String cancel = context.getString(R.string.cancel_large);
        show(context, title, body, verify, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passing -1 for either category or screenRes skips analytics. The verification
                // flow opens either way.
                if (category != -1 && screenRes != -1) {
                    sendEvent(context, category, R.string.GA_ACTION_VERIFY_NOW_TAPPED, screenRes);
                }
                IntentUtil.getInstance().accountActivity(context, true);
                dialog.dismiss();
            }
        }, cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Display message to the user telling him that he has unsaved changes and asks whether he want
     * to save if before return to account setting screen.
     *
     * @param context
     * @param saveListener
     * @param discardListener
     */
    public void showSaveChanges(final Context context, DialogInterface.OnClickListener saveListener, DialogInterface.OnClickListener discardListener) {
        show(context, null, context.getString(R.string.label_unsaved_changes_like_to_save),
                context.getString(R.string.label_save), saveListener, context.getString(R.string.label_discard), discardListener);
    }

    /**
     * Callback for user response to specific action.
     *
     * @param simpleTask         interface.
     * @param taskNotification user response.
     */
    private void simpleCallback(ISimpleTask simpleTask, TaskNotification taskNotification) {
        // simpleTask is optional. When it is null, the user's choice is not reported to anyone.
        if (simpleTask != null) {
            simpleTask.onTaskRequestResult(taskNotification);
        }
    }

    /**
     * Builds AlertDialog.Builder to allow further implementation in separate actions.
     *
     * @param context
     * @param title
     * @param positiveButtonText
     * @param positiveOnClickListener
     * @param negativeButtonText
     * @param negativeOnClickListener
     * @param verticalButtons
     * @return building alert dialog
     */
    private AlertDialog.Builder getAlertDialogBuilder(Context context, String title, String positiveButtonText,
                                                      DialogInterface.OnClickListener positiveOnClickListener,
                                                      String negativeButtonText,
                                                      DialogInterface.OnClickListener negativeOnClickListener,
                                                      boolean verticalButtons) {

        // A button whose text is set but whose listener is null is left out entirely, not shown as
        // a plain dismiss button.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setCancelable(verticalButtons);
        if (!ObjectUtil.isNullOrEmpty(title)) {
            alertDialogBuilder.setTitle(title);
        }
        if (!ObjectUtil.isNullOrEmpty(positiveButtonText) && positiveOnClickListener != null) {
            alertDialogBuilder.setNegativeButton(positiveButtonText, positiveOnClickListener);
        }
        if (!ObjectUtil.isNullOrEmpty(negativeButtonText) && negativeOnClickListener != null) {
            alertDialogBuilder.setPositiveButton(negativeButtonText, negativeOnClickListener);
        }
        return alertDialogBuilder;
    }

    /**
     * Sends screen action to Google Analytics.
     *
     * @param context   context we are currently in.
     * @param category  category telling what context we are currently work with.
     * @param action    action performed in category.
     * @param screenRes current screen.
     */
    private void sendEvent(Context context, int category, int action, int screenRes) {
        // The event value is always 0. screenRes is resolved to its string before sending, so it
        // must be a valid string resource id.
        GAManager.getInstance().sendEvent(context, category, action, 0, context.getString(screenRes));
    }

}
