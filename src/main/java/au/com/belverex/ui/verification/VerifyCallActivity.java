/*
 * Offers phone-call verification. On creation it asks VerificationHandler.callVerify for the
 * number that will be called, then shows either that number or an error layout. Tapping the call
 * button asks VerificationHandler.callHome to place the call. On success the screen finishes with
 * RESULT_OK and paramEnterCode set to true; on failure it restores the button and the layout.
 * showProgress and hideProgress swap a progress bar with the whole rootLayout, so the content
 * reappears only on paths that reach hideProgress, and callbacks touch views only while isActive()
 * holds.
 */
package au.com.belverex.ui.verification;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.CallVerificationData;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.VerificationHandler;
import au.com.belverex.ui.GABaseActivity;

public class VerifyCallActivity extends GABaseActivity {

    /**
     * Empty until the lookup succeeds. It then holds the first number returned by the API and is
     * shown in textViewDesc2.
     */
    private String phoneNumber = "";

    private TextView textViewDesc3;
    private TextView textViewDesc;
    private TextView textViewDesc2;
    private Button buttonCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify_call);

        textViewDesc3 = (TextView)findViewById(R.id.textDesc3);
        textViewDesc = (TextView)findViewById(R.id.textDesc1);
        textViewDesc2 = (TextView)findViewById(R.id.textDesc2);

        buttonCall = (Button)findViewById(R.id.buttonCall);
        buttonCall.setEnabled(true);

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        buttonCall.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Disabled to block repeat taps while the call request is pending, and re-enabled
                // by both callbacks.
                buttonCall.setEnabled(false);

                showProgress();

                VerificationHandler.callHome(VerifyCallActivity.this, new ApiCallback() {
                    @Override
                    public void onSuccess(Data data) {
                        if (isActive()){
                            buttonCall.setEnabled(true);

                            Intent result = new Intent();
                            // paramEnterCode is set to true only on this success path. The screen
                            // finishes without hiding progress because it is closing.
                            result.putExtra("paramEnterCode", true);
                            setResult(Activity.RESULT_OK, result);

                            finish();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorText) {
                        // On failure no message is shown. The button and the content come back so
                        // the user can try again.
                        if (isActive())  {
                            buttonCall.setEnabled(true);
                            hideProgress();
                        }
                    }
                });
            }
        });

        // The lookup starts after the listeners are set, and its progress overlay hides the
        // content as soon as the screen opens.
        lookupPhoneNumber();
    }

    /**
     * Repeats the call request through the button's click listener, including its disable and
     * progress steps.
     */
    protected void resumeLastOperation(){
        buttonCall.callOnClick();
    }

    /**
     * Every outcome ends in hideProgress. Only a non-null first entry with a non-null number shows
     * the call layout. Null data, a null or empty array, a null entry, a null number and an API
     * failure all show the error layout.
     */
    private void lookupPhoneNumber(){
        showProgress();

        VerificationHandler.callVerify(getApplicationContext(), new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if (isActive()) {
                    if (data != null) {
                        // The cast assumes callVerify delivers CallVerificationData for this
                        // request.
                        CallVerificationData callResult = (CallVerificationData)data;
                        CallVerificationData.CallVerification[] callData = callResult.getData();
                        // Only the first entry is used. With a two-entry array, for example, the
                        // first number is shown and the second is ignored.
                        if ((callData != null) && (callData.length > 0)) {
                            if ((callData[0] != null) && (callData[0].getNumber() != null)) {
                                phoneNumber = callData[0].getNumber();

                                updateLayoutCall();

                                hideProgress();
                            } else {
                                updateLayoutError();
                                hideProgress();
                            }
                        } else {
                            updateLayoutError();
                            hideProgress();
                        }
                    } else {
                        updateLayoutError();
                        hideProgress();
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorText) {
                if (isActive()){
                    updateLayoutError();
                    hideProgress();
                }
            }
        });
    }

    /**
     * The error layout hides the call button, so the user can only cancel from here. The red
     * second line carries the first error string.
     */
    private void updateLayoutError(){
        textViewDesc2.setText(R.string.verify_call_error_1);
        textViewDesc2.setTextColor(Color.RED);
        textViewDesc3.setText(R.string.verify_call_error_2);
        buttonCall.setVisibility(Button.GONE);
        textViewDesc.setVisibility(View.GONE);
    }

    /**
     * Leaves the call button's visibility as the layout defines it. The looked-up number replaces
     * whatever textViewDesc2 held.
     */
    private void updateLayoutCall(){
        textViewDesc.setText(R.string.verify_call_desc_1);
        textViewDesc3.setText(R.string.verify_call_desc_2);

        textViewDesc.setVisibility(View.VISIBLE);
        textViewDesc2.setText(phoneNumber);
    }

    private void hideProgress(){
        View progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        findViewById(R.id.rootLayout).setVisibility((View.VISIBLE));
    }

    /**
     * The progress bar and rootLayout are toggled in opposite directions, so exactly one of them
     * is visible.
     */
    private void showProgress(){
        View progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        findViewById(R.id.rootLayout).setVisibility((View.GONE));
    }

}
