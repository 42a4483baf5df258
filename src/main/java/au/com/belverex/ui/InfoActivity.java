/*
 * Lets the user edit one profile value in a text field and save it through
 * AccountHandler.updateProfile. onCreate reads the launch extras into fields, then initialise
 * fills the title, hint and current text and attaches a watcher that keeps dataChanged and the
 * Save item in step with whether the text differs from the original. Saving swaps the form for a
 * progress bar and clears allow, so back presses are ignored until the callback either returns the
 * value or restores the form and shows the error message. Backing out with unsaved changes first
 * asks whether to save or discard.
 */
package au.com.belverex.ui;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.handlers.AccountHandler;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;

/**
 * Edits a single profile field. The extras supply the field's title, its current value and its
 * resource ids. A successful save finishes with result code AppConstants.RESULT_CODE_ABOUT and the
 * saved text.
 */
public class InfoActivity extends GABaseFragmentActivity
{
    private String title;
    private String text;
    /**
     * Optional value formatted into the hint string. When null or empty, the label resource is
     * used as the hint unchanged.
     */
    private String insertValue;
    private int labelResId;
    /**
     * String resource id whose text is the parameter name sent to updateProfile.
     */
    private int paramResId;
    /**
     * Label resource passed with every analytics event this screen sends.
     */
    private int analyticsLabelResId;

    /**
     * False while a save request is pending. onBackPressed, and the home button that routes
     * through it, then does nothing.
     */
    private boolean allow = true;
    /**
     * True while the edited text differs from the original value. It decides both the Save item's
     * state and whether leaving prompts to save.
     */
    private boolean dataChanged = false;

    private MenuItem saveMenuItem;
    private View taskProgressBar;
    private View infoScrollView;
    private EditText infoTextView;
    private TextView titleTextView;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        setupActionBar(true);
        // Must run before initialise, which reads title, text, insertValue and labelResId from the
        // fields this fills.
        intentData();
        initialise();
    }

    @Override
    public void onBackPressed()
    {
        // Back is ignored entirely while a save is in progress.
        if (allow)
        {
            if (dataChanged)
            {
                showSaveData();
            }
            else
            {
                closeActivity();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.common_save, menu);

        saveMenuItem = menu.findItem(R.id.action_save);
        // Save is enabled only while the text differs from the original value (see
        // updateSaveMenuItemState), which a text restored before the menu exists may already do.
        saveMenuItem.setEnabled(dataChanged);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_save:
                saveInfo();

                return true;

            case android.R.id.home:
                // Up navigation goes through onBackPressed, so it gets the same pending-save and
                // unsaved-changes checks as the back key.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setupActionBar(final boolean showBackKey)
    {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            // The action bar shows no title; the field's title is shown in titleTextView instead.
            actionBar.setTitle(null);

            actionBar.setDisplayHomeAsUpEnabled(showBackKey);
        }
    }

    private void intentData()
    {
        final Intent intent = getIntent();
        if (intent != null)
        {
            final Bundle extras = intent.getExtras();
            if (extras != null)
            {
                title = extras.getString("param_item_name");
                text = extras.getString("param_item_value");
                insertValue = extras.getString("param_item_insert_value");
                labelResId = extras.getInt("param_item_resource_id");
                paramResId = extras.getInt("param_item_key");
                analyticsLabelResId = extras.getInt("param_analytics_label_resource_id");
            }
        }
    }

    private void initialise()
    {
        taskProgressBar = findViewById(R.id.progressBar_task);
        infoScrollView = findViewById(R.id.scrollView_info);

        titleTextView = (TextView)findViewById(R.id.textView_title);
        infoTextView = (EditText)findViewById(R.id.editText_info);

        // For example, a label "Your %s" with insertValue "hobbies" gives the hint "Your hobbies".
        // With no insertValue, the raw label is the hint.
        final String hint = ObjectUtil.isNullOrEmpty(insertValue)
                ? getString(labelResId) : String.format(getString(labelResId), insertValue);

        titleTextView.setText(title);
        infoTextView.setHint(hint);

        if (!ObjectUtil.isNullOrEmpty(text))
        {
            infoTextView.setText(text);
            // Puts the cursor after the existing text so typing appends to it.
            infoTextView.setSelection(text.length());
        }

        // The watcher is attached after the initial setText, so filling in the original value does
        // not count as a change.
        infoTextView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                updateSaveMenuItemState(s);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
    }

    private void showTaskProgress()
    {
        // Disables back, up navigation and Save, and hides the form, so a second request cannot
        // start while one is in flight.
        allow = false;

        setupActionBar(false);
        saveMenuItem.setEnabled(false);

        taskProgressBar.setVisibility(View.VISIBLE);

        titleTextView.setVisibility(View.GONE);
        infoScrollView.setVisibility(View.GONE);
    }

    private void showContent()
    {
        allow = true;

        setupActionBar(true);
        // Save is re-enabled regardless of dataChanged, so after a failed request the same text
        // can be retried.
        saveMenuItem.setEnabled(true);

        taskProgressBar.setVisibility(View.GONE);

        titleTextView.setVisibility(View.VISIBLE);
        infoScrollView.setVisibility(View.VISIBLE);
    }

    private void updateSaveMenuItemState(final CharSequence text)
    {
        final String itemData = text.toString();

        // With an empty or missing original, any non-empty text counts as a change. Otherwise the
        // strings are compared exactly: with original "abc", "abc " is a change, and deleting back
        // to "abc" is not.
        if (ObjectUtil.isNullOrEmpty(this.text))
        {
            dataChanged = !ObjectUtil.isNullOrEmpty(itemData);
        }
        else
        {
            dataChanged = !itemData.equals(this.text);
        }

        // The text can change before onCreateOptionsMenu has created the item. dataChanged is
        // still recorded, and the menu applies it when built.
        if (saveMenuItem != null) {
            saveMenuItem.setEnabled(dataChanged);
        }
    }

    private void showErrorMessage(final String message)
    {
        // Restores the form and controls before the error dialog is shown over it.
        showContent();

        DialogNotification.getInstance().show(this, message);
    }

    private void intentResultSet(final String value)
    {
        final Intent intent = new Intent();
        intent.putExtra("param_item_value", value);

        setResult(AppConstants.RESULT_CODE_ABOUT, intent);
        finish();
    }

    private void saveInfo()
    {
        sendEvent(R.string.GA_ACTION_EDIT_PROFILE_DETAILS_SAVE_TAPPED);
        showTaskProgress();

        final String paramName = getString(paramResId);
        // The value is captured when the save starts, so the result returned on success is exactly
        // the text that was sent.
        final String value = infoTextView.getText().toString();

        final ApiCallback callback = new ApiCallback()
        {
            @Override
            public void onSuccess(Data data)
            {
                // When isActive reports false, the result is skipped and the activity is not
                // finished from the callback.
                if (isActive())
                {
                    intentResultSet(value);
                }
            }

            @Override
            public void onFailure(final int statusCode, final String message)
            {
                if (isActive())
                {
                    showErrorMessage(message);
                }
            }
        };
        AccountHandler.getInstance().updateProfile(this, paramName, value, callback);
    }

    private void showSaveData()
    {
        final DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // Saving from the prompt follows the same path as the Save item, so the activity
                // closes only when the request succeeds.
                saveInfo();
            }
        };
        final DialogInterface.OnClickListener discardListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                closeActivity();
            }
        };

        DialogNotification.getInstance().showSaveChanges(this, saveListener, discardListener);
    }

    private void closeActivity()
    {
        // Sent both for a plain back with no changes and for choosing discard in the prompt.
        sendEvent(R.string.GA_ACTION_EDIT_PROFILE_DETAILS_CANCEL_TAPPED);
        finish();
    }

    private void sendEvent(final int action)
    {
        final String screen = getString(R.string.GA_SCREEN_ADD_EDIT_ABOUT_ME);

        // Every event from this screen uses the member-profile category, this screen's name and
        // the label id taken from the extras.
        GAManager.getInstance().sendEvent(this,
                R.string.GA_CATEGORY_MEMBER_PROFILE, action, analyticsLabelResId, screen);
    }
}
