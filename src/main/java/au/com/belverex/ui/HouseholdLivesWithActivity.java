package au.com.belverex.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.account.AccountRelationship;
import au.com.belverex.type.LivesWith;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;

import com.google.gson.Gson;

/**
 * Household Lives With Detail Activity
 *
 */

public class HouseholdLivesWithActivity extends GABaseFragmentActivity {
    // Screen Item
    private TextView actionBarItemTextView;
    private TextView relationshipTextView;
    private TextInputEditText firstNameEditText;
    private TextInputEditText lastNameEditText;
    private TextView errorFirstNameTextView;
    private TextView errorRelationshipTextView;

    // Data
    private int accountRelationshipIndex = -1;
    /**
     * -1 means no relationship chosen yet, and isValid() checks for exactly this value.
     */
    private int relationshipIndex = -1;
    private AccountRelationship accountRelationship;

    /**
     * intentData() must run first: the action bar label and the delete button both depend on
     * whether an item was passed in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the user interface
        setContentView(R.layout.activity_household_lives_with);

        // Intent the data
        intentData();

        // Initialise Action Bar
        initialiseActionBar();

        // Initialise
        initialise();
    }

    /**
     * Intent Data
     */
    private void intentData() {
        // Get intent extras
        Intent intent = getIntent();

        if (intent != null) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                // If the JSON extra is absent, getString returns null and Gson returns null for
                // it, so the screen stays in add mode.
                accountRelationship = new Gson().fromJson(bundle.getString("param_item_json_data"), AccountRelationship.class);
                // -1 when no index is passed. The value is only sent back in the result, so the
                // parent can tell which list entry was edited or deleted.
                accountRelationshipIndex = bundle.getInt("param_index", -1);
            }
        }
    }

    /**
     * Initialise Action Bar
     */
    private void initialiseActionBar() {
        View actionBarLayout = findViewById(R.id.layout_action_bar);

        // Cash the item
        actionBarItemTextView = actionBarLayout.findViewById(R.id.textView_action_bar_item);

        // The right action reads Add for a new entry and Update when an existing item was passed
        // in.
        this.setupNaboActionBar(
                actionBarLayout,
                R.drawable.selector_icon_arrow_back,
                R.string.label_lives_with,
                accountRelationship == null ? R.string.label_add : R.string.label_update,
                // Left action
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                },
                // Right action
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addUpdatePerson();
                    }
                }
        );

        // Starts disabled. updateActionItemState() enables it only once the input differs from the
        // passed-in values.
        actionBarItemTextView.setEnabled(false);
    }

    /**
     * Initialise
     */
    private void initialise() {
        // Cash the view
        View relationshipLayout = findViewById(R.id.linearLayout_relationship);
        View firstNameClearImageView = findViewById(R.id.imageView_first_name_clear);
        View lastNameClearImageView = findViewById(R.id.imageView_last_name_clear);
        firstNameEditText = findViewById(R.id.editText_first_name);
        lastNameEditText = findViewById(R.id.editText_last_name);
        relationshipTextView = findViewById(R.id.textView_relationship);
        errorFirstNameTextView = findViewById(R.id.textView_error_first_name);
        errorRelationshipTextView = findViewById(R.id.textView_error_relationship);

        // Setup screen data
        if (accountRelationship != null) {
            // Stored names go through ObjectUtil.getHtmlSpanned for display, but getJson() writes
            // back the plain toString() of the field.
            firstNameEditText.setText(ObjectUtil.getHtmlSpanned(accountRelationship.getFirstName()));
            lastNameEditText.setText(ObjectUtil.getHtmlSpanned(accountRelationship.getLastName()));

            // An unrecognised type returns null, which leaves relationshipIndex at -1 and the
            // label as laid out, so the user must pick again before saving.
            LivesWith livesWith = LivesWith.getType(accountRelationship.getType());

            if (livesWith != null) {
                // The ordinal is used as the index everywhere else: the dialog position,
                // LivesWith.getKey and LivesWith.getLabelResId all take it. Those lookups must
                // therefore follow declaration order.
                relationshipIndex = livesWith.ordinal();
                relationshipTextView.setText(livesWith.getLabelResId());
            }
        } else {
            relationshipTextView.setText(R.string.label_please_select);
        }

        // Relationship
        relationshipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRelationshipDialog();
            }
        });

        // Set listener
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not used
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // One watcher is shared by both name fields, so every edit to either field
                // re-checks the action state.
                updateActionItemState();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Not used
            }
        };

        // Setup listener
        initialiseListener(firstNameEditText, firstNameClearImageView, textWatcher);
        initialiseListener(lastNameEditText, lastNameClearImageView, textWatcher);

        // Delete button
        initialiseDeleteButton();
    }

    /**
     * Initialise listener
     *
     * @param editText    Edit Text View object
     * @param xImageView  X Image View object
     * @param textWatcher Text Watcher object
     */
    private void initialiseListener(final EditText editText, final View xImageView, TextWatcher textWatcher) {
        // Add the text listener
        editText.addTextChangedListener(textWatcher);

        // Add focus listener
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The clear icon is shown only while its own field has focus.
                xImageView.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });

        // Add the clear listener
        xImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through setText, so the text watcher fires and the action state is
                // updated.
                editText.setText(null);
            }
        });
    }

    /**
     * Initialise Delete Button
     */
    private void initialiseDeleteButton() {
        Button deleteButton = findViewById(R.id.button_delete);

        // Adding flow
        int visibility;

        // Delete is offered only for an existing entry; in add mode there is nothing to remove.
        if (accountRelationship == null) {
            // Hide the button
            visibility = View.GONE;
        } else {
            // Show the button
            visibility = View.VISIBLE;

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Send recorded event
                    sendEvent();

                    // Confirm the deletion
                    confirmDeletion();
                }
            });
        }

        // Visibility
        deleteButton.setVisibility(visibility);
    }

    /**
     * Confirm the deletion dialog
     */
    private void confirmDeletion() {
        // Alert Dialog Parameter
        String title = null;
        String message = getString(R.string.label_are_you_sure);
        String positiveLabel = getString(R.string.label_delete);
        String negativeLabel = getString(R.string.cancel_large);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Close the activity, set the data to NULL to result back
                intentResultSet(null);

                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        DialogNotification.getInstance().show(
                this,
                title,
                message,
                positiveLabel,
                positiveListener,
                negativeLabel,
                negativeListener
        );
    }

    /**
     * Update action item state logic
     */
    private void updateActionItemState() {
        // In add mode all three baselines stay null, so any entered text or selection counts as a
        // change.
        String relationshipType = LivesWith.getKey(relationshipIndex);
        String firstNameData = null;
        String lastNameData = null;
        String typeData = null;

        if (accountRelationship != null) {
            firstNameData = accountRelationship.getFirstName();
            lastNameData = accountRelationship.getLastName();
            typeData = accountRelationship.getType();
        }

        // Evaluation stops at the first field found changed.
        boolean isChanged = ObjectUtil.hasContentChanged(firstNameEditText, firstNameData)
                || ObjectUtil.hasContentChanged(lastNameEditText, lastNameData)
                || ObjectUtil.hasContentChanged(relationshipType, typeData);

        actionBarItemTextView.setEnabled(isChanged);
    }

    /**
     * Show Error message
     *
     * @param labelTextView TextView object
     * @param labelResId    Label String resource ID
     */
    private void showError(TextView labelTextView, int labelResId) {
        labelTextView.setText(labelResId);
        labelTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Hide the Error message
     *
     * @param labelTextView TextView object
     */
    private void hideError(TextView labelTextView) {
        if (labelTextView.getVisibility() == View.VISIBLE) {
            labelTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Is Data Valid
     *
     * @return True if the Form is valid, False otherwise
     */
    private boolean isValid() {
        // Default
        boolean isValid = true;

        // Only the first name is required; the last name may be left empty.
        if (ObjectUtil.isNullOrEmpty(firstNameEditText.getText().toString())) {
            // Show error
            showError(errorFirstNameTextView, R.string.label_first_name_is_required);

            isValid = false;
        } else {
            hideError(errorFirstNameTextView);
        }

        if (relationshipIndex == -1) {
            // Show error
            showError(errorRelationshipTextView, R.string.label_relationship_is_required);

            isValid = false;
        } else {
            hideError(errorRelationshipTextView);
        }

        // Both checks always run, so both error messages can show at the same time.
        return isValid;
    }

    /**
     * Show Relationship dialog
     */
    private void showRelationshipDialog() {
        String title = getString(R.string.label_relationship);
        String[] items = LivesWith.getLabels(this);

        // The current index is passed so the dialog can mark the present choice; -1 when none has
        // been made.
        DialogNotification.getInstance().show(
                this,
                title,
                items,
                relationshipIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the selection is applied. The label and
                        // action state are then updated outside the dialog.
                        dialog.dismiss();
                        setRelationshipSelection(which);
                    }
                },
                getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );

    }

    /**
     * Set Relationship Selection
     *
     * @param relationshipIndex Relationship index user selected
     */
    private void setRelationshipSelection(int relationshipIndex) {
        // `which` is a position in LivesWith.getLabels and is kept as the enum ordinal.
        this.relationshipIndex = relationshipIndex;

        int labelResId = LivesWith.getLabelResId(relationshipIndex);

        relationshipTextView.setText(labelResId);

        // Update the action item state
        updateActionItemState();
    }

    /**
     * Get Json
     *
     * @return The JSON string of the Account Relationship object
     */
    private String getJson() {
        // In update mode the parsed object is reused, so fields not edited here keep their
        // incoming values in the returned JSON.
        if (accountRelationship == null) {
            // Create new
            accountRelationship = new AccountRelationship();
        }

        // Get Data
        String firstNameValue = firstNameEditText.getText().toString();
        String lastNameValue = lastNameEditText.getText().toString();
        String relationshipValue = LivesWith.getKey(relationshipIndex);

        // Set Data
        accountRelationship.setFirstName(firstNameValue);
        accountRelationship.setLastName(lastNameValue);
        accountRelationship.setType(relationshipValue);

        return new Gson().toJson(accountRelationship);
    }

    /**
     * Add or update the Person
     */
    private void addUpdatePerson() {
        // isValid() shows the field errors itself; on failure no result is set and the screen
        // stays open.
        if (!isValid()) {
            return;
        }

        // Pass user input data back to parent activity
        intentResultSet(getJson());
    }

    /**
     * Return the result to parent activity
     *
     * @param jsonData Json data of the Person
     */
    private void intentResultSet(String jsonData) {
        // Create intent with meta data
        Intent intent = new Intent();
        // Same keys and result code AppConstants.RESULT_CODE_HOUSEHOLD as for add and update. A
        // null JSON value is the only thing that marks a deletion.
        intent.putExtra("param_item_json_data", jsonData);
        intent.putExtra("param_index", accountRelationshipIndex);

        // Set activity result
        setResult(AppConstants.RESULT_CODE_HOUSEHOLD, intent);

        // Back to parent activity
        finish();
    }

    /**
     * Send Google analytics event
     */
    private void sendEvent() {
        // Sent when delete is tapped, before confirmation, so it is recorded even if the user
        // cancels.
        GAManager.getInstance().sendEvent(
                this,
                R.string.GA_CATEGORY_MEMBER_PROFILE,
                R.string.GA_ACTION_HOUSEHOLD_ITEM_DELETE_TAPPED,
                R.string.GA_LABEL_LIVES_WITH,
                getString(R.string.GA_SCREEN_MEMBER_PROFILE_HOUSEHOLD)
        );
    }
}
