/*
 * Shows one account's profile screen. It reads the account id and viewer flags from the launching
 * intent, requests the account details, and then stacks section fragments in a single container;
 * which sections appear depends on whether the profile is the viewer's own, whether the viewer is
 * verified, and the account's privacy settings. Two scroll listeners on the nested scroll view
 * fade in the action bar colour and move the welcome and message icons. Activity results are
 * either routed to the matching fragment or held in fields until that fragment exists. A load
 * result that arrives while the activity is not running is parked and replayed in onResume.
 */
package au.com.belverex.ui.profile;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.AccountDetailsResponse;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.data.account.AccountChild;
import au.com.belverex.api.data.account.AccountCounters;
import au.com.belverex.api.data.account.AccountDetails;
import au.com.belverex.api.data.account.AccountExtrasData;
import au.com.belverex.api.data.account.AccountPet;
import au.com.belverex.api.data.account.AccountPrivacy;
import au.com.belverex.api.data.account.AccountRelationship;
import au.com.belverex.api.handlers.AccountHandler;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.callback.ISimpleTask;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.TaskNotification;
import au.com.belverex.ui.AccountMenuBottomSheet;
import au.com.belverex.ui.AccountProfileMenuBottomSheet;
import au.com.belverex.ui.GABaseFragmentActivity;
import au.com.belverex.utils.AccountUtil;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.CompatUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.IntentUtil;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.ViewUtil;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;

/**
 * Nearly every field below stays at its default until intentData runs; accountDetails is non-null
 * only after a successful load, and the methods that read it are reached only from that point.
 */
public class AccountActivity extends GABaseFragmentActivity {
    private View loadingProgressBar, actionBarLinearLayout;
    private TextView infoTextView;
    private String accountId, mySuburbId;
    private View fragmentNestedScrollView, sendMessageImageView;
    private ImageView welcomeImageView;

    /**
     * Comes from the "param_item_flag" extra. It decides which menu opens, whether the message and
     * welcome icons are set up, whether a suburb name is passed, and whether the viewer's own
     * interests are looked up.
     */
    private boolean myProfile;
    /**
     * Comes from the "isVerified" extra and is set to true in onResume after a successful address
     * verification. It gates the extra sections when the profile is not the viewer's own.
     */
    private boolean meVerified;
    /**
     * A one-shot flag from "param_verify_now": initialiseFragment clears it as soon as it opens
     * the verify bottom sheet, so the sheet opens once.
     */
    private boolean verifyNow;
    private AccountDetails accountDetails;

    /**
     * Each fragment reference stays null until its initialise method adds it. That method may skip
     * adding it when the section is empty, so every result handler checks for null before
     * forwarding.
     */
    private AccountInfoFragment accountInfoFragment = null;
    private AccountAboutFragment accountAboutFragment = null;
    private AccountContactFragment accountContactFragment = null;
    private AccountHouseholdFragment accountHouseholdFragment = null;
    private AccountInterestFragment accountInterestFragment = null;
    private AccountNaboActivityFragment accountNaboActivityFragment = null;
    private AccountFeedFragment accountFeedFragment = null;

    /**
     * Holds a load result, and the state bundle it came with, that arrived while isRunning() was
     * false; onPendingResume replays it and clears both.
     */
    private Bundle pendingInstanceState = null;
    private Data pendingData = null;

    /**
     * Set only through setCallbackManager. Facebook results reach it only after it has been set;
     * before that they are ignored.
     */
    private CallbackManager callbackManager = null;

    /**
     * Holds a camera or gallery result that came back before accountInfoFragment existed. A
     * request code of -1 means nothing is pending.
     */
    private Intent pendingIntent = null;
    private int pendingRequestCode = -1, pendingResultCode = -1;
    /**
     * Both flags are set from onActivityResult and acted on in onResume, so the fragment calls
     * happen while the activity is resumed.
     */
    private boolean verifyCall = false, addressVerified = false;
    /**
     * Set when the group fragment reports Next while the activity is not running; onPendingFeed
     * consumes it once.
     */
    private boolean pendingInitialiseFeed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initialise, because initialise looks views up by id. The
        // screen event comes last because it reads myProfile, which initialise fills through
        // intentData.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);

        hideActionBar();

        initialise(savedInstanceState);

        sendEventScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When a parked load is replayed here, the verify, address and feed flags are left alone
        // until the next resume.
        if (!onPendingResume()) {
            if (verifyCall) {
                verifyCall = false;
                if (accountInfoFragment != null) {
                    accountInfoFragment.verifyCall();
                }
            }

            // After address verification the viewer counts as verified. For someone else's profile
            // whose details are already loaded, the sections gated on meVerified are then added in
            // a fresh transaction.
            if (addressVerified) {
                meVerified = true;
                addressVerified = false;

                if (accountInfoFragment != null) {
                    accountInfoFragment.addressVerified();
                }

                if (!myProfile && accountDetails != null) {
                    initialiseOtherFragment();
                }
            }

            // onPendingFeed clears the flag as it reports it, so the feed is built only once per
            // Next notification.
            if (onPendingFeed()) {
                initialiseFeedFragment();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook request codes are checked first, so they never reach the switch below; request
        // codes that match no case are ignored.
        if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            switch (requestCode) {
                case AppConstants.REQUEST_CODE_EDIT:
                    intentEditActivityResult(resultCode, data);
                    break;
                // These four request codes share one handler, which reloads the feed only when the
                // result explicitly asks for it.
                case AppConstants.REQUEST_CODE_FEED:
                case AppConstants.REQUEST_CODE:
                case AppConstants.REQUEST_CODE_DETAIL:
                case AppConstants.REQUEST_CODE_POST:
                    intentRefreshFeed(resultCode, data);
                    break;
                case AppConstants.REQUEST_TAKE_PHOTO:
                    intentCamera(requestCode, resultCode);
                    break;
                case AppConstants.REQUEST_PICK_IMAGE:
                    intentImageGallery(requestCode, resultCode, data);
                    break;
                case AppConstants.REQUEST_CODE_VERIFY_CALL:
                    intentVerifyCall(resultCode, data);
                    break;
                case AppConstants.REQUEST_CODE_VERIFY_ADDRESS:
                    intentVerifyAddress(resultCode, data);
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the info fragment's predefined picture URI under "param_uri", but only when the
        // fragment exists and reports a URI.
        if (accountInfoFragment != null) {
            Uri uri = accountInfoFragment.getPredefinedPicUri();
            if (uri != null) {
                outState.putString("param_uri", uri.toString());
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        ActivityUtil.getInstance().onBackPressed(this);
    }

    /**
     * Caches the views first, then runs intentData so that accountId is set before loadData sends
     * the request.
     */
    private void initialise(final Bundle savedInstanceState) {
        loadingProgressBar = findViewById(R.id.progressBar_loading);
        infoTextView = (TextView) findViewById(R.id.textView_info);
        fragmentNestedScrollView = findViewById(R.id.nestedScrollView_fragment);
        actionBarLinearLayout = findViewById(R.id.linearLayout_action_bar);

        welcomeImageView = (ImageView) findViewById(R.id.imageView_welcome);
        sendMessageImageView = findViewById(R.id.imageView_send_message);

        intentData();

        initialiseActionBar();

        loadData(new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                // Results that arrive once isActive() is false are dropped. When the activity is
                // active but not running, the data and the saved state are parked for onResume
                // instead of being shown.
                if (isActive()) {
                    if (isRunning()) {
                        showContent(savedInstanceState, data);
                    } else {
                        pendingResume(savedInstanceState, data);
                    }
                }
            }

            @Override
            public void onFailure(int code, String status) {
                if (isActive()) {
                    // A null or empty status is replaced with a generic message inside showInfo.
                    showInfo(status);
                }
            }
        });
    }

    private void initialiseActionBar() {
        View backImageView = findViewById(R.id.imageView_arrow_back);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Reads accountDetails, so it is called only from showContent after a successful load. The
     * menu icon is hidden when AccountUtil reports a constraint on the account type; otherwise a
     * tap opens the own-account menu or the neighbour menu.
     */
    private void initialiseActionBarMenu() {
        View menuImageView = findViewById(R.id.imageView_menu);

        String relation = accountDetails.getType();
        if (AccountUtil.getInstance().hasConstrainOnAccount(relation)) {
            menuImageView.setVisibility(View.GONE);
        } else {
            menuImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myProfile) {
                        intentShowAccountMenuBottomSheet();
                    } else {
                        intentShowNeighbourAccountMenuBottomSheet();
                    }
                }
            });
        }

        if (!myProfile) {
            sendMessageImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intentWriteMessage();
                }
            });

            // The action bar's on-screen y position is captured once, here. The same array is then
            // reused by every scroll callback as a buffer for the welcome view's position.
            final int locationOnScreen[] = new int[2];
            actionBarLinearLayout.getLocationOnScreen(locationOnScreen);
            final int yOffset = locationOnScreen[1];

            ViewTreeObserver vto = fragmentNestedScrollView.getViewTreeObserver();
            vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    updateIconActionBarView(locationOnScreen, yOffset);
                }
            });

            // The icons start two action-bar heights down; after that, the scroll listener
            // repositions them on every scroll.
            int y = actionBarLinearLayout.getHeight() * 2;
            welcomeImageView.setY(y);
            sendMessageImageView.setY(y);

            // The welcome icon is shown only when the details say it should be, and it stays
            // enabled only while the account has not yet been welcomed.
            int visibility = accountDetails.isWelcomeVisible() ? View.VISIBLE : View.GONE;
            boolean enabled = !accountDetails.isWelcomed();

            welcomeImageView.setEnabled(enabled);
            welcomeImageView.setVisibility(visibility);

            sendMessageImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Splits main_green into its red, green and blue channels once, so each scroll only has to
     * recompute alpha. Fading starts at half the avatar height; for example, an avatarHeight of
     * 400 gives a startY of 200.
     */
    private void intentScrollChangedListener(final int avatarHeight) {
        Resources resources = getResources();
        int color = CompatUtil.getInstance().getColor(resources, R.color.main_green);

        final int red = (color >> 16) & 0xff;
        final int green = (color >> 8) & 0xff;
        final int blue = color & 0xff;
        final int startY = avatarHeight / 2;

        ViewTreeObserver vto = fragmentNestedScrollView.getViewTreeObserver();
        vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                updateActionBarView(startY, avatarHeight, red, green, blue);
            }
        });
    }

    /**
     * The info fragment is added before the other sections in the same transaction, so they stack
     * in that order inside frameLayout_fragment. The verify sheet is opened through
     * accountInfoFragment, which initialiseAccountInfoFragment has just assigned.
     */
    private void initialiseFragment(Bundle savedInstanceState, int width, int height) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        initialiseAccountInfoFragment(savedInstanceState, fragmentTransaction, width, height);
        initialiseOtherFragment(fragmentTransaction);

        fragmentTransaction.commit();

        if (verifyNow) {
            verifyNow = false;

            boolean show = true;
            boolean isEdit = false;

            accountInfoFragment.intentVerifyBottomSheet(show, isEdit);
        }
    }

    /**
     * This overload opens and commits its own transaction, for use after the main transaction has
     * already been committed, as in onResume.
     */
    private void initialiseOtherFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        initialiseOtherFragment(fragmentTransaction);
        fragmentTransaction.commit();
    }

    /**
     * Adds nothing unless the profile is the viewer's own or the viewer is verified. Sharing is
     * off when the relation is "account-seen-out-of-local-suburb"; otherwise it is on when privacy
     * allows profile sharing or when mySuburbId equals the account's suburb id. Without sharing,
     * only the activity-counter section is added.
     */
    private void initialiseOtherFragment(FragmentTransaction fragmentTransaction) {
        if (myProfile || meVerified) {
            AccountPrivacy accountPrivacy = accountDetails.getAccountPrivacy();

            String suburbId = accountDetails.getSuburbId();
            String relation = accountDetails.getRelation();

            boolean profileSharing = !relation.equals("account-seen-out-of-local-suburb") &&
                    (accountPrivacy.isProfileSharing() || (mySuburbId != null && mySuburbId.equals(suburbId)));

            if (profileSharing) {
                // The suburb name is passed only for the viewer's own profile; otherwise the about
                // and group sections receive null.
                String suburbName = myProfile ? accountDetails.getSuburbName() : null;

                initialiseAccountAboutFragment(fragmentTransaction, suburbName);
                initialiseAccountContactFragment(fragmentTransaction);
                initialiseAccountHouseholdFragment(fragmentTransaction);
                initialiseAccountInterestFragment(fragmentTransaction);
                initialiseAccountGroupFragment(fragmentTransaction, suburbName);
            } else {
                AccountCounters accountCounters = accountDetails.getAccountCounters();
                initialiseAccountNaboActivityFragment(fragmentTransaction, accountCounters, relation);
            }
        }
    }

    /**
     * Built when the group fragment reports Next. It adds a new activity-counter fragment together
     * with the feed fragment and points the field at the new one, which is the instance that
     * refreshFragment later updates.
     */
    private void initialiseFeedFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        AccountCounters accountCounters = accountDetails.getAccountCounters();

        initialiseAccountNaboActivityFragment(fragmentTransaction, accountCounters, accountDetails.getRelation());

        initialiseAccountFeedFragment(fragmentTransaction, accountCounters);

        fragmentTransaction.commit();
    }

    private void initialiseAccountInfoFragment(Bundle savedInstanceState, FragmentTransaction fragmentTransaction, int width, int height) {
        // The stored extras may be missing, in which case a null phone number is passed on.
        AccountExtrasData accountExtrasData = Preferences.getUserAccountExtras(this);
        String sensisPhoneNumber = accountExtrasData == null ? null : accountExtrasData.getSensisPhoneNumber();
        String addressChangeRequestPending = accountDetails.getAddressChangeRequestPending();

        // width and height are the screen width and the avatar height that showContent computed.
        accountInfoFragment = AccountInfoFragment.newInstance(this, savedInstanceState, welcomeImageView, accountDetails, mySuburbId, sensisPhoneNumber, addressChangeRequestPending, width, height, myProfile, meVerified);

        fragmentTransaction.add(R.id.frameLayout_fragment, accountInfoFragment, AccountInfoFragment.class.getName());
    }

    private void initialiseAccountAboutFragment(FragmentTransaction fragmentTransaction, String suburbName) {
        accountAboutFragment = AccountAboutFragment.newInstance(accountDetails.getAbout(), accountDetails.getDateJoined(), accountDetails.getFirstName(), suburbName, myProfile);

        fragmentTransaction.add(R.id.frameLayout_fragment, accountAboutFragment, AccountAboutFragment.class.getName());
    }

    private void initialiseAccountContactFragment(FragmentTransaction fragmentTransaction) {
        AccountPrivacy accountPrivacy = accountDetails.getAccountPrivacy();

        // The contact section appears for the viewer's own profile, a public email, or a shared
        // phone that is not empty. For example, if home-phone sharing is on but the fixed number
        // is empty and nothing else applies, the section is skipped.
        boolean valid = myProfile || accountPrivacy.isPublicEmail() ||
                (accountPrivacy.isHomePhoneSharing() && !ObjectUtil.isNullOrEmpty(accountDetails.getFixedPhoneNumber())) ||
                (accountPrivacy.isMobileSharing() && !ObjectUtil.isNullOrEmpty(accountDetails.getMobilePhoneNumber()));

        if (valid) {
            accountContactFragment = AccountContactFragment.newInstance(accountDetails, myProfile);

            fragmentTransaction.add(R.id.frameLayout_fragment, accountContactFragment, AccountContactFragment.class.getName());
        }
    }

    private void initialiseAccountHouseholdFragment(FragmentTransaction fragmentTransaction) {
        AccountRelationship[] accountRelationships = accountDetails.getAccountRelationships();
        AccountChild[] accountChildren = accountDetails.getAccountChildren();
        AccountPet[] accountPets = accountDetails.getAccountPets();

        // The household section appears for the viewer's own profile or when any of the three
        // lists has entries; a null array and an empty array are treated the same.
        boolean valid = myProfile ||
                (accountRelationships != null && accountRelationships.length > 0) ||
                (accountChildren != null && accountChildren.length > 0) ||
                (accountPets != null && accountPets.length > 0);

        if (valid) {
            accountHouseholdFragment = AccountHouseholdFragment.newInstance(accountRelationships, accountChildren, accountPets, myProfile);

            fragmentTransaction.add(R.id.frameLayout_fragment, accountHouseholdFragment, AccountHouseholdFragment.class.getName());
        }
    }

    private void initialiseAccountInterestFragment(FragmentTransaction fragmentTransaction) {
        String[] interestIds = accountDetails.getInterestIds();

        // The interest section appears for the viewer's own profile or when the account has at
        // least one interest.
        boolean valid = myProfile || (interestIds != null && interestIds.length > 0);

        if (valid) {
            // For someone else's profile, the viewer's own interest ids come from preferences; for
            // the viewer's own profile this is null.
            String[] myInterestIds = getMyInterests();

            accountInterestFragment = AccountInterestFragment.newInstance(interestIds, myInterestIds, myProfile);

            fragmentTransaction.add(R.id.frameLayout_fragment, accountInterestFragment, AccountInterestFragment.class.getName());
        }
    }

    private void initialiseAccountGroupFragment(FragmentTransaction fragmentTransaction, String suburbName) {
        // The group fragment is not kept in a field. Its Next notification builds the feed right
        // away while running, or sets the pending flag so onResume builds it.
        AccountGroupFragment accountGroupFragment = AccountGroupFragment.newInstance(accountId, suburbName, myProfile, new ISimpleTask() {
            @Override
            public void onTaskRequestResult(TaskNotification notification) {
                if (notification == TaskNotification.Next) {
                    if (isRunning()) {
                        initialiseFeedFragment();
                    } else {
                        pendingInitialiseFeed = true;
                    }
                }
            }
        });

        fragmentTransaction.add(R.id.frameLayout_fragment, accountGroupFragment, AccountGroupFragment.class.getName());
    }

    private void initialiseAccountNaboActivityFragment(FragmentTransaction fragmentTransaction, AccountCounters accountCounters, String relation) {
        accountNaboActivityFragment = AccountNaboActivityFragment.newInstance(accountCounters, relation, myProfile);

        fragmentTransaction.add(R.id.frameLayout_fragment, accountNaboActivityFragment, AccountNaboActivityFragment.class.getName());
    }

    private void initialiseAccountFeedFragment(FragmentTransaction fragmentTransaction, AccountCounters accountCounters) {
        // Posts and replies come from the same counters that the activity fragment receives.
        int posts = accountCounters.getCreatedPosts();
        int replies = accountCounters.getCreatedReplies();

        accountFeedFragment = AccountFeedFragment.newInstance(this, accountId, posts, replies, myProfile);

        fragmentTransaction.add(R.id.frameLayout_fragment, accountFeedFragment, AccountFeedFragment.class.getName());
    }

    /**
     * Sends an analytics event with label 0, then shows the menu with the name and residence-since
     * date from the loaded details.
     */
    private void intentShowAccountMenuBottomSheet() {
        int category = R.string.GA_CATEGORY_MEMBER_PROFILE;
        sendEvent(category, R.string.GA_ACTION_ELLIPSES_TAPPED, 0, R.string.GA_SCREEN_MEMBER_PROFILE);

        FragmentManager fragmentManager = getSupportFragmentManager();

        String firstName = accountDetails.getFirstName();
        String familyName = accountDetails.getLastName();
        String residenceSince = accountDetails.getResidenceSince();

        AccountMenuBottomSheet accountMenuBottomSheet = AccountMenuBottomSheet.newInstance(firstName, familyName, residenceSince);

        String tag = AccountMenuBottomSheet.class.getName();

        accountMenuBottomSheet.show(fragmentManager, tag);
    }

    /**
     * The neighbour menu receives only the account id taken from the intent.
     */
    private void intentShowNeighbourAccountMenuBottomSheet() {
        int category = R.string.GA_CATEGORY_NEIGHBOURS_PROFILE;
        sendEvent(category, R.string.GA_ACTION_ELLIPSES_TAPPED, 0, R.string.GA_SCREEN_NEIGHBOURS_PROFILE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        AccountProfileMenuBottomSheet accountProfileMenuBottomSheet = AccountProfileMenuBottomSheet.newInstance(accountId);

        String tag = AccountProfileMenuBottomSheet.class.getName();

        accountProfileMenuBottomSheet.show(fragmentManager, tag);
    }

    /**
     * Hides both the progress bar and the content; null or empty text falls back to the generic
     * error string.
     */
    private void showInfo(String info) {
        loadingProgressBar.setVisibility(View.GONE);
        fragmentNestedScrollView.setVisibility(View.GONE);

        if (ObjectUtil.isNullOrEmpty(info)) {
            info = getString(R.string.label_oops_something_went_wrong);
        }

        infoTextView.setText(info);
        infoTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Alpha is 0 while the scroll is at or below startY, scales at 255/avatarHeight per pixel up
     * to avatarHeight, and is fully opaque beyond it. For example, with avatarHeight 400 and
     * startY 200: y 100 gives 0, y 201 gives 128, y 300 gives 191, and y 500 gives 255.
     */
    private void updateActionBarView(int startY, int avatarHeight, int red, int green, int blue) {
        int y = fragmentNestedScrollView.getScrollY();

        int alpha = 0;

        if (y <= avatarHeight) {
            if (y > startY) {
                final double percent = 255.0 / avatarHeight;
                alpha = (int) (y * percent);
                alpha &= 0xff;
            }
        } else {
            alpha = 255;
        }

        int color = Color.argb(alpha, red, green, blue);

        actionBarLinearLayout.setBackgroundColor(color);
    }

    /**
     * The icons track the welcome view inside the info fragment, measured relative to the action
     * bar's captured y and clamped at 0 so they stop at the bar. For example, with the welcome
     * view at 500 and yOffset 80, the icons go to 420; with the view at 50 they go to 0.
     */
    private void updateIconActionBarView(int locationOnScreen[], int yOffset) {
        if (accountInfoFragment != null) {
            accountInfoFragment.getWelcomeViewLocationOnScreen(locationOnScreen);

            int y = locationOnScreen[1] - yOffset;

            if (y < 0) {
                y = 0;
            }

            welcomeImageView.setY(y);
            sendMessageImageView.setY(y);
        }
    }

    /**
     * Any exception here, including a response that is not an AccountDetailsResponse, is logged
     * and replaced by the generic message. The menu, fragments and scroll listener are set up
     * before any pending request is handed over, and the content is revealed last.
     */
    private void showContent(Bundle savedInstanceState, Data data) {
        try {
            accountDetails = ((AccountDetailsResponse) data).getData();

            if (accountDetails != null) {
                Point size = ViewUtil.getInstance().getSize(this);

                // avatar area height is proportional to the screen width
                int width = size.x;
                int height = (int) (width * AppConstants.VALUE_RATIO_PROFILE_AVATAR);

                initialiseActionBarMenu();
                initialiseFragment(savedInstanceState, width, height);
                intentScrollChangedListener(height);

                // This must run after initialiseFragment, so that accountInfoFragment exists to
                // receive a camera or gallery result that arrived before the load finished.
                processPendingRequest();

                loadingProgressBar.setVisibility(View.GONE);
                infoTextView.setVisibility(View.GONE);

                fragmentNestedScrollView.setVisibility(View.VISIBLE);
            } else {
                showInfo(null);
            }
        } catch (Exception e) {
            e.printStackTrace();

            showInfo(null);

            Crashlytics.logException(e);
        }
    }

    /**
     * Replaces accountDetails and pushes only the new counters to the activity and feed fragments;
     * the other sections are not rebuilt. If the details come back null, the feed's loading state
     * is hidden.
     */
    private void refreshContent(Data data) {
        try {
            accountDetails = ((AccountDetailsResponse) data).getData();

            if (accountDetails != null) {
                refreshFragment();
            } else {
                if (accountFeedFragment != null && accountFeedFragment.isActive()) {
                    accountFeedFragment.hide();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            Crashlytics.logException(e);
        }
    }

    private void refreshFragment() {
        AccountCounters accountCounters = accountDetails.getAccountCounters();

        if (accountNaboActivityFragment != null && accountNaboActivityFragment.isActive()) {
            accountNaboActivityFragment.refreshContent(accountCounters);
            accountNaboActivityFragment.show();
        }

        if (accountFeedFragment != null && accountFeedFragment.isActive()) {
            int posts = accountCounters.getCreatedPosts();
            int replies = accountCounters.getCreatedReplies();

            accountFeedFragment.refreshContent(posts, replies);
        }
    }

    /**
     * Every field is reset first, so a missing intent or missing extras leaves defaults; in that
     * case the request is made with a null accountId.
     */
    private void intentData() {
        accountId = null;
        mySuburbId = null;
        myProfile = false;
        meVerified = false;
        verifyNow = false;

        Intent intent = getIntent();

        if (intent != null) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                accountId = bundle.getString("param_item_id", null);
                mySuburbId = bundle.getString("param_suburb_id", null);

                myProfile = bundle.getBoolean("param_item_flag", false);
                meVerified = bundle.getBoolean("isVerified", false);
                verifyNow = bundle.getBoolean("param_verify_now", false);
            }
        }
    }

    /**
     * Shared by the first load and by refreshFeed, which pass different callbacks.
     */
    private void loadData(ApiCallback apiCallback) {
        AccountHandler.getInstance().requestAccountDetails(this, accountId, apiCallback);
    }

    /**
     * refreshFeed dereferences both fragments without checks, so this entry point calls it only
     * when both exist.
     */
    public void refreshAvatarFeed() {
        if (accountNaboActivityFragment != null && accountFeedFragment != null) {
            refreshFeed();
        }
    }

    /**
     * Hides the activity section and shows the feed's loading state, then reloads the full
     * details. On failure, the feed fragment hides itself if it is still active.
     */
    public void refreshFeed() {
        accountNaboActivityFragment.hide();
        accountFeedFragment.showLoading();

        loadData(new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if (isActive()) {
                    refreshContent(data);
                }
            }

            @Override
            public void onFailure(int code, String status) {
                if (isActive()) {
                    if (accountFeedFragment != null && accountFeedFragment.isActive()) {
                        accountFeedFragment.hide();
                    }
                }
            }
        });
    }

    /**
     * Only camera and gallery codes are forwarded to the info fragment; any other pending code is
     * simply cleared. Both codes return to -1 afterwards, and pendingData is cleared as well.
     */
    private void processPendingRequest() {
        if (pendingRequestCode != -1) {
            switch (pendingRequestCode) {
                case AppConstants.REQUEST_TAKE_PHOTO:
                case AppConstants.REQUEST_PICK_IMAGE:
                    processPendingRequestAccountInfo();
                    break;
            }

            pendingRequestCode = -1;
            pendingResultCode = -1;
            pendingData = null;
        }
    }

    private void processPendingRequestAccountInfo() {
        if (accountInfoFragment != null) {
            accountInfoFragment.setPendingRequest(pendingRequestCode, pendingResultCode, pendingIntent);
        }
    }

    /**
     * Returns null for the viewer's own profile or when no stored user account exists.
     */
    private String[] getMyInterests() {
        String[] interestIds = null;

        if (!myProfile) {
            AccountBasicsData accountBasicsData = Preferences.getUserAccount(this);
            if (accountBasicsData != null) {
                interestIds = accountBasicsData.getInterestIds();
            }
        }

        return interestIds;
    }

    /**
     * Registers the Facebook callback manager that onActivityResult forwards Facebook request
     * codes to.
     */
    public void setCallbackManager(CallbackManager callbackManager) {
        this.callbackManager = callbackManager;
    }

    /**
     * Each edit result code updates exactly one section. If that section was never added, the
     * result is ignored.
     */
    private void intentEditActivityResult(int resultCode, Intent data) {
        if (resultCode == AppConstants.RESULT_CODE_NAME) {
            if (accountInfoFragment != null) {
                accountInfoFragment.updateName(data);
            }
        } else if (resultCode == AppConstants.RESULT_CODE_RESIDENCE_SINCE) {
            if (accountInfoFragment != null) {
                accountInfoFragment.updateResidenceSince(data);
            }
        } else if (resultCode == AppConstants.RESULT_CODE_ABOUT) {
            if (accountAboutFragment != null) {
                accountAboutFragment.update(data);
            }
        } else if (resultCode == AppConstants.RESULT_CODE_CONTACT) {
            if (accountContactFragment != null) {
                accountContactFragment.update(data);
            }
        } else if (resultCode == AppConstants.RESULT_CODE_INTEREST) {
            if (accountInterestFragment != null) {
                accountInterestFragment.update(data);
            }
        } else if (resultCode == AppConstants.RESULT_CODE_HOUSEHOLD) {
            if (accountHouseholdFragment != null) {
                accountHouseholdFragment.update(data);
            }
        }
    }

    /**
     * The feed is reloaded only for RESULT_OK with "param_refresh_flag" set to true, and only when
     * both the activity and feed fragments exist.
     */
    private void intentRefreshFeed(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (data != null) {
                if (accountNaboActivityFragment != null && accountFeedFragment != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        boolean refresh = bundle.getBoolean("param_refresh_flag", false);
                        if (refresh) {
                            refreshFeed();
                        }
                    }
                }
            }
        }
    }

    /**
     * The recipient's id and name come from the loaded details, and the sender comes from the
     * stored user account.
     */
    private void intentWriteMessage() {
        int category = R.string.GA_CATEGORY_NEIGHBOURS_PROFILE;
        sendEvent(category, R.string.GA_ACTION_SEND_MESSAGE_TAPPED, R.string.GA_LABEL_SEND_MESSAGE_NAV_ICON, R.string.GA_SCREEN_NEIGHBOURS_PROFILE);

        String accountId = accountDetails.getId();
        String name = accountDetails.getName();

        AccountBasicsData myAccount = Preferences.getUserAccount(this);

        IntentUtil.getInstance().writeMessage(this, accountId, name, myAccount, R.string.GA_CATEGORY_NEIGHBOURS_PROFILE, R.string.GA_SCREEN_NEIGHBOURS_PROFILE);
    }

    /**
     * The result is forwarded when the info fragment exists; otherwise it is parked with no intent
     * until processPendingRequest runs.
     */
    private void intentCamera(int requestCode, int resultCode) {
        if (accountInfoFragment != null) {
            accountInfoFragment.intentCamera(resultCode);
        } else {
            intentPending(requestCode, resultCode, null);
        }
    }

    private void intentImageGallery(int requestCode, int resultCode, Intent data) {
        if (accountInfoFragment != null) {
            accountInfoFragment.intentImageGallery(resultCode, data);
        } else {
            intentPending(requestCode, resultCode, data);
        }
    }

    /**
     * Only records the flag here; onResume tells the fragment. A missing "paramEnterCode" reads as
     * false.
     */
    private void intentVerifyCall(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    verifyCall = bundle.getBoolean("paramEnterCode");
                }
            }
        }
    }

    /**
     * A missing "param_item_flag" reads as false, so onResume does nothing for that result.
     */
    private void intentVerifyAddress(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    addressVerified = bundle.getBoolean("param_item_flag");
                }
            }
        }
    }

    /**
     * Returns true when a parked load result was shown, which tells onResume to skip its other
     * checks this time.
     */
    private boolean onPendingResume() {
        boolean pending = pendingData != null;

        if (pending) {
            showContent(pendingInstanceState, pendingData);

            pendingInstanceState = null;
            pendingData = null;
        }

        return pending;
    }

    private boolean onPendingFeed() {
        boolean pending = pendingInitialiseFeed;

        if (pending) {
            pendingInitialiseFeed = false;
        }

        return pending;
    }

    private void pendingResume(Bundle savedInstanceState, Data data) {
        pendingInstanceState = savedInstanceState;
        pendingData = data;
    }

    /**
     * Overwrites any earlier pending result, so only the most recent one is kept.
     */
    private void intentPending(int requestCode, int resultCode, Intent data) {
        pendingRequestCode = requestCode;
        pendingResultCode = resultCode;
        pendingIntent = data;
    }

    /**
     * Resolves the screen string resource before passing it to GAManager, which receives the other
     * three values as resource ids.
     */
    private void sendEvent(int category, int action, int label, int screen) {
        GAManager.getInstance().sendEvent(this, category, action, label, getString(screen));
    }

    private void sendEventScreen() {
        // Chooses the member or neighbour screen name from myProfile, which intentData has already
        // set.
        int screen = myProfile ? R.string.GA_SCREEN_MEMBER_PROFILE : R.string.GA_SCREEN_NEIGHBOURS_PROFILE;
        GAManager.getInstance().sendScreen(getString(screen));
    }
}
