/*
 * Lets a member edit an email address, home phone and mobile number, each paired with a switch
 * that decides whether it is shown, and saves the changes to the server. The starting values
 * arrive as intent extras and are kept in fields. Every text edit or switch toggle compares the
 * form against them to set dataChanged, which enables the save item and decides whether leaving
 * asks to save. Saving validates email and mobile, asks for the account password first when the
 * email changed, then sends the body built by getRequestBodyData through
 * AccountHandler.updateProfile. Success returns the edited values to the caller and closes;
 * failure restores the form and shows the server message.
 */
package au.com.belverex.ui.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.handlers.AccountHandler;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.type.ItemState;
import au.com.belverex.ui.GABaseFragmentActivity;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.utils.CompatUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.ValidateUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The three contact rows share one setup path: each initialiseX method builds its own listeners
 * and hands them to initialiseItem, so rows differ only in their views, starting value and
 * analytics label.
 */
public class AccountContactActivity extends GABaseFragmentActivity {

  /**
   * False only between showTaskProgress and showContent, that is while an update request runs;
   * onBackPressed does nothing during that time.
   */
  private boolean allow = true;
  /**
   * Recomputed on every edit and toggle by updateSaveMenuItemState; true means at least one field
   * or switch differs from its starting value.
   */
  private boolean dataChanged = false;

  private TextInputEditText emailEditText;
  private TextInputEditText homePhoneEditText;
  private TextInputEditText mobileEditText;
  private SwitchCompat emailShownSwitch;
  private SwitchCompat homePhoneShownSwitch;
  private SwitchCompat mobileShownSwitch;
  private View contentScrollView;
  private TextView actionBarItemTextView;
  private View taskProgressBar;
  private View actionBarIconImageView;
  private View actionBarIconLinearLayout;

  /**
   * Starting values from the intent; they are not changed during editing and serve as the baseline
   * for change detection, the request body and the privacy flags.
   */
  private String email;
  private String homePhone;
  private String mobile;
  private boolean emailShown;
  private boolean homePhoneShown;
  private boolean mobileShown;

  /**
   * Order matters: intentData must fill the baseline fields before initialise copies them into the
   * views, and the action bar views must exist before any listener calls updateSaveMenuItemState.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_account_contact);
    initialiseActionBar();
    intentData();
    initialise();
  }

  /**
   * With unsaved changes the user is asked to save or discard; without them the screen closes
   * through closeActivity, which logs a cancel event. The action bar back icon also lands here.
   */
  @Override
  public void onBackPressed() {
    if (allow) {
      if (dataChanged) {
        showSaveData();
      } else {
        closeActivity();
      }
    }
  }

  private void initialiseActionBar() {
    View headerLayout = findViewById(R.id.layout_action_bar);
    actionBarIconLinearLayout = headerLayout.findViewById(R.id.linearLayout_action_bar_icon);
    actionBarIconImageView = headerLayout.findViewById(R.id.imageView_action_bar_icon);
    actionBarItemTextView = (TextView) headerLayout.findViewById(R.id.textView_action_bar_item);
    // The first listener routes the back icon through onBackPressed so it gets the same save
    // prompt; the second saves directly.
    setupNaboActionBar(headerLayout, R.drawable.selector_icon_arrow_back, R.string.label_contact,
        R.string.label_save, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onBackPressed();
          }
        }, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            saveData();
          }
        });
    // Save starts disabled because nothing differs from the baseline yet.
    actionBarItemTextView.setEnabled(false);
  }

  private void intentData() {
    Intent intent = getIntent();
    // With no intent or no extras the baseline fields keep their defaults: null strings and false
    // flags.
    if (intent != null) {
      Bundle bundle = intent.getExtras();
      if (bundle != null) {
        email = bundle.getString("email");
        homePhone = bundle.getString("param_home_phone");
        mobile = bundle.getString("mobile");
        emailShown = bundle.getBoolean("param_flag_email");
        homePhoneShown = bundle.getBoolean("param_flag_home_phone");
        mobileShown = bundle.getBoolean("param_flag_mobile");
      }
    }
  }

  private void initialise() {
    taskProgressBar = findViewById(R.id.progressBar_task);
    contentScrollView = findViewById(R.id.scrollView_content);
    initialiseEmail();
    initialiseHomePhone();
    initialiseMobile();
  }

  private void initialiseEmail() {
    emailEditText = (TextInputEditText) findViewById(R.id.editText_email);
    emailShownSwitch = (SwitchCompat) findViewById(R.id.switch_email_shown);
    final View clearImageView = findViewById(R.id.imageView_email_clear);
    TextWatcher textWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // dataChanged is recomputed first; then, if the field became empty, itemEnableSwitch
        // disables and unchecks the switch, and that uncheck fires the switch listener, which logs
        // a hide event and recomputes dataChanged again.
        updateSaveMenuItemState();
        itemEnableSwitch(emailShownSwitch, emailEditText);
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    };
    CompoundButton.OnCheckedChangeListener checkedChangeListener =
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Logs a show or hide event under this row's label, then refreshes the save state.
            sendEvent(R.string.GA_LABEL_EMAIL, isChecked);
            updateSaveMenuItemState();
          }
        };
    initialiseItem(emailEditText, emailShownSwitch, clearImageView, email, emailShown,
        textWatcher,
        checkedChangeListener);
  }

  private void initialiseHomePhone() {
    homePhoneEditText = (TextInputEditText) findViewById(R.id.editText_home_phone);
    homePhoneShownSwitch = (SwitchCompat) findViewById(R.id.switch_home_phone_shown);
    final View clearImageView = findViewById(R.id.imageView_home_phone_clear);
    TextWatcher textWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateSaveMenuItemState();
        itemEnableSwitch(homePhoneShownSwitch, homePhoneEditText);
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    };
    CompoundButton.OnCheckedChangeListener checkedChangeListener =
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            sendEvent(R.string.GA_LABEL_HOME_PHONE, isChecked);
            updateSaveMenuItemState();
          }
        };
    initialiseItem(homePhoneEditText, homePhoneShownSwitch, clearImageView, homePhone,
        homePhoneShown, textWatcher, checkedChangeListener);
  }

  private void initialiseMobile() {
    mobileEditText = (TextInputEditText) findViewById(R.id.editText_mobile);
    mobileShownSwitch = (SwitchCompat) findViewById(R.id.switch_mobile_shown);
    final View clearImageView = findViewById(R.id.imageView_mobile_clear);
    TextWatcher textWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateSaveMenuItemState();
        itemEnableSwitch(mobileShownSwitch, mobileEditText);
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    };
    CompoundButton.OnCheckedChangeListener checkedChangeListener =
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            sendEvent(R.string.GA_LABEL_MOBILE, isChecked);
            updateSaveMenuItemState();
          }
        };
    initialiseItem(mobileEditText, mobileShownSwitch, clearImageView, mobile, mobileShown,
        textWatcher, checkedChangeListener);
  }

  /**
   * The text is set and the switch checked before either listener is attached, so filling in the
   * starting values neither logs analytics events nor marks data as changed.
   */
  private void initialiseItem(final EditText editText, SwitchCompat shownSwitch,
      final View clearImageView, String value, boolean shown, TextWatcher textWatcher,
      CompoundButton.OnCheckedChangeListener checkedChangeListener) {
    editText.setText(value);
    editText.addTextChangedListener(textWatcher);
    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // The clear button is visible only while its field has focus; INVISIBLE keeps its space in
        // the layout.
        int visibility = (hasFocus ? View.VISIBLE : View.INVISIBLE);
        clearImageView.setVisibility(visibility);
      }
    });
    shownSwitch.setChecked(shown);
    // With an empty starting value the switch is disabled and forced off here, before its listener
    // exists.
    itemEnableSwitch(shownSwitch, value);
    shownSwitch.setOnCheckedChangeListener(checkedChangeListener);
    clearImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clearing triggers the text watcher, so the switch and save state update just as for
        // typed input.
        editText.setText(null);
      }
    });
  }

  private void itemEnableSwitch(SwitchCompat shownSwitch, EditText editText) {
    itemEnableSwitch(shownSwitch, ObjectUtil.getValue(editText, null));
  }

  /**
   * A switch can be on only for a field with content: an empty value disables and unchecks it,
   * while a non-empty value re-enables it and keeps its checked state.
   */
  private void itemEnableSwitch(SwitchCompat shownSwitch, String value) {
    if (ObjectUtil.isNullOrEmpty(value)) {
      shownSwitch.setEnabled(false);
      shownSwitch.setChecked(false);
    } else {
      shownSwitch.setEnabled(true);
    }
  }

  /**
   * Hides the form and blocks back and both action bar controls while a request runs; showContent
   * reverses every step.
   */
  private void showTaskProgress() {
    allow = false;
    actionBarIconImageView.setVisibility(View.INVISIBLE);
    actionBarIconLinearLayout.setEnabled(false);
    actionBarItemTextView.setEnabled(false);
    taskProgressBar.setVisibility(View.VISIBLE);
    contentScrollView.setVisibility(View.GONE);
  }

  private void showContent() {
    allow = true;
    actionBarIconImageView.setVisibility(View.VISIBLE);
    actionBarIconLinearLayout.setEnabled(true);
    // Save is re-enabled here regardless of dataChanged.
    actionBarItemTextView.setEnabled(true);
    taskProgressBar.setVisibility(View.GONE);
    contentScrollView.setVisibility(View.VISIBLE);
  }

  private void updateSaveMenuItemState() {
    // Example: if only the mobile switch moved from on (mobileShown true) to off, the last
    // comparison is true, so dataChanged is true and save is enabled; moving it back makes all six
    // checks false and disables save again.
    dataChanged = (ObjectUtil.hasContentChanged(emailEditText, email) || ObjectUtil
        .hasContentChanged(
            homePhoneEditText, homePhone) || ObjectUtil.hasContentChanged(mobileEditText, mobile) ||
        (emailShownSwitch.isChecked() != emailShown) ||
        (homePhoneShownSwitch.isChecked() != homePhoneShown) ||
        (mobileShownSwitch.isChecked() != mobileShown));
    actionBarItemTextView.setEnabled(dataChanged);
  }

  /**
   * Any state other than Required or Invalid counts as valid and clears the error text and the red
   * line.
   */
  private boolean isEmailValid() {
    boolean valid = false;
    String value = ObjectUtil.getValue(emailEditText, null);
    ItemState state = ValidateUtil.getInstance().isEmailValid(value);
    switch (state) {
      case Required:
        setLineColor(R.id.view_line_email, R.color.red);
        showError(R.id.textView_error_email, R.string.label_email_is_required);
        break;
      case Invalid:
        setLineColor(R.id.view_line_email, R.color.red);
        showError(R.id.textView_error_email, R.string.label_invalid_email);
        break;
      default:
        valid = true;
        hideError(R.id.textView_error_email);
        setLineColor(R.id.view_line_email, R.color.line_grey);
        break;
    }
    return valid;
  }

  /**
   * Only StartWith and MinimumLength fail here; every other state ValidateUtil returns is treated
   * as valid.
   */
  private boolean isMobileValid() {
    boolean valid = false;
    String value = ObjectUtil.getValue(mobileEditText, null);
    ItemState state = ValidateUtil.getInstance().isMobileValid(value);
    switch (state) {
      case StartWith:
        setLineColor(R.id.view_line_mobile, R.color.red);
        showError(R.id.textView_error_mobile, R.string.label_invalid_mobile_start_with);
        break;
      case MinimumLength:
        setLineColor(R.id.view_line_mobile, R.color.red);
        showError(R.id.textView_error_mobile, R.string.label_invalid_mobile_must_be_long);
        break;
      default:
        valid = true;
        hideError(R.id.textView_error_mobile);
        setLineColor(R.id.view_line_mobile, R.color.line_grey);
        break;
    }
    return valid;
  }

  private void showError(int errorViewResource, int messageResource) {
    TextView errorTextView = (TextView) findViewById(errorViewResource);
    showError(errorTextView, messageResource);
  }

  private void showError(TextView errorTextView, int messageResource) {
    errorTextView.setText(messageResource);
    errorTextView.setVisibility(View.VISIBLE);
  }

  private void hideError(int errorViewResource) {
    findViewById(errorViewResource).setVisibility(View.GONE);
  }

  private void setLineColor(int lineResource, int colorResource) {
    setLineColor(findViewById(lineResource), colorResource);
  }

  private void setLineColor(View lineView, int colorResource) {
    Resources resources = getResources();
    lineView.setBackgroundColor(CompatUtil.getInstance().getColor(resources, colorResource));
  }

  /**
   * Clears both field error markers before returning to the form, so only the server message
   * dialog reports the failure.
   */
  private void showErrorMessage(String message) {
    hideError(R.id.textView_error_email);
    setLineColor(R.id.view_line_email, R.color.line_grey);
    hideError(R.id.textView_error_mobile);
    setLineColor(R.id.view_line_mobile, R.color.line_grey);
    showContent();
    DialogNotification.getInstance().show(this, message);
  }

  /**
   * The same extra keys that intentData reads are returned, under result code
   * AppConstants.RESULT_CODE_CONTACT, so the caller can refresh from the saved values.
   */
  private void intentResultSet() {
    // setResult comes before finish so the caller receives these values.
    Intent intent = new Intent();
    intent.putExtra("email", ObjectUtil.getValue(emailEditText, null));
    intent.putExtra("param_home_phone", ObjectUtil.getValue(homePhoneEditText, null));
    intent.putExtra("mobile", ObjectUtil.getValue(mobileEditText, null));
    intent.putExtra("param_flag_email", emailShownSwitch.isChecked());
    intent.putExtra("param_flag_home_phone", homePhoneShownSwitch.isChecked());
    intent.putExtra("param_flag_mobile", mobileShownSwitch.isChecked());
    setResult(AppConstants.RESULT_CODE_CONTACT, intent);
    finish();
  }

  private void saveData() {
    hideSoftKeyboard();
    // Both validations run so each field shows its own error
    boolean emailValid = isEmailValid();
    boolean mobileValid = isMobileValid();
    if (emailValid && mobileValid) {
      // Only an email change needs the account password; other changes go straight to submitInfo
      // with a null password, which getRequestBodyData then leaves out.
      if (ObjectUtil.hasContentChanged(emailEditText, email)) {
        final View dialogConfirmPasswordView =
            getLayoutInflater().inflate(R.layout.view_dialog_password, null);
        TextView infoTextView =
            (TextView) dialogConfirmPasswordView.findViewById(R.id.textView_info);
        final EditText passwordEditText =
            (EditText) dialogConfirmPasswordView.findViewById(R.id.editText_password);

        infoTextView.setText(R.string.label_password_confirm_change);
        // The default typeface plus a password transformation masks the input in the normal font.
        passwordEditText.setTypeface(Typeface.DEFAULT);
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

        DialogInterface.OnClickListener positiveListener =
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                String password = ObjectUtil.getValue(passwordEditText, null);
                // Only a null result counts as missing; the error is shown inside the dialog's own
                // view, and the dialog is dismissed here only on the other branch.
                if (password == null) {
                  TextView errorTextView =
                      (TextView) dialogConfirmPasswordView.findViewById(R.id.textView_error);
                  View lineView = dialogConfirmPasswordView.findViewById(R.id.view_line);
                  showError(errorTextView, R.string.label_password_is_required);
                  setLineColor(lineView, R.color.red);
                } else {
                  dialog.dismiss();
                  // The dialog is dismissed first, then submitInfo hides the form until the
                  // request returns.
                  submitInfo(password);
                }
              }
            };
        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        };
        DialogNotification.getInstance().show(this, getString(R.string.label_enter_password),
            dialogConfirmPasswordView, getString(R.string.label_ok), positiveListener,
            getString(R.string.cancel_large), negativeListener);
      } else {
        submitInfo(null);
      }
    }
  }

  /**
   * The save event is logged before the request is sent; results are applied only when isActive()
   * reports true.
   */
  private void submitInfo(String password) {
    sendEvent(R.string.GA_ACTION_EDIT_CONTACT_DETAILS_SAVE_TAPPED, 0);
    showTaskProgress();
    Map<String, Object> bodyData = getRequestBodyData(password);
    AccountHandler.getInstance().updateProfile(this, bodyData, new ApiCallback() {
      @Override
      public void onSuccess(Data data) {
        if (isActive()) {
          intentResultSet();
        }
      }

      @Override
      public void onFailure(int statusCode, String errorMessage) {
        if (isActive()) {
          showErrorMessage(errorMessage);
        }
      }
    });
  }

  /**
   * Each text field is passed to ObjectUtil.addValue with its server key and starting value;
   * privacy flags go through addPrivacyFlag, and the password entry is added only when it is
   * non-empty.
   */
  private Map<String, Object> getRequestBodyData(String password) {
    Map<String, Object> bodyData = new HashMap<>();
    ObjectUtil.addValue(bodyData, emailEditText, "email", email);
    ObjectUtil.addValue(bodyData, homePhoneEditText, "fixedPhoneNumber", homePhone);
    ObjectUtil.addValue(bodyData, mobileEditText, "mobilePhoneNumber", mobile);
    addPrivacyFlag(bodyData, emailShownSwitch, "publicEmail", emailShown);
    addPrivacyFlag(bodyData, homePhoneShownSwitch, "homePhoneSharing", homePhoneShown);
    addPrivacyFlag(bodyData, mobileShownSwitch, "mobileSharing", mobileShown);
    if (!ObjectUtil.isNullOrEmpty(password)) {
      bodyData.put("additionalPassword", password);
    }
    return bodyData;
  }

  /**
   * Sends a flag only when its switch differs from the starting state. Example: with mobileShown
   * false and the mobile switch now on, the key "privacy[mobileSharing]" is added with value true;
   * unchanged switches add nothing.
   */
  private void addPrivacyFlag(Map<String, Object> bodyData, SwitchCompat shownSwitch,
      String parameter, boolean oldValue) {
    boolean shown = shownSwitch.isChecked();
    if (shown != oldValue) {
      String privacyName = String.format("privacy[%1$s]", parameter);
      bodyData.put(privacyName, shown);
    }
  }

  /**
   * Save reruns saveData, so validation or the password prompt can still stop the save and keep
   * the screen open; discard closes without a result.
   */
  private void showSaveData() {
    DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        saveData();
      }
    };
    DialogInterface.OnClickListener discardListener =
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            closeActivity();
          }
        };
    DialogNotification.getInstance().showSaveChanges(this, saveListener, discardListener);
  }

  /**
   * Leaves with no setResult call, so the caller gets no updated values from this path.
   */
  private void closeActivity() {
    sendEvent(R.string.GA_ACTION_EDIT_CONTACT_DETAILS_CANCEL_TAPPED, 0);
    finish();
  }

  /**
   * Picks the show or hide action from the new switch state; the row's label passes through as the
   * event label.
   */
  private void sendEvent(int label, boolean shown) {
    sendEvent((shown ?
            R.string.GA_ACTION_EDIT_CONTACT_DETAILS_SHOW_TAPPED :
            R.string.GA_ACTION_EDIT_CONTACT_DETAILS_HIDE_TAPPED),
        label);
  }

  /**
   * Every event uses the member profile category and this screen's name; calls that are not from a
   * switch pass 0 as the label.
   */
  private void sendEvent(int action, int label) {
    GAManager.getInstance().sendEvent(this,
        R.string.GA_CATEGORY_MEMBER_PROFILE,
        action, label,
        getString(R.string.GA_SCREEN_ADD_EDIT_CONTACT_DETAILS));
  }
}
