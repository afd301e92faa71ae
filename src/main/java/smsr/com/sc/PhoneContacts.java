/*
 * Lets the user pick phone numbers from the device contacts and hands them back to the calling
 * activity through the static phoneList. onCreate queries phone rows with the old Contacts
 * provider or with ContactsContract, chosen by ContactWrapper.PRE_ECLAIR, and wraps the cursor in
 * MyPhonebookAdapter. That adapter's selected_numbers map (row id to number) holds the checked
 * rows. Row clicks toggle entries in that map, the options menu selects or clears all, and the
 * context menu and action bar open contact editing or insertion through ContactWrapper. Only the
 * OK button copies the map's values into phoneList; Cancel leaves phoneList as it was.
 */
package smsr.com.sc;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import smsr.com.sc.util.KeyboardHelper;

public class PhoneContacts extends ListActivity {
	
	/**
	 * Options-menu and context-menu ids share values (DESELE_ID equals NEW_ID, SELE_ID equals
	 * EDIT_ID), but they never clash because each menu is dispatched through its own callback.
	 */
	private static final int DESELE_ID = Menu.FIRST + 1;
	private static final int EDIT_ID = Menu.FIRST + 0;
	private static final int NEW_ID = Menu.FIRST + 1;
	private static final int SELE_ID = Menu.FIRST + 0;
	
	/**
	 * Static so the caller can read the chosen numbers after this activity finishes; it is created
	 * once, kept across instances, and rewritten only by the OK listener.
	 */
	public static ArrayList<String>  phoneList = null;
	/**
	 * Stays null when the query returns no rows, so code that uses it checks for null first.
	 */
	private MyPhonebookAdapter mAdapter = null;   
    private ListView listView = null;

	
	@Override
	public void onCreate( Bundle icicle )
	{
		super.onCreate(icicle);
		setContentView(R.layout.contact_list);
		((Button) findViewById(R.id.okButton)).setOnClickListener(mOKListener);
	    ((Button) findViewById(R.id.cancelButton)).setOnClickListener(mCancelListener);
		Cursor c;
		// Both queries sort by name and put the row id at column 0, the name at 1 and the number
		// at 2; columns 3 and 4 differ between them, and editContact relies on that layout.
		if(ContactWrapper.PRE_ECLAIR){		 
			//prior sdk 2.0
			c  = getContentResolver().query(Contacts.Phones.CONTENT_URI, 
				new String[] {Contacts.People._ID, Contacts.People.NAME, Contacts.Phones.NUMBER , Contacts.Phones.PERSON_ID}, 
				null, 
				null, 
				Contacts.People.NAME +" ASC");
		} else {
			//eclair sdk 2.0 or higher
			c = getContentResolver().query(Uri.parse("content://com.android.contacts/data/phones" ), 
					new String[] {Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.LOOKUP_KEY, Phone.CONTACT_ID}, 
					null, 
					null,
					Phone.DISPLAY_NAME + " ASC");
		}

		// Ties the cursor to the activity lifecycle, so it is not closed by hand here.
		startManagingCursor(c);
		// Created only when missing, so numbers left by an earlier pick remain until the next OK
		// press clears them.
		if (phoneList == null){
			phoneList = new ArrayList<String>();
		} 
		
		int count = c.getCount();  
		
		// An empty result sets no adapter and leaves the list empty.
		if (count != 0) {  
            mAdapter = new MyPhonebookAdapter(c,this);  
            setListAdapter(mAdapter);  
        }
		this.listView = this.getListView();
		// Keeps row children such as the checkbox from taking focus, so clicks reach
		// onListItemClick.
		this.listView.setItemsCanFocus(false);
		// Typing on the list filters it; SearchAction opens the keyboard for this.
		this.listView.setTextFilterEnabled(true);
		// Long-pressing a row opens the edit/add menu built in onCreateContextMenu.
		this.registerForContextMenu(listView);

		// Instantiate the action bar
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(getString(R.string.menu_contacts));

		// Home
		Intent i = new Intent(this, SmsComposer.class);
		// CLEAR_TOP returns to an existing SmsComposer and closes the activities above it in the
		// task instead of stacking another copy.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ActionBar.Action homeAction = new ActionBar.IntentAction(this, i,R.drawable.ab_bar_home);
		actionBar.setHomeAction(homeAction);
		// Add
		actionBar.addAction(new NewAction());
		actionBar.addAction(new SearchAction());	
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.add(Menu.NONE, EDIT_ID, Menu.NONE, getString(R.string.edit));
		menu.add(Menu.NONE, NEW_ID, Menu.NONE, getString(R.string.add_new));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case EDIT_ID:
				editContact(info.position);
				break;
			// The position is passed along, but newContact ignores it and always starts a blank
			// insert.
			case NEW_ID:
				newContact(info.position);
				break;	
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}
	
	private void newContact(int position){
		ContactWrapper.insertContact(this);	
	}
	
	private void editContact(int position){
		long id ;
		Cursor c;
		String key;
		String contactId;
		try{
			// The adapter returns its cursor at that position; a missing row or a failing lookup
			// ends the edit silently.
			c= (Cursor) getListAdapter().getItem(position);
			if (c==null)
			{
				return;
			}
		} catch (Exception e){
			return;
		}
		
		// Column 0 is the phone row _ID in both queries from onCreate.
		id = c.getLong(0);
		
		// Stays empty before Eclair, where there is no lookup key column and column 3 holds the
		// person id.
		key = "";
		if (!ContactWrapper.PRE_ECLAIR) {
			//eclair sdk 2.0 or higher
			key = c.getString(3);
			contactId = c.getString(4);
		} else {
			//prior sdk 2.0
			contactId = c.getString(3);
		}	
		
		ContactWrapper.editContact(this,key,Long.toString(id),contactId);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem item1, item2;  
		// setShortcut takes a numeric key and then an alphabetic key: '0'/'i' here and '1'/'p' for
		// the clear item.
		item1 = menu.add(Menu.NONE, SELE_ID, Menu.NONE, getString(R.string.select_all));  
		item1.setIcon(R.drawable.ic_menu_mark);  
		item1.setShortcut('0', 'i');  
		item2 = menu.add(Menu.NONE, DESELE_ID, Menu.NONE,getString(R.string.clear_selection));  
		item2.setIcon(R.drawable.ic_menu_clear);  
		item2.setShortcut('1', 'p');  
		return true;	       
	}
	
	
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {  
			// With no adapter, the press is reported as handled and nothing happens.
			if (mAdapter == null) return true;  
		    switch (item.getItemId()) {  
		        case SELE_ID:  
	           
		        	try {
		        		// Selecting every row can take a while, so it runs in AsyncSelect behind a
		        		// progress dialog.
		        		new AsyncSelect().execute(mAdapter);
		            } catch (Exception e) {  
		               e.printStackTrace();  
		            }  
		        return true;  
		        case DESELE_ID:  
	           
		    	try {  
		    		// Clearing runs directly on the UI thread.
		    		mAdapter.deSeleAll();  		            	
	            } catch (Exception e) {  
		               e.printStackTrace();  
		            }    
				
		        return true;  
		     }  
			return super.onOptionsItemSelected(item);
		}
		
		@Override 
		protected void onListItemClick(ListView l, View v, int position, long id) 
		{
			String number;
			Cursor c;
			// The row's checkbox is set by hand, so it shows the new state without waiting for a
			// rebind.
			CheckBox cb = (CheckBox) v.findViewById(R.id.selected_ch);
	    
	    	try{
	    		c= (Cursor) getListAdapter().getItem(position);
	    		if (c==null)
	        	{
	        		return;
	        	}
	    	} catch (Exception e){
	    		e.printStackTrace();  
	    		return;
	    	}
	    	number = c.getString(2);
		    // The map is keyed by row id, not position, so a selection stays with its phone row
		    // when filtering shifts positions; tapping the same row twice adds and then removes
		    // its number.
		    if(mAdapter.selected_numbers.containsKey(id))
			{
		    	cb.setChecked(false);
				mAdapter.selected_numbers.remove(id);
			}
			else
	       	{  
				cb.setChecked(true);
				mAdapter.selected_numbers.put(id, number);
			}
		}

	/**
	 * Runs the adapter's seleAll off the UI thread, with a dialog shown before and a list refresh
	 * after.
	 */
	private class AsyncSelect extends AsyncTask<MyPhonebookAdapter, Void, Void>{
		
		private WeakReference<MyPhonebookAdapter> adapter;
		private ProgressDialog Dialog = null;
		
		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user cannot interact until onPostExecute
			// dismisses it.
			Dialog = ProgressDialog.show(PhoneContacts.this, getString(R.string.reading_contacts), getString(R.string.please_wait), true, false);
		}
		
		@Override		
		protected Void doInBackground(MyPhonebookAdapter... adtp) {
			// A weak reference, so the task alone does not keep the adapter alive.
			adapter = new WeakReference<MyPhonebookAdapter>(adtp[0]);
			
			try {
				adapter.get().seleAll();
		    } catch (Exception e) {  
				// A failure while selecting cancels the task.
				cancel(true);
		    }
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			Dialog.dismiss();
			try {
				// Redraws the rows so their checkboxes match the new selection.
				adapter.get().notifyDataSetChanged();
		    } catch (Exception e) {  
		       e.printStackTrace();
		    }
		}
		
	}
	
	/**
	 * The implementation of an {@code Action} that opens the
	 * editor for a new contact.
	 */
	private class NewAction implements ActionBar.Action {

		/**
		 * {@inheritDoc}
		 */
		public int getDrawable() {
			return R.drawable.ab_bar_new;
		}

		/**
		 * {@inheritDoc}
		 */
		public void performAction(View view) {
			newContact(0);
		}

	}
	
	/**
	 * The implementation of an {@code Action} that shows the
	 * soft keyboard for filtering the contact list.
	 */
	private class SearchAction implements ActionBar.Action {

		/**
		 * {@inheritDoc}
		 */
		public int getDrawable() {
			return R.drawable.ab_bar_search;
		}

		/**
		 * {@inheritDoc}
		 */
		public void performAction(View view) {
			// Shows the soft keyboard on the list so typed text goes to its text filter.
			KeyboardHelper.showKeyboard(PhoneContacts.this,PhoneContacts.this.listView);
		}

	}
	
	 // Create the OK button listener (to close the list)
	    View.OnClickListener mOKListener = new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				Intent mIntent = new Intent();
				// setResult only records the result; it is delivered when finish() runs.
				setResult(RESULT_OK, mIntent);
				
				// Cleared before refilling, so phoneList holds only the numbers checked at this
				// press.
				phoneList.clear();
				// no adapter exists when there are no contacts with phone numbers
				if (mAdapter != null)
				{
					for (String snumber: mAdapter.selected_numbers.values())
					{
							phoneList.add(snumber);
					}
					mAdapter.selected_numbers.clear();
				}
			    
				finish();
			}
		};
	    // Create the CANCEL button listener (to close the list)
	    View.OnClickListener mCancelListener = new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				Intent mIntent = new Intent();
				// Cancel leaves phoneList untouched, so numbers from an earlier OK remain.
				setResult(RESULT_CANCELED, mIntent);
				finish();
			}
		};
}
