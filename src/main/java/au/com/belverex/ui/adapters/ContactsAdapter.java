/*
 * Shows the device's contacts as a selectable list with letter headers, filled from a
 * CursorLoader. initContactLoader starts the loader, and onCreateLoader picks an email query or a
 * phone query from the two flags. onLoadFinished folds the one-row-per-email-or-number cursor into
 * one ContactData per contact id, records header letters and gives sort keys to an
 * AlphabetIndexer, then refreshes the list. getView draws each row and wires a toggle that adds
 * the contact to or removes it from selectedContacts. Callers read that selection and push edited
 * contacts back through updateSelectedContact.
 */
package au.com.belverex.ui.adapters;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.annotation.RequiresPermission;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import au.com.belverex.R;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class ContactsAdapter extends ArrayAdapter<ContactsAdapter.ContactData> implements SectionIndexer, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Built once in the constructor from the application context and reused by getView.
	 */
	private final LayoutInflater mInflater;
	/**
	 * Built with a null cursor; onLoadFinished gives it a cursor and onLoaderReset clears it
	 * again.
	 */
	private final AlphabetIndexer mAlphabetIndexer;
	private OnContactSelectedListener onContactSelectedListener;
	/**
	 * Contacts the user has ticked, matched by contact id through ContactData.equals; getView
	 * reads it to choose each row's icon.
	 */
	private final List<ContactData> selectedContacts;
	/**
	 * The list getCount, getItem and getView read; onLoadFinished swaps in a new list, so the one
	 * passed to the super constructor stops being used after the first load.
	 */
	private ArrayList<ContactData> contacts;
	/**
	 * Filled by getView so that index N holds the name last drawn at row N, with "" padding for
	 * rows not yet drawn.
	 */
	private final ArrayList<String> namesForHeader;
	/**
	 * When true the query reads email rows and each contact gathers email addresses; this
	 * overrides the phone flag when merging rows.
	 */
	private boolean showOnlyContactsWithEmail = false;
    private boolean showOnlyContactsWithPhoneNo = false;
	/**
	 * Parallel to contacts after a load: the header letter for each contact that starts a new
	 * letter, otherwise "".
	 */
	private final ArrayList<String> letterPositions;
	private final Context context;

	/**
	 * Caches one row's child views on the row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView text1;
		TextView textLetter;
		ImageView imageThumbnail;
		ImageView imageSelect;
		TextView textPosition;
	}

	/**
	 * One email address or phone number with a display prefix such as "Home: ".
	 */
	public class ContactInfo {
        final String type;
        final String value;
                
        public ContactInfo(String type, String value) {
            this.type = type;
            this.value = value;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        /**
         * Hash and equality use only value, so the same address under two types counts as one
         * entry.
         */
        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof ContactInfo) && (o == this || this.value.equals(((ContactInfo) o).value));
        }
    }

    /**
     * One contact, keyed by the contact id, with the emails or phones merged from its cursor rows.
     */
    public class ContactData {
        private String id;
        private String name;
        private ArrayList<ContactInfo> emails = new ArrayList<ContactInfo>();
        private ArrayList<ContactInfo> phones = new ArrayList<ContactInfo>();
        private String photoUrl;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPhotoUrl(String photoUrl) {
            this.photoUrl = photoUrl;
        }
        
        public void setId(String id) {
            this.id = id;
        }

        public ArrayList<ContactInfo> getEmails() {
            return emails;
        }

        public void setEmails(ArrayList<ContactInfo> emails) {
            this.emails = emails;
        }
        
        /**
         * Adds the entry unless an equal value is already held; a null entry is ignored.
         */
        public void addEmailIfNotThere(ContactInfo info) {
            if (info == null) {
                return;
            }
            if (!emails.contains(info)) {
                emails.add(info);
            }
        }

        /**
         * Adds the entry unless an equal value is already held.
         */
        public void addPhoneIfNotThere(ContactInfo info) {
            if (phones == null) {
                return;
            }
            if (!phones.contains(info)) {
                phones.add(info);
            }
        }

        public ArrayList<ContactInfo> getPhones() {
            return phones;
        }

        public void setPhones(ArrayList<ContactInfo> phones) {
            this.phones = phones;
        }

        /**
         * Hash and equality use only id, which is what lets onLoadFinished find an earlier row for
         * the same contact with indexOf.
         */
        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof ContactData) && (o == this || this.id.equals(((ContactData) o).id));
        }

        /**
         * The copy shares the same email and phone lists as the source, so changing those lists
         * through either object changes both.
         */
        @Override
        public ContactData clone() {
            ContactData clone = new ContactData();
            clone.setName(name);
            clone.setId(id);
            clone.setEmails(emails);
            clone.setPhones(phones);
            clone.setPhotoUrl(photoUrl);
            return clone;
        }
    }

	/**
	 * Query settings for the loader. The column indices below are positions in PROJECTION and
	 * PROJECTION_EMAIL, which list the same columns in the same order apart from the last two.
	 */
	public interface ContactsQuery {

		final static int QUERY_ID = 1;

        /**
         * Keeps only rows with a non-empty display name in a visible group; SELECTION_WITH_PHONE
         * also requires the contact to have a phone number.
         */
        @SuppressLint("InlinedApi")
        final static String SELECTION = ContactsContract.Contacts.DISPLAY_NAME + ("<>''") + " AND "
                    + Contacts.IN_VISIBLE_GROUP + ("=1") + " ";
        final static String SELECTION_WITH_PHONE = ContactsContract.Contacts.DISPLAY_NAME + ("<>''") + " AND "
                    + Contacts.IN_VISIBLE_GROUP + ("=1") + " " + " AND " + Contacts.HAS_PHONE_NUMBER + ("=1") + " ";

        @SuppressLint("InlinedApi")
		final static String SORT_ORDER = Contacts.SORT_KEY_PRIMARY;

		/**
		 * DISPLAY_NAME_PRIMARY is at index 2, thumbnail 3, contact id 4 and sort key 5; index 6 is
		 * the number or address and 7 its type, in either projection.
		 */
		final static int DISPLAY_NAME = 2;
		final static int PHOTO_THUMBNAIL_DATA = 3;
        final static int CONTACT_ID = 4;
        final static int SORT_KEY = 5;
        final static int EMAIL_OR_PHONE = 6;
        final static int TYPE = 7;
		
		/**
		 * Both URIs point at data rows, one row per phone number or email address, with a
		 * "distinct" query parameter appended.
		 */
		public final static Uri CONTENT_URI_CONTACTS = android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build();
        public final static Uri CONTENT_URI_EMAILS = android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build();

        @SuppressLint("InlinedApi")
        final static String[] PROJECTION = {
				
				Phone._ID, 
                Phone.LOOKUP_KEY, 
				Phone.DISPLAY_NAME_PRIMARY,
				Phone.PHOTO_THUMBNAIL_URI,
				Phone.CONTACT_ID,
				Phone.SORT_KEY_PRIMARY,
                android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
                android.provider.ContactsContract.CommonDataKinds.Phone.TYPE };
        
        @SuppressLint("InlinedApi")
        final static String[] PROJECTION_EMAIL = { 
        
        Phone._ID, 
        Phone.LOOKUP_KEY, 
        Phone.DISPLAY_NAME_PRIMARY,
        Phone.PHOTO_THUMBNAIL_URI,
        Phone.CONTACT_ID,
        Phone.SORT_KEY_PRIMARY,
        android.provider.ContactsContract.CommonDataKinds.Email.ADDRESS,
        android.provider.ContactsContract.CommonDataKinds.Email.TYPE };
	}

	/**
	 * The contacts list is shared with the caller until the first load replaces it. The indexer
	 * reads the sort key column using the letters in the alphabet string resource.
	 */
	public ContactsAdapter(Activity activity, boolean showOnlyContactsWithEmail, boolean showOnlyContactsWithPhoneNo, ArrayList<ContactData> contacts) {
		super(activity.getApplicationContext(), R.layout.contacts_list_item, contacts);
		this.contacts = contacts;
		context = activity.getApplicationContext();
		this.showOnlyContactsWithEmail = showOnlyContactsWithEmail;		
        this.showOnlyContactsWithPhoneNo = showOnlyContactsWithPhoneNo;
		mInflater = LayoutInflater.from(context);
		String alphabet = context.getString(R.string.alphabet);
		mAlphabetIndexer = new AlphabetIndexer(null, ContactsQuery.SORT_KEY, alphabet);
		namesForHeader = new ArrayList<String>();
		selectedContacts = new ArrayList<ContactData>();
		letterPositions = new ArrayList<String>();
	}

	/**
	 * Starts or reconnects to loader QUERY_ID with this adapter as callbacks; the results arrive
	 * in onLoadFinished.
	 */
	@RequiresPermission(allOf = { Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS })
    public void initContactLoader(Activity activity) {
        activity.getLoaderManager().initLoader(ContactsQuery.QUERY_ID, null, this);
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public ContactData getItem(int position) {
		return contacts.get(position);
	}

	/**
	 * Ids are list positions, so they change whenever a reload reorders the list.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A new row gets its holder and a click listener once. The listener reads the row's
		// position from the hidden textPosition view, because a recycled row may show a different
		// contact than when it was created.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contacts_list_item, parent, false);
			holder = new ViewHolder();
			holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
			holder.textLetter = (TextView) convertView.findViewById(R.id.textLetter);
			holder.textPosition = (TextView) convertView.findViewById(R.id.position);
			holder.imageThumbnail = (ImageView) convertView.findViewById(R.id.imageThumbnail);
			holder.imageSelect = (ImageView) convertView.findViewById(R.id.imageSelect);
			holder.imageSelect.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The parent of the icon's parent is taken as the row's LinearLayout, which
					// holds the position TextView.
					LinearLayout layout = ((LinearLayout) v.getParent().getParent());
					TextView textPosition = (TextView) layout.findViewById(R.id.position);
					int pos = Integer.valueOf(textPosition.getText().toString());
					// Ticking again removes the contact and restores the add icon.
					if (selectedContacts.contains(contacts.get(pos))) {
						selectedContacts.remove(contacts.get(pos));
						((ImageView) v).setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_addcontact));
					} else {

                        // The listener is called only for the filter in use: in email mode when
                        // the contact has more than two emails, in phone mode when it has more
                        // than two numbers. In both cases the contact is still added.
                        if (   (showOnlyContactsWithEmail && contacts.get(pos).getEmails().size()>1) 
                        || (showOnlyContactsWithPhoneNo && contacts.get(pos).getPhones().size()>1)) 
						if (onContactSelectedListener != null) {
							onContactSelectedListener.multipleContactSelected(contacts.get(pos));
						}
						selectedContacts.add(contacts.get(pos));
						((ImageView) v).setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_contactadded));
					}
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final String contactName = contacts.get(position).name;
		final String photoUrl = contacts.get(position).photoUrl;

		// The icon is reset on every bind, so a recycled row does not keep the previous contact's
		// selected state.
		if (selectedContacts.contains(contacts.get(position))) {
			holder.imageSelect.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_contactadded));
		} else {
			holder.imageSelect.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_addcontact));
		}

		// Header letters compare this row with the name of the previous contact in the list.
		// For example, "alice" after "Adam" both give "A", so the letter is hidden.
		String header = "";
		if (position > 0) {
			header = contacts.get(position - 1).name;
		}

		String currentHeader = "";
		// An empty name gives no header letter, and a name that differs from its predecessor's
		// letter shows the letter; the first row always compares against "".
		if (contactName.length() > 0) {
			currentHeader = contactName.toUpperCase(Locale.getDefault()).substring(0, 1);
		}

		String previousHeader = "";
		if (header.length() > 0) {
			previousHeader = header.toUpperCase(Locale.getDefault()).substring(0, 1);
		}

		if (previousHeader.equals(currentHeader) == false) {
			holder.textLetter.setText(currentHeader);
			holder.textLetter.setVisibility(View.VISIBLE);
		} else {
			holder.textLetter.setVisibility(View.GONE);
		}

		holder.text1.setText(contactName);

		// The photo URL may be null for contacts without a thumbnail.
		Picasso.with(context).load(photoUrl).into(holder.imageThumbnail);

		// Writes the position that the click listener parses back with Integer.valueOf.
		holder.textPosition.setText(position + "");
		// Drops the old name at this position before inserting the new one so the slot is replaced
		// rather than shifted.
		if (namesForHeader.size() > position) {
			namesForHeader.remove(position);
		}
		// Records the name for this position.
		while (namesForHeader.size() < position) {
			namesForHeader.add("");
		}
		// When position is 5 and the list holds 3 names, two "" entries are added first so the
		// name lands at index 5.
		namesForHeader.add(position, contactName);
		return convertView;
	}

	/**
	 * Section lookups go to the AlphabetIndexer, whose cursor holds one row per merged contact, so
	 * positions match rows in the list.
	 */
	@Override
	public Object[] getSections() {
		return mAlphabetIndexer.getSections();
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		return mAlphabetIndexer.getPositionForSection(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		return mAlphabetIndexer.getSectionForPosition(position);
	}

	public interface OnContactSelectedListener {
		/**
		 * Called when the contact selected has multiple emails or phone numbers.
		 * 
		 * @param contactData
		 *            ContactData with the selected contact
		 */
		public void multipleContactSelected(ContactData contactData);
	}

	public void setOnContactSelectedListener(OnContactSelectedListener onContactSelectedListener) {
		this.onContactSelectedListener = onContactSelectedListener;
	}

	public List<ContactData> getSelectedContacts() {
		return selectedContacts;
	}
	
	public ArrayList<String> getLetterPositions() {
		return letterPositions;
	}

	/**
	 * An updated contact with no emails and no phones is dropped from the selection. Otherwise it
	 * replaces the entry with the same id, which must already be selected, or indexOf returns -1
	 * and set throws.
	 */
	public void updateSelectedContact(ContactData updatedContact) {
		if (updatedContact.getEmails().size() == 0 && updatedContact.getPhones().size() == 0) {
			selectedContacts.remove(updatedContact);
		} else {
			selectedContacts.set(selectedContacts.indexOf(updatedContact), updatedContact);
		}
        notifyDataSetChanged();
	}

    /**
     * Phone numbers are read by default and email addresses when showOnlyContactsWithEmail is set;
     * the phone filter only narrows the selection to contacts that have a number.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
        if (loaderID == ContactsQuery.QUERY_ID) {
            // Assign the filter selection criteria
            String selection = ContactsQuery.SELECTION;
            if (showOnlyContactsWithPhoneNo)
                selection = ContactsQuery.SELECTION_WITH_PHONE;
            // Starts the query
            
            Uri contenturi = ContactsQuery.CONTENT_URI_CONTACTS;
            String[] projection = ContactsQuery.PROJECTION;
            if (showOnlyContactsWithEmail) {
                contenturi = ContactsQuery.CONTENT_URI_EMAILS;
                projection = ContactsQuery.PROJECTION_EMAIL;
            }
            
            // Rows come sorted by the primary sort key, which onLoadFinished relies on to build
            // headers in a single pass.
            return new CursorLoader(context, contenturi, projection, selection, null, ContactsQuery.SORT_ORDER
            );
        }
        // Any other loader id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Rebuilds the contact list from the loaded cursor.
        if (loader.getId() == ContactsQuery.QUERY_ID && cursor != null) {
            // The indexer builds its sections from one row per merged contact, matching the list
            // below.
            MatrixCursor merged = new MatrixCursor(cursor.getColumnNames());
            // The indexer gets the merged cursor before rows are added; it reads only the SORT_KEY
            // column, which is the only value set in each row.
            mAlphabetIndexer.setCursor(merged);
            
            contacts = new ArrayList<ContactsAdapter.ContactData>();
            
            int index = 0;
            letterPositions.clear();
            String lastHeader = "";
            // Rewinds first because the loader may hand back a cursor that was already read.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                ContactData c = new ContactData();
                c.setId(cursor.getString(ContactsQuery.CONTACT_ID));
                c.setName(cursor.getString(ContactsQuery.DISPLAY_NAME));
                c.setPhotoUrl(cursor.getString(ContactsQuery.PHOTO_THUMBNAIL_DATA));
                
                // A contact with three numbers yields three rows with the same contact id; the
                // first creates the entry and the next two find it here and only add their
                // numbers.
                int i = contacts.indexOf( c );
                if ( i < 0 ) {
                    String currentHeader = "";
                    String name = c.getName();
                    if (name.length() > 0) {
                        currentHeader = name.toUpperCase(Locale.getDefault()).substring(0, 1);
                    }
                    String previousHeader = lastHeader;
                    lastHeader = currentHeader;
                    
                    
                    // The header letter is compared with the previous new contact, not the
                    // previous cursor row. For example, "Bob" after "alice" gives "B" against "A",
                    // so "B" is recorded.
                    if (previousHeader.equals(currentHeader) == false) {
                        letterPositions.add(index, currentHeader);
                    } else {
                        letterPositions.add(index, "");
                    }
                    // index counts new contacts, so letterPositions.add(index, ...) always appends
                    // and stays aligned with contacts.
                    index++;
                    
                    if (showOnlyContactsWithEmail) {
                        c.addEmailIfNotThere(new ContactInfo(getEmailType(cursor.getInt(ContactsQuery.TYPE)),
                                        cursor.getString(ContactsQuery.EMAIL_OR_PHONE)));
                    }

                    // Phone entries are gathered only when email mode is off, because in email
                    // mode column 6 holds an address.
                    if (showOnlyContactsWithPhoneNo && !showOnlyContactsWithEmail) {
                        c.addPhoneIfNotThere(new ContactInfo(getPhoneType(cursor.getInt(ContactsQuery.TYPE)),
                                        cursor.getString(ContactsQuery.EMAIL_OR_PHONE)));
                    }
                    
                    // Only the sort key column is set, giving one indexer row per new contact in
                    // list order.
                    Object[] row = new Object[cursor.getColumnCount()];
                    row[ContactsQuery.SORT_KEY] = cursor.getString(ContactsQuery.SORT_KEY);
                    merged.addRow(row);
                    contacts.add(c);
                } else {
                    ContactData prevContact = contacts.get(i);
                    
                    
                    // if contact already in the list, update details
                    if (showOnlyContactsWithEmail) {
                        prevContact.addEmailIfNotThere(new ContactInfo(getEmailType(cursor.getInt(ContactsQuery.TYPE)),
                                        cursor.getString(ContactsQuery.EMAIL_OR_PHONE)));
                    }

                    if (showOnlyContactsWithPhoneNo && !showOnlyContactsWithEmail) {
                        prevContact.addPhoneIfNotThere(new ContactInfo(getPhoneType(cursor.getInt(ContactsQuery.TYPE)),
                                        cursor.getString(ContactsQuery.EMAIL_OR_PHONE)));
                    }
                    // prevContact is already the element at i, so this set leaves the list as it
                    // was.
                    contacts.set(i, prevContact);
                }
            }
            
            // Called only when this load produced a cursor; a null cursor leaves the current list
            // untouched.
            notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Delete the reference to the cursor.
        if (loader.getId() == ContactsQuery.QUERY_ID) {
            // The indexer keeps the merged cursor until reset, when it is cleared.
            mAlphabetIndexer.setCursor(null);
        }
    }
           
	/**
	 * Maps an email type to a label prefix; any other type, including custom types, gives "" so
	 * the value shows without a prefix. getPhoneType does the same for phone types.
	 */
	private String getEmailType(int type) {

        String typeStr = "";

        switch (type) {
            case android.provider.ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                typeStr = "Home: ";
            break;
            case android.provider.ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                typeStr = "Work: ";
            break;
            case android.provider.ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                typeStr = "Mobile: ";
            break;
        }
        
        return typeStr;
    }

    private String getPhoneType(int type) {

        String typeStr = "";

        switch (type) {
            case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                typeStr = "Home: ";
            break;
            case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                typeStr = "Work: ";
            break;
            case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                typeStr = "Mobile: ";
            break;
        }
        
        return typeStr;
    }
}
