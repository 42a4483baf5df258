/*
 * Sends a report about an item as soon as the screen opens, then replaces a loading view with
 * either a thank-you message or an error. onCreate reads the report fields from intent extras,
 * then calls ReportItemHandler. Its callback hides the progress bar and fills the content, and
 * both outcomes wire the close button to end the activity with RESULT_OK. The reportByOthers flag
 * does not change what is sent, only which icon, title and info text are shown.
 */
package au.com.belverex.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.ReportItemHandler;
import au.com.belverex.type.ItemOriginScope;
import au.com.belverex.utils.ObjectUtil;

import com.squareup.picasso.Picasso;

public class ItemReportedActivity extends GABaseActivity {
    private String itemId;
    private String itemType;
    private String reasonKey;
    private String description;
    private boolean reportByOthers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_reported);

        // Must run before reportItem, which sends the fields this fills; the extras are read
        // without a null check, so the launching intent has to carry them.
        intentData();
        reportItem();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void intentData() {
        Bundle bundle = getIntent().getExtras();
        itemId = bundle.getString("param_item_id", null);
        itemType = bundle.getString("param_item_type", null);
        reasonKey = bundle.getString("param_item_key", null);
        description = bundle.getString("param_item_description", null);
        reportByOthers = bundle.getBoolean("param_item_flag", false);
    }

    private void showMessage() {
        ImageView iconImageView = (ImageView) findViewById(R.id.imageView_icon);
        TextView titleTextView = (TextView) findViewById(R.id.textView_title);
        TextView infoTextView = (TextView) findViewById(R.id.textView_info);
        Button closeButton = (Button) findViewById(R.id.button_close);

        initialiseContent(iconImageView, titleTextView, infoTextView);
        initialiseClose(closeButton);
    }

    private void initialiseContent(ImageView iconImageView, TextView titleTextView, TextView infoTextView) {
        int drawable;
        String title;
        int info;

        if (reportByOthers) {
            drawable = R.drawable.ic_reported;
            // When others have already reported the item, the title names its type, with "account"
            // shown as the member scope key instead; itemType must be non-null on this branch.
            String type = itemType.equals("account") ? ItemOriginScope.Member.getKey(): itemType;
            title = String.format(getString(R.string.label_thanks_for_reporting), type);
            info = R.string.label_neighbours_already_reported;
        } else {
            drawable = R.drawable.ic_report_sent;
            title = getString(R.string.label_thanks_bringing_our_attention);
            info = R.string.label_will_be_reviewed_shortly;
        }

        Picasso.with(this).load(drawable).into(iconImageView);
        titleTextView.setText(title);
        infoTextView.setText(info);

        // Only the success path makes the icon and title visible; showError leaves them as the
        // layout sets them.
        iconImageView.setVisibility(View.VISIBLE);
        titleTextView.setVisibility(View.VISIBLE);
    }

    private void showError(String error) {
        TextView infoTextView = (TextView) findViewById(R.id.textView_info);
        Button closeButton = (Button) findViewById(R.id.button_close);

        // A null or empty server message falls back to the generic error string.
        infoTextView.setText(ObjectUtil.isNullOrEmpty(error) ?
                getString(R.string.label_oops_something_went_wrong) : error);
        initialiseClose(closeButton);
    }

    private void initialiseClose(Button closeButton) {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intentClose();
            }
        });
    }

    private void intentClose() {
        // Success and failure both close through here, so the caller gets RESULT_OK either way.
        setResult(RESULT_OK, null);
        finish();
    }

    private void reportItem() {
        ReportItemHandler.reportMessage(getApplicationContext(), itemId, itemType, reasonKey, description,
                new ApiCallback() {
                    @Override
                    public void onSuccess(Data result) {
                        // Skips all view work when isActive() is false, since the response may
                        // arrive after the screen has gone.
                        if (!isActive()) return;
                        hideLoading();
                        showMessage();
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        if (!isActive()) return;
                        hideLoading();
                        showError(error);
                    }
                });
    }

    private void hideLoading() {
        // Swaps the progress bar for the scroll view so the message or error filled in next is
        // visible.
        View progressBar = findViewById(R.id.progressBar);
        View contentContainer = findViewById(R.id.scrollView_content);

        progressBar.setVisibility(View.GONE);
        contentContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void resumeLastOperation() {
    }
}
