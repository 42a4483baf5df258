/*
 * Shows an account profile: avatar, name, address, verification state, lead and team badges and a
 * residence-since line. When viewing someone else's profile it also shows welcome and send-message
 * buttons and a profile-state notice. On the user's own profile a new avatar can come from the
 * camera, the gallery or the Facebook profile picture. The image is uploaded through
 * UploadImageHandler, saved through SaveImageTask, recorded in Preferences and then loaded back
 * into the avatar view. Activity results that arrive before the view exists are stored with
 * setPendingRequest and replayed in onCreateView. The Facebook path runs two asynchronous calls
 * that coordinate through imageServerUrl and facebookConnectDone.
 */
package au.com.belverex.ui.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belverex.AppConfigManager;
import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.UploadImageResponse;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.data.account.AccountConfig;
import au.com.belverex.api.data.account.AccountDetails;
import au.com.belverex.api.data.account.AccountPrivacy;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.FacebookHandler;
import au.com.belverex.api.handlers.NeighboursHandler;
import au.com.belverex.api.handlers.UploadImageHandler;
import au.com.belverex.callback.IImage;
import au.com.belverex.controller.SaveImageTask;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.VerificationStatus;
import au.com.belverex.ui.GABaseFragment;
import au.com.belverex.ui.HomeActivity;
import au.com.belverex.ui.VerifyBottomSheet;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.ui.utils.ImagePicker;
import au.com.belverex.utils.CompatUtil;
import au.com.belverex.utils.DateUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ImageUtils;
import au.com.belverex.utils.IntentUtil;
import au.com.belverex.utils.LinkActionUtil;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.ViewUtil;
import au.com.belverex.utils.text.LinkTouchMovementMethod;
import au.com.belverex.utils.text.TouchableSpan;

import com.facebook.CallbackManager;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountInfoFragment extends GABaseFragment {

    /**
     * Assigned directly by newInstance rather than through fragment arguments. It is the context
     * for every handler call, dialog and Preferences access here.
     */
    private AccountActivity accountActivity = null;
    private AccountDetails accountDetails = null;

    /**
     * Output URI for the camera shot, handed back by ImagePicker's onUri or restored from
     * "param_uri". intentCamera(int) clears it once the camera result is handled.
     */
    private Uri predefinedPicUri = null;
    /**
     * Server URL returned by the image upload. The upload callback writes it, the Facebook connect
     * callback reads it, and facebookConnect resets it to null before each Facebook attempt.
     */
    private String imageServerUrl;

    private ViewGroup mainViewGroup;
    private ImageView avatarImageView;
    private View uploadingProgressBar;
    private TextView uploadImageView;

    private TextView verifiedStatusTextView;
    private TextView nameTextView;
    private TextView residenceSinceTextView;

    private View bannerVerifyView;

    /**
     * Supplied by the activity. setWelcomeView gives it the same click listener and clickable
     * state as welcomeLinearLayout.
     */
    private View welcomeActionBarItem;
    private View welcomeLinearLayout;

    private String mySuburbId;

    /**
     * Selects between own-profile controls (upload button, verify banner, tappable residence line)
     * and neighbour controls (welcome, send message, profile-state notice).
     */
    private boolean myProfile;

    private String sensisPhoneNumber;
    private String addressChangeRequestPending;

    /**
     * The height is applied to the avatar view's layout; width and height together size the image
     * that setAvatarImageView loads.
     */
    private int avatarWidth;
    private int avatarHeight;

    /**
     * Set by the Facebook connect callback when it succeeds before the image upload finishes. The
     * upload callback then sees it and completes the save itself.
     */
    private boolean facebookConnectDone;
    private Intent pendingData = null;
    /**
     * -1 in the request and result code fields means no activity result is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingResultCode = -1;

    /**
     * Whether the viewing user is verified. It decides which message initialiseProfileUnavailable
     * builds, and addressVerified sets it to true.
     */
    private boolean meVerified;

    /**
     * Exists only on neighbour profiles; removeVerifyBanner removes it when myProfile is false.
     */
    private View profileStateView;

    /**
     * Values are copied straight into fields, so they live only on this instance. The saved bundle
     * is read at once so a camera URI from before recreation is available when the result arrives.
     */
    public static AccountInfoFragment newInstance(AccountActivity activity,
                                                  Bundle savedInstance,
                                                  View actionBarItem,
                                                  AccountDetails accountDetails,
                                                  String mySuburbId,
                                                  String sensisPhoneNumber,
                                                  String addressChangeRequestPending,
                                                  int avatarWidth,
                                                  int avatarHeight,
                                                  boolean myProfile,
                                                  boolean meVerified)
    {
        AccountInfoFragment fragment = new AccountInfoFragment();
        fragment.accountActivity = activity;
        fragment.welcomeActionBarItem = actionBarItem;
        fragment.accountDetails = accountDetails;
        fragment.mySuburbId = mySuburbId;
        fragment.avatarWidth = avatarWidth;
        fragment.avatarHeight = avatarHeight;
        fragment.myProfile = myProfile;
        fragment.sensisPhoneNumber = sensisPhoneNumber;
        fragment.addressChangeRequestPending = addressChangeRequestPending;
        fragment.meVerified = meVerified;
        fragment.loadSavedInstanceState(savedInstance);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views must be bound before any pending result is replayed, because the upload path shows
        // progress on these views.
        View view = inflater.inflate(R.layout.fragment_account_info, container, false);
        initialise(inflater, view);
        // Example: setPendingRequest(REQUEST_TAKE_PHOTO, RESULT_OK, null) before creation makes
        // initialiseAvatar skip loading the stored avatar, and the camera photo is then uploaded
        // here.
        if (pendingRequestCode != -1) {
            processPendingRequest();
        }
        return view;
    }

    /**
     * Unknown request codes fall through without action. All three pending fields are reset
     * afterwards so a later view recreation does not replay the same result.
     */
    private void processPendingRequest() {
        switch (pendingRequestCode) {
            case AppConstants.REQUEST_TAKE_PHOTO: // camera
                intentCamera(pendingResultCode);
                break;
            case AppConstants.REQUEST_PICK_IMAGE: // gallery
                intentImageGallery(pendingResultCode, pendingData);
                break;
        }
        pendingRequestCode = -1;
        pendingResultCode = -1;
        pendingData = null;
    }

    /**
     * A null bundle, or a missing or empty "param_uri", leaves predefinedPicUri null.
     */
    private void loadSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String uri = savedInstanceState.getString("param_uri", null);
            if (!ObjectUtil.isNullOrEmpty(uri)) {
                predefinedPicUri = Uri.parse(uri);
            }
        }
    }

    /**
     * Applies the first and last name from an editing result and redraws the name. If the intent
     * has no extras, the model and the view stay unchanged.
     */
    public void updateName(Intent data) {
        Bundle bundle = data.getExtras();
        if (bundle != null) {
            String firstName = bundle.getString("firstName");
            String lastName = bundle.getString("lastName");
            accountDetails.setName(firstName, lastName);
            setName();
        }
    }

    /**
     * Only a non-empty date is applied. An empty or missing value leaves the current model and
     * text as they are.
     */
    public void updateResidenceSince(Intent data) {
        Bundle bundle = data.getExtras();
        if (bundle != null) {
            String residentSince = bundle.getString("residentSince", null);
            if (!ObjectUtil.isNullOrEmpty(residentSince)) {
                accountDetails.setResidenceSince(residentSince);
                setResidenceSince(residenceSinceTextView);
            }
        }
    }

    /**
     * On RESULT_OK the photo at predefinedPicUri is uploaded. Otherwise the temporary camera file
     * is deleted. The URI is cleared in both cases so a later result cannot reuse it.
     */
    public void intentCamera(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            intentCamera(predefinedPicUri);
        } else {
            if (predefinedPicUri != null) {
                ImagePicker.getInstance().deleteTempFile(accountActivity, predefinedPicUri);
            }
        }
        predefinedPicUri = null;
    }

    /**
     * Cancelled or failed gallery results are ignored, with no dialog and no upload.
     */
    public void intentImageGallery(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            intentImageGallery(data);
        }
    }

    /**
     * The progress bar and upload button must be found before initialiseAvatar, because it calls
     * showUploadImageProgress on them.
     */
    private void initialise(LayoutInflater inflater, View view) {
        mainViewGroup = (ViewGroup) view.findViewById(R.id.linearLayout_main);
        avatarImageView = (ImageView) view.findViewById(R.id.imageView_avatar);
        uploadingProgressBar = view.findViewById(R.id.progressBar_uploading);
        uploadImageView = (TextView) mainViewGroup.findViewById(R.id.textView_upload);
        initialiseAvatar();
        initialiseInfo(inflater, view);
    }

    /**
     * The verify banner and the welcome and profile-state views are appended to mainViewGroup, so
     * the order of these calls sets their order on screen.
     */
    private void initialiseInfo(LayoutInflater inflater, View view) {
        TextView addressTextView = view.findViewById(R.id.textView_address);
        TextView leadTextView = view.findViewById(R.id.textView_lead);
        TextView teamTextView = view.findViewById(R.id.textView_team);
        verifiedStatusTextView = view.findViewById(R.id.textView_verified_status);
        nameTextView = view.findViewById(R.id.textView_name);
        residenceSinceTextView = view.findViewById(R.id.textView_residence_since);
        setName();
        initialiseUpload();
        initialiseAddress(addressTextView);
        initialiseLead(leadTextView);
        initialiseTeam(teamTextView);
        setResidenceSince(residenceSinceTextView);
        initialiseVerified(inflater);

        // Only other members' profiles get welcome and send-message controls and a profile-state
        // notice.
        if (!myProfile) {
            initialiseWelcomeMessage(inflater);
            initialiseProfileUnavailable(inflater);
        }
    }

    private void setName() {
        String name = accountDetails.getName();
        // The name is rendered as HTML through ObjectUtil.getHtmlSpanned, so markup in it is
        // interpreted rather than shown literally.
        Spanned spanned = ObjectUtil.getHtmlSpanned(name);
        nameTextView.setText(spanned);
    }

    private void initialiseUpload() {
        // The upload control stays hidden on neighbour profiles; only the own profile gets the
        // icon, label and click handler.
        int visibility = View.GONE;
        if (myProfile) {
            uploadImageView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selector_camera_white, 0, 0, 0);
            uploadImageView.setText(R.string.label_upload);
            uploadImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intentUpdateImage();
                }
            });
            visibility = View.VISIBLE;
        }
        uploadImageView.setVisibility(visibility);
    }

    private void initialiseAddress(TextView addressTextView) {
        // The formatted address is also rendered as HTML.
        String address = accountDetails.getFullFormattedAddress();
        Spanned spanned = ObjectUtil.getHtmlSpanned(address);
        addressTextView.setText(spanned);
    }

    /**
     * Verified with a pending address change on the own profile adds the "new" banner. Unverified
     * on the own profile adds the standard banner. Neighbour profiles never get a banner here, and
     * the icon and label are set in every case.
     */
    private void initialiseVerified(LayoutInflater inflater) {
        int iconResource;
        int stringResource;
        if (accountDetails.getVerificationStatus() == VerificationStatus.VERIFIED) {
            iconResource = R.drawable.ic_verified;
            stringResource = R.string.label_verified_address;
            if (myProfile && !ObjectUtil.isNullOrEmpty(addressChangeRequestPending)) {
                initialiseVerifyBanner(inflater, R.layout.view_banner_verify_new);
            }
        } else {
            if (myProfile) {
                initialiseVerifyBanner(inflater, R.layout.view_banner_verify);
            }
            iconResource = R.drawable.ic_unverified;
            stringResource = R.string.label_unverified_address;
        }
        verifiedStatusTextView.setCompoundDrawablesWithIntrinsicBounds(iconResource, 0, 0, 0);
        verifiedStatusTextView.setText(stringResource);
    }

    /**
     * verifyAddress is true when no address change is pending. A true value means the banner is
     * about verifying the current address; a false value means it is about a change of address.
     */
    private void initialiseVerifyBanner(LayoutInflater inflater, int layoutResource) {
        bannerVerifyView = inflater.inflate(layoutResource, mainViewGroup, false);
        mainViewGroup.addView(bannerVerifyView);
        final boolean verifyAddress = ObjectUtil.isNullOrEmpty(addressChangeRequestPending);
        TextView verifyNowTextView = bannerVerifyView.findViewById(R.id.textView_verify_now);
        if (verifyAddress) {
            TextView verifyAddressTextView = bannerVerifyView.findViewById(R.id.textView_verify_address);
            AccountConfig accountConfig = Preferences.getAccountConfig(accountActivity);
            // With no stored config, or a lockout value of 0, the plain verifying label is shown.
            if (accountConfig != null && accountConfig.getVerificationLockoutInMillis() != 0) {
                long verificationLockoutInMillis = DateUtil.getInstance().getTimestampDate(accountConfig.getVerificationLockoutInMillis());
                long currentTimestamp = DateUtil.getInstance().getDateInMillis();

                // When the lockout time is at or before now, the plain verifying label is used.
                // Otherwise the remaining whole days are shown in bold black inside the urgent
                // label.
                boolean stillVerifying = verificationLockoutInMillis <= currentTimestamp;
                if (stillVerifying) {
                    verifyAddressTextView.setText(R.string.label_verifying_address);
                } else {
                    long timeRemaining = (verificationLockoutInMillis - currentTimestamp);
                    // Integer division truncates. Example: 2.5 days remaining gives days = 2, and
                    // anything under one day gives 0, which is passed as the plural quantity.
                    int days = (int) (timeRemaining / AppConstants.VALUE_DAY_IN_MILLISECONDS);
                    String daysText = getResources().getQuantityString(R.plurals.label_days, days, days);
                    String verifyingText = getString(R.string.label_verifying_address_urgent);
                    verifyingText = String.format(verifyingText, daysText);
                    // The span covers the first occurrence of the day text in the formatted
                    // string, from its start index to start plus its length.
                    int startChange = verifyingText.indexOf(daysText);
                    int endChange = startChange + daysText.length();
                    Spannable spannable = new SpannableString(verifyingText);
                    StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                    ForegroundColorSpan colourSpan = new ForegroundColorSpan(Color.BLACK);
                    spannable.setSpan(styleSpan, startChange, endChange, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    spannable.setSpan(colourSpan, startChange, endChange, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    verifyAddressTextView.setText(spannable);
                }
            } else {
                verifyAddressTextView.setText(R.string.label_verifying_address);
            }
        }
        // The analytics label follows the banner type. The in-app sheet opens only for a plain
        // verification; a change of address goes to the mobile-site dialog instead.
        verifyNowTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int labelRes = verifyAddress ? R.string.GA_LABEL_UNVERIFIED_ADDRESS : R.string.GA_LABEL_UNVERIFIED_CHANGE_OF_ADDRESS;
                sendEvent(R.string.GA_CATEGORY_MEMBER_PROFILE, R.string.GA_ACTION_VERIFY_NOW_TAPPED, labelRes, R.string.GA_SCREEN_MEMBER_PROFILE);
                intentVerifyBottomSheet(verifyAddress, false);
            }
        });
        // For a change of address, the banner shows the pending address text if its layout
        // contains textView_address.
        if (!verifyAddress) { // change of verified address
            TextView addressTextView = bannerVerifyView.findViewById(R.id.textView_address);
            if (addressTextView != null) {
                addressTextView.setText(addressChangeRequestPending);
            }
        }
    }

    /**
     * On the own profile this removes the verify banner; on a neighbour profile it removes the
     * profile-state notice instead.
     */
    private void removeVerifyBanner() {
        if (myProfile) {
            if (bannerVerifyView != null) {
                mainViewGroup.removeView(bannerVerifyView);
                bannerVerifyView = null;
            }
        } else {
            if (profileStateView != null) {
                mainViewGroup.removeView(profileStateView);
                profileStateView = null;
            }
        }
    }

    /**
     * Called once verification completes. The own profile's model is marked verified before
     * initialiseVerified rebuilds the icon and label. That call may add a new banner only on the
     * own profile with a pending change.
     */
    public void addressVerified() {
        meVerified = true;
        if (myProfile) {
            accountDetails.setVerificationStatus();
        }
        LayoutInflater inflater = getLayoutInflater();
        removeVerifyBanner();
        initialiseVerified(inflater);
    }

    public void verifyCall() {
        // Opens the in-app verification sheet with fromCall set.
        intentVerifyBottomSheet(true, true);
    }

    private void initialiseLead(TextView leadTextView) {
        // The badge is only ever made visible here. When isLead is false the view keeps the
        // visibility it has in the layout.
        if (accountDetails.isLead()) {
            leadTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_suburb_lead, 0, 0, 0);
            leadTextView.setText(R.string.label_suburb_lead);
            leadTextView.setVisibility(View.VISIBLE);
        }
    }

    private void initialiseTeam(TextView teamTextView) {
        // Same rule as the lead badge, driven by isStaffMember.
        if (accountDetails.isStaffMember()) {
            teamTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nabo_team, 0, 0, 0);
            teamTextView.setText(R.string.label_nabo_team_lowercase);
            teamTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty date on the own profile shows "not provided" as a tappable, bold green link that
     * opens the residence editor. An empty date on a neighbour profile hides the line. A present
     * date is parsed with one format resource and redisplayed with another.
     */
    private void setResidenceSince(TextView residenceSinceTextView) {
        String residenceSince = accountDetails.getResidenceSince();
        int visibility;
        if (ObjectUtil.isNullOrEmpty(residenceSince)) {
            if (myProfile) {
                String notProvided = getString(R.string.label_not_provided);
                String text = getString(R.string.label_resident_since);
                text = String.format(text, notProvided);
                Resources resources = getResources();
                // The span covers the "not provided" text wherever String.format placed it, found
                // by its first occurrence.
                int startIndex = text.indexOf(notProvided);
                int endIndex = startIndex + notProvided.length();
                // span
                int resStandard = resources.getColor(R.color.main_green);
                int resPressed = resources.getColor(R.color.main_green_pressed);
                Spannable spannable = new SpannableString(text);
                TouchableSpan touchableSpan = new TouchableSpan(resStandard, resPressed, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        intentResidenceSince();
                    }
                });
                spannable.setSpan(touchableSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // set span movement
                residenceSinceTextView.setMovementMethod(new LinkTouchMovementMethod());
                // set text
                residenceSinceTextView.setText(spannable);
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
        } else {
            // If parsing or formatting throws, text stays null, so the line is shown empty but
            // visible.
            String text = null;
            try {
                Date date = DateUtil.getInstance().getDate(residenceSince, getString(R.string.format_date_yyyy_MM_dd));
                String dateText = DateUtil.getInstance().getFormattedTimestamp(date, getString(R.string.format_date_MMM_yyyy));
                text = String.format(getString(R.string.label_resident_since), dateText);
                residenceSinceTextView.setText(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
            residenceSinceTextView.setText(text);
            visibility = View.VISIBLE;
        }
        residenceSinceTextView.setVisibility(visibility);
    }

    private void initialiseWelcomeMessage(LayoutInflater inflater) {
        // With attachToRoot true, inflate returns mainViewGroup itself, so the lookups below
        // search the whole group.
        View welcomeMessageView = inflater.inflate(R.layout.view_welcome_message, mainViewGroup, true);
        welcomeLinearLayout = welcomeMessageView.findViewById(R.id.linearLayout_welcome);
        View sendMessageLinearLayout = welcomeMessageView.findViewById(R.id.linearLayout_send_message);
        int visibility;
        int linearLayoutWidth;
        if (accountDetails.isWelcomeVisible()) {
            visibility = View.VISIBLE;
            ImageView welcomeImageView = welcomeMessageView.findViewById(R.id.imageView_welcome);
            TextView welcomeTextView = welcomeMessageView.findViewById(R.id.textView_welcome);
            // Two buttons share a row. Example: a 1080 px screen with a 16 px default padding
            // gives (1080 - 64) / 2 = 508 px each. When welcome is hidden, send message wraps its
            // content instead.
            linearLayoutWidth = (ViewUtil.getInstance().getSize(accountActivity).x -
                    (accountActivity.getResources().getDimensionPixelSize(R.dimen.padding_default) * 4)) / 2;
            setWelcomeView(welcomeImageView, welcomeTextView);
            ViewGroup.LayoutParams welcomeLayoutParams = welcomeLinearLayout.getLayoutParams();
            welcomeLayoutParams.width = linearLayoutWidth;
            welcomeLinearLayout.setLayoutParams(welcomeLayoutParams);
        } else {
            visibility = View.GONE;
            linearLayoutWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        sendMessageLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentWriteMessage();
            }
        });
        // set width
        ViewGroup.LayoutParams sendMessageLayoutParams = sendMessageLinearLayout.getLayoutParams();
        sendMessageLayoutParams.width = linearLayoutWidth;
        sendMessageLinearLayout.setLayoutParams(sendMessageLayoutParams);
        welcomeLinearLayout.setVisibility(visibility);
    }

    /**
     * For a verified viewer, the relation "account-seen-out-of-local-suburb" gives the unavailable
     * message. Otherwise a profile that is not shared and is in another suburb than mySuburbId
     * gives the suburb-only message, and any other case shows nothing.
     */
    private void initialiseProfileUnavailable(LayoutInflater inflater) {
        SpannableString text = null;

        if (meVerified) {

            AccountPrivacy accountPrivacy = accountDetails.getAccountPrivacy();
            String suburbId = accountDetails.getSuburbId();

            if ("account-seen-out-of-local-suburb".equals(accountDetails.getRelation())) {
                text = new SpannableString(getString(R.string.label_profile_unavailable));
            } else if (!accountPrivacy.isProfileSharing() && !mySuburbId.equals(suburbId)) {
                text = new SpannableString(getString(R.string.label_profile_only_their_suburb));
            }

        } else {

            // For an unverified viewer, two sentences are joined with a space and only the second
            // one is made tappable, opening the in-app verification sheet.
            final String TEXT_ONE = getString(R.string.label_profile_maintain_trusted_environment);
            final String TEXT_TWO = getString(R.string.label_verify_your_address);
            String text3 = String.format("%1$s %2$s", TEXT_ONE, TEXT_TWO);
            // Example: a 30-character first sentence and a 20-character second sentence give a
            // 51-character string, so the span runs from 31 to 51.
            int startIndex = text3.length() - TEXT_TWO.length();
            int endIndex = text3.length();

            CompatUtil compatUtil = CompatUtil.getInstance();
            Resources resources = getResources();
            int colourResource = compatUtil.getColor(resources, R.color.main_green);
            int colourResourcePressed = compatUtil.getColor(resources, R.color.main_green_pressed);

            TouchableSpan touchableSpan = new TouchableSpan(colourResource, colourResourcePressed, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intentVerifyBottomSheet(true, false);
                }
            });

            text = new SpannableString(text3);
            text.setSpan(touchableSpan, startIndex, endIndex, 0);
        }

        // The notice view is inflated only when one of the branches produced a message.
        if (text != null) {
            profileStateView = inflater.inflate(R.layout.view_profile_state, mainViewGroup, false);
            mainViewGroup.addView(profileStateView);
            TextView infoTextView = profileStateView.findViewById(R.id.textView_info);
            infoTextView.setMovementMethod(new LinkTouchMovementMethod());
            infoTextView.setText(text, TextView.BufferType.SPANNABLE);
        }
    }

    private void initialiseAvatar() {
        // Only the height is set here. Width comes from the layout, while avatarWidth is used when
        // the image is loaded.
        ViewGroup.LayoutParams layoutParams = avatarImageView.getLayoutParams();
        layoutParams.height = avatarHeight;
        avatarImageView.setLayoutParams(layoutParams);

        // A pending result will upload a new picture, so the stored avatar is not loaded. Progress
        // is shown until the Picasso callback in setAvatarImageView hides it.
        if (pendingRequestCode == -1) {
            String serverOriginalUrl = accountDetails.getAvatarData().getOriginal();

            // The cached image key is looked up from Preferences using the server's original URL.
            String imageKey = Preferences.getUserAccountAvatarKey(accountActivity, serverOriginalUrl);
            showUploadImageProgress();
            setAvatarImageView(imageKey, serverOriginalUrl, null);
        }
    }

    private void setWelcomeView(ImageView welcomeImageView, TextView textView) {
        Resources resources = accountActivity.getResources();
        CompatUtil compatUtil = CompatUtil.getInstance();
        boolean enabled;
        int icon;
        int stringRes;
        int linearBackgroundRes;
        View.OnClickListener listener;
        // Already welcomed: the controls are disabled, have no listener, a filled green background
        // and white text. Not yet welcomed: the controls are clickable and send the welcome.
        if (accountDetails.isWelcomed()) {
            enabled = false;
            icon = R.drawable.ic_smiley_face_white_normal;
            stringRes = R.string.label_welcomed_mix_case;
            linearBackgroundRes = R.drawable.selector_button_flat_green;
            listener = null;
            textView.setTextColor(compatUtil.getColor(resources, R.color.white));
        } else {
            enabled = true;
            icon = R.drawable.selector_icon_smiley_face;
            stringRes = R.string.label_welcome_mix_case;
            linearBackgroundRes = R.drawable.selector_button_border_green;
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Identity comparison tells whether the action bar item or the button was
                    // tapped, which picks the analytics label.
                    int labelAnalytics = (v == welcomeActionBarItem) ? R.string.GA_LABEL_WELCOME_NAV_ICON : R.string.GA_LABEL_WELCOME_BUTTON;
                    sendEvent(R.string.GA_CATEGORY_NEIGHBOURS_PROFILE, R.string.GA_ACTION_WELCOME_TAPPED, labelAnalytics, R.string.GA_SCREEN_NEIGHBOURS_PROFILE);
                    welcomeNeighbour(welcomeImageView, textView);
                }
            };
            textView.setTextColor(CompatUtil.getInstance().getColorStateList(resources, R.color.selector_text_green));
        }
        welcomeImageView.setImageResource(icon);
        textView.setText(stringRes);
        welcomeActionBarItem.setOnClickListener(listener);
        welcomeActionBarItem.setClickable(enabled);
        welcomeLinearLayout.setBackgroundResource(linearBackgroundRes);
        welcomeLinearLayout.setOnClickListener(listener);
        welcomeLinearLayout.setClickable(enabled);
    }

    private void intentUpdateImage() {
        sendEvent(R.string.GA_CATEGORY_MEMBER_PROFILE, R.string.GA_ACTION_UPLOAD_PROFILE_PHOTO_TAPPED, 0, R.string.GA_SCREEN_MEMBER_PROFILE);
        FragmentManager fragmentManager = getFragmentManager();
        // Callbacks from the picker: onUri keeps the camera target for the later result,
        // onCallbackManager hands the Facebook CallbackManager to the activity so it can route
        // results, and onFacebook starts the connect.
        ImagePicker.getInstance().openBottomSheet(accountActivity, fragmentManager, true, new IImage() {

            @Override
            public void onUri(Uri uri) {
                predefinedPicUri = uri;
            }

            @Override
            public void onCallbackManager(CallbackManager callbackManager) {
                accountActivity.setCallbackManager(callbackManager);
            }

            @Override
            public void onFacebook(final String facebookAccessToken) {
                Profile profile = Profile.getCurrentProfile();
                // When the SDK has no current profile yet, a ProfileTracker waits for the first
                // profile change, connects with it and stops tracking. The tracker starts tracking
                // when it is constructed.
                if (profile == null) {
                    // wait for the profile to be loaded before connecting
                    new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                            facebookConnect(currentProfile, facebookAccessToken);
                            stopTracking();
                        }
                    };
                } else {
                    facebookConnect(profile, facebookAccessToken);
                }
            }
        });
    }

    private void intentCamera(Uri uri) {
        // The URI is resolved to a file path; a null or empty path makes uploadImage show the "no
        // media" dialog.
        String path = ImageUtils.getRealPathFromURI(accountActivity, uri);
        uploadImage(path);
    }

    private void intentImageGallery(Intent data) {
        Uri uri = data.getData();
        String path = ImageUtils.getRealPathFromURI(accountActivity, uri);
        uploadImage(path);
    }

    private void uploadImage(String path) {
        // The current timestamp becomes the cache key for the new avatar. The target width is the
        // screen width, and the height is that width times VALUE_RATIO_PROFILE_AVATAR, truncated
        // to int.
        final String stableKey = String.valueOf(DateUtil.getInstance().getTimestamp());
        final int width = ViewUtil.getInstance().getSize(accountActivity).x;
        final int height = (int) (width * AppConstants.VALUE_RATIO_PROFILE_AVATAR);
        uploadImage(stableKey, null, null, path, width, height, true);
    }

    /**
     * A bitmap takes priority over a local path. showProgress false means the Facebook flow
     * already showed progress, so the no-media branch hides it. UI work happens only while
     * isActive.
     */
    private void uploadImage(final String stableKey, final Bitmap bitmap, final String originalServerUrl, final String imageLocalPath, final int width, final int height, final boolean showProgress) {
        if (bitmap == null && ObjectUtil.isNullOrEmpty(imageLocalPath)) {
            if (isActive()) {
                if (!showProgress) {
                    hideUploadImageProgress();
                }
                String message = getString(R.string.no_media_found);
                DialogNotification.getInstance().show(accountActivity, message);
            }
        } else {
            if (isActive() && showProgress) {
                showUploadImageProgress();
            }
            ApiCallback apiCallback = new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    UploadImageResponse uploadImageResponse = (UploadImageResponse) data;
                    imageServerUrl = uploadImageResponse.getData();
                    // Camera and gallery uploads pass a null original URL and finish at once. A
                    // Facebook upload finishes here only if the connect call already succeeded;
                    // otherwise the connect callback finishes it, since imageServerUrl is now set.
                    if (originalServerUrl == null || facebookConnectDone) { // need both done
                        uploadImageTaskDone(stableKey, originalServerUrl, imageLocalPath, width, height);
                    }
                }

                @Override
                public void onFailure(int statusCode, String error) {
                    if (isActive()) {
                        updateImageFailed();
                    }
                }
            };
            if (bitmap != null) {
                UploadImageHandler.uploadImage(accountActivity, bitmap, apiCallback);
            } else {
                UploadImageHandler.uploadImage(accountActivity, imageLocalPath, apiCallback);
            }
        }
    }

    /**
     * Loads the Facebook picture through a Picasso Target and uploads the resulting bitmap without
     * showing progress again. A load failure shows the generic error.
     */
    private synchronized void uploadFacebookImage(final String stableKey, final String originalServerUrl, final int width, final int height) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                uploadImage(stableKey, bitmap, originalServerUrl, null, width, height, false);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                if (isActive()) {
                    updateImageFailed();
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        ViewUtil.getInstance().loadUserAvatarImageCenterCrop(accountActivity, avatarImageView, stableKey, originalServerUrl, target);
    }

    /**
     * Resets the shared state, then starts the picture upload and the connect request side by
     * side. Upload first: imageServerUrl is set and nothing happens until connect succeeds and
     * saves. Connect first: facebookConnectDone is set and the upload callback saves.
     */
    private synchronized void facebookConnect(Profile profile, final String facebookAccessToken) {
        // An empty token fails immediately and no connect request is sent.
        if (ObjectUtil.isNullOrEmpty(facebookAccessToken)) {
            updateImageFailed();
        } else {
            Resources resources = accountActivity.getResources();
            int size = resources.getDimensionPixelSize(R.dimen.com_facebook_profilepictureview_preset_size_large);
            Uri profilePictureUri = profile.getProfilePictureUri(size, size);
            String originalServerUrl = null;
            String imageKey = null;
            imageServerUrl = null;
            facebookConnectDone = false;
            final int imageSize = size;
            // With no picture URI the failure dialog is shown, but the connect request still goes
            // out. Its success then only sets facebookConnectDone, because the original URL is
            // null.
            if (profilePictureUri == null) {
                updateImageFailed();
            } else {
                originalServerUrl = profilePictureUri.toString();
                imageKey = String.valueOf(DateUtil.getInstance().getTimestamp());
                showUploadImageProgress();
                uploadFacebookImage(imageKey, originalServerUrl, imageSize, imageSize);
            }
            final String finalServerOriginalUrl = originalServerUrl;
            final String finalImageKey = imageKey;
            FacebookHandler.getInstance().requestFacebookConnect(accountActivity, facebookAccessToken, new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    if (isActive()) {
                        if (imageServerUrl == null || finalServerOriginalUrl == null) {
                            facebookConnectDone = true;
                        } else {
                            uploadImageTaskDone(finalImageKey, finalServerOriginalUrl, null, imageSize, imageSize);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, String error) {
                    if (isActive()) {
                        // An empty server error message is replaced by the generic one before it
                        // is shown.
                        error = ObjectUtil.isNullOrEmpty(error) ? getString(R.string.label_oops_something_went_wrong) : error;
                        hideUploadImageProgress();
                        DialogNotification.getInstance().show(accountActivity, error);
                    }
                }
            });
        }
    }

    private void showUploadImageProgress() {
        // Disabling the upload control while progress shows prevents a second upload from starting
        // during the first.
        uploadImageView.setEnabled(false);
        avatarImageView.setVisibility(View.INVISIBLE);
        uploadingProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideUploadImageProgress() {
        // Re-enables the upload control and swaps the progress bar back for the avatar.
        uploadImageView.setEnabled(true);
        uploadingProgressBar.setVisibility(View.GONE);
        avatarImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the uploaded image at the given size through SaveImageTask. Avatar data, the key and
     * HomeActivity's changed flag are written even if the fragment is inactive; feed refresh and
     * reload happen only while it is active.
     */
    private void uploadImageTaskDone(final String stableKey, final String originalServerUrl, final String imageLocalPath, final int width, final int height) {
        SaveImageTask saveImageTask = new SaveImageTask(accountActivity, imageServerUrl, width, height, new Callback<Data>() {
            @Override
            public void onResponse(Call<Data> call, Response<Data> response) {
                if (response.isSuccessful()) {
                    Preferences.setAvatarData(accountActivity, response.body(), stableKey);
                    Preferences.setUserAccountAvatarKey(accountActivity, stableKey);
                    HomeActivity.setAccountDataChanged();
                    if (isActive()) {
                        accountActivity.refreshAvatarFeed();
                        // Passing the local path lets the avatar load from the file just uploaded;
                        // the Facebook path passes null and loads from its URL.
                        setAvatarImageView(stableKey, originalServerUrl, imageLocalPath);
                    }
                } else if (isActive()) {
                    updateImageFailed();
                }
            }

            @Override
            public void onFailure(Call<Data> call, Throwable t) {
                if (isActive()) {
                    updateImageFailed();
                }
            }

        });
        saveImageTask.run();
    }

    private void setAvatarImageView(String imageKey, final String originalServerUrl, String imageLocalPath) {
        // An empty path means no local file, so the image loads by key and server URL only.
        File imageLocalFile = ObjectUtil.isNullOrEmpty(imageLocalPath) ? null : new File(imageLocalPath);
        ViewUtil.getInstance().loadUserAvatarImageCenterCrop(accountActivity, avatarImageView,
                imageKey, originalServerUrl, imageLocalFile, avatarWidth, avatarHeight, null, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        if (isActive()) {
                            hideUploadImageProgress();
                        }
                    }

                    @Override
                    public void onError() {
                        if (isActive()) {
                            loadImageFailed();
                        }
                    }
                });
    }

    /**
     * Used for upload and save failures; loadImageFailed below is used when only displaying the
     * current photo fails.
     */
    private void updateImageFailed() {
        hideUploadImageProgress();
        DialogNotification.getInstance().show(accountActivity, getString(R.string.label_something_went_wrong));
    }

    private void loadImageFailed() {
        hideUploadImageProgress();
        DialogNotification.getInstance().show(accountActivity, getString(R.string.label_current_photo_issue));
    }

    /**
     * inApp opens VerifyBottomSheet with the account's verification step, the phone number field
     * and fromCall. Otherwise a confirm dialog leads to the mobile site on OK and records an
     * analytics event on cancel.
     */
    public void intentVerifyBottomSheet(boolean inApp, boolean fromCall) {
        if (inApp) {
            FragmentManager fragmentManager = getFragmentManager();
            String tag = VerifyBottomSheet.class.getName();
            AccountBasicsData.VerificationStep verificationStep = accountDetails.getVerificationStep();
            VerifyBottomSheet.newInstance(accountActivity, verificationStep, sensisPhoneNumber, fromCall).show(fragmentManager, tag);
        } else {
            String message = getString(R.string.label_verify_redirected_to_mobile_site);
            DialogNotification.getInstance().show(accountActivity, null, message, getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                    intentVerifyChangeAddress();
                }
            }, getString(R.string.cancel_large), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                    sendEvent(R.string.GA_CATEGORY_MEMBER_PROFILE, R.string.GA_ACTION_VERIFY_CHANGE_ADDRESS_NOW_CANCEL_TAPPED, 0, R.string.GA_SCREEN_MEMBER_PROFILE);
                }
            });
        }
    }

    /**
     * Both welcome controls are disabled while the request runs. On success the model is marked
     * welcomed and setWelcomeView redraws both as not clickable. On failure both are re-enabled
     * and a toast is shown.
     */
    private void welcomeNeighbour(final ImageView welcomeImageView, final TextView textView) {
        welcomeLinearLayout.setEnabled(false);
        welcomeActionBarItem.setEnabled(false);
        String accountId = accountDetails.getId();
        NeighboursHandler.welcomeNeighbours(accountActivity, accountId, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if (isActive()) {
                    accountDetails.setWelcomed();
                    welcomeLinearLayout.setEnabled(true);
                    setWelcomeView(welcomeImageView, textView);
                }
            }

            @Override
            public void onFailure(int statusCode, String error) {
                welcomeLinearLayout.setEnabled(true);
                welcomeActionBarItem.setEnabled(true);
                Toast.makeText(accountActivity, R.string.label_something_went_wrong, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void intentWriteMessage() {
        sendEvent(R.string.GA_CATEGORY_NEIGHBOURS_PROFILE, R.string.GA_ACTION_SEND_MESSAGE_TAPPED, R.string.GA_LABEL_SEND_MESSAGE_BUTTON, R.string.GA_SCREEN_NEIGHBOURS_PROFILE);
        String accountId = accountDetails.getId();
        // The full name from getName is passed where writeMessage takes a first name.
        String firstName = accountDetails.getName();
        AccountBasicsData accountBasicsData = Preferences.getUserAccount(accountActivity);
        IntentUtil.getInstance().writeMessage(accountActivity, accountId, firstName, accountBasicsData, R.string.GA_CATEGORY_NEIGHBOURS_PROFILE, R.string.GA_SCREEN_NEIGHBOURS_PROFILE);
    }

    private void intentVerifyChangeAddress() {
        sendEvent(R.string.GA_CATEGORY_MEMBER_PROFILE, R.string.GA_ACTION_VERIFY_CHANGE_ADDRESS_NOW_OK_TAPPED, 0, R.string.GA_SCREEN_MEMBER_PROFILE);
        AppConfigManager appConfigManager = AppConfigManager.getInstance();
        String webUrl = appConfigManager.getWebUrl(accountActivity);
        String path = getString(R.string.url_path_verify_now);
        // Positional arguments give webUrl + path + "?sessionId=" + the stored session id.
        String url = String.format("%1$s%2$s?%4$s=%3$s", webUrl, path, Preferences.getSessionId(accountActivity), "sessionId");
        LinkActionUtil.getInstance().nextExternalAppIntent(accountActivity, url);
    }

    public void getWelcomeViewLocationOnScreen(int[] loc) {
        // Fills loc with the on-screen x and y of the welcome button; the array must hold at least
        // two ints.
        welcomeLinearLayout.getLocationOnScreen(loc);
    }

    /**
     * Exposes the camera target URI, which loadSavedInstanceState restores from "param_uri".
     */
    public Uri getPredefinedPicUri() {
        return predefinedPicUri;
    }

    /**
     * The stored result is replayed only in onCreateView. If the view already exists, nothing runs
     * until the view is created again.
     */
    public void setPendingRequest(int requestCode, int resultCode, Intent data) {
        pendingRequestCode = requestCode;
        pendingResultCode = resultCode;
        pendingData = data;
    }

    private void intentResidenceSince() {
        sendEvent(R.string.GA_CATEGORY_MEMBER_PROFILE, R.string.GA_ACTION_RESIDENT_SINCE_NOT_PROVIDED_TAPPED, 0, R.string.GA_SCREEN_MEMBER_PROFILE);
        String residenceSince = accountDetails.getResidenceSince();
        IntentUtil.getInstance().residenceSinceActivity(accountActivity, residenceSince);
    }

    /**
     * Only the screen name is resolved to a string here; category, action and label go to
     * GAManager as resource ids.
     */
    private void sendEvent(int category, int action, int label, int screenName) {
        String screenNameString = getString(screenName);
        GAManager.getInstance().sendEvent(accountActivity, category, action, label, screenNameString);
    }

}
