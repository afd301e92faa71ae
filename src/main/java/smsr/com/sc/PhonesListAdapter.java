/*
 * Cursor adapter that shows each phone row as a name and a number in a two-line item and refilters
 * itself by running a new contacts query. The legacy Contacts provider and ContactsContract use
 * the same column layout (id, name, number), chosen by ContactWrapper.PRE_ECLAIR. Because of that,
 * newView, bindView and convertToString read fixed indexes 1 and 2 whichever provider is used.
 */
package smsr.com.sc;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TwoLineListItem;

public class PhonesListAdapter extends CursorAdapter implements Filterable{

	/**
	 * The column order must match the indexes read in newView, bindView and convertToString.
	 */
	public static final String[] PHONES_PROJECTION = new String[] {
	    Contacts.People.Phones._ID, //0	    
	    Contacts.People.Phones.NAME, //1
	    Contacts.People.Phones.NUMBER, //2
	};

	public static final String[] PHONES_PROJECTION_ECLAIR = new String[] {
	    Phone._ID, //0	    
	    Phone.DISPLAY_NAME, //1
	    Phone.NUMBER, //2
	};
	
	private ContentResolver mContent;

	public PhonesListAdapter(Context context, Cursor c) {
		super(context, c);
		// Kept for the filter queries in runQueryOnBackgroundThread.
		mContent = context.getContentResolver();
	}
	 
	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
	    // CursorAdapter calls bindView right after newView, so the text set here is set again
	    // there with the same values.
	    TwoLineListItem view = (TwoLineListItem) LayoutInflater.from(context).inflate(R.layout.two_liner, parent, false);
	        
	    view.getText1().setText(c.getString(1));
	    view.getText2().setText(c.getString(2));
	    return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
	        
	    TwoLineListItem listItem = (TwoLineListItem) view;
	        
	    listItem.getText1().setText(c.getString(1));
	    listItem.getText2().setText(c.getString(2));
	}

	@Override
	public String convertToString(Cursor c) {
	    // The text the filter reports for a chosen row is its number, not its name.
	    return c.getString(2);
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
	    // A query provider set by the caller replaces the built-in query entirely.
	    if (getFilterQueryProvider() != null) {
	            return getFilterQueryProvider().runQuery(constraint);
	    }
	        
	    StringBuilder buffer = null;
	    String[] args = null;
	        
	    // A null constraint leaves the selection null, so every phone row is returned.
	    if (constraint != null) {
	            if (ContactWrapper.PRE_ECLAIR) {
		            buffer = new StringBuilder();
		            buffer.append("UPPER(");
		            buffer.append(Contacts.People.Phones.NAME);
		            buffer.append(") GLOB ? ");
		            buffer.append(" OR ");
		            buffer.append(Contacts.People.Phones.NUMBER);
		            buffer.append(" GLOB ?");
		            // Upper-casing both the name and the argument makes the name match
		            // case-insensitive, and the trailing * makes it a prefix match: "jo" becomes
		            // "JO*" and matches "John". The number is compared as stored, so "55" matches
		            // numbers starting with 55. Any * ? or [ typed by the user also acts as a GLOB
		            // wildcard.
		            args = new String[] { constraint.toString().toUpperCase()+"*", constraint.toString().toUpperCase()+"*"};
	        	} else {
	        		
	        		buffer = new StringBuilder();
		            buffer.append("UPPER(");
		            buffer.append(Phone.DISPLAY_NAME);
		            buffer.append(") GLOB ? ");
		            buffer.append(" OR ");
		            buffer.append(Phone.NUMBER);
		            buffer.append(" GLOB ?");
		            args = new String[] { constraint.toString().toUpperCase()+"*", constraint.toString().toUpperCase()+"*"};
	        	}
	    }
	        
	    // Uses the same URIs and sort order as the query in PhoneContacts.onCreate.
	    if(ContactWrapper.PRE_ECLAIR){
	    	return mContent.query(Contacts.Phones.CONTENT_URI, PHONES_PROJECTION, buffer == null ? null : buffer.toString(), args,
		        Contacts.People.Phones.NAME + " ASC");
	    } else {
	    	return mContent.query(Uri.parse("content://com.android.contacts/data/phones" ), PHONES_PROJECTION_ECLAIR, 
	    			buffer == null ? null : buffer.toString(), 
    				args,
    				Phone.DISPLAY_NAME + " ASC");
				
	    }
	}
	
	
}
