package au.com.belverex.ui.verification;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.ui.GABaseActivity;

/**
 * Why the address is verified, opened from the verify bottom sheet. It uses the layout of the
 * registration screen's whyVerifyAddress; "Got it" closes it.
 */
public class WhyVerifyInfoActivity extends GABaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.why_verify_address);

        ((TextView) findViewById(R.id.textView1)).setText("Why verify your address?");
        ((TextView) findViewById(R.id.textView3)).setText("Verifying shows your neighbours that you really live in your suburb, "
                + "so everyone knows who they are talking to. Your address is only visible to people in your suburb "
                + "and is never shared with third parties.");

        findViewById(R.id.got_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Static text; there is nothing to retry.
     */
    @Override
    protected void resumeLastOperation() {

    }
}
