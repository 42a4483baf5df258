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
import au.com.belverex.api.data.account.AccountDetails;
import au.com.belverex.api.data.account.AccountPrivacy;
import au.com.belverex.ui.GABaseFragment;
import au.com.belverex.utils.CompatUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ObjectUtil;

/**
 * This class is responsible for populating the user's home phone number, mobile number and email into
 * the appropriate views. It also shows "Edit" button so the user can tap to edit their contact info - see
 * AccountContactActivity.
 */
public class AccountContactFragment extends GABaseFragment {
    /**
     * Assigned only by newInstance. The no-argument constructor leaves accountDetails null and
     * myProfile false, and initialise, update and intentEditContact all dereference accountDetails
     * and its AccountPrivacy.
     */
    private View fragmentView;
    private AccountDetails accountDetails;
    private boolean myProfile;

    public AccountContactFragment() {

    }

    public static AccountContactFragment newInstance(AccountDetails accountDetails, boolean myProfile) {
        AccountContactFragment fragment = new AccountContactFragment();
        fragment.accountDetails = accountDetails;
        fragment.myProfile = myProfile;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_account_contact, container, false);
        // fragmentView must be assigned before initialise, which looks up its content layout and
        // edit label.
        initialise(inflater);
        return fragmentView;
    }

    /**
     * Updates user's contact info after user saves the contact info from AccountContactActivity.
     */
    public void update(Intent data) {
        // The keys read here are the same ones intentEditContact sends. A missing string becomes
        // null and shows as "not provided"; a missing flag reads as false, so that item is treated
        // as hidden.
        Bundle extras = data.getExtras();
        if(extras != null) {
            // Data
            String email = extras.getString("email");
            String fixedPhone = extras.getString("param_home_phone");
            String mobilePhone = extras.getString("mobile");

            // Privacy
            boolean emailPublic = extras.getBoolean("param_flag_email");
            boolean phoneHomeVisible = extras.getBoolean("param_flag_home_phone");
            boolean phoneMobileVisible = extras.getBoolean("param_flag_mobile");

            accountDetails.setEmail(email);
            accountDetails.setFixedPhoneNumber(fixedPhone);
            accountDetails.setMobilePhoneNumber(mobilePhone);
            AccountPrivacy accountPrivacy = accountDetails.getAccountPrivacy();
            accountPrivacy.setPublicEmail(emailPublic);
            accountPrivacy.setHomePhoneSharing(phoneHomeVisible);
            accountPrivacy.setMobileSharing(phoneMobileVisible);

            // Re-running initialise rewrites the rows already in the layout by index rather than
            // adding a second set.
            initialise(this.getLayoutInflater());
        }
    }

    /**
     * Initialise the data in the view by adding user's information to the text views and setting up listeners.
     */
    private void initialise(LayoutInflater inflater) {
        ViewGroup contentLinearLayout = (ViewGroup)fragmentView.findViewById(R.id.linearLayout_content);

        // Rows are positional. Each item that is shown takes the next child slot, so a skipped
        // item moves later ones up. For example, with email hidden and home phone shown, home
        // phone fills row 0 and mobile fills row 1.
        int contactIndex = 0;
        contactIndex = initialiseEmail(inflater, contentLinearLayout, contactIndex);
        contactIndex = initialiseHomePhone(inflater, contentLinearLayout, contactIndex);
        initialiseMobile(inflater, contentLinearLayout, contactIndex);

        // Only the owner gets the Edit action. Other viewers see contact rows but cannot edit.
        if(myProfile) {
            TextView editTextView = (TextView)fragmentView.findViewById(R.id.textView_edit);
            editTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendEvent();
                    intentEditContact();
                }
            });
            editTextView.setText(R.string.label_edit);
            editTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Initialise email data. When the user is looking at their own profile, display email regardless of the privacy setting.
     * Otherwise, show the email only if it has been set to be public.
     */
    private int initialiseEmail(LayoutInflater inflater, ViewGroup contentLinearLayout, int contactIndex) {
        AccountPrivacy accountPrivacy = accountDetails.getAccountPrivacy();
        boolean emailPublic = accountPrivacy.isPublicEmail();

        // Unlike the phone numbers, a public email is shown to other viewers even when empty, in
        // which case it appears as "not provided".
        if(myProfile || emailPublic) {
            // The post-increment passes the current slot and advances the index for the next item.
            initialiseContact(inflater, contentLinearLayout, contactIndex++, R.drawable.ic_email, R.string.label_email,
                    accountDetails.getEmail(), emailPublic);
        }

        return contactIndex;
    }

    /**
     * Initialise home phone data. Show if the user is looking at their own profile, or if the number is not null or
     * empty and sharing is set to visible.
     */
    private int initialiseHomePhone(LayoutInflater inflater, ViewGroup contentLinearLayout, int contactIndex) {
        AccountPrivacy accountPrivacy = accountDetails.getAccountPrivacy();
        String homePhone = accountDetails.getFixedPhoneNumber();
        boolean homeSharing = accountPrivacy.isHomePhoneSharing();

        // The owner always sees the row. Anyone else sees it only when sharing is on and a number
        // exists.
        if (myProfile || (homeSharing && !ObjectUtil.isNullOrEmpty(homePhone))) {
            initialiseContact(inflater, contentLinearLayout, contactIndex++, R.drawable.ic_phone, R.string.label_home_phone,
                    homePhone, homeSharing);
        }

        return contactIndex;
    }

    /**
     * Initialise mobile data. Show if the user is looking at their own profile, or if the number is not null or
     * empty and sharing is set to visible.
     */
    private void initialiseMobile(LayoutInflater inflater, ViewGroup contentLinearLayout, int contactIndex) {
        AccountPrivacy accountPrivacy = accountDetails.getAccountPrivacy();
        String mobilePhone = accountDetails.getMobilePhoneNumber();
        boolean mobileSharing = accountPrivacy.isMobileSharing();

        if (myProfile || (mobileSharing && !ObjectUtil.isNullOrEmpty(mobilePhone))) {
            // Mobile is the last item, so the index is not advanced or returned.
            initialiseContact(inflater, contentLinearLayout, contactIndex, R.drawable.ic_mobile, R.string.label_mobile,
                    mobilePhone, mobileSharing);
        }
    }

    /**
     * Reuses the child at contactIndex when one exists; otherwise inflates a new row and appends
     * it. The row is inflated unattached and then added so that it picks up the parent's layout
     * params.
     */
    private void initialiseContact(LayoutInflater inflater, ViewGroup contentLinearLayout, int contactIndex,
                                   int iconResId, int labelResId, String data, boolean privacy) {
        View contactView = null;
        if(contactIndex < contentLinearLayout.getChildCount()) {
            contactView = contentLinearLayout.getChildAt(contactIndex);
        } else {
            contactView = inflater.inflate(R.layout.view_item_contact, contentLinearLayout, false);
            contentLinearLayout.addView(contactView);
        }

        ImageView iconImageView = (ImageView)contactView.findViewById(R.id.imageView_icon);
        TextView labelTextView = (TextView)contactView.findViewById(R.id.textView_label);
        TextView valueTextView = (TextView)contactView.findViewById(R.id.textView_value);

        iconImageView.setImageResource(iconResId);
        labelTextView.setText(labelResId);

        Resources resources = this.getResources();
        int color;
        // With no value there is nothing to share, so the text is greyed and the Shown/Hidden
        // label is cleared.
        if(ObjectUtil.isNullOrEmpty(data)) {
            data = getString(R.string.label_not_provided);
            color = CompatUtil.getInstance().getColor(resources, R.color.text_hint);
            setShownTextView(contactView, -1);
        } else {
            color = CompatUtil.getInstance().getColor(resources, R.color.feed_text);
            // privacy true means the item is visible to others.
            setShownTextView(contactView, privacy ? R.string.label_shown : R.string.label_hidden);
        }

        valueTextView.setText(data);
        valueTextView.setTextColor(color);
    }

    /**
     * Show the Shown/Hidden label next to the item depending whether the privacy is public or not.
     */
    private void setShownTextView(View view, int labelResId) {
        // The Shown/Hidden label is only written for the owner. Other viewers only ever get items
        // that are visible to them.
        if(myProfile) {
            TextView shownTextView = (TextView)view.findViewById(R.id.textView_shown);

            // -1 is the sentinel for "no label" and clears the text.
            if(labelResId != -1) {
                shownTextView.setText(labelResId);
            } else {
                shownTextView.setText(null);
            }
        }
    }

    /**
     * Start AccountContactActivity so user can edit their contact.
     */
    private void intentEditContact() {
        Activity activity = this.getActivity();
        AccountPrivacy accountPrivacy = accountDetails.getAccountPrivacy();
        Intent editContactIntent = new Intent(activity, AccountContactActivity.class);
        editContactIntent.putExtra("email", accountDetails.getEmail());
        editContactIntent.putExtra("param_home_phone", accountDetails.getFixedPhoneNumber());
        editContactIntent.putExtra("mobile", accountDetails.getMobilePhoneNumber());
        editContactIntent.putExtra("param_flag_email", accountPrivacy.isPublicEmail());
        editContactIntent.putExtra("param_flag_home_phone", accountPrivacy.isHomePhoneSharing());
        editContactIntent.putExtra("param_flag_mobile", accountPrivacy.isMobileSharing());
        // The request is started on the host activity, so the result arrives in the activity's
        // onActivityResult, not this fragment's. The activity has to pass it on to update.
        activity.startActivityForResult(editContactIntent, AppConstants.REQUEST_CODE_EDIT);
    }

    private void sendEvent() {
        Context context = getContext();
        GAManager.getInstance().sendEvent(context, R.string.GA_CATEGORY_MEMBER_PROFILE, R.string.GA_ACTION_EDIT_CONTACT_DETAILS_TAPPED, 0,
                getString(R.string.GA_SCREEN_MEMBER_PROFILE));
    }
}
