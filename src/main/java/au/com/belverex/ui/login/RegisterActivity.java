/*
 * Runs a four-step sign-up flow inside one activity: account details, address confirmation,
 * address verification, and an introduction step with an optional profile photo. initTabs reads
 * the onboarding step of the account stored in Preferences and picks the step to show. Each step's
 * button validates its own fields, calls a RegisterHandler endpoint, and on success swaps the
 * visible layout and updates the tab ticks. A photo from the camera, the gallery or Facebook is
 * uploaded first, and its server URL is held until the introduction request saves it. Verification
 * results arrive in onActivityResult as flags that onResume then acts on.
 */
package au.com.belverex.ui.login;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belverex.AppConfigManager;
import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.AvatarData;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.LookupAddressData;
import au.com.belverex.api.data.UploadImageResponse;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.data.account.AccountConfig;
import au.com.belverex.api.data.account.AccountExtrasData;
import au.com.belverex.api.handlers.AccountHandler;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.FacebookHandler;
import au.com.belverex.api.handlers.RegisterHandler;
import au.com.belverex.api.handlers.UploadImageHandler;
import au.com.belverex.callback.IImage;
import au.com.belverex.callback.ISimpleTask;
import au.com.belverex.controller.NotificationTokenTask;
import au.com.belverex.controller.SaveImageTask;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.ItemState;
import au.com.belverex.type.TaskAction;
import au.com.belverex.type.TaskNotification;
import au.com.belverex.ui.BasicErrorHandler;
import au.com.belverex.ui.DatePickerFragmentDialog;
import au.com.belverex.ui.GABaseFragmentActivity;
import au.com.belverex.ui.HomeActivity;
import au.com.belverex.ui.VerifyBottomSheet;
import au.com.belverex.ui.components.TabWithTickLayout;
import au.com.belverex.ui.login.adapters.AddressAutoCompleteAdapter;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.ui.utils.ImagePicker;
import au.com.belverex.ui.whyVerifyAddress;
import au.com.belverex.utils.CompatUtil;
import au.com.belverex.utils.DateUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ImageUtils;
import au.com.belverex.utils.LinkActionUtil;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.ValidateUtil;
import au.com.belverex.utils.ViewUtil;
import au.com.belverex.utils.text.LinkTouchMovementMethod;
import au.com.belverex.utils.text.TouchableSpan;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Also acts as the address autocomplete adapter's listener, receiving start and finish events, and
 * as the item-click listener that records which suggestion was picked.
 */
public class RegisterActivity extends GABaseFragmentActivity implements AdapterView.OnItemClickListener,
        AddressAutoCompleteAdapter.OnAutocompleteListener {

    //////////////////////////////////////////////////////////////////////

    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText emailEditText;
    private EditText emailRepeatEditText;
    private EditText passwordEditText;
    private EditText ageBracketEditText;
    private AutoCompleteTextView autoCompView;
    private TabWithTickLayout tabSignup;
    private TabWithTickLayout tabAddress;
    private TabWithTickLayout tabVerifyNow;
    private TabWithTickLayout tabIntroduce;
    private EditText mobileTextView;
    /**
     * Resident-since date in the request format taken from format_date_yyyy_MM_dd; it stays null
     * until a date is picked, and registerIntroduce refuses to submit while it is empty.
     */
    private String mChoosenLivedSince;
    private TextView mailErrorTextView;

    /**
     * Gender code sent with the first registration request: "1" for male, "0" for female and "10"
     * for not specified, as set by onRadioButtonClicked.
     */
    private String gender;
    /**
     * Address privacy flag sent as addressPrivacySettings; the checkbox listener switches it
     * between "1" and "0", and it starts as "1".
     */
    private String privacy = "1";

    /**
     * Latest result set reported by the autocomplete adapter; onItemClick searches it to turn the
     * chosen display text back into an address record.
     */
    private LookupAddressData autocompleteResults;

    private AutoCompleteTextView addressTextView;
    private EditText residentSinceEditText;
    private TextView mFavoriteThingsToDo;
    /**
     * Address picked from the suggestions; only onItemClick sets it, and the address step will not
     * proceed unless it has a row id.
     */
    private LookupAddressData.AddressData selectedAddress;
    /**
     * Index of the chosen age bracket, or -1 when none has been chosen; it indexes both
     * age_brackets (the label) and age_bracket_values (the value sent), so those two arrays must
     * stay in the same order.
     */
    private int mAgeBracketIndex = -1;

    //////////////////////////////////////////////////////////////////////

    private Uri predefinedPicUri = null;
    /**
     * Facebook callback manager supplied by the image picker; onActivityResult forwards Facebook
     * request codes to it only once it has been set.
     */
    private CallbackManager callbackManager = null;

    private ImageView profileImageView;
    private View loadingProgressBar;
    private View imageRelativeLayout;
    /**
     * Set when a new image result arrives; onResume resets it only when neither of the other
     * resume flags is pending.
     */
    private boolean loadingNewImage = false;
    /**
     * Server URL of the last uploaded photo; null means no new photo, and registerIntroduce then
     * skips SaveImageTask and goes straight on.
     */
    private String imageServerUrl;

    /**
     * Key passed to the avatar image loader and stored with the avatar data; it is a fresh
     * timestamp for a new image, or the stored key of the current avatar when the welcome step
     * opens.
     */
    private String avatarStableKey;
    /**
     * Size of the last completed upload, recorded in uploadImageTaskDone and passed on to
     * SaveImageTask.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Rendezvous flag between the Facebook connect call and the Facebook photo upload: whichever
     * of the two finishes second is the one that calls uploadImageTaskDone.
     */
    private boolean facebookConnectDone;

    private View buttonSubmit;

    /**
     * Current avatar URL and key, copied from the stored account in showWelcome so that
     * loadCurrentAvatarImage can restore the existing photo.
     */
    private String currentAvatarUrl;
    private String currentAvatarStableKey;
    /**
     * Flags set by the onActivityResult helpers and consumed in onResume, where refreshAccount
     * takes priority over showing the verification sheet.
     */
    private boolean refreshAccount;
    private boolean showVerifyBottomSheet;
    private boolean enterCodeRequest;

    //////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resets the resume flags so that a recreated activity does not act on stale results.
        refreshAccount = false;
        showVerifyBottomSheet = false;
        enterCodeRequest = false;

        setContentView(R.layout.activity_register);

        // Restores the camera URI before any view is set up, so a camera result delivered after
        // recreation can still find its file.
        loadSavedInstanceState(savedInstanceState);

        // Defaults to "1", the male code used by onRadioButtonClicked.
        gender = "1";

        setupActionBar();

        // initTabs must run before initUI, because it looks up buttonSubmit and
        // imageRelativeLayout, which initUI then attaches click listeners to.
        initTabs();

        initUI();

        initAutocomplete();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handles one pending action per resume: an account refresh first, otherwise the
        // verification bottom sheet. Each flag is cleared so the action runs only once.
        if (refreshAccount) {
            refreshAccount = false;
            refreshAccountInfo();
        } else if (showVerifyBottomSheet || enterCodeRequest) {
            // The current enterCodeRequest value is passed before it is reset on the next line.
            intentVerifyBottomSheet(Preferences.getUserAccount(this), enterCodeRequest);
            enterCodeRequest = false;
            showVerifyBottomSheet = false;
        } else if (loadingNewImage) {
            loadingNewImage = false;
        }
    }

    //////////////////////////////////////////////////////////////////////

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the camera URI survives recreation, stored under "param_uri", the same key
        // loadSavedInstanceState reads back.
        if (predefinedPicUri != null) {
            outState.putString("param_uri", predefinedPicUri.toString());
        }
        super.onSaveInstanceState(outState);
    }

    private void loadSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String picUri = savedInstanceState.getString("param_uri", null);
            // A missing or empty value leaves predefinedPicUri null.
            if (!ObjectUtil.isNullOrEmpty(picUri)) {
                predefinedPicUri = Uri.parse(picUri);
            }
        }
    }
    //////////////////////////////////////////////////////////////////////

    private void setupActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_green)));
        getActionBar().setTitle(getResources().getString(R.string.sign_up_to_nabo));
    }

    private void initTabs() {
        tabSignup = initTab(TabRegisterSpecification.SIGN_UP);
        tabAddress = initTab(TabRegisterSpecification.ADDRESS);
        tabVerifyNow = initTab(TabRegisterSpecification.VERIFY_NOW);
        tabIntroduce = initTab(TabRegisterSpecification.WELCOME);

        // Binds the submit button and the avatar views here rather than in initUI, because
        // showWelcome and loadCurrentAvatarImage, which may run below, already need them.
        View result = findViewById(R.id.buttonSubmit);
        buttonSubmit = result;

        result = findViewById(R.id.relativeLayout_image);
        imageRelativeLayout = result;

        result = findViewById(R.id.imageView1);
        profileImageView = (ImageView) result;

        result = findViewById(R.id.progressBar_uploading);
        loadingProgressBar = result;

        // Chooses the starting step from the stored onboarding step. A null step means onboarding
        // is finished and the user goes straight on; VERIFY_NOW and GET_STARTED both open the
        // verify step; any other step, or no stored account, falls back to the sign-up form.
        // refreshAccountInfo calls this again to reselect the step after a reload.
        AccountBasicsData accountBasicsData = Preferences.getUserAccount(this);
        if (accountBasicsData != null) {
            AccountBasicsData.RegistrationStep registrationStep = accountBasicsData.getOnboardingStep();
            if (registrationStep == null) {
                nextActivity();
            } else if (registrationStep == AccountBasicsData.RegistrationStep.INTRODUCE_YOURSELF) {
                showWelcome();
                loadCurrentAvatarImage();
            } else if (registrationStep == AccountBasicsData.RegistrationStep.VERIFY_NOW
                    || registrationStep == AccountBasicsData.RegistrationStep.GET_STARTED) {
                showVerifyNow();
            } else if (registrationStep == AccountBasicsData.RegistrationStep.ADDRESS_CONFIRMATION) {
                showAddress();
            } else {
                showSignup();
            }
        } else {
            showSignup();
        }
    }

    /**
     * Finds the tab view by the id in the specification and sets its title from that
     * specification's string resource.
     */
    private TabWithTickLayout initTab(TabRegisterSpecification tab) {
        TabWithTickLayout result = (TabWithTickLayout) findViewById(tab.getId());
        Resources resources = getResources();
        result.setTitle(resources.getString(tab.getStringResourceId()));
        return result;
    }

    private void initUI() {
        firstNameEditText = (EditText) findViewById(R.id.editTextFirstName);
        lastNameEditText = (EditText) findViewById(R.id.editTextLastName);
        emailEditText = (EditText) findViewById(R.id.editTextEmail);
        emailRepeatEditText = (EditText) findViewById(R.id.editTextEmailRepeat);
        passwordEditText = (EditText) findViewById(R.id.editTextPassword);
        mobileTextView = (EditText) findViewById(R.id.editTextPhone);
        addressTextView = (AutoCompleteTextView) findViewById(R.id.autocomplete);

        residentSinceEditText = (EditText) findViewById(R.id.editText_resident_since);

        mFavoriteThingsToDo = (TextView) findViewById(R.id.favorite_things_to_do);

        passwordEditText.setTypeface(Typeface.DEFAULT);
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

        // Tapping the resident-since field opens a date picker instead of accepting typed input.
        residentSinceEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragmentDialog newFragment = new DatePickerFragmentDialog();
                newFragment.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Starts from today and replaces the year, month and day; monthOfYear is
                        // zero-based, as Calendar.MONTH expects, so picking March gives 2.
                        Calendar c = Calendar.getInstance();
                        c.setTime(new Date());
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // Two formats are used: one for the value sent to the server, the other
                        // for the label shown in the field.
                        SimpleDateFormat format = new SimpleDateFormat(getString(R.string.format_date_yyyy_MM_dd), Locale.ENGLISH);
                        String dateLabel = new SimpleDateFormat(getString(R.string.format_date_dd_MM_yyyy), Locale.ENGLISH).format(c.getTime());
                        String date = format.format(c.getTime());

                        // The field and the stored value are updated together, so the label always
                        // matches the date that will be sent.
                        if (!TextUtils.isEmpty(date)) {
                            mChoosenLivedSince = date;
                            residentSinceEditText.setText(dateLabel);
                        }
                    }
                });
                newFragment.show(getFragmentManager(), "datePickerFragment");
            }
        });

        // All three gender radio buttons share onRadioButtonClicked, which branches on the view
        // id.
        RadioButton radioButton = (RadioButton) findViewById(R.id.radioMale);
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });
        radioButton = (RadioButton) findViewById(R.id.radioFemale);

        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });
        radioButton = (RadioButton) findViewById(R.id.radioNotSpecified);

        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });

        CheckBox checkBox = (CheckBox) findViewById(R.id.privacyAddrCheckbox);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked maps to "1" and unchecked to "0", the values sent as
                // addressPrivacySettings.
                privacy = isChecked ? "1" : "0";
            }
        });

        mailErrorTextView = (TextView) findViewById(R.id.textViewErrorMail);

        View button = findViewById(R.id.buttonSignupNext);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hides any previous email error before validating again, so only a current error
                // stays visible.
                mailErrorTextView.setVisibility(View.GONE);

                // The && short-circuits, so the email format is checked only when every field is
                // filled. registerNoAddress also relies on this check, because it indexes the
                // value array with mAgeBracketIndex, which must not be -1.
                if (checkNonEmptyDataSignup() && checkEmailDataFormat()) {
                    registerNoAddress();
                }
            }
        });

        button = findViewById(R.id.buttonAddressNext);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address must be a picked suggestion before the phone format is checked and
                // the confirmation is sent.
                if (checkNonEmptyDataAddress() && checkPhoneFormat()) {
                    registerConfirmAddress();
                }
            }
        });


        // initTermsText only styles the terms text and sets its links; it does not depend on the
        // fields above.
        initTermsText();

        ageBracketEditText = (EditText) findViewById(R.id.editText_age_bracket);

        ageBracketEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgeBracketDialog();
            }
        });

        // The avatar area opens the image picker sheet; the picker reports back through the IImage
        // callback, which stores the camera URI and the Facebook callback manager for
        // onActivityResult.
        imageRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final FragmentManager fragmentManager = getSupportFragmentManager();
                final IImage callback = new IImage() {
                    @Override
                    public void onUri(Uri uri) {
                        predefinedPicUri = uri;
                    }

                    @Override
                    public void onCallbackManager(CallbackManager manager) {
                        callbackManager = manager;
                    }

                    @Override
                    public void onFacebook(final String accessToken) {
                        // The Facebook profile may not be loaded when the token arrives; if so, a
                        // ProfileTracker waits for the first profile change, connects with the new
                        // profile and stops tracking, so facebookConnect runs once.
                        final Profile currentProfile = Profile.getCurrentProfile();
                        if (currentProfile == null) {
                            new ProfileTracker() {
                                @Override
                                protected void onCurrentProfileChanged(Profile profile, Profile profile2) {
                                    facebookConnect(profile2, accessToken);
                                    this.stopTracking();
                                }
                            };
                        } else {
                            facebookConnect(currentProfile, accessToken);
                        }
                    }
                };

                ImagePicker.getInstance().openBottomSheet(RegisterActivity.this, fragmentManager, true, callback);
            }
        });

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerIntroduce();
            }
        });

    }

    /**
     * Starts two async operations that may finish in either order: loading and uploading the
     * Facebook profile picture, and the Facebook connect request. imageServerUrl and
     * facebookConnectDone are reset first so the two can meet correctly.
     */
    private void facebookConnect(final Profile currentProfile, final String accessToken) {

        if (ObjectUtil.isNullOrEmpty(accessToken)) {
            showAlertUploadImageIssue();
        } else {

            // Requests a square picture using the large preset dimension for both width and
            // height.
            int dimensionSize = getResources().getDimensionPixelSize(R.dimen.com_facebook_profilepictureview_preset_size_large);
            Uri profilePictureUri = currentProfile.getProfilePictureUri(dimensionSize, dimensionSize);
            String imageUrlString = null;
            imageServerUrl = null;
            facebookConnectDone = false;

            // Without a picture URI the user sees the image-issue alert, but the connect request
            // below is still sent.
            if (profilePictureUri == null) {
                avatarStableKey = null;
                showAlertUploadImageIssue();
            } else {
                imageUrlString = profilePictureUri.toString();
                // A new timestamp key marks the incoming Facebook image as a different avatar from
                // the one currently shown.
                avatarStableKey = String.valueOf(DateUtil.getInstance().getTimestamp());
                showLoadingImageProgress();
                uploadFacebookImage(imageUrlString, dimensionSize, dimensionSize);
            }

            // Null when there was no picture, which makes the success callback below only set the
            // flag.
            String originalServerUrl = imageUrlString;
            FacebookHandler.getInstance().requestFacebookConnect(RegisterActivity.this, accessToken, new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    if (isActive()) {
                        // If the upload has not finished yet, or there is no picture, it only
                        // marks connect as done, and the upload callback then completes. Otherwise
                        // the upload already finished and skipped completion because the flag was
                        // false, so completion happens here. For example, if the upload returns
                        // first, imageServerUrl is set and the flag is false; this callback then
                        // calls uploadImageTaskDone.
                        if ((imageServerUrl == null) || (originalServerUrl == null)) {
                            facebookConnectDone = true;
                        } else {
                            uploadImageTaskDone(originalServerUrl, null, dimensionSize, dimensionSize);
                        }
                    }
                }

                @Override
                public void onFailure(int errorCode, String description) {
                    if (isActive()) {
                        // Falls back to a generic message when the server gives no description.
                        if (ObjectUtil.isNullOrEmpty(description)) {
                            description = getString(R.string.label_oops_something_went_wrong);
                        }
                        hideLoadingImageProgress();
                        DialogNotification.getInstance().show(RegisterActivity.this, description);
                    }
                }
            });

        }


    }

    /**
     * Disables submit and the avatar tap while an image loads, so registerIntroduce and a second
     * pick cannot start in the middle of an upload.
     */
    private void showLoadingImageProgress() {
        buttonSubmit.setEnabled(false);
        imageRelativeLayout.setEnabled(false);
        profileImageView.setVisibility(View.INVISIBLE);
        loadingProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoadingImageProgress() {
        loadingProgressBar.setVisibility(View.GONE);
        buttonSubmit.setEnabled(true);
        imageRelativeLayout.setEnabled(true);
        profileImageView.setVisibility(View.VISIBLE);
    }

    private void uploadFacebookImage(final String originalServerUrl, final int imageWidth, final int imageHeight) {

        // Picasso delivers the downloaded Facebook picture to this Target, which uploads the
        // bitmap. showLoading is false because facebookConnect already shows the progress.
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                uploadImage(bitmap, originalServerUrl, null, imageWidth, imageHeight, false);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                if (isActive()) {
                    showAlertUploadImageIssue();
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        ViewUtil.getInstance().loadUserAvatarImageCenterCrop(RegisterActivity.this, profileImageView, avatarStableKey, originalServerUrl, target);
    }

    private void showAgeBracketDialog() {
        String title = getString(R.string.label_age_bracket);
        final String[] items = getResources().getStringArray(R.array.age_brackets);
        // Preselects the current choice; -1 means no item is checked.
        DialogNotification.getInstance().show(this, title, items, mAgeBracketIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Keeps the index for registerNoAddress and shows the matching label in the field.
                mAgeBracketIndex = which;
                String selectedOption = items[which];
                ageBracketEditText.setText(selectedOption);
            }
        }, getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    private void initTermsText() {
        TextView termsView = (TextView) findViewById(R.id.textTerms);

        // This local privacy is the terms text; it hides the privacy-setting field of the same
        // name inside this method.
        String privacy = getResources().getString(R.string.privacy_info);
        SpannableStringBuilder builder = new SpannableStringBuilder(privacy);

        String part1 = getResources().getString(R.string.privacy_info_mark_1);
        // indexOf returns -1 when the marker text is missing from the paragraph, and the spans
        // below are then skipped, leaving plain text.
        int startPart1 = privacy.indexOf(part1);
        ClickableSpan part1Span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LinkActionUtil.getInstance().nextExternalAppIntent(RegisterActivity.this, getString(R.string.terms_url));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };

        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.main_green));

        // The click span and the colour span cover the same range, so the clickable words appear
        // green without an underline.
        if (startPart1 != -1) {
            builder.setSpan(part1Span, startPart1, startPart1 + part1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            builder.setSpan(span, startPart1, startPart1 + part1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        // A fresh colour span is created, because setting the same span object again would move it
        // from the first range instead of adding a second one.
        span = new ForegroundColorSpan(getResources().getColor(R.color.main_green));
        String part2 = getResources().getString(R.string.privacy_info_mark_2);
        int startPart2 = privacy.indexOf(part2);
        ClickableSpan part2Span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LinkActionUtil.getInstance().nextExternalAppIntent(RegisterActivity.this, getString(R.string.privacy_url));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };

        if (startPart2 != -1) {
            builder.setSpan(part2Span, startPart2, startPart2 + part2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            builder.setSpan(span, startPart2, startPart2 + part2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        // LinkMovementMethod is what passes taps on the text to the ClickableSpans; without it the
        // links do nothing.
        termsView.setMovementMethod(LinkMovementMethod.getInstance());
        termsView.setText(builder);

    }

    private void initAutocomplete() {
        // Uses the same view id as addressTextView, so both fields refer to one view. The adapter
        // reports lookups through autocompleteStarted and autocompleteFinished, and picks arrive
        // in onItemClick.
        autoCompView = (AutoCompleteTextView) findViewById(R.id.autocomplete);
        AddressAutoCompleteAdapter adapter = new AddressAutoCompleteAdapter(this, R.layout.autocomplete_item);
        adapter.setOnAutocompleteListener(this);
        autoCompView.setAdapter(adapter);
        autoCompView.setOnItemClickListener(this);
    }

    //////////////////////////////////////////////////////////////////////

    private void onRadioButtonClicked(View view) {
        // The gender is changed only when the clicked button ends up checked.
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.radioMale:
                if (checked)
                    gender = "1";
                break;
            case R.id.radioFemale:
                if (checked)
                    gender = "0";
                break;
            case R.id.radioNotSpecified:
                if (checked)
                    gender = "10";
                break;
        }

    }

    //////////////////////////////////////////////////////////////////////

    private boolean checkNonEmptyDataSignup() {
        // Checks every field instead of stopping at the first failure, so each empty field gets
        // the error background and correct ones are reset. Each failure requests focus, so focus
        // ends on the last empty field; with first name and password both empty, focus ends on
        // password. The age bracket sets no focus because it is picked from a dialog.
        boolean retVal = true;
        View frameLayoutFirstName = findViewById(R.id.frameLayout_first_name);
        View frameLayoutLastName = findViewById(R.id.frameLayout_last_name);
        View frameLayoutEmail = findViewById(R.id.frameLayout_email);
        View frameLayoutEmailRepeat = findViewById(R.id.frameLayout_email_repeat);
        View frameLayoutPassword = findViewById(R.id.frameLayout_password);
        View frameLayoutAgeBracket = findViewById(R.id.frameLayout_age_bracket);
        if (firstNameEditText.getText() == null || firstNameEditText.getText().toString().trim().equals("")) {
            firstNameEditText.requestFocus();
            setBackgroundAfterCheck(true, frameLayoutFirstName);
            retVal = false;
        } else {
            setBackgroundAfterCheck(false, frameLayoutFirstName);
        }
        if (lastNameEditText.getText() == null
                || lastNameEditText.getText().toString().trim().equals("")) {
            lastNameEditText.requestFocus();
            setBackgroundAfterCheck(true, frameLayoutLastName);
            retVal = false;
        } else {
            setBackgroundAfterCheck(false, frameLayoutLastName);
        }
        if (emailEditText.getText() == null
                || emailEditText.getText().toString().trim().equals("")) {
            emailEditText.requestFocus();
            setBackgroundAfterCheck(true, frameLayoutEmail);
            retVal = false;
        } else {
            setBackgroundAfterCheck(false, frameLayoutEmail);
        }
        if (emailRepeatEditText.getText() == null
                || emailRepeatEditText.getText().toString().trim().equals("")) {
            emailRepeatEditText.requestFocus();
            setBackgroundAfterCheck(true, frameLayoutEmailRepeat);
            retVal = false;
        } else {
            setBackgroundAfterCheck(false, frameLayoutEmailRepeat);
        }
        if (passwordEditText.getText() == null
                || passwordEditText.getText().toString().trim().equals("")) {
            passwordEditText.requestFocus();
            setBackgroundAfterCheck(true, frameLayoutPassword);
            retVal = false;
        } else {
            setBackgroundAfterCheck(false, frameLayoutPassword);
        }
        if (mAgeBracketIndex == -1) {
            setBackgroundAfterCheck(true, frameLayoutAgeBracket);
            retVal = false;
        } else {
            setBackgroundAfterCheck(false, frameLayoutAgeBracket);
        }


        // Shows one toast for however many fields are empty.
        if (!retVal) {
            Toast.makeText(RegisterActivity.this, getResources().getString(R.string.no_data_entered), Toast.LENGTH_SHORT).show();
        }
        return retVal;
    }


    private boolean checkNonEmptyDataAddress() {
        boolean retVal = true;
        View frameLayoutAddress = findViewById(R.id.frameLayout_address);
        // Text in the field alone is not enough; a suggestion with a row id must have been picked.
        // Text typed without picking is cleared so the user has to choose again.
        if (addressTextView.getText() == null
                || addressTextView.getText().toString().trim().equals("")
                || (selectedAddress == null || selectedAddress.getRowID() == null)) {
            addressTextView.requestFocus();
            addressTextView.setText("");
            setBackgroundAfterCheck(true, frameLayoutAddress);
            retVal = false;
        } else {
            setBackgroundAfterCheck(false, frameLayoutAddress);
        }

        if (!retVal) {
            Toast.makeText(RegisterActivity.this, getResources().getString(R.string.no_data_entered), Toast.LENGTH_SHORT).show();
        }
        return retVal;
    }

    private boolean checkPhoneFormat() {
        // Reads the mobile field and lets ValidateUtil classify it.
        String phoneNo = ObjectUtil.getValue(mobileTextView, null);

        ItemState state = ValidateUtil.getInstance().isMobileValid(phoneNo);
        boolean retValue = false;
        // Only the StartWith and MinimumLength states count as invalid; every other state returned
        // passes.
        switch (state) {
            case StartWith:
                showMobileNumberError(R.string.label_invalid_mobile_start_with);
                break;
            case MinimumLength:
                showMobileNumberError(R.string.label_invalid_mobile_must_be_long);
                break;
            default:
                retValue = true;
        }
        return retValue;
    }

    private void showMobileNumberError(int id) {
        mobileTextView.requestFocus();
        View frameLayoutPhone = findViewById(R.id.frameLayout_phone);
        setBackgroundAfterCheck(true, frameLayoutPhone);
        Toast.makeText(RegisterActivity.this, getResources().getString(id), Toast.LENGTH_SHORT).show();
    }

    private boolean checkEmailDataFormat() {
        boolean retVal = true;
        if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()) {
            emailEditText.requestFocus();
            View frameLayoutEmail = findViewById(R.id.frameLayout_email);
            setBackgroundAfterCheck(true, frameLayoutEmail);
            retVal = false;
            mailErrorTextView.setVisibility(View.VISIBLE);
            mailErrorTextView.setText(R.string.invalid_email);
        } else if (!emailRepeatEditText.getText().toString().equals(emailEditText.getText().toString())) {
            emailRepeatEditText.requestFocus();
            View frameLayoutEmailRepeat = findViewById(R.id.frameLayout_email_repeat);
            setBackgroundAfterCheck(true, frameLayoutEmailRepeat);
            retVal = false;
            mailErrorTextView.setVisibility(View.VISIBLE);
            mailErrorTextView.setText(R.string.repeat_email_error);
        }

        return retVal;
    }

    /**
     * Swaps the field frame between the error drawable and the normal state drawable.
     */
    private void setBackgroundAfterCheck(boolean error, View frameLayout) {
        if (error) {
            frameLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_text_reg_error));
        } else {
            frameLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_text_reg_states));
        }
    }

    //////////////////////////////////////////////////////////////////////

    private void registerNoAddress() {

        // Progress hides the whole form and the tabs until a callback calls hideProgress.
        showProgress();
        // Clears the stored account config; showVerifyNow reads it later to decide whether the
        // skip button is shown.
        Preferences.setAccountConfig(this, null);

        // The dialog index picks the server value from the parallel values array.
        String[] ageBracketValues = getResources().getStringArray(R.array.age_bracket_values);
        String ageBracket = ageBracketValues[mAgeBracketIndex];

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("firstName", firstNameEditText.getText().toString());
        parameters.put("lastName", lastNameEditText.getText().toString());
        parameters.put("gender", gender);
        parameters.put("email", emailEditText.getText().toString());
        parameters.put("password", passwordEditText.getText().toString());
        parameters.put("age", ageBracket);
        parameters.put("version", Preferences.getVersion(this));

        // Data from the server means the account was created; the device token is then registered,
        // and that opens the address step. A null result is treated as an error.
        RegisterHandler.registerWithNoAddress(this, parameters, new ApiCallback() {
            @Override
            public void onSuccess(final Data data) {
                if (isActive()) {
                    if (data != null) {
                        registerDeviceToken();
                    } else {
                        // Callbacks may arrive off the UI thread, so view changes are posted with
                        // runOnUiThread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                hideProgress();
                                BasicErrorHandler.displayMessage(RegisterActivity.this, -1, getString(R.string.label_oops));
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(final int errorCode, final String description) {
                if (isActive()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            hideProgress();
                            BasicErrorHandler.displayMessage(RegisterActivity.this, errorCode, description);
                        }
                    });
                }
            }
        });
    }

    private void registerConfirmAddress() {
        showProgress();

        Map<String, String> params = new HashMap<String, String>();
        // Guards against a missing address; the progress shown just above is hidden again before
        // returning.
        if (selectedAddress == null) {
            hideProgress();
            addressTextView.setText("");
            BasicErrorHandler.displayMessage(RegisterActivity.this, 0, "Unable to register Address.Please try again");
            return;
        }
        params.put("rightAddressId", selectedAddress.getRowID());
        params.put("addressPrivacySettings", privacy);
        params.put("version", Preferences.getVersion(this));
        // The mobile number is optional and is sent only when the field is not empty.
        if (mobileTextView.getText() != null && !mobileTextView.getText().toString().equals("")) {
            params.put("mobile", mobileTextView.getText().toString());
        }

        registerConfirmAddressProceed(params);
    }

    private void registerConfirmAddressProceed(Map<String, String> params) {

        // On success the user moves to the verify step; null data or a failure shows an error and
        // keeps the address form.
        RegisterHandler.registerConfirmAddress(this, params, new ApiCallback() {
            @Override
            public void onSuccess(final Data data) {
                if (isActive()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            hideProgress();
                            if (data != null) {
                                showVerifyNow();
                            } else {
                                BasicErrorHandler.displayMessage(RegisterActivity.this, -1, getString(R.string.label_oops));
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(final int errorCode, final String description) {
                if (isActive()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            hideProgress();
                            BasicErrorHandler.displayMessage(RegisterActivity.this, errorCode, description);
                        }
                    });
                }
            }
        });
    }

    /**
     * Logs the skip event, then asks the server to skip verification; success opens the welcome
     * step and reloads the current avatar.
     */
    private void registerSkipVerifyAddressProceed() {
        showProgress();

        GAManager.getInstance().sendEvent(this, R.string.GA_CATEGORY_SIGN_UP_VERIFY, R.string.GA_ACTION_SKIP, null, getString(R.string.GA_SIGNUP_SCREEN_3));

        RegisterHandler.registerSkipVerifyAddress(this, new ApiCallback() {
            @Override
            public void onSuccess(final Data data) {
                if (isActive()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            hideProgress();
                            if (data != null) {
                                showWelcome();
                                loadCurrentAvatarImage();
                            } else {
                                BasicErrorHandler.displayMessage(RegisterActivity.this, -1, getString(R.string.label_oops));
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(final int errorCode, final String description) {
                if (isActive()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            hideProgress();
                            BasicErrorHandler.displayMessage(RegisterActivity.this, errorCode, description);
                        }
                    });
                }
            }
        });
    }

    private void registerIntroduce() {
        boolean isDataEmpty = false;

        View visibleElement = findViewById(R.id.frameLayout_resident_since);

        // The resident-since date is the only required field on this step.
        if (TextUtils.isEmpty(mChoosenLivedSince)) {
            isDataEmpty = true;
            setBackgroundAfterCheck(true, visibleElement);
        } else {
            setBackgroundAfterCheck(false, visibleElement);
        }

        if (isDataEmpty) {
            Toast.makeText(this, getResources().getString(R.string.no_data_entered), Toast.LENGTH_SHORT).show();
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("residentSince", mChoosenLivedSince);
            params.put("version", Preferences.getVersion(this));

            // The favourite-things text is optional and is sent even when empty.
            if (mFavoriteThingsToDo.getText() != null) {
                params.put("favouriteThingsToDo", mFavoriteThingsToDo.getText().toString());
            }

            showProgress();

            RegisterHandler.registerIntroduce(this, params, new ApiCallback() {
                @Override
                public void onSuccess(final Data data) {
                    if (isActive()) {
                        GAManager.getInstance().sendScreen(getString(R.string.GA_SIGNUP_SCREEN_5));
                        if (data != null) {

                            // With no new photo the user goes straight on. Otherwise the uploaded
                            // URL and its size are saved with SaveImageTask first, and the user
                            // moves on only if that save succeeds.
                            if (imageServerUrl == null) {
                                nextActivity();
                            } else {
                                SaveImageTask saveImageTask = new SaveImageTask(RegisterActivity.this, imageServerUrl, imageWidth, imageHeight, new retrofit2.Callback<Data>() {
                                    @Override
                                    public void onResponse(Call<Data> call, Response<Data> response) {
                                        if (response.isSuccessful()) {
                                            // Stores the returned avatar data under the key used
                                            // for the new image, so later loads of this avatar use
                                            // the same key.
                                            Preferences.setAvatarData(RegisterActivity.this, response.body(), avatarStableKey);
                                            if (isActive()) {
                                                nextActivity();
                                            }
                                        } else {
                                            if (isActive()) {
                                                hideProgress();
                                                BasicErrorHandler.displayMessage(RegisterActivity.this, 0, "Unable to upload Photo. Please try again");
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Data> call, Throwable t) {
                                        if (isActive()) {
                                            hideProgress();
                                            BasicErrorHandler.displayMessage(RegisterActivity.this, 0, "Unable to upload Photo. Please try again");
                                        }
                                    }
                                });

                                saveImageTask.run();
                            }

                        } else {
                            hideProgress();
                            BasicErrorHandler.displayMessage(RegisterActivity.this, -1, getString(R.string.label_oops));
                        }
                    }
                }

                @Override
                public void onFailure(final int errorCode, final String description) {
                    if (isActive()) {
                        hideProgress();
                        BasicErrorHandler.displayMessage(RegisterActivity.this, errorCode, description);
                    }
                }
            });

        }
    }

    //////////////////////////////////////////////////////////////////////

    private void hideProgress() {
        // Reverses showProgress: the spinner goes away and the form and tabs come back.
        View progress = findViewById(R.id.progressBar);
        progress.setVisibility(View.GONE);
        View layoutMain = findViewById(R.id.layoutMain);
        layoutMain.setVisibility(View.VISIBLE);
        View tabsLayout = findViewById(R.id.tabsLayout);
        tabsLayout.setVisibility(View.VISIBLE);
    }

    private void showProgress() {
        View progress = findViewById(R.id.progressBar);
        progress.setVisibility(View.VISIBLE);
        View layoutMain = findViewById(R.id.layoutMain);
        layoutMain.setVisibility(View.GONE);
        View tabsLayout = findViewById(R.id.tabsLayout);
        tabsLayout.setVisibility(View.GONE);
    }

    private void registerDeviceToken() {

        // The task's result is not inspected; any completion hides the progress and opens the
        // address step.
        ISimpleTask simpleTask = new ISimpleTask() {
            @Override
            public void onTaskRequestResult(TaskNotification task) {
                if (isActive()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            hideProgress();
                            showAddress();
                        }
                    });
                }
            }
        };

        // TaskAction.Force is passed to the token task, which runs asynchronously and reports back
        // through simpleTask.
        NotificationTokenTask registerTokenTask = new NotificationTokenTask(this, TaskAction.Force, simpleTask);
        registerTokenTask.execute();
    }

    private void nextActivity() {

        // Hands navigation to LinkActionUtil, passing HomeActivity as the destination along with
        // this activity's intent.
        LinkActionUtil.getInstance().nextIntent(this, RegisterActivity.this, RegisterActivity.class, HomeActivity.class, getIntent());
    }

    //////////////////////////////////////////////////////////////////////

    private void hideAll() {
        // Every show method starts here, so exactly one step layout is visible at a time.
        findViewById(R.id.addressLayout).setVisibility(View.GONE);
        findViewById(R.id.signupLayout).setVisibility(View.GONE);
        findViewById(R.id.verifyNowLayout).setVisibility(View.GONE);
        findViewById(R.id.welcomeLayout).setVisibility(View.GONE);
    }

    private void showSignup() {
        hideAll();
        tabSignup.setSelected();
        tabAddress.setUnselected();
        tabVerifyNow.setUnselected();
        tabIntroduce.setUnselected();
        findViewById(R.id.signupLayout).setVisibility(View.VISIBLE);
        GAManager.getInstance().sendScreen(getString(R.string.GA_SIGNUP_SCREEN_1));

        // Builds "<label> (<note>)" and colours only the label. With a label of length 3, for
        // example, only characters 0 to 3 are green.
        String ageBracket = getString(R.string.label_age_bracket);
        String keepPrivate = getString(R.string.label_we_keep_this_private);
        String fullAgeBracketTitle = String.format("%1$s (%2$s)", ageBracket, keepPrivate);
        SpannableString text = new SpannableString(fullAgeBracketTitle);
        int green = CompatUtil.getInstance().getColor(getResources(), R.color.main_green);
        int ageBracketLength = ageBracket.length();
        ForegroundColorSpan span = new ForegroundColorSpan(green);

        text.setSpan(span, 0, ageBracketLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView ageBracketTextView = (TextView) findViewById(R.id.textView_age_bracket);
        ageBracketTextView.setText(text);

    }

    private void showAddress() {
        hideAll();
        // Marks sign-up as finished and selects the address tab.
        tabSignup.setSuccessfullyFinished();
        tabAddress.setSelected();
        tabVerifyNow.setUnselected();
        tabVerifyNow.setUnselected();
        tabIntroduce.setUnselected();
        findViewById(R.id.addressLayout).setVisibility(View.VISIBLE);

        // The info link opens a separate screen that explains address verification.
        findViewById(R.id.whyVerifyAddress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RegisterActivity.this, whyVerifyAddress.class));
            }
        });

        GAManager.getInstance().sendScreen(getString(R.string.GA_SIGNUP_SCREEN_2));
    }

    private void showVerifyNow() {
        hideAll();
        tabSignup.setSuccessfullyFinished();
        tabAddress.setSuccessfullyFinished();
        tabVerifyNow.setSelected();
        tabIntroduce.setUnselected();
        findViewById(R.id.verifyNowLayout).setVisibility(View.VISIBLE);


        TextView textView = (TextView) findViewById(R.id.textView_ensure);
        TextView textViewClick = (TextView) findViewById(R.id.textView_click_here);
        View buttonSkip = findViewById(R.id.button_skip);

        final AccountBasicsData accountBasicsData = Preferences.getUserAccount(this);
        final AccountConfig accountConfig = Preferences.getAccountConfig(this);

        // Reads the address from the stored account, which the earlier registration steps are
        // expected to have filled.
        String address = accountBasicsData.getFormattedAddress();

        String title = String.format(getString(R.string.label_ensure_secure_trust), address);
        String notYourAddress = getString(R.string.label_not_your_address);
        String here = getString(R.string.label_here);

        // The bold range is the last address.length() characters of the title, which is the
        // address only when the format string ends with its placeholder. For a 17-character title
        // ending in a 9-character address, characters 8 to 17 are bold.
        int addressStartIndex = title.length() - address.length();
        int addressEndIndex = title.length();
        SpannableString spannableString = new SpannableString(title);
        StyleSpan spanBold = new StyleSpan(Typeface.BOLD);
        spannableString.setSpan(spanBold, addressStartIndex, addressEndIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);


        // Only the "here" part of the not-your-address line is a link; the whole line is italic.
        int linkStartIndex = notYourAddress.indexOf(here);
        int linkEndIndex = linkStartIndex + here.length();

        SpannableString spannableLink = new SpannableString(notYourAddress);
        StyleSpan linkItalic = new StyleSpan(Typeface.ITALIC);
        spannableLink.setSpan(linkItalic, 0, notYourAddress.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        Resources resources = getResources();
        int touchColor = resources.getColor(R.color.main_green_pressed);
        int linkColor = resources.getColor(R.color.main_green);

        // TouchableSpan shows the link in the normal green and in the pressed green while touched.
        // LinkTouchMovementMethod passes the touches to it, and the transparent highlight hides
        // the default selection box.
        final TouchableSpan touchSpan = new TouchableSpan(linkColor,
                touchColor, false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        intentChangeMyAddress();
                    }
                });
        spannableLink.setSpan(touchSpan, linkStartIndex, linkEndIndex, 0);

        textView.setText(spannableString);

        textViewClick.setHighlightColor(Color.TRANSPARENT);
        textViewClick.setMovementMethod(new LinkTouchMovementMethod());
        textViewClick.setText(spannableLink);

        // When the stored config says verification is mandatory, the skip button is hidden;
        // otherwise skipping calls registerSkipVerifyAddressProceed.
        if (accountConfig != null && accountConfig.isVerificationMandatory()) {
            buttonSkip.setVisibility(View.GONE);
        } else {
            buttonSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerSkipVerifyAddressProceed();
                }
            });
        }

        View buttonNow = findViewById(R.id.button_verify_now);

        buttonNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the verification sheet without asking for a code entry.
                intentVerifyBottomSheet(accountBasicsData, false);
            }
        });

        GAManager.getInstance().sendScreen(getString(R.string.GA_SIGNUP_SCREEN_3));
    }

    private void showWelcome() {
        hideAll();

        initWelcomeTitle();

        tabSignup.setSuccessfullyFinished();
        tabAddress.setSuccessfullyFinished();
        tabVerifyNow.setSuccessfullyFinished();
        tabIntroduce.setSelected();


        String suburbName;
        // Prefers the suburb of the address picked in this session; after a restart it falls back
        // to the suburb of the stored account.
        if (selectedAddress == null) {
            AccountBasicsData accountBasicsData = Preferences.getUserAccount(this);
            suburbName = accountBasicsData.getSuburbName();
        } else {
            suburbName = selectedAddress.getSuburb();
        }

        String suburbResidentSince = String.format(getString(R.string.label_suburb_resident_since), suburbName);

        TextView residentSinceTextView = (TextView) findViewById(R.id.textView_make_selection);
        residentSinceTextView.setText(suburbResidentSince);

        String lookingForItems = String.format("%1$s %2$s", getString(R.string.label_favourite_activities_in), suburbName);
        TextView textView = (TextView) findViewById(R.id.place_description);
        textView.setText(lookingForItems);

        // Records the current avatar URL and its stored key, so loadCurrentAvatarImage and the
        // image-issue dialog can show the existing photo again.
        AccountBasicsData accountBasicsData = Preferences.getUserAccount(this);
        if (accountBasicsData != null) {
            AvatarData avatarData = accountBasicsData.getAvatar();
            if (avatarData != null) {
                currentAvatarUrl = avatarData.getOriginal();
                String avatarKey = Preferences.getUserAccountAvatarKey(this, currentAvatarUrl);
                avatarStableKey = avatarKey;
                currentAvatarStableKey = avatarStableKey;
            }
        }

        findViewById(R.id.welcomeLayout).setVisibility(View.VISIBLE);
        GAManager.getInstance().sendScreen(getString(R.string.GA_SIGNUP_SCREEN_4));
    }

    private void loadCurrentAvatarImage() {
        // Does nothing when no avatar URL is known; otherwise the progress stays visible until
        // Picasso reports success or failure.
        if (!ObjectUtil.isNullOrEmpty(currentAvatarUrl)) {
            showLoadingImageProgress();
            ViewUtil.getInstance().loadUserAvatarImageCenterCrop(RegisterActivity.this, profileImageView, currentAvatarStableKey, currentAvatarUrl, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    if (isActive())
                        hideLoadingImageProgress();
                }

                @Override
                public void onError() {
                    if (isActive()) {
                        hideLoadingImageProgress();
                        DialogNotification.getInstance().show(RegisterActivity.this, getString(R.string.label_current_photo_issue));
                    }
                }
            });
        }
    }


    private void initWelcomeTitle() {
        String realPhotosBetterResponses = getString(R.string.label_real_profile_photos_better_responses);
        String uploadPhotoOrKeepRandomlyAssigned = getString(R.string.label_upload_photo_or_keep_randomly_assigned);

        // Joins the two sentences with a space and makes only the first one bold.
        String title = String.format("%1$s %2$s", realPhotosBetterResponses, uploadPhotoOrKeepRandomlyAssigned);

        int startIndex = 0;
        int endIndex = realPhotosBetterResponses.length();
        SpannableString spannableString = new SpannableString(title);
        StyleSpan spanBold = new StyleSpan(Typeface.BOLD);
        spannableString.setSpan(spanBold, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        TextView textView = (TextView) findViewById(R.id.textView_title_welcome);
        textView.setText(spannableString);
    }

    //////////////////////////////////////////////////////////////////////

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideKeyboard();
        // Matches the picked suggestion by its display text rather than by its position, and looks
        // it up in the last results the adapter reported.
        String displayText = autoCompView.getText().toString();
        selectedAddress = autocompleteResults.findByDisplayText(displayText);
    }

    private void hideKeyboard() {
        // Uses the autocomplete field's window token to hide the soft keyboard after a pick.
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (in != null) {
            in.hideSoftInputFromWindow(autoCompView.getWindowToken(), 0);
        }
    }

    //////////////////////////////////////////////////////////////////////

    @Override
    public void autocompleteFinished(LookupAddressData autocompleteResults) {
        // Keeps the results for onItemClick and hides the lookup spinner that autocompleteStarted
        // showed.
        this.autocompleteResults = autocompleteResults;

        View autocompleteProgressBarView = findViewById(R.id.autocompleteProgressBar);
        autocompleteProgressBarView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void autocompleteStarted() {
        // The adapter may report the start off the UI thread, so the spinner change is posted with
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            public void run() {
                View autocompleteProgressBarView = findViewById(R.id.autocompleteProgressBar);
                autocompleteProgressBarView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes are checked in a fixed order: Facebook requests go to the callback manager,
        // the three verification codes are handled whatever the result, camera and gallery results
        // need RESULT_OK, and a cancelled camera shot deletes its temporary file. Anything else
        // goes to the superclass.
        if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            if (callbackManager != null) {
                loadingNewImage = true;
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == AppConstants.REQUEST_CODE_VERIFY_CALL) {
            intentVerifyCall(resultCode, data);
        } else if (requestCode == AppConstants.REQUEST_CODE_VERIFY_ADDRESS) {
            intentVerifyAddress(resultCode, data);
        } else if (requestCode == AppConstants.REQUEST_CODE_SEND_LETTER) {
            intentLetterSent(resultCode, data);
        } else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == AppConstants.REQUEST_TAKE_PHOTO) {
                loadingNewImage = true;
                // The camera writes to predefinedPicUri, so that URI is used and then cleared.
                intentCamera(predefinedPicUri);
                predefinedPicUri = null;
            } else if (requestCode == AppConstants.REQUEST_PICK_IMAGE) {
                loadingNewImage = true;
                intentImageGallery(data);
            }
        } else if (requestCode == AppConstants.REQUEST_TAKE_PHOTO && predefinedPicUri != null) {
            ImagePicker.getInstance().deleteTempFile(this, predefinedPicUri);
            predefinedPicUri = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //////////////////////////////////////////////////////////////////////

    private void intentCamera(Uri data) {
        // Converts the content URI to a file path before uploading.
        String realUri = ImageUtils.getRealPathFromURI(this, data);
        uploadImage(realUri);
    }

    private void intentImageGallery(Intent data) {
        String realUri = ImageUtils.getRealPathFromURI(this, data.getData());
        uploadImage(realUri);
    }

    private void uploadImage(String realUri) {

        // A fresh timestamp key marks the new local image.
        avatarStableKey = String.valueOf(DateUtil.getInstance().getTimestamp());

        // The target width is the screen width and the height is that width times the avatar
        // ratio, truncated. A 1080-pixel width with a ratio of 0.5 would give 1080 by 540.
        Point size = ViewUtil.getInstance().getSize(this);
        int targetWidth = size.x;
        int targetHeight = (int) (size.x * AppConstants.VALUE_RATIO_PROFILE_AVATAR);

        uploadImage(null, null, realUri, targetWidth, targetHeight, true);
    }

    private void uploadImage(Bitmap bitmap, final String originalServerUrl, final String imageLocalPath, final int imageWidth, final int imageHeight, final boolean showLoading) {

        // With nothing to upload the user sees a no-media message. When called from the Facebook
        // path (showLoading false), the progress was already visible and is hidden here.
        if ((bitmap == null) && ObjectUtil.isNullOrEmpty(imageLocalPath)) {
            if (isActive()) {
                if (!showLoading) {
                    hideLoadingImageProgress();
                }
                String description = getString(R.string.no_media_found);
                DialogNotification.getInstance().show(RegisterActivity.this, description);
            }
        } else {

            if (isActive()) {
                if (showLoading) {
                    showLoadingImageProgress();
                }
            }

            ApiCallback callback = new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    if (isActive()) {
                        // The upload response carries the stored image URL as its data.
                        UploadImageResponse response = (UploadImageResponse) data;
                        imageServerUrl = response.getData();
                        // Local uploads, which have no original URL, finish at once. Facebook
                        // uploads finish only if the connect request has already set
                        // facebookConnectDone; otherwise facebookConnect finishes them.
                        if ((originalServerUrl == null) || (facebookConnectDone)) {
                            uploadImageTaskDone(originalServerUrl, imageLocalPath, imageWidth, imageHeight);
                        }
                    }
                }

                @Override
                public void onFailure(int errorCode, String description) {
                    if (isActive()) {
                        showAlertUploadImageIssue();
                    }
                }
            };

            // Facebook pictures are uploaded as a bitmap, and camera or gallery images as a file
            // path.
            if (bitmap != null) {
                UploadImageHandler.uploadImage(RegisterActivity.this, bitmap, callback);
            } else {
                UploadImageHandler.uploadImage(RegisterActivity.this, imageLocalPath, callback);
            }

        }

    }

    private void uploadImageTaskDone(String originalServerUrl, String imageLocalPath, int imageWidth, int imageHeight) {
        // Records the upload size for the later SaveImageTask call in registerIntroduce.
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        File file = null;
        // A local file is used for the preview when one exists; Facebook uploads preview from
        // their original URL instead.
        if (!ObjectUtil.isNullOrEmpty(imageLocalPath)) {
            file = new File(imageLocalPath);
        }

        // Shows the new image in the avatar view; the progress is hidden only when that display
        // succeeds.
        ViewUtil.getInstance().loadUserAvatarImageCenterCrop(RegisterActivity.this, profileImageView, avatarStableKey, originalServerUrl, file, imageWidth, imageHeight, null, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                if (isActive())
                    hideLoadingImageProgress();
            }

            @Override
            public void onError() {
                if (isActive()) {
                    showAlertUploadImageIssue();
                }
            }
        });
    }

    private void showAlertUploadImageIssue() {
        // Hides the progress before showing the alert; pressing OK reloads the current avatar so
        // the preview goes back to the existing photo.
        hideLoadingImageProgress();
        DialogNotification.getInstance().show(RegisterActivity.this, null,
                getString(R.string.label_upload_image_issue),
                getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        loadCurrentAvatarImage();
                    }
                });
    }

    //////////////////////////////////////////////////////////////////////

    public void dismissKeyboard(View view) {
        // Hides the soft keyboard using the token of the window's root view, whichever view is
        // passed in.
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
        }
    }

    private void intentChangeMyAddress() {
        // After the user returns from the browser, onResume sees this flag and reloads the
        // account, so a changed address is picked up.
        refreshAccount = true;
        GAManager.getInstance().sendEvent(this, R.string.GA_CATEGORY_SIGN_UP_VERIFY, R.string.GA_ACTION_CHANGE_ADDRESS, null, getString(R.string.GA_SIGNUP_SCREEN_3));

        // The positional arguments build base + path + "?sessionId=" + the session id; %4$s is the
        // literal parameter name. For example, base "W", path "P" and id "S" give
        // "WP?sessionId=S".
        String url = String.format("%1$s%2$s?%4$s=%3$s",
                AppConfigManager.getInstance().getWebUrl(this),
                getString(R.string.url_path_account_settings_address),
                Preferences.getSessionId(this), "sessionId");

        LinkActionUtil.getInstance().nextExternalAppIntent
                (this, url);
    }

    private void intentVerifyBottomSheet(AccountBasicsData currentUserAccount, boolean enterCodeRequest) {
        GAManager.getInstance().sendEvent(this, R.string.GA_CATEGORY_SIGN_UP_VERIFY, R.string.GA_ACTION_VERIFY_NOW, null, getString(R.string.GA_SIGNUP_SCREEN_3));

        AccountExtrasData extras = Preferences.getUserAccountExtras(this);
        // The phone number shown in the sheet comes from the stored account extras, or is null
        // when there are none.
        String nabofoneMobile = null == extras ? null : extras.getSensisPhoneNumber();

        FragmentManager fragmentManager = getSupportFragmentManager();
        String verifyBottomSheetTag = VerifyBottomSheet.class.getName();
        // The sheet receives the account's current verification step and whether it should open at
        // code entry, and is tagged with its class name.
        VerifyBottomSheet
                .newInstance(this, currentUserAccount.getVerificationStep(), nabofoneMobile, enterCodeRequest)
                .show(fragmentManager, verifyBottomSheetTag);
    }


    private void refreshAccountInfo() {
        showProgress();
        AccountBasicsData accountBasicsData = Preferences.getUserAccount(this);
        if (accountBasicsData != null) {

            // On success, initTabs runs again, re-reads the stored account and reselects the step
            // to show.
            AccountHandler.getInstance().requestAccountDetails(this, accountBasicsData.getId(), new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    if (isActive()) {
                        hideProgress();
                        initTabs();
                    }
                }

                @Override
                public void onFailure(final int errorCode, final String description) {
                    if (isActive()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                hideProgress();
                                BasicErrorHandler.displayMessage(RegisterActivity.this, errorCode, description);
                            }
                        });
                    }
                }
            });
        }
    }

    private void intentVerifyCall(int resultCode, Intent data) {
        // Always asks onResume to reopen the verification sheet; a successful result can also
        // request the code-entry mode through "paramEnterCode".
        showVerifyBottomSheet = true;
        enterCodeRequest = false;
        if (resultCode == Activity.RESULT_OK && data != null) {
            final Bundle extras = data.getExtras();
            if (extras != null) {
                enterCodeRequest = extras.getBoolean("paramEnterCode", false);
            }
        }
    }

    private void intentVerifyAddress(int resultCode, Intent data) {
        // A successful verification flagged in "param_item_flag" moves straight to the welcome
        // step instead of reopening the sheet.
        showVerifyBottomSheet = true;
        if (resultCode == Activity.RESULT_OK && data != null) {
            final Bundle extras = data.getExtras();
            if (extras != null && extras.getBoolean("param_item_flag", false)) {
                showVerifyBottomSheet = false;
                showWelcome();
                loadCurrentAvatarImage();
            }
        }
    }

    private void intentLetterSent(int resultCode, Intent data) {
        // When the letter screen returns the flag, onResume refreshes the account instead of
        // reopening the sheet; refreshAccount is checked there first.
        showVerifyBottomSheet = true;
        if (resultCode == Activity.RESULT_OK && data != null) {
            final Bundle extras = data.getExtras();
            if (extras != null) {
                refreshAccount = extras.getBoolean("param_item_flag", false);
                showVerifyBottomSheet = !refreshAccount;
            }
        }
    }

}
