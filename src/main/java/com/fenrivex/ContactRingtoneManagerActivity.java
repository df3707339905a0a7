/*
 * Shows the device contacts with the titles of their custom ringtones, filtered by a search box,
 * and lets the user pick a new ringtone for a contact or clear it. onCreate queries the contacts
 * provider, collectDataFromCursor turns the rows into myPeople objects in contacts, and getData
 * turns those into the maps in data that the SimpleAdapter draws. refreshList repeats that chain
 * after every search edit. Tapping a row stores its map and contact id and launches
 * FenrivexSelectActivity; onActivityResult then writes the returned URI to the contact and the
 * returned title into the stored map.
 */
package com.fenrivex;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.AutoFitTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ellevia.fenrivex.R;

/**
 * Lists the contacts with their custom ringtones and lets the user
 * assign a new ringtone to a contact or remove the current one.
 */
public class ContactRingtoneManagerActivity extends AppCompatActivity implements TextWatcher {

	/**
	 * Row maps the adapter draws, keyed title, uri, ringtone, id and select; getData clears and
	 * refills this same list object, so the adapter built over it in onCreate stays bound to it.
	 */
	List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	/**
	 * Every contact row from the last query, sorted by collectDataFromCursor; getData filters from
	 * this list, not from the cursor.
	 */
	ArrayList<myPeople> contacts = new ArrayList<myPeople>();

	SimpleAdapter myadapter;
	/**
	 * Map and contact id of the row last tapped, kept across the trip to FenrivexSelectActivity so
	 * onActivityResult knows which contact and row to update.
	 */
	Map<String, Object> lastMap;
	String lastId;
	ListView list;
	/**
	 * Ringtone URI passed as the "uri" extra; contacts whose stored ringtone equals it get select
	 * set to true.
	 */
	String ringtong_uri;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Intent intent = getIntent();
		mRingtoneUri = intent.getData();

		ringtong_uri = intent.getStringExtra("uri");
		

		setContentView(R.layout.choose_contact);

		View back = findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// An empty filter adds no selection clause, so every contact is read.
		Cursor cursor = createCursor("");
		collectDataFromCursor(cursor);

		try {

			// Each key is bound to a view: title to the name text, ringtone (the ringtone's title)
			// to the ringarea layout, and id to the deleterings icon.
			myadapter = new SimpleAdapter(this, getData(""), R.layout.people_item_withring,
					new String[] { "title", "ringtone", "id" }, new int[] { R.id.name, R.id.ringarea, R.id.deleterings });
			myadapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, final Object data, String textRepresentation) {
					Log.d("aaa", "" + data);

					// The id is a String, so an ImageView here is the delete icon; its listener
					// keeps the contact id it was bound with, clears that contact's ringtone, then
					// blanks the matching row's title so ringarea hides on redraw.
					if ((view instanceof ImageView) & (data instanceof String)) {
						ImageView iv = (ImageView) view;

						iv.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) { 
								
								removeRingtoneToContact((String)data);
								for(Map<String, Object> m : ContactRingtoneManagerActivity.this.data)
								{
									if(data.equals(m.get("id")))
									{
										m.put("ringtone", "");
										((SimpleAdapter) getListView().getAdapter()).notifyDataSetChanged();
										break;
									}
								}
							}

						});

						return true;
					} else if ((view instanceof LinearLayout) & (data == null || data instanceof String)) {
						if (TextUtils.isEmpty((String) data)) {
							view.setVisibility(View.GONE);
						} else {
							view.setVisibility(View.VISIBLE);
							AutoFitTextView t = (AutoFitTextView)view.findViewById(R.id.ring);
							t.setText((String) data);
						}
					} else {
						// Returning false leaves the title key to SimpleAdapter's default text
						// binding.
						return false;
					}
					return true;
				}
			});
			getListView().setAdapter(myadapter);
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView parent, View view, int position, long id) {
					// SimpleAdapter reports the position as the item id, so this indexes data by
					// the tapped position.
					Map<String, Object> map = data.get((int) id);
					lastMap = map;
					
					chooseRingtongForContact((String) map.get("id"));

				}
			});
		} catch (SecurityException e) {
			// No permission to retrieve contacts?
			Log.e("Fenrivex", e.toString());
		}

		// Each edit in the search box reaches afterTextChanged, which rebuilds the list through
		// refreshList.
		mFilter = (TextView) findViewById(R.id.search_filter);
		if (mFilter != null) {
			mFilter.addTextChangedListener(this);
		}

		ImageView clear = (ImageView) findViewById(R.id.searchimageview);
		clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView search = (TextView) findViewById(R.id.search_filter);
				// Setting empty text also fires afterTextChanged, so the list is rebuilt there and
				// again by the refreshList call below.
				search.setText("");
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(findViewById(R.id.search_filter).getWindowToken(), 0);
				refreshList();
			}
		});
	}

	/**
	 * Looks the ListView up once and caches it in list.
	 */
	private AdapterView getListView() {
		if (list != null) {
			return list;
		} else {
			list = (ListView) findViewById(R.id.list);
			return list;
		}
	}

	
	
	
	/**
	 * Records the contact id for onActivityResult and opens the picker under request code 100, the
	 * code onActivityResult checks.
	 */
	void chooseRingtongForContact(String id) {
		lastId = id;
		Intent i = new Intent(this, FenrivexSelectActivity.class);
		i.putExtra("contactid", id);
		startActivityForResult(i, 100);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful reply to request 100 with an intent and a remembered row is applied;
		// the reply must carry ringtone_uri for the contact and ringtone_title for the row's
		// label.
		if(requestCode == 100&& resultCode == Activity.RESULT_OK && data != null&& lastMap  != null  )
		{
			assignRingtoneToContact(lastId, data.getStringExtra("ringtone_uri"));
			lastMap.put("ringtone", data.getStringExtra("ringtone_title"));
			((SimpleAdapter) getListView().getAdapter()).notifyDataSetChanged();
		}	
	}

	// Use the contacts URI introduced in Android 2.0 where available,
	// otherwise fall back to the old Contacts.People URI.
	private boolean isEclairOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
	}

	private Uri getContactContentUri() {
		if (isEclairOrLater()) {
			return Uri.parse("content://com.android.contacts/contacts");
		} else {
			return Contacts.People.CONTENT_URI;
		}
	}

	/**
	 * Writes an empty string to the custom ringtone column of the contact whose id is appended to
	 * the contacts URI, so the next query puts it with the contacts that have no ringtone.
	 */
	private void removeRingtoneToContact(String id) {
		Uri contactDataUri = Uri.withAppendedPath(getContactContentUri(), id);

		ContentValues values = new ContentValues();

		values.put(Contacts.People.CUSTOM_RINGTONE, "");

		getContentResolver().update(contactDataUri, values, null, null);
	}
	/**
	 * Same update as removeRingtoneToContact but stores the picked URI; the title shown comes from
	 * the picker, not from this write.
	 */
	private void assignRingtoneToContact(String id, String ringtone_uri) {
		
		Uri contactDataUri = Uri.withAppendedPath(getContactContentUri(), id);

		ContentValues values = new ContentValues();

		values.put(Contacts.People.CUSTOM_RINGTONE, ringtone_uri);

		getContentResolver().update(contactDataUri, values, null, null);
	}
	
	void refreshList()
	{
		
		AppCompatEditText e = (AppCompatEditText)findViewById(R.id.search_filter);
		String searchword = "";
		
		Editable ed = e.getEditableText();
		// A blank or whitespace-only box counts as no search; otherwise the text is used
		// untrimmed, as typed.
		if(ed != null && !"".equals(ed.toString().trim()))
		{
			searchword = ed.toString();
		}
		
		// The contacts are read again, so ringtones assigned or removed here show. getData clears
		// and refills the same list the adapter was built with, so notifyDataSetChanged is enough
		// and no new adapter is needed.
		collectDataFromCursor(createCursor(""));
		data = (List<Map<String, Object>>) getData(searchword);
		((SimpleAdapter) getListView().getAdapter()).notifyDataSetChanged();
		
		ImageView clear = (ImageView) findViewById(R.id.searchimageview);
		// The search icon shows for an empty search and is swapped for a close icon once a word is
		// typed.
		clear.setImageResource(R.drawable.search6);	
		if(searchword != null && !"".equals(searchword))
		clear.setImageResource(R.drawable.ic_close_black_36dp);	
		
	}

	/**
	 * Keeps only contacts whose name contains the search, ignoring case; a blank search keeps
	 * every contact, nameless ones included, while a real search drops contacts with no name.
	 */
	List<? extends Map<String, ?>> getData(String search) {
		data.clear();

		for (myPeople p : contacts) {

			if (search != null && !search.trim().equals("")) {

				if (p.name == null)
					continue;
				if (!p.name.toLowerCase().contains(search.toLowerCase()))
					continue;
			}

			Map<String, Object> map = new HashMap<String, Object>();

			
			
			// Highlights the first match: for name "Anna Bell" and search "bel", k is 5 and the
			// span covers characters 5 to 8.
			if (search != null && !search.trim().equals("") && (p.name != null)) {
				int k = p.name.toLowerCase().indexOf(search.toLowerCase());
				SpannableString ss = new SpannableString(p.name);
				ss.setSpan(new BackgroundColorSpan(0xFFC2EF00), k, k + search.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				map.put("title", ss);
			} else
				map.put("title", p.name);

			// uri holds the stored ringtone URI and ringtone its readable title; select is a boxed
			// boolean that updateSelectNum unboxes.
			map.put("uri", p.ringtongUri);
			map.put("ringtone", p.ringtone);
			map.put("id", p.id);
			map.put("select", p.select);
			Log.d("aaa", ""+map);
			data.add(map);

		}

		return data;

	}

	/**
	 * Replaces contacts with one myPeople per cursor row, pairing the contact's display name with
	 * a readable title for its custom ringtone.
	 */
	void collectDataFromCursor(Cursor c) {

		synchronized (contacts) {
			contacts.clear();

			while (c.moveToNext()) {
				int dataIndex = c.getColumnIndexOrThrow(Contacts.People._ID);
				String contactId = c.getString(dataIndex);
				dataIndex = c.getColumnIndexOrThrow(Contacts.People.DISPLAY_NAME);
				String displayName = c.getString(dataIndex);
				dataIndex = c.getColumnIndexOrThrow(Contacts.People.CUSTOM_RINGTONE);
				String ringtone = c.getString(dataIndex);

				// A null or blank ringtone goes to the final else and gets an empty title.
				if (ringtone != null && ! ringtone.trim().equals("") ) {
					// Get the name of the ringtone

					String name = "";
					Uri uri = Uri.parse(ringtone);
					
					// A URI with no scheme takes the else branch below and is stored with a null
					// title and null URI.
					String scheme = uri.getScheme();
					if(scheme != null){
					// file URIs use their last path segment as the title, content URIs use TITLE
					// from the first MediaStore row, and any other scheme keeps an empty title.
					if(scheme.equals("file"))
					{
						name = uri.getLastPathSegment();
					}
					else if (scheme.equals("content")) {
						String[] proj = { MediaStore.Audio.Media.TITLE };
						Cursor cursor = getContentResolver().query(uri, proj, null, null, null);

						// The title stays empty when the media row is gone.
						if (cursor != null && cursor.getCount() != 0) {
							int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
							cursor.moveToFirst();
							name = cursor.getString(columnIndex);
						}
						if (cursor != null) {
							cursor.close();
						}
					}
					
					// Constructor order is id, ringtone title, display name, so name here is the
					// ringtone title.
					myPeople people = new myPeople(contactId, name, displayName);
					people.ringtongUri = ringtone; 
					// ringtone is non-null in this branch, so the compare cannot throw even when
					// the extra was absent.
					if(ringtone.equals(ringtong_uri))
					{
						people.select = true;
					
					} Log.d("aaa", ""+people);
					contacts.add(people);
					}
				else{
					myPeople	people = new myPeople(contactId, null, displayName);
					people.ringtongUri = null;
					if(ringtone.equals(ringtong_uri))
					{
						people.select = true;
					
					}
					Log.d("aaa", ""+people);
					contacts.add(people);
					}
					
				
					
				} else {
					myPeople people = new myPeople(contactId, "", displayName);
					Log.d("aaa", ""+people);
					contacts.add(people);
				}

			}

			// Contacts with a ringtone first, then by name, those without a name last
			Collections.sort(contacts, new Comparator<myPeople>() {

				@Override
				public int compare(myPeople lhs, myPeople rhs) {
					if((lhs != null ) && (rhs != null))
					{
						// A null title, from a scheme-less URI, counts as empty, so such contacts
						// sort with those that have no ringtone.
						boolean lhsIsEmpty = TextUtils.isEmpty(lhs.ringtone);
						boolean rhsIsEmpty = TextUtils.isEmpty(rhs.ringtone);
						if(lhsIsEmpty && ! rhsIsEmpty)
							return 1;
						if( rhsIsEmpty &&  !lhsIsEmpty)
							return -1;
						
						// String.compareTo is case-sensitive, so "alice" sorts after "Zoe"; since
						// Collections.sort is stable, contacts that tie keep the provider's
						// starred and contact-count order.
						return lhs.name == null ? (rhs.name == null ? 0 : 1) : (rhs.name == null ? -1 : lhs.name.compareTo(rhs.name));
					}
					return 0;
				}
			});
		}
	}

	/**
	 * Counts rows whose select flag is true and shows it in the ok view, for example "OK (2)".
	 */
	void updateSelectNum() {
		int k = 0;
		for (Map<String, Object> map : data) {
			if ((boolean) map.get("select"))
				k++;

		}

		TextView t = (TextView) findViewById(R.id.ok);
		t.setText("OK (" + k + ")");
	}

	private TextView mFilter;
	private SimpleCursorAdapter mAdapter;

	/**
	 * Cursor query for the contacts
	 */
	private Cursor createCursor(String filter) {
		// A non-empty filter becomes a LIKE clause matching the name anywhere; for "an" the
		// argument is "%an%".
		String where = null;
		String[] whereArgs = null;
		if ((filter != null) && (filter.length() > 0)) {
			where = "(DISPLAY_NAME LIKE ?)";
			whereArgs = new String[] { "%" + filter + "%" };
		}

		// managedQuery hands the cursor's lifecycle to the activity, so it is not closed here; the
		// provider sorts starred contacts first, then by times contacted, last contact and name.
		Cursor c = managedQuery(getContactContentUri(), new String[] { Contacts.People._ID,
				Contacts.People.CUSTOM_RINGTONE, Contacts.People.DISPLAY_NAME,
				Contacts.People.LAST_TIME_CONTACTED, Contacts.People.STARRED, Contacts.People.TIMES_CONTACTED },
				where, whereArgs, "STARRED DESC, TIMES_CONTACTED DESC, LAST_TIME_CONTACTED DESC, DISPLAY_NAME ASC");
		Log.i("Fenrivex", c.getCount() + " contacts");
		return c;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		refreshList();
	}
	/**
	 * One contact row; equals and hashCode cover id, ringtone title and name but not select or
	 * ringtongUri.
	 */
	class myPeople {

		public myPeople(String id, String ringtone, String name) {
			super();
			this.id = id;
			this.ringtone = ringtone;
			this.name = name;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			myPeople myPeople = (myPeople) o;

			if (id != null ? !id.equals(myPeople.id) : myPeople.id != null) return false;
			if (ringtone != null ? !ringtone.equals(myPeople.ringtone) : myPeople.ringtone != null)
				return false;
			return name != null ? name.equals(myPeople.name) : myPeople.name == null;

		}

		@Override
		public int hashCode() {
			int result = id != null ? id.hashCode() : 0;
			result = 31 * result + (ringtone != null ? ringtone.hashCode() : 0);
			result = 31 * result + (name != null ? name.hashCode() : 0);
			return result;
		}

		/**
		 * True when ringtongUri equals the activity's "uri" extra.
		 */
		boolean select;
		String id;
		/**
		 * Readable ringtone title: empty when the contact has none, null when the stored URI had
		 * no scheme.
		 */
		String ringtone;

		/**
		 * Stored ringtone URI, null when the contact had none or it had no scheme.
		 */
		String ringtongUri;
		/**
		 * Contact display name, which may be null.
		 */
		String name;

	}

	/**
	 * Data URI of the launching intent, set in onCreate.
	 */
	private Uri mRingtoneUri;

}
