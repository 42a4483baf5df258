/*
 * Shows the user's stored postal address and lets them request a verification letter through
 * LoginHandler.sendVerification. The send button is disabled while the request is pending and
 * re-enabled by either callback, but only if isActive() still holds when the reply arrives. On
 * success it posts a VerificationLetterSentEvent on the default EventBus, sets letterSent and
 * shows a confirmation dialog whose OK button closes the screen. Every exit goes through
 * onBackPressed, which returns RESULT_OK with letterSent under param_item_flag.
 */
package au.com.belverex.ui.verification;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.LoginHandler;
import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.BasicErrorHandler;
import au.com.belverex.ui.GABaseActivity;
import au.com.belverex.ui.utils.DialogNotification;

import org.greenrobot.eventbus.EventBus;

public class SendLetterActivity extends GABaseActivity {

    /**
     * Reported to the caller as param_item_flag and set to true only in showAlert, so closing the
     * screen before a successful send returns false.
     */
    private boolean letterSent = false;

    private Button sendLetterNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sent_letter);

        // The address comes from the locally stored account when the screen is created and is not
        // read again later.
        AccountBasicsData account = Preferences.getUserAccount(this);

        TextView textViewAddress = (TextView)findViewById(R.id.address_text);
        textViewAddress.setText(account.getFormattedAddress());

        sendLetterNow = (Button)findViewById(R.id.button_send_letter_now);
        sendLetterNow.setEnabled(true);
        sendLetterNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button first stops a second tap from sending a duplicate request
                // while this one is pending.
                sendLetterNow.setEnabled(false);

                LoginHandler.sendVerification(getApplicationContext(), new ApiCallback() {
                    @Override
                    public void onSuccess(Data data) {
                        // UI work is skipped if the activity is no longer active by the time the
                        // reply arrives.
                        if (isActive()){
                            sendLetterNow.setEnabled(true);

                            // The event is posted before the dialog, so subscribers learn of the
                            // send even if the user never taps OK.
                            EventBus.getDefault().post(new VerificationLetterSentEvent());

                            showAlert();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorText) {
                        if (isActive()){
                            sendLetterNow.setEnabled(true);

                            // The API's error code and text go to the shared handler, which
                            // displays them against this activity.
                            BasicErrorHandler.displayMessage(SendLetterActivity.this, errorCode, errorText);
                        }
                    }
                });
            }
        });

        View buttonClose = findViewById(R.id.button_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onBackPressed() {
        // Back, the close button and the dialog's OK all end here, so they return the same result:
        // RESULT_OK, with param_item_flag telling whether a letter was sent.
        Intent result = new Intent();
        result.putExtra("param_item_flag", letterSent);

        setResult(Activity.RESULT_OK, result);

        finish();
    }

    /**
     * Replays the send by simulating a tap, so it runs the same disable-and-send path as a user
     * tap.
     */
    protected void resumeLastOperation(){
        sendLetterNow.callOnClick();
    }

    private void showAlert(){
        // Set before the dialog is shown, so the flag is already true however the screen is left
        // afterwards.
        letterSent = true;

        String message = getString(R.string.send_letter_alert_message);
        String buttonText = getString(R.string.label_ok);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Closing the dialog and then leaving through onBackPressed returns the result
                // with letterSent already true.
                dialog.dismiss();
                onBackPressed();
            }
        };

        // No title and no second button are passed, so the dialog offers only OK.
        DialogNotification.getInstance().show(this, null, message, buttonText, listener, null, null);
    }

}
