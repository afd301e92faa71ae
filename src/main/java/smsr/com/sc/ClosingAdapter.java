/*
 * Binds rows of a cursor that holds snippet text and a favorite flag to list items inflated from
 * the snipet_item layout. The constructor looks up the column indexes once. newView inflates a row
 * and stores a ViewHolder in its tag, and bindView reuses that holder to set the text and to show
 * or hide the image. The holder records the image's visibility, so setVisibility is called only
 * when that state changes.
 */
package smsr.com.sc;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ClosingAdapter extends CursorAdapter 
{			
	/**
	 * Column indexes are resolved once in the constructor from the cursor passed in, and
	 * getColumnIndex gives -1 for a column the cursor lacks.
	 */
	public int id_col = 0;
	public int snipet_col = 0;
	public int favo_col = 0;
			
	public ClosingAdapter(Context context, Cursor c)
    {
        super(context, c);
        favo_col = c.getColumnIndex("favorite");
        id_col = c.getColumnIndex("_id");
        snipet_col = c.getColumnIndex("line_text");
    }

    public void bindView(View view, Context context, Cursor cursor)
    {  
    	// The tag is the holder set in newView, so each recycled row view already carries one.
    	ViewHolder holder = (ViewHolder) view.getTag();
    	
    	String snipet = cursor.getString(snipet_col);    	
    	holder.t1.setText(snipet);
    	
    	if (cursor.getLong(favo_col) == 1)
	    {
	    	if (holder.i_visible == false)
	    	{
	    		holder.i.setVisibility(View.VISIBLE);
	    		holder.i_visible = true;    		
	    	}
	    }
    	else
    	{
    		if (holder.i_visible == true)
    		{
    			holder.i.setVisibility(View.GONE);
    			holder.i_visible = false;
    		}
    	}
    } 

    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
    	final LayoutInflater mInflater = LayoutInflater.from(context);
    	View v = mInflater.inflate(R.layout.snipet_item, parent, false);
        		
    	ViewHolder holder = new ViewHolder();
    	holder.t1 = (TextView) v.findViewById(android.R.id.text1);
    	
    	holder.i = (ImageView) v.findViewById(R.id.read_image);
    	
    	v.setTag(holder);
    	
    	if (cursor.getLong(favo_col) == 0)
	    {
    		holder.i.setVisibility(View.VISIBLE);
    		holder.i_visible = true;    		
	    }
    	else
    		holder.i_visible = false;
    		
    	String snipet = cursor.getString(snipet_col);    	
    	holder.t1.setText(snipet);    	
    	
    	return v;
    }
    
    /**
     * Caches the child views of one row so that bindView avoids findViewById, and i_visible
     * mirrors the image's current visibility.
     */
    static class ViewHolder
    {
    	TextView t1, t2;    	
    	ImageView i;
    	Boolean i_visible;    	
    }
}
