/*
 * Form for adding or editing one household child, made up of a name and a birth date. When the
 * launching intent carries a child as JSON under "param_item_json_data", the screen runs in edit
 * mode: fields are prefilled, the action item reads Update and a delete button appears. The action
 * item is enabled only when the name or date differs from the loaded values. Tapping it validates
 * the form and returns the child as JSON, while a confirmed delete returns null JSON. Either way
 * the result goes back with RESULT_CODE_HOUSEHOLD and the received index, and the screen finishes.
 */
package au.com.belverex.ui;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.account.AccountChild;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.utils.DateUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;

public class HouseholdChildActivity extends GABaseFragmentActivity {

    private TextInputEditText nameEditText;
    private TextView birthDateTextView;
    private TextView errorNameTextView;
    private TextView errorBirthDateTextView;

    private TextView actionBarItemTextView;

    /**
     * Birth date kept as three ints in Calendar convention (month zero-based); -1 in any of them
     * means no date chosen yet.
     */
    private int birthDateYear = -1;
    private int birthDateMonth = -1;
    private int birthDateDayOfMonth = -1;

    /**
     * Null in add mode; in edit mode it is the parsed child, which getJson later overwrites in
     * place.
     */
    private AccountChild accountChild;
    /**
     * Passed back untouched in the result so the caller can match it to its list entry; -1 when
     * the intent has none.
     */
    private int childIndex = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_household_child);

        // Must run first: both the action bar and the form branch on whether accountChild was
        // loaded.
        intentData();
        initialiseActionBar();
        initialise();
    }


    private void intentData() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                String childJson = bundle.getString("param_item_json_data");
                Gson gson = new Gson();
                // Gson returns null for a null string, so a missing key leaves accountChild null
                // and the screen in add mode.
                accountChild = gson.fromJson(childJson, AccountChild.class);

                childIndex = bundle.getInt("param_index", -1);
            }
        }
    }


    private void initialiseActionBar() {
        View view = findViewById(R.id.layout_action_bar);

        actionBarItemTextView = view.findViewById(R.id.textView_action_bar_item);

        setupNaboActionBar(view, R.drawable.selector_icon_arrow_back, R.string.label_children, (accountChild == null) ? R.string.label_add : R.string.label_update, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addUpdateChild();
            }
        });

        // Starts disabled; updateActionItemState, called whenever the name or date changes,
        // decides the real state.
        actionBarItemTextView.setEnabled(false);
    }


    private void initialise() {
        View layoutBirthDate = findViewById(R.id.linearLayout_birth_date);

        View clearNameImageView = findViewById(R.id.imageView_name_clear);
        nameEditText = findViewById(R.id.editText_name);

        birthDateTextView = findViewById(R.id.textView_birth_date);

        errorNameTextView = findViewById(R.id.textView_error_name);
        errorBirthDateTextView = findViewById(R.id.textView_error_birth_date);


        if (accountChild != null) {
            // Set before the text watcher is attached below, so prefilling the name does not fire
            // it.
            nameEditText.setText(ObjectUtil.getHtmlSpanned(accountChild.getName()));
            // Also stores the three date fields and re-evaluates the action item.
            setBirthDateSelection(accountChild.getDate());
        } else {
            birthDateTextView.setText(R.string.label_please_select);
        }

        layoutBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBirthDateDialog();
            }
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateActionItemState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        initialiseListener(nameEditText, clearNameImageView, textWatcher);

        initialiseDeleteButton();
    }


    private void initialiseListener(final EditText editText, final View clearImageView, TextWatcher textWatcher) {
        editText.addTextChangedListener(textWatcher);

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The clear icon shows only while the field has focus; INVISIBLE keeps its space
                // so the layout does not shift.
                int visibility = hasFocus ? View.VISIBLE : View.INVISIBLE;
                clearImageView.setVisibility(visibility);
            }
        });

        clearImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through the text watcher, so the action item is re-evaluated.
                editText.setText(null);
            }
        });
    }


    private void initialiseDeleteButton() {
        Button deleteButton = findViewById(R.id.button_delete);

        int visibility = View.GONE;

        // Deleting only makes sense for an existing child, so the button stays GONE in add mode.
        if (accountChild != null) {
            visibility = View.VISIBLE;

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The analytics event is sent on tap, before confirmation, so it is logged
                    // even if the user cancels.
                    sendEvent();
                    confirmDeletion();
                }
            });
        }

        deleteButton.setVisibility(visibility);
    }


    private void confirmDeletion() {

        String message = getString(R.string.label_are_you_sure);
        String itemLabel = getString(R.string.label_delete);
        String cancelLabel = getString(R.string.cancel_large);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Null JSON tells the caller to delete the entry at childIndex.
                intentResultSet(null);
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener cancelOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        };

        DialogNotification.getInstance().show(HouseholdChildActivity.this, null, message, itemLabel, onClickListener, cancelLabel, cancelOnClickListener);
    }


    private void showError(TextView errorTextView, @StringRes int textResId) {
        errorTextView.setText(textResId);
        errorTextView.setVisibility(View.VISIBLE);
    }

    private void hideError(TextView errorTextView) {
        if (errorTextView.getVisibility() == View.VISIBLE) {
            errorTextView.setVisibility(View.GONE);
        }
    }


    /**
     * Both checks always run so both error labels can show at once; a check that passes hides its
     * stale error.
     */
    private boolean isValid() {
        boolean valid = true;

        String name = nameEditText.getText().toString();

        if (ObjectUtil.isNullOrEmpty(name)) {
            valid = false;
            showError(errorNameTextView, R.string.label_name_is_required);
        } else {
            hideError(errorNameTextView);
        }

        if (isBirthDateRequired()) {
            valid = false;
            showError(errorBirthDateTextView, R.string.label_birth_date_is_required);
        } else {
            hideError(errorBirthDateTextView);
        }

        return valid;
    }


    /**
     * Returns true when any of the three parts is still -1, that is, when no birth date has been
     * picked.
     */
    private boolean isBirthDateRequired() {
        return (birthDateYear == -1 || birthDateMonth == -1 || birthDateDayOfMonth == -1);
    }

    private void showBirthDateDialog() {

        int year;
        int month;
        int dayOfMonth;

        // With no date yet the picker opens on today; otherwise it opens on the stored date.
        if (isBirthDateRequired()) {
            Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            year = birthDateYear;
            month = birthDateMonth;
            dayOfMonth = birthDateDayOfMonth;
        }

        // No date-set listener is given; the OK button below reads the picker directly instead.
        final DatePickerDialog datePickerDialog = new DatePickerDialog(this, null, year, month, dayOfMonth);

        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                setBirthDateSelection(datePickerDialog);
            }
        });
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_large), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        datePickerDialog.show();
    }

    private void setBirthDateSelection(DatePickerDialog datePickerDialog) {
        DatePicker datePicker = datePickerDialog.getDatePicker();
        setBirthDateSelection(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
    }


    private void setBirthDateSelection(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar months are zero-based like DatePicker's, so March comes out as 2 and matches
        // the stored fields.
        setBirthDateSelection(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Every date source ends here: the fields are stored, the label is formatted and the action
     * item is re-evaluated.
     */
    private void setBirthDateSelection(int year, int month, int dayOfMonth) {
        birthDateYear = year;
        birthDateMonth = month;
        birthDateDayOfMonth = dayOfMonth;

        String format = getString(R.string.format_date_MMMM_yyyy);
        String selection = DateUtil.getInstance().getFormattedTimestamp(year, month, dayOfMonth, format);
        birthDateTextView.setText(selection);

        updateActionItemState();
    }


    private void updateActionItemState() {

        String currentName = null;
        int currentBirthDateYear = -1;
        int currentBirthDateMonth = -1;
        int currentBirthDateDayOfMonth = -1;

        // Example: a loaded child born 5 March 2015 gives 2015, 2, 5. In add mode these stay -1,
        // so picking any date makes them differ and enables the item.
        if (accountChild != null) {
            currentName = accountChild.getName();
            Date date = accountChild.getDate();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            currentBirthDateYear = calendar.get(Calendar.YEAR);
            currentBirthDateMonth = calendar.get(Calendar.MONTH);
            currentBirthDateDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        }

        boolean enabled = true;

        // Disabled only when the name is unchanged and all three date parts match the loaded ones.
        if (!ObjectUtil.hasContentChanged(nameEditText, currentName) && (
                currentBirthDateYear == birthDateYear && currentBirthDateMonth == birthDateMonth && currentBirthDateDayOfMonth == birthDateDayOfMonth)) {
            enabled = false;
        }

        actionBarItemTextView.setEnabled(enabled);
    }


    private String getJson() {
        if (accountChild == null) {
            // In edit mode the loaded object is reused, so any fields this screen does not edit
            // still appear in the JSON.
            accountChild = new AccountChild();
        }

        String name = nameEditText.getText().toString();
        Date birthDate = DateUtil.getInstance().getDate(birthDateYear, birthDateMonth, birthDateDayOfMonth);

        accountChild.setName(name);
        accountChild.setDate(birthDate);

        Gson gson = new Gson();
        return gson.toJson(accountChild);
    }


    private void addUpdateChild() {
        // Invalid input keeps the screen open with its error labels shown.
        if (isValid()) {
            String json = getJson();
            intentResultSet(json);
        }
    }


    private void intentResultSet(String json) {
        Intent intent = new Intent();
        intent.putExtra("param_item_json_data", json);
        intent.putExtra("param_index", childIndex);
        // Add, update and delete all share this result code; the caller tells them apart by null
        // JSON and the index.
        setResult(AppConstants.RESULT_CODE_HOUSEHOLD, intent);
        finish();
    }


    private void sendEvent() {
        GAManager.getInstance().sendEvent(this,
                R.string.GA_CATEGORY_MEMBER_PROFILE,
                R.string.GA_ACTION_HOUSEHOLD_ITEM_DELETE_TAPPED,
                R.string.GA_LABEL_CHILDREN,
                getString(R.string.GA_SCREEN_MEMBER_PROFILE_HOUSEHOLD));
    }

}
