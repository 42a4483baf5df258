/*
 * Shows a bottom sheet that offers three ways to verify an account (location, letter and phone
 * call) and a form for typing in a verification code. newInstance logs the launch and stores the
 * host activity, the verification step, the phone number and the enter-code flag; onCreateView
 * then inflates the layout and initialise wires every view from those values. The option cards act
 * as a carousel: arrow clicks swap which card is visible. The sheet moves between an options
 * panel, a letter-sent panel and a code-entry panel by switching visibilities. A submitted code
 * goes to VerificationHandler, and each option starts an activity for result on the host before
 * finishing the sheet.
 */
package au.com.belverex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.LogHandler;
import au.com.belverex.api.handlers.VerificationHandler;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.VerificationStatus;
import au.com.belverex.ui.components.ArrowsLayout;
import au.com.belverex.ui.verification.SendLetterActivity;
import au.com.belverex.ui.verification.VerifyCallActivity;
import au.com.belverex.ui.verification.VerifyLocationActivity;
import au.com.belverex.ui.verification.VerifySuccessInfoActivity;
import au.com.belverex.ui.verification.WhyVerifyInfoActivity;
import au.com.belverex.utils.ObjectUtil;

/**
 * Relies on the fields set by newInstance before onCreateView runs, because initialise reads them
 * straight away.
 */
public class VerifyBottomSheet extends BaseMenuBottomSheet {

    // Fragment
    private GABaseFragmentActivity gaBaseFragmentActivity;
    /**
     * Only compared with LETTER_VERIFICATION_SENT, which picks whether the letter-sent panel
     * appears instead of the option list.
     */
    private AccountBasicsData.VerificationStep verificationStep;
    /**
     * When null or empty, the call card is never set up and the letter card loses its right arrow,
     * so the carousel stops at two options.
     */
    private String sensisPhoneNumber;
    /**
     * When true, the sheet opens directly on the code-entry form instead of the option list.
     */
    private boolean enterCodeRequest;
    /**
     * Records whether code entry was opened from the letter-sent panel, so that Cancel returns to
     * that panel rather than to the option list.
     */
    private boolean letterSentView;

    // Views
    private View loadingProgressBar;
    private View verifySectionFrameLayout;
    private View whyVerifyFrameLayout;
    private ArrowsLayout verifyLocationView;
    private ArrowsLayout verifyLetterView;
    private ArrowsLayout verifyCallView;
    private View enterCodeFrameLayout;
    private View enterCodeFormLinearLayout;
    private View verifyLetterSentLinearLayout;
    private View chooseAlternativeVerifyLinearLayout;

    /**
     * The fields are assigned directly on the new instance, so the factory must be used in place
     * of the bare constructor for initialise to see them.
     */
    public static VerifyBottomSheet newInstance(GABaseFragmentActivity gaBaseFragmentActivity,
                                                AccountBasicsData.VerificationStep verificationStep,
                                                String sensisPhoneNumber, boolean enterCodeRequest) {
        // Log verification wizard launched.
        String logMessage = gaBaseFragmentActivity.getString(R.string.log_message_verification_wizard_launched);
        // Logs the launch at Info level with an empty extra argument, once for each sheet created.
        LogHandler.log(gaBaseFragmentActivity, LogHandler.LogType.Info, logMessage, "");

        VerifyBottomSheet bottomSheet = new VerifyBottomSheet();
        bottomSheet.gaBaseFragmentActivity = gaBaseFragmentActivity;
        bottomSheet.verificationStep = verificationStep;
        bottomSheet.sensisPhoneNumber = sensisPhoneNumber;
        bottomSheet.enterCodeRequest = enterCodeRequest;
        return bottomSheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment.
        View view = inflater.inflate(R.layout.bottom_sheet_verify, container, false);
        // Initialise.
        initialise(view);
        return view;
    }

    /**
     * Gets its result by looking up every view once, filling the cards with a shared "choose an
     * option" text, attaching the listeners and then picking the starting panel from
     * enterCodeRequest and verificationStep.
     */
    private void initialise(View view) {
        // Verification options.
        this.verifyLocationView = (ArrowsLayout) view.findViewById(R.id.view_verify_location);
        this.verifyLetterView = (ArrowsLayout) view.findViewById(R.id.view_verify_letter);
        this.verifyCallView = (ArrowsLayout) view.findViewById(R.id.view_verify_call);
        // Frame layouts.
        this.whyVerifyFrameLayout = view.findViewById(R.id.frameLayout_why_verify);
        this.verifySectionFrameLayout = view.findViewById(R.id.frameLayout_verify_section);
        this.enterCodeFrameLayout = view.findViewById(R.id.frameLayout_enter_code);
        // Linear layouts.
        this.enterCodeFormLinearLayout = view.findViewById(R.id.linearLayout_enter_code_form);
        this.verifyLetterSentLinearLayout = view.findViewById(R.id.linearLayout_verify_letter_sent);
        this.chooseAlternativeVerifyLinearLayout = view.findViewById(R.id.linearLayout_choose_alternative_verify);
        // Progress bar.
        this.loadingProgressBar = view.findViewById(R.id.progressBar_loading);
        // Views.
        View whyVerifyTextView = view.findViewById(R.id.textView_why_verify);
        View enterCodeTextView = view.findViewById(R.id.textView_enter_code);
        View cancelTextView = view.findViewById(R.id.textView_cancel);
        // Final because the shared enter-code listener compares the clicked view with this
        // reference to set letterSentView.
        final View letterSentEnterCodeTextView = view.findViewById(R.id.textView_letter_sent_enter_code);
        // Final so the submit listener can read the typed code when it is clicked.
        final EditText codeEditText = (EditText) view.findViewById(R.id.editText_code);
        View submitButton = view.findViewById(R.id.button_submit);

        // Get description with the number of options (2 without a phone number, otherwise 3).
        String desc;
        // Example: with no phone number the description is formatted with 2 and the letter card
        // hides its right arrow, so it is the last card. With a number it is formatted with 3 and
        // the call card becomes reachable.
        if (ObjectUtil.isNullOrEmpty(this.sensisPhoneNumber)) {
            // Option.
            desc = String.format(getString(R.string.choose_verify_desc), 2);
            // Hide arrow.
            this.verifyLetterView.hideRightArrow();
        } else {
            // Option.
            desc = String.format(getString(R.string.choose_verify_desc), 3);
            // The call card is set up only in this branch; without a phone number it keeps its
            // layout defaults and has no click handlers.
            initialiseVerifyCallView(desc);
        }

        // Verify location data.
        initialiseVerifyLocationView(desc);
        // Verify letter data.
        initialiseVerifyLetterView(desc);

        // Hide Keyboard.
        hideKeyboard(codeEditText);

        // Set verification sent flag.
        final boolean verificationSent = this.verificationStep == AccountBasicsData.VerificationStep.LETTER_VERIFICATION_SENT;

        // Why Verify option.
        whyVerifyTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the info screen without finishing the sheet, so the sheet is still there
                // when the user comes back.
                intentWhyVerifyInfoActivity();
            }
        });

        // Enter code on click listener.
        OnClickListener enterCodeOnClickListener = new OnClickListener() {
            // Shared by both enter-code links; only the identity of the clicked view tells them
            // apart.
            @Override
            public void onClick(View v) {
                // Defines view has been selected for letter sent or not.
                VerifyBottomSheet.this.letterSentView = v == letterSentEnterCodeTextView;
                // Enter code.
                showEnterCode();
            }
        };
        // Enter code option.
        enterCodeTextView.setOnClickListener(enterCodeOnClickListener);
        // Letter sent enter code option.
        letterSentEnterCodeTextView.setOnClickListener(enterCodeOnClickListener);

        // Cancel enter code option.
        cancelTextView.setOnClickListener(new OnClickListener() {
            // Goes back to whichever panel opened the form, as recorded in letterSentView.
            @Override
            public void onClick(View v) {
                // Cancel.
                showDefaultView(VerifyBottomSheet.this.letterSentView);
            }
        });

        // Choose alternative option.
        chooseAlternativeVerifyLinearLayout.setOnClickListener(new OnClickListener() {
            // Always shows the full option list, even when the letter has already been sent.
            @Override
            public void onClick(View v) {
                // Choose alternative option.
                showDefaultView(false);
            }
        });

        // Enter code submit button.
        submitButton.setOnClickListener(new OnClickListener() {
            // Reads the field at click time, so whatever the user typed last is what gets
            // submitted.
            @Override
            public void onClick(View v) {
                // submit code.
                submitCode(codeEditText);
            }
        });

        // When opening straight on the form, letterSentView is seeded from the step so that Cancel
        // leads to the letter-sent panel if a letter went out. Otherwise the default view shows
        // that panel for the same step.
        if (this.enterCodeRequest) {
            this.letterSentView = verificationSent;
            showEnterCode();
        } else {
            // Default view.
            showDefaultView(verificationSent);
        }
    }

    /**
     * Sets up the first carousel card: its left arrow is hidden, its right arrow shows the letter
     * card, and tapping the card starts location verification.
     */
    private void initialiseVerifyLocationView(String desc) {
        // Resources.
        Resources resources = getResources();
        // Title.
        this.verifyLocationView.setTitle(getString(R.string.verify_location_title));
        // Text.
        this.verifyLocationView.setText(getString(R.string.verify_location_text));
        // Image.
        this.verifyLocationView.setImage(resources.getDrawable(R.drawable.verify_locationverify));
        // Hide arrow.
        this.verifyLocationView.hideLeftArrow();
        // Choose an option description.
        TextView choosOptionTextView = (TextView) this.verifyLocationView.findViewById(R.id.textDesc);
        // Set Text.
        choosOptionTextView.setText(desc);
        // Next option.
        this.verifyLocationView.setOnRightArrowClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set visibilities.
                VerifyBottomSheet.this.verifyLocationView.setVisibility(View.GONE);
                // Exactly one card is visible at a time; hiding this card and showing the next one
                // is the whole carousel step.
                VerifyBottomSheet.this.verifyLetterView.setVisibility(View.VISIBLE);
            }
        });
        // Verify location.
        this.verifyLocationView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the sheet: the helper starts the activity for result and then finishes
                // the sheet.
                intentVerifyLocationActivity();
            }
        });
    }

    /**
     * Sets up the middle card, whose left arrow goes back to location and whose right arrow goes
     * on to call, and whose tap starts the letter flow.
     */
    private void initialiseVerifyLetterView(String desc) {
        // Resources.
        Resources resources = getResources();
        // Title.
        this.verifyLetterView.setTitle(getString(R.string.verify_letter_title));
        // Text.
        this.verifyLetterView.setText(getString(R.string.verify_letter_text));
        // Image.
        this.verifyLetterView.setImage(resources.getDrawable(R.drawable.verify_mailverify));
        // Choose an option description.
        TextView choosOptionTextView = (TextView) this.verifyLetterView.findViewById(R.id.textDesc);
        // Set Text.
        choosOptionTextView.setText(desc);
        // Previous option.
        this.verifyLetterView.setOnLeftArrowClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set visibilities.
                VerifyBottomSheet.this.verifyLocationView.setVisibility(View.VISIBLE);
                VerifyBottomSheet.this.verifyLetterView.setVisibility(View.GONE);
            }
        });
        // Next option.
        this.verifyLetterView.setOnRightArrowClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set visibilities.
                VerifyBottomSheet.this.verifyLetterView.setVisibility(View.GONE);
                // Reachable only when a phone number exists, because initialise hides this arrow
                // otherwise.
                VerifyBottomSheet.this.verifyCallView.setVisibility(View.VISIBLE);
            }
        });
        // Verify letter.
        this.verifyLetterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                intentSendLetterActivity();
            }
        });
    }

    /**
     * Sets up the last card: its right arrow is hidden and its left arrow returns to the letter
     * card.
     */
    private void initialiseVerifyCallView(String desc) {
        // Resources.
        Resources resources = getResources();
        // Title.
        this.verifyCallView.setTitle(getString(R.string.verify_call_title));
        // Text.
        this.verifyCallView.setText(getString(R.string.verify_call_text));
        // Image.
        this.verifyCallView.setImage(resources.getDrawable(R.drawable.verify_phoneverify));
        // Hide arrow.
        this.verifyCallView.hideRightArrow();
        // Choose an option description.
        TextView choosOptionTextView = (TextView) this.verifyCallView.findViewById(R.id.textDesc);
        // Set Text.
        choosOptionTextView.setText(desc);
        // Previous option.
        this.verifyCallView.setOnLeftArrowClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set visibilities.
                VerifyBottomSheet.this.verifyLetterView.setVisibility(View.VISIBLE);
                // Mirrors the letter card's right arrow in reverse, which keeps only one card
                // visible.
                VerifyBottomSheet.this.verifyCallView.setVisibility(View.GONE);
            }
        });
        // Verify call option.
        this.verifyCallView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                intentVerifyCallActivity();
            }
        });

    }

    /**
     * Example: true hides the why-verify, option and code sections and shows the letter-sent
     * notice together with the "choose alternative" link. False shows why-verify and the options
     * and hides the rest. The code form is hidden in both cases.
     */
    private void showDefaultView(boolean showVerifyLetterSent) {
        if (showVerifyLetterSent) {
            this.whyVerifyFrameLayout.setVisibility(View.GONE);
            this.verifySectionFrameLayout.setVisibility(View.GONE);
            this.enterCodeFrameLayout.setVisibility(View.GONE);
            this.enterCodeFormLinearLayout.setVisibility(View.GONE);
            this.verifyLetterSentLinearLayout.setVisibility(View.VISIBLE);
            this.chooseAlternativeVerifyLinearLayout.setVisibility(View.VISIBLE);
        } else {
            this.whyVerifyFrameLayout.setVisibility(View.VISIBLE);
            this.verifySectionFrameLayout.setVisibility(View.VISIBLE);
            this.enterCodeFrameLayout.setVisibility(View.GONE);
            this.enterCodeFormLinearLayout.setVisibility(View.GONE);
            this.verifyLetterSentLinearLayout.setVisibility(View.GONE);
            this.chooseAlternativeVerifyLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides everything except the code section and its form; the loading spinner is left
     * untouched.
     */
    private void showEnterCode() {
        this.whyVerifyFrameLayout.setVisibility(View.GONE);
        this.verifySectionFrameLayout.setVisibility(View.GONE);
        this.enterCodeFrameLayout.setVisibility(View.VISIBLE);
        this.enterCodeFormLinearLayout.setVisibility(View.VISIBLE);
        this.verifyLetterSentLinearLayout.setVisibility(View.GONE);
        this.chooseAlternativeVerifyLinearLayout.setVisibility(View.GONE);
    }

    /**
     * INVISIBLE, unlike GONE, keeps the form's space in the layout while the progress bar is
     * shown.
     */
    private void showLoadingSubmitCode() {
        this.enterCodeFrameLayout.setVisibility(View.INVISIBLE);
        this.enterCodeFormLinearLayout.setVisibility(View.INVISIBLE);
        this.loadingProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Called from both API callbacks to put the form back once a response has arrived.
     */
    private void hideLoadingSubmitCode() {
        this.enterCodeFrameLayout.setVisibility(View.VISIBLE);
        this.enterCodeFormLinearLayout.setVisibility(View.VISIBLE);
        this.loadingProgressBar.setVisibility(View.GONE);
    }

    /**
     * Blank input only shows a toast and sends no request. Otherwise the spinner is shown and the
     * code is sent to VerificationHandler.verify, whose callback decides between the success
     * screen and an error toast.
     */
    private void submitCode(EditText codeEditText) {
        String code = codeEditText.getText().toString();
        if (ObjectUtil.isNullOrEmpty(code)) {
            // No data entered.
            String noDataEntered = getString(R.string.no_data_entered);
            // Show message.
            Toast.makeText(this.gaBaseFragmentActivity, noDataEntered, Toast.LENGTH_LONG).show();
        } else {
            // Show loading.
            showLoadingSubmitCode();
            // Submit code.
            VerificationHandler.verify(this.gaBaseFragmentActivity, code, new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    // Skips all UI and storage work if the host activity is no longer active by
                    // the time the response arrives.
                    if (VerifyBottomSheet.this.gaBaseFragmentActivity.isActive()) {
                        // Hide loading.
                        hideLoadingSubmitCode();
                        // Get user account.
                        AccountBasicsData userAccount = Preferences.getUserAccount(VerifyBottomSheet.this.gaBaseFragmentActivity);
                        // With no stored account, the preference update and the HomeActivity
                        // resets are skipped, but the success screen is still opened.
                        if (userAccount != null) {
                            // Set verification status.
                            userAccount.setVerificationStatus(VerificationStatus.VERIFIED);
                            // Set preference.
                            Preferences.setUserAccount(VerifyBottomSheet.this.gaBaseFragmentActivity, userAccount);
                            // Reset account basics data.
                            HomeActivity.resetAccountBasicsData();
                            // Set account data changed.
                            HomeActivity.setAccountDataChanged();
                        }
                        // Intent verify success info activity.
                        if (VerifyBottomSheet.this.isActive()) {
                            // Checked separately because the sheet itself may have gone away even
                            // though the host activity is still active.
                            intentVerifySuccessInfoActivity();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, String errorMessage) {
                    // Failure is gated only on the sheet being active; on failure the form comes
                    // back and a generic error toast is shown.
                    if (VerifyBottomSheet.this.isActive()) {
                        // Hide loading.
                        hideLoadingSubmitCode();
                        // Verify code error.
                        String verifyCodeError = getString(R.string.verify_code_error);
                        // Show message.
                        Toast.makeText(VerifyBottomSheet.this.gaBaseFragmentActivity, verifyCodeError, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private void hideKeyboard(EditText codeEditText) {
        // Uses the code field's window token, and does nothing if the input service cannot be
        // obtained.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(codeEditText.getWindowToken(), 0);
        }
    }

    /**
     * Started from the fragment with plain startActivity and no request code, so no result comes
     * back and the sheet stays open.
     */
    private void intentWhyVerifyInfoActivity() {
        FragmentActivity activity = getActivity();
        Intent intent = new Intent(activity, WhyVerifyInfoActivity.class);
        startActivity(intent);
    }

    private void intentVerifyLocationActivity() {
        // Get activity.
        Activity activity = getActivity();
        // The account is used only for the log line; a missing account skips the log but still
        // starts verification.
        AccountBasicsData userAccount = Preferences.getUserAccount(this.gaBaseFragmentActivity);
        if (userAccount != null) {
            // User click geo location verification.
            String message = String.format(getString(R.string.log_message_user_click_geo_location_verification),
                    userAccount.getId());
            // Logs the user's account id, formatted into the message, at Info level.
            LogHandler.log(activity, LogHandler.LogType.Info, message, "");
        }
        // Create intent.
        Intent intent = new Intent(activity, VerifyLocationActivity.class);
        // Start activity.
        activity.startActivityForResult(intent, AppConstants.REQUEST_CODE_VERIFY_ADDRESS);
        // Finish this bottom sheet.
        finish();
    }

    /**
     * Starting for result on the host activity means the result is sent to the host under
     * REQUEST_CODE_SEND_LETTER, not to this sheet, which is finished straight afterwards.
     */
    private void intentSendLetterActivity() {
        // Get activity.
        Activity activity = getActivity();
        // Create intent.
        Intent intent = new Intent(activity, SendLetterActivity.class);
        // Start activity.
        activity.startActivityForResult(intent, AppConstants.REQUEST_CODE_SEND_LETTER);
        // Finish this bottom sheet.
        finish();
    }

    /**
     * Same pattern as the letter flow, with the result sent to the host under
     * REQUEST_CODE_VERIFY_CALL.
     */
    private void intentVerifyCallActivity() {
        // Get activity.
        Activity activity = getActivity();
        // Create intent.
        Intent intent = new Intent(activity, VerifyCallActivity.class);
        // Start activity.
        activity.startActivityForResult(intent, AppConstants.REQUEST_CODE_VERIFY_CALL);
        // Finish this bottom sheet.
        finish();
    }

    /**
     * Uses the same request code as location verification, so the host receives this screen's
     * result under REQUEST_CODE_VERIFY_ADDRESS.
     */
    private void intentVerifySuccessInfoActivity() {
        // Get activity.
        Activity activity = getActivity();
        // Create intent.
        Intent intent = new Intent(activity, VerifySuccessInfoActivity.class);
        // Start activity.
        activity.startActivityForResult(intent, AppConstants.REQUEST_CODE_VERIFY_ADDRESS);
        // Finish this bottom sheet.
        finish();
    }
}
