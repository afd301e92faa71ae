package smsr.com.sc;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SnipetAdapter extends CursorAdapter {
	public int id_col = 0;
	public int name_col = 0;
	public int snipet_col = 0;
	public int favo_col = 0;
	public SnipetAdapter(Context context, Cursor c) {
		super(context, c);
		favo_col = c.getColumnIndex("favorite");
		id_col = c.getColumnIndex("_id");
		name_col = c.getColumnIndex("name");
		snipet_col = c.getColumnIndex("line_text");

	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder)view.getTag();
		String name = cursor.getString(name_col);
		if (name==null) name="";
		String lt = cursor.getString(snipet_col);
		holder.t1.setText((name.length()>0)?name:lt);
		if (cursor.getLong(favo_col)==1) {
			if (!holder.i_visible) {
				holder.i.setVisibility(View.VISIBLE);
				holder.i_visible=true;
			}
		} else {
			if (holder.i_visible) {
				holder.i.setVisibility(View.GONE);
				holder.i_visible=false;
			}
		}

	}
		
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.snipet_item, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.t1 =(TextView)v.findViewById(android.R.id.text1);
		holder.i =(ImageView)v.findViewById(R.id.read_image);
		v.setTag(holder);
		if (cursor.getLong(favo_col)==0) {
			holder.i.setVisibility(View.VISIBLE); 
			holder.i_visible = true;
		} else {
			holder.i_visible = false;
		}
		String name = cursor.getString(name_col);
		if (name==null) name="";
		String lt = cursor.getString(snipet_col);
		holder.t1.setText((name.length()>0)?name:lt);

		return v;

	}


	static class ViewHolder {
		TextView t1;
		TextView t2;
		ImageView i;
		Boolean i_visible;
	}


}
