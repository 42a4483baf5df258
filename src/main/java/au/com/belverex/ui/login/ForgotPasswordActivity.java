/*
 * Requests a password-reset email for an address the user types, and allows submission only while
 * the text matches the platform email pattern. initUI wires a text watcher that toggles the submit
 * button, a clear button and a back button. Submitting sends the address through
 * RegisterHandler.forgotPassword and shows either a check-your-inbox dialog or the shared error
 * message. Leaving by the back key or back button goes through nextActivity, which returns the
 * typed email to the caller or, when this screen is the task root, opens the login or home screen.
 * onDestroy releases the image views.
 */
package au.com.belverex.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.RegisterHandler;
import au.com.belverex.ui.BasicErrorHandler;
import au.com.belverex.ui.GABaseActivity;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.utils.AccountUtil;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.ImageUtils;

public class ForgotPasswordActivity extends GABaseActivity {

	//UI
	private EditText mEmailInputFiled;
	private Button mSubmitButton;
	private ImageView mButtonClose;
	private ImageView mBackButton;
	private LinearLayout linearLayout;
	
    /**
     * Kept as a field so cleanUp can release the image that initUI loads into it.
     */
    private ImageView backgroundImageView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before initUI, because every findViewById there depends on
		// it.
		setContentView(R.layout.activity_forgot_password);
		hideActionBar();
		initUI();
	}
	
	@Override
	protected void onDestroy() {
		// Image views are released before the base class runs its own destroy steps.
		cleanUp();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// The superclass is not called: nextActivity picks the destination and finishes this
		// screen itself, so the typed email travels back either as a result or as an extra.
		nextActivity();
	}
	
	private void initUI() {
		backgroundImageView = (ImageView) findViewById(R.id.imageView_background);
		ImageUtils.loadImage(this, backgroundImageView, R.drawable.login_bg_dimmed);
		linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
		
		mSubmitButton = (Button) findViewById(R.id.buttonSubmit);
		// Stays disabled until the watcher below sees a valid address. A prefilled email set later
		// in initUI fires that watcher, so a valid prefill enables the button at once.
		mSubmitButton.setEnabled(false);
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // The field is assigned further down in initUI, before any click can reach this
			    // listener, and its text is read at click time.
			    RegisterHandler.forgotPassword(getApplicationContext(), mEmailInputFiled.getText().toString(),
                        new ApiCallback() {

                            @Override
                            public void onSuccess(Data data) {
                                // Dialog and keyboard work happens only while isActive reports
                                // true; otherwise the response is dropped.
                                if (isActive()) {
                                    // The field is read again here, so the dialog shows the
                                    // current text even if it changed after the request was sent.
                                    showDialogSentEmail(mEmailInputFiled.getText().toString());
                                    hideSoftKeyBoard();
                                }
                            }

                            @Override
                            public void onFailure(int errorCode, String errorMessage) {
                                if (isActive()) {
                                    BasicErrorHandler.displayMessage(ForgotPasswordActivity.this, errorCode,
                                            errorMessage);
                                    hideSoftKeyBoard();
                                }
                            }
                        });

			}
		});
		
		mBackButton = (ImageView)findViewById(R.id.back_button);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mEmailInputFiled = (EditText) findViewById(R.id.editTextEmail);
		mEmailInputFiled.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				// Runs after every edit, including the setText calls from the prefill and the
				// clear button. Clearing gives an empty string, which fails the pattern and
				// disables the button again.
				if (isValidEmail(text)) {
					mSubmitButton.setEnabled(true);
					mSubmitButton.setTextColor(getResources().getColor(R.color.white));
				} else {
					mSubmitButton.setEnabled(false);
					mSubmitButton.setTextColor(getResources().getColor(R.color.button_text_white_color_disabled));
				}
			}
		});
		
		// If extras exist but have no "email" key, getStringExtra returns null and the field is
		// left empty.
		if (getIntent().getExtras() != null) {
			String email = getIntent().getStringExtra("email");
			mEmailInputFiled.setText(email);
		}
		 
		mButtonClose = (ImageView)findViewById(R.id.buttonUsernameClose);
		mButtonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEmailInputFiled.setText("");
			}
		});
		
	    // Under a translucent status bar the content would start beneath the bar, so the layout is
	    // pushed down by the bar height.
	    if(isTranslucentStatusBar()) {
	        addTopMargin();
	    }
	}
	
	private void cleanUp() {
        ImageUtils.cleanUpImageView(backgroundImageView);
        ImageUtils.cleanUpImageView(mButtonClose);
        ImageUtils.cleanUpImageView(mBackButton);
	}
	
	
    private void showDialogSentEmail(String email) {

        // The resource string carries a format placeholder that receives the submitted email.
        String text = String.format(this.getResources().getString(R.string.forgot_password_email_check_inbox_details),
                email);
        DialogNotification.getInstance().show(this,
                this.getString(R.string.forgot_password_email_check_inbox),
                text);
    }
    
    private void nextActivity() {
		// As task root this screen has no caller below it to take a result, so a new screen has to
		// be opened instead.
		if (isTaskRoot()) {
			if (!AccountUtil.getInstance().isUserLoggedIn(ForgotPasswordActivity.this)) {
				// Not logged in: open the login screen in a fresh task
				nextLoginActivity(true);
			} else {
		        ActivityUtil.getInstance().startHomeActivity(this);
			}
		} else {
			// Return the entered email to the calling activity
			nextLoginActivity(false);
		}
    }
    
	/**
	 * With newTask true, LoginActivity starts in a fresh task (NEW_TASK with CLEAR_TASK removes
	 * this one) and receives the email as an extra. Otherwise RESULT_OK with the email goes back
	 * to LoginActivity.onActivityResult. This screen finishes in both cases.
	 */
	private void nextLoginActivity(boolean newTask) {
		String inputEmail = mEmailInputFiled.getText().toString();

		if (newTask) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("email", inputEmail);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		} else {
			Intent data = new Intent();
			data.putExtra("email", inputEmail);
			setResult(Activity.RESULT_OK, data);
		}
        finish();
	}

	private void hideSoftKeyBoard() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		// Any view attached to this window supplies a valid token; the submit button is used.
		imm.hideSoftInputFromWindow(mSubmitButton.getWindowToken(),0);  
	}
	
	private boolean isValidEmail(String target) {
	    // matches() requires the whole string to fit the pattern, so surrounding spaces make an
	    // address invalid.
	    return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
    /**
     * When the status bar is translucent, add the status bar height to the layout's top margin
     */
    private void addTopMargin() {
        // getIdentifier returns 0 when the platform has no such dimension, and the margin is then
        // left unchanged.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(resourceId > 0) {
            int statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
            // Adds the bar height to the existing top margin rather than replacing it, and sets
            // the other three margins to 0.
            param.setMargins(0, param.topMargin + statusBarHeight, 0, 0);
            linearLayout.setLayoutParams(param);
        }
    }
    /**
     * Check whether the status bar is translucent
     * @return boolean
     */
    private boolean isTranslucentStatusBar() {
        boolean isTranslucentStatusBar = false;
        // Masks the window flags, so the result is true only when the translucent-status bit is
        // set.
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) == WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) {
            isTranslucentStatusBar = true;
        }
        return isTranslucentStatusBar;
    }
    
    /**
     * Overrides the base activity hook with no action.
     */
    @Override
	protected void resumeLastOperation() {
		
	}
}
