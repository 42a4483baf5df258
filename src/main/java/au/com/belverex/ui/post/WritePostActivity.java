/*
 * Lets the user write a new post or edit an existing one. A post has a subject, a message, an
 * audience, a category, an optional location and image or document attachments, and is sent to the
 * server when done. onCreate copies the launch extras into fields and wires the pickers. For a new
 * post it then works out a default audience; when a post id is present it shows the existing
 * category and location instead. The audience, category and location screens, the camera and the
 * gallery all report back through onActivityResult, which updates the same fields. Each picked
 * image is uploaded at once, and createPost or createGroupPost later sends the collected URLs.
 */
package au.com.belverex.ui.post;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.CategoriesData;
import au.com.belverex.api.data.CategoryData;
import au.com.belverex.api.data.CreatePostData;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.PostData;
import au.com.belverex.api.data.UploadImageResponse;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.data.account.GroupsData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.GroupsHandler;
import au.com.belverex.api.handlers.PostHandler;
import au.com.belverex.api.handlers.UploadImageHandler;
import au.com.belverex.callback.IImage;
import au.com.belverex.callback.IPermissionResult;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.DevicePermission;
import au.com.belverex.type.DevicePermissionRequest;
import au.com.belverex.type.FileFormat;
import au.com.belverex.ui.BasicErrorHandler;
import au.com.belverex.ui.GABaseActivity;
import au.com.belverex.ui.HomeActivity;
import au.com.belverex.ui.SideMenuItemsEnum;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.ui.utils.ImagePicker;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.CommonUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ImageUtils;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.PermissionManager;
import au.com.belverex.utils.PostUtils;
import au.com.belverex.utils.ViewUtil;

import com.facebook.CallbackManager;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WritePostActivity extends GABaseActivity {

    /**
     * Marks a coordinate as absent. It is compared with == against latitude and longitude, which
     * works because the fields are assigned exactly this value when no coordinate was supplied. It
     * lies outside the valid latitude and longitude ranges, so no real coordinate can equal it.
     */
    private static final double NON_EXISTING = -1000;

    private EditText subjectEditText;
    private EditText messageEditText;

    /**
     * Content Uri the image picker hands out for a camera capture. onActivityResult reads it and
     * then clears it, whether the capture succeeded or not.
     */
    private Uri predefinedPicUri = null;
    // the following variables remember the user activities etc
    private String homeFeedSelection;
    /**
     * Suburb ids for the audience. When non-null, createPost sends each id as a
     * recipients[suburbs][n] entry after the home suburb.
     */
    private ArrayList<String> suburbNearbyIdList = null;

    /**
     * Audience option, set by loadDefaultTo, setSuburb or the audience screen result. It decides
     * whether createPost adds the home suburb and whether a new post goes to the group endpoint.
     */
    private PostUtils.Option postType;
    private String address = null;
    private double longitude = NON_EXISTING;
    private double latitude = NON_EXISTING;
    private String categoryId;
    /**
     * A non-null group id with isStrataGroup false hides the category row and sends the submission
     * through createGroupPost. Strata groups keep the category and go through createPost.
     */
    private String groupId = null;
    private boolean isStrataGroup;
    /**
     * Leads forum audience: "0" becomes all-leads and "1" local-leads in createPost.
     */
    private String leadsForumId = null;
    private String subject;
    private String message;
    /**
     * Non-null means an existing post is being edited. It switches the title, the discard prompt,
     * the analytics category and the submit call, which then uses editPost with added and removed
     * image lists.
     */
    private String postId;
    private String source = null;
    /**
     * Derived from source through CommonUtil. It is passed to the category picker and picks the
     * default top category in loadCategory.
     */
    private int activeFeedType;


    /**
     * List position supplied by the caller. intentGoBack returns it together with the updated
     * post.
     */
    private int position;
    /**
     * When set, a successful submit finishes with a refresh result instead of opening
     * HomeActivity.
     */
    private boolean goBack;
    /**
     * Checked before goBack: when set, the returned post is serialised and handed back to the
     * caller as well.
     */
    private boolean goBackData;

    /**
     * Original URLs of images already attached when the screen opened, as passed in. They count
     * toward the picker's image total.
     */
    private ArrayList<String> imageOriginalUrlList;
    /**
     * Server URLs of images uploaded on this screen. New posts send them as attachments and edits
     * send them as addedImages.
     */
    private ArrayList<String> addedImageOriginalUrlList;
    /**
     * URLs of pre-existing images the user deleted. Only edits send them, as removedImages
     * entries.
     */
    private ArrayList<String> removedImageOriginalUrlList;

    /**
     * Stays null until onCreateOptionsMenu runs, so every use of it checks for null first.
     */
    private MenuItem menuItemNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_post);
        // Restored before anything else so that a camera result delivered after the activity was
        // recreated can still find its file.
        loadSavedInstanceState(savedInstanceState);
        // Both lists must exist before any upload callback, discard check or submit reads them.
        addedImageOriginalUrlList = new ArrayList<>();
        removedImageOriginalUrlList = new ArrayList<>();

        // Must run before setupActionBar, whose title depends on postId, and before the text
        // fields are filled from subject and message.
        intentData();
        setupActionBar();
        findViewById(R.id.linearLayout_category).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCategory();
            }
        });
        findViewById(R.id.imageView_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionManager.getInstance().requestPermission(WritePostActivity.this, DevicePermission.CameraAndStorage , new IPermissionResult() {
                    @Override
                    public void onRequestPermissionsResult(DevicePermissionRequest actionDevice) throws SecurityException {
                        if (actionDevice == DevicePermissionRequest.Granted) {
                            sendEvent(R.string.GA_ACTION_ADD_IMAGE_BUTTON_TAPPED);
                            FragmentManager supportFragmentManager = getSupportFragmentManager();
                            // Number of images the post would have now: existing plus uploaded
                            // minus removed. For example, 3 existing, 2 uploaded and 1 removed
                            // gives 4. The picker receives this as its current count.
                            int countImage = getListCount(imageOriginalUrlList) + getListCount(addedImageOriginalUrlList) -  getListCount(removedImageOriginalUrlList);
                            ImagePicker.getInstance().openBottomSheet(WritePostActivity.this, supportFragmentManager, countImage, 12, false, new IImage() {
                                @Override
                                public void onUri(Uri uri) {
                                    // Kept so the camera result (request
                                    // AppConstants.REQUEST_TAKE_PHOTO) can find the file. It is
                                    // saved in onSaveInstanceState, so it survives the activity
                                    // being recreated while another app is in front.
                                    predefinedPicUri = uri;
                                }

                                @Override
                                public void onCallbackManager(CallbackManager callbackManager) {

                                }

                                @Override
                                public void onFacebook(String s) {

                                }
                            });
                        }
                    }
                });

            }
        });
        findViewById(R.id.imageView_location_pin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent(R.string.GA_ACTION_LOCATION_BUTTON_TAPPED);
                Intent intent = new Intent(WritePostActivity.this, LocationPostActivity.class);
                startActivityForResult(intent, AppConstants.REQUEST_CODE_LOCATION);
                WritePostActivity.this.overridePendingTransition(R.anim.bottom_up, R.anim.nothing);
            }
        });
        subjectEditText = (EditText) findViewById(R.id.editText_subject);
        messageEditText = (EditText) findViewById(R.id.editText_message);
        // Pre-fills the fields from the extras. When no text was passed these are null, and
        // setText(null) leaves the field empty.
        subjectEditText.setText(subject);
        messageEditText.setText(message);
        // Both watchers re-check the Post menu item after every edit, so it stays enabled only
        // while subject and message are both non-empty.
        subjectEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                toggleNextButtonEnabled();
            }
        });
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                toggleNextButtonEnabled();
            }
        });
        // A new post needs a default audience, which for groups arrives asynchronously. An edited
        // post skips that step, and its audience row stays hidden because loadNextData shows the
        // row only when postId is null.
        if (postId == null) {
            loadDefaultTo();
        } else {
            setCategoryVisibility();
            requestFocus(subjectEditText);
            loadNextData();
        }
    }

    /**
     * Treats a null list as empty, so the image count works before any list is set.
     */
    private int getListCount(List<String> list) {
        return list != null ? list.size() : 0;
    }

    /**
     * Final stage of setup. The audience row is shown only for new posts, then the category and
     * location are displayed. onCreate calls it directly for edits, and loadDefaultTo calls it
     * once the default audience is known, possibly from the groups callback.
     */
    private void loadNextData() {

        if (postId == null) {
            View linearLayoutTo = findViewById(R.id.linearLayout_to);
            View viewLineTo = findViewById(R.id.view_line_to);
            linearLayoutTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTo();
                }
            });
            linearLayoutTo.setVisibility(View.VISIBLE);
            viewLineTo.setVisibility(View.VISIBLE);
        }
        loadCategory();
        setFromAddress();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written only while a camera capture is pending, so that a recreated activity can still
        // finish it.
        if (predefinedPicUri != null) {
            outState.putString("param_uri", predefinedPicUri.toString());
        }
        super.onSaveInstanceState(outState);
    }

    private void loadSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Parsed only when a non-empty string was saved; otherwise predefinedPicUri keeps its
            // null default.
            String uriString = savedInstanceState.getString("param_uri", null);
            if (!ObjectUtil.isNullOrEmpty(uriString)) {
                predefinedPicUri = Uri.parse(uriString);
            }
        }
    }

    /**
     * Copies the launch extras into fields. Without an Intent or extras, every field keeps its
     * declared default.
     */
    private void intentData() {

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extra = intent.getExtras();
            if (extra != null) {

                // Defaults to "feed_post". The source picks the default audience branch in
                // loadDefaultTo and, through CommonUtil, the feed type.
                source = extra.getString("param_write_post_source", "feed_post");
                activeFeedType = CommonUtil.getInstance().getActiveFeedType(source);

                groupId = extra.getString("param_select_group_id", null);
                homeFeedSelection = extra.getString("HomeFeedSelection", null);
                ArrayList<String> documentUrlList = extra.getStringArrayList("documentListParam");
                ArrayList<String> imageUrlList = extra.getStringArrayList("imageUrlParam");
                // Read before setupImageList, which pairs this list with the thumbnail list by
                // index.
                imageOriginalUrlList = extra.getStringArrayList("originalImageUrlParam");

                address = extra.getString("fromParam", null);
                // Missing coordinates fall back to NON_EXISTING, so showDiscardDialog and
                // createPost treat them as absent.
                latitude = extra.getDouble("latitude", NON_EXISTING);
                longitude = extra.getDouble("longitude", NON_EXISTING);

                subject = extra.getString("subject", null);
                message = extra.getString("textParam", null);
                postId = extra.getString("paramPostId", null);
                categoryId = extra.getString("categoryId", null);

                leadsForumId = extra.getString("leadsForumIdParam", null);
                isStrataGroup = extra.getBoolean("isStrataGroup", false);

                position = extra.getInt("param_position", 0);
                goBack = extra.getBoolean("param_go_back");
                goBackData = extra.getBoolean("param_go_back_data");

                // Images are added before documents, so the image tiles take the lowest numbers in
                // the attachment strip.
                setupImageList(imageUrlList);
                setupAttachmentList(documentUrlList);

            }
        }
    }

    /**
     * Applies the audience screen's result. Suburb ids, group id, strata flag and leads forum id
     * are all overwritten, with null when an extra is missing, so nothing from the previous
     * audience survives. postType changes only when an option other than -1 was returned.
     */
    private void intentDataTo(Intent intent) {
        if (intent != null) {
            Bundle extra = intent.getExtras();
            if (extra != null) {
                String toValue = extra.getString("nameParam");
                suburbNearbyIdList = extra.getStringArrayList("suburbNearbyIdsParam");
                groupId = extra.getString("param_select_group_id", null);
                isStrataGroup = extra.getBoolean("isStrataGroup", false);
                leadsForumId = extra.getString("leadsForumIdParam", null);
                int option = extra.getInt("param_select_option", -1);
                if (option != -1) {
                    postType = PostUtils.Option.getByPosition(option);
                }
                extra.getString("HomeFeedSelection");
                // Runs before the switch so that the category row already matches the new group
                // state.
                setCategoryVisibility();

                // For suburb options the label shows the nearby count, and setSuburb may reset
                // postType: an empty id list turns NEARBY_SUBURBS into LOCAL_SUBURB. MY_GROUPS has
                // no break, so it falls through and also sets the label to the returned name.
                switch (postType) {
                    case LOCAL_SUBURB:
                    case NEARBY_SUBURBS:
                        int count = 0;
                        if (suburbNearbyIdList != null) {
                            count = suburbNearbyIdList.size();
                        }
                        setSuburb(toValue, count);
                        break;
                    case MY_GROUPS:
                        setCategoryVisibility();

                    default:
                        setTo(toValue);
                        break;
                }
            }
        }
    }

    /**
     * Category screen result: the returned name is shown and the returned id replaces categoryId.
     */
    private void intentDataCategory(Intent intent) {
        if (intent != null) {
            Bundle extra = intent.getExtras();
            if (extra != null) {
                String category = extra.getString("nameParam");
                categoryId = extra.getString("categoryId");
                setCategory(category);
            }
        }
    }

    /**
     * Location screen result. setFromAddress runs even when there is no Intent or extras, and then
     * redraws the current location.
     */
    private void intentDataLocation(Intent intent) {
        if (intent != null) {
            Bundle extra = intent.getExtras();
            if (extra != null) {
                // extract out the location
                address = extra.getString("fromParam", null);
                latitude = extra.getDouble("latitude", NON_EXISTING);
                longitude = extra.getDouble("longitude", NON_EXISTING);
            }
        }
        setFromAddress();
    }

    /**
     * Shows the posting-from label followed by the address, or hides the row when the address is
     * null or empty. The grey span covers the first from.length() characters, which is the label
     * only when the format string puts the label first.
     */
    private void setFromAddress() {

        int visibility = View.VISIBLE;
        if (ObjectUtil.isNullOrEmpty(address)) {
            visibility = View.GONE;
        } else {
            String from = getString(R.string.label_posting_from);
            String text = String.format(getString(R.string.label_format_append_two_values), from, address);
            int color = getResources().getColor(R.color.gray);
            Spannable spannable = new SpannableString(text);
            spannable.setSpan(new ForegroundColorSpan(color), 0, from.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView textViewAddress = (TextView) findViewById(R.id.textView_location_post);
            textViewAddress.setText(spannable);
        }
        findViewById(R.id.linearLayout_location_post).setVisibility(visibility);
    }


    /**
     * Adds one tile per thumbnail of an image already on the post. Each tile keeps the original
     * URL at the same index, or the thumbnail URL when the original list is shorter: with 3
     * thumbnails and 2 originals, the third tile uses its thumbnail URL. linkUri is null, which
     * marks the tile as pre-existing so that deleting it adds to the removed list.
     */
    private void setupImageList(List<String> thumbnailImageUrlList) {
        if (thumbnailImageUrlList != null && !thumbnailImageUrlList.isEmpty()) {
            ViewGroup viewGroupImage = (ViewGroup) findViewById(R.id.linearLayout_image_post);
            int imageOriginalListSize = getListCount(imageOriginalUrlList);
            int imageSize = getImageSize();

            for (int i = 0; i < thumbnailImageUrlList.size(); i++) {
                String imageUrl = thumbnailImageUrlList.get(i);
                final String originalImageUrl = imageOriginalListSize > i ? imageOriginalUrlList.get(i) : imageUrl;
                addAttachmentView(viewGroupImage, null, originalImageUrl, -1, imageSize, imageSize);

            }
            int childCount = viewGroupImage.getChildCount();
            setVisibilityViewForAttachment(viewGroupImage, childCount);
        }
    }

    /**
     * Document tiles get a file-type icon and neither a local path nor a URL, so addAttachmentView
     * gives them no delete button.
     */
    private void setupAttachmentList(List<String> documentUrlList) {
        if (documentUrlList != null && !documentUrlList.isEmpty()) {
            ViewGroup viewGroupImage = (ViewGroup) findViewById(R.id.linearLayout_image_post);

            for (int i = 0; i < documentUrlList.size(); i++) {
                String imageUrl = documentUrlList.get(i);
                int iconResourceId = FileFormat.getTypeFromFileName(imageUrl).getIconResourceId();
                addAttachmentView(viewGroupImage, null, null, iconResourceId, -1, -1);
            }

            int childCount = viewGroupImage.getChildCount();
            setVisibilityViewForAttachment(viewGroupImage, childCount);
        }
    }

    private void setupActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_green)));
        // The title depends on postId, which intentData must already have set.
        getActionBar().setTitle(postId == null ? getResources().getString(R.string.write_post) : getResources().getString(R.string.edit_post));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.create_post, menu);
        menuItemNext = menu.findItem(R.id.action_next);
        menuItemNext.setTitle(getResources().getString(R.string.post));
        // The text watchers may fire before the menu exists, so the initial enabled state is
        // applied here once the item is available.
        toggleNextButtonEnabled();
        return true;
    }

    @Override
    public void onBackPressed() {
        ActivityUtil mActivityUtil = ActivityUtil.getInstance();
        // The hardware back key goes to ActivityUtil, while the action bar Up button goes through
        // backPressed and its discard prompt.
        mActivityUtil.onBackPressed(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_next) {

            if (subjectEditText.getText() != null && messageEditText.getText() != null) {

                // Only non-strata groups use the group endpoint. Strata groups and all other
                // audiences go through createPost, which also sends the category.
                if (groupId != null && !isStrataGroup) {
                    createGroupPost();
                } else {

                    createPost();
                }
            }
            return true;
        } else if (id == android.R.id.home) {
            backPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void backPressed() {

        if (showDiscardDialog()) {
            displayDiscardDialog();

        } else {
            closeActivity();
        }
    }

    /**
     * Returns true if leaving would lose something. An edit always counts. A new post counts once
     * it has any subject or message text, a coordinate, an address or an uploaded image.
     */
    private boolean showDiscardDialog() {


        return !(postId == null && subjectEditText.getText().length() == 0
                && messageEditText.getText().length() == 0
                && latitude == NON_EXISTING && longitude == NON_EXISTING
                && ObjectUtil.isNullOrEmpty(address)
                && addedImageOriginalUrlList.isEmpty());
    }

    private void displayDiscardDialog() {
        // The prompt text differs between discarding a new post and discarding changes to an
        // existing one.
        int stringId = postId == null ? R.string.label_questions_discard_post : R.string.label_questions_discard_any_changes;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(stringId));
        dialog.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(R.string.label_discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeActivity();
            }
        });
        dialog.show();
    }

    /**
     * Logs the cancel under the create or edit category, then finishes with a downward slide.
     */
    private void closeActivity() {

        int categoryId = postId == null ? R.string.GA_CATEGORY_CREATE_POST : R.string.GA_CATEGORY_EDIT_POST;
        int actionId = postId == null ? R.string.GA_ACTION_CANCEL_NEW_POST : R.string.GA_ACTION_CANCEL_EDIT_POST;
        sendEvent(categoryId, actionId);
        // Cancelling still reports RESULT_OK, with no data Intent.
        setResult(RESULT_OK, null);
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.bottom_down);
    }

    /**
     * Passes the current audience so the picker can start from it. postType is sent as its
     * ordinal, and intentDataTo turns the returned option back into an enum with
     * PostUtils.Option.getByPosition.
     */
    private void selectTo() {

        logEventSelectTo();
        Intent intent = new Intent(this, ChooseSuburbsActivity.class);
        intent.putExtra("param_write_post_source", source);
        intent.putExtra("suburbNearbyIdsParam", suburbNearbyIdList);
        intent.putExtra("leadsForumIdParam", leadsForumId);
        intent.putExtra("param_select_group_id", groupId);
        intent.putExtra("param_select_option", postType.ordinal());
        startActivityForResult(intent, AppConstants.REQUEST_CODE_TO);
    }

    /**
     * Sends the current category and feed type, so the picker can mark the current choice and list
     * categories for this feed; the answer arrives under REQUEST_CODE_CATEGORY.
     */
    private void selectCategory() {
        sendEvent(R.string.GA_ACTION_CHANGE_CATEGORY);
        Intent intent = new Intent(this, ChooseCategoryActivity.class);
        intent.putExtra("categoryId", categoryId);
        intent.putExtra("activeFeedType", activeFeedType);
        startActivityForResult(intent, AppConstants.REQUEST_CODE_CATEGORY);
        overridePendingTransition(R.anim.right_to_left, R.anim.nothing);
    }

    /**
     * Chooses the initial audience and message hint from source, which must be non-null here.
     * "group_post" fetches the user's groups and takes the first one. "feed_post" uses the
     * account's home suburb and nearby suburbs, and "leads_forum_post" targets all leads. Any
     * other source sets only the hint.
     */
    private void loadDefaultTo() {
        int hintRecourseId;
        AccountBasicsData account = Preferences.getUserAccount(getApplicationContext());
        if (source.equals("group_post")) {
            hintRecourseId = R.string.label_ask_your_group_members;
            postType = PostUtils.Option.MY_GROUPS;
            // Hides the form until the groups arrive; hideProgress in either callback shows it
            // again.
            showProgress();
            GroupsHandler.getInstance().getMyGroups(getApplicationContext(), new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    // Ignores the response if the activity is no longer active.
                    if (isActive()) {
                        if (data != null) {
                            GroupsData groupsData = (GroupsData) data;
                            GroupsData.GroupsItemsData groupsItemsData = groupsData.getData();
                            if (groupsItemsData != null) {
                                List<GroupsData.GroupData> groups = groupsItemsData.getItems();

                                if (groups != null && !groups.isEmpty()) {
                                    GroupsData.GroupData groupData = groups.get(0);
                                    if (groupData != null) {
                                        // Strata groups keep the category row visible and are
                                        // later submitted through createPost.
                                        isStrataGroup = groupData.getType().equals("strata");
                                        groupId = groupData.getId();
                                        setTo(groupData.getName());
                                        setCategoryVisibility();

                                    }
                                    // Runs once the group list is non-empty, even if its first
                                    // entry is null.
                                    loadNextData();
                                } else {

                                    source = "feed_post";
                                    activeFeedType = CommonUtil.getInstance().getActiveFeedType(source);
                                    groupId = null;
                                    homeFeedSelection = SideMenuItemsEnum.NEARBY_FEED.getText();
                                    // With no groups, the state is rewritten as a nearby feed post
                                    // and the method runs again. source is now "feed_post", so the
                                    // second call cannot fetch again. Its hint also replaces the
                                    // group hint set earlier.
                                    loadDefaultTo();

                                }
                            }
                        }
                        // Runs on every success with an active activity, so the form is shown
                        // again before focus and the keyboard are requested.
                        hideProgress();
                        requestFocus(subjectEditText);

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(subjectEditText, 0);
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    if (isActive()) {
                        hideProgress();
                        BasicErrorHandler.displayMessage(WritePostActivity.this, errorCode, message);
                    }
                }
            });

        } else {
            if (source.equals("feed_post")) {

                if (account != null) {
                    String[] ids = account.getNearbySuburbIds();
                    String nearbySuburbName = account.getSuburbName();
                    int suburbsIdSize = 0;
                    // Nearby ids are used only when there are more than one, so a single id counts
                    // as none. Length 1 gives size 0 and LOCAL_SUBURB; length 4 gives a list of 4
                    // and NEARBY_SUBURBS labelled with 4.
                    if (ids != null && ids.length > 1) {
                        suburbNearbyIdList = new ArrayList<String>(Arrays.asList(ids));
                        suburbsIdSize = suburbNearbyIdList.size();
                    }
                    setSuburb(nearbySuburbName, suburbsIdSize);
                }
                hintRecourseId = R.string.label_ask_your_neighbours;
            } else if (source.equals("leads_forum_post")) {
                hintRecourseId = R.string.label_share_ideas_give_lead_advice;
                postType = PostUtils.Option.LEADS_FORUM;
                // "0" makes createPost send the all-leads recipient.
                leadsForumId = "0";
                setTo(getString(R.string.label_all_leads));
            } else {
                // else no special case
                hintRecourseId = R.string.label_ask_your_neighbours;
            }


            requestFocus(subjectEditText);

            loadNextData();

        }
        // For the group branch this runs straight after the request starts, before any groups have
        // arrived.
        messageEditText.setHint(hintRecourseId);
    }

    /**
     * A count of 0 gives LOCAL_SUBURB and the bare name. Otherwise it gives NEARBY_SUBURBS and a
     * label formatted from name and count, using the plural resource above 1: ("A", 3) is
     * formatted with label_to_suburbs, ("A", 1) with label_to_suburb.
     */
    private void setSuburb(String suburbName, int suburbsIdSize) {
        if (suburbsIdSize == 0) {
            postType = PostUtils.Option.LOCAL_SUBURB;
        } else {
            postType = PostUtils.Option.NEARBY_SUBURBS;
            if (suburbsIdSize > 1) {
                suburbName = String.format(getString(R.string.label_to_suburbs), suburbName, suburbsIdSize);
            } else {
                suburbName = String.format(getString(R.string.label_to_suburb), suburbName,  suburbsIdSize);
            }
        }
        setTo(suburbName);
    }

    private void setTo(String suburbName) {

        ((TextView) findViewById(R.id.textView_to)).setText(suburbName);
    }

    /**
     * Despite the parameter name, this shows the category name.
     */
    private void setCategory(String suburbName) {
        ((TextView) findViewById(R.id.textView_category)).setText(suburbName);
    }

    /**
     * The category row is hidden only for non-strata groups, which createGroupPost submits without
     * a category.
     */
    private void setCategoryVisibility() {
        View linearLayoutCategory = findViewById(R.id.linearLayout_category);
        View viewLineCategory = findViewById(R.id.view_line_category);
        int visibility = View.VISIBLE;
        if (groupId != null && !isStrataGroup) {
            visibility = View.GONE;
        }
        linearLayoutCategory.setVisibility(visibility);
        viewLineCategory.setVisibility(visibility);

    }

    /**
     * Shows the category with the cached id if it is found, otherwise the first top category for
     * this feed type. The chosen id is written back to categoryId so that createPost sends it.
     * With nothing cached, or no match and no top categories, categoryId and the label stay
     * unchanged.
     */
    private void loadCategory() {
        CategoriesData categoriesData = Preferences.getCategories(getApplicationContext());
        if (categoriesData != null) {
            CategoryData categoryData = null;
            if (!ObjectUtil.isNullOrEmpty(categoryId)) {
                categoryData = categoriesData.findById(categoryId);
            }
            if (categoryData == null) {
                List<CategoryData> topCategories = categoriesData.getTopCategories(false, null, activeFeedType);
                if (topCategories != null && !topCategories.isEmpty()) {
                    categoryData = topCategories.get(0);
                }
            }
            if (categoryData != null) {
                categoryId = categoryData.get_id();
                setCategory(categoryData.getName());
            }
        }

    }

    /**
     * Submits to a non-strata group: subject, message, groupId and address if set, but no
     * category, coordinates or suburbs. An edit sends addedImages[n] and removedImages[n] through
     * editPost; a new post sends attachments[images][n] to the group endpoint.
     */
    private void createGroupPost() {
        showProgress();

        Map<String, Object> data = new HashMap<>();
        data.put("subject", subjectEditText.getText().toString());
        data.put("message", messageEditText.getText().toString());
        data.put("groupId", groupId);

        // if the location information is filled in, add to the data objects
        if (!ObjectUtil.isNullOrEmpty(address)) {
            data.put("address", address);

        }
        ApiCallback apiCallback;

        // Each list is numbered from 0 under its own key.
        if (postId != null) {
            int i = 0;
            for (String url : addedImageOriginalUrlList) {
                data.put("addedImages[" + i + "]", url);
                i++;
            }
            i = 0;
            for (String url : removedImageOriginalUrlList) {
                data.put("removedImages[" + i + "]", url);
                i++;
            }
            apiCallback = new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    if (isActive()) {
                        if (goBackData) {
                            // goBackData wins over goBack. Otherwise an edit opens the home screen
                            // without post data.
                            intentGoBack(data);
                        } else if (goBack) {
                            intentGoBack(null);
                        } else {
                            intentPost();
                        }
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    if (isActive()) {
                        // The form is restored only on failure; on success the activity finishes.
                        hideProgress();
                        BasicErrorHandler.displayMessage(WritePostActivity.this, errorCode, message);
                    }
                }
            };
            PostHandler.editPost(getApplicationContext(), postId, data, apiCallback);
        } else {
            // New posts have no removed images, so only uploads are sent, as attachments.
            int i = 0;
            for (String url : addedImageOriginalUrlList) {
                data.put("attachments[images][" + i + "]", url);
                i++;
            }
            apiCallback = new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    if (isActive()) {
                        if (goBackData) {
                            intentGoBack(data);
                        } else if (goBack) {
                            intentGoBack(null);
                        } else {

                            intentPost(data);
                        }
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    if (isActive()) {
                        hideProgress();
                        BasicErrorHandler.displayMessage(WritePostActivity.this, errorCode, message);
                    }
                }
            };
            GroupsHandler.getInstance().createGroupPost(getApplicationContext(), data, apiCallback);
        }
    }





    /**
     * Handles child results by request code. A camera result uses the Uri remembered in
     * predefinedPicUri and then clears it. A cancelled or failed capture deletes the temporary
     * file; other cancelled requests leave the state unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if ((requestCode == AppConstants.REQUEST_TAKE_PHOTO)) {
                intentCamera(predefinedPicUri);
                predefinedPicUri = null;
            } else if ((requestCode == AppConstants.REQUEST_PICK_IMAGE)) {
                intentImageGallery(data);

            } else if (requestCode == AppConstants.REQUEST_CODE_TO) {
                intentDataTo(data);
            } else if (requestCode == AppConstants.REQUEST_CODE_CATEGORY) {
                intentDataCategory(data);
            } else if (requestCode == AppConstants.REQUEST_CODE_LOCATION) {
                intentDataLocation(data);
            }
        } else {
            if (requestCode == AppConstants.REQUEST_TAKE_PHOTO) {
                if (predefinedPicUri != null) {
                    ImagePicker.getInstance().deleteTempFile(WritePostActivity.this, predefinedPicUri);
                    predefinedPicUri = null;
                }
            }
        }
    }

    private void intentCamera(Uri uri) {
        // Resolves the capture to a file path; uploadImage deals with a null or empty path.
        String path = ImageUtils.getRealPathFromURI(this, uri);
        uploadImage(path);
    }

    private void intentImageGallery(Intent data) {
        String path = ImageUtils.getRealPathFromURI(this, data.getData());
        uploadImage(path);

    }

    /**
     * Uploads at once and blocks the form behind the progress view until it finishes. A null or
     * empty path only shows a no-media message. On success the returned URL is recorded as added,
     * and a tile is appended that previews the local file.
     */
    private void uploadImage(final String path) {
        if(ObjectUtil.isNullOrEmpty(path)){
            String message = getString(R.string.no_media_found);
            DialogNotification.getInstance().show(this, message);
        }else {
            showProgress();
            UploadImageHandler.uploadImage(this, path, new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    if (isActive()) {
                        hideProgress();
                        String mediumImageUrl = ((UploadImageResponse) data).getData();
                        // This server URL is the key onImageRemove later uses to take the image
                        // back out of the added list.
                        addedImageOriginalUrlList.add(mediumImageUrl);
                        int imageSize = getImageSize();


                        ViewGroup viewGroupImage = (ViewGroup) findViewById(R.id.linearLayout_image_post);
                        addAttachmentView(viewGroupImage, path, mediumImageUrl, -1, imageSize, imageSize);
                        int childCount = viewGroupImage.getChildCount();
                        setVisibilityViewForAttachment(viewGroupImage, childCount);
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    if (isActive()) {
                        hideProgress();
                        DialogNotification.getInstance().show(WritePostActivity.this, message);
                    }
                }
            });
        }
    }

    private int getImageSize() {
        return getResources().getDimensionPixelOffset(R.dimen.image_upload_size);
    }

    /**
     * The image strip and its divider line follow the child count together; a count of 0 hides
     * both.
     */
    private void setVisibilityViewForAttachment(View viewGroupImage, int childCount) {
        int visibility = childCount > 0 ? View.VISIBLE : View.GONE;
        findViewById(R.id.view_line_image_post).setVisibility(visibility);
        viewGroupImage.setVisibility(visibility);
    }

    /**
     * Inflates one attachment tile. An iconId other than -1 means a document, whose icon is loaded
     * with Picasso. Otherwise the image comes from the local file when linkUri is set, or from the
     * remote URL. The tile number is the current child count plus 1, so with 2 tiles already
     * present the new one is labelled 3.
     */
    private void addAttachmentView(ViewGroup viewGroupImage, final String linkUri, final String imageOriginalUrl, int iconId, int imageWidth, int imageHeight) {
        View view = LayoutInflater.from(this).inflate(R.layout.attach_image_list_item, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.imagePic);
        int fileNameFormatLabel;
        if (iconId != -1) {
            Picasso.with(this).load(iconId).into(imageView);
            fileNameFormatLabel = R.string.label_file_name;
        } else {
            fileNameFormatLabel = R.string.label_image_name;
            ViewUtil mViewUtil = ViewUtil.getInstance();
            if (!ObjectUtil.isNullOrEmpty( linkUri)) {
                mViewUtil.loadImageCenterCrop(this, imageView, new File(linkUri),-1, imageWidth, imageHeight);

            } else {
                mViewUtil.loadImageCenterCrop(this, imageView, imageOriginalUrl, -1, imageWidth, imageHeight);
            }
        }
        int count = viewGroupImage.getChildCount() + 1;
        setFileName(view, fileNameFormatLabel, count);
        ImageView buttonClose = (ImageView) view.findViewById(R.id.buttonClose);
        ImageView.ScaleType scaleType;
        // With no path and no URL the tile is a document, so it gets no delete button.
        if (linkUri == null && imageOriginalUrl == null) {
            buttonClose.setVisibility(View.GONE);
            // document
            scaleType = ImageView.ScaleType.CENTER_INSIDE;
        } else {
            // image
            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the close button itself; deleteAttachment moves up to its parent to
                    // find the tile.
                    showDeleteAttachmentDialog(v, linkUri, imageOriginalUrl);
                }
            });
            scaleType = ImageView.ScaleType.CENTER_CROP;
        }
        imageView.setScaleType(scaleType);
        viewGroupImage.addView(view);
    }

    /**
     * Stores the label resource id as the tile's tag, so that updateFileName can reformat the tile
     * with the same kind of label.
     */
    private void setFileName(View view, int fileNameFormatLabel, int count) {


        String fileName = getString(fileNameFormatLabel);
        view.setTag(fileNameFormatLabel);
        TextView textView = (TextView) view.findViewById(R.id.textView_file_name);
        textView.setText(String.format(fileName, count));
    }

    private void showDeleteAttachmentDialog(final View view, final String linkUri, final String imageOriginalUrl) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.label_delete_attachment))
                .setMessage(getString(R.string.label_are_you_sure_delete_attachment))
                .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAttachment(view, linkUri, imageOriginalUrl);
                    }
                })
                .setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }

    /**
     * Removes the tile that holds the tapped close button, renumbers the tiles after it and
     * updates the image lists. If the button's parent is not a direct child of the strip, the
     * index is -1 and nothing changes.
     */
    private void deleteAttachment(View view, String linkUri, String imageOriginalUrl) {

        ViewGroup viewGroupImage = (ViewGroup) findViewById(R.id.linearLayout_image_post);
        view = (View) view.getParent();
        int childCount = viewGroupImage.getChildCount();
        int index = findViewIndex(viewGroupImage, view, childCount);
        if (index != -1) {
            viewGroupImage.removeViewAt(index);
            // childCount now matches the remaining children. Removing index 1 from 4 tiles
            // renumbers the tiles now at 1 and 2 as 2 and 3.
            childCount--;
            updateFileName(viewGroupImage, index, childCount);

            setVisibilityViewForAttachment(viewGroupImage, childCount);
            onImageRemove(linkUri, imageOriginalUrl);

        }
    }

    /**
     * Compares by identity and returns -1 when the view is not a child.
     */
    private int findViewIndex(ViewGroup viewGroupImage, View view, int childCount) {
        int index = -1;

        for (int i = 0; i < childCount; i++) {
            View findView = viewGroupImage.getChildAt(i);
            if (findView == view) {
                index = i;
                break;
            }
        }
        return index;
    }

    private void updateFileName(ViewGroup viewGroupImage, int index, int childCount) {

        // we need to update file name
        for (int i = index; i < childCount; i++) {
            View findView = viewGroupImage.getChildAt(i);
            // The tag holds the label resource id set in setFileName, stored as an Integer.
            int fileNameFormatLabel = (int) findView.getTag();
            setFileName(findView, fileNameFormatLabel, i + 1);
        }
    }


    /**
     * Shows the form again and re-checks the Post button, since showProgress had disabled it.
     */
    private void hideProgress() {
        findViewById(R.id.progressBar_loading).setVisibility(View.GONE);
        findViewById(R.id.scrollView_post).setVisibility(View.VISIBLE);
        findViewById(R.id.view_line_icon).setVisibility(View.VISIBLE);
        findViewById(R.id.linearLayout_icon).setVisibility(View.VISIBLE);
        toggleNextButtonEnabled();
    }

    /**
     * Disables Post while a request runs, so it cannot be submitted twice.
     */
    private void showProgress() {
        findViewById(R.id.progressBar_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.scrollView_post).setVisibility(View.GONE);
        findViewById(R.id.view_line_icon).setVisibility(View.GONE);
        findViewById(R.id.linearLayout_icon).setVisibility(View.GONE);
        if (menuItemNext != null) {
            menuItemNext.setEnabled(false);
        }
    }


    private void toggleNextButtonEnabled() {
        if (menuItemNext != null) {
            if (ObjectUtil.isNullOrEmpty(subjectEditText.getText().toString()) || ObjectUtil.isNullOrEmpty(messageEditText.getText().toString())) {

                menuItemNext.setEnabled(false);
            } else {
                menuItemNext.setEnabled(true);

            }
        }
    }

    /**
     * Tiles uploaded on this screen have a local path: their server URL is removed from the added
     * list, so it is never sent. Pre-existing images have only a URL and are recorded for removal.
     * Document tiles pass both as null and change nothing.
     */
    private void onImageRemove(String linkUri, String imageOriginalUrl) {
        if (!ObjectUtil.isNullOrEmpty(linkUri)) {
            // image uploaded in this session, keyed by its server url
            addedImageOriginalUrlList.remove(imageOriginalUrl);
        } else if (!ObjectUtil.isNullOrEmpty(imageOriginalUrl)) {
            removedImageOriginalUrlList.add(imageOriginalUrl);
        }
    }

    /**
     * Repeats the same submit routing as the Post menu item.
     */
    @Override
    protected void resumeLastOperation() {

        if (subjectEditText.getText() != null && messageEditText.getText() != null) {

            if (groupId != null && !isStrataGroup) {
                createGroupPost();
            } else {

                createPost();
            }

        }
    }

    /**
     * Builds the form fields for a regular or strata-group post and picks the endpoint. The text
     * is also saved back into subject and message.
     */
    private void createPost() {
        showProgress();
        subject = subjectEditText.getText().toString();
        message = messageEditText.getText().toString();

        Map<String, Object> data = new HashMap<>();
        data.put("subject", subject);
        data.put("message", message);
        data.put("category", categoryId);

        // if the location information is filled in, add to the data objects
        if (longitude != NON_EXISTING && latitude != NON_EXISTING) {
            data.put("latitude", latitude);
            data.put("longitude", longitude);
        }
        if (!ObjectUtil.isNullOrEmpty(address)) {
            data.put("address", address);
        }
        // The index is shared across suburb entries, so the home suburb takes index 0 and the
        // nearby ids follow. NEARBY_SUBURBS with 3 nearby ids sends [0] as the home id and [1] to
        // [3] as the nearby ids.
        int i = 0;
        if (postType == PostUtils.Option.LOCAL_SUBURB || postType == PostUtils.Option.NEARBY_SUBURBS) {
            AccountBasicsData account = Preferences.getUserAccount(getApplicationContext());
            data.put("recipients[suburbs][" + i + "]", account.getSuburbId());
            i++;
        }
        if (suburbNearbyIdList != null) {
            for (String id : suburbNearbyIdList) {
                data.put("recipients[suburbs][" + i + "]", id);
                i++;
            }
        }

        // Values other than "0" and "1" add no recipient, but still set the origin scope and post
        // type.
        if (leadsForumId != null) {
            if (leadsForumId.equals("0")) {
                data.put("recipients[leadsForum]", "all-leads");
            } else if (leadsForumId.equals("1")) {
                data.put("recipients[leadsForum]", "local-leads");
            }
            data.put("postOriginScope", "leads-forum");
            data.put("postType", "regular");

        }

        // Strata groups reach this point and send groupId along with the category.
        if (groupId != null) {
            data.put("groupId", groupId);
        }
        ApiCallback apiCallback;
        if (postId != null) {
            i = 0;
            for (String url : addedImageOriginalUrlList) {
                data.put("addedImages[" + i + "]", url);
                i++;
            }
            i = 0;
            for (String url : removedImageOriginalUrlList) {
                data.put("removedImages[" + i + "]", url);
                i++;
            }
            apiCallback = new ApiCallback() {
                @Override
                public void onSuccess(Data data) {

                    // Logged before the isActive check, so the event is sent even if the screen
                    // has already gone.
                    sendEvent(R.string.GA_CATEGORY_EDIT_POST, R.string.GA_ACTION_EDIT_POST_UPDATED);
                    if (isActive()) {
                        if (goBackData) {
                            intentGoBack(data);
                        } else if (goBack) {
                            intentGoBack(null);

                        } else {
                            intentPost();
                        }
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    if (isActive()) {
                        hideProgress();
                        BasicErrorHandler.displayMessage(WritePostActivity.this, errorCode, message);
                    }
                }
            };
            PostHandler.editPost(getApplicationContext(), postId, data, apiCallback);
        } else {
            // New posts send only the uploaded images, as attachments.
            i = 0;
            for (String url : addedImageOriginalUrlList) {
                data.put("attachments[images][" + i + "]", url);
                i++;
            }
            apiCallback = new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    sendEvent(R.string.GA_CATEGORY_CREATE_POST, R.string.GA_ACTION_NEW_POST_CREATED);
                    if (isActive()) {
                        if (goBackData) {
                            intentGoBack(data);
                        } else if (goBack) {
                            intentGoBack(null);
                        } else {
                            intentPost(data);
                        }
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    if (isActive()) {
                        hideProgress();
                        BasicErrorHandler.displayMessage(WritePostActivity.this, errorCode, message);
                    }
                }
            };
            // New posts with MY_GROUPS, which strata groups reach here, go to the group endpoint
            // with the full field set; all others use PostHandler.createPost.
            if (postType == PostUtils.Option.MY_GROUPS) {
                GroupsHandler.getInstance().createGroupPost(getApplicationContext(), data, apiCallback);
            } else {
                PostHandler.createPost(getApplicationContext(), data, apiCallback);

            }

        }
    }

    /**
     * Chooses the analytics action for opening the audience picker: group change when a group is
     * set, else leads forum change, else suburb change.
     */
    private void logEventSelectTo() {

        Intent intent = new Intent(this, ChooseSuburbsActivity.class);
        intent.putExtra("param_write_post_source", source);
        intent.putExtra("suburbNearbyIdsParam", suburbNearbyIdList);
        intent.putExtra("leadsForumIdParam", leadsForumId);
        intent.putExtra("param_select_group_id", groupId);
        intent.putExtra("param_select_option", postType.ordinal());
        int actId;
        if (!ObjectUtil.isNullOrEmpty(groupId)) {
            actId = R.string.GA_ACTION_CHANGE_GROUP;
        } else if (!ObjectUtil.isNullOrEmpty(leadsForumId)) {
            actId = R.string.GA_ACTION_CHANGE_LEADS_FORUM_AUDIENCE;
        } else {
            actId = R.string.GA_ACTION_CHANGE_SUBURB;
        }

        sendEvent(actId);
    }

    /**
     * After an edit, opens the home screen with the feed selection, the group id and a refresh
     * flag but no post data, then finishes.
     */
    private void intentPost() {
        Intent intent = new Intent(WritePostActivity.this, HomeActivity.class);
        intent.putExtra("paramSelectedItem", homeFeedSelection);
        intent.putExtra("param_item_id", groupId);
        intent.putExtra("FeedRefresh", true);
        startActivity(intent);
        finish();
    }

    /**
     * After a create, serialises the returned post with Gson so HomeActivity can show it. The
     * response must be a CreatePostData.
     */
    private void intentPost(Data data) {
        PostData postData = ((CreatePostData) data).getData();
        String string = new Gson().toJson(postData);
        Intent intent = new Intent(WritePostActivity.this, HomeActivity.class);
        intent.putExtra("postDataJsonParam", string);
        intent.putExtra("paramSelectedItem", homeFeedSelection);
        intent.putExtra("param_item_id", groupId);
        intent.putExtra("FeedRefresh", true);
        startActivity(intent);
        finish();
    }

    /**
     * Returns to the caller. With data, the post JSON and list position are included; the refresh
     * flag is always set.
     */
    private void intentGoBack(Data data) {
        Intent intent = new Intent();
        if (data != null) {
            PostData postData = ((CreatePostData) data).getData();
            String string = new Gson().toJson(postData);
            intent.putExtra("postDataJsonParam", string);
            intent.putExtra("param_position", position);

        }
        intent.putExtra("param_refresh_flag", true);
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Uses the create category while postId is null and the edit category otherwise.
     */
    private void sendEvent(int actionId) {

        int categoryId = postId == null ? R.string.GA_CATEGORY_CREATE_POST : R.string.GA_CATEGORY_EDIT_POST;
        sendEvent(categoryId, actionId);
    }

    private void sendEvent(int categoryId, int actionId) {
        // Each event carries the write-post screen name.
        GAManager.getInstance().sendEvent(WritePostActivity.this, categoryId, actionId, 0, getString(R.string.GA_SCREEN_WRITE_POST));
    }
}
