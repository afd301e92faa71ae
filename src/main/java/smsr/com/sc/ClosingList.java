/*
 * Shows stored text snippets in a list and hands the chosen one back to the calling activity as
 * the "closing" extra. onCreate opens the database helper and wraps its cursor in ClosingAdapter.
 * Option and context menu items route to helpers that read the row at the clicked position through
 * the adapter. Edits and new entries go through SnippetEdit and come back in onActivityResult,
 * while deletes run on AsyncTasks. Each change ends with cursor.requery() so the list reflects the
 * database, and onDestroy closes the cursor and helper that onCreate opened.
 */
package smsr.com.sc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class ClosingList extends ListActivity 
{	
	/**
	 * OPEN_ID and NEW_ID share Menu.FIRST without clashing, because OPEN_ID is used only in the
	 * context menu and NEW_ID only in the options menu.
	 */
	private static final int OPEN_ID = Menu.FIRST;
	private static final int NEW_ID = Menu.FIRST;
	private static final int DELALL_ID = Menu.FIRST + 1;
	private static final int EDIT_ID = Menu.FIRST + 2;
	private static final int FAVO_ID = Menu.FIRST + 3;
	private static final int COPY_ID = Menu.FIRST + 4;
	private static final int DELETE_ID = Menu.FIRST + 5;
	
	/**
	 * Shared by the adapter, the menu helpers and both AsyncTasks, which requery it after each
	 * database change.
	 */
	Cursor cursor;
	DataBaseHelper dbh;
		
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.template_list);
        
        dbh = new DataBaseHelper(this);
        try
        {
        	dbh.openWritableDataBase();
        	cursor = dbh.getSigCursor(1);
        }
        catch(Exception e) {};
        
        // Ties the cursor to the activity lifecycle; onDestroy stops managing it before closing it
        // itself.
        startManagingCursor(cursor);
        ClosingAdapter cAdapter = new ClosingAdapter(this, cursor);
        setListAdapter(cAdapter);
        
        registerForContextMenu(getListView());
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		// Each shortcut pairs a numeric key with a letter key: 0 or n adds a snippet, and 1 or d
		// deletes all.
		MenuItem item1 = menu.add(0, NEW_ID, 0, getString(R.string.add_new));
		item1.setIcon(R.drawable.ic_menu_compose);
		item1.setShortcut('0', 'n');
		
		MenuItem item2 = menu.add(0, DELALL_ID, 0, getString(R.string.delete_all));
		item2.setIcon(R.drawable.ic_menu_delete);
		item2.setShortcut('1', 'd');
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
			// Exceptions from these helpers are dropped, and the method still returns true, so the
			// item counts as handled.
			case DELALL_ID:
				try
				{
					deleteAllQuestion();
				}
				catch(Exception w) {};
			break;
			
			case NEW_ID:
				try
				{
					newTemplate();
				}
				catch(Exception w) {};
			break;
			
			default: 
				result = super.onOptionsItemSelected(item); 
			break;
		}
		
		return result;
	}

	@Override
	protected void onDestroy()
	{
		if (this.cursor != null)
		{
			// Stops managing the cursor before closing it, so the activity no longer tracks a
			// cursor that is closed here.
			stopManagingCursor(cursor);
			cursor.close();
		}
		if (this.dbh != null)
            this.dbh.close();
		
		super.onDestroy();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		// A tap returns the snippet at once, just like the context menu's select item.
		messageFromTemplate(position);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, OPEN_ID, 0, getString(R.string.select));		
		menu.add(0, EDIT_ID, 0, getString(R.string.edit));
		menu.add(0, FAVO_ID, 0, getString(R.string.favorite));
		menu.add(0, COPY_ID, 0, getString(R.string.copy));
		menu.add(0, DELETE_ID, 0, getString(R.string.delete));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// info.position is the list position of the long-pressed row, and it is passed to each
		// helper.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean result = true;
		switch (item.getItemId())
		{
			case EDIT_ID:
				editTemplate(info.position);
				break;
				
			case FAVO_ID:
				favoriteTemplate(info.position);
				break;
				
			case OPEN_ID:
				messageFromTemplate(info.position);
				break;
				
			case COPY_ID:
				copyTemplate(info.position);
				break;
				
			case DELETE_ID:
				deleteMessage(info.position);
				break;
				
			default: 
				result = super.onContextItemSelected(item); 
				break;
		}
		
		return result;
	}	
	
	/**
	 * Passes the row's id and current favorite value to favoriteSignature, then requeries so the
	 * row's image updates. getItem returns the adapter's cursor moved to that position, and a null
	 * result or an exception from the lookup just returns.
	 */
	private void favoriteTemplate(int position)
	{
		Cursor c;
		try
		{
			c = (Cursor) this.getListAdapter().getItem(position);
			if (c == null) 
				return;
		}
		catch (Exception e) 
		{ 
			return; 
		}
		
		int id_col = c.getColumnIndex("_id");
		int id_favo = c.getColumnIndex("favorite");
		
		dbh.favoriteSignature(c.getLong(id_col), c.getLong(id_favo));
		cursor.requery();
	}
	
	/**
	 * Opens SnippetEdit with the row's id and text under request code 512, and onActivityResult
	 * writes the returned body back under that id.
	 */
	private void editTemplate(int position)
	{
		Cursor c;
		try
		{
			c = (Cursor) this.getListAdapter().getItem(position);
			if (c == null) 
				return;
		}
		catch (Exception e) 
		{ 
			return; 
		}
		
		Intent i = new Intent(this, SnippetEdit.class);
		
		int id_col = c.getColumnIndex("_id");
		int snipet_col = c.getColumnIndex("line_text");		
		
		i.putExtra("snippet_id", c.getLong(id_col));
		i.putExtra("body", c.getString(snipet_col));

		startActivityForResult(i, 512);
	}
	
	/**
	 * Request code 514, with snippet_id -1 and an empty body and name, marks a new entry, so
	 * onActivityResult adds a row for it rather than updating one.
	 */
	private void newTemplate()
	{
		Intent i = new Intent(this, SnippetEdit.class);
		
		i.putExtra("snippet_id", -1);
		i.putExtra("body", "");
		i.putExtra("name", "");
		
		startActivityForResult(i, 514);
	}
	
	/**
	 * Asks for confirmation in a dialog built from the delete_all layout; only the yes button runs
	 * deleteAll, and both buttons dismiss the dialog.
	 */
	private void deleteAllQuestion()
	{		
		View view = View.inflate(this, R.layout.delete_all, null); 
		TextView txt = (TextView) view.findViewById(R.id.root);
		txt.setText(getString(R.string.delete_signatures));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(getString(R.string.app_name));
		builder.setView(view);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				deleteAll();
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		
		AlertDialog alert = builder.create();	
		alert.show();
	}
	
	public void deleteAll()
	{
		// Passes this activity as the task's single Context parameter.
		new AsyncDeleteAll().execute(this);
	}
	
	/**
	 * Deletes every signature off the UI thread behind a cancelable progress dialog, and
	 * cancelling the dialog cancels the task.
	 */
	public class AsyncDeleteAll extends AsyncTask<Context, Void, Void>
	{ 
		private ProgressDialog Dialog;
		private WeakReference<Context> cntx;
	    
		@Override
	    protected void onPreExecute()
		{
			try
			{				
				Dialog = new ProgressDialog(ClosingList.this);
				Dialog.setCancelable(true);
				Dialog.setIndeterminate(true);
				Dialog.setTitle(getString(R.string.delete_signatures));
				Dialog.setMessage(getString(R.string.please_wait));
				Dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						AsyncDeleteAll.this.cancel(true);
					}		        	 
		        });
				Dialog.show();
			}
			catch (Exception e) {};	                	                
		}

		@Override
		protected Void doInBackground(Context... params)
		{
			try
			{
				cntx = new WeakReference<Context>(params[0]);
				dbh.deleteAllSignatures();
			}
			catch (Exception e)
			{
				// A failed delete cancels the task, so AsyncTask calls onCancelled instead of
				// onPostExecute, and the dialog is still dismissed and the list requeried.
				if (!isCancelled())
					cancel(true);
			}
			
			return null;
		}

		@Override
	    protected void onPostExecute(Void result)
	    {        		
	        try
	        {
	        	// Runs on the UI thread, and both steps share one try, so if dismiss throws, the
	        	// requery is skipped.
	        	Dialog.dismiss();
	        	cursor.requery();
	        }
	        catch (Exception e) {};
	    }

		@Override
		protected void onCancelled()
		{
			// A cancelled dialog or a failed delete still shows what is left.
			onPostExecute(null);
		}
	}
	
	/**
	 * Copies the row's text to the clipboard through the older android.text.ClipboardManager API
	 * and echoes it in a toast centered vertically.
	 */
	private void copyTemplate(int position)
	{
		Cursor c;
		try
		{
			c = (Cursor) this.getListAdapter().getItem(position);
			if (c == null) 
				return;
		}
		catch (Exception e) 
		{ 
			return; 
		}
		
		int snipet_col = c.getColumnIndex("line_text");

		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.setText(c.getString(snipet_col));
		
		Toast toast = Toast.makeText(getBaseContext(), c.getString(snipet_col), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0,0);
		toast.show();	
	}
	
	/**
	 * Sets RESULT_OK with the snippet text in the "closing" extra, then finishes. When this
	 * activity is embedded in a parent, the result is set on the parent instead, because the
	 * parent is the activity whose result goes back to the caller.
	 */
	private void messageFromTemplate(int position)
	{
		Cursor c;
		try
		{
			c = (Cursor) this.getListAdapter().getItem(position);
			if (c == null) 
				return;
		}
		catch (Exception e) 
		{ 
			return; 
		}
		
		Intent mIntent = new Intent();
		
		int snipet_col = c.getColumnIndex("line_text");    		

		mIntent.putExtra("closing", c.getString(snipet_col));
		
		if (getParent() == null)
		{
			setResult(Activity.RESULT_OK, mIntent);
		}
		else
		{
			getParent().setResult(Activity.RESULT_OK, mIntent);
		}
		
		finish();
	}		
		
	/**
	 * Reads the row id here on the UI thread and hands only the id to AsyncDelete, so the
	 * background work never touches the cursor.
	 */
	private void deleteMessage(int position)
	{
		Cursor c;
		try
		{
			c = (Cursor) this.getListAdapter().getItem(position);
			if (c == null) 
				return;
		}
		catch (Exception e) 
		{ 
			return; 
		}
		
		int id_col = c.getColumnIndex("_id");
		Long id = c.getLong(id_col);
		
		new AsyncDelete().execute(id);				
	}
	
	/**
	 * Deletes one signature by id behind a progress dialog the user cannot cancel, then requeries.
	 */
	public class AsyncDelete extends AsyncTask<Long, Void, Void>
	{ 
		private ProgressDialog Dialog;
	    
		@Override
	    protected void onPreExecute()
		{
			try
			{				
				Dialog = new ProgressDialog(ClosingList.this);
				Dialog.setCancelable(false);
				Dialog.setIndeterminate(true);
				Dialog.setTitle(getString(R.string.deleting_signature));
				Dialog.setMessage(getString(R.string.please_wait));
				Dialog.show();
			}
			catch (Exception e) {};	                	                
		}

		@Override
		protected Void doInBackground(Long... params)
		{
			try
			{
				Long id = params[0];				
				// Ids of zero or below are skipped. For example, an id of -1 deletes nothing, but
				// the dialog is still dismissed and the list requeried.
				if (id > 0) 
					dbh.deleteSignature(id);  
			}
			catch (Exception e)
			{
				// As in AsyncDeleteAll, a failure cancels the task so that onCancelled still does
				// the cleanup.
				if (!isCancelled())
					cancel(true);
			}
			
			return null;
		}

		@Override
	    protected void onPostExecute(Void result)
	    {        		
	        try
	        {
	        	Dialog.dismiss();
	        	cursor.requery();
	        }
	        catch (Exception e) {};
	    }

		@Override
		protected void onCancelled()
		{
			// Routes cancellation through onPostExecute, so the dialog closes and the list
			// refreshes either way.
			onPostExecute(null);
		}
	}
	
	/**
	 * Handles results from SnippetEdit, and a result other than RESULT_OK, such as the one Android
	 * sets when the user backs out, changes nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) 
	{
    	if (resultCode == Activity.RESULT_OK)
    	{   
    		String body = "";
    		long id = -1;
    		Bundle extras;
    		
    		if (requestCode == 512)
    		{
	    		extras = resultIntent.getExtras();
	    		if (extras != null)
	    		{
	    			if (extras.containsKey("snippet_id")) 
	    				id = extras.getLong("snippet_id");
	    			if (extras.containsKey("body")) 
	    				body = extras.getString("body");
	    			
	    			// Writes only for a real id and non-empty text. For example, id 7 with body
	    			// "Thanks" updates row 7, while an empty body leaves the row unchanged.
	    			if (id > 0 && body.length() > 0)
	    			{
	    				dbh.updateSignature(id, body);
	    				cursor.requery();
	    			}
	    		}
    		}
    		else if (requestCode == 514)
    		{
    			extras = resultIntent.getExtras();
	    		if (extras != null)
	    		{
	    			if (extras.containsKey("body")) 
	    				body = extras.getString("body");
	    			
	    			// Blank text adds nothing, so a new entry returned with an empty body leaves
	    			// the list unchanged.
	    			if (body.length() > 0)
	    			{
	    				dbh.addSignature(body);
	    				cursor.requery();
	    			}
	    		}
    		}	    		    		    	
    	}
    }
}
