/*
 * Lets the member change the month and year they moved to the suburb and save it to the profile.
 * onCreate puts the intent's value into both residentSince and newResidentSince. The date picker
 * changes only newResidentSince, and comparing the two sets dataChanged and whether Save is
 * enabled. Save, or the positive button of the save-changes dialog shown on back, calls
 * submitData. submitData swaps the content for a progress bar and sends the update, then either
 * returns the value to the caller and finishes, or restores the content and shows the error.
 */
package au.com.belverex.ui.profile;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.handlers.AccountHandler;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.ui.DatePickerFragmentDialog;
import au.com.belverex.ui.GABaseFragmentActivity;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.utils.DateUtil;
import au.com.belverex.utils.ObjectUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits the month and year the member moved to the suburb. The value is kept as yyyy-MM-dd (first
 * of the month), saved under "residentSince" through update-profile and returned with result
 * AppConstants.RESULT_CODE_RESIDENCE_SINCE under the same key it came in with.
 */
public class AccountResidenceSinceActivity extends GABaseFragmentActivity {

    private View actionBarIconLinearLayout;
    private View actionBarIconImageView;
    private TextView actionBarItemTextView;

    private View taskProgressBar;
    private View contentLinearLayout;
    private TextView residentSinceTextView;

    /**
     * residentSince keeps the value the screen was opened with and is never reassigned.
     * newResidentSince holds the current choice and is the value shown, sent and returned. Both
     * are null when the intent carries no value.
     */
    private String residentSince;
    private String newResidentSince;

    /**
     * False while the update request runs; back presses are then ignored.
     */
    private boolean allow = true;
    /**
     * Recomputed on every date pick against the original value, so picking the original month
     * again clears it and back then finishes without asking.
     */
    private boolean dataChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_residence_since);

        // Because this starts equal to the original, Save stays off and back exits directly until
        // a different month is picked.
        residentSince = getIntent().getStringExtra("residentSince");
        newResidentSince = residentSince;

        initialiseActionBar();
        initialise();
    }

    @Override
    public void onBackPressed() {
        // The toolbar's back arrow also calls this method, so it too does nothing while allow is
        // false.
        if (allow) {
            if (dataChanged)
                showSaveData();
            else
                finish();
        }
    }

    private void initialiseActionBar() {
        View actionBarView = findViewById(R.id.layout_action_bar);

        actionBarIconLinearLayout = actionBarView.findViewById(R.id.linearLayout_action_bar_icon);
        actionBarIconImageView = actionBarView.findViewById(R.id.imageView_action_bar_icon);
        actionBarItemTextView = actionBarView.findViewById(R.id.textView_action_bar_item);

        // The title is literal text in the layout, so no title resource is passed.
        setupNaboActionBar(actionBarView,
                R.drawable.selector_icon_arrow_back,
                0,
                R.string.label_save,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitData();
                    }
                });

        // Save is enabled once a date different from the original is picked.
        actionBarItemTextView.setEnabled(false);
    }

    private void initialise() {
        taskProgressBar = findViewById(R.id.progressBar_task);
        contentLinearLayout = findViewById(R.id.linearLayout_content);
        residentSinceTextView = findViewById(R.id.textView_resident_since);

        showResidentSince();

        residentSinceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
    }

    private void showDatePicker() {
        DatePickerFragmentDialog datePickerFragmentDialog = new DatePickerFragmentDialog();
        // The day is always stored as 1, so picking 14 March or 28 March of the same year gives
        // the same value; only a different month or year counts as a change.
        datePickerFragmentDialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only month and year count; monthOfYear is zero-based like Calendar.MONTH.
                newResidentSince = DateUtil.getInstance().getFormattedTimestamp(year, monthOfYear, 1,
                        getString(R.string.format_date_yyyy_MM_dd));
                showResidentSince();

                // Compared with the value the screen opened with, not with the previous pick, so
                // Save reflects the net difference.
                dataChanged = ObjectUtil.hasContentChanged(newResidentSince, residentSince);
                actionBarItemTextView.setEnabled(dataChanged);
            }
        });
        datePickerFragmentDialog.show(getFragmentManager(), "datePickerFragment");
    }

    /**
     * Leaves the layout's prompt in place while no date is known.
     */
    private void showResidentSince() {
        String text = DateUtil.getInstance().getNaboResidentSince(this, newResidentSince,
                R.string.format_date_MMMM_yyyy, R.string.label_resident_since);
        if (text != null) {
            residentSinceTextView.setText(text);
        }
    }

    /**
     * Both toolbar actions are disabled and the back icon hidden, so neither can be used while the
     * update runs.
     */
    private void showTaskProgress() {
        allow = false;

        actionBarIconImageView.setVisibility(View.INVISIBLE);
        actionBarIconLinearLayout.setEnabled(false);
        actionBarItemTextView.setEnabled(false);

        taskProgressBar.setVisibility(View.VISIBLE);
        contentLinearLayout.setVisibility(View.GONE);
    }

    /**
     * Undoes showTaskProgress after a failed update; Save is enabled again so the same value can
     * be resent.
     */
    private void showContent() {
        allow = true;

        actionBarIconImageView.setVisibility(View.VISIBLE);
        actionBarIconLinearLayout.setEnabled(true);
        actionBarItemTextView.setEnabled(true);

        taskProgressBar.setVisibility(View.GONE);
        contentLinearLayout.setVisibility(View.VISIBLE);
    }

    private void submitData() {
        // With no chosen value no request is made and the screen stays as it is; the dialog's
        // positive button can also lead here.
        if (ObjectUtil.isNullOrEmpty(newResidentSince)) {
            return;
        }

        showTaskProgress();

        Map<String, Object> data = new HashMap<>();
        data.put("residentSince", newResidentSince);

        AccountHandler.getInstance().updateProfile(this, data, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                // The UI is touched only while isActive() holds. On success the progress bar stays
                // up, because intentResultSet finishes the screen at once.
                if (isActive()) {
                    intentResultSet();
                }
            }

            @Override
            public void onFailure(int code, String message) {
                // The form is restored before the error appears, so after dismissing it the member
                // can retry or leave.
                if (isActive()) {
                    showContent();
                    DialogNotification.getInstance().show(AccountResidenceSinceActivity.this, message);
                }
            }
        });
    }

    /**
     * The negative choice finishes without calling setResult, so the caller receives no new value.
     */
    private void showSaveData() {
        DialogInterface.OnClickListener onPositiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                submitData();
            }
        };

        DialogInterface.OnClickListener onNegativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        };
        DialogNotification.getInstance().showSaveChanges(this, onPositiveListener, onNegativeListener);
    }

    /**
     * Reached only after the update call reported success, so the caller receives the value that
     * was sent.
     */
    private void intentResultSet() {
        Intent intent = new Intent();
        intent.putExtra("residentSince", newResidentSince);

        // Read by AccountActivity.intentEditActivityResult, which passes it to
        // AccountInfoFragment.updateResidenceSince.
        setResult(AppConstants.RESULT_CODE_RESIDENCE_SINCE, intent);

        finish();
    }
}
