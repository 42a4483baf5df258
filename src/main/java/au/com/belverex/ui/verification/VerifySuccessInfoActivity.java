/*
 * Confirmation screen that VerifyLocationActivity opens after a verified location. Cancel and back
 * both go through onBackPressed, which returns RESULT_OK with param_item_flag set to true.
 * VerifyLocationActivity forwards that result to its own caller. resumeLastOperation is empty
 * because this screen has no operation to replay.
 */
package au.com.belverex.ui.verification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import au.com.belverex.R;
import au.com.belverex.ui.GABaseActivity;

public class VerifySuccessInfoActivity extends GABaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify_success);

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {

        Intent result = new Intent();
        result.putExtra("param_item_flag", true);

        setResult(Activity.RESULT_OK, result);

        finish();
    }

    protected void resumeLastOperation(){

    }

}
