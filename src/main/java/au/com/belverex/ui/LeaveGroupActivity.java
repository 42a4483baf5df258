/*
 * Shows who left a group, their stated reason and how long ago, using either intent extras or a
 * fetched notification. initialise binds the three state views and records the notification id. A
 * non-empty "param_item_id" then starts a NotificationsHandler request whose result is decoded
 * into plain strings; otherwise the name, reason, avatar and time come straight from extras. Both
 * paths end in showLeaveGroup, which builds the styled title, switches to the content view and
 * marks the notification read. Missing data leads to showError, so the screen moves between
 * loading, error and content states.
 */
package au.com.belverex.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.ImageItem;
import au.com.belverex.api.data.NotificationsList;
import au.com.belverex.api.data.SingleNotificationData;
import au.com.belverex.api.data.TimestampData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.NotificationsHandler;
import au.com.belverex.storage.Preferences;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.CustomDate;
import au.com.belverex.utils.ObjectUtil;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

public class LeaveGroupActivity extends GABaseFragmentActivity {
    private TextView errorTextView;
    private View loadingProgressBarView;
    private View contentLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_group);
        setupActionBar();
        initialise();
    }

    private void initialise() {
        // These views are bound first because every early return below goes through showError,
        // which uses them.
        errorTextView = (TextView) findViewById(R.id.textView_error);
        loadingProgressBarView = findViewById(R.id.progressBar_loading);
        contentLinearLayout = findViewById(R.id.linearLayout_content);

        Intent intent = getIntent();
        if (intent == null) {
            showError(null);
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            showError(null);
            return;
        }

        // The id used for the fetch comes from "param_item_id", while setNotificationId gets
        // "param_notification_id"; the latter is stored on every path that gets this far.
        String notificationId = bundle.getString("param_item_id");
        setNotificationId(bundle.getString("param_notification_id"));
        if (!ObjectUtil.isNullOrEmpty(notificationId)) {
            requestData(notificationId);
            return;
        }

        String name = bundle.getString("param_item_name");
        String reason = bundle.getString("param_item_description");
        String image = bundle.getString("param_avatar");
        String timestamp = bundle.getString("param_time_ago");

        showLeaveGroup(name, reason, image, timestamp);
    }

    private void requestData(String notificationId) {
        NotificationsHandler.getNotificationDetails(this, notificationId,
                new ApiCallback() {
                    @Override
                    public void onSuccess(Data result) {
                        if (!isActive()) return;
                        try {
                            // Any null along this getter chain, or a result of the wrong type,
                            // throws; the catch turns that into the generic error and a
                            // Crashlytics report.
                            SingleNotificationData.Data data = ((SingleNotificationData) result).getData();
                            NotificationsList.Data.Item.NotificationMeta.Account account = data.getNotificationMeta().getAccount();
                            ImageItem image = account.getAvatar();
                            TimestampData encodedTimestamp = data.getTimestamp();

                            AccountBasicsData myAccount = Preferences.getUserAccount(LeaveGroupActivity.this);
                            // With no stored account, the timezone stays null and CustomDate
                            // receives null for it.
                            String timezone = myAccount == null ? null :
                                    myAccount.getTimezone();

                            CustomDate timestamp = new CustomDate(encodedTimestamp.getDate(), timezone, LeaveGroupActivity.this);
                            // Name and message go through decodeHtml here, unlike the extras path,
                            // whose strings are used as given.
                            String name = ObjectUtil.decodeHtml(account.getName());
                            String reason = ObjectUtil.decodeHtml(account.getMessage());
                            String avatar = image.getMedium();
                            String timeAgo = timestamp.getFormatedIntervalUntilNow();

                            showLeaveGroup(name, reason, avatar, timeAgo);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showError(null);
                            Crashlytics.logException(e);
                        }
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        if (!isActive()) return;
                        // Only show the server's message for bad request and forbidden responses
                        error = (code == 400 || code == 403) ? error : null;
                        showError(error);
                    }
                });
    }

    private void showLeaveGroup(String name, String reason, String image, String timestamp) {
        // The title is built around the name, so without one nothing can be shown and the error
        // state is used.
        if (ObjectUtil.isNullOrEmpty(name)) {
            showError(null);
            return;
        }

        ImageView imageAvatar = (ImageView) findViewById(R.id.imageAvatar);
        TextView titleText = (TextView) findViewById(R.id.titleText);
        TextView leaveReasonText = (TextView) findViewById(R.id.leaveReasonText);
        TextView timeAgoText = (TextView) findViewById(R.id.timeAgoText);

        // The avatar is optional; with no URL, the image view keeps whatever the layout gives it.
        if (!ObjectUtil.isNullOrEmpty(image)) {
            Picasso.with(this)
                    .load(image)
                    .into(imageAvatar);
        }

        String text;
        SpannableString spanString;
        // An empty reason hides the quote line and switches the title wording.
        if (ObjectUtil.isNullOrEmpty(reason)) {
            text = name + " did not provide a reason for leaving the group:";
            spanString = new SpannableString(text);
            leaveReasonText.setVisibility(View.GONE);
        } else {
            text = name + " gave the following reason for leaving the group:";
            spanString = new SpannableString(text);
            leaveReasonText.setVisibility(View.VISIBLE);
            leaveReasonText.setText("\"" + reason + "\"");
        }

        // For a name "Abc", text starts "Abc did not…", so the bold span covers 0 to 3 and the
        // grey span runs from 4 to the end, skipping the space after the name. This relies on the
        // name sitting at the start of text.
        spanString.setSpan(new StyleSpan(Typeface.BOLD),
                text.indexOf(name),
                text.indexOf(name) + name.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(getApplication().getResources().getColor(R.color.grey)),
                name.length() + 1,
                text.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        titleText.setText(spanString);
        timeAgoText.setText(timestamp);

        showContent();
        // Reached only after the content is shown, so a notification is marked read only when its
        // details were displayed.
        markNotificationAsRead();
    }

    private void showContent() {
        loadingProgressBarView.setVisibility(View.GONE);
        errorTextView.setVisibility(View.GONE);
        contentLinearLayout.setVisibility(View.VISIBLE);
    }

    private void showError(String error) {
        // Falls back to the generic message for null or empty input, and hides the loading and
        // content views so only the error shows.
        String text = ObjectUtil.isNullOrEmpty(error) ? getString(R.string.label_oops_something_went_wrong) : error;
        errorTextView.setText(text);

        loadingProgressBarView.setVisibility(View.GONE);
        contentLinearLayout.setVisibility(View.GONE);
        errorTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true so the options menu is shown, though nothing is inflated here.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int action = item.getItemId();

        if (action == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back, including the home arrow above, goes through ActivityUtil instead of the default
        // Activity behaviour, since super is not called.
        ActivityUtil.getInstance().onBackPressed(this);
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        // getActionBar can return null when the window has no action bar, and styling is then
        // skipped; the title is cleared to leave only the up arrow on the green bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_green)));
            actionBar.setTitle(null);
        }
    }
}
