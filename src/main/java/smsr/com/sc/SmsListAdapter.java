/*
 * Fills sms_item rows from the SMS cursor built in SmsList, reading address, person, date, body
 * and read by column index. newView inflates a row, caches its child views in a ViewHolder tag and
 * binds the first row. bindView later reuses that holder for recycled rows. Sender names come from
 * getPersonName, which checks a static address-to-name cache before querying contacts. Dates are
 * shown relative to the day the adapter was created, and an unread icon appears when the read
 * column is 0.
 */
package smsr.com.sc;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;

public class SmsListAdapter extends CursorAdapter
{

    
    /**
     * Static, so it is shared by every adapter instance, including the ones in other tabs, and
     * lasts as long as the process. It maps a raw address to a contact name or formatted number
     * and is never cleared here.
     */
    private static ConcurrentHashMap<String, String> mPeopleCache = new ConcurrentHashMap<String, String>();

    
	/**
	 * Today's day, month and year are captured once in the constructor. A list left open past
	 * midnight still treats the creation day as today.
	 */
	private int tDay = 0;
	private int tMonth = 0;
	private int tYear = 0;

    private boolean mLookUpPersonId = false;
    
    public SmsListAdapter(Context context, Cursor c, int folder)
    {
        super(context, c);
        // The received folder (1) ignores the person column and resolves names by address; the
        // sent and undelivered folders try the stored person id first.
        mLookUpPersonId = (folder != 1);
        
        Calendar cal = Calendar.getInstance();
    	tDay = cal.get(Calendar.DATE);
    	tMonth = cal.get(Calendar.MONTH);
    	tYear = cal.get(Calendar.YEAR);
    }


    /**
     * readImageVisible mirrors the icon's current visibility, so bindView calls setVisibility only
     * when the state actually changes.
     */
    static class ViewHolder
    {
    	Boolean readImageVisible;
    	ImageView  readImage;
    	TextView t1;
    	TextView t2;
    	TextView date1;
    }

    
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
    	final ViewHolder holder = (ViewHolder) view.getTag();
    	
    	String name = getPersonName(context, cursor.getLong(3),
    			cursor.getString(2), mLookUpPersonId);
    	holder.t1.setText(name);

    	holder.t2.setText(cursor.getString(5).trim());
    	
   		Calendar dtDate = Calendar.getInstance();
   		dtDate.setTimeInMillis(cursor.getLong(4));
    	
    	// Same-year messages show a time such as "3:07 PM" when day and month also match today,
    	// and "MM/dd" otherwise. Messages from other years get "MM/dd/yy".
    	if (dtDate.get(Calendar.YEAR) == tYear)
    	{
    		if (dtDate.get(Calendar.DATE) == tDay  && dtDate.get(Calendar.MONTH) == tMonth)
    		{
    			final SimpleDateFormat dtFormat = new SimpleDateFormat("h:mm a");
    			holder.date1.setText(dtFormat.format(dtDate.getTime()));
    		}
    		else
    		{
    			final SimpleDateFormat dtFormat = new SimpleDateFormat("MM/dd");
    			holder.date1.setText(dtFormat.format(dtDate.getTime()));
    		}
    	}
    	else
    	{
			final SimpleDateFormat dtFormat = new SimpleDateFormat("MM/dd/yy");
			holder.date1.setText(dtFormat.format(dtDate.getTime()));
    	}

    	// A read value of 0 means unread, so the icon is shown; any other value hides it.
    	if (cursor.getLong(6) == 0)
    	{
    		if (!holder.readImageVisible)
    		{
        		holder.readImage.setVisibility(View.VISIBLE);
        		holder.readImageVisible = true;
    		}
    	}
    	else if (holder.readImageVisible)
    	{
    		holder.readImage.setVisibility(View.GONE);
    		holder.readImageVisible = false;
    	}
    	
    }

    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
    	LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.sms_item, parent, false);

		ViewHolder holder = new ViewHolder();
		
		holder.t1 = (TextView) v.findViewById(android.R.id.text1);
		holder.t2 = (TextView) v.findViewById(android.R.id.text2);
		holder.date1 = (TextView) v.findViewById(R.id.date1);
		
		String name = getPersonName(context, cursor.getLong(3),
    			cursor.getString(2), mLookUpPersonId);
    	holder.t1.setText(name);

    	holder.t2.setText(cursor.getString(5).trim());
    			
		Calendar dtDate = Calendar.getInstance();
		dtDate.setTimeInMillis(cursor.getLong(4));
    	
    	if (dtDate.get(Calendar.YEAR) == tYear)
    	{
    		if (dtDate.get(Calendar.DATE) == tDay  && dtDate.get(Calendar.MONTH) == tMonth)
    		{
    			final SimpleDateFormat dtFormat = new SimpleDateFormat("h:mm a");
    			holder.date1.setText(dtFormat.format(dtDate.getTime()));
    		}
    		else
    		{
    			final SimpleDateFormat dtFormat = new SimpleDateFormat("MM/dd");
    			holder.date1.setText(dtFormat.format(dtDate.getTime()));
    		}
    	}
    	else
    	{
			final SimpleDateFormat dtFormat = new SimpleDateFormat("MM/dd/yy");
			holder.date1.setText(dtFormat.format(dtDate.getTime()));
    	}

    	// For read rows the icon keeps its inflated visibility; only the flag is set to false.
    	holder.readImage = (ImageView) v.findViewById(R.id.read_image);
    	
    	if (cursor.getLong(6) == 0)
		{
    		holder.readImage.setVisibility(View.VISIBLE);
    		holder.readImageVisible = true;
		}
		else
		{
			holder.readImageVisible = false;
		}

		v.setTag(holder);
		
		return v;
    }
    

    /**
     * Looks up the address in the legacy Contacts.Phones filter URI, with the address URI-encoded.
     * It returns the first match's PERSON_ID as an int, and 0 for a null address, a null cursor or
     * no match.
     */
    public static int getPersonIdFromPhoneNumber(Context context, String address)
    {
        int personId = 0;

        if (address == null)
        {
            return personId;
        }
        Cursor cursor =
            context.getContentResolver().query(
            	Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL,
            		Uri.encode(address)),
            		new String[] { Contacts.Phones.PERSON_ID }, null, null, null);

        if (cursor != null)
        {
            try
            {
            	if (cursor.getCount() > 0)
            	{
            		cursor.moveToFirst();

            		return (int) cursor.getLong(0);
            	}
            }
            finally
            {
                cursor.close();
            }
        }
        return personId;
    }

    /**
     * Resolves a display name in steps. A cache hit returns at once. Otherwise the id comes from
     * ContactWrapper when usingId is false or person_id is 0, and a 0 result returns a
     * PhoneHelper-formatted number without caching it, so that lookup runs again on every call. A
     * found contact's name is cached and returned. When the contact query has no row, the number
     * is formatted with PhoneNumberUtils and cached.
     */
    public static String getPersonName(Context context, long person_id, String address, boolean usingId)
    {
        // A null address skips the cache entirely, both for reading and for storing.
        String name = address != null ? mPeopleCache.get(address) : null;

        
        if (name == null)
        {

            if (!usingId || person_id == 0)
            {
                //we have only address
                person_id = ContactWrapper.getPersonIdFromPhoneNumber(context, address);
                
                if (person_id == 0)
                {
                	//if zero format the telephone number
                    if (address != null)
                    {
                        name = PhoneHelper.formatNumber(address, context);
                    }

                    return name;
                }
            }
            
            Cursor c = context.getContentResolver().query(
            		Uri.withAppendedPath(ContactWrapper.getContentUri(), String.valueOf(person_id)),
            		new String[] { ContactWrapper.getColumn(1)},
            		                         null, null, null);

            if (c != null)
            {
                try
                {
                    if (c.getCount() > 0)
                    {
                        c.moveToFirst();
                        name = c.getString(0);
                        if (address != null && name != null)
                        {
                            mPeopleCache.put(address, name);
                        }
                        // The name is returned even when that column is null, but only non-null
                        // names go into the cache.
                        return name;
                    }
                }
                finally
                {
                    c.close();
                }
            }

            if (address != null)
            {
                name = PhoneNumberUtils.formatNumber(address);

                mPeopleCache.put(address, name);
            }
        }
        return name;
    }
    
}
