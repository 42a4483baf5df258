/*
 * Email-and-password sign-in screen. initUI prefills the email from saved preferences or an
 * incoming extra, ties the clear buttons to focus and text, and builds tappable spans that open
 * the forgot-password screen for a result and the registration screen. A login attempt from the
 * button or the Enter key runs tryToLogin, checkNonEmptyData, isValidEmail and then loginOAuth.
 * Each failed check tints its field red and shows an error dialog. loginOAuth swaps the form for a
 * progress bar; success saves the email and lets LinkActionUtil choose the next screen, and
 * failure restores the form.
 */
package au.com.belverex.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.DataOAuth;
import au.com.belverex.api.handlers.ApiCallbackOAuth;
import au.com.belverex.api.handlers.LoginHandler;
import au.com.belverex.controller.NotificationTokenTask;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.TaskAction;
import au.com.belverex.ui.GABaseActivity;
import au.com.belverex.ui.HomeActivity;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.utils.ImageUtils;
import au.com.belverex.utils.LinkActionUtil;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.UserInterfaceUtil;
import au.com.belverex.utils.text.LinkTouchMovementMethod;
import au.com.belverex.utils.text.TouchableSpan;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends GABaseActivity {

    /**
     * Log tag used for the error code printed when a login fails.
     */
    private static final String TAG = "LoginActivity";
    private EditText emailEditText;
    private EditText passwordEditText;
    private ImageView buttonUsernameClose = null;
    private ImageView buttonPasswordClose = null;
    private ImageView logoImageView = null;

    private ImageView backgroundImageView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        hideActionBar();
        doNotShowSessionExpired();

        initUI();
    }

    @Override
    protected void onDestroy() {
    	cleanUp();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled. AppConstants.REQUEST_CODE_RESET_PASSWORD must match
        // the request code used when launching the forgot-password screen.
        if (resultCode == Activity.RESULT_OK) {
            // Result from ForgotPasswordActivity
            if (requestCode == AppConstants.REQUEST_CODE_RESET_PASSWORD) {
                // setEmail accepts a null Intent and ignores an empty email, so the field keeps
                // its text when nothing usable comes back.
                setEmail(data);
            }
        }
    }

    private void initUI() {
        WindowManager wm = getWindowManager();

        backgroundImageView = (ImageView) findViewById(R.id.imageView_background);
        //use full screen for background
        backgroundImageView.getLayoutParams().height = UserInterfaceUtil.getScreenHeight(wm);
        ImageUtils.loadImage(this, backgroundImageView, R.drawable.login_bg_dimmed);
        
        logoImageView = (ImageView) findViewById(R.id.logoImageView);
        
        EditText emailInput = (EditText) findViewById(R.id.editTextEmail);
        emailEditText = emailInput;
        EditText passwordInput = (EditText) findViewById(R.id.editTextPassword);
        passwordEditText = passwordInput;
        passwordInput.setTypeface(Typeface.DEFAULT);
        // Masking comes from this transformation method, and the line above sets the default
        // typeface explicitly.
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());

        buttonUsernameClose = (ImageView) findViewById(R.id.buttonUsernameClose);
        buttonPasswordClose = (ImageView) findViewById(R.id.buttonPasswordClose);

        TextView forgotPasswordTextView = (TextView) findViewById(R.id.forgotPasswordText);
        // A transparent highlight removes the platform's tap highlight behind the link text.
        forgotPasswordTextView.setHighlightColor(Color.TRANSPARENT);
        forgotPasswordTextView.setMovementMethod(new LinkTouchMovementMethod());

        TextView noAccountTextView = (TextView) findViewById(R.id.noAccountText);
        noAccountTextView.setHighlightColor(Color.TRANSPARENT);
        noAccountTextView.setMovementMethod(new LinkMovementMethod());

        TextView loginButtonView = (TextView) findViewById(R.id.buttonSubmit);

        if(isTranslucentStatusBar()) {
            addTopMargin();
        }
        // Both clear buttons start hidden; the focus listeners and text watchers below show them
        // again.
        buttonUsernameClose.setVisibility(View.GONE);
        buttonPasswordClose.setVisibility(View.GONE);
        // Setting text based on saved information
        String prevusername = Preferences.getLoggedInEmail(this);

        // The saved email comes from loginSuccess on an earlier login. With it filled in, focus
        // moves straight to the password field.
        if (!ObjectUtil.isNullOrEmpty(prevusername)) {
            emailEditText.setText(prevusername);
            requestFocus(passwordEditText);
        }


        loginButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryToLogin();
            }
        });

        buttonUsernameClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text and hint are both cleared. The hint comes back only when the focus listener
                // next sees this field gain focus while empty.
                emailEditText.setText("");
                emailEditText.setHint("");
                setBackgroundAfterCheck(false, emailEditText);
            }
        });

        buttonPasswordClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText("");
                passwordEditText.setHint("");
                setBackgroundAfterCheck(false, passwordEditText);
            }
        });

        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus, an empty field gets its hint and a non-empty field shows its
                // clear button; on losing focus the clear button is always hidden. The text
                // watcher further down can still show the button on an unfocused field.
                if (hasFocus && (emailEditText.getText() == null || emailEditText.getText().toString().equals(""))) {
                    emailEditText.setHint(R.string.your_email_address);
                }

                if (hasFocus && emailEditText.getText() != null && !emailEditText.getText().toString().equals("")) {
                    buttonUsernameClose.setVisibility(View.VISIBLE);
                }
                if (!hasFocus) {
                    buttonUsernameClose.setVisibility(View.GONE);
                }
            }
        });

        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && (passwordEditText.getText() == null || passwordEditText.getText().toString().equals(""))) {
                    passwordEditText.setHint(R.string.password);
                }

                if (hasFocus && passwordEditText.getText() != null && !passwordEditText.getText().toString().equals("")) {
                    buttonPasswordClose.setVisibility(View.VISIBLE);
                }
                if (!hasFocus) {
                    buttonPasswordClose.setVisibility(View.GONE);
                }

            }
        });

        // Normal and pressed colours shared by both tappable spans.
        int actionTextColor = getResources().getColor(R.color.main_green);
        int actionTextPressedColor = getResources().getColor(R.color.main_green_pressed);

        TouchableSpan forgotPasswordSpan = new TouchableSpan(actionTextColor, actionTextPressedColor,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                        // The current text is passed along so that the reset screen starts
                        // prefilled, and its submit button is already enabled if the address is
                        // valid.
                        intent.putExtra("email", emailEditText.getText().toString());
                        // Request code AppConstants.REQUEST_CODE_RESET_PASSWORD ties this launch to
                        // onActivityResult. The current email is passed so the reset screen starts
                        // prefilled.
                        startActivityForResult(intent, AppConstants.REQUEST_CODE_RESET_PASSWORD);
                    }
                });

        String forgotPasswordFirstText = getResources().getString(R.string.forgotten_password_text);
        String forgotPasswordSecondText = getResources().getString(R.string.get_help_text);

        SpannableString forgotPasswordSpannableString =
                new SpannableString(forgotPasswordFirstText + " " + forgotPasswordSecondText);
        // The span starts one character past the first text, skipping the joining space. For
        // example, a 10-character first text and a 4-character second text give a span over
        // indices 11 to 15, which covers only the second text.
        forgotPasswordSpannableString.setSpan(forgotPasswordSpan, forgotPasswordFirstText.length() + 1,
                forgotPasswordFirstText.length() + 1 + forgotPasswordSecondText.length(), 0);


        forgotPasswordTextView.setText(forgotPasswordSpannableString, TextView.BufferType.SPANNABLE);


        TouchableSpan linkTextTouchSpan = new TouchableSpan(actionTextColor, actionTextPressedColor,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                        // The extras of the intent that launched this screen are handed on to the
                        // registration screen through ObjectUtil.addExtrasToIntent.
                        ObjectUtil.addExtrasToIntent(intent, getIntent());
                        startActivity(intent);
                    }
                });
        String noAccountTextFirstText = getResources().getString(R.string.no_account);
        String noAccountTextSecondText = getResources().getString(R.string.sign_up);

        SpannableString SS = new SpannableString(noAccountTextFirstText
                + " " + noAccountTextSecondText);
        SS.setSpan(linkTextTouchSpan, noAccountTextFirstText.length() + 1,
                noAccountTextFirstText.length() + 1 + noAccountTextSecondText.length(), 0);

        noAccountTextView.setText(SS, TextView.BufferType.SPANNABLE);

        (emailEditText).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the clear button whenever the field holds any text, whether or not it has
                // focus. Programmatic setText calls fire this watcher only once it has been
                // registered.
                if (s.length() == 0) {
                    buttonUsernameClose.setVisibility(View.GONE);
                } else {
                    buttonUsernameClose.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nothing to do
            }
        });

        (passwordEditText).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    buttonPasswordClose.setVisibility(View.GONE);
                } else {
                    buttonPasswordClose.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nothing to do
            }
        });

        // Runs after the saved-email prefill, so an incoming email extra overrides it. Because the
        // watchers are registered by this point, this setText also shows the clear button.
        if (getIntent().getExtras() != null && getIntent().hasExtra("email")) {
            String email = getIntent().getStringExtra("email");
            emailEditText.setText(email);
            requestFocus(passwordEditText);
        }
    }
    
    private void cleanUp() {
    	ImageUtils.cleanUpImageView(backgroundImageView);
    	ImageUtils.cleanUpImageView(buttonUsernameClose);
    	ImageUtils.cleanUpImageView(buttonPasswordClose);
    	ImageUtils.cleanUpImageView(logoImageView);
    	ImageUtils.cleanUpImageView((ImageView) findViewById(R.id.buttonUsernameClose));
    }


    /**
     * Both tints are reset first so that an earlier error does not linger. The checks run in
     * order, and the first one that fails stops the attempt before any request is sent.
     */
    private void tryToLogin() {
        // Reset error highlighting
        setBackgroundAfterCheck(false, emailEditText);
        setBackgroundAfterCheck(false, passwordEditText);

        if (!checkNonEmptyData()) {
            return;
        }

        // The raw text is checked without trimming, so an email with a trailing space passes the
        // empty check but fails here.
        if (!isValidEmail(emailEditText.getText())) {
            return;
        }
        
        loginOAuth();
    }
    
    private boolean checkNonEmptyData() {
        // Trimming makes a whitespace-only entry count as empty.
        if (emailEditText.getText() == null || emailEditText.getText().toString().trim().equals("")) {
            emailEditText.requestFocus();
            showDialogErrorMsg(getResources().getString(R.string.no_email_entered));
            setBackgroundAfterCheck(true, emailEditText);
            return false;
        }
        
        if (passwordEditText.getText() == null || passwordEditText.getText().toString().trim().equals("")) {
            passwordEditText.requestFocus();
            showDialogErrorMsg(getResources().getString(R.string.label_enter_password));
            setBackgroundAfterCheck(true, passwordEditText);
            return false;
        }
      
        return true;
    }
    private boolean isValidEmail(CharSequence email) {

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showDialogErrorMsg(getResources().getString(R.string.invalid_email));
            setBackgroundAfterCheck(true, emailEditText);
            return false;
        }

        return true;
    }

    /**
     * MULTIPLY with white leaves the background colours unchanged, while red tints the field. On
     * error the field also takes focus and the keyboard is requested.
     */
    private void setBackgroundAfterCheck(boolean error, EditText edText) {
        if (error) {
            (edText).getBackground().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);

            edText.requestFocus();
            // The keyboard request is posted to the field 50 ms later instead of being made at
            // once.
            showKeyboard(edText);
        } else {
            (edText).getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
        }
    }

    private void loginOAuth() {
        showProgress();

        // Captured once and kept final, so the success callback saves exactly the address that was
        // sent.
        final String email = emailEditText.getText().toString();

        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("password", passwordEditText.getText().toString());
        params.put("version", "9999999");
        
        // Both fields are passed, which uses their window tokens to hide the keyboard while the
        // progress bar replaces the form.
        hideKeyboard(emailEditText);
        hideKeyboard(passwordEditText);

        LoginHandler.loginWithEmailOAuth(params, getApplicationContext(), new ApiCallbackOAuth() {
            @Override
            public void onSuccess(DataOAuth data) {

                // Only saving the email and starting the token task depend on isActive.
                // startNextActivity runs in either case, and the form stays hidden behind the
                // progress bar.
                if (isActive()) {
                    loginSuccess(email);
                }
                startNextActivity();
            }

            @Override
            public void onFailure(final int errorCode, final String errorMessage) {

                if (isActive()) {
                    // View changes are posted to the UI thread. The form is restored, the email
                    // field is tinted red whatever the failure was, and the server message is
                    // shown in the dialog.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            hideProgress();
                            setBackgroundAfterCheck(true, emailEditText);

                            Log.d(TAG, "errorCode :" + errorCode);

                            showDialogErrorMsg(errorMessage);
                        }
                    });

                }
            }
        });
    }

    private void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }


    /**
     * Paired with showProgress: exactly one of the progress bar and the scrolling form is visible
     * at a time.
     */
    private void hideProgress() {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
    }

    private void showProgress() {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        findViewById(R.id.scrollView).setVisibility(View.GONE);
    }

    /**
     * The stored email is what Preferences.getLoggedInEmail returns in initUI on the next visit,
     * so the field is prefilled.
     */
    private void loginSuccess(String email) {
        // Save the logged-in email
        Preferences.setLoggedInEmail(this, email);

        // After login ==> Force update - Save Token
        new NotificationTokenTask(this, TaskAction.Force, null).execute();
    }

    private void startNextActivity() {
        Intent currentIntent = getIntent();
        // This activity, the login and home classes and the launching intent are passed to
        // LinkActionUtil, which decides the next screen.
        LinkActionUtil.getInstance().nextIntent(this, this, LoginActivity.class,
                HomeActivity.class, currentIntent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing Enter starts a login attempt and consumes the event; every other key falls
        // through to the default handling.
        switch (keyCode) {
        case KeyEvent.KEYCODE_ENTER:
            tryToLogin();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void showKeyboard(final EditText editText) {
        editText.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) LoginActivity.this
                        .getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
            }
        }, 50);
    }

    /**
     * Public with a single View parameter. It hides the keyboard using the root view's window
     * token, so it works whichever field has focus.
     */
    public void dismissKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    private void showDialogErrorMsg(String errorMessage) {

        DialogNotification.getInstance().show(this,
                this.getString(R.string.login_failed),
                errorMessage);
    }
    /**
     * When the status bar is translucent, add the status bar height as top margin of the logo
     */
    private void addTopMargin() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(resourceId > 0) {
            int statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) logoImageView.getLayoutParams();
            // Replaces the logo's top margin with the bar height instead of adding to it, and sets
            // the other margins to 0.
            param.setMargins(0, statusBarHeight, 0, 0);
            logoImageView.setLayoutParams(param);
        }
    }
    /**
     * Check whether the status bar is translucent
     * @return boolean
     */
    private boolean isTranslucentStatusBar() {
        boolean isTranslucentStatusBar = false;
        // True only when the translucent-status bit is set in the window flags.
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) == WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) {
            isTranslucentStatusBar = true;
        }
        return isTranslucentStatusBar;
    }
    
    /**
     * Set email gotten from forgot password
     */
    private void setEmail(Intent data) {
        // Each level is null-checked: the field, the result Intent, its extras and then the email
        // string itself.
        if (emailEditText != null && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                String email = extras.getString("email");
                if (!ObjectUtil.isNullOrEmpty(email)) {
                    emailEditText.setText(email);
                }
            }
        }
    }

    /**
     * Overrides the base activity hook with no action.
     */
    @Override
    protected void resumeLastOperation() {

    }
}
