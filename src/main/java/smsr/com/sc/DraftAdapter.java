/*
 * Binds draft rows to sms_item list rows: the first line shows the draft name, or the recipient
 * when the name is null or empty, and the second line shows the message. Column indexes are
 * resolved once from the cursor passed to the constructor. newView builds a ViewHolder, stores it
 * in the view's tag and fills it, and bindView reuses that tag on recycled views.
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

public class DraftAdapter extends CursorAdapter {

	static class ViewHolder {
		TextView t1;
		TextView t2;
		Boolean	i_visible;
		ImageView	readImage;
	}
	
	/**
	 * getColumnIndex gives -1 for a missing column; these indexes are fixed at construction, so
	 * any later cursor must have the same column layout.
	 */
	public int id_col=0, name_col=0, message_col=0, recipient_col=0;
	
	public DraftAdapter(Context context, Cursor c) {
		super(context, c);
		id_col = c.getColumnIndex("_id");
		name_col = c.getColumnIndex("t1");
		message_col = c.getColumnIndex("message");
		recipient_col = c.getColumnIndex("recipient");
	}

	public void bindView(View view, Context context, Cursor cursor) {
		// Relies on the tag set in newView; a view not created by this adapter would have no
		// holder.
		ViewHolder holder = (ViewHolder) view.getTag();
		String name_t = cursor.getString(name_col);
		if (name_t == null) name_t = "";
		String text_t = cursor.getString(message_col);
		String rec = cursor.getString(recipient_col);
		// A null name becomes "", so the recipient is shown, e.g. name null and recipient
		// "+381..." displays the recipient.
		holder.t1.setText( (name_t.length() > 0) ? name_t : rec);
		holder.t2.setText(text_t);
	}

	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.sms_item, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.t1 = (TextView) view.findViewById(android.R.id.text1);
		holder.t2 = (TextView) view.findViewById(android.R.id.text2);
		
		String name_t = cursor.getString(name_col);
		if (name_t == null) name_t = "";
		String text_t = cursor.getString(message_col);
		String rec = cursor.getString(recipient_col);
		holder.t1.setText( (name_t.length() > 0) ? name_t : rec);
		holder.t2.setText(text_t);

		holder.readImage = (ImageView) view.findViewById(R.id.read_image);
		
		view.setTag(holder);
		return view;
	}

}
