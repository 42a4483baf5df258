/*
 * Shows one business's profile and lets the user follow it, contact it, open its links, photos and
 * offers, and see its opening hours. The business comes either as JSON in the launch intent or,
 * failing that, is fetched by id through BusinessHandler. Either way it lands in setDataContent,
 * which stores it in businessItem and runs each section's setter in turn before showing the scroll
 * view. Follow changes go to the server and are mirrored in two places, the inline button and an
 * action bar item. A list screen that launched this one gets the new follow state back as a result
 * when the user leaves.
 */
package au.com.belverex.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.AvatarData;
import au.com.belverex.api.data.BusinessDetailsResponse;
import au.com.belverex.api.data.BusinessItem;
import au.com.belverex.api.data.CategoriesData;
import au.com.belverex.api.data.CategoryData;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.BusinessHandler;
import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.adapters.ImageData;
import au.com.belverex.ui.adapters.ImageListAdapter;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.CommonUtil;
import au.com.belverex.utils.CompatUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.IntentUtil;
import au.com.belverex.utils.LinkActionUtil;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.UserInterfaceUtil;
import au.com.belverex.utils.ViewUtil;
import au.com.belverex.utils.text.LinkTouchMovementMethod;
import au.com.belverex.utils.text.TouchableSpan;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Most handlers read the businessItem field, so they assume setDataContent has already run. The
 * follow views are cached so the asynchronous follow callbacks can restyle them after the request
 * returns.
 */
public class BusinessDetailsActivity extends GABaseActivity {

    private View progressBarView;
    private TextView errorTextView;
    private ScrollView contentScrollView;
    private RecyclerView imageGalleryRecyclerView;
    private MenuItem contactMenuItem;
    private MenuItem followMenuItem;
    /**
     * These three views stay null until setContactFollow runs, and setFollowStatus does nothing
     * while they are unset.
     */
    private TextView followLabelButtonTextView = null;
    private View followButtonLinearLayout = null;
    private ImageView followIconButtonImageView = null;

    /**
     * Set only by setDataContent. Follow callbacks change it through updateFollowStatus, and
     * onBackPressed reports from it.
     */
    private BusinessItem businessItem = null;

    /**
     * Position of the business in the calling list, read from the "param_position" extra. It is -1
     * when the extra is absent, and then no result is returned.
     */
    private int itemListPosition;
    /**
     * Flipped on every successful follow or unfollow request, not set to true. Following and then
     * unfollowing leaves it false, so the caller is told nothing when the net state is unchanged.
     */
    private boolean followingStateChanged;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_details);
        setupActionBar();

        // initialise needs the layout inflated by setContentView, because it looks up every view
        // by id.
        initialise();
    }

    @Override
    protected void resumeLastOperation() {
    }

    @Override
    public void onBackPressed() {
        // A task root has no screen below it to return to, so the home activity is started instead
        // of finishing into nothing.
        if (isTaskRoot()) {
            ActivityUtil.getInstance().startHomeActivity(this);

        } else {

            // If following state has changed,
            // return the following state.
            if (followingStateChanged &&
                    itemListPosition != -1) {

                // The result carries the business id, its current follow flag and the list
                // position, so the caller can update just that row.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("param_item_id", businessItem.getId());
                returnIntent.putExtra("param_item_value", businessItem.isFollowing());
                returnIntent.putExtra("param_position", itemListPosition);
                setResult(RESULT_OK, returnIntent);
            }

            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.business_details, menu);

        // The items are kept so setFollowStatus can restyle them and showMenuItem can toggle them
        // as the page scrolls.
        contactMenuItem = menu.findItem(R.id.action_contact);
        followMenuItem = menu.findItem(R.id.action_follow);

        // The menu may be built before or after the business data arrives. setMenuFollow covers
        // the case where the data is already present; otherwise setContactFollow applies the
        // follow style once the data loads.
        setMenuFollow();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The action bar Up arrow takes the same path as the hardware back button, so the
        // follow-state result is set either way.
        if (id == android.R.id.home) {

            onBackPressed();
            return true;

        } else if (id == R.id.action_contact) {

            showContactDialog();
            return true;

        } else if (id == R.id.action_follow) {

            // The menu follow item runs the same toggle as the inline follow button.
            Resources res = getResources();
            CompatUtil compatUtil = CompatUtil.getInstance();
            changeFollowStatus(res, compatUtil);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initialise() {

        progressBarView = findViewById(R.id.progressBar);
        errorTextView = (TextView) findViewById(R.id.textView_error);
        contentScrollView = (ScrollView) findViewById(R.id.scrollView_content);

        imageGalleryRecyclerView = (RecyclerView) findViewById(R.id.recyclerView_image_gallery);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        imageGalleryRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager =
                new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        imageGalleryRecyclerView.setLayoutManager(layoutManager);

        // Starts false so a result is sent only after a follow request has succeeded on this
        // screen.
        followingStateChanged = false;

        // A business passed as JSON takes priority, and no network call is made for it. Only when
        // that is missing or fails to parse is the "param_item_id" extra used. With neither
        // present the generic error is shown at once.
        BusinessItem item = getBusinessItem();
        if (item == null) {

            String itemId = getItemId();
            if (ObjectUtil.isNullOrEmpty(itemId)) {
                showError(null);
            } else {
                loadData(itemId);
            }

        } else {
            setDataContent(item);
        }
    }

    private void showError(String errorMessage) {

        // Null or empty messages fall back to the generic "something went wrong" string, so the
        // error view is never left blank.
        errorMessage = ObjectUtil.isNullOrEmpty(errorMessage)
                ? getString(R.string.label_oops_something_went_wrong)
                : errorMessage;
        progressBarView.setVisibility(View.GONE);
        errorTextView.setText(errorMessage);
        errorTextView.setVisibility(View.VISIBLE);
    }

    private void loadData(String itemId) {

        BusinessHandler.getBusinessDetails(
                this, itemId, new ApiCallback() {

                    @Override
                    public void onSuccess(Data response) {
                        loadDataContent(response);
                    }

                    @Override
                    public void onFailure(int statusCode, String serverMessage) {
                        if (isActive()) {

                            // Only 400 and 403 responses show the server's own message. Any other
                            // status, such as 500, passes null and gets the generic text.
                            String errorMessage = (statusCode == 400 ||
                                    statusCode == 403 ? serverMessage : null);
                            showError(errorMessage);
                        }
                    }
                });
    }
    
    /**
     * Only a BusinessDetailsResponse is handled. A response of any other type leaves the progress
     * bar showing. A response whose data is null shows the generic error.
     */
    private void loadDataContent(Data responseData) {

        if (responseData != null &&
                responseData instanceof BusinessDetailsResponse) {

            BusinessDetailsResponse response = (BusinessDetailsResponse) responseData;
            BusinessItem item = response.getData();
            if (item == null) {
                showError(null);
                
            } else {
                setDataContent(item);
            }
        }
    }

    /**
     * The field is assigned first because every setter below reads businessItem rather than taking
     * it as a parameter. The content is revealed only after all sections are filled in.
     */
    private void setDataContent(BusinessItem businessItem) {

        this.businessItem = businessItem;

        Resources res = getResources();
        CompatUtil compatUtil = CompatUtil.getInstance();

        setOverviewImage(res);
        setName();
        setInfo();
        setRating();
        setOpenStatus(res, compatUtil);
        setDescription(res, compatUtil);
        setContactFollow(res, compatUtil);
        setBusinessDetails();
        setImages(res);
        setOpenHours(res, compatUtil);
        setBusinessSpeciality();
        setBusinessPride();
        setBusinessOffer();

        progressBarView.setVisibility(View.GONE);
        contentScrollView.setVisibility(View.VISIBLE);
    }
    
    private void setOverviewImage(Resources res) {

        ImageView coverImageView =
                (ImageView) findViewById(R.id.imageView_cover);
        ImageView iconImageView =
                (ImageView) findViewById(R.id.imageView_icon);

        int width = UserInterfaceUtil.getWidth(
                getWindowManager(), 0, false);
        // The cover height is a fixed fraction of the screen width. For example, a width of 1080
        // gives 1080 × 0.38683 ≈ 417.8, which the int cast truncates to 417.
        int height = (int)(width * 0.38682948102921941239510394234234);

        loadCoverImage(coverImageView, width, height);
        loadLogoImage(res, iconImageView, width, height);
    }

    private void loadCoverImage(final ImageView coverImageView, int width, int height) {

        AvatarData avatarData = businessItem.getCoverPhoto();
        // A missing cover photo gives a null url, and loadImageCenterCrop is passed the default
        // image resource for that case.
        String url = (avatarData == null ? null : avatarData.getOriginal());

        ViewGroup.LayoutParams params =
                coverImageView.getLayoutParams();

        // The layout params are sized before the image loads, so the cover takes its final height
        // at once and later sections do not shift.
        params.width = width;
        params.height = height;

        coverImageView.setLayoutParams(params);

        ViewUtil.getInstance().loadImageCenterCrop(
                this, coverImageView, url,
                R.drawable.ic_image_default, width, height);
    }

    private void loadLogoImage(
            Resources res, ImageView iconImageView, int coverWidth, int coverHeight) {

        int visibility = View.GONE;

        AvatarData avatarData = businessItem.getLogo();
        String url = (avatarData != null ? avatarData.getOriginal() : null);
        if (!ObjectUtil.isNullOrEmpty(url)) {

            // Logo is sized and placed relative to the cover image
            int size = coverWidth / 4;
            // The logo is placed so its bottom edge sits a medium padding below the cover's
            // bottom. For a 1080 × 417 cover the logo is 270 px square. If that padding is 16 px,
            // topMargin is 417 − 270 + 16 = 163, so the logo spans 163 to 433.
            int topMargin = coverHeight - size +
                    res.getDimensionPixelSize(R.dimen.padding_default_medium);
            FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) iconImageView.getLayoutParams();

            params.width = size;
            params.height = size;
            params.topMargin = topMargin;
            iconImageView.setLayoutParams(params);

            // No placeholder resource is passed here; -1 is given where the cover passes its
            // default image.
            ViewUtil.getInstance().loadImageCenterCrop(
                    this, iconImageView, url,
                    -1, size, size);

            visibility = View.VISIBLE;
        }
        // The logo is hidden when the url is null or empty, so no empty frame sits over the cover.
        iconImageView.setVisibility(visibility);
    }


    private void setName() {
        TextView nameTextView = (TextView) findViewById(R.id.textView_name);
        nameTextView.setText(businessItem.getName());
    }

    private void setInfo() {
        TextView infoTextView = (TextView) findViewById(R.id.textView_info);

        String info = null;
        // Category names come from the locally stored category list, not from the business, which
        // holds only category and subcategory ids. Either id may resolve to null.
        CategoriesData categoriesData = Preferences.getCategories(this);
        if (categoriesData == null) {
            info = null;
        } else {

            String category = businessItem.getCategory();
            String subCategory = businessItem.getSubcategory();

            CategoryData categoryData = categoriesData.findById(category);
            CategoryData subCategoryData = categoriesData.findById(subCategory);
            // Builds "<category>, <subcategory> in <suburb>" from the cached category list.
            // Without a cached list, or when either category is not found, the info line is cleared.
            if (categoryData != null && subCategoryData != null) {
                info = String.format("%1$s, %2$s in %3$s",
                        categoryData.getName(),
                        subCategoryData.getName(),
                        businessItem.getSuburbName());
            }
        }

        // Passing a null info clears any text the layout held.
        infoTextView.setText(info);
    }

    private void setRating() {
        RatingBar businessRatingBar = (RatingBar) findViewById(R.id.ratingBar_business);

        BusinessItem.Rating rating = businessItem.getRating();
        // A business with no rating shows zero stars.
        businessRatingBar.setRating(rating == null ? 0 : rating.getAverage());
    }

    private void setOpenStatus(Resources res, CompatUtil compatUtil) {
        TextView openStatusTextView = (TextView) findViewById(R.id.textView_open_status);
        final View businessOpeningHoursTextView = findViewById(R.id.textView_business_opening_hours);

        CommonUtil commonUtil = CommonUtil.getInstance();
        // The formatted hours map is keyed by day name. Today's key comes from getDayOfWeek, so it
        // must match the map's keys exactly for an entry to be found.
        LinkedTreeMap openHours = businessItem.getOpeningHoursFormatted();
        String openStatus = null;
        String todayOpenStatus = null;
        String todayOpenDay = commonUtil.getDayOfWeek();
        if (openHours != null) {

            Object dataObj = openHours.get(todayOpenDay);
            if (dataObj != null) {
                openStatus = String.valueOf(dataObj);
            }
        }

        int colour;
        int pressColour;

        // A missing or empty entry for today means closed all day, and the whole line is red.
        // Otherwise the hours are shown with an open or closed-now suffix, coloured by isOpenNow.
        if (ObjectUtil.isNullOrEmpty(openStatus)) {

            openStatus = getString(R.string.label_closed_today_mix_case);
            colour = compatUtil.getColor(res, R.color.red);
            pressColour = compatUtil.getColor(res, R.color.red_pressed);

        } else {

            if (businessItem.isOpenNow()) {

                todayOpenStatus = getString(R.string.label_open_now_mix_case);
                colour = compatUtil.getColor(res, R.color.main_green);
                pressColour = compatUtil.getColor(res, R.color.main_green_pressed);

            } else {

                todayOpenStatus = getString(R.string.label_closed_now_mix_case);
                colour = compatUtil.getColor(res, R.color.red);
                pressColour = compatUtil.getColor(res, R.color.red_pressed);
            }

            // The result looks like "<hours> (Mon) <bullet> Open now". The day is cut to its first
            // three characters, so getDayOfWeek must return at least three.
            openStatus = String.format(
                    "%1$s (%2$s) %3$s %4$s",
                    openStatus, todayOpenDay.substring(0, 3),
                    getString(R.string.label_bullet), todayOpenStatus);
        }

        // Tapping the coloured part logs an analytics event and scrolls down to the full
        // opening-hours table.
        TouchableSpan touchableSpan = new TouchableSpan(
                colour, pressColour, new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                sendEvent(R.string.GA_ACTION_OPENING_HOURS_TAPPED);
                scrollToView(businessOpeningHoursTextView);
            }
        });

        int start = 0;
        int end = 0;

        // When closed today the span covers the whole text. Otherwise it covers only the "open
        // now" or "closed now" suffix, found by searching for its first occurrence in the finished
        // string.
        if (todayOpenStatus == null) {
            start = 0;
            end = openStatus.length();

        } else {
            start = openStatus.indexOf(todayOpenStatus);
            end = start + todayOpenStatus.length();
        }

        SpannableString spannableString = new SpannableString(openStatus);
        spannableString.setSpan(touchableSpan, start, end, 0);

        // A movement method that dispatches touches to spans is needed, or the TouchableSpan would
        // be drawn but never receive clicks.
        openStatusTextView.setMovementMethod(new LinkTouchMovementMethod());
        openStatusTextView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    private void scrollToView(View view) {

        // getTop is measured from the view's parent, so the scroll lands on that offset within the
        // scroll view.
        int y = view.getTop();
        contentScrollView.smoothScrollTo(0, y);
    }

    private void setDescription(Resources res, CompatUtil compatUtil) {
        final TextView descriptionTextView =
                (TextView) findViewById(R.id.textView_description);
        // The HTML-decoded text is captured as final so the "see more" click can show it in full
        // later.
        final String description = ObjectUtil.decodeHtml(businessItem.getDescription());
        
        int colour = compatUtil.getColor(res, R.color.main_green);
        int pressColour = compatUtil.getColor(res, R.color.main_green_pressed);

        TouchableSpan touchableSpan = new TouchableSpan(
                colour, pressColour, new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                sendEvent(R.string.GA_ACTION_BUSINESS_DESCRIPTION_SEE_MORE_TAPPED);
                // Tapping "see more" replaces the collapsed text with the full description as
                // plain text, so the link disappears once expanded.
                descriptionTextView.setText(description);
            }
        });

        descriptionTextView.setMovementMethod(new LinkTouchMovementMethod());

        // These two app constants decide when the description is collapsed and how much of it
        // stays visible before the "see more" link.
        int collapseMinLength = AppConstants.VALUE_LIMIT_CHARACTER;
        int collapseValue = AppConstants.VALUE_MAX_CHARACTER;
        touchableSpan.ellipsizeEndLink(
                descriptionTextView, description, getString(R.string.label_see_more_lower_case),
                collapseMinLength, collapseValue);
    }

    private void setMenuFollow() {
        // Before the business loads there is no follow state to show, so the menu keeps its
        // inflated defaults.
        if (businessItem != null) {

            Resources res = getResources();
            CompatUtil compatUtil = CompatUtil.getInstance();

            boolean isFollowing = businessItem.isFollowing();
            setFollowStatus(res, compatUtil, isFollowing);
        }
    }

    private void setContactFollow(final Resources res, final CompatUtil compatUtil) {

        final View contactFollowLinearLayout =
                findViewById(R.id.linearLayout_contact_follow);

        View contactButtonLinearLayout =
                findViewById(R.id.linearLayout_button_contact);

        followButtonLinearLayout =
                findViewById(R.id.linearLayout_button_follow);
        followIconButtonImageView = (ImageView)
                followButtonLinearLayout.findViewById(R.id.imageView_button_icon_follow);
        followLabelButtonTextView = (TextView)
                followButtonLinearLayout.findViewById(R.id.textView_button_label_follow);

        // The listener runs on every scroll change and swaps the inline contact and follow row for
        // the action bar items once that row scrolls out of view.
        contentScrollView.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {

                showMenuItem(res, contactFollowLinearLayout);
            }
        });

        contactButtonLinearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                showContactDialog();
            }
        });

        followButtonLinearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                changeFollowStatus(res, compatUtil);
            }
        });

        // This applies the follow style if the menu already exists. If it does not,
        // setFollowStatus does nothing now and setMenuFollow applies the style later.
        boolean isFollowing = businessItem.isFollowing();
        setFollowStatus(res, compatUtil, isFollowing);
    }

    private void showMenuItem(Resources res, View contactFollowLinearLayout) {

        // Scroll events can arrive before the menu is created; they are ignored until both items
        // exist.
        if (contactMenuItem != null && followMenuItem != null) {

            int scrollY = contentScrollView.getScrollY();
            // The row counts as scrolled away once the scroll position passes its bottom edge less
            // twice the default padding. With a top of 600, a height of 200 and a padding of 16,
            // the threshold is 768, and a scrollY of 800 shows the menu items.
            int contactFollowY =
                contactFollowLinearLayout.getTop() +
                contactFollowLinearLayout.getHeight() -
                (res.getDimensionPixelOffset(R.dimen.padding_default) * 2);
            boolean show = contactFollowY < scrollY;

            // INVISIBLE rather than GONE keeps the row's space, so the content below does not jump
            // while scrolling.
            int visibility = (show ? View.INVISIBLE : View.VISIBLE);
            contactFollowLinearLayout.setVisibility(visibility);

            contactMenuItem.setVisible(show);
            followMenuItem.setVisible(show);
        }
    }

    private void showContactDialog() {
        
        sendEvent(R.string.GA_ACTION_CONTACT_BUTTON_TAPPED);

        String email = businessItem.getEmail();
        String contactNo = businessItem.getPhoneNumber();

        // Private message is always offered first. Email and call are added only when the business
        // has a non-empty address or number, so the list holds one to three entries.
        List<String> contacts = new ArrayList<String>();
        contacts.add(getString(R.string.private_message));
        if (!ObjectUtil.isNullOrEmpty(email)) {
            contacts.add(getString(R.string.label_email));
        }
        if (!ObjectUtil.isNullOrEmpty(contactNo)) {
            contacts.add(getString(R.string.label_call));
        }

        final String[] contactMethods =
                contacts.toArray(new String[contacts.size()]);
        final DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int position) {

                dialog.dismiss();
                // The dialog position indexes this same array, and intentContact maps it back to
                // an action by its label.
                intentContact(contactMethods, position);
            }
        };

        String title = getString(R.string.label_contact);
        DialogInterface.OnClickListener cancelListener =
                new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialog, int position) {
                sendEvent(R.string.GA_ACTION_CANCEL_CONTACT_BUSINESS);

                dialog.dismiss();
            }
        };

        String cancelText = getString(R.string.close);
        DialogNotification dialogNotification = DialogNotification.getInstance();
        dialogNotification.show(
                this, title, contactMethods, clickListener,
                cancelText, cancelListener);
    }

    private void setFollowStatus(
            Resources res, CompatUtil compatUtil, boolean isFollowing) {

        // Both the menu item and the inline button must exist before either is styled. The icon
        // and label views are read from the inline layout, so they are set in the same call as it.
        if (followMenuItem != null &&
                followButtonLinearLayout != null) {

            ColorStateList followTextColour;
            int followButtonBackGroundRes = 0;
            int followIconButtonRes = 0;
            int followMenuIconRes = 0;
            String followText = null;

            // Following shows white text on a filled green button with tick icons. Not following
            // shows green text on a green-bordered button with add or follow icons.
            if (isFollowing) {

                followTextColour = compatUtil.getColorStateList(res, R.color.selector_text_white);
                followText = getString(R.string.label_following);
                followMenuIconRes = R.drawable.selector_icon_tick_box_white;
                followIconButtonRes = R.drawable.selector_icon_tick_white;
                followButtonBackGroundRes = R.drawable.selector_button_flat_green;

            } else {

                followTextColour = compatUtil.getColorStateList(res, R.color.selector_text_green);
                followText = getString(R.string.label_follow);
                followMenuIconRes = R.drawable.selector_icon_add_white;
                followIconButtonRes = R.drawable.selector_icon_follow;
                followButtonBackGroundRes = R.drawable.selector_button_border_green;
            }

            followMenuItem.setTitle(followText);
            followMenuItem.setIcon(followMenuIconRes);
            followButtonLinearLayout.setBackgroundResource(followButtonBackGroundRes);
            followIconButtonImageView.setImageResource(followIconButtonRes);
            followLabelButtonTextView.setText(followText);
            followLabelButtonTextView.setTextColor(followTextColour);
        }
    }

    private void setBusinessDetails() {

        View addressLinearLayout = findViewById(R.id.linearLayout_address);
        View businessDetailLine = findViewById(R.id.view_divider_business_details);
        View businessLink = findViewById(R.id.linearLayout_link);
        View facebookLinearLayout = findViewById(R.id.linearLayout_facebook);
        View websiteLinearLayout = findViewById(R.id.linearLayout_website);
        TextView addressTextView = (TextView) findViewById(R.id.textView_address);


        BusinessItem.Coordinates addressCoordinates =
                businessItem.getAddressCoordinates();
        final String address = businessItem.getFormattedAddress();
        final String facebook = businessItem.getFacebookUrl();
        final String website = businessItem.getWebsite();

        // Each link row is hidden when its url is null or empty. The shared link section and its
        // divider are hidden only when both rows are.
        int facebookVisibility = (ObjectUtil.isNullOrEmpty(facebook) ?
                View.GONE : View.VISIBLE);
        int websiteVisibility = (ObjectUtil.isNullOrEmpty(website) ?
                View.GONE : View.VISIBLE);
        int linkVisibility = (facebookVisibility == View.GONE &&
                websiteVisibility == View.GONE ? View.GONE : View.VISIBLE);

        // The coordinates are copied to a final local so the click listener can capture them. The
        // map intent reads latitude and longitude from them when tapped.
        final BusinessItem.Coordinates addressCoordinatesFinal = addressCoordinates;
        addressLinearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                intentShowMap(addressCoordinatesFinal);
            }
        });

        facebookLinearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                intentFacebook(facebook);
            }
        });

        websiteLinearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                intentWebsite(website);
            }
        });

        addressTextView.setText(address);
        facebookLinearLayout.setVisibility(facebookVisibility);
        websiteLinearLayout.setVisibility(websiteVisibility);
        businessDetailLine.setVisibility(linkVisibility);
        businessLink.setVisibility(linkVisibility);
    }

    private void setImages(Resources res) {

        View galleryHeaderLinearLayout = findViewById(R.id.linearLayout_image_header);
        View galleryLine = findViewById(R.id.view_image_gallery_line);
        TextView seeAllTextView = (TextView) findViewById(R.id.textView_see_all);

        ArrayList<String> images = businessItem.getGallery();
        // The gallery urls are converted to ImageData items for the adapter. A null result hides
        // the header, strip, divider and "see all" link together.
        final List<ImageData> imageDataList = (List<ImageData>)
                ObjectUtil.convertToList(images);

        int visibility = View.GONE;
        int imageCount = 0;
        int seeAllVisibility = View.GONE;

        if (imageDataList == null) {

            visibility = View.GONE;
            seeAllVisibility = View.GONE;

        } else {

            int minRequireWidth = res.getDimensionPixelSize(R.dimen.image_gallery_size);
            int margin = res.getDimensionPixelOffset(R.dimen.padding_default);
            int imageSize = minRequireWidth;
            // The horizontal strip is given a limit of ten images. The "see all" link appears only
            // when the gallery has more than that.
            int maxImageCount = 10;

            // The count is taken from the original url list. With 14 images it is 14, which
            // exceeds 10, so "see all" is shown with 14 formatted into its label.
            imageCount = images.size();
            ImageListAdapter adapter = new ImageListAdapter(this,
                    imageDataList, imageSize, imageSize, margin, 0, maxImageCount, false);

            adapter.setAnalyticsInfo(
                    getString(R.string.GA_SCREEN_BUSINESS_PROFILE),
                    R.string.GA_CATEGORY_BUSINESS_PROFILE,
                    R.string.GA_ACTION_INDIVIDUAL_PHOTO_TAPPED, null);
            imageGalleryRecyclerView.setAdapter(adapter);

            visibility = View.VISIBLE;

            if (imageCount > maxImageCount) {

                String seeAllText = String.format(getString(
                        R.string.label_see_all_photos), imageCount);
                seeAllTextView.setText(seeAllText);

                seeAllTextView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // The whole converted list goes to the full gallery, not only the images
                        // shown in the strip.
                        intentImageGallery(imageDataList);
                    }
                });

                seeAllVisibility = View.VISIBLE;
            }
        }

        galleryHeaderLinearLayout.setVisibility(visibility);
        imageGalleryRecyclerView.setVisibility(visibility);
        galleryLine.setVisibility(visibility);
        seeAllTextView.setVisibility(seeAllVisibility);
    }

    private void setOpenHours(Resources res, CompatUtil compatUtil) {
        
        TextView monday = (TextView) findViewById(R.id.textView_open_hours_monday);
        TextView tuesday = (TextView) findViewById(R.id.textView_open_hours_tuesday);
        TextView wednesday = (TextView) findViewById(R.id.textView_open_hours_wednesday);
        TextView thursday = (TextView)findViewById(R.id.textView_open_hours_thursday);
        TextView friday = (TextView) findViewById(R.id.textView_open_hours_friday);
        TextView saturday = (TextView) findViewById(R.id.textView_open_hours_saturday);
        TextView sunday = (TextView) findViewById(R.id.textView_open_hours_sunday);

        // Each day is looked up by its localized label string, so a day whose label does not match
        // a map key is shown as closed.
        LinkedTreeMap openHours = businessItem.getOpeningHoursFormatted();

        setDayOpenHours(res, compatUtil, openHours, monday, getString(R.string.label_monday));
        setDayOpenHours(res, compatUtil, openHours, tuesday, getString(R.string.label_tuesday));
        setDayOpenHours(res, compatUtil, openHours, wednesday, getString(R.string.label_wednesday));
        setDayOpenHours(res, compatUtil, openHours, thursday, getString(R.string.label_thursday));
        setDayOpenHours(res, compatUtil, openHours, friday, getString(R.string.label_friday));
        setDayOpenHours(res, compatUtil, openHours, saturday, getString(R.string.label_saturday));
        setDayOpenHours(res, compatUtil, openHours, sunday, getString(R.string.label_sunday));
    }

    private void setBusinessSpeciality() {

        View businessSpecialityLine = findViewById(R.id.view_business_speciality_line);
        TextView businessSpecialityTitleTextView = (TextView) findViewById(R.id.textView_business_speciality_title);
        TextView businessSpecialityTextView = (TextView) findViewById(R.id.textView_business_speciality);

        String speciality = businessItem.getSpecialty();
        // The text is HTML-decoded before the empty check, so the title, text and divider hide
        // together when nothing is left.
        speciality = ObjectUtil.decodeHtml(speciality);

        int visibility = View.VISIBLE;
        if (ObjectUtil.isNullOrEmpty(speciality)) {
            visibility = View.GONE;
        } else {
            businessSpecialityTextView.setText(speciality);
        }

        businessSpecialityTitleTextView.setVisibility(visibility);
        businessSpecialityTextView.setVisibility(visibility);
        businessSpecialityLine.setVisibility(visibility);
    }

    private void setBusinessPride() {

        View BusinessPrideLine = findViewById(R.id.view_business_pride_line);
        TextView businessPrideTitleTextView = (TextView) findViewById(R.id.textView_business_pride_title);
        TextView businessPrideTextView = (TextView) findViewById(R.id.textView_business_pride);

        String businessPride = businessItem.getBusinessPride();
        // The same decode-then-hide pattern as the speciality section.
        businessPride = ObjectUtil.decodeHtml(businessPride);

        int visibility = View.VISIBLE;
        if (ObjectUtil.isNullOrEmpty(businessPride)) {
            visibility = View.GONE;
        } else {
            businessPrideTextView.setText(businessPride);
        }

        businessPrideTitleTextView.setVisibility(visibility);
        businessPrideTextView.setVisibility(visibility);
        BusinessPrideLine.setVisibility(visibility);
    }

    private void setBusinessOffer() {

        LinearLayout linearLayoutBusinessOffers = (LinearLayout) findViewById(R.id.linearLayout_business_offer);
        linearLayoutBusinessOffers.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The id is read when tapped, from the business currently held by the activity.
                String id = businessItem.getId();
                intentOfferUpdatesActivity(id);
            }
        });
    }

    /**
     * Both follow controls are disabled until the request's callback re-enables them through
     * updateFollowStatus, so a second tap cannot start a competing request.
     */
    private void changeFollowStatus(Resources res, CompatUtil compatUtil) {

        sendEvent(R.string.GA_ACTION_FOLLOW_BUSINESS_BUTTON_TAPPED);

        // The branch follows the locally held flag. That flag changes only after a callback, so it
        // still holds the state from before the tap.
        if (businessItem.isFollowing()) {
            stopFollowingBusiness(res, compatUtil);

        } else {
            startFollowingBusiness(res, compatUtil);
        }

        if (followMenuItem != null) {
            followMenuItem.setEnabled(false);
        }
        followButtonLinearLayout.setEnabled(false);
    }

    private void updateFollowStatus(
            Resources res, CompatUtil compatUtil, boolean isFollwoing) {

        // The model is updated before restyling so a later back press or toggle reads the new
        // state.
        businessItem.setFollowing(isFollwoing);
        setFollowStatus(res, compatUtil, isFollwoing);

        // The menu item may not exist yet, while the inline button is assumed set because the
        // toggle is reachable only after setContactFollow.
        if (followMenuItem != null) {
            followMenuItem.setEnabled(true);
        }
        followButtonLinearLayout.setEnabled(true);
    }

    private void setDayOpenHours(
            Resources res, CompatUtil compatUtil,
            LinkedTreeMap openHours, TextView openHourTextView, String day) {
        
        String hours = null;
        if (openHours != null) {

            Object dataObj = openHours.get(day);
            if (dataObj != null) {
                hours = String.valueOf(dataObj);
            }
        }

        int colour;

        // An absent or empty entry reads as closed, in red, while any hours text is shown in
        // black.
        if (ObjectUtil.isNullOrEmpty(hours)) {
            hours = getString(R.string.label_closed);
            colour = compatUtil.getColor(res, R.color.red);
        } else {
            colour = compatUtil.getColor(res, R.color.black);
        }

        openHourTextView.setTextColor(colour);
        openHourTextView.setText(hours);
    }

    private void intentShowMap(BusinessItem.Coordinates coordinates) {

        sendEvent(R.string.GA_ACTION_BUSINESS_ADDRESS_DIRECTIONS_BUTTON_TAPPED);

        float lat = coordinates.getLatitude();
        float lng = coordinates.getLongitude();

        // The latitude and longitude are passed as the destination address. Float formatting gives
        // values such as "-33.86,151.2".
        String googleMapsUrl = String.format(
                "http://maps.google.com/maps?daddr=%1$s,%2$s", lat, lng);

        LinkActionUtil linkActionUtil = LinkActionUtil.getInstance();
        linkActionUtil.nextExternalAppIntent(this, googleMapsUrl);
    }

    private void intentFacebook(String facebookUrl) {

        try {

            sendEvent(R.string.GA_ACTION_FACEBOOK_BUTTON_TAPPED);
            sendBusinessTracking(businessItem.getId(), businessItem.getName(),
                    getString(R.string.A_VALUE_FACEBOOK_URL));

            // getPackageInfo throws when the Facebook app is not installed. The catch then opens
            // the stored url through the generic external-link path instead.
            getPackageManager().getPackageInfo("com.facebook.katana", 0);
            Uri uri = Uri.parse(String.format("fb://page/%1$s", facebookUrl));

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

        } catch (Exception e) {

            // The stack trace is printed and no error is shown, because the link still opens
            // through the fallback below.
            e.printStackTrace();

            LinkActionUtil linkActionUtil = LinkActionUtil.getInstance();
            linkActionUtil.nextExternalAppIntent(this, facebookUrl);
        }
    }

    private void intentWebsite(String url) {

        sendEvent(R.string.GA_ACTION_WEBSITE_BUTTON_TAPPED);
        sendBusinessTracking(businessItem.getId(), businessItem.getName(),
                getString(R.string.A_VALUE_WEBSITE_URL));

        LinkActionUtil linkActionUtil = LinkActionUtil.getInstance();
        linkActionUtil.nextExternalAppIntent(this, url);
    }

    private BusinessItem getBusinessItem() {

        BusinessItem businessItem = null;
        // The position is reset before the extras are read, so any missing intent, bundle or extra
        // leaves it at -1.
        itemListPosition = -1;

        Intent intent = getIntent();
        if (intent != null) {

            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                String businessData = bundle.getString("param_data");
                itemListPosition = intent.getIntExtra("param_position", -1);

                if (!ObjectUtil.isNullOrEmpty(businessData)) {

                    try {
                        Gson gson = new Gson();
                        // A malformed JSON payload is logged to Crashlytics and yields null, which
                        // sends initialise to the id-based load.
                        businessItem = gson.fromJson(businessData, BusinessItem.class);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }
        }
        return businessItem;
    }

    private String getItemId() {

        String itemId = null;

        Intent intent = getIntent();
        if (intent != null) {

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                itemId = bundle.getString("param_item_id");
            }
        }
        return itemId;
    }

    private void startFollowingBusiness(final Resources res, final CompatUtil compatUtil) {

        // The application context is given to the request. The callbacks still use this activity's
        // fields and check isActive before touching views.
        Context applicationContext = getApplicationContext();
        String businessId = businessItem.getId();

        BusinessHandler.startFollowingBusiness(
                applicationContext, businessId, new ApiCallback() {

                    @Override
                    public void onSuccess(Data data) {

                        // The flag flips even if the activity is no longer active, so the result
                        // stays correct whenever the user leaves this screen.
                        followingStateChanged = !followingStateChanged;

                        if (isActive()) {
                            updateFollowStatus(res, compatUtil, true);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        if (isActive()) {
                            // On failure the control goes back to the not-following state and is
                            // enabled again. The local model stays as it was because it was never
                            // changed.
                            updateFollowStatus(res, compatUtil, false);
                        }
                    }
                });
    }

    private void stopFollowingBusiness(final Resources res, final CompatUtil compatUtil) {

        Context applicationContext = getApplicationContext();
        String businessId = businessItem.getId();

        BusinessHandler.stopFollowingBusiness(
                applicationContext, businessId, new ApiCallback() {

                    @Override
                    public void onSuccess(Data data) {

                        followingStateChanged = !followingStateChanged;

                        if (isActive()) {
                            // The same pattern as following: success stores the new state and
                            // failure restores the following style.
                            updateFollowStatus(res, compatUtil, false);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        if (isActive()) {
                            updateFollowStatus(res, compatUtil, true);
                        }
                    }
                });
    }

    private void setupActionBar() {

        ActionBar actionBar = getActionBar();
        setTitle(R.string.label_business_profile);

        if (actionBar != null) {
            // The Up arrow's tap arrives as android.R.id.home and is handled in
            // onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void intentContact(String[] contactMethods, int index) {

        // Matching by label instead of position keeps the mapping correct when email or call were
        // left out. For example, with no email the options are private message then call, so
        // position 1 places a call.
        String contactMethod = contactMethods[index];

        if (contactMethod.equals(getString(R.string.private_message))) {
            intentPrivateMessage();

        } else if (contactMethod.equals(getString(R.string.label_email))) {
            intentEmail();

        } else if (contactMethod.equals(getString(R.string.label_call))) {
            intentCall();
        }
    }

    private void intentPrivateMessage() {

        String businessId = businessItem.getId();
        String businessName = businessItem.getName();

        AccountBasicsData accountBasicsData = Preferences.getUserAccount(this);
        IntentUtil intentUtil = IntentUtil.getInstance();
        // writeMessage reports whether it went ahead, and the analytics and business tracking are
        // sent only on success.
        boolean successful = intentUtil.writeMessage(
                this, businessId, businessName, "recipientBusinessId",
                accountBasicsData, R.string.GA_CATEGORY_BUSINESS_PROFILE,
                R.string.GA_SCREEN_BUSINESS_PROFILE);

        if (successful) {

            sendEvent(R.string.GA_ACTION_PRIVATE_MESSAGE_SELECTED);
            sendBusinessTracking(businessItem.getId(), businessItem.getName(),
                    getString(R.string.A_VALUE_MESSAGE));
        }
    }

    private void intentEmail() {

        sendEvent(R.string.GA_ACTION_EMAIL_SELECTED);
        sendBusinessTracking(businessItem.getId(), businessItem.getName(),
                getString(R.string.A_VALUE_EMAIL));

        String[] recipients = new String[]{businessItem.getEmail()};
        // The send intent carries only the recipient, and the chooser lets the user pick an email
        // or messaging app. A null chooser title uses the platform default.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
        startActivity(Intent.createChooser(intent, null));
    }

    private void intentCall() {

        sendEvent(R.string.GA_ACTION_CALL_SELECTED);
        sendBusinessTracking(businessItem.getId(), businessItem.getName(),
                getString(R.string.A_VALUE_CONTACT_NO));

        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        Uri contactUri = Uri.parse(String.format(
                "tel:%1$s", businessItem.getPhoneNumber()));

        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(contactUri);
        startActivity(intent);
    }

    private void intentImageGallery(List<ImageData> imageDataList) {

        sendEvent(R.string.GA_ACTION_SEE_ALL_PHOTOS_TAPPED);

        Gson gson = new Gson();

        // The image list goes to the gallery screen as a JSON string extra. The analytics screen,
        // category and action ids are passed along with it.
        String imageData = gson.toJson(imageDataList);
        Intent intent = new Intent(this, ImageGalleryActivity.class);
        intent.putExtra("param_item_json_data", imageData);

        intent.putExtra("param_screen_name",
                getString(R.string.GA_SCREEN_BUSINESS_PROFILE));
        intent.putExtra("param_category_res_id",
                R.string.GA_CATEGORY_BUSINESS_PROFILE);
        intent.putExtra("param_action_res_id",
                R.string.GA_ACTION_INDIVIDUAL_PHOTO_TAPPED);

        startActivity(intent);
    }

    private void intentOfferUpdatesActivity(String businessId) {

        sendEvent(R.string.GA_ACTION_BUSINESS_OFFERS_TAPPED);

        Intent intent = new Intent(this, OfferUpdatesActivity.class);
        intent.putExtra("param_item_id", businessId);
        startActivity(intent);
    }

    /**
     * Every event here is logged under the business profile screen and category, with a value of
     * 0.
     */
    private void sendEvent(int actionResId) {

        String screenName = getString(R.string.GA_SCREEN_BUSINESS_PROFILE);
        GAManager gaManager = GAManager.getInstance();
        gaManager.sendEvent(this,
                R.string.GA_CATEGORY_BUSINESS_PROFILE, actionResId, 0, screenName);
    }

    private void sendBusinessTracking(String businessId, String businessName, String action) {

        // A fire-and-forget call whose callback ignores both success and failure, so tracking
        // errors never reach the user.
        BusinessHandler.sendBusinessTracking(
                this, businessId, businessName,
                action, getString(R.string.A_VALUE_BUSINESS_DETAILS),
                new ApiCallback() {

                    @Override
                    public void onSuccess(Data data) {
                    }

                    @Override
                    public void onFailure(int statusCode, String serverMessage) {
                    }
                });
    }
}
