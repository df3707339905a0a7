/*
 * Lets the user tick the contacts that should ring with one ringtone, and writes or clears each
 * contact's custom_ringtone column through the content resolver. onCreate reads the ringtone URI
 * string from the "uri" extra and loads every contact into contacts via createCursor and
 * collectDataFromCursor. getData then copies the matching contacts into the data maps that the
 * SimpleAdapter shows. Tapping a row flips its select flag and saves the change at once, and each
 * search edit rebuilds both lists through refreshList. The adapter keeps the same data list
 * object, so data is always cleared and refilled in place rather than replaced.
 */
package com.fenrivex;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ellevia.fenrivex.R;

/**
 * 分配铃声给某个联系人
 */
public class AssignRingtonContactActivity extends AppCompatActivity implements TextWatcher {
	private Uri mRingtoneUri;
	private SimpleCursorAdapter mAdapter;
	private TextView mFilter;
	ListView list;
	SimpleAdapter myadapter;

	/**
	 * Compared with each contact's stored custom_ringtone to preset the tick, and written into
	 * custom_ringtone when a contact is ticked.
	 */
	String ringtong_uri;
	/**
	 * Rows shown by the list, each holding title, uri, ringtone, id and select; a filtered subset
	 * of contacts.
	 */
	List<Map<String, Object>> data=new ArrayList<Map<String, Object>>();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		final Intent intent = getIntent();
		mRingtoneUri = intent.getData();
		ringtong_uri=intent.getStringExtra("uri");

		setContentView(R.layout.choose_contact);

		// contacts must be filled before the adapter constructor below calls getData(""), which
		// only reads contacts.
		collectDataFromCursor(createCursor(""));

		findViewById(R.id.ok).requestFocus();

		findViewById(R.id.back).setOnClickListener(new android.view.View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});

		try {
			// "id" and "title" both bind to R.id.name; SimpleAdapter binds them in order, so the
			// title, bound second, is the text that shows.
			myadapter=new SimpleAdapter(this, getData(""),R.layout.people_item,new String[]{"id", "title","ringtone","select"},new int[]{R.id.name, R.id.name,R.id.ring,R.id.select});
			myadapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				public boolean setViewValue(View view, Object data,String textRepresentation) {
					// For the select ImageView with a Boolean value the binder picks the tick icon
					// and returns true; for every other view it returns false and SimpleAdapter
					// does its default binding.
					if((view instanceof ImageView) & (data instanceof Boolean)) {
						final ImageView iv = (ImageView) view;
						final Boolean b=(Boolean) data;
						if(!b){
							iv.setImageResource(R.drawable.ck2l);
						}else{
							iv.setImageResource(R.drawable.ckl_b);
						}
						return true;
					}
					return false;
				}
			});
			list=(ListView) findViewById(R.id.list);
			list.setAdapter(myadapter);

			findViewById(R.id.ok).setOnClickListener(new android.view.View.OnClickListener() {
				@Override public void onClick(View v) {
					// Assigns the ringtone to every ticked row and clears it from unticked rows
					// whose current ringtone equals the one being assigned.
					for(Map<String, Object> m:data){
						final String id=(String) m.get("id");
						Boolean select=(Boolean) m.get("select");
						if(select){
							Log.d("aaa", "id="+id);
							assignRingtoneToContact(id);
						}else{
							if(ringtong_uri.equals(m.get("uri"))) {
								removeRingtoneToContact(id);
							}
						}
					}
				}
			});

			// The button is hidden, so saving happens per tap in the item listener below.
			findViewById(R.id.ok).setVisibility(View.GONE);
			list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(android.widget.AdapterView parent, View view,int position, long id) {
					// SimpleAdapter returns the position as the item id, so this indexes data,
					// which holds only the rows on screen.
					final HashMap<String, Object> m = (HashMap<String, Object>) data.get((int)id);
					Boolean select=(Boolean) m.get("select");
					final ImageView iv=(ImageView) view.findViewById(R.id.select);
					boolean b=false;
					if(select){
						b=false;
					} else{
						b=true;
					}
					// Writes to the contacts provider immediately: unticking clears
					// custom_ringtone, ticking sets it to ringtong_uri.
					if(!b){
						iv.setImageResource(R.drawable.ck2l);
						removeRingtoneToContact((String) m.get("id"));
					} else{
						iv.setImageResource(R.drawable.ckl_b);
						assignRingtoneToContact((String) m.get("id"));
					}
					// The new flag goes only into the row map so rebinds show the same icon;
					// contacts is not touched, and the next refresh re-reads the flag from the
					// provider.
					m.put("select", b);
				}
			});
		} catch (SecurityException e) {
			// A SecurityException during adapter setup is only logged, leaving the list without an
			// adapter.
			Log.e("Fenrivex", e.toString());
		}

		mFilter = (TextView) findViewById(R.id.search_filter);
		if (mFilter != null) {
			mFilter.addTextChangedListener(this);
		}

		final ImageView clear = (ImageView) findViewById(R.id.searchimageview);
		clear.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final TextView t = (TextView) findViewById(R.id.search_filter);
				// setText("") fires afterTextChanged, so the list is rebuilt there and again by
				// refreshList below.
				t.setText("");
				final InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				m.hideSoftInputFromWindow(findViewById(R.id.search_filter).getWindowToken(), 0);
				refreshList();
			}
		});


	}

	/**
	 * ECLAIR is API level 5, from which the newer contacts provider is queried.
	 */
	private boolean isEclairOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
	}

	/**
	 * Both URIs address a single contact by appending its id.
	 */
	private Uri getContactContentUri() {
		return isEclairOrLater() ? Uri.parse("content://com.android.contacts/contacts")
				: Contacts.People.CONTENT_URI;
	}

	/**
	 * Writes an empty string, which collectDataFromCursor reads back as no ringtone.
	 */
	private void removeRingtoneToContact(String id) {
		final Uri contactDataUri = Uri.withAppendedPath(getContactContentUri(),
				id);
		final ContentValues values = new ContentValues();
		values.put("custom_ringtone", "");
		getContentResolver().update(contactDataUri, values, null, null);
	}


	/**
	 * Updates only the contact at the id URI; the returned row count is ignored.
	 */
	private void assignRingtoneToContact(String id) {
		final Uri contactDataUri = Uri.withAppendedPath(getContactContentUri(),
				id);
		final ContentValues values = new ContentValues();
		values.put("custom_ringtone", ringtong_uri);
		getContentResolver().update(contactDataUri, values, null, null);
	}

	void refreshList() {
		final AppCompatEditText e = (AppCompatEditText) findViewById(R.id.search_filter);
		String searchword = "";
		final Editable ed = e.getEditableText();
		// Blank text such as "  " becomes "", so getData shows everything unhighlighted; non-blank
		// text is passed untrimmed.
		if (ed != null && !"".equals(ed.toString().trim())) {
			searchword = ed.toString();
		}
		// the cursor is always unfiltered; filtering happens in getData
		final Cursor cur = createCursor("");
		// Reload from the provider first, then refill data in place; the adapter already holds
		// data, so notifyDataSetChanged is enough.
		collectDataFromCursor(cur);
		getData(searchword);
		SimpleAdapter a=(SimpleAdapter) list.getAdapter();
		a.notifyDataSetChanged();

	}

	/**
	 * A contact matches when the filter is blank or its name contains the filter, ignoring case;
	 * unnamed contacts appear only unfiltered. For filter "an" and name "Dana", k is 1 and the
	 * span covers characters 1 to 3.
	 */
	List<? extends Map<String, ?>> getData(String filter) {
		data.clear();
		for(myPeople p:contacts){
			if(
					(filter==null||filter.trim().equals("")) ||
							(p.name!=null && p.name.toLowerCase().contains(filter.toLowerCase()))
					){
				final Map<String, Object> m=new HashMap<String, Object>();
				if (filter==null||filter.trim().equals("")) {
					m.put("title", p.name);
				}else{
					if(p.name!=null){
						// highlight the matched part of the name
						final int k=p.name.toLowerCase().indexOf(filter.toLowerCase());
						SpannableString ss = new SpannableString(p.name);
						ss.setSpan(new BackgroundColorSpan(0xFFC2EF00), k, k+filter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						m.put("title", ss);
					}else{
						m.put("title", p.name);
					}
				}
				// The raw ringtone URI is kept for the OK button's comparison, while "ringtone"
				// holds the display name from the media lookup.
				m.put("uri", p.ringtongUri);
				m.put("ringtone", p.ringtone);
				m.put("id", p.id);
				m.put("select", p.select);

				Log.d("aaa", ""+m);
				data.add(m);
			}
		}
		return data;
	}

	/**
	 * Full unfiltered contact list from the last query, cleared and refilled under its own lock in
	 * collectDataFromCursor.
	 */
	ArrayList<myPeople> contacts=new ArrayList<myPeople>();

	/**
	 * equals and hashCode use id, ringtone and name only; ringtongUri and select are ignored.
	 */
	class myPeople{
		String id;
		String name;
		String ringtone;
		String ringtongUri;
		boolean select;
		public myPeople(String id,String ringtone,String name){
			this.id=id;
			this.ringtone=ringtone;
			this.name=name;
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

	}

	void collectDataFromCursor(Cursor c){
		synchronized (contacts) {
			contacts.clear();
			while(c.moveToNext()){
				int n=c.getColumnIndexOrThrow(BaseColumns._ID);
				final String id=c.getString(n);
				n=c.getColumnIndexOrThrow("display_name");
				final String name=c.getString(n);
				n=c.getColumnIndexOrThrow("custom_ringtone");
				final String ringtone=c.getString(n);
				String filename="";
				if(ringtone!=null&&!ringtone.trim().equals("")){
					Uri u=Uri.parse(ringtone);
					final String scheme=u.getScheme();
					if(scheme!=null){
						if(scheme.equals("file")){
							filename=u.getLastPathSegment();
						}else if(scheme.equals("content")){
							final String[] proj = { MediaStore.Audio.Media.TITLE };
							final Cursor cursor = getContentResolver().query(u, proj, null, null, null);
							if (cursor == null) {
							} else if (cursor.getCount() == 0) {
							} else {
								final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
								cursor.moveToFirst();
								filename=cursor.getString(column_index);
							}
							if (cursor != null) {
								cursor.close();
							}
						}

						final myPeople p=new myPeople(id, filename, name);
						p.ringtongUri=ringtone;
						// The tick is preset only when the stored string equals ringtong_uri
						// exactly.
						p.select=ringtone.equals(ringtong_uri);
						Log.d("aaa", ""+p);
						contacts.add(p);
					}else{
						// With no URI scheme, both the display name and ringtongUri are null, but
						// select still compares the raw string.
						final myPeople p=new myPeople(id, null, name);
						p.ringtongUri=null;
						p.select=ringtone.equals(ringtong_uri);
						Log.d("aaa", ""+p);
						contacts.add(p);
					}
				}else{
					// A null or blank custom_ringtone gives an empty display name, and select
					// keeps its default of false.
					final myPeople p=new myPeople(id,"",name);
					Log.d("aaa", ""+p);
					contacts.add(p);
				}
			}
			// selected contacts first, then by name, those without a name last
			Collections.sort(contacts, new Comparator<myPeople>(){
				@Override
				public int compare(myPeople lhs, myPeople rhs) {
					if(lhs!=null&&rhs!=null){
						if(lhs.select!=rhs.select){
							return lhs.select?-1:1;
						}else{
							// compareTo is case-sensitive, so "Zoe" sorts before "adam";
							// Collections.sort is stable, so equal names keep the provider's
							// order.
							return lhs.name == null ? (rhs.name == null ? 0 : 1) : (rhs.name == null ? -1 : lhs.name.compareTo(rhs.name));
						}
					}else{
						return 0;
					}

				}});
		}
	}

	/**
	 * Counts ticked rows in data, the visible rows only, and shows the count on the OK button,
	 * e.g. "OK (3)".
	 */
	void updateSelectNum(){
		int k=0;
		for(Map<String, Object> m:data){
			Boolean select=(Boolean) m.get("select");
			if(select) k++;
		}
		TextView t=(TextView) findViewById(R.id.ok);
		t.setText("OK ("+k+")");
	}

	/**
	 * A non-empty filter is bound as "%filter%" in a LIKE clause. The provider orders rows by
	 * starred, then times contacted, then last contacted, then name; the comparator in
	 * collectDataFromCursor then reorders them by tick and name.
	 */
	private Cursor createCursor(String filter) {
		String where=null;
		String[] whereArgs=null;
        if (filter != null && filter.length() > 0) {
			where = "(DISPLAY_NAME LIKE ?)";
			whereArgs = new String[] { "%" + filter + "%" };
        }

		Cursor cursor =  managedQuery(
				getContactContentUri(),
				new String[] {
						BaseColumns._ID,
						"custom_ringtone",
						ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.Contacts.LAST_TIME_CONTACTED,
						ContactsContract.Contacts.STARRED,
						ContactsContract.Contacts.TIMES_CONTACTED,
				},
				where,
				whereArgs,
				"STARRED DESC, TIMES_CONTACTED DESC, LAST_TIME_CONTACTED DESC, DISPLAY_NAME ASC")
				;
		Log.i("Fenrivex", cursor.getCount() + " contacts");
		return cursor;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit reloads all contacts and refilters them; the icon becomes a close icon while
		// there is text and returns to the search icon when the field is empty.
		this.refreshList();
		ImageView clear = (ImageView) findViewById(R.id.searchimageview);
		clear.setImageResource(R.drawable.search6);
		if (s!=null && !"".equals(s.toString())) {
			clear.setImageResource(R.drawable.ic_close_black_36dp);
		}

	}
}
