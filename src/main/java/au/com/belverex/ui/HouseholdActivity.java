/*
 * Lets the member edit three household lists by building one section per list and one tappable row
 * per entry, where each row's view tag holds its list position. Tapping "add" or a row opens a
 * per-type editor for a result; onActivityResult sends the returned JSON to add, replace or remove
 * both the list entry and its row. It then recomputes that list's change flag by comparing it with
 * the intent extras. The flags drive the save menu's enabled state, the back-press prompt, which
 * lists go into the profile update request and which lists are kept in saved state. While the
 * update request runs, the content is hidden and back presses are ignored until the callback
 * either returns the lists or shows an error.
 */
package au.com.belverex.ui;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.account.AccountChild;
import au.com.belverex.api.data.account.AccountPet;
import au.com.belverex.api.data.account.AccountRelationship;
import au.com.belverex.api.handlers.AccountHandler;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.type.LivesWith;
import au.com.belverex.type.PetType;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.utils.DateUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Screen that edits three household lists: people the member lives with, children and pets. Each
 * list arrives as a JSON array in the intent extras, and each item is edited in its own child
 * activity. The lists go back to the caller as JSON under the same extra keys with result code
 * AppConstants.RESULT_CODE_HOUSEHOLD, but only after the server accepts the update.
 */
public class HouseholdActivity extends GABaseFragmentActivity {

    /**
     * Cleared by showTaskProgress and set again by showContent; while false, onBackPressed does
     * nothing, so the screen cannot be left during a pending update request.
     */
    private boolean allow = true;

    /**
     * Per-list dirty flags. They are set true when a list is restored from saved state and
     * recomputed by hasXChanged after each editor result. Only lists whose flag is true are sent
     * in the request body and written to saved state.
     */
    private boolean livesWithChanged = false;
    private boolean childrenChanged = false;
    private boolean petsChanged = false;

    /**
     * Shown in place of contentScrollView while the update request is pending; showTaskProgress
     * and showContent swap the two.
     */
    private View taskProgressBar;

    private View contentScrollView;

    /**
     * Row containers returned by initialiseHousehold; the child at position i is the row for list
     * entry i, which update and remove rely on when they call getChildAt and removeViewAt.
     */
    private ViewGroup livesWithContentLinearLayout;
    private ViewGroup childContentLinearLayout;
    private ViewGroup petContentLinearLayout;

    /**
     * Working copies of the three lists. They are always mutable ArrayLists after intentData, so
     * add, set and remove never hit a fixed-size list.
     */
    private List<AccountRelationship> accountRelationshipList;
    private List<AccountChild> accountChildList;
    private List<AccountPet> accountPetList;

    /**
     * Null until onCreateOptionsMenu runs; updateSaveMenuItemState checks for that, but
     * showTaskProgress and showContent use it directly.
     */
    private MenuItem saveMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialise looks up the progress bar, scroll view and main
        // container.
        setContentView(R.layout.activity_household);

        setupActionBar(true);

        // Lists have to be loaded before initialise, because initialise builds one row per entry
        // already in each list.
        intentData(savedInstanceState);

        initialise();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each editor is started with its own request code, so the code alone picks the list to
        // update; results with any other code are ignored.
        switch (requestCode) {
            case AppConstants.REQUEST_CODE_LIVES_WITH:
                intentLivesWithResult(resultCode, data);
                break;

            case AppConstants.REQUEST_CODE_CHILD:
                intentChildResult(resultCode, data);
                break;

            case AppConstants.REQUEST_CODE_PET:
                intentPetResult(resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While a save is running, back and Up (which routes here) are swallowed entirely.
        if (allow) {
            // Unsaved edits in any list bring up the save/discard prompt; with no edits the screen
            // closes straight away and reports no result.
            if (livesWithChanged || childrenChanged || petsChanged) {
                showSaveData();
            }
            else {
                closeActivity();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The lists are written to outState first; super.onSaveInstanceState then saves the view
        // hierarchy state.
        saveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common_save, menu);

        // Kept so the enabled state can be changed later from result handling and the save
        // progress methods.
        saveMenuItem = menu.findItem(R.id.action_save);

        // Flags may already be true after a restore, so the item's initial state is taken from
        // them rather than left at the menu default.
        updateSaveMenuItemState();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up follows the same path as the hardware back key, including the unsaved-changes
                // prompt.
                onBackPressed();
                return true;

            case R.id.action_save:
                saveHousehold();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called with false during a save to hide the Up arrow and with true afterwards to bring it
     * back. Does nothing if the activity has no action bar.
     */
    private void setupActionBar(boolean visible) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.setTitle(R.string.label_household);
        actionBar.setDisplayHomeAsUpEnabled(visible);
    }

    /**
     * Each list is resolved on its own: one may come from saved state while another is re-read
     * from the intent extras.
     */
    private void intentData(Bundle savedInstanceState) {
        intentAccountRelationshipData(savedInstanceState);
        intentAccountChildData(savedInstanceState);
        intentAccountPetData(savedInstanceState);
    }

    /**
     * Saved state takes priority over the intent. Only changed lists are stored there, so finding
     * one means the list was dirty before the restart, which is why livesWithChanged is set true.
     */
    private void intentAccountRelationshipData(Bundle savedInstanceState) {
        accountRelationshipList = null;

        // retrieve from saved instance state
        if (savedInstanceState != null) {
            String jsonAccountRelationshipList = savedInstanceState.getString("param_account_relationship_list");
            if (!ObjectUtil.isNullOrEmpty(jsonAccountRelationshipList)) {
                Gson gson = new Gson();
                // Saved state holds the List form written by gson.toJson(list), so a TypeToken is
                // needed to read it back as List<AccountRelationship>.
                Type typeOf = new TypeToken<List<AccountRelationship>>(){}.getType();
                accountRelationshipList = gson.fromJson(jsonAccountRelationshipList, typeOf);

                livesWithChanged = true;
            }
        }

        // retrieve from intent
        if (accountRelationshipList == null) {
            // Reached on first launch, or after a restore when this list was not stored because it
            // was unchanged.
            Intent intent = getIntent();
            if (intent == null) {
                accountRelationshipList = new ArrayList<>();
            }
            else {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    accountRelationshipList = new ArrayList<>();
                }
                else {
                    String jsonAccountRelationships = bundle.getString("param_account_relationships");
                    if (!ObjectUtil.isNullOrEmpty(jsonAccountRelationships)) {
                        Gson gson = new Gson();
                        // Intent extras hold a JSON array, matching what
                        // getJsonAccountRelationship writes. The array is copied into a new
                        // ArrayList because Arrays.asList is fixed-size and would reject add and
                        // remove.
                        AccountRelationship accountRelationships[] = gson.fromJson(jsonAccountRelationships, AccountRelationship[].class);
                        accountRelationshipList = new ArrayList<>(Arrays.asList(accountRelationships));
                    }
                    else {
                        // A missing or empty extra gives an empty list, so later code never has to
                        // handle a null list.
                        accountRelationshipList = new ArrayList<>();
                    }
                }
            }
        }
    }

    /**
     * Same resolution as intentAccountRelationshipData, using the child keys and childrenChanged.
     */
    private void intentAccountChildData(Bundle savedInstanceState) {
        accountChildList = null;

        // retrieve from saved instance state
        if (savedInstanceState != null) {
            String jsonAccountChildList = savedInstanceState.getString("param_account_child_list");
            if (!ObjectUtil.isNullOrEmpty(jsonAccountChildList)) {
                Gson gson = new Gson();
                Type typeOf = new TypeToken<List<AccountChild>>(){}.getType();
                accountChildList = gson.fromJson(jsonAccountChildList, typeOf);

                childrenChanged = true;
            }
        }

        // retrieve from intent
        if (accountChildList == null) {
            Intent intent = getIntent();
            if (intent == null) {
                accountChildList = new ArrayList<>();
            }
            else {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    accountChildList = new ArrayList<>();
                }
                else {
                    String jsonAccountChildren = bundle.getString("param_account_children");
                    if (!ObjectUtil.isNullOrEmpty(jsonAccountChildren)) {
                        Gson gson = new Gson();
                        AccountChild accountChildren[] = gson.fromJson(jsonAccountChildren, AccountChild[].class);
                        accountChildList = new ArrayList<>(Arrays.asList(accountChildren));
                    }
                    else {
                        accountChildList = new ArrayList<>();
                    }
                }
            }
        }
    }

    /**
     * Same resolution as intentAccountRelationshipData, using the pet keys and petsChanged.
     */
    private void intentAccountPetData(Bundle savedInstanceState) {
        accountPetList = null;

        // retrieve from saved instance state
        if (savedInstanceState != null) {
            String jsonAccountPetList = savedInstanceState.getString("param_account_pet_list");
            if (!ObjectUtil.isNullOrEmpty(jsonAccountPetList)) {
                Gson gson = new Gson();
                Type typeOf = new TypeToken<List<AccountPet>>(){}.getType();
                accountPetList = gson.fromJson(jsonAccountPetList, typeOf);

                petsChanged = true;
            }
        }

        // retrieve from intent
        if (accountPetList == null) {
            Intent intent = getIntent();
            if (intent == null) {
                accountPetList = new ArrayList<>();
            }
            else {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    accountPetList = new ArrayList<>();
                }
                else {
                    String jsonAccountPets = bundle.getString("param_account_pets");
                    if (!ObjectUtil.isNullOrEmpty(jsonAccountPets)) {
                        Gson gson = new Gson();
                        AccountPet accountPets[] = gson.fromJson(jsonAccountPets, AccountPet[].class);
                        accountPetList = new ArrayList<>(Arrays.asList(accountPets));
                    }
                    else {
                        accountPetList = new ArrayList<>();
                    }
                }
            }
        }
    }

    /**
     * Sections are appended to linearLayout_main in call order, so lives-with comes first, then
     * children, then pets.
     */
    private void initialise() {
        taskProgressBar = findViewById(R.id.progressBar_task);
        contentScrollView = findViewById(R.id.scrollView_content);

        ViewGroup mainLinearLayout = (ViewGroup) findViewById(R.id.linearLayout_main);
        LayoutInflater inflater = LayoutInflater.from(this);

        // initialise lives with view
        initialiseLivesWith(inflater, mainLinearLayout);

        // initialise children view
        initialiseChildren(inflater, mainLinearLayout);

        // initialise pets view
        initialisePets(inflater, mainLinearLayout);
    }

    private void initialiseLivesWith(LayoutInflater inflater, ViewGroup parentContainer) {
        // The add button passes a null item with index -1; the editor then gets no extras and its
        // result is treated as a new entry.
        livesWithContentLinearLayout = initialiseHousehold(
                inflater,
                parentContainer,
                R.string.label_lives_with,
                R.string.label_add_person,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // handle click
                        intentLivesWith(null, -1);
                    }
                }
        );

        // check
        if (accountRelationshipList == null || accountRelationshipList.isEmpty()) {
            return;
        }

        // One listener serves every row; it tells rows apart by the integer tag set from i, which
        // is also the entry's position in accountRelationshipList.
        View.OnClickListener onClickListener = getLivesWithOnClickListener();
        for (int i = 0; i < accountRelationshipList.size(); i++) {
            AccountRelationship accountRelationship = accountRelationshipList.get(i);

            String label = getLabel(accountRelationship);
            String value = getValue(accountRelationship);

            initialiseHouseholdContent(
                    inflater,
                    livesWithContentLinearLayout,
                    label,
                    value,
                    i,
                    onClickListener
            );
        }
    }

    /**
     * Same layout as initialiseLivesWith, for children, with intentChild as the add action.
     */
    private void initialiseChildren(LayoutInflater inflater, ViewGroup parentContainer) {
        childContentLinearLayout = initialiseHousehold(
                inflater,
                parentContainer,
                R.string.label_children,
                R.string.label_add_child,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // handle click
                        intentChild(null, -1);
                    }
                }
        );

        // check
        if (accountChildList == null || accountChildList.isEmpty()) {
            return;
        }

        View.OnClickListener onClickListener = getChildOnClickListener();
        for (int i = 0; i < accountChildList.size(); i++) {
            AccountChild accountChild = accountChildList.get(i);

            String label = getLabel(accountChild);
            String value = getValue(accountChild);

            initialiseHouseholdContent(
                    inflater,
                    childContentLinearLayout,
                    label,
                    value,
                    i,
                    onClickListener
            );
        }
    }

    /**
     * Same layout as initialiseLivesWith, for pets, with intentPet as the add action.
     */
    private void initialisePets(LayoutInflater inflater, ViewGroup parentContainer) {
        petContentLinearLayout = initialiseHousehold(
                inflater,
                parentContainer,
                R.string.label_pets,
                R.string.label_add_pet,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // handle click
                        intentPet(null, -1);
                    }
                }
        );

        // check
        if (accountPetList == null || accountPetList.isEmpty()) {
            return;
        }

        View.OnClickListener onClickListener = getPetOnClickListener();
        for (int i = 0; i < accountPetList.size(); i++) {
            AccountPet accountPet = accountPetList.get(i);

            String label = getLabel(accountPet);
            String value = getValue(accountPet);

            initialiseHouseholdContent(
                    inflater,
                    petContentLinearLayout,
                    label,
                    value,
                    i,
                    onClickListener
            );
        }
    }

    private void addLivesWithItem(AccountRelationship accountRelationship) {
        LayoutInflater inflater = getLayoutInflater();

        // The size is read before adding, so the new row's tag equals the entry's new position;
        // for example, with three entries the added one gets index 3, and its row is appended as
        // the fourth child.
        int index = accountRelationshipList.size();
        accountRelationshipList.add(accountRelationship);

        // add view
        String label = getLabel(accountRelationship);
        String value = getValue(accountRelationship);

        View.OnClickListener onClickListener = getLivesWithOnClickListener();
        initialiseHouseholdContent(
                inflater,
                livesWithContentLinearLayout,
                label,
                value,
                index,
                onClickListener
        );
    }

    /**
     * Same as addLivesWithItem, for children.
     */
    private void addChildItem(AccountChild accountChild) {
        LayoutInflater inflater = getLayoutInflater();

        int index = accountChildList.size();
        accountChildList.add(accountChild);

        // add view
        String label = getLabel(accountChild);
        String value = getValue(accountChild);

        View.OnClickListener onClickListener = getChildOnClickListener();
        initialiseHouseholdContent(
                inflater,
                childContentLinearLayout,
                label,
                value,
                index,
                onClickListener
        );
    }

    /**
     * Same as addLivesWithItem, for pets.
     */
    private void addPetItem(AccountPet accountPet) {
        LayoutInflater inflater = getLayoutInflater();

        int index = accountPetList.size();
        accountPetList.add(accountPet);

        // add view
        String label = getLabel(accountPet);
        String value = getValue(accountPet);

        View.OnClickListener onClickListener = getPetOnClickListener();
        initialiseHouseholdContent(
                inflater,
                petContentLinearLayout,
                label,
                value,
                index,
                onClickListener
        );
    }

    private void updateLivesWithItem(AccountRelationship accountRelationship, int index) {

        // An index at or past the end is ignored, so a stale index from the editor changes
        // nothing. Only indexes of zero or more reach this method.
        if (index < accountRelationshipList.size()) {
            accountRelationshipList.set(index, accountRelationship);

            // binding item view
            ViewGroup itemContainer = livesWithContentLinearLayout;
            // The existing row is re-bound in place rather than rebuilt, so its tag and click
            // listener stay the same.
            View contentItemLayout = itemContainer.getChildAt(index);
            bindDataView(accountRelationship, contentItemLayout);
        }
    }

    /**
     * Same as updateLivesWithItem, for children.
     */
    private void updateChildItem(AccountChild accountChild, int index) {

        if (index < accountChildList.size()) {
            accountChildList.set(index, accountChild);

            // binding item view
            ViewGroup itemContainer = childContentLinearLayout;
            View contentItemLayout = itemContainer.getChildAt(index);
            bindDataView(accountChild, contentItemLayout);
        }
    }

    /**
     * Same as updateLivesWithItem, for pets.
     */
    private void updatePetItem(AccountPet accountPet, int index) {

        if (index < accountPetList.size()) {
            accountPetList.set(index, accountPet);

            // binding item view
            ViewGroup itemContainer = petContentLinearLayout;
            View contentItemLayout = itemContainer.getChildAt(index);
            bindDataView(accountPet, contentItemLayout);
        }
    }

    private void removeLivesWithItem(int index) {
        // The bounds check guards both the list removal and removeViewAt, which would throw for an
        // index past the end.
        if (index < accountRelationshipList.size()) {
            accountRelationshipList.remove(index);

            // remove view
            removeChildView(livesWithContentLinearLayout, index);
        }
    }

    /**
     * Same as removeLivesWithItem, for children.
     */
    private void removeChildItem(int index) {
        if (index < accountChildList.size()) {
            accountChildList.remove(index);

            // remove view
            removeChildView(childContentLinearLayout, index);
        }
    }

    /**
     * Same as removeLivesWithItem, for pets.
     */
    private void removePetItem(int index) {
        if (index < accountPetList.size()) {
            accountPetList.remove(index);

            // remove view
            removeChildView(petContentLinearLayout, index);
        }
    }

    /**
     * Recomputes label and value from the updated entry and writes them into an existing row.
     */
    private void bindDataView(AccountRelationship accountRelationship, View contentItemLayout) {
        String label = getLabel(accountRelationship);
        String value = getValue(accountRelationship);
        bindDataView(contentItemLayout, label, value);
    }

    private void bindDataView(AccountChild accountChild, View contentItemLayout) {
        String label = getLabel(accountChild);
        String value = getValue(accountChild);
        bindDataView(contentItemLayout, label, value);
    }

    private void bindDataView(AccountPet accountPet, View contentItemLayout) {
        String label = getLabel(accountPet);
        String value = getValue(accountPet);
        bindDataView(contentItemLayout, label, value);
    }

    /**
     * Removing a row shifts every later child down one position. The loop then walks from the last
     * child back to index and sets each child's tag to its new position. For example, removing
     * position 1 of four rows gives three rows, and the children now at positions 2 and 1 get tags
     * 2 and 1.
     */
    private void removeChildView(ViewGroup container, int index) {
        // remove view
        container.removeViewAt(index);

        // update tag
        for (int i = container.getChildCount() - 1; index <= i; i--) {
            View contentLinearLayout = container.getChildAt(i);
            contentLinearLayout.setTag(i);
        }
    }

    /**
     * Builds one section card from view_household_content: a title, an add text with the given
     * click handler, and an empty row container that is returned for rows to be added to.
     */
    private ViewGroup initialiseHousehold(
            LayoutInflater inflater,
            ViewGroup parentContainer,
            int titleResId,
            int addLabelResId,
            View.OnClickListener onClickListener
    ) {
        // Inflated with attachToRoot false so that the parent's layout params are applied, then
        // added explicitly.
        View householdContentLayout = inflater.inflate(R.layout.view_household_content, parentContainer, false);
        parentContainer.addView(householdContentLayout);

        TextView titleTextView = (TextView) householdContentLayout.findViewById(R.id.textView_title_item);
        TextView addTextView = (TextView) householdContentLayout.findViewById(R.id.textView_add);

        titleTextView.setText(titleResId);
        addTextView.setText(addLabelResId);
        addTextView.setOnClickListener(onClickListener);

        return (ViewGroup) householdContentLayout.findViewById(R.id.linearLayout_content);
    }

    /**
     * The tag and listener go on the inner linearLayout_content_item view returned by
     * bindDataView, which is the view passed to the row click listener.
     */
    private void initialiseHouseholdContent(
            LayoutInflater inflater,
            ViewGroup parentContainer,
            String label,
            String value,
            int index,
            View.OnClickListener onClickListener
    ) {
        View householdContentItemLayout = inflater.inflate(R.layout.view_household_content_item, parentContainer, false);

        View contentLinearLayout = bindDataView(householdContentItemLayout, label, value);
        contentLinearLayout.setTag(index);
        contentLinearLayout.setOnClickListener(onClickListener);

        parentContainer.addView(householdContentItemLayout);
    }

    /**
     * Shared by new and updated rows. Both strings go through ObjectUtil.getHtmlSpanned before
     * they are shown. Returns the inner clickable view so callers can set its tag and listener.
     */
    private View bindDataView(View householdContentItemLayout, String label, String value) {
        View contentLinearLayout = householdContentItemLayout.findViewById(R.id.linearLayout_content_item);

        TextView labelTextView = (TextView) householdContentItemLayout.findViewById(R.id.textView_label);
        TextView valueTextView = (TextView) householdContentItemLayout.findViewById(R.id.textView_value);

        // set text
        labelTextView.setText(ObjectUtil.getHtmlSpanned(label));
        valueTextView.setText(ObjectUtil.getHtmlSpanned(value));

        return contentLinearLayout;
    }

    /**
     * Joins first and last name with a space, for example first "Ann" and last "Lee" give "Ann
     * Lee"; a null or empty last name gives just the first name.
     */
    private String getLabel(AccountRelationship accountRelationship) {
        String lastName = accountRelationship.getLastName();
        if (ObjectUtil.isNullOrEmpty(lastName)) {
            return accountRelationship.getFirstName();
        }
        else {
            return String.format("%1$s %2$s", accountRelationship.getFirstName(), lastName);
        }
    }

    /**
     * Maps the stored type string through LivesWith.getType to a display string. An unrecognised
     * type gives null, so the row's value text is built from null.
     */
    private String getValue(AccountRelationship accountRelationship) {
        String value = null;
        String type = accountRelationship.getType();

        LivesWith livesWith = LivesWith.getType(type);
        if (livesWith != null) {
            value = getString(livesWith.getLabelResId());
        }

        return value;
    }

    private String getLabel(AccountChild accountChild) {
        return accountChild.getName();
    }

    /**
     * Uses DateUtil.getYearMonthAgo on the stored date, so the row shows a year/month age text
     * instead of the raw date.
     */
    private String getValue(AccountChild accountChild) {
        DateUtil dateUtil = DateUtil.getInstance();

        Date birthdate = accountChild.getDate();
        return dateUtil.getYearMonthAgo(this, birthdate);
    }

    private String getLabel(AccountPet accountPet) {
        return accountPet.getName();
    }

    /**
     * Four outcomes. A known type other than Other plus a breed gives the type label, the bullet
     * string and the breed, joined by spaces. Other plus a breed gives just the breed. A known
     * type with no breed gives just the type label. An unknown type gives the breed, or null if
     * there is none.
     */
    private String getValue(AccountPet accountPet) {
        String value = null;

        String type = accountPet.getType();
        PetType petType = PetType.getType(type);
        String breedName = accountPet.getBreed();

        // pet type
        if (petType == null) {
            if (!ObjectUtil.isNullOrEmpty(breedName)) {
                value = breedName;
            }
        }
        else {
            value = getString(petType.getLabelResId());
            if (!ObjectUtil.isNullOrEmpty(breedName)) {
                if (petType != PetType.Other) {
                    value = String.format("%1$s %2$s %3$s", value, getString(R.string.label_bullet), breedName);
                }
                else {
                    value = breedName;
                }
            }
        }

        return value;
    }

    /**
     * The row's view is passed to intentLivesWith(View), which reads its integer tag to find the
     * entry.
     */
    private View.OnClickListener getLivesWithOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intentLivesWith(view);
            }
        };
    }

    private View.OnClickListener getChildOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intentChild(view);
            }
        };
    }

    private View.OnClickListener getPetOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intentPet(view);
            }
        };
    }

    /**
     * Locks the screen for the update request: back is ignored, Up and save are disabled, and the
     * scroll content is swapped for the progress bar.
     */
    private void showTaskProgress() {
        allow = false;

        setupActionBar(false);
        saveMenuItem.setEnabled(false);

        taskProgressBar.setVisibility(View.VISIBLE);
        contentScrollView.setVisibility(View.GONE);
    }

    /**
     * Reverses showTaskProgress after a failed request. It enables save without checking the
     * flags; the flags are left unchanged by a failure.
     */
    private void showContent() {
        allow = true;

        setupActionBar(true);
        saveMenuItem.setEnabled(true);

        taskProgressBar.setVisibility(View.GONE);
        contentScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Save is enabled only when at least one list differs from what the intent supplied.
     */
    private void updateSaveMenuItemState() {
        if (saveMenuItem != null) {
            saveMenuItem.setEnabled(livesWithChanged || childrenChanged || petsChanged);
        }
    }

    /**
     * Starts from "changed if not empty", which is the answer when the intent had no
     * relationships. If the intent had a non-empty array, the list counts as unchanged only if it
     * has the same length and each entry isSame its original at the same position. For example,
     * two originals with the second edited give true; removing one and re-adding it unchanged at
     * the end gives false only if the order still matches.
     */
    private boolean hasLivesWithChanged() {
        // check content
        boolean changed = !accountRelationshipList.isEmpty();

        // compare with the original intent data
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Gson gson = new Gson();

                String jsonAccountRelationships = bundle.getString("param_account_relationships");
                if (!ObjectUtil.isNullOrEmpty(jsonAccountRelationships)) {
                    AccountRelationship accountRelationships[] = gson.fromJson(jsonAccountRelationships, AccountRelationship[].class);

                    changed = true;
                    if (accountRelationships.length == accountRelationshipList.size()) {
                        for (int i = 0; i < accountRelationshipList.size(); i++) {
                            if (!accountRelationshipList.get(i).isSame(accountRelationships[i])) {
                                // The first mismatch ends the scan; changed is already true here.
                                return changed;
                            }
                        }

                        changed = false;
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Same comparison as hasLivesWithChanged; child entries are compared with isSame, which also
     * takes the DateUtil instance.
     */
    private boolean hasChildrenChanged() {
        // check content
        boolean changed = !accountChildList.isEmpty();

        // compare with the original intent data
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Gson gson = new Gson();
                DateUtil dateUtil = DateUtil.getInstance();

                String jsonAccountChildren = bundle.getString("param_account_children");
                if (!ObjectUtil.isNullOrEmpty(jsonAccountChildren)) {
                    AccountChild accountChildren[] = gson.fromJson(jsonAccountChildren, AccountChild[].class);

                    changed = true;
                    if (accountChildren.length == accountChildList.size()) {
                        for (int i = 0; i < accountChildList.size(); i++) {
                            if (!accountChildList.get(i).isSame(dateUtil, accountChildren[i])) {
                                return changed;
                            }
                        }

                        changed = false;
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Same comparison as hasLivesWithChanged, for pets.
     */
    private boolean hasPetsChanged() {
        // check content
        boolean changed = !accountPetList.isEmpty();

        // compare with the original intent data
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Gson gson = new Gson();

                String jsonAccountPets = bundle.getString("param_account_pets");
                if (!ObjectUtil.isNullOrEmpty(jsonAccountPets)) {
                    AccountPet accountPets[] = gson.fromJson(jsonAccountPets, AccountPet[].class);

                    changed = true;
                    if (accountPets.length == accountPetList.size()) {
                        for (int i = 0; i < accountPetList.size(); i++) {
                            if (!accountPetList.get(i).isSame(accountPets[i])) {
                                return changed;
                            }
                        }

                        changed = false;
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Sends the changed lists in one profile update. On success, intentResultSet returns every
     * list to the caller and finishes the screen; on failure, the content comes back with the
     * error in a dialog and the edits stay in place.
     */
    private void saveHousehold() {
        // send GA tracker
        sendEvent(R.string.GA_ACTION_EDIT_HOUSEHOLD_SAVE_TAPPED, 0);

        // show task progress
        showTaskProgress();

        // request data
        Map<String, Object> values = getRequestBodyData();

        // call handler
        AccountHandler handler = AccountHandler.getInstance();
        handler.updateProfile(this, values, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                // check active instance
                if (!isActive()) {
                    return;
                }

                // handle response data
                intentResultSet();
            }

            @Override
            public void onFailure(int status, String errorDesc) {
                // check active instance
                if (!isActive()) {
                    return;
                }

                // handle error
                showErrorMessage(errorDesc);
            }
        });
    }

    /**
     * Restores the editable content first, so the dialog appears over the list rather than the
     * progress bar.
     */
    private void showErrorMessage(String message) {
        showContent();

        DialogNotification notification = DialogNotification.getInstance();
        notification.show(HouseholdActivity.this, message);
    }

    private void intentLivesWith(View view) {
        // The tag is an Integer list position, set when the row was built or retagged; it indexes
        // straight into the list.
        int index = (Integer) view.getTag();
        AccountRelationship accountRelationship = accountRelationshipList.get(index);
        intentLivesWith(accountRelationship, index);
    }

    /**
     * A null entry means add: no extras are sent and the analytics label is 0. An existing entry
     * is sent as JSON along with its index, and the editor's result is expected to carry that
     * index back for replace or remove.
     */
    private void intentLivesWith(AccountRelationship accountRelationship, int index) {
        // send GA tracker
        int actionResId;
        int labelResId;
        if (accountRelationship == null) {
            // add person
            actionResId = R.string.GA_ACTION_HOUSEHOLD_ADD_PERSON_TAPPED;
            labelResId = 0;
        }
        else {
            // edit
            actionResId = R.string.GA_ACTION_HOUSEHOLD_EDIT_ICON_TAPPED;
            labelResId = R.string.GA_LABEL_LIVES_WITH;
        }

        sendEvent(actionResId, labelResId);

        // show edit
        Intent intent = new Intent(this, HouseholdLivesWithActivity.class);
        if (accountRelationship != null) {
            // set data
            Gson gson = new Gson();
            String jsonData = gson.toJson(accountRelationship);

            // put data
            intent.putExtra("param_item_json_data", jsonData);
            intent.putExtra("param_index", index);
        }
        startActivityForResult(intent, AppConstants.REQUEST_CODE_LIVES_WITH);
    }

    /**
     * Same as intentLivesWith(View), for children.
     */
    private void intentChild(View view) {
        int index = (Integer) view.getTag();
        AccountChild accountChild = accountChildList.get(index);
        intentChild(accountChild, index);
    }

    /**
     * Same as intentLivesWith(AccountRelationship, int), with the child editor and child analytics
     * strings.
     */
    private void intentChild(AccountChild accountChild, int index) {
        // send GA tracker
        int actionResId;
        int labelResId;
        if (accountChild == null) {
            // add child
            actionResId = R.string.GA_ACTION_HOUSEHOLD_ADD_CHILD_TAPPED;
            labelResId = 0;
        }
        else {
            // edit
            actionResId = R.string.GA_ACTION_HOUSEHOLD_EDIT_ICON_TAPPED;
            labelResId = R.string.GA_LABEL_CHILDREN;
        }

        sendEvent(actionResId, labelResId);

        // show edit
        Intent intent = new Intent(this, HouseholdChildActivity.class);
        if (accountChild != null) {
            // set data
            Gson gson = new Gson();
            String jsonData = gson.toJson(accountChild);

            // put data
            intent.putExtra("param_item_json_data", jsonData);
            intent.putExtra("param_index", index);
        }
        startActivityForResult(intent, AppConstants.REQUEST_CODE_CHILD);
    }

    /**
     * Same as intentLivesWith(View), for pets.
     */
    private void intentPet(View view) {
        int index = (Integer) view.getTag();
        AccountPet accountPet = accountPetList.get(index);
        intentPet(accountPet, index);
    }

    /**
     * Same as intentLivesWith(AccountRelationship, int), with the pet editor and pet analytics
     * strings.
     */
    private void intentPet(AccountPet accountPet, int index) {
        // send GA tracker
        int actionResId;
        int labelResId;
        if (accountPet == null) {
            // add pet
            actionResId = R.string.GA_ACTION_HOUSEHOLD_ADD_PET_TAPPED;
            labelResId = 0;
        }
        else {
            // edit
            actionResId = R.string.GA_ACTION_HOUSEHOLD_EDIT_ICON_TAPPED;
            labelResId = R.string.GA_LABEL_PETS;
        }

        sendEvent(actionResId, labelResId);

        // show edit
        Intent intent = new Intent(this, HouseholdPetActivity.class);
        if (accountPet != null) {
            // set data
            Gson gson = new Gson();
            String jsonData = gson.toJson(accountPet);

            // put data
            intent.putExtra("param_item_json_data", jsonData);
            intent.putExtra("param_index", index);
        }
        startActivityForResult(intent, AppConstants.REQUEST_CODE_PET);
    }

    /**
     * Only result AppConstants.RESULT_CODE_HOUSEHOLD is handled; any other result leaves the list
     * untouched. Missing or empty JSON with index >= 0 removes the entry. JSON with index >= 0
     * replaces it. JSON with no index (read as -1) appends a new entry. Empty JSON with no index
     * changes nothing, but the flag is still recomputed.
     */
    private void intentLivesWithResult(int resultCode, Intent intent) {
        if (AppConstants.RESULT_CODE_HOUSEHOLD == resultCode) {
            // The extras are read only after the result code matches; a matching result is
            // expected to carry an intent.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String jsonData = bundle.getString("param_item_json_data", null);
                int index = bundle.getInt("param_index", -1);

                if (ObjectUtil.isNullOrEmpty(jsonData)) {
                    // remove person
                    if (index >= 0) {
                        removeLivesWithItem(index);
                    }
                }
                else {
                    // set data
                    Gson gson = new Gson();
                    AccountRelationship accountRelationship = gson.fromJson(jsonData, AccountRelationship.class);

                    if (index >= 0) {
                        // edit person
                        updateLivesWithItem(accountRelationship, index);
                    }
                    else {
                        // add person
                        addLivesWithItem(accountRelationship);
                    }
                }

                // update
                livesWithChanged = hasLivesWithChanged();
                updateSaveMenuItemState();
            }
        }
    }

    /**
     * Same result handling as intentLivesWithResult, applied to accountChildList and
     * childrenChanged.
     */
    private void intentChildResult(int resultCode, Intent intent) {
        if (AppConstants.RESULT_CODE_HOUSEHOLD == resultCode) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String jsonData = bundle.getString("param_item_json_data", null);
                int index = bundle.getInt("param_index", -1);

                if (ObjectUtil.isNullOrEmpty(jsonData)) {
                    // remove child
                    if (index >= 0) {
                        removeChildItem(index);
                    }
                }
                else {
                    // set data
                    Gson gson = new Gson();
                    AccountChild accountChild = gson.fromJson(jsonData, AccountChild.class);

                    if (index >= 0) {
                        // edit child
                        updateChildItem(accountChild, index);
                    }
                    else {
                        // add child
                        addChildItem(accountChild);
                    }
                }

                // update
                childrenChanged = hasChildrenChanged();
                updateSaveMenuItemState();
            }
        }
    }

    /**
     * Same result handling as intentLivesWithResult, applied to accountPetList and petsChanged.
     */
    private void intentPetResult(int resultCode, Intent intent) {
        if (AppConstants.RESULT_CODE_HOUSEHOLD == resultCode) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String jsonData = bundle.getString("param_item_json_data", null);
                int index = bundle.getInt("param_index", -1);

                if (ObjectUtil.isNullOrEmpty(jsonData)) {
                    // remove pet
                    if (index >= 0) {
                        removePetItem(index);
                    }
                }
                else {
                    // set data
                    Gson gson = new Gson();
                    AccountPet accountPet = gson.fromJson(jsonData, AccountPet.class);

                    if (index >= 0) {
                        // edit pet
                        updatePetItem(accountPet, index);
                    }
                    else {
                        // add pet
                        addPetItem(accountPet);
                    }
                }

                // update
                petsChanged = hasPetsChanged();
                updateSaveMenuItemState();
            }
        }
    }

    /**
     * Writes a JSON array with the same shape that intentAccountRelationshipData reads from the
     * extras, so the caller can pass it straight back in.
     */
    private String getJsonAccountRelationship(Gson gson) {
        // toArray fills the pre-sized array, so the returned array has exactly one slot per entry.
        AccountRelationship accountRelationships[] = new AccountRelationship[accountRelationshipList.size()];
        accountRelationships = accountRelationshipList.toArray(accountRelationships);
        return gson.toJson(accountRelationships);
    }

    private String getJsonAccountChildren(Gson gson) {
        AccountChild accountChildren[] = new AccountChild[accountChildList.size()];
        accountChildren = accountChildList.toArray(accountChildren);
        return gson.toJson(accountChildren);
    }

    private String getJsonAccountPets(Gson gson) {
        AccountPet accountPets[] = new AccountPet[accountPetList.size()];
        accountPets = accountPetList.toArray(accountPets);
        return gson.toJson(accountPets);
    }

    /**
     * Returns all three lists, changed or not, under the same extra keys the screen was started
     * with, then finishes. It runs only after a successful update.
     */
    private void intentResultSet() {
        Intent callerIntent = new Intent();

        // set data
        Gson gson = new Gson();
        String jsonAccountRelationshipList = getJsonAccountRelationship(gson);
        String jsonAccountChildren = getJsonAccountChildren(gson);
        String jsonAccountPets = getJsonAccountPets(gson);

        // put data
        callerIntent.putExtra("param_account_relationships", jsonAccountRelationshipList);
        callerIntent.putExtra("param_account_children", jsonAccountChildren);
        callerIntent.putExtra("param_account_pets", jsonAccountPets);

        // set result
        setResult(AppConstants.RESULT_CODE_HOUSEHOLD, callerIntent);

        finish();
    }

    /**
     * Builds form-style keys indexed by list position. For example, two relationships give six
     * entries from newRelationships[0][firstName] to newRelationships[1][type]. A changed list
     * that is now empty is sent as its bare key with "". An unchanged list adds no keys, so
     * nothing changing gives an empty map.
     */
    private Map<String, Object> getRequestBodyData() {
        Map<String, Object> values = new HashMap<>();

        if (livesWithChanged) {
            // lives with changed, construct map
            if (accountRelationshipList == null || accountRelationshipList.isEmpty()) {
                values.put("newRelationships", "");
            }
            else {
                for (int i = 0; i < accountRelationshipList.size(); i++) {
                    AccountRelationship accountRelationship = accountRelationshipList.get(i);
                    String firstName = accountRelationship.getFirstName();
                    String lastName = accountRelationship.getLastName();
                    String type = accountRelationship.getType();

                    // A null last name is sent as "" so the key is always present with a string
                    // value.
                    if (lastName == null) {
                        lastName = "";
                    }

                    // Locale.ENGLISH keeps the index digits in ASCII whatever the device locale
                    // is.
                    String key = String.format(Locale.ENGLISH, "newRelationships[%1$d][firstName]", i);
                    values.put(key, firstName);

                    key = String.format(Locale.ENGLISH, "newRelationships[%1$d][lastName]", i);
                    values.put(key, lastName);

                    key = String.format(Locale.ENGLISH, "newRelationships[%1$d][type]", i);
                    values.put(key, type);
                }
            }
        }

        if (childrenChanged) {
            // children changed, construct map
            if (accountChildList == null || accountChildList.isEmpty()) {
                values.put("children", "");
            }
            else {
                // format date
                String format = getString(R.string.format_date_yyyy_MM_dd);
                // The pattern comes from a string resource. Locale.ENGLISH keeps digits and any
                // text fields independent of the device locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);

                for (int i = 0; i < accountChildList.size(); i++) {
                    AccountChild accountChild = accountChildList.get(i);
                    String name = accountChild.getName();
                    // Each child's date is formatted here, so every entry is expected to hold a
                    // date by the time it is saved.
                    String date = dateFormat.format(accountChild.getDate());
                    String key;

                    key = String.format(Locale.ENGLISH, "children[%1$d][name]", i);
                    values.put(key, name);

                    key = String.format(Locale.ENGLISH, "children[%1$d][date]", i);
                    values.put(key, date);
                }
            }
        }

        if (petsChanged) {
            // pets changed, construct map
            if (accountPetList == null || accountPetList.isEmpty()) {
                values.put("pets", "");
            }
            else {
                for (int i = 0; i < accountPetList.size(); i++) {
                    AccountPet accountPet = accountPetList.get(i);
                    String name = accountPet.getName();
                    String type = accountPet.getType();
                    String breed = accountPet.getBreed();
                    String key;

                    // A null breed is sent as "", the same as for last names.
                    if (breed == null) {
                        breed = "";
                    }

                    key = String.format(Locale.ENGLISH, "pets[%1$d][name]", i);
                    values.put(key, name);

                    key = String.format(Locale.ENGLISH, "pets[%1$d][type]", i);
                    values.put(key, type);

                    key = String.format(Locale.ENGLISH, "pets[%1$d][breed]", i);
                    values.put(key, breed);
                }
            }
        }

        return values;
    }

    /**
     * Each list decides for itself whether to write; unchanged lists are left out and are re-read
     * from the intent on restore.
     */
    private void saveInstanceState(Bundle outState) {
        saveAccountRelationshipListInstanceState(outState);
        saveAccountChildListInstanceState(outState);
        saveAccountPetInstanceState(outState);
    }

    /**
     * The list is stored only when it changed, even when it is now empty. Otherwise a restore
     * reloads it from the intent extras and leaves the flag false.
     */
    private void saveAccountRelationshipListInstanceState(Bundle outState) {
        if (livesWithChanged && accountRelationshipList != null) {
            Gson gson = new Gson();
            String jsonAccountRelationshipList = gson.toJson(accountRelationshipList);
            outState.putString("param_account_relationship_list", jsonAccountRelationshipList);
        }
    }

    /**
     * Same rule as the relationship list: the child list is stored only while childrenChanged is
     * true.
     */
    private void saveAccountChildListInstanceState(Bundle outState) {
        if (childrenChanged && accountChildList != null) {
            Gson gson = new Gson();
            String jsonAccountChildList = gson.toJson(accountChildList);
            outState.putString("param_account_child_list", jsonAccountChildList);
        }
    }

    /**
     * Same rule as the relationship list: the pet list is stored only while petsChanged is true.
     */
    private void saveAccountPetInstanceState(Bundle outState) {
        if (petsChanged && accountPetList != null) {
            Gson gson = new Gson();
            String jsonAccountPetList = gson.toJson(accountPetList);
            outState.putString("param_account_pet_list", jsonAccountPetList);
        }
    }

    /**
     * The first listener dismisses and starts the same save flow as the menu item; the second
     * dismisses and leaves without saving.
     */
    private void showSaveData() {
        DialogNotification notification = DialogNotification.getInstance();
        notification.showSaveChanges(
                this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // save changes
                        saveHousehold();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // discard changes
                        closeActivity();
                    }
                }
        );
    }

    /**
     * Finishes without setResult, so the caller gets Android's default cancelled result and none
     * of the lists.
     */
    private void closeActivity() {
        // send GA tracker
        sendEvent(R.string.GA_ACTION_EDIT_HOUSEHOLD_CANCEL_TAPPED, 0);

        // close now
        finish();
    }

    /**
     * All events from this screen share the member-profile category and the household screen name;
     * a label id of 0 is passed when an event has no label.
     */
    private void sendEvent(int actionResId, int labelResId) {
        GAManager gaMgr = GAManager.getInstance();
        gaMgr.sendEvent(this, R.string.GA_CATEGORY_MEMBER_PROFILE, actionResId, labelResId, getString(R.string.GA_SCREEN_MEMBER_PROFILE_HOUSEHOLD));
    }

}
