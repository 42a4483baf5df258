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
import au.com.belverex.api.data.account.AccountPet;
import au.com.belverex.type.PetType;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;

import com.google.gson.Gson;

/**
 * Household Pet Detail Activity
 *
 */

public class HouseholdPetActivity extends GABaseFragmentActivity {
    // Screen Item
    private TextView actionBarItemTextView;
    private TextView speciesTextView;
    private TextInputEditText nameEditText;
    private TextInputEditText breedEditText;
    private TextView errorNameTextView;
    private TextView errorSpeciesTextView;

    // Data
    private int accountPetIndex = -1;
    /**
     * -1 means no species chosen; isValid() rejects this value.
     */
    private int speciesIndex = -1;
    private AccountPet accountPet;

    /**
     * intentData() must run first: the Add or Update label and the delete button depend on whether
     * a pet was passed in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the user interface
        setContentView(R.layout.activity_household_pet);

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
                // Get Account Pet information
                accountPet = new Gson().fromJson(bundle.getString("param_item_json_data"), AccountPet.class);
                // -1 when absent. It is returned untouched so the parent can match the result to
                // its list entry.
                accountPetIndex = bundle.getInt("param_index", -1);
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

        this.setupNaboActionBar(
                actionBarLayout,
                R.drawable.selector_icon_arrow_back,
                R.string.label_pets,
                accountPet == null ? R.string.label_add : R.string.label_update,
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
                        addUpdatePet();
                    }
                }
        );

        // Disabled until updateActionItemState() finds a difference from the passed-in pet.
        actionBarItemTextView.setEnabled(false);
    }

    /**
     * Initialise
     */
    private void initialise() {
        // Cash the view
        View speciesLayout = findViewById(R.id.linearLayout_species);
        View nameClearImageView = findViewById(R.id.imageView_name_clear);
        View breedClearImageView = findViewById(R.id.imageView_breed_clear);
        nameEditText = findViewById(R.id.editText_name);
        breedEditText = findViewById(R.id.editText_breed);
        speciesTextView = findViewById(R.id.textView_species);
        errorNameTextView = findViewById(R.id.textView_error_name);
        errorSpeciesTextView = findViewById(R.id.textView_error_species);

        // Setup screen data
        if (accountPet != null) {
            // Display goes through ObjectUtil.getHtmlSpanned, while getJson() stores the field's
            // plain toString().
            nameEditText.setText(ObjectUtil.getHtmlSpanned(accountPet.getName()));
            breedEditText.setText(ObjectUtil.getHtmlSpanned(accountPet.getBreed()));

            // An unknown type leaves speciesIndex at -1, so a species must be chosen before
            // saving.
            PetType type = PetType.getType(accountPet.getType());

            if (type != null) {
                // The ordinal doubles as the dialog position and as the argument to PetType.getKey
                // and getLabelResId, so those must follow declaration order.
                speciesIndex = type.ordinal();
                speciesTextView.setText(type.getLabelResId());
            }
        } else {
            speciesTextView.setText(R.string.label_please_select);
        }

        // Species
        speciesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpeciesDialog();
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
                // The watcher is shared by the name and breed fields; each edit re-checks the
                // action state.
                updateActionItemState();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Not used
            }
        };

        // Setup listener
        initialiseListener(nameEditText, nameClearImageView, textWatcher);
        initialiseListener(breedEditText, breedClearImageView, textWatcher);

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
                xImageView.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });

        // Add the clear listener
        xImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText fires the shared watcher, so clearing also refreshes the action state.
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

        // Only an existing pet can be deleted.
        if (accountPet == null) {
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
        // With no pet passed in, the baselines are null, so any input enables the action.
        String speciesType = PetType.getKey(speciesIndex);
        String nameData = null;
        String breedData = null;
        String typeData = null;

        if (accountPet != null) {
            nameData = accountPet.getName();
            breedData = accountPet.getBreed();
            typeData = accountPet.getType();
        }

        boolean isChanged = ObjectUtil.hasContentChanged(nameEditText, nameData)
                || ObjectUtil.hasContentChanged(breedEditText, breedData)
                || ObjectUtil.hasContentChanged(speciesType, typeData);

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

        // Only the name is required; breed may be empty.
        if (ObjectUtil.isNullOrEmpty(nameEditText.getText().toString())) {
            // Show error
            showError(errorNameTextView, R.string.label_name_is_required);

            isValid = false;
        } else {
            hideError(errorNameTextView);
        }

        if (speciesIndex == -1) {
            // Show error
            showError(errorSpeciesTextView, R.string.label_species_is_required);

            isValid = false;
        } else {
            hideError(errorSpeciesTextView);
        }

        // No early return, so both errors can be shown together.
        return isValid;
    }

    /**
     * Show Species dialog
     */
    private void showSpeciesDialog() {
        String title = getString(R.string.label_species);
        String[] items = PetType.getLabels(this);

        // speciesIndex marks the current choice in the list; -1 when nothing is chosen.
        DialogNotification.getInstance().show(
                this,
                title,
                items,
                speciesIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // `which` is the list position from PetType.getLabels and is stored as the
                        // ordinal.
                        setSpeciesSelection(which);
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
     * Set Species Selection
     *
     * @param speciesIndex Species index user selected
     */
    private void setSpeciesSelection(int speciesIndex) {
        this.speciesIndex = speciesIndex;

        int labelResId = PetType.getLabelResId(this.speciesIndex);

        speciesTextView.setText(labelResId);

        // Update the action item state
        updateActionItemState();
    }

    /**
     * Get Json
     *
     * @return The JSON string of the AccountPet object
     */
    private String getJson() {
        // Reusing the parsed pet keeps any fields not edited here in the returned JSON.
        if (accountPet == null) {
            // Create new
            accountPet = new AccountPet();
        }

        // Get Data
        String nameValue = nameEditText.getText().toString();
        String breedValue = breedEditText.getText().toString();
        String speciesValue = PetType.getKey(speciesIndex);

        // Set Data
        accountPet.setName(nameValue);
        accountPet.setBreed(breedValue);
        accountPet.setType(speciesValue);

        return new Gson().toJson(accountPet);
    }

    /**
     * Add or update the Pet
     */
    private void addUpdatePet() {
        // On failure the errors are already shown and no result is returned.
        if (!isValid()) {
            return;
        }

        // Pass user input data back to parent activity
        intentResultSet(getJson());
    }

    /**
     * Return the result to parent activity
     *
     * @param jsonData Json data of the pet
     */
    private void intentResultSet(String jsonData) {
        // Create intent with meta data
        Intent intent = new Intent();
        // A null JSON value with result code AppConstants.RESULT_CODE_HOUSEHOLD marks a deletion;
        // otherwise it holds the added or updated pet.
        intent.putExtra("param_item_json_data", jsonData);
        intent.putExtra("param_index", accountPetIndex);

        // Set activity result
        setResult(AppConstants.RESULT_CODE_HOUSEHOLD, intent);

        // Back to parent activity
        finish();
    }

    /**
     * Send Google analytics event
     */
    private void sendEvent() {
        // Fired on the delete tap, before the confirmation, so cancelled deletions are counted
        // too.
        GAManager.getInstance().sendEvent(
                this,
                R.string.GA_CATEGORY_MEMBER_PROFILE,
                R.string.GA_ACTION_HOUSEHOLD_ITEM_DELETE_TAPPED,
                R.string.GA_LABEL_PETS,
                getString(R.string.GA_SCREEN_MEMBER_PROFILE_HOUSEHOLD)
        );
    }
}
