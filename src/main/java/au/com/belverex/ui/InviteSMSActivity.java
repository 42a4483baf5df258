/*
 * Lets the user pick phone numbers from device contacts or type them by hand, then opens a
 * messaging app addressed to all of them, with an invite text carrying the user's referral code.
 * The flow matches InviteEmailActivity: onCreate sets up the views, onResume checks the contacts
 * permission and starts the adapter's loader or shows a notice with a retry link, and
 * multipleContactSelected edits a clone of one contact's numbers until Done returns it to the
 * adapter. The Done menu item joins every number into one smsto address and finishes this screen
 * when the messaging app returns.
 */
package au.com.belverex.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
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

public class InviteSMSActivity extends GABaseActivity implements ContactsAdapter.OnContactSelectedListener
{
    /**
     * Request code for the messaging app launch; onActivityResult finishes this activity when it
     * comes back.
     */
    private static final int REQUEST_CODE_SMS = 101;

    private ContactsAdapter contactsAdapter;
    private ListView listView;
    private ListView listViewLetters;
    private EditText phoneText;
    /**
     * Hand-entered numbers shared with phonesAdapter, which displays the same list, so each add is
     * followed by notifyDataSetChanged. They are appended after the contact numbers when sending.
     */
    private ArrayList<String> manuallyAddedPhones;
    private View permissionDisabledFrameLayout;
    /**
     * Last known permission outcome. Starting from None makes the first onResume act in either
     * case, and later resumes act only when the live permission differs from it.
     */
    private DevicePermissionRequest currentDevicePermissionRequest = DevicePermissionRequest.None;

    /**
     * Working copy of the contact in the multi-select panel; its phone list is rebuilt from the
     * ticks and handed to the adapter on Done.
     */
    private ContactsAdapter.ContactData selectedContactData;
    private ItemWithCloseAdapter phonesAdapter;
    private ListView listViewMultiple;

    //region Activity impl

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite_sms);

        // The views and adapters created here must exist before onResume, because
        // validatePermission and updatePermissionUI use them.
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
                // Closes the panel and hands the edited clone, possibly with no phones, to the
                // adapter.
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

        // Rechecks on every resume, so a change made in system settings while the screen was away
        // is noticed.
        validatePermission();
    }

    /**
     * If the permission is held and the state is not yet Granted, it requests and loads; if it is
     * missing and the state is not already Denied, it records Denied and shows the notice. A
     * resume with no change does nothing.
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

    @Override
    protected void resumeLastOperation()
    {

    }

    private void setupListLetters()
    {
        listViewLetters = (ListView) findViewById(R.id.listLetters);

        // Breaks the alphabet resource into single characters; the loop drops empty or null pieces
        // that splitting on the empty pattern can produce.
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

                // The row scrolled to is the letter's index within the adapter's letter-positions
                // list.
                int letterRow = contactsAdapter.getLetterPositions().indexOf(letter);

                listView.smoothScrollToPosition(letterRow);
            }
        });
    }

    private void setupManuallyEnteredMailComponents()
    {
        phoneText = (EditText) findViewById(R.id.editTextPhone);
        manuallyAddedPhones = new ArrayList<>();

        ListView manuallyAddedButtonsList = (ListView) findViewById(R.id.list_other_phones);

        phonesAdapter = new ItemWithCloseAdapter(this,
                                                              manuallyAddedPhones);

        manuallyAddedButtonsList.setAdapter(phonesAdapter);

        findViewById(R.id.buttonAddPhone).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // checkDataEntry here only rejects blank input, so any non-blank text is added as
                // typed, with no format check and no duplicate check.
                if (checkDataEntry())
                {
                    manuallyAddedPhones.add(phoneText.getText()
                                                     .toString());
                    phonesAdapter.notifyDataSetChanged();
                    phoneText.setText("");
                }
            }
        });
    }

    private void setupContactsList()
    {
        // Flags are (false, true), the reverse of the email screen. The adapter starts empty, and
        // initContactLoader is called on it once the permission is granted.
        contactsAdapter = new ContactsAdapter(InviteSMSActivity.this, false, true, new ArrayList<ContactsAdapter.ContactData>());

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

    private void setupPermissionDisabled()
    {
        permissionDisabledFrameLayout = findViewById(R.id.frameLayout_permission_disabled);
        TextView permissionNoticeTextView = (TextView) findViewById(R.id.textView_permission_disabled);

        Resources resources = InviteSMSActivity.this.getResources();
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
        // The link text is formatted into the template and then found with indexOf, so the span
        // covers its first occurrence. Example: a link text of 10 characters starting at index 3
        // gets a span over indices 3 to 13.
        String fullTextString = String.format(getString(R.string.label_or_enter_mobile_number), linkTextString);

        int linkTextStartIndex = fullTextString.indexOf(linkTextString);
        int linkTextEndIndex = linkTextStartIndex + linkTextString.length();
        SpannableString spannableString = new SpannableString(fullTextString);
        spannableString.setSpan(linkTouchableSpan, linkTextStartIndex, linkTextEndIndex, 0);
        // A highlight color of 0 removes the default press highlight; the movement method lets
        // taps reach the span.
        permissionNoticeTextView.setHighlightColor(0);
        permissionNoticeTextView.setMovementMethod(new LinkTouchMovementMethod());
        permissionNoticeTextView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    /**
     * An AppSettings result is ignored and leaves the stored state as it was, so the next resume
     * re-checks. Other results are stored and drive the views; Granted also starts the loader.
     */
    private void loadContactList()
    {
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
                        contactsAdapter.initContactLoader(InviteSMSActivity.this);
                    }
                    updatePermissionUI(result);
                }
            }
        });
    }

    /**
     * Granted shows the contact and letter lists and hides the notice; every other state shows the
     * notice instead.
     */
    private void updatePermissionUI(DevicePermissionRequest result)
    {
        listView.setVisibility(result == DevicePermissionRequest.Granted ? View.VISIBLE : View.INVISIBLE);
        listViewLetters.setVisibility(result == DevicePermissionRequest.Granted ? View.VISIBLE : View.INVISIBLE);

        permissionDisabledFrameLayout.setVisibility(result == DevicePermissionRequest.Granted ? View.INVISIBLE : View.VISIBLE);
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
        if (item.getItemId() == R.id.action_done)
        {
            startSMSActivity();
            return true;
        }
        else if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Accepts any text that is non-blank after trimming. Otherwise it focuses the field, shows a
     * toast and returns false.
     */
    private boolean checkDataEntry()
    {
        if (phoneText.getText() != null && !phoneText.getText()
                                                     .toString()
                                                     .trim()
                                                     .equals(""))
            return true;
        else
        {
            //No text Entered!
            phoneText.requestFocus();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string
                                                                                     .no_data_entered),
                           Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void startSMSActivity()
    {
        // Every phone of each selected contact, followed by each manual entry, is appended with a
        // trailing comma. Example: a contact with numbers 123 and 456 plus a manual 789 gives
        // "123,456,789,".
        List<ContactsAdapter.ContactData> selectedContactsdata = contactsAdapter.getSelectedContacts();

        String recipients = "";
        for (ContactsAdapter.ContactData contactData : selectedContactsdata)
            for (int k = 0; k < contactData.getPhones()
                                           .size(); k++)
                recipients += contactData.getPhones()
                                         .get(k)
                                         .getValue() + ",";

        for (String string : manuallyAddedPhones)
            recipients += string + ",";

        // With no recipients, no intent is started and no event is logged.
        if (!recipients.equals(""))
        {
            // All recipients go into the smsto address itself, including the final trailing comma.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + recipients));

            String relativeUrl = Preferences.getUserAccount(getApplicationContext())
                                            .getReferralCode();
            String url = "https://app.example/join/androidsms/" + relativeUrl;

            // The message body goes in the "sms_body" extra, formatted with a link built from a
            // fixed prefix and the account's referral code.
            intent.putExtra("sms_body", String.format(getResources().getString(R.string
                                                                                       .invite_sms_text),
                                                      url));

            startActivityForResult(intent, REQUEST_CODE_SMS);

            String screenName = getString(R.string.GA_SCREEN_INVITE_VIA_SMS);
            // Logged right after the launch, before it is known whether a message was sent.
            GAManager.getInstance()
                     .sendEvent(getString(R.string.GA_CATEOGORY_INVITE), getString(R.string
                                                                                           .GA_ACTION_INVITE_SMS), getString(R.string.GA_LABEL_INVITE_SMS), screenName);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
        // Any return from the messaging app, whatever the result code, closes this screen.
        case REQUEST_CODE_SMS:
            InviteSMSActivity.this.finish();
            break;
        }


    }

    /**
     * Clones the contact, shows the panel with one row per phone in the original's order, then
     * empties the clone's phones so only ticked rows end up in it. Row positions index the
     * original phone list: a tick adds that entry through addPhoneIfNotThere, and an untick
     * removes the same entry from the clone.
     */
    @Override
    public void multipleContactSelected(final ContactsAdapter.ContactData contactData)
    {
        selectedContactData = contactData.clone();
        findViewById(R.id.layout_multi_contacts).setVisibility(View.VISIBLE);
        ArrayList<ListItemData> items = new ArrayList<>();
        ContactsAdapter.ContactInfo numberData;
        ListItemData itemData;
        for (int i = 0; i < contactData.getPhones().size(); i++)
        {
            numberData = contactData.getPhones().get(i);

            itemData = new ListItemData();
            itemData.setId(numberData.getValue());
            // The label is the type directly followed by the number, with no separator; the id is
            // the number alone.
            itemData.setName(numberData.getType() + numberData.getValue());

            items.add(i, itemData);
        }

        selectedContactData.setPhones(new ArrayList<ContactsAdapter.ContactInfo>());

        final MultiSelectAdapter adapter = new MultiSelectAdapter(InviteSMSActivity.this, items);

        listViewMultiple.setAdapter(adapter);

        adapter.setOnSelectedListener(new MultiSelectAdapter.OnSelectedListener()
        {
            @Override
            public void itemSelected(int position)
            {
                selectedContactData.addPhoneIfNotThere(contactData.getPhones().get(position));
            }

            @Override
            public void itemDeselected(int position)
            {
                selectedContactData.getPhones().remove(contactData.getPhones().get(position));
            }
        });

    }
}
