/*
 * Android screen for editing a neighbour search filter made of suburbs, a location range,
 * interests, a suburb-leads-only switch, a name-or-address text search and a sort order. onCreate
 * finds the views and wires their listeners. It then fills the filter fields and views from the
 * launching intent, using the same on…Intent handlers that later process answers from the suburb,
 * location range and interest picker screens. The fields hold the working filter and the views
 * mirror them, while setSortByViewVisibility keeps the offered sort orders in line with the
 * current interests and range. "View results" packs the fields into a result intent, reset
 * restores the defaults, and most taps are logged as analytics events through sendEvent.
 */
package au.com.belverex.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.type.LocationRange;
import au.com.belverex.type.NeighbourSortBy;
import au.com.belverex.utils.CompatUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;

import java.util.ArrayList;

/**
 * Screen for editing the neighbour search filters. It starts from the values in the launching
 * intent and returns the edited set to the caller with result code AppConstants.RESULT_CODE_SEARCH
 * when results are requested. Backing out returns no data.
 */
public class NeighboursFilterActivity extends GABaseActivity
{
    // Views
    private                     TextView                    suburbTextView;
    /**
     * Summary labels for the location range and interests. Their text is rewritten by
     * onLocationRangeIntent, onInterestIntent and resetFilter whenever the matching field changes.
     */
    private                     TextView                    locationRangeTextView;
    private                     TextView                    interestsTextView;
    /**
     * The checked state of this switch is the only store of the suburb-leads-only value, because
     * no field holds it; intentSearch reads it straight from the switch.
     */
    private                     SwitchCompat                suburbLeadsOnlySwitch;

    /**
     * Two-segment toggle between name search and address search. setSearchByView swaps the
     * backgrounds and text colours of these two views so the selected segment looks filled.
     */
    private                     TextView                    neighboursNameTextView;
    private                     TextView                    streetNameTextView;
    /**
     * Only the hint of this layout changes, and it tells the user which of the two fields the
     * typed text is matched against.
     */
    private                     TextInputLayout             searchTextInputLayout;
    private                     TextInputEditText           searchEditText;

    /**
     * Sort order rows. In initialise each row is bound to one NeighbourSortBy value, and
     * setSortByViewVisibility shows or hides each row.
     */
    private                     View                        newestSortByLinearLayout;
    private                     View                        firstNameSortByLinearLayout;
    private                     View                        lastNameSortByLinearLayout;
    private                     View                        closestNeighboursSortByLinearLayout;
    private                     View                        matchingInterestsSortByLinearLayout;

    /**
     * Tick icons for the rows above. For each of the five orders handled, setSortBy gives exactly
     * one of these icons the green tick and clears the other four.
     */
    private                     ImageView                   newestSortByImageView;
    private                     ImageView                   firstNameSortByImageView;
    private                     ImageView                   lastNameSortByImageView;
    private                     ImageView                   closestNeighboursSortByImageView;
    private                     ImageView                   matchingInterestsSortByImageView;

    // Data
    private                     ArrayList<String>           suburbIdList                    = null;
    /**
     * Selected interest ids, or null when none are selected; suburbIdList follows the same
     * convention. A non-empty interest list hides every sort order except matching interests.
     */
    private                     ArrayList<String>           interestIdList                  = null;
    private                     String                      suburbName                      = null;
    /**
     * Holds the int value of a LocationRange rather than the enum itself. When it equals
     * LocationRange.Any's value, the first name and last name sort orders are offered.
     */
    private                     int                         locationRangeValue;
    /**
     * Display label for the range, shown in locationRangeTextView and returned to the caller as
     * param_location_name.
     */
    private                     String                      locationName                    = null;
    private                     String                      interestName                    = null;
    /**
     * Holds "name" or "address" as set by setSearchByView. It is returned to the caller only when
     * the search box holds text.
     */
    private                     String                      searchBy                        = null;
    /**
     * The current sort order. It is written only inside setSortBy, so the tick icons always match
     * it.
     */
    private                     NeighbourSortBy             sortBy;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initialise runs, because initialise looks up every
        // view by id.
        setContentView(R.layout.activity_neighbours_filter);

        // Initialise widgets
        initialise();
        initialiseActionBar();
        // Runs last because its handlers write into the views found above and call setSortBy,
        // which needs the tick icons.
        intentActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // All three child screens are started with request code AppConstants.REQUEST_CODE_EDIT, so
        // the result code is the only thing telling them apart: AppConstants.RESULT_CODE_SUBURB for
        // suburb, AppConstants.RESULT_CODE_LOCATION_RANGE for location range and
        // AppConstants.RESULT_CODE_INTEREST for interests.
        if(requestCode == AppConstants.REQUEST_CODE_EDIT)
        {
            // Any other result code falls through all three branches and leaves the filter
            // unchanged.
            if(resultCode == AppConstants.RESULT_CODE_SUBURB)
            {
                // The suburb choice does not affect which sort orders are allowed, so the sort
                // rows are not recomputed on this path.
                onSuburbIntent(data);
            }
            else if(resultCode == AppConstants.RESULT_CODE_LOCATION_RANGE)
            {
                onLocationRangeIntent(data);
                // A new range can rule out first name, last name or matching interests. The rows
                // are therefore re-evaluated, and the selected order may be switched to newest.
                setSortByViewVisibility();
            }
            else if(resultCode == AppConstants.RESULT_CODE_INTEREST)
            {
                // Selecting interests forces the matching-interests order. Clearing them falls
                // back to the range-based rules in setSortByViewVisibility.
                onInterestIntent(data);
                setSortByViewVisibility();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Logged before super.onBackPressed finishes the activity. The action bar's back arrow
        // also routes here, so both back paths send the same event.
        sendEvent(R.string.GA_ACTION_CANCEL_TAPPED, null);
        super.onBackPressed();
    }

    // <editor-fold desc="Initialise">
    private void initialise()
    {
        // Initialise widgets
        suburbTextView                      = findViewById(R.id.textView_suburb);
        locationRangeTextView               = findViewById(R.id.textView_location_range);
        interestsTextView                   = findViewById(R.id.textView_interests);
        suburbLeadsOnlySwitch               = findViewById(R.id.switch_suburb_leads_only);
        
        neighboursNameTextView              = findViewById(R.id.textView_neighbours_name);
        streetNameTextView                  = findViewById(R.id.textView_street_name);
        searchTextInputLayout               = findViewById(R.id.textInputLayout_search);
        searchEditText                      = findViewById(R.id.editText_search);

        newestSortByLinearLayout            = findViewById(R.id.linearLayout_sort_by_newest);
        firstNameSortByLinearLayout         = findViewById(R.id.linearLayout_sort_by_first_name);
        lastNameSortByLinearLayout          = findViewById(R.id.linearLayout_sort_by_last_name);
        closestNeighboursSortByLinearLayout = findViewById(R.id.linearLayout_sort_by_closest_neighbours);
        matchingInterestsSortByLinearLayout = findViewById(R.id.linearLayout_sort_by_matching_interests);

        newestSortByImageView               = findViewById(R.id.imageView_newest);            
        firstNameSortByImageView            = findViewById(R.id.imageView_first_name);        
        lastNameSortByImageView             = findViewById(R.id.imageView_last_name);         
        closestNeighboursSortByImageView    = findViewById(R.id.imageView_closest_neighbours);
        matchingInterestsSortByImageView    = findViewById(R.id.imageView_closest_matching_interests);            

        View suburbLinearLayout             = findViewById(R.id.linearLayout_suburb);
        View locationRangeLinearLayout      = findViewById(R.id.linearLayout_location_range);
        View interestsLinearLayout          = findViewById(R.id.linearLayout_interests);
        // The results button and the three row containers are needed only to attach listeners, so
        // they stay locals rather than fields.
        View viewResultsTextView            = findViewById(R.id.textView_view_results);
        
        ImageView searchClearImageView      = findViewById(R.id.imageView_search_clear);


        // Initialise listeners
        suburbLinearLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                intentSuburb();
            }
        });

        locationRangeLinearLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                intentLocationRange();
            }
        });

        interestsLinearLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                intentInterests();
            }
        });


        viewResultsTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                intentSearch();
            }
        });


        // "name" and "address" become the searchBy value sent back as param_search_by.
        // setSearchByView styles any value other than "name" as address search.
        initialiseViewClick(neighboursNameTextView, "name");
        initialiseViewClick(streetNameTextView, "address");
        // Ties the clear button's visibility to the search field's focus.
        initialiseListener(searchEditText, searchClearImageView);

        initialiseViewClick(newestSortByLinearLayout, NeighbourSortBy.Newest);
        initialiseViewClick(firstNameSortByLinearLayout, NeighbourSortBy.FirstName);
        initialiseViewClick(lastNameSortByLinearLayout, NeighbourSortBy.LastName);
        initialiseViewClick(closestNeighboursSortByLinearLayout, NeighbourSortBy.ClosestNeighbour);
        initialiseViewClick(matchingInterestsSortByLinearLayout, NeighbourSortBy.MatchingInterests);

        // Only the tap is logged here. The checked state is read from the switch when results are
        // requested.
        suburbLeadsOnlySwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendEvent(R.string.GA_ACTION_SUBURB_LEADS_ONLY_TAPPED, null);
            }
        });
    }

    /**
     * Shows the clear button only while the field has focus. Tapping the button empties the field
     * but does not change the search type.
     */
    private void initialiseListener(EditText editText, final View clearImageView)
    {
        // Copied into a final local so the anonymous listeners can capture it.
        final EditText fieldEditText = editText;

        fieldEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                // INVISIBLE keeps the button's space in the layout, unlike GONE, so the field does
                // not change width as focus moves.
                int visibility = hasFocus ? View.VISIBLE : View.INVISIBLE;
                clearImageView.setVisibility(visibility);
            }
        });

        clearImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                fieldEditText.setText(null);
            }
        });
    }

    /**
     * Overload for the name/address toggle. A tap on the view calls setSearchByView with the
     * captured type.
     */
    private void initialiseViewClick(View view, String searchType)
    {
        final String fieldSearchType    = searchType;

        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NeighboursFilterActivity.this.setSearchByView(fieldSearchType);
            }
        });
    }

    /**
     * Overload for the sort rows. A tap calls setSortBy with the captured order, and that order
     * replaces the current one.
     */
    private void initialiseViewClick(View view, NeighbourSortBy sortBy)
    {
        final NeighbourSortBy fieldSortBy    = sortBy;

        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NeighboursFilterActivity.this.setSortBy(fieldSortBy);
            }
        });
    }

    /**
     * Records the order and moves the tick to its row. setSortByViewVisibility, onSortByIntent and
     * resetFilter also call this, so the sort-order event is sent on those paths as well as on
     * taps.
     */
    private void setSortBy(NeighbourSortBy sortBy)
    {
        // The same getKey value is later returned to the caller as param_sort_by_key.
        sendEvent(R.string.GA_ACTION_SORT_ORDER_TAPPED, sortBy.getKey());
        this.sortBy = sortBy;
        // Each case sets the tick on its own row and clears the other four, so at most one row
        // shows a tick at a time.
        switch(sortBy)
        {
            case Newest:
            {
                newestSortByImageView           .setImageResource(R.drawable.selector_icon_tick_green);
                firstNameSortByImageView        .setImageDrawable(null);
                lastNameSortByImageView         .setImageDrawable(null);
                closestNeighboursSortByImageView.setImageDrawable(null);
                matchingInterestsSortByImageView.setImageDrawable(null);
                break;
            }
            case FirstName:
            {
                newestSortByImageView           .setImageDrawable(null);
                firstNameSortByImageView        .setImageResource(R.drawable.selector_icon_tick_green);
                lastNameSortByImageView         .setImageDrawable(null);
                closestNeighboursSortByImageView.setImageDrawable(null);
                matchingInterestsSortByImageView.setImageDrawable(null);
                break;
            }
            case LastName:
            {
                newestSortByImageView           .setImageDrawable(null);
                firstNameSortByImageView        .setImageDrawable(null);
                lastNameSortByImageView         .setImageResource(R.drawable.selector_icon_tick_green);
                closestNeighboursSortByImageView.setImageDrawable(null);
                matchingInterestsSortByImageView.setImageDrawable(null);
                break;
            }
            case ClosestNeighbour:
            {
                newestSortByImageView           .setImageDrawable(null);
                firstNameSortByImageView        .setImageDrawable(null);
                lastNameSortByImageView         .setImageDrawable(null);
                closestNeighboursSortByImageView.setImageResource(R.drawable.selector_icon_tick_green);
                matchingInterestsSortByImageView.setImageDrawable(null);
                break;
            }
            case MatchingInterests:
            {
                newestSortByImageView           .setImageDrawable(null);
                firstNameSortByImageView        .setImageDrawable(null);
                lastNameSortByImageView         .setImageDrawable(null);
                closestNeighboursSortByImageView.setImageDrawable(null);
                matchingInterestsSortByImageView.setImageResource(R.drawable.selector_icon_tick_green);
                break;
            }
        }
    }

    /**
     * Decides which sort rows are shown from interestIdList and locationRangeValue, and moves the
     * selection to an allowed order when the current one would be hidden. Example: with no
     * interests, range Any and MatchingInterests selected, the selection becomes Newest and the
     * newest, closest, first name and last name rows are shown.
     */
    private void setSortByViewVisibility()
    {
        // Only 'matching interests' is offered when an interest has been selected
        // Otherwise 'first name' and 'last name' are offered only for the 'Any' location range
        int newestSortByVisibility, firstNameSortByVisibility, lastNameSortByVisibility, matchingInterestsSortByVisibility;
        // Interests take priority over the range: any non-empty interest list leaves only matching
        // interests visible, whatever the range.
        if(interestIdList != null && !interestIdList.isEmpty())
        {
            // The guard calls setSortBy only when the order actually changes, so no sort-order
            // event is sent when matching interests is already selected.
            if(sortBy != NeighbourSortBy.MatchingInterests)
            {
                setSortBy(NeighbourSortBy.MatchingInterests);
            }

            // The newest visibility also drives the closest-neighbours row at the end of the
            // method, so both rows are hidden here.
            newestSortByVisibility          = View.GONE;
            firstNameSortByVisibility       = View.GONE;
            lastNameSortByVisibility        = View.GONE;
            matchingInterestsSortByVisibility   = View.VISIBLE;
        }
        else
        {
            newestSortByVisibility          = View.VISIBLE;

            // Compared as an int because the field stores the range's value, not the enum.
            if(locationRangeValue == LocationRange.Any.getValue())
            {
                if (sortBy == NeighbourSortBy.MatchingInterests)
                {
                    setSortBy(NeighbourSortBy.Newest);
                }

                // If the range is 'Any', allow the user to order by either 'first name' or 'last name'
                firstNameSortByVisibility   = View.VISIBLE;
                lastNameSortByVisibility    = View.VISIBLE;
                matchingInterestsSortByVisibility   = View.GONE;
            }
            else
            {
                // With a specific range, only newest and closest remain valid. Example: FirstName
                // selected and a non-Any range gives Newest.
                if (sortBy == NeighbourSortBy.FirstName || sortBy == NeighbourSortBy.LastName || sortBy == NeighbourSortBy.MatchingInterests)
                {
                    setSortBy(NeighbourSortBy.Newest);
                }

                // If a specific range is selected, hide ordering by 'first name', 'last name' and 'matching interests'
                firstNameSortByVisibility   = View.GONE;
                lastNameSortByVisibility    = View.GONE;
                matchingInterestsSortByVisibility   = View.GONE;
            }

            firstNameSortByLinearLayout     .setVisibility(View.VISIBLE);
            lastNameSortByLinearLayout.setVisibility(View.VISIBLE);
        }

        newestSortByLinearLayout            .setVisibility(newestSortByVisibility);
        firstNameSortByLinearLayout         .setVisibility(firstNameSortByVisibility);
        lastNameSortByLinearLayout          .setVisibility(lastNameSortByVisibility);
        // The closest-neighbours row reuses the newest row's visibility, so the two rows are
        // always shown or hidden together.
        closestNeighboursSortByLinearLayout .setVisibility(newestSortByVisibility);
        matchingInterestsSortByLinearLayout .setVisibility(matchingInterestsSortByVisibility);
    }
    // </editor-fold>

    // <editor-fold desc="Activity Intent Logic">
    private void intentActivity()
    {
        Intent intent;

        // Initialise filter values with values passed in by the intent
        intent  = getIntent();
        // Each handler falls back to its own default when the intent carries no extras, so a bare
        // intent opens with the default filter.
        onSuburbIntent(intent);
        onLocationRangeIntent(intent);
        onInterestIntent(intent);
        onSuburbLeadOnly(intent);
        onSearchByIntent(intent);
        onSortByIntent(intent);

        // Must run after the interests, range and sort order are loaded, because it may override
        // the incoming sort order; for example, an incoming LastName order with interests present
        // becomes MatchingInterests.
        setSortByViewVisibility();
    }

    /**
     * The left button routes to onBackPressed so the cancel event is logged, and the right button
     * clears the filter through resetFilter.
     */
    private void initialiseActionBar()
    {
        // Initialise Nabo action bar
        setupNaboActionBar(findViewById(R.id.layout_action_bar), R.drawable.selector_icon_arrow_back, R.string.label_refine_filter, R.string.label_reset_upper_case, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                        onBackPressed();
            }
        }, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                resetFilter();
            }
        });
    }

    /**
     * Returns the filter with result code AppConstants.RESULT_CODE_SEARCH and closes. List extras
     * may be null when that filter is unset.
     */
    private void intentSearch()
    {
        sendEvent(R.string.GA_ACTION_VIEW_RESULTS_TAPPED, null);
        Intent intent = new Intent();
        // The lists are sent back as they are held. An unnamed single entry has already been
        // turned into null by the intent handlers.
        intent.putStringArrayListExtra("param_suburb_id_list", suburbIdList);
        intent.putStringArrayListExtra("param_interest_id_list", interestIdList);
        intent.putExtra("param_suburb_name", suburbName);
        intent.putExtra("param_location_range", locationRangeValue);
        intent.putExtra("param_location_name", locationName);
        intent.putExtra("param_interest_name", interestName);
        intent.putExtra("param_suburb_leads_only", suburbLeadsOnlySwitch.isChecked());
        // Assumes sortBy was set during start-up, because intentActivity always calls setSortBy
        // through onSortByIntent.
        intent.putExtra("param_sort_by_key", sortBy.getKey());

        // The search type and text are sent together and only when text was entered. An empty box
        // leaves both extras out, so the caller sees no text search.
        String searchValue  = searchEditText.getText().toString();
        if(!ObjectUtil.isNullOrEmpty(searchValue))
        {
            intent.putExtra("param_search_by", searchBy);
            intent.putExtra("param_search_by_value", searchValue);
        }

        // The results are returned under RESULT_CODE_SEARCH, which is separate from the three
        // result codes this screen itself handles in onActivityResult.
        setResult(AppConstants.RESULT_CODE_SEARCH, intent);
        finish();
    }

    /**
     * Passes the current suburb ids to the picker. The picker's answer is handled in
     * onActivityResult under RESULT_CODE_SUBURB.
     */
    private void intentSuburb()
    {
        sendEvent(R.string.GA_ACTION_SUBURB_FILTER_TAPPED, null);
        Intent intent = new Intent(NeighboursFilterActivity.this, FilterNeighboursSuburbActivity.class);
        intent.putStringArrayListExtra("param_suburb_id_list", suburbIdList);
        startActivityForResult(intent, AppConstants.REQUEST_CODE_EDIT);
    }

    private void intentLocationRange()
    {
        // The current range value is logged as a string; for example, a stored value of 5 is sent
        // as "5".
        sendEvent(R.string.GA_ACTION_LOCATION_RANGE_FILTER_TAPPED, String.valueOf(locationRangeValue));
        Intent intent = new Intent(NeighboursFilterActivity.this, FilterLocationRangeActivity.class);
        intent.putExtra("param_location_range", locationRangeValue);
        startActivityForResult(intent, AppConstants.REQUEST_CODE_EDIT);
    }

    /**
     * Passes the current interest ids to the picker. The picker's answer is handled in
     * onActivityResult under RESULT_CODE_INTEREST.
     */
    private void intentInterests()
    {
        sendEvent(R.string.GA_ACTION_INTERESTS_FILTER_TAPPED, null);
        Intent intent = new Intent(NeighboursFilterActivity.this, FilterInterestActivity.class);
        intent.putStringArrayListExtra("param_interest_id_list", interestIdList);
        startActivityForResult(intent, AppConstants.REQUEST_CODE_EDIT);
    }
    // </editor-fold>

    // <editor-fold desc="Process Results">
    private void onSuburbIntent(Intent intent)
    {
        // Also used for the AppConstants.RESULT_CODE_SUBURB child result, where missing extras mean
        // "all local suburbs".
        String      displaySuburbText;

        // Clear out existing values
        suburbIdList    = null;
        // Both fields are cleared before reading, so an intent without these extras drops any
        // earlier selection instead of keeping it.
        suburbName      = null;

        // Retrieve from intent
        if(intent != null)
        {
            Bundle bundle = intent.getExtras();
            if(bundle != null)
            {
                suburbIdList    = bundle.getStringArrayList("param_suburb_id_list");
                suburbName      = bundle.getString("param_suburb_name");
            }
        }

        // A null list and an empty list are shown the same way, as all local suburbs.
        if(suburbIdList == null || suburbIdList.isEmpty())
        {
            // If no values found, display default text
            displaySuburbText   = getString(R.string.label_all_local_suburbs);
        }
        else
        {
            // If value found, display the values
            int suburbIdSize = suburbIdList.size();
            // Example: one id and no name clears the list to null and shows the all-suburbs label;
            // one id with a name shows that name; three ids show label_x_suburbs formatted with 3,
            // whatever the name.
            if(suburbIdSize == 1 && ObjectUtil.isNullOrEmpty(suburbName))
            {
                // A single suburb without a name is treated as 'All Local Suburbs'
                suburbIdList        = null;
                // Setting the list to null means intentSearch then returns no suburb list, which
                // matches the label shown.
                displaySuburbText   = getString(R.string.label_all_local_suburbs);
            }
            else if(suburbIdSize > 1)
            {
                // Multiple suburbs selected
                displaySuburbText   = String.format(getString(R.string.label_x_suburbs), suburbIdSize);
            }
            else
            {
                // Single suburb exists
                displaySuburbText   = suburbName;
            }
        }

        // Display value
        suburbTextView.setText(displaySuburbText);
    }

    /**
     * Defaults to the Any range and its short label. These defaults are also the getInt and
     * getString fallbacks, so a missing key keeps them.
     */
    private void onLocationRangeIntent(Intent intent)
    {
        LocationRange defaultRange  = LocationRange.Any;
        locationRangeValue      = defaultRange.getValue();
        locationName            = getString(defaultRange.getShortLabelResId());

        // Retrieve from intent
        if(intent != null)
        {
            Bundle bundle = intent.getExtras();
            if(bundle != null)
            {
                // Only a missing key falls back to the defaults here, unlike the list handlers,
                // which treat empty values as unset.
                locationRangeValue  = bundle.getInt    ("param_location_range", locationRangeValue);
                locationName        = bundle.getString ("param_location_name", locationName);
            }
        }

        // Display values
        locationRangeTextView.setText(locationName);
    }

    /**
     * Works like onSuburbIntent, but it also shows the given name when several ids arrive with a
     * name.
     */
    private void onInterestIntent(Intent intent)
    {
        String      displayInterestText;

        // Clear out existing values
        interestIdList = null;
        interestName   = null;

        // Retrieve from intent
        if(intent != null)
        {
            Bundle bundle = intent.getExtras();
            if(bundle != null)
            {
                interestIdList  = bundle.getStringArrayList("param_interest_id_list");
                interestName    = bundle.getString("param_interest_name");
            }
        }

        // A null list and an empty list both show label_none_selected, and both leave every
        // range-based sort order available.
        if(interestIdList == null || interestIdList.isEmpty())
        {
            // If no values found, display default text
            displayInterestText   = getString(R.string.label_none_selected);
        }
        else
        {
            // If value found, display the values
            int interestIdSize = interestIdList.size();
            // Example: one id and no name clears the list and shows none selected; two ids and no
            // name show label_x_interests formatted with 2; one or more ids with a name show that
            // name.
            if(interestIdSize == 1 && ObjectUtil.isNullOrEmpty(interestName))
            {
                // A single interest without a name is treated as none selected
                interestIdList        = null;
                // Clearing the list here means setSortByViewVisibility no longer treats interests
                // as selected.
                displayInterestText   = getString(R.string.label_none_selected);
            }
            else if(interestIdSize > 1 && ObjectUtil.isNullOrEmpty(interestName))
            {
                // Multiple interests selected
                displayInterestText   = String.format(getString(R.string.label_x_interests), interestIdSize);
            }
            else
            {
                // Single interest exists
                displayInterestText   = interestName;
            }
        }

        // Display value
        interestsTextView.setText(displayInterestText);
    }

    private void onSuburbLeadOnly(Intent intent)
    {
        boolean suburbLeadsOnly   = false;

        // Retrieve from intent
        if(intent != null)
        {
            Bundle bundle = intent.getExtras();
            if(bundle != null)
            {
                // When the key is missing, Bundle.getBoolean returns false, so the switch starts
                // unchecked.
                suburbLeadsOnly = bundle.getBoolean("param_suburb_leads_only");
            }
        }

        // Display values
        suburbLeadsOnlySwitch.setChecked(suburbLeadsOnly);
    }

    private void onSearchByIntent(Intent intent)
    {
        // Defaults to name search with no text. An intent with extras but no param_search_by key
        // keeps "name" through the getString fallback.
        String      searchBy      = "name";
        String      searchValue   = null;

        // Retrieve from intent
        if(intent != null)
        {
            Bundle bundle = intent.getExtras();
            if(bundle != null)
            {
                searchBy  = bundle.getString("param_search_by", searchBy);
                searchValue = bundle.getString("param_search_by_value");
            }
        }

        // Display values
        setSearchByView(searchBy);
        // Set after setSearchByView so the hint already matches the search type when the restored
        // text is shown.
        searchEditText.setText(searchValue);
    }

    private void setSearchByView(String searchBy)
    {
        // Only "address" is logged as a street-name tap; every other value, including on start-up
        // and reset, logs a name-search tap.
        if(searchBy.equals("address"))
        {
            sendEvent(R.string.GA_ACTION_STREET_NAME_SEARCH_TAPPED, null);
        }
        else
        {
            sendEvent(R.string.GA_ACTION_NEIGHBOURS_NAME_SEARCH_TAPPED, null);
        }
        // Stored before the styling so intentSearch returns the type now shown as selected.
        this.searchBy = searchBy;
        Resources resources     = getResources();
        CompatUtil compatUtil   = CompatUtil.getInstance();
        int neighboursNameBackgroundResId, streetNameBackgroundResId;
        String hintValue;
        ColorStateList neighboursNameTextColorStateList, streetNameTextColorStateList;
        // "name" gets the filled left segment and white text on neighboursNameTextView; any other
        // value gives the street-name segment that style instead.
        if(searchBy.equals("name"))
        {
            neighboursNameBackgroundResId       = R.drawable.selector_button_flat_green_left;
            streetNameBackgroundResId           = R.drawable.selector_button_border_green_right;
            hintValue                           = getString(R.string.label_neighbours_name);
            neighboursNameTextColorStateList    = compatUtil.getColorStateList(resources, R.color.selector_text_white);
            streetNameTextColorStateList        = compatUtil.getColorStateList(resources, R.color.selector_text_green);
        }
        else
        {
            neighboursNameBackgroundResId       = R.drawable.selector_button_border_green_left;
            streetNameBackgroundResId           = R.drawable.selector_button_flat_green_right;
            hintValue                           = getString(R.string.label_street_name);
            neighboursNameTextColorStateList    = compatUtil.getColorStateList(resources, R.color.selector_text_green);
            streetNameTextColorStateList        = compatUtil.getColorStateList(resources, R.color.selector_text_white);
        }
        neighboursNameTextView.setBackgroundResource(neighboursNameBackgroundResId);
        neighboursNameTextView.setTextColor(neighboursNameTextColorStateList);
        streetNameTextView.setBackgroundResource(streetNameBackgroundResId);
        streetNameTextView.setTextColor(streetNameTextColorStateList);
        // Example: "address" sets the hint to label_street_name, and "name" sets it to
        // label_neighbours_name.
        searchTextInputLayout.setHint(hintValue);
    }

    private void onSortByIntent(Intent intent)
    {
        // Newest is used only when the intent carries no extras. Otherwise the key is passed,
        // exactly as read, to NeighbourSortBy.getType.
        NeighbourSortBy selectedSortBy  = NeighbourSortBy.Newest;

        // Retrieve from intent
        if(intent != null)
        {
            Bundle bundle = intent.getExtras();
            if(bundle != null)
            {
                String sortByKey = bundle.getString("param_sort_by_key");
                // setSortByViewVisibility runs after this and may still replace the chosen order
                // if it is not allowed for the loaded range or interests.
                selectedSortBy   = NeighbourSortBy.getType(sortByKey);
            }
        }

        // Display values
        setSortBy(selectedSortBy);
    }
    // </editor-fold>

    // <editor-fold desc="Reset Filter">

    private void resetFilter()
    {
        // Resets every field and label directly instead of going through the on…Intent handlers,
        // and it does not close the screen or return a result.
        sendEvent(R.string.GA_ACTION_RESET_TAPPED, null);
        LocationRange defaultRange  = LocationRange.Any;
        suburbIdList            = null;
        suburbName              = null;
        locationRangeValue      = defaultRange.getValue();
        locationName            = null;
        interestIdList          = null;
        interestName            = null;
        suburbLeadsOnlySwitch.setChecked(false);
        // Clearing the text means intentSearch returns no search extras until something new is
        // typed.
        searchEditText.setText(null);
        suburbTextView      .setText(R.string.label_all_local_suburbs);
        locationRangeTextView.setText(defaultRange.getShortLabelResId());
        interestsTextView   .setText(R.string.label_none_selected);

        // Also sends the name-search event through setSearchByView, after the reset event.
        setSearchByView("name");

        // Newest is selected before visibility is recomputed. With interests cleared and the range
        // set to Any, the newest, closest, first name and last name rows are then shown.
        setSortBy(NeighbourSortBy.Newest);
        setSortByViewVisibility();
    }

    // </editor-fold>

    private void sendEvent(int actionResId, String value)
    {
        // Every event carries the neighbours-filtering category and this screen's name, so callers
        // pass only the action and an optional value, or null when there is none.
        String screenName = getString(R.string.GA_SCREEN_NEIGHBOURS_FILTER);
        GAManager.getInstance().sendEvent(this, R.string.GA_CATEGORY_NEIGHBOURS_FILTERING, actionResId, value, screenName);
    }

    @Override
    protected void resumeLastOperation() {
        // Do nothing
    }
}
