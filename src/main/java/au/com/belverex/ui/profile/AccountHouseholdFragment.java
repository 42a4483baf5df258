/*
 * Shows a profile's household in up to three sections, relationships, children and pets, each as
 * an icon row that holds one line per entry. initialise builds the sections in that order and
 * reuses existing rows, so update can run it again after the edit screen returns data as JSON
 * extras. On the own profile an empty section shows a "not provided" placeholder; on other
 * profiles it is left out. The edit action, shown on the own profile only, sends the current
 * arrays as JSON to HouseholdActivity under the same keys that update reads.
 */
package au.com.belverex.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.account.AccountChild;
import au.com.belverex.api.data.account.AccountPet;
import au.com.belverex.api.data.account.AccountRelationship;
import au.com.belverex.type.LivesWith;
import au.com.belverex.type.PetType;
import au.com.belverex.ui.GABaseFragment;
import au.com.belverex.ui.HouseholdActivity;
import au.com.belverex.utils.CompatUtil;
import au.com.belverex.utils.DateUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;

import com.google.gson.Gson;

public class AccountHouseholdFragment extends GABaseFragment {

    //region Variable
    private AccountRelationship[] accountRelationships;
    private AccountChild[] accountChildren;
    private AccountPet[] accountPets;
    private boolean myProfile;

    /**
     * Root view; initialise looks up its content container each time it runs.
     */
    private View fragmentView;
    //endregion

    //region Public
    public static AccountHouseholdFragment newInstance(AccountRelationship[] accountRelationships
            , AccountChild[] accountChildren, AccountPet[] accountPets, boolean myProfile) {
        AccountHouseholdFragment fragment = new AccountHouseholdFragment();

        fragment.accountRelationships = accountRelationships;
        fragment.accountChildren = accountChildren;
        fragment.accountPets = accountPets;
        fragment.myProfile = myProfile;

        return fragment;
    }
    //endregion

    //region Override
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = layoutInflater.inflate(R.layout.fragment_account_household, container, false);

        initialise(layoutInflater);

        return fragmentView;
    }
    //endregion

    //region Public
    public void update(Intent intent) {
        // Extras are Gson JSON arrays under the keys that intentEditHousehold writes; a missing or
        // empty key leaves that array unchanged, so only the returned sections change.
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            Gson gson = new Gson();
            String accountRelationshipsJson = bundle.getString("param_account_relationships");

            if (!ObjectUtil.isNullOrEmpty(accountRelationshipsJson)) {
                accountRelationships = gson.fromJson(accountRelationshipsJson, AccountRelationship[].class);
            }

            String accountChildrenJson = bundle.getString("param_account_children");

            if (!ObjectUtil.isNullOrEmpty(accountChildrenJson)) {
                accountChildren = gson.fromJson(accountChildrenJson, AccountChild[].class);
            }

            String accountPetsJson = bundle.getString("param_account_pets");

            if (!ObjectUtil.isNullOrEmpty(accountPetsJson)) {
                accountPets = gson.fromJson(accountPetsJson, AccountPet[].class);
            }

            // Rebuilds the sections in place over the existing rows.
            initialise(getLayoutInflater());
        }
    }
    //endregion

    //region Private
    private void initialise(LayoutInflater layoutInflater) {
        ViewGroup contentLinearLayout = fragmentView.findViewById(R.id.linearLayout_content);
        Resources resources = getResources();
        int topPadding = resources.getDimensionPixelOffset(R.dimen.padding_default_small);
        // Counts the section rows filled so far, so each section reuses the next child of the
        // content container; a section that is not shown does not advance it.
        int row = 0;

        row = initialiseHouse(resources, layoutInflater, contentLinearLayout, row, topPadding);
        row = initialiseChild(resources, layoutInflater, contentLinearLayout, row, topPadding);
        initialisePet(resources, layoutInflater, contentLinearLayout, row, topPadding);

        if (myProfile) {
            TextView editTextView = fragmentView.findViewById(R.id.textView_edit);

            editTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendEvent();

                    intentEditHousehold();
                }
            });
            editTextView.setText(R.string.label_edit);
            editTextView.setVisibility(View.VISIBLE);
        }
    }

    private int initialiseHouse(Resources resources, LayoutInflater layoutInflater, ViewGroup contentLinearLayout, int row, int topPadding) {
        boolean hasData = (accountRelationships != null && accountRelationships.length > 0);

        // Show if the user has data or if it's my profile
        if (myProfile || hasData) {
            ViewGroup houseLinearLayout = initialiseHousehold(layoutInflater, contentLinearLayout, row, R.drawable.ic_house);
            int textColor = getTextColor(resources, hasData);
            // The number of entry lines the section keeps; it stays 1 for the placeholder line.
            int length = 1;

            if (hasData) {
                length = accountRelationships.length;

                for (int i = 0; i < length; i++) {
                    AccountRelationship accountRelationship = accountRelationships[i];
                    LivesWith livesWith = LivesWith.getType(accountRelationship.getType());
                    String lastName = accountRelationship.getLastName();

                    // The label is the first name alone when lastName is null or empty, and "First
                    // Last" otherwise, so "Sam" and "Lee" give "Sam Lee"; an unknown relationship
                    // type gives a null value.
                    initialiseHouseholdContent(layoutInflater, houseLinearLayout, i, topPadding, (ObjectUtil.isNullOrEmpty(lastName) ? accountRelationship.getFirstName() : String.format("%1$s %2$s", accountRelationship.getFirstName(), lastName)), (livesWith == null) ? null : getString(livesWith.getLabelResId()), textColor);
                }
            } else {
                initialiseHouseholdContent(layoutInflater, houseLinearLayout, 0, topPadding, getString(R.string.label_lives_with), getString(R.string.label_not_provided), textColor);
            }

            // Drops lines left over from an earlier, longer list.
            removeView(houseLinearLayout, length);

            // Counts this section so that the next one uses the following row.
            row += 1;
        }

        return row;
    }

    private int initialiseChild(Resources resources, LayoutInflater layoutInflater, ViewGroup contentLinearLayout, int row, int topPadding) {
        boolean hasData = (accountChildren != null && accountChildren.length > 0);

        // Show if the user has data or if it's my profile
        if (myProfile || hasData) {
            ViewGroup childLinearLayout = initialiseHousehold(layoutInflater, contentLinearLayout, row, R.drawable.ic_child);
            int textColor = getTextColor(resources, hasData);
            int length = 1;

            if (hasData) {
                Context context = getContext();
                length = accountChildren.length;

                for (int i = 0; i < length; i++) {
                    AccountChild accountChild = accountChildren[i];
                    // The value is DateUtil's year/month-ago text for the child's date.
                    String date = DateUtil.getInstance().getYearMonthAgo(context, accountChild.getDate());

                    initialiseHouseholdContent(layoutInflater, childLinearLayout, i, topPadding, accountChild.getName(), date, textColor);
                }
            } else {
                initialiseHouseholdContent(layoutInflater, childLinearLayout, 0, topPadding, getString(R.string.label_children), getString(R.string.label_not_provided), textColor);
            }

            removeView(childLinearLayout, length);

            row += 1;
        }

        return row;
    }

    private void initialisePet(Resources resources, LayoutInflater layoutInflater, ViewGroup contentLinearLayout, int row, int topPadding) {
        boolean hasData = (accountPets != null && accountPets.length > 0);

        // Show if the user has data or if it's my profile
        if (myProfile || hasData) {
            ViewGroup petLinearLayout = initialiseHousehold(layoutInflater, contentLinearLayout, row, R.drawable.ic_pet);
            int textColor = getTextColor(resources, hasData);
            int length = 1;

            if (hasData) {
                length = accountPets.length;

                for (int i = 0; i < length; i++) {
                    AccountPet accountPet = accountPets[i];
                    PetType petType = PetType.getType(accountPet.getType());
                    String other = accountPet.getBreed();
                    String breed;

                    // An unknown type shows the breed text or null. A known type shows its label,
                    // followed by a bullet and the breed when a breed is given, so a "Dog" label
                    // with breed "Kelpie" gives "Dog <bullet> Kelpie". Type Other with a breed
                    // shows the breed alone.
                    if (petType == null) {
                        breed = ObjectUtil.isNullOrEmpty(other) ? null : other;
                    } else {
                        breed = getString(petType.getLabelResId());

                        if (!ObjectUtil.isNullOrEmpty(other)) {
                            if (petType != PetType.Other)
                                breed = String.format("%1$s %2$s %3$s", breed, getString(R.string.label_bullet), other);
                            else
                                breed = other;
                        }
                    }

                    initialiseHouseholdContent(layoutInflater, petLinearLayout, i, topPadding, accountPet.getName(), breed, textColor);
                }
            } else {
                initialiseHouseholdContent(layoutInflater, petLinearLayout, 0, topPadding, getString(R.string.label_pets), getString(R.string.label_not_provided), textColor);
            }

            // Pets come last, so the row count is not advanced here.
            removeView(petLinearLayout, length);
        }
    }

    /**
     * Returns the entry container of the section row at index row, inflating and appending a new
     * row when the container has fewer children; the icon is set each time because a reused row
     * may have held another section.
     */
    private ViewGroup initialiseHousehold(LayoutInflater layoutInflater, ViewGroup contentLinearLayout, int row, int drawableResId) {
        View view;

        if (row < contentLinearLayout.getChildCount()) {
            view = contentLinearLayout.getChildAt(row);
        } else {
            view = layoutInflater.inflate(R.layout.view_item_household, contentLinearLayout, false);

            contentLinearLayout.addView(view);
        }

        ImageView iconImageView = view.findViewById(R.id.imageView_icon);

        iconImageView.setImageResource(drawableResId);

        return view.findViewById(R.id.linearLayout_household_content);
    }

    /**
     * Entry lines follow the same reuse-or-append rule; every line after the first gets top
     * padding, and both texts go through ObjectUtil.getHtmlSpanned.
     */
    private void initialiseHouseholdContent(LayoutInflater layoutInflater, ViewGroup householdLinearLayout, int row, int topPadding, String label, String value, int textColor) {
        View view;

        if (row < householdLinearLayout.getChildCount()) {
            view = householdLinearLayout.getChildAt(row);
        } else {
            view = layoutInflater.inflate(R.layout.view_item_household_content, householdLinearLayout, false);

            householdLinearLayout.addView(view);
        }

        if (row > 0)
            view.setPadding(0, topPadding, 0, 0);

        TextView labelTextView = view.findViewById(R.id.textView_label);
        TextView valueTextView = view.findViewById(R.id.textView_value);

        valueTextView.setTextColor(textColor);
        labelTextView.setText(ObjectUtil.getHtmlSpanned(label));
        valueTextView.setText(ObjectUtil.getHtmlSpanned(value));
    }

    /**
     * Removes children from the last one down to index length, which keeps the remaining indices
     * valid; with 3 children and length 1 it removes index 2, then index 1.
     */
    private void removeView(ViewGroup linearLayout, int length) {
        int childCount = linearLayout.getChildCount();

        for (int i = childCount - 1; i >= length; i--) {
            linearLayout.removeViewAt(i);
        }
    }

    /**
     * Real entries use the feed text colour and the placeholder uses the hint colour.
     */
    private int getTextColor(Resources resources, boolean hasData) {
        return hasData ? CompatUtil.getInstance().getColor(resources, R.color.feed_text) : CompatUtil.getInstance().getColor(resources, R.color.text_hint);
    }

    /**
     * Only non-empty arrays are attached, so the edit screen gets no key for an empty section.
     */
    private void intentEditHousehold() {
        Activity activity = getActivity();
        Gson gson = new Gson();
        Intent intent = new Intent(activity, HouseholdActivity.class);

        if (accountRelationships != null && accountRelationships.length > 0) {
            intent.putExtra("param_account_relationships", gson.toJson(accountRelationships));
        }

        if (accountChildren != null && accountChildren.length > 0) {
            intent.putExtra("param_account_children", gson.toJson(accountChildren));
        }

        if (accountPets != null && accountPets.length > 0) {
            intent.putExtra("param_account_pets", gson.toJson(accountPets));
        }

        // The result is delivered to the activity, not to this fragment, under request code
        // AppConstants.REQUEST_CODE_EDIT.
        activity.startActivityForResult(intent, AppConstants.REQUEST_CODE_EDIT);
    }

    /**
     * Always sends the member-profile category and screen, since editing is offered only on the
     * own profile.
     */
    private void sendEvent() {
        Context context = getContext();

        GAManager.getInstance().sendEvent(context, R.string.GA_CATEGORY_MEMBER_PROFILE, R.string.GA_ACTION_EDIT_HOUSEHOLD_TAPPED, 0, getString(R.string.GA_SCREEN_MEMBER_PROFILE));
    }
    //endregion
}
