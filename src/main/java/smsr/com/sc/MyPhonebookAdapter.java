/*
 * Lists phone entries from the contacts provider with a checkbox per row, and records the user's
 * picks in selected_numbers. Each pick is keyed by the row id, with the number as the value.
 * newView inflates each row and caches its views in a ViewHolder tag, and bindView refreshes the
 * row; both read the id, name and number from cursor columns 0, 1 and 2. Filtering queries either
 * the legacy Contacts.Phones table or the contacts data phones URI, chosen by
 * ContactWrapper.PRE_ECLAIR. Static helpers load a contact photo and shrink it to a thumbnail
 * scaled to screen density.
 */
package smsr.com.sc;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class MyPhonebookAdapter extends CursorAdapter{
	private ContentResolver mContent;
	private final Context context;
    private final LayoutInflater mInflater;
	/**
	 * getPersonPhoto rejects photos wider or taller than this many pixels.
	 */
	public static final int CONTACT_PHOTO_MAXSIZE = 1024;
	/**
	 * Base thumbnail edge: 48 * 1.13 = 54.24, truncated to 54, then multiplied by screen density.
	 */
	public static final int CONTACT_PHOTO_THUMBSIZE = (int) (48 * 1.13);
    public final ArrayList<PhoneEntry> phoneList = new ArrayList<PhoneEntry>();
    
    /**
     * Both projections put the id, name and number at indexes 0, 1 and 2, which bindView, newView
     * and seleAll read by position.
     */
    public static final String[] PHONES_PROJECTION = new String[] {
        Contacts.Phones._ID, 
        Contacts.Phones.NAME,
        Contacts.Phones.NUMBER,
        Contacts.Phones.PERSON_ID
    };
    
    public static final String[] PHONES_PROJECTION_ECLAIR = new String[] {
        Contacts.Phones._ID, 
        "display_name",
        "data1",
        "lookup",
        "contact_id"
    };
    
    /**
     * Contains the selected entries
     * key: row id, value: number
     */
    public HashMap<Long, String> selected_numbers = new HashMap<Long, String>();

	public MyPhonebookAdapter(Cursor cursor, Context ctx) {
        super(ctx, cursor);
        mContent = ctx.getContentResolver();
        context = ctx;
        
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
	}
	
	static class ViewHolder {
		TextView tt;
		TextView bt;
		CheckBox cb;
	}

	/**
	 * Depends on the ViewHolder tag that newView stores, so it works only on views newView
	 * created. The checkbox shows whether the row id is in selected_numbers.
	 */
	public void bindView(View view, Context context, Cursor cursor) {
		// load views
		ViewHolder holder = (ViewHolder) view.getTag();
		
		Long id = cursor.getLong(0);

		holder.tt.setText(cursor.getString(1));
		holder.bt.setText(cursor.getString(2));
		holder.cb.setChecked( selected_numbers.containsKey(id) );
	}
	
	/**
	 * Walks the current cursor from its first row and adds each row's id and number to
	 * selected_numbers; a repeated id overwrites its entry. An empty cursor leaves the map
	 * unchanged.
	 */
	public void seleAll()
	{	Cursor c = this.getCursor();
		if( !c.moveToFirst() )
			return;
		do{
			Long id = c.getLong(0);
			String number = c.getString(2);
			selected_numbers.put(id, number);
		}while( c.moveToNext() );
	}
	
	public void deSeleAll()
	{
		try {
			// Clearing and then notifying makes every visible row rebind with its checkbox
			// unchecked.
			selected_numbers.clear();
			this.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * called only when creating a view
	 */
	public View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
		// create row view from template
		View v = mInflater.inflate(R.layout.trow, parent, false);

		// create view holder for fast access to row references
		ViewHolder holder = new ViewHolder();
		holder.tt = (TextView) v.findViewById(android.R.id.text1);
		holder.bt = (TextView) v.findViewById(android.R.id.text2);
		holder.cb = (CheckBox) v.findViewById(R.id.selected_ch);
		
		// load views
		Long id = cursor.getLong(0);
		holder.tt.setText(cursor.getString(1));
		holder.bt.setText(cursor.getString(2));
		
		if( selected_numbers.containsKey(id) )
			holder.cb.setChecked(true);
		else
			holder.cb.setChecked(false);

		// store view holder into row
		v.setTag(holder);

		// return row view
		return v;
	}
	
    /**
     * Decodes in two passes. The first uses inJustDecodeBounds to read the photo's size without
     * allocating pixels. The second decodes with a sample size, and the result is then scaled to a
     * thumbnail. It returns null for a null id, the id "0", a missing photo, or a side above
     * CONTACT_PHOTO_MAXSIZE.
     */
    public static Bitmap getPersonPhoto(Context context, String id) {
    	Bitmap bitmap = null;
        if (id == null) {
            return bitmap;
        }
        //check if the id of contact is <<0>> (has contact id <0> => user 'me')
		if ("0".equals(id))
		 {
        	return bitmap;
        }
		        
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        
        // Placeholder 0 means none, so a contact without a photo leaves outWidth and outHeight at
        // 0 and the check below returns null.
        loadContactPhoto(context, id, 0, options);
        int height = options.outHeight;
        int width = options.outWidth;

        
        // sanity check
		if ((height > CONTACT_PHOTO_MAXSIZE) || (width > CONTACT_PHOTO_MAXSIZE)
				|| (width == 0) || (height == 0)) {
			return null;
		}

		// get photo
		options.inJustDecodeBounds = false;
        
        // get the density of our screen
		final float scale = context.getResources().getDisplayMetrics().density;
		// Example at density 1.5: size = round(1.5 * 54) = 81. A photo 200 wide and 100 high
		// exceeds 81, and height < width. So inSampleSize = 100 / 81 = 1 in integer division, and
		// bmpheight = 100 * 81 / 200 = 40, giving an 81 x 40 thumbnail.
		int size = CONTACT_PHOTO_THUMBSIZE;
		if (scale != 1) {
			size = Math.round(scale * size);
		}
		
		boolean scaled = false;
		int bmpheight = size;
		int bmpwidth = size;
		if ((height > size) || (width > size)) {
			scaled = true;
		}

		// create thumbnail
		if (height < width) {
			if (scaled) {
				options.inSampleSize = Math.round(height / size);
			}
			bmpheight = Math.round(height * size / width);
		} else {
			if (scaled) {
				options.inSampleSize = Math.round(width / size);
			}
			bmpwidth = Math.round(size * width / height);
		}
		
        // An OutOfMemoryError here is caught, leaving bitmap null, so the method returns null.
        try {
        	bitmap = loadContactPhoto(context, id, 0, options);
        } catch (OutOfMemoryError e) {
  		}
        
		if (bitmap == null) {
			return null;
		}

		bitmap = Bitmap.createScaledBitmap(bitmap, bmpwidth, bmpheight, true);
		
		return bitmap;
    }
    
    /**
     * Opens the contact's photo stream through ContactWrapper, decodes it with the caller's
     * options and closes the stream. With no stream, or a null decode, it decodes the placeholder
     * resource instead; a placeholder of 0 gives null.
     */
    public static Bitmap loadContactPhoto(Context context, String id, int placeholderImageResource, BitmapFactory.Options options) {
    	Bitmap bitmap = null;
        if (id == null) {
            bitmap = loadPlaceholderPhoto(placeholderImageResource, context, options);
        } else {
        	InputStream stream = ContactWrapper.openContactPhotoInputStream(context.getContentResolver(), id);
        	
        	if(stream != null) {
	            bitmap = BitmapFactory.decodeStream(stream, null, options);
	            try { stream.close(); } catch (IOException e) { }
        	}
            
            if(bitmap == null)
            	bitmap = loadPlaceholderPhoto(placeholderImageResource, context, options);
        }
    	
    	return bitmap;
    }

    private static Bitmap loadPlaceholderPhoto(int placeholderImageResource, Context context, BitmapFactory.Options options) {
        if (placeholderImageResource == 0) {
            return null;
        } else {
            return BitmapFactory.decodeResource(context.getResources(), placeholderImageResource, options);
        }
    }

	
	/**
	 * A FilterQueryProvider, when set, takes over filtering entirely. Otherwise a non-null
	 * constraint becomes a prefix GLOB on the upper-cased name or on the number; typing "ann"
	 * binds "ANN*" to both placeholders. A null constraint returns every phone row, sorted by
	 * name.
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		Cursor cursor;
		if( getFilterQueryProvider() != null )
			cursor = getFilterQueryProvider().runQuery(constraint);
		else{
			StringBuilder buffer = null;
	        String[] args = null;
	        
	        if (constraint != null) {
	            
	        	
	        	if(ContactWrapper.PRE_ECLAIR)
	            {
	        		buffer = new StringBuilder();
		            buffer.append("UPPER(");
		            buffer.append(Contacts.People.NAME);
		            buffer.append(") GLOB ? ");
		            buffer.append(" OR ");
		            buffer.append(Contacts.People.NUMBER);
		            buffer.append(" GLOB ?");
		            args = new String[] { 
		                    constraint.toString().toUpperCase() + "*", 
		                     constraint.toString().toUpperCase() + "*" };
	            }
	            else{
		            buffer = new StringBuilder();
		            buffer.append("UPPER(");
		            buffer.append("display_name");
		            buffer.append(") GLOB ? ");
		            buffer.append(" OR ");
		            buffer.append("data1");
		            buffer.append(" GLOB ?");
		            args = new String[] { 
		                     constraint.toString().toUpperCase() + "*", 
		                     constraint.toString().toUpperCase() + "*" };
	            }
	        }

	        if(ContactWrapper.PRE_ECLAIR)
	        cursor = mContent.query(
	                Contacts.Phones.CONTENT_URI, PHONES_PROJECTION,
	                buffer == null ? null : buffer.toString(),
	                args, Contacts.People.NAME + " ASC");
	        else
	        cursor = mContent.query(
	                Uri.parse("content://com.android.contacts/data/phones"), PHONES_PROJECTION_ECLAIR,
	                buffer == null ? null : buffer.toString(),
	                args, "display_name ASC");
		}
		
		return cursor;
	}
}
