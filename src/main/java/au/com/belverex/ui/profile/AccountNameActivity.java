/*
 * Edits the member's first and last name and returns the saved values to the caller. The activity
 * reads the original names from intent extras and fills two fields. Any edit re-enables Save only
 * while the content differs from the originals. Save checks that both fields are non-empty, asks
 * for the password in a dialog, and sends the names and password through
 * AccountHandler.updateProfile. On success it sets a result and finishes. Back with unsaved
 * changes offers to save first, and back is ignored while a request runs.
 */
package au.com.belverex.ui.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.handlers.AccountHandler;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.ui.GABaseFragmentActivity;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.utils.CompatUtil;
import au.com.belverex.utils.ObjectUtil;

import java.util.HashMap;
import java.util.Map;

public class AccountNameActivity extends GABaseFragmentActivity {

    private View actionBarIconLinearLayout;
    private View actionBarIconImageView;
    private TextView actionBarItemTextView;

    private View taskProgressBar;
    private View contentScrollView;

    private TextInputEditText firstNameEditText;
    private TextInputEditText lastNameEditText;

    private TextView errorFirstNameTextView;
    private TextView errorLastNameTextView;

    private View firstNameLineView;
    private View lastNameLineView;

    /**
     * Original names from the intent, used as the baseline for change detection and the request
     * body; null when the extras are missing.
     */
    private String firstName;
    private String lastName;

    /**
     * False from showTaskProgress until showContent, so onBackPressed ignores back while a request
     * is in flight.
     */
    private boolean allow = true;
    /**
     * Set by updateActionItemState; decides whether back asks to save or just finishes.
     */
    private boolean dataChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_name);

        // intentData must run before initialise, which writes these names into the fields.
        intentData();
        initialiseActionBar();
        initialise();
    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed is not called; the activity finishes itself directly, or after the
        // save prompt.
        if (allow) {
            if (dataChanged)
                showSaveData();
            else
                finish();
        }
    }

    private void intentData() {

        Intent intent = getIntent();

        if (intent != null) {

            Bundle extras = intent.getExtras();

            if (extras != null) {

                firstName = extras.getString("firstName");
                lastName = extras.getString("lastName");
            }
        }
    }

    private void initialiseActionBar() {

        View actionBarView = findViewById(R.id.layout_action_bar);

        actionBarIconLinearLayout = actionBarView.findViewById(R.id.linearLayout_action_bar_icon);
        actionBarIconImageView = actionBarView.findViewById(R.id.imageView_action_bar_icon);
        actionBarItemTextView = actionBarView.findViewById(R.id.textView_action_bar_item);

        setupNaboActionBar(actionBarView,
                R.drawable.selector_icon_arrow_back,
                R.string.name,
                R.string.label_save,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveData();
                    }
                });

        // Save starts disabled and is enabled only when an edit differs from the originals.
        actionBarItemTextView.setEnabled(false);
    }

    private void initialise() {

        final View firstNameClearImageView = findViewById(R.id.imageView_first_name_clear);
        final View lastNameClearImageView = findViewById(R.id.imageView_last_name_clear);

        taskProgressBar = findViewById(R.id.progressBar_task);
        contentScrollView = findViewById(R.id.scrollView_content);

        firstNameEditText = findViewById(R.id.editText_first_name);
        lastNameEditText = findViewById(R.id.editText_last_name);

        errorFirstNameTextView = findViewById(R.id.textView_error_first_name);
        errorLastNameTextView = findViewById(R.id.textView_error_last_name);

        firstNameLineView = findViewById(R.id.view_line_first_name);
        lastNameLineView = findViewById(R.id.view_line_last_name);

        // The fields are filled before the watcher is attached, so this initial text does not mark
        // the data as changed.
        firstNameEditText.setText(firstName);
        lastNameEditText.setText(lastName);

        // One watcher is shared by both fields, so a change in either recomputes the combined
        // changed state.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                updateActionItemState();
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        initialiseListener(firstNameEditText, firstNameClearImageView, textWatcher);
        initialiseListener(lastNameEditText, lastNameClearImageView, textWatcher);
    }

    private void initialiseListener(final EditText editText, final View clearImageView, TextWatcher textWatcher) {

        editText.addTextChangedListener(textWatcher);

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // INVISIBLE rather than GONE keeps the clear icon's space, so the field does not
                // shift when focus moves.
                int visibility = hasFocus
                        ? View.VISIBLE
                        : View.INVISIBLE;

                clearImageView.setVisibility(visibility);
            }
        });

        clearImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clearing through setText fires the watcher, so Save state updates as it would
                // for typing.
                editText.setText(null);
            }
        });
    }

    private void updateActionItemState() {

        // Save is enabled when either field differs from its original value, as
        // ObjectUtil.hasContentChanged judges it.
        dataChanged = ObjectUtil.hasContentChanged(firstNameEditText, firstName) || ObjectUtil.hasContentChanged(lastNameEditText, lastName);

        actionBarItemTextView.setEnabled(dataChanged);
    }

    private void showError(TextView errorTextView, View lineView, int stringId) {

        errorTextView.setText(stringId);
        errorTextView.setVisibility(View.VISIBLE);

        setLineColor(lineView, R.color.red);
    }

    /**
     * The line colour is reset only when an error was showing, so calls on a field without an
     * error do nothing.
     */
    private void hideError(TextView errorTextView, View lineView) {

        if (errorTextView.getVisibility() == View.VISIBLE) {

            errorTextView.setVisibility(View.GONE);
            setLineColor(lineView, R.color.line_grey);
        }
    }

    private void setLineColor(View lineView, int colorId) {

        Resources resources = getResources();

        lineView.setBackgroundColor(CompatUtil.getInstance().getColor(resources, colorId));
    }

    /**
     * Both fields are checked without stopping at the first failure, so both errors can show at
     * once.
     */
    private boolean isValid() {

        String strFName = firstNameEditText.getText().toString();
        String strLName = lastNameEditText.getText().toString();

        boolean isValid = true;

        if (ObjectUtil.isNullOrEmpty(strFName)) {

            isValid = false;

            showError(errorFirstNameTextView, firstNameLineView, R.string.label_first_name_is_required);
        } else hideError(errorFirstNameTextView, firstNameLineView);

        if (ObjectUtil.isNullOrEmpty(strLName)) {

            isValid = false;

            showError(errorLastNameTextView, lastNameLineView, R.string.label_last_name_is_required);
        } else hideError(errorLastNameTextView ,lastNameLineView);

        return isValid;
    }

    /**
     * Blocks back and Save and swaps the form for the progress bar while the update request runs.
     */
    private void showTaskProgress() {

        allow = false;

        actionBarIconImageView.setVisibility(View.INVISIBLE);
        actionBarIconLinearLayout.setEnabled(false);
        actionBarItemTextView.setEnabled(false);

        taskProgressBar.setVisibility(View.VISIBLE);
        contentScrollView.setVisibility(View.GONE);
    }

    /**
     * Re-enables Save unconditionally, so after a failure the same values can be submitted again.
     */
    private void showContent() {

        allow = true;

        actionBarIconImageView.setVisibility(View.VISIBLE);
        actionBarIconLinearLayout.setEnabled(true);
        actionBarItemTextView.setEnabled(true);

        taskProgressBar.setVisibility(View.GONE);
        contentScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the field errors, restores the form, then shows the message passed in from the failed
     * request.
     */
    private void showErrorMessage(String message) {

        hideError(errorFirstNameTextView, firstNameLineView);
        hideError(errorLastNameTextView, lastNameLineView);

        showContent();

        DialogNotification.getInstance().show(this, message);
    }

    /**
     * ObjectUtil.addValue receives each field with its key and original value; the confirmation
     * password is always added under "additionalPassword".
     */
    private Map<String, Object> getRequestBodyData(String confirmPassword) {

        Map<String, Object> data = new HashMap<>();

        ObjectUtil.addValue(data, firstNameEditText, "firstName", firstName);
        ObjectUtil.addValue(data, lastNameEditText, "lastName", lastName);

        data.put("additionalPassword", confirmPassword);

        return data;
    }

    /**
     * Nothing happens unless validation passes. A fresh password dialog is then inflated on each
     * attempt and shown with OK and Cancel actions.
     */
    private void saveData() {

        if (isValid()) {

            final LayoutInflater inflater = getLayoutInflater();
            final View dialogConfirmPasswordView = inflater.inflate(R.layout.view_dialog_password, null);

            TextView infoTextView = dialogConfirmPasswordView.findViewById(R.id.textView_info);
            final EditText passwordEditText = dialogConfirmPasswordView.findViewById(R.id.editText_password);

            infoTextView.setText(R.string.label_password_confirm_change);

            passwordEditText.setTypeface(Typeface.DEFAULT);
            passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

            DialogInterface.OnClickListener onPositiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // A null result from getValue is treated as no password entered.
                    String strPassword = ObjectUtil.getValue(passwordEditText, null);

                    if (strPassword == null) {

                        TextView errorTextView = dialogConfirmPasswordView.findViewById(R.id.textView_error);
                        View lineView = dialogConfirmPasswordView.findViewById(R.id.view_line);

                        // The error is shown inside the dialog's own view, and this branch does
                        // not dismiss the dialog.
                        showError(errorTextView, lineView, R.string.label_password_is_required);
                    } else {

                        dialog.dismiss();

                        submitData(strPassword);
                    }
                }
            };

            DialogInterface.OnClickListener onNegativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };

            DialogNotification.getInstance()
                    .show(this,
                            getString(R.string.label_enter_password),
                            dialogConfirmPasswordView,
                            getString(R.string.label_ok),
                            onPositiveListener,
                            getString(R.string.cancel_large),
                            onNegativeListener);
        }
    }

    /**
     * Progress is shown before the request so that back and Save are blocked until a callback.
     * Callbacks act only while isActive() is true. Success does not call showContent, because
     * intentResultSet finishes the activity.
     */
    private void submitData(String confirmPassword) {

        showTaskProgress();

        Map<String, Object> data = getRequestBodyData(confirmPassword);

        AccountHandler.getInstance().updateProfile(this, data, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {

                if (isActive()) {
                    intentResultSet();
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if (isActive())
                    showErrorMessage(message);
            }
        });
    }

    /**
     * Choosing to save runs saveData, which stops without leaving the screen if validation fails.
     * Choosing not to save finishes and discards the edits.
     */
    private void showSaveData() {

        DialogInterface.OnClickListener onPositiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                saveData();
            }
        };

        DialogInterface.OnClickListener onNegativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                finish();
            }
        };
        DialogNotification.getInstance().showSaveChanges(this, onPositiveListener, onNegativeListener);
    }

    private void intentResultSet() {

        Intent intent = new Intent();

        // The returned names are read back from the fields, with null as the default value passed
        // to getValue.
        intent.putExtra("firstName", ObjectUtil.getValue(firstNameEditText, null));
        intent.putExtra("lastName", ObjectUtil.getValue(lastNameEditText, null));

        // Result code AppConstants.RESULT_CODE_NAME returns the names under the same firstName and
        // lastName keys the activity was started with.
        setResult(AppConstants.RESULT_CODE_NAME, intent);

        finish();
    }
}
