package au.com.belverex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.utils.DateUtil;

/**
 * A business offer's terms and conditions, opened from the offer row in the feed. The validity
 * period is worded as in the feed row (DateUtil.getString with the account's timezone offset).
 */
public class TermsConditionsActivity extends GABaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_conditions);

        setupNaboActionBar(findViewById(R.id.layout_action_bar), R.drawable.selector_icon_arrow_back, 0, 0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, null);

        Intent intent = getIntent();
        String description = intent.getStringExtra("param_item_description");
        long startTime = intent.getLongExtra("param_item_start_timestamp", 0);
        long endTime = intent.getLongExtra("param_item_end_timestamp", 0);
        int timezoneOffset = intent.getIntExtra("param_item_offset", 0);

        DateUtil dateUtil = DateUtil.getInstance();
        String offerDate = dateUtil.getString(this, dateUtil.getState(startTime, endTime), startTime, endTime, timezoneOffset);

        ((TextView) findViewById(R.id.textView_offer_date)).setText(offerDate);
        ((TextView) findViewById(R.id.textView_terms_conditions)).setText(description);
    }

    /**
     * Nothing is loaded, so there is nothing to retry.
     */
    @Override
    protected void resumeLastOperation() {

    }
}
