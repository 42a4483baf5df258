/*
 * Lets the user pick email addresses from device contacts or type them by hand, then hands them
 * all to a mail app as recipients of an invite that carries the user's referral code. onCreate
 * builds the contact list, letter index, manual-entry list, action bar and permission notice, and
 * onResume checks the contacts permission: once granted, the adapter's contact loader is started;
 * otherwise the notice is shown, and its link asks again. When the adapter reports a contact
 * through multipleContactSelected, a panel edits a clone of that contact's addresses until Done
 * passes it back. The Done menu item gathers every address and launches the send screen, and this
 * activity finishes when that screen returns.
 */
package au.com.belverex.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belverex.R;
import au.com.belverex.callback.IPermissionResult;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.DevicePermission;
import au.com.belverex.type.DevicePermissionRequest;
import au.com.belverex.ui.adapters.ContactsAdapter;
import au.com.belverex.ui.adapters.ItemWithCloseAdapter;
import au.com.belverex.ui.adapters.ListItemData;
import au.com.belverex.ui.adapters.MultiSelectAdapter;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.PermissionManager;
import au.com.belverex.utils.text.LinkTouchMovementMethod;
import au.com.belverex.utils.text.TouchableSpan;

import java.util.ArrayList;
import java.util.List;

public class InviteEmailActivity extends GABaseActivity implements ContactsAdapter.OnContactSelectedListener
{
    /**
     * Request code for the mail app launch; onActivityResult closes this screen when a result with
     * this code comes back.
     */
    private static final int REQUEST_CODE_EMAIL = 100;

    /**
     * Hand-typed addresses that passed checkDataEntry. emailAdapter displays this same list
     * object, so each add must be followed by notifyDataSetChanged. These addresses are appended
     * after the contact addresses when sending.
     */
    private ArrayList<String> manuallyAddedEmails;

    private ContactsAdapter contactsAdapter;
    private ListView listView;
    private ListView listViewLetters;
    private EditText emailText;
    private View permissionDisabledFrameLayout;
    /**
     * Last known outcome of the contacts permission. It starts as None, so the first onResume
     * always acts, whether the permission is held or not; after that, validatePermission compares
     * against it to avoid repeating work on every resume.
     */
    private DevicePermissionRequest currentDevicePermissionRequest = DevicePermissionRequest.None;

    /**
     * Working copy of the contact open in the multi-select panel; its email list holds only the
     * ticked addresses, and the Done button hands it to the adapter.
     */
    private ContactsAdapter.ContactData selectedContactData;
    private ItemWithCloseAdapter emailAdapter;
    /**
     * Holds the panel's list; it gets a fresh MultiSelectAdapter on every multipleContactSelected
     * call.
     */
    private ListView listViewMultiple;

    //region Activity impl

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_email);

        // These setup calls must finish before onResume, because validatePermission and
        // updatePermissionUI use listView, listViewLetters and permissionDisabledFrameLayout.
        setupContactsList();
        setupManuallyEnteredMailComponents();
        setupListLetters();
        setupActionBar();
        setupPermissionDisabled();
        findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hides the panel and gives the edited clone to the adapter. If no address was
                // ticked, the clone carries an empty email list.
                findViewById(R.id.layout_multi_contacts).setVisibility(View.GONE);
                contactsAdapter.updateSelectedContact(selectedContactData);
            }
        });

        listViewMultiple = (ListView) findViewById(R.id.listMultiselect);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Checked on every resume, so a permission granted or revoked in system settings while the
        // screen was away is picked up on return.
        validatePermission();
    }

    /**
     * Acts only when the live permission disagrees with the stored state. If the permission is
     * held but the state is not Granted, it requests it through loadContactList. If the permission
     * is missing and the state is not Denied, it marks Denied and shows the notice. Otherwise it
     * does nothing. Example: on the first resume with the permission held, the state is None, so
     * the loader path runs.
     */
    private void validatePermission()
    {
        boolean hasPermission = PermissionManager.getInstance().hasPermission(this, DevicePermission.Contacts);
        if (hasPermission && currentDevicePermissionRequest != DevicePermissionRequest.Granted)
        {
            loadContactList();
        }
        else if (!hasPermission && currentDevicePermissionRequest != DevicePermissionRequest.Denied)
        {
            currentDevicePermissionRequest = DevicePermissionRequest.Denied;
            updatePermissionUI(currentDevicePermissionRequest);
        }
    }

    private void setupListLetters()
    {
        listViewLetters = (ListView) findViewById(R.id.listLetters);

        // Splitting on the empty pattern gives one string per character, and it can yield an empty
        // leading element; the loop below keeps only non-empty, non-null entries.
        String[] letters = getResources().getString(R.string.alphabet).split("");
        ArrayList<String> letterList = new ArrayList<>();

        for (int i = 0; i < letters.length; i++)
            if (letters[i] != null && !letters[i].equals(""))
                letterList.add(letters[i]);


        ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.simple_list_item_small, letterList);
        listViewLetters.setAdapter(adapter);

        listViewLetters.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id)
            {
                String letter = ((TextView) view).getText().toString();

                // The tapped letter's index in the adapter's letter-positions list is taken as the
                // contact list row to scroll to.
                int letterRow = contactsAdapter.getLetterPositions().indexOf(letter);

                listView.smoothScrollToPosition(letterRow);
            }
        });
    }

    private void setupManuallyEnteredMailComponents()
    {
        emailText = (EditText) findViewById(R.id.editTextMail);
        manuallyAddedEmails = new ArrayList<>();

        ListView manuallyAddedButtonsList = (ListView) findViewById(R.id.list_other_emails);

        // The adapter wraps the same list that the add button appends to, so the two never drift
        // apart as long as notifyDataSetChanged follows each change.
        emailAdapter = new ItemWithCloseAdapter(this,
                                                              manuallyAddedEmails);

        manuallyAddedButtonsList.setAdapter(emailAdapter);

        findViewById(R.id.buttonAddEmail).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Adds the entered text only when checkDataEntry accepts it, then refreshes the
                // list and clears the field for the next entry. Repeated addresses are not
                // filtered out.
                if (checkDataEntry())
                {
                    manuallyAddedEmails.add(emailText.getText()
                                                     .toString());
                    emailAdapter.notifyDataSetChanged();
                    emailText.setText("");
                }
            }
        });
    }

    private void setupContactsList()
    {
        // The two flags are passed in the opposite order from the SMS screen (true, false). The
        // adapter starts with an empty list, and initContactLoader is called on it only after the
        // permission is granted.
        contactsAdapter = new ContactsAdapter(InviteEmailActivity.this, true, false, new ArrayList<ContactsAdapter.ContactData>());

        // Routes the adapter's multipleContactSelected callbacks to this activity.
        contactsAdapter.setOnContactSelectedListener(this);

        listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(contactsAdapter);
    }

    private void setupActionBar()
    {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_green)));
        getActionBar().setTitle(getResources().getString(R.string.invite_friends_to_nabo));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        getMenuInflater().inflate(R.menu.invite_friends, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The done item triggers sending; the home arrow behaves like the back button.
        if (item.getItemId() == R.id.action_done)
        {
            startEmailActivity();
            return true;
        }
        else if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupPermissionDisabled()
    {
        // Builds the notice shown without permission. Only the link text is clickable, and a tap
        // on it runs loadContactList to request the permission again.
        permissionDisabledFrameLayout = findViewById(R.id.frameLayout_permission_disabled);
        TextView permissionNoticeTextView = (TextView) findViewById(R.id.textView_permission_disabled);

        Resources resources = InviteEmailActivity.this.getResources();
        int linkColor = resources.getColor(R.color.main_green);
        int linkHighlightedColor = resources.getColor(R.color.main_green_pressed);

        TouchableSpan linkTouchableSpan = new TouchableSpan(linkColor,
                                                                    linkHighlightedColor,
                                                                    new View.OnClickListener()
                                                                    {
                                                                        @Override
                                                                        public void onClick(View v)
                                                                        {
                                                                            loadContactList();
                                                                        }
                                                                    });

        String linkTextString = getString(R.string.label_grant_nabo_access);
        // The link text is inserted into the template, then found again with indexOf to place the
        // span. Example: if the link text is 12 characters long and lands at index 5, the span
        // covers indices 5 to 17. indexOf returns the first occurrence, so the span lands on the
        // first copy if the link text also appears earlier in the template.
        String fullTextString = String.format(getString(R.string.label_or_enter_email), linkTextString);

        int linkTextStartIndex = fullTextString.indexOf(linkTextString);
        int linkTextEndIndex = linkTextStartIndex + linkTextString.length();
        SpannableString spannableString = new SpannableString(fullTextString);
        spannableString.setSpan(linkTouchableSpan, linkTextStartIndex, linkTextEndIndex, 0);
        // A highlight color of 0 turns off the default tap highlight, leaving the span's own two
        // colors in charge. The movement method is what lets taps on the text reach the span.
        permissionNoticeTextView.setHighlightColor(0);
        permissionNoticeTextView.setMovementMethod(new LinkTouchMovementMethod());
        permissionNoticeTextView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    private void loadContactList()
    {
        // The callback ignores an AppSettings result and leaves the stored state unchanged, so the
        // next onResume checks again after the user returns from settings. Any other result is
        // stored; Granted also starts the contact loader. In both cases the views are updated.
        PermissionManager.getInstance().requestPermission(this, DevicePermission.Contacts, new
                IPermissionResult()
        {
            @Override
            public void onRequestPermissionsResult(DevicePermissionRequest result) throws SecurityException
            {
                if (result != DevicePermissionRequest.AppSettings)
                {
                    currentDevicePermissionRequest = result;

                    if (result == DevicePermissionRequest.Granted)
                    {
                        contactsAdapter.initContactLoader(InviteEmailActivity.this);
                    }
                    updatePermissionUI(result);
                }
            }
        });
    }

    /**
     * Only Granted shows the two lists and hides the notice; any other value does the reverse.
     * INVISIBLE keeps the hidden views' layout space.
     */
    private void updatePermissionUI(DevicePermissionRequest result)
    {
        listView.setVisibility(result == DevicePermissionRequest.Granted ? View.VISIBLE : View.INVISIBLE);
        listViewLetters.setVisibility(result == DevicePermissionRequest.Granted ? View.VISIBLE : View.INVISIBLE);

        permissionDisabledFrameLayout.setVisibility(result == DevicePermissionRequest.Granted ? View.INVISIBLE : View.VISIBLE);
    }

    private boolean checkDataEntry()
    {
        if (emailText.getText() != null && !emailText.getText()
                                                     .toString()
                                                     .trim()
                                                     .equals(""))
            if (Patterns.EMAIL_ADDRESS.matcher(emailText.getText())
                                      .matches())
                return true;
            else
            {
                //Invalid entered mail Address!
                emailText.requestFocus();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string
                                                                                         .invalid_email),
                               Toast.LENGTH_SHORT).show();
                return false;
            }

        //No text Entered!
        emailText.requestFocus();
        Toast.makeText(getApplicationContext(), getResources().getString(R.string
                                                                                 .no_data_entered),
                       Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    protected void resumeLastOperation()
    {

    }

    //endregion

    private void startEmailActivity()
    {
        // Recipients are every address of each selected contact, followed by the manual list.
        // Duplicates are kept.
        List<ContactsAdapter.ContactData> selectedContactsData = contactsAdapter.getSelectedContacts();

        // Intent.setType clears the mailto data set by the constructor, so the recipients reach
        // the mail app only through EXTRA_EMAIL.
        Intent i = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        i.setType("text/html");

        // The subject is formatted with the account name. The message is formatted with a link
        // built from a fixed prefix plus the account's referral code.
        String subjectLine = String.format(getApplicationContext().getResources()
                                                                  .getString(R.string
                                                                                     .invite_email_subject),
                                           Preferences.getUserAccount(getApplicationContext())
                                                      .getName());
        String referralLink = String.format("%1$s%2$s", "https://app.example/join/androidemail/",
                                            Preferences.getUserAccount(getApplicationContext()).getReferralCode());
        String emailMessage = String.format(getResources().getString(R.string.invite_email_text),
                                            referralLink);

        i.putExtra(Intent.EXTRA_SUBJECT, subjectLine);
        // Html.fromHtml turns the message markup into styled text for the mail body.
        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailMessage));

        List<String> listString = new ArrayList<>();
        for (ContactsAdapter.ContactData contactData : selectedContactsData)
            for (int k = 0; k < contactData.getEmails()
                                           .size(); k++)
                listString.add(contactData.getEmails()
                                          .get(k)
                                          .getValue());

        for (String string : manuallyAddedEmails)
            listString.add(string);

        // With no recipients at all, nothing is launched and no event is logged.
        if (listString.size() > 0)
        {
            i.putExtra(Intent.EXTRA_EMAIL, listString.toArray(new String[listString.size()]));

            startActivityForResult(i, REQUEST_CODE_EMAIL);

            String screenName = getString(R.string.GA_SCREEN_INVITE_VIA_EMAIL);
            // The invite event is logged right after the launch, whether or not the user actually
            // sends the message.
            GAManager.getInstance()
                     .sendEvent(getString(R.string.GA_CATEOGORY_INVITE), getString(R.string
                                                                                           .GA_ACTION_INVITE_EMAIL), getString(R.string.GA_LABEL_INVITE_EMAIL), screenName);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return from the mail app closes this screen, whatever the result code, including a
        // cancel.
        switch (requestCode)
        {
        case REQUEST_CODE_EMAIL:
            InviteEmailActivity.this.finish();
            break;
        }

    }

    /**
     * Clones the contact and shows the panel with one row per address of the original contact, in
     * the same order, so a row position indexes the original email list directly. The clone's
     * emails are then emptied, so only ticked rows end up in it: a tick adds through
     * addEmailIfNotThere, and an untick removes the entry taken from the original at that
     * position.
     */
    @Override
    public void multipleContactSelected(final ContactsAdapter.ContactData contactData)
    {
        selectedContactData = contactData.clone();
        findViewById(R.id.layout_multi_contacts).setVisibility(View.VISIBLE);
        ArrayList<ListItemData> items = new ArrayList<>();
        ContactsAdapter.ContactInfo numberData;
        ListItemData itemData;
        for (int i = 0; i < contactData.getEmails().size(); i++)
        {
            numberData = contactData.getEmails().get(i);
            itemData = new ListItemData();
            itemData.setId(numberData.getValue());
            // The row label is the type joined directly to the address, with no separator; the id
            // is the address alone.
            itemData.setName(numberData.getType() + numberData.getValue());
            items.add(i, itemData);
        }

        selectedContactData.setEmails(new ArrayList<ContactsAdapter.ContactInfo>());

        final MultiSelectAdapter adapter = new MultiSelectAdapter(InviteEmailActivity.this, items);

        listViewMultiple.setAdapter(adapter);
        adapter.setOnSelectedListener(new MultiSelectAdapter.OnSelectedListener()
        {
            @Override
            public void itemSelected(int position)
            {
                selectedContactData.addEmailIfNotThere(contactData.getEmails().get(position));
            }

            @Override
            public void itemDeselected(int position)
            {
                selectedContactData.getEmails().remove(contactData.getEmails().get(position));
            }
        });
    }
}
