/*
 * Shows the details of one event. The event comes either from the launching intent or from a fetch
 * by slug or id, and then fills the header, address, time range, attendance controls, description,
 * photo strip and map. Setup runs in a fixed order: onCreate inflates the layout and binds views,
 * and loadData reads the extras and calls initUI only once the map fragment has delivered its map,
 * so all event-driven UI waits on that callback. The save and unsave controls post attendance
 * changes to the server; on success they update both the widgets and the in-memory event, which
 * onBackPressed hands back to the caller as JSON with its list position.
 */
package au.com.belverex.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.EventAttendeesData;
import au.com.belverex.api.data.EventData;
import au.com.belverex.api.data.EventItemData;
import au.com.belverex.api.data.ReportItem;
import au.com.belverex.api.data.ReportItemData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.EventHandler;
import au.com.belverex.api.handlers.PostMuteHandler;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.TagItem;
import au.com.belverex.ui.adapters.ImageData;
import au.com.belverex.ui.adapters.ImageListAdapter;
import au.com.belverex.ui.components.CustomFragmentTabHost;
import au.com.belverex.ui.components.TabsSpecification;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.CustomDate;
import au.com.belverex.utils.CustomDateInterval;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.HintView;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.TextUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.List;

/**
 * Registers itself as the tab host's listener, so switching tabs swaps which of the two content
 * layouts is visible.
 */
public class EventDetailsActivity extends GABaseFragmentActivity implements CustomFragmentTabHost.TabChangedListener {

    private TextView mMoreDetailsTextView;
    private LinearLayout mBasicInfoLayout;
    private LinearLayout mMoreDetailLayout;
    private TextView mCreatedByTextView;
    private TextView mViewMoreButton;
    private TextView mEventTimeTextView;
    private TextView mEventTimeOnTodayTextView;
    private TextView mAddressTextView;
    private CustomFragmentTabHost mTabHost;
    private RecyclerView mImageListScrollLayout;
    private TextView mSubtitleImageTextView;
    private ImageView mGroupImageView;
    private ImageView mMenuImageView;
    private View mMenuProgressBar;
    private ImageView mCoverImageView;
    private GoogleMap mMap;
    private RelativeLayout mMapLayout;
    private TextView mGoingButton;
    private TextView mNotGoingButton;
    private TextView mEventCategoryTextView;
    private TextView mJoinOthersTextView;
    /**
     * The event being shown, set from the extras or from a fetch response. Attendance changes
     * mutate it in place, and onBackPressed returns it to the caller.
     */
    private EventData mEventData;
    /**
     * Position from the caller, passed back unchanged in onBackPressed together with the event
     * JSON.
     */
    private int position;
    /**
     * Count of attendees going other than the current user, computed once in initUI. saveEvent and
     * unsaveEvent reuse it, so the "join others" text never counts the user themself.
     */
    private int mOthersCount;
    private ImageView mGoingTick;
    /**
     * When the extras set this, initUI saves the event on open if the user is not already a going
     * attendee, and the auto-saved hint follows.
     */
    private boolean autoSave;
    /**
     * Read once in initialise; only its timezone is used, for formatting dates, while initUI reads
     * the account again to get the user's id.
     */
    private AccountBasicsData accountBasicData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_details);
        initialise();
    }

    /**
     * Binds the views, wires the description toggle and the photo strip, and builds the tabs.
     * Event content is not loaded here: it is deferred until the map fragment's async callback
     * fires.
     */
    private void initialise() {
        accountBasicData = Preferences.getUserAccount(this);
        mSubtitleImageTextView = (TextView) findViewById(R.id.subtitle_image_textview);
        mMenuImageView = (ImageView) findViewById(R.id.imageView_menu);
        mMenuProgressBar = findViewById(R.id.progressBar_menu);
        mCoverImageView = (ImageView) findViewById(R.id.coverImageview);
        mBasicInfoLayout = (LinearLayout)findViewById(R.id.basic_info_layout);
        mMoreDetailLayout = (LinearLayout)findViewById(R.id.more_detail_layout);
        mAddressTextView = (TextView)findViewById(R.id.event_address_text);
        mCreatedByTextView = (TextView)findViewById(R.id.created_by_text);
        mEventCategoryTextView = (TextView)findViewById(R.id.event_category_text);
        mJoinOthersTextView = (TextView)findViewById(R.id.join_others);
        mEventTimeTextView = (TextView)findViewById(R.id.event_time_text);
        mEventTimeOnTodayTextView = (TextView)findViewById(R.id.event_time_on_today_text);
        mGoingButton = (TextView)findViewById(R.id.buttonGoing);
        mNotGoingButton = (TextView)findViewById(R.id.buttonNotGoing);
        mGoingTick = (ImageView)findViewById(R.id.imageViewGoingTick);
        mMoreDetailsTextView = (TextView)findViewById(R.id.more_detail_content);
        mViewMoreButton = (TextView)findViewById(R.id.more_detail_view_more);
        mViewMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles by comparing the button's current text with the two string resources;
                // text that matches neither leaves everything unchanged.
                if(mViewMoreButton.getText().equals(getResources().getString(R.string.event_details_more_view_more))){
                    mViewMoreButton.setText(getResources().getString(R.string.event_details_more_view_less));
                    mMoreDetailsTextView.setText(TextUtils.linkSpannable(mEventData.getDescription()));
                    // LinkMovementMethod is what makes the spans produced by linkSpannable respond
                    // to taps.
                    mMoreDetailsTextView.setMovementMethod(new LinkMovementMethod());
                }else
                if(mViewMoreButton.getText().equals(getResources().getString(R.string.event_details_more_view_less))){
                    mViewMoreButton.setText(getResources().getString(R.string.event_details_more_view_more));
                    // Collapses back to the first 250 characters plus "...", the same cut initUI
                    // applies when the description is longer than 250 characters.
                    mMoreDetailsTextView.setText(TextUtils.linkSpannable(mEventData.getDescription().substring(0, 250).concat("...")));

                }
            }
        });
        mImageListScrollLayout = (RecyclerView) findViewById(R.id.image_list_scroll_layout);
        // A horizontal layout manager turns the recycler into a sideways-scrolling photo strip.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mImageListScrollLayout.setLayoutManager(layoutManager);
        createTabs();
        // The listener is attached only after createTabs has built the tabs and selected the
        // basic-info tab.
        mTabHost.setTabChangedListener(this);
        mGroupImageView = (ImageView) findViewById(R.id.group_event_image);
        mMapLayout = (RelativeLayout) findViewById(R.id.map_layout);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);
        // loadData runs only from this callback, so no event data is read or shown until the map
        // is ready.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                loadData(googleMap);
            }
        });
    }

    private void loadData(GoogleMap map) {
        mMap = map;

        // A null map does not stop loading: the user sees a toast, the map area is hidden, and
        // loadLocation later returns without doing anything.
        if (mMap == null) {
            Toast.makeText(getApplicationContext(),
                    getApplicationContext().getResources().getString(R.string.google_maps_update_needed),
                    Toast.LENGTH_LONG).show();
            mMapLayout.setVisibility(View.INVISIBLE);
        }
        // The extras bundle is used without a null check. "param_data" holds a ready EventData,
        // while the slug and id keys are the fallback paths that trigger a fetch.
        Bundle extras = getIntent().getExtras();
        position = extras.getInt("param_position", 0);
        autoSave = extras.getBoolean("param_save_flag", false);
        mEventData = (EventData)extras.get("param_data");
        // With the event passed in, no network call is made; otherwise the spinner replaces the
        // root layout until a response arrives.
        if(mEventData != null) {
            initUI();
        }else {
            showProgress();
            String eventSlug = extras.getString("param_event_slug_key");
            String eventId = extras.getString("param_event_id");
            final String notificationId = extras.getString("param_notification_id");
            // The slug takes priority over the id. When neither key is present, no request is made
            // and the progress view stays shown.
            if(eventSlug != null){
                // Records the notification id ahead of the fetch; initUI calls
                // markNotificationAsRead once the event data has been filled in.
                setNotificationId(notificationId);
                EventHandler.getEvent(getApplicationContext(), eventSlug, new ApiCallback() {
                    @Override
                    public void onSuccess(Data data) {
                        // The isActive checks keep callbacks that arrive after the screen has gone
                        // from touching its views.
                        if (isActive()) {
                            mEventData = ((EventItemData) data).getData();
                            initUI();
                            hideProgress();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        // A failed slug lookup only removes the spinner, with no message shown.
                        if (isActive()) {
                            hideProgress();
                        }
                    }
                });
            }else if(eventId != null){
                setNotificationId(notificationId);
                EventHandler.getEventDetails(getApplicationContext(), eventId, new ApiCallback() {
                    @Override
                    public void onSuccess(Data data) {
                        if (isActive()) {
                            mEventData = ((EventItemData) data).getData();
                            initUI();
                            hideProgress();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        if (isActive()) {
                            hideProgress();
                            // For the id lookup, only a 400 error is reported to the user; other
                            // failures just reveal the unfilled layout.
                            if(errorCode == 400) {
                                BasicErrorHandler.displayMessage(EventDetailsActivity.this, errorCode, errorMessage);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Called from onCreateOptionsMenu, so it runs each time the options menu is created, rather
     * than in onCreate.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        // Show the Up button in the action bar.
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_green)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setupActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Routes the Up arrow through onBackPressed, so the caller receives the same result data
        // as with the hardware back key.
        if(id == android.R.id.home){
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills every event-driven view from mEventData and wires the attendance and menu click
     * handlers. It runs once per load, after either the extras or a successful fetch have supplied
     * the event.
     */
    private void initUI() {

        if(mEventData != null) {
            Picasso.with(this).
                    load(mEventData.getCoverPhoto())
                    .into(mCoverImageView);
            setTitle(mEventData.getName());
            mSubtitleImageTextView.setText(mEventData.getName());
            mMenuImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEventMenuBottomSheet();
                }
            });
            if (mEventData.getGeolocation() != null && !android.text.TextUtils.isEmpty(mEventData.getGeolocation().getAddress())) {
                mAddressTextView.setText(mEventData.getGeolocation().getAddress());
            } else {
                mAddressTextView.setText("No address given");
            }
            // accountId is null when no account is stored, and that null is what isGoing,
            // isAttendee and getOtherAttendeesGoing receive.
            AccountBasicsData accountBasicsData = Preferences.getUserAccount(this);
            String accountId = accountBasicsData == null ? null : accountBasicsData.getId();
            mEventCategoryTextView.setText(mEventData.getCategoryName());
            mCreatedByTextView.setText(mEventData.getCreatedBy());

            boolean isGoing = mEventData.isGoing(accountId);
            boolean isAttendee = mEventData.isAttendee(accountId);
            mOthersCount = mEventData.getOtherAttendeesGoing(accountId);
            setOthersGoingText(isGoing, mOthersCount);
            String timezone = accountBasicData == null ? null : accountBasicData.getTimezone();
            // startDate and endDate are date-only strings used just to test whether both ends fall
            // on the same day; start and end are the strings actually displayed.
            String startDate = mEventData.getStartDateTime() != null ? new CustomDate(mEventData.getStartDateTime().getDate(), timezone, getApplicationContext()).formatToEventDate() : "";
            String endDate = mEventData.getEndDateTime() != null ? new CustomDate(mEventData.getEndDateTime().getDate(), timezone, getApplicationContext()).formatToEventDate() : "";
            String start = mEventData.getStartDateTime() != null ? new CustomDate(mEventData.getStartDateTime().getDate(), timezone, EventDetailsActivity.this).formatToEventDetailsDate(mEventData.getStartDateTime().getDate()) : "";
            String end = mEventData.getEndDateTime() != null ? new CustomDate(mEventData.getEndDateTime().getDate(), timezone, EventDetailsActivity.this).formatToEventDetailsDate(mEventData.getEndDateTime().getDate()) : "";
            // Same-day events only show the end time
            if(startDate.equals(endDate)){
                end = mEventData.getEndDateTime() != null ? new CustomDate(mEventData.getEndDateTime().getDate(), timezone, EventDetailsActivity.this).formatToEventDetailsTime(mEventData.getEndDateTime().getDate()) : "";
            }

            mEventTimeTextView.setText(start + " - " + end + ".");

            // The "today" badge needs both times; if either is missing, it stays invisible.
            boolean isToday = false;
            if(mEventData.getStartDateTime() != null && mEventData.getEndDateTime() != null) {
                CustomDateInterval interval = new CustomDateInterval(mEventData.getStartDateTime().getDate(), mEventData.getEndDateTime().getDate());
                isToday = interval.isToday();
            }
            mEventTimeOnTodayTextView.setVisibility(isToday ? TextView.VISIBLE : TextView.INVISIBLE);
            if(mEventData.getGeolocation() != null && mEventData.getGeolocation().getCoordinates().size() == 2) {
                // Coordinates are stored as [longitude, latitude]
                LatLng latLng = new LatLng(Double.parseDouble(mEventData.getGeolocation().getCoordinates().get(1)), Double.parseDouble(mEventData.getGeolocation().getCoordinates().get(0)));
                loadLocation(latLng, mEventData.getName());
            }

            // The saved look requires both attendee and going; any other combination shows the
            // unsaved look and removes the not-going button.
            if (isAttendee && isGoing) {
                mGoingTick.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.ic_bigtick));
                mGoingButton.setTextColor(getApplicationContext().getResources().getColor(R.color.menu_text_from));
                mGoingButton.setText(getApplicationContext().getResources().getText(R.string.saved_event));
                mNotGoingButton.setVisibility(View.VISIBLE);
            } else {
                mGoingTick.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.ic_events));
                mGoingButton.setTextColor(getApplicationContext().getResources().getColor(R.color.main_green));
                mGoingButton.setText(getApplicationContext().getResources().getText(R.string.save_event));
                mNotGoingButton.setVisibility(View.GONE);
            }

            // The anonymous listeners need a final copy of the id. Each one re-checks isGoing at
            // click time, so they follow the state that saveEvent and unsaveEvent update.
            final String finalAccountId = accountId;
            mGoingButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!mEventData.isGoing(finalAccountId)) {
                        saveEvent(false);
                    }
                }
            });

            // Tapping the tick icon does the same thing as tapping the going button.
            mGoingTick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mEventData.isGoing(finalAccountId)) {
                        saveEvent(false);
                    }
                }
            });

            mNotGoingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mEventData.isGoing(finalAccountId)){
                        unsaveEvent();
                    }
                }
            });

            // With no description, only the description text is left unset.
            if(mEventData.getDescription() != null && mEventData.getDescription().length() > 250){
                // For example, a 300-character description shows its first 250 characters plus
                // "..." and reveals the view-more toggle; 250 or fewer are shown in full.
                mViewMoreButton.setVisibility(View.VISIBLE);
                mMoreDetailsTextView.setText(TextUtils.linkSpannable(mEventData.getDescription().substring(0, 250).concat("...")));
            } else if(mEventData.getDescription() != null) {
                mMoreDetailsTextView.setText(TextUtils.linkSpannable(mEventData.getDescription()));
            }
            mGroupImageView.setVisibility(mEventData.getTypeEnum() == EventData.EventType.GROUP_EVENT ? View.VISIBLE : View.GONE);
            // Passing true marks this as an automatic save, so saveEvent shows the auto-saved hint
            // after success.
            if(autoSave && (!isGoing || !isAttendee)){
                saveEvent(true);
            }
            showImages();

            markNotificationAsRead();
        }

    }

    /**
     * Shows the hint only while its preference flag is still set. Tapping "got it" logs an
     * analytics event, hides the frame and clears the flag, so the hint does not appear again.
     */
    private void showHint() {
        if(Preferences.showHintAutoSavedEvent(this)){
            Spanned hintText = Html.fromHtml(getString(R.string.label_we_have_saved_this_event));
            final View mainHintFrameLayout = findViewById(R.id.frameLayout_main_hint);
            new HintView().initialise(mainHintFrameLayout, mGoingTick, hintText, R.string.label_got_it, true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendEvent(R.string.GA_ACTION_GOT_IT_TAPPED);
                    mainHintFrameLayout.setVisibility(View.GONE);
                    Preferences.setHintAutoSavedEvent(EventDetailsActivity.this, false);
                }
            });
            mainHintFrameLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For example, 3 others picks the join_others plural with 3 filled in. With 0 others, the text
     * is hidden if the user is going, or otherwise prompts them to save the event.
     */
    private void setOthersGoingText(boolean isGoing, int othersCount) {

        if(othersCount == 0){
            if(isGoing){
                mJoinOthersTextView.setVisibility(View.GONE);
            }else {
                mJoinOthersTextView.setVisibility(View.VISIBLE);
                mJoinOthersTextView.setText(getApplicationContext().getResources().getString(R.string.save_this_event));
            }
        }else {
            mJoinOthersTextView.setVisibility(View.VISIBLE);
            mJoinOthersTextView.setText(getApplicationContext().getResources().getQuantityString(R.plurals.join_others, othersCount, othersCount));
        }
    }

    /**
     * Builds the two tabs on the platform tab ids, removes the divider drawable, and starts on the
     * basic-info tab.
     */
    private void createTabs() {
        mTabHost = (CustomFragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        mTabHost.getTabWidget().setDividerDrawable(null);
        mTabHost.createTabs(Arrays.asList(
                TabsSpecification.BASIC_INFO,
                TabsSpecification.MORE_DETAIL
        ));

        mTabHost.selectTab(TabsSpecification.BASIC_INFO);
    }

    @Override
    public void tabSelected(TabsSpecification tabSpec) {
        // Exactly one of the two layouts is visible after a known tab is selected; any other value
        // changes nothing.
        switch (tabSpec) {
            case BASIC_INFO:
                mBasicInfoLayout.setVisibility(View.VISIBLE);
                mMoreDetailLayout.setVisibility(View.GONE);
                break;
            case MORE_DETAIL:
                mMoreDetailLayout.setVisibility(View.VISIBLE);
                mBasicInfoLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Returns early when there is no map. Otherwise it animates a zoomed, tilted camera facing
     * east to the event and drops a titled marker there.
     */
    private void loadLocation(LatLng latLng, String name) {
        if (mMap == null) return;
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)      // Sets the center of the map to the event location
                .zoom(17)                   // Sets the zoom
                .bearing(90)                // Sets the orientation of the camera to east
                .tilt(40)                   // Sets the tilt of the camera to 40 degrees
                .build();                   // Creates a CameraPosition from the builder
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        mMap.addMarker(new MarkerOptions().title(name)
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_launcher)));
    }

    private void showImages() {
        // When the conversion yields null, the photo strip and its title are both hidden.
        List<ImageData> listData = ObjectUtil.convertToList(mEventData.getPhotos());

        if(listData != null) {
            findViewById(R.id.image_list_title).setVisibility(View.VISIBLE);
            final Resources res = getResources();
            int itemWidth = res.getDimensionPixelOffset(R.dimen.image_gallery_event_width);
            int itemHeight = res.getDimensionPixelOffset(R.dimen.image_gallery_event_height);
            int itemPadding = res.getDimensionPixelOffset(R.dimen.padding_default);
            // Item size and padding come from dimension resources, so the strip is sized per
            // device density.
            ImageListAdapter adapter = new ImageListAdapter(this, listData, itemWidth, itemHeight, itemPadding, 0, 0, false);
            mImageListScrollLayout.setAdapter(adapter);
            mImageListScrollLayout.setVisibility(View.VISIBLE);
        }else {
            mImageListScrollLayout.setVisibility(View.GONE);
            findViewById(R.id.image_list_title).setVisibility(View.GONE);
        }
    }

    /**
     * Posts a GOING attendance. On success it shows the saved look, records GOING for the user on
     * the local event, and refreshes the others text with the unchanged mOthersCount. Failures are
     * passed to BasicErrorHandler.
     */
    private void saveEvent(final boolean auto) {
        EventHandler.attendEvent(getApplicationContext(), this.mEventData.getId(), EventAttendeesData.AttendStatus.GOING.getKey(), new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if (isActive()) {

                    mGoingTick.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.ic_bigtick));
                    mNotGoingButton.setVisibility(View.VISIBLE);

                    mGoingButton.setText(getApplicationContext().getResources().getText(R.string.saved_event));
                    mGoingButton.setTextColor(getApplicationContext().getResources().getColor(R.color.menu_text_from));
                    mEventData.updateAttendeeStatus(Preferences.getUserAccount(getApplicationContext()).getId(), EventAttendeesData.AttendStatus.GOING);
                    setOthersGoingText(true, mOthersCount);
                    // For an automatic save, the hint is posted 500 ms later on the tick view,
                    // which the hint is anchored to.
                    if(auto) {
                        mGoingTick.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showHint();
                            }
                        }, 500);
                    }

                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                if (isActive()) {
                    BasicErrorHandler.displayMessage(EventDetailsActivity.this, errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Posts CANCEL_ATTENDANCE and, on success, mirrors saveEvent in reverse. It also hides the
     * auto-saved hint frame in case it is still open.
     */
    private void unsaveEvent() {
        EventHandler.attendEvent(getApplicationContext(), this.mEventData.getId(), EventAttendeesData.AttendStatus.CANCEL_ATTENDANCE.getKey(), new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if (isActive()) {

                    mGoingTick.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.ic_events));
                    mNotGoingButton.setVisibility(View.GONE);

                    mGoingButton.setText(getApplicationContext().getResources().getText(R.string.save_event));
                    mGoingButton.setTextColor(getApplicationContext().getResources().getColor(R.color.main_green));
                    mEventData.updateAttendeeStatus(Preferences.getUserAccount(getApplicationContext()).getId(), EventAttendeesData.AttendStatus.CANCEL_ATTENDANCE);
                    setOthersGoingText(false, mOthersCount);
                    findViewById(R.id.frameLayout_main_hint).setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                if (isActive()) {
                    BasicErrorHandler.displayMessage(EventDetailsActivity.this, errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * The spinner and the root layout are shown in turn, so the user never sees the unfilled
     * screen while a fetch is running.
     */
    private void hideProgress() {
        this.findViewById(R.id.progressBar).setVisibility(View.GONE);
        this.findViewById(R.id.rootLayout).setVisibility(View.VISIBLE);
    }

    private void showProgress() {
        this.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        this.findViewById(R.id.rootLayout).setVisibility(View.GONE);
    }

    /**
     * The menu icon and its small spinner swap places while the menu flags are being fetched.
     */
    private void hideMenuProgress() {
        mMenuImageView.setVisibility(View.VISIBLE);
        mMenuProgressBar.setVisibility(View.GONE);
    }

    private void showMenuProgress() {
        mMenuProgressBar.setVisibility(View.VISIBLE);
        mMenuImageView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // When this screen is the task root, there is no caller to return a result to, so it opens
        // the home activity instead.
        if (isTaskRoot()) {
            ActivityUtil.getInstance().startHomeActivity(this);
        }else {

            // Publishes the event through a static field on FeedFragment, in addition to returning
            // it in the result intent.
            FeedFragment.currentEventData = mEventData;
            Intent data = new Intent();
            // Return the updated event data to the caller
            data.putExtra("param_data", new Gson().toJson(mEventData));
            data.putExtra("param_position", position);

            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Fetches the event's mute/report flags before opening the menu; the bottom sheet opens only
     * when that request succeeds.
     */
    private void showEventMenuBottomSheet() {
        showMenuProgress();
        PostMuteHandler.checkFlags(this, mEventData.getId(), "event", new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if (isActive()) {
                    ReportItem reportItem = ((ReportItemData) data).getData();
                    intentEventMenuBottomSheet(reportItem);
                    hideMenuProgress();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                if (isActive()) {
                    hideMenuProgress();
                    BasicErrorHandler.displayMessage(EventDetailsActivity.this, errorCode, errorMessage);
                }
            }
        });
    }

    private void intentEventMenuBottomSheet(ReportItem reportItem) {
        // The sheet is shown with the same tag as the post menu bottom sheet, with "event" as its
        // content type.
        EventMenuBottomSheet.newInstance(reportItem, mEventData.getId(), "event").show(getSupportFragmentManager(), TagItem.PostMenuBottomSheet.getValue());
    }

    /**
     * Sends an analytics event under the event-details category, with this screen's name and a
     * value of 0.
     */
    private void sendEvent(int action) {
        String screeName = getString(R.string.GA_SCREEN_EVENT_DETAIL);
        GAManager.getInstance().sendEvent(EventDetailsActivity.this, R.string.GA_CATEGORY_EVENT_DETAILS, action,0, screeName);
    }

}
