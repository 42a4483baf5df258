/*
 * Lets the user write a message with a subject, a body, one recipient and optional image
 * attachments, then send it through InboxHandler. The recipient either comes from intent extras
 * (applied once the options menu exists) or is picked from the autocomplete "To" field, and any
 * edit of that field clears the pick. Each image is chosen through ImagePicker after a camera and
 * storage permission grant, uploaded at once, and recorded as a server URL and a local path at the
 * same index of two parallel lists. The send item is enabled only while subject, body and
 * recipient are all set. The pending camera URI and both image lists are saved in the instance
 * state, so a recreated activity rebuilds its thumbnails.
 */
package au.com.belverex.ui.inbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.GetPossibleMessageRecipientsData;
import au.com.belverex.api.data.RecipientItemData;
import au.com.belverex.api.data.UploadImageResponse;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.InboxHandler;
import au.com.belverex.api.handlers.UploadImageHandler;
import au.com.belverex.callback.IImage;
import au.com.belverex.callback.IPermissionResult;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.DevicePermission;
import au.com.belverex.type.DevicePermissionRequest;
import au.com.belverex.ui.BasicErrorHandler;
import au.com.belverex.ui.GABaseActivity;
import au.com.belverex.ui.adapters.RecipientAutoCompleteAdapter;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.ui.utils.ImagePicker;
import au.com.belverex.utils.ImageUtils;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.PermissionManager;
import au.com.belverex.utils.ViewUtil;

import com.facebook.CallbackManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as item-click listener for the "To" field, to select a recipient, and as listener for the
 * adapter's lookups, to show and hide their progress bar.
 */
public class WriteMessageActivity extends GABaseActivity implements
        AdapterView.OnItemClickListener , RecipientAutoCompleteAdapter.OnAutocompleteListener {

    /**
     * Capture target handed out by the picker; it is non-null only from onUri until the
     * REQUEST_TAKE_PHOTO result arrives, whether that result succeeds or fails.
     */
    private Uri predefinedPicUri = null;

    /**
     * Intent extra keys; the value under PARAM_RECIPIENT_TYPE becomes the request parameter name
     * under which the recipient id is sent.
     */
    public static final String PARAM_RECIPIENT_ID = "paramRecipientId";
    public static final String PARAM_RECIPIENT_NAME = "paramRecipientName";
    public static final String PARAM_RECIPIENT_TYPE = "paramRecipientType";

    /**
     * Stays null until onCreateOptionsMenu runs, so toggleNextButtonEnabled checks it before use.
     */
    private MenuItem menuItemNext;
    /**
     * imagesUrls and imagesPaths are parallel: index i in both lists describes the same
     * attachment, so every add and remove touches both lists together.
     */
    private ArrayList<String> imagesUrls;
    private ArrayList<String> imagesPaths;
    private EditText editTextSubject;
    private EditText editTextMessage;
    private AutoCompleteTextView autoCompViewTo;
    /**
     * Latest lookup result from the adapter; onItemClick indexes its items by the clicked
     * position.
     */
    private GetPossibleMessageRecipientsData autocompleteResults;

    private String recipientId = null;
    private String recipientName = null;
    /**
     * Parameter key used for the recipient id when no type extra is given.
     */
    private String recipientType = "recipientAccountId";

    /**
     * Null means no valid recipient, which keeps the send item disabled and makes a send tap do
     * nothing.
     */
    private RecipientItemData selectedRecipient = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_message);

        // Restores only the pending camera URI; the image lists are rebuilt just below.
        loadSavedInstanceState(savedInstanceState);
        setupActionBar();

        imagesUrls = new ArrayList<>();
        imagesPaths = new ArrayList<>();
        // Rebuilds attachments from saved state; the loop stops at the shorter list, so the two
        // lists stay the same length, and addImage recreates each thumbnail from its local path.
        if (savedInstanceState != null) {
            ArrayList<String> savedUrls = savedInstanceState.getStringArrayList("param_image_urls");
            ArrayList<String> savedPaths = savedInstanceState.getStringArrayList("param_image_paths");
            if (savedUrls != null && savedPaths != null) {
                for (int i = 0; i < savedUrls.size() && i < savedPaths.size(); i++) {
                    imagesUrls.add(savedUrls.get(i));
                    imagesPaths.add(savedPaths.get(i));
                    addImage(savedPaths.get(i), savedUrls.get(i));
                }
            }
        }

        // Only stored here; fillRecipientData applies them after the menu exists, so that the send
        // item can be enabled.
        if (getIntent().getExtras() != null) {
            recipientId = getIntent().getExtras().getString(PARAM_RECIPIENT_ID, null);
            recipientName = getIntent().getExtras().getString(PARAM_RECIPIENT_NAME, null);
            recipientType = getIntent().getExtras().getString(PARAM_RECIPIENT_TYPE, "recipientAccountId");
        }

        findViewById(R.id.buttonPic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only on a Granted result; any other result does nothing.
                PermissionManager.getInstance().requestPermission(WriteMessageActivity.this,
                        DevicePermission.CameraAndStorage,
                        new IPermissionResult() {
                            @Override
                            public void onRequestPermissionsResult(DevicePermissionRequest request)
                                    throws SecurityException {
                                if (request == DevicePermissionRequest.Granted) {
                                    FragmentManager fm = getSupportFragmentManager();

                                    final ImagePicker imagePicker = ImagePicker.getInstance();
                                    // The current attachment count is passed to the picker as
                                    // maxCount.
                                    int maxCount = imagesUrls.size();
                                    imagePicker.openBottomSheet(
                                            WriteMessageActivity.this,
                                            fm,
                                            maxCount,
                                            12,
                                            false,
                                            new IImage() {
                                                @Override
                                                public void onFacebook(String url) { }

                                                @Override
                                                public void onCallbackManager(CallbackManager callbackManager) { }

                                                @Override
                                                public void onUri(Uri uri) {
                                                    // Stored for the AppConstants.REQUEST_TAKE_PHOTO branch of
                                                    // onActivityResult and for onSaveInstanceState.
                                                    predefinedPicUri = uri;
                                                }
                                            });
                                }
                            }
                        });
            }
        });

        editTextSubject = (EditText)findViewById(R.id.editTextSubject);
        editTextMessage = (EditText)findViewById(R.id.editTextMessage);

        // Both body watchers re-evaluate the send item after every edit.
        editTextSubject.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                toggleNextButtonEnabled();
            }
        });

        editTextMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                toggleNextButtonEnabled();
            }
        });

        initAutocomplete();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The capture URI is written only when a capture is pending. loadSavedInstanceState treats a
        // missing or empty value as no URI.
        if(predefinedPicUri != null) {
            savedInstanceState.putString("param_uri", predefinedPicUri.toString());
        }
        // Saved so onCreate can rebuild the attachment strip after recreation.
        savedInstanceState.putStringArrayList("param_image_urls", imagesUrls);
        savedInstanceState.putStringArrayList("param_image_paths", imagesPaths);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * A null or empty "param_uri" value leaves predefinedPicUri unchanged.
     */
    private void loadSavedInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            String camUri = savedInstanceState.getString("param_uri", null);

            if(!ObjectUtil.isNullOrEmpty(camUri)) {
                predefinedPicUri = Uri.parse(camUri);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.create_message, menu);
        // Captured before fillRecipientData, whose posted runnable ends in toggleNextButtonEnabled
        // and needs this item.
        menuItemNext = menu.findItem(R.id.action_send);
        fillRecipientData();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Resets the item to disabled whenever the menu is prepared; the text watchers and the
        // runnable posted by fillRecipientData enable it again through toggleNextButtonEnabled.
        menuItemNext.setEnabled(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The event is consumed either way; without a selected recipient nothing is sent.
        if (id == R.id.action_send) {
            if (editTextSubject.getText() == null
                    || editTextMessage.getText() == null
                    || selectedRecipient == null) {
                return true;
            }
            createMessage();
            return true;
        }

        if (id == android.R.id.home) {
            // Up navigation closes the screen with a slide-down exit animation.
            finish();
            overridePendingTransition(R.anim.nothing, R.anim.bottom_down);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The camera result is read from the stored capture URI, not from the returned
                // intent, and the URI is cleared afterwards so a later result cannot reuse it.
                case AppConstants.REQUEST_TAKE_PHOTO:
                    intentCamera(predefinedPicUri);
                    predefinedPicUri = null;
                    break;
                case AppConstants.REQUEST_PICK_IMAGE:
                    // The gallery result carries the chosen image as the intent's data URI.
                    intentImageGallery(data);
                    break;
            }
        } else {
            // A cancelled or failed capture deletes the temporary file and clears the URI; any
            // other unsuccessful result is passed to the superclass.
            if (requestCode == AppConstants.REQUEST_TAKE_PHOTO && predefinedPicUri != null) {
                ImagePicker.getInstance().deleteTempFile(this, predefinedPicUri);
                predefinedPicUri = null;
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Converts the capture URI to a filesystem path through ImageUtils and uploads that file.
     */
    private void intentCamera(Uri uri) {
        String imagePath = ImageUtils.getRealPathFromURI(this, uri);
        uploadImage(imagePath);
    }

    /**
     * Same path resolution as intentCamera, applied to the gallery URI.
     */
    private void intentImageGallery(Intent data) {
        Uri dataUri = data.getData();
        String imagePath = ImageUtils.getRealPathFromURI(this, dataUri);
        uploadImage(imagePath);
    }

    private void uploadImage(final String imagePath) {
        // When no path can be resolved, a "no media found" dialog is shown and nothing is
        // uploaded.
        if (ObjectUtil.isNullOrEmpty(imagePath)) {
            final String errorMessage = getString(R.string.no_media_found);
            DialogNotification.getInstance().show(
                    this,
                    errorMessage);
        } else {
            // Swaps the edit layout for the progress bar until the upload callback hides it again.
            showProgress();
            UploadImageHandler.uploadImage(this, imagePath, new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    // Callbacks return asynchronously, so UI and list updates happen only while
                    // the activity is still active.
                    if (isActive()) {
                        hideProgress();
                        UploadImageResponse loginData = (UploadImageResponse)data;

                        // The response's data string is the server URL; it and the local path are
                        // appended in the same step, so their indices line up.
                        String imagesUrl = loginData.getData();
                        imagesUrls.add(imagesUrl);
                        imagesPaths.add(imagePath);

                        addImage(imagePath, imagesUrl);
                    }
                }

                @Override
                public void onFailure(int statusCode, String exception) {
                    if (isActive()) {
                        hideProgress();
                        DialogNotification.getInstance().show(WriteMessageActivity.this, exception);
                    }
                }
            });
        }
    }

    /**
     * Inflates one thumbnail item with a close button and appends it to the attachment strip; the
     * close button removes the item view and, by server URL, its list entries.
     */
    private void addImage(final String imagePath, final String imageServerUrl) {
        final Resources resources = getResources();
        final LinearLayout layout = (LinearLayout)findViewById(R.id.post_image_list_layout);
        final View imageListItemView = getLayoutInflater().inflate(R.layout.image_list_item, null);
        final ImageView imageView = (ImageView)imageListItemView.findViewById(R.id.imagePic);
        final ImageView imageButton = (ImageView)imageListItemView.findViewById(R.id.buttonClose);
        final int imageSize = resources.getDimensionPixelSize(R.dimen.image_message_size);

        // Thumbnails are square, with the side taken from the image_message_size dimension.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageSize, imageSize);
        params.setMargins(0, 0, 0, 0);
        imageView.setLayoutParams(params);

        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LinearLayout layout = (LinearLayout)findViewById(R.id.post_image_list_layout);
                // Removes the close button's direct parent from the strip; this relies on the
                // button sitting directly in the item's root view.
                layout.removeView((View) v.getParent());
                // Matches by URL, so if two attachments share a URL the first matching pair is
                // removed.
                onImageRemove(imageServerUrl);
            }
        });

        // The thumbnail is loaded from the local file, not from the uploaded URL.
        final File file = new File(imagePath);
        ViewUtil.getInstance().loadImageCenterInside(this,
                imageView,
                file,
                -1,
                imageSize,
                imageSize);
        layout.addView(imageListItemView);
    }

    /**
     * Wires the "To" field to the recipient adapter, whose start and finish callbacks drive the
     * autocomplete progress bar.
     */
    private void initAutocomplete() {
        autoCompViewTo = (AutoCompleteTextView)findViewById(R.id.autocompleteTo);

        RecipientAutoCompleteAdapter aca = new RecipientAutoCompleteAdapter(this,
                R.layout.autocomplete_item_location);
        aca.setOnAutocompleteListener(this);

        autoCompViewTo.setAdapter(aca);
        autoCompViewTo.setOnItemClickListener(this);

        autoCompViewTo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text change invalidates the pick, so editing the name after choosing it
                // forces a new choice from the list.
                WriteMessageActivity.this.selectedRecipient = null;
                toggleNextButtonEnabled();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    protected void resumeLastOperation() { }

    /**
     * Called from onCreateOptionsMenu; it needs both recipientId and recipientName before it sets
     * a recipient.
     */
    private void fillRecipientData() {
        // recipient passed in through the intent extras
        if (recipientId != null && recipientName != null) {
            selectedRecipient = new RecipientItemData();
            selectedRecipient.setName(recipientName);
            selectedRecipient.setId(recipientId);

            editTextSubject.requestFocus();
        }

        autoCompViewTo.setText(recipientName);
        // Posted so that it runs after the synchronous text watcher has cleared the selection and
        // the drop-down raised by setText has appeared.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                autoCompViewTo.dismissDropDown();
                // setText above clears the selection through the text watcher, so restore it
                if (recipientId != null && recipientName != null) {
                    selectedRecipient = new RecipientItemData();
                    selectedRecipient.setName(recipientName);
                    selectedRecipient.setId(recipientId);
                }
                toggleNextButtonEnabled();
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    private void setupActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_green)));
        getActionBar().setTitle(getResources().getString(R.string.write_message));
    }

    /**
     * Builds the form parameters, with the recipient id under recipientType and one key per
     * attachment: with two uploaded images the keys are "attachments[images][0]" and
     * "attachments[images][1]". It requires a selected recipient, which onOptionsItemSelected
     * checks.
     */
    private void createMessage() {
        final Map<String, String> parameters = new HashMap<>();

        String message = editTextMessage.getText().toString();

        parameters.put("subject", editTextSubject.getText().toString());
        parameters.put("message", message);
        parameters.put(recipientType, selectedRecipient.getId());

        int i = 0;
        for (String imageUrl : this.imagesUrls) {
            parameters.put("attachments[images][" + i + "]", imageUrl);
            i++;
        }

        showProgress();

        InboxHandler.createOrReplyMessage(getApplicationContext(),
                parameters,
                new ApiCallback() {
                    @Override
                    public void onSuccess(Data data) {
                        // On success the keyboard is hidden from both fields and the sent dialog
                        // is shown; the progress bar is left visible because the dialog finishes
                        // the activity.
                        if (isActive()) {
                            //hosting application, view hierarchy can be destroyed
                            //before this code is called
                            InputMethodManager imm = (InputMethodManager)getSystemService(
                                    WriteMessageActivity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editTextMessage.getWindowToken(), 0);
                            imm.hideSoftInputFromWindow(editTextSubject.getWindowToken(), 0);

                            showMessageSentDialog();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String exception) {
                        if (isActive()) {
                            // On failure the edit layout comes back, so the user can retry.
                            hideProgress();
                            BasicErrorHandler.displayMessage(WriteMessageActivity.this, statusCode, exception);
                        }
                    }
                });
    }

    /**
     * Both the OK button and cancelling the dialog finish the activity.
     */
    private void showMessageSentDialog() {
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(getResources().getString(R.string.successfully_sent))
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).show();
    }

    /**
     * hideProgress and showProgress swap visibility between the progress bar and the edit layout.
     */
    private void hideProgress() {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        findViewById(R.id.editLayout).setVisibility(View.VISIBLE);
    }

    private void showProgress() {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        findViewById(R.id.editLayout).setVisibility(View.GONE);
    }

    /**
     * Enabled only when subject and body are non-empty and a recipient is selected; for example,
     * subject "Hi" with an empty body leaves the item disabled.
     */
    private void toggleNextButtonEnabled() {
        if (menuItemNext != null) {
            if (editTextSubject.getText() != null
                    && !editTextSubject.getText().toString().equals("")
                    && editTextMessage.getText() != null
                    && !editTextMessage.getText().toString().equals("")
                    && selectedRecipient != null) {
                menuItemNext.setEnabled(true);
            } else {
                menuItemNext.setEnabled(false);
            }
        }
    }

    private void onImageRemove(String imageUrl) {
        // If the URL is not present, indexOf returns -1 and both lists stay unchanged.
        int index = imagesUrls.indexOf(imageUrl);
        if (index >= 0) {
            imagesUrls.remove(index);
            imagesPaths.remove(index);
        }
    }

    @Override
    public void autocompleteFinished(GetPossibleMessageRecipientsData result) {
        // Kept so that onItemClick can map a clicked position back to a recipient.
        autocompleteResults = result;
        findViewById(R.id.autocompleteProgressBar).setVisibility(View.GONE);
    }

    @Override
    public void autocompleteStarted() {
        // Posted to the UI thread because it changes a view.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.autocompleteProgressBar).setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent,
                            View view,
                            int position,
                            long id) {
        // The clicked position indexes the items of the last stored lookup result.
        selectedRecipient = autocompleteResults.getData().getItems()[position];

        // the current user cannot be picked as recipient
        if (Preferences.getUserAccount(getApplicationContext()).getId()
                .equals(selectedRecipient.getId())) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.error_message_to_myself),
                    Toast.LENGTH_LONG).show();
            autoCompViewTo.setText("");
            selectedRecipient = null;
        }

        // Re-evaluates the send item for the new selection or its removal.
        toggleNextButtonEnabled();
    }
}
