/*
 * Lists either saved snippets or saved drafts from DataBaseHelper, chosen by the "template_type"
 * extra, and lets the user pick, edit, favorite, copy, delete or add entries. onCreate opens the
 * database and binds one cursor to the matching adapter. Each later action reads its row through
 * getListAdapter().getItem(position), writes through the same dbh, then calls requery on that
 * shared cursor so the list redraws. Picking a row returns its text as the activity result and
 * closes the screen. Deletes run in AsyncTask subclasses behind a progress dialog, while snippet
 * edits and additions come back through onActivityResult.
 */
package smsr.com.sc;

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

public class TemplateList extends ListActivity  {

    /**
     * NEW_ID and OPEN_ID share Menu.FIRST. They never clash because NEW_ID is only added to the
     * options menu and OPEN_ID only to the context menu, each dispatched by its own handler, so a
     * new id only has to be unique within its own menu.
     */
    private static final int NEW_ID = Menu.FIRST;
    private static final int OPEN_ID = Menu.FIRST;
    private static final int DELALL_ID = Menu.FIRST + 1;
    private static final int EDIT_ID = Menu.FIRST + 2;
    private static final int FAVO_ID = Menu.FIRST + 3;
    private static final int COPY_ID = Menu.FIRST + 4;
    private static final int DELETE_ID = Menu.FIRST + 5;
    private static final int C_NEW_ID = Menu.FIRST + 6;

    /**
     * A value of 1 selects snippets. Any other value selects drafts for loading, adapters,
     * favorites and deletes, though messageFromTemplate returns draft text only when the value is
     * exactly 2.
     */
    private int tabPage;
    /**
     * Opened in onCreate and closed in onDestroy. Every handler below writes through this one
     * helper.
     */
    DataBaseHelper dbh;
    /**
     * The cursor shown by the adapter, so calling requery on it after each database change is what
     * refreshes the visible list.
     */
    Cursor cursor;
	
	@Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.template_list);
        tabPage = 1;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if(extras != null){
            // Extras that lack this key leave tabPage at its default of 1.
            if(extras.containsKey("template_type")){
                tabPage = extras.getInt("template_type");
            }
        }else{
            tabPage = 1;
        }

        dbh = new DataBaseHelper(this);
        // Failures here are swallowed, so cursor stays null if opening or querying the database
        // throws.
        try {
            dbh.openWritableDataBase();
            if(tabPage == 1){
                cursor = dbh.getSnipetCursor(1);
            }else{
                cursor = dbh.getDraftCursor(1);
            }
        } catch (Exception e) {}
        // Lets the activity deactivate and requery the cursor along with its own lifecycle.
        startManagingCursor(cursor);
    	if(tabPage == 1){
        	SnipetAdapter sAdapter = new SnipetAdapter(this, cursor);
        	setListAdapter(sAdapter);
        }else{
        	DraftAdapter dAdapter = new DraftAdapter(this, cursor);
        	setListAdapter(dAdapter);
        }
    	// Without this registration a long press would never reach onCreateContextMenu.
    	registerForContextMenu(getListView());
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
    	super.onCreateOptionsMenu(menu);
    	MenuItem item;
    	
    	item = menu.add(Menu.NONE, NEW_ID, Menu.NONE, getString(R.string.add_new));
        item.setIcon(R.drawable.ic_menu_compose);
        item.setShortcut('0', 'n');
    	
    	item = menu.add(Menu.NONE, DELALL_ID, Menu.NONE, getString(R.string.delete_all));
        item.setIcon(R.drawable.ic_menu_delete);
        item.setShortcut('1', 'd');
    	
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	switch (item.getItemId()) {
            case NEW_ID:
            	// Errors from starting the editor are ignored, and the menu still reports the item
            	// as handled.
            	try {
            		newTemplate();
				} catch (Exception e) {}
                break;
            case DELALL_ID:
            	try {
            		deleteAllQuestion();
				} catch (Exception e) {}
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    
    @Override
    protected void onDestroy() {
        // Managing is stopped before closing so the activity does not act on a cursor that is
        // already closed.
        if (cursor != null) {
            stopManagingCursor(cursor);
            cursor.close();
        }
        
        if (dbh != null) {
            dbh.close();
        }

        super.onDestroy();
    }
    
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// A plain tap behaves like the context menu's select entry.
		messageFromTemplate(position);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    menu.add(Menu.NONE, OPEN_ID, 0, getString(R.string.select));
	    menu.add(Menu.NONE, EDIT_ID, 0, getString(R.string.edit));
	    menu.add(Menu.NONE, FAVO_ID, 0, getString(R.string.favorite));
	    menu.add(Menu.NONE, COPY_ID, 0, getString(R.string.copy));
	    menu.add(Menu.NONE, DELETE_ID, 0, getString(R.string.delete));
	    menu.add(Menu.NONE, C_NEW_ID, 0, getString(R.string.add_new));
      
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {    
		boolean result = true;      
		// The position of the long-pressed row, used by every case below.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {          
	    	case OPEN_ID:              
	    		messageFromTemplate(menuInfo.position);
	    		break;
	    	case EDIT_ID:              
	    		editTemplate(menuInfo.position);
	    		break;
	    	case FAVO_ID:              
	    		favoriteTemplate(menuInfo.position);
	    		break;
	    	case COPY_ID:              
	    		copyTemplate(menuInfo.position);
	    		break;
	    	case DELETE_ID:              
	    		deleteMessage(menuInfo.position);
	    		break;
	    	case C_NEW_ID:              
	    		try {
            		newTemplate();
				} catch (Exception e) {}
	    		break;
	    	default:              
	    		result = super.onContextItemSelected(item);              
	    		break;      
   		}      
		return result;  
	}
	
	private void favoriteTemplate(int position){
		Cursor c;
		
		try {
			// The adapter item is cast to Cursor. A null result or any exception ends the method
			// silently, and the same guard opens the other row handlers.
			c = (Cursor)getListAdapter().getItem(position);
			if(c == null){return;}
		} catch (Exception e) {return;}
		
		if(tabPage == 1) {
			int id_col = c.getColumnIndex("_id");
			int id_favo = c.getColumnIndex("favorite");
			// Passes the row id and its current flag value, and DataBaseHelper decides the stored
			// change. Drafts keep that flag in column "i1" instead of "favorite".
			dbh.favoriteSnipet(c.getLong(id_col), c.getLong(id_favo));
			cursor.requery();
		}else{
			int id_col = c.getColumnIndex("_id");
			int id_favo = c.getColumnIndex("i1");
			dbh.favoriteDraft(c.getLong(id_col), c.getLong(id_favo));
			cursor.requery();
			
		}

	}
	
	private void editTemplate(int position){
		Cursor c;
		
		try {
			c = (Cursor)getListAdapter().getItem(position);
			if(c == null){return;}
		} catch (Exception e) {return;}
		
		if(tabPage == 1) {
			Intent i = new Intent(this, SnippetEdit.class);
	    	int id_col = c.getColumnIndex("_id");
			int snipet_col = c.getColumnIndex("line_text");
			int name_col = c.getColumnIndex("name");	    	
	    	i.putExtra("snippet_id", c.getLong(id_col));
	    	i.putExtra("body", c.getString(snipet_col));
	    	i.putExtra("name", c.getString(name_col));
	    	// Request code 512 routes the editor's result to the update branch of
	    	// onActivityResult.
	    	startActivityForResult(i, 512);	
		}else{
			Intent i = new Intent(this, ComposerForm.class);
			// Draft fields are read by column position, 2 for address and 5 for body, so
			// reordering the draft query's columns changes what the composer receives.
			// onActivityResult does not handle request code 157, so the composer's result has no
			// effect on this list.
			i.putExtra("address", c.getString(2));
			i.putExtra("body", c.getString(5));
			startActivityForResult(i, 157);		
		}
	}
	
	 private void newTemplate(){
		if(tabPage == 1) {
			Intent i = new Intent(this, SnippetEdit.class);
			// -1 marks a snippet with no row yet. On the drafts tab this method does nothing.
			i.putExtra("snippet_id", -1);
	    	i.putExtra("body", "");
	    	i.putExtra("name", "");
	    	startActivityForResult(i, 514);
		}
	}
	
	/**
	 * Asks for confirmation first, because deleting all snippets, or all drafts, cannot be undone
	 * from this screen.
	 */
	private void deleteAllQuestion(){
    	View view = View.inflate(this, R.layout.delete_all, null);
    	TextView txt = (TextView)view.findViewById(R.id.root);
    	// The confirmation text is the resource string followed by a question mark.
    	txt.setText(getString(R.string.delete_all_templates)+"?");
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(getString(R.string.app_name));
        builder.setView(view);
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// Starts the background delete and then closes the dialog. The task shows its own
            	// progress dialog.
            	deleteAll();
            	dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.no),	new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {dialog.dismiss();}
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
	
	public void deleteAll(){
		// The activity is passed as the task parameter, but the task reads dbh and tabPage from
		// the outer instance.
		new AsyncDeleteAll().execute(this);
	}
	
	private void copyTemplate(int position){
		Cursor c;
		
		try {
			c = (Cursor)getListAdapter().getItem(position);
			if(c == null){return;}
		} catch (Exception e) {return;}
		
		if(tabPage == 1) {
			int snipet_col = c.getColumnIndex("line_text");
			ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies plain text with the older android.text clipboard API, and the toast then
            // echoes the copied text.
            clipboard.setText(c.getString(snipet_col));
            Toast toast = Toast.makeText(getBaseContext(), c.getString(snipet_col), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
			
		}else{
			// For drafts, copy opens the composer prefilled exactly as edit does.
			Intent i = new Intent(this, ComposerForm.class);
			i.putExtra("address", c.getString(2));
			i.putExtra("body", c.getString(5));
			startActivityForResult(i, 157);		
		}
	}
	
	private void messageFromTemplate(int position){
		Cursor c;
		
		try {
			c = (Cursor)getListAdapter().getItem(position);
			if(c == null){return;}
		} catch (Exception e) {return;}
		
		Intent mIntent = new Intent();
		if(tabPage == 1) {
			int snipet_col = c.getColumnIndex("line_text");
			// The result carries "body" and, for drafts with a non-null recipient, "address". For
			// a tabPage other than 1 or 2 the intent has no extras.
			mIntent.putExtra("body", c.getString(snipet_col));
        }else if(tabPage == 2){
        	int message_col = c.getColumnIndex("message");
			int recipient_col = c.getColumnIndex("recipient");
			mIntent.putExtra("body", c.getString(message_col));
			String recipient = c.getString(recipient_col);
			if(recipient != null){
				mIntent.putExtra("address", recipient);
			}
        }
		
		// When this list runs as a tab, getParent() is the hosting tab activity, and the result is
		// set there so it reaches whoever started the host.
		if(getParent() == null){
			setResult(RESULT_OK, mIntent);
		}else{
			getParent().setResult(RESULT_OK, mIntent);
		}		
		finish();
	}
	
	
	private void deleteMessage(int position){
		Cursor c;
		
		try {
			c = (Cursor)getListAdapter().getItem(position);
			if(c == null){return;}
		} catch (Exception e) {return;}
		
		int id_col = c.getColumnIndex("_id");
    	// The id goes to AsyncDelete, which skips ids of 0 or below.
    	Long id = c.getLong(id_col);
    	
    	new AsyncDelete().execute(id);
	}
	
	public class AsyncDelete extends AsyncTask<Long, Void, Void> {
	    /**
	     * Created in onPreExecute and dismissed in onPostExecute. It is not cancellable, so the
	     * user waits for a single-row delete to finish.
	     */
	    private ProgressDialog Dialog;

	    @Override
	    protected void onPreExecute(){
	    	try {
		        Dialog = new ProgressDialog(TemplateList.this);
		        Dialog.setCancelable(false);
		        Dialog.setIndeterminate(true);
		        Dialog.setTitle(getString(R.string.deleting_template));
		        Dialog.setMessage(getString(R.string.please_wait));
		        Dialog.show();
	    	} catch (Exception e) {}
	    }
	    @Override
	    protected Void doInBackground(Long... params) {
	    	try {
	    		Long id = params[0];
	        	// For an id of 0 or below nothing is deleted, but the dialog is still dismissed
	        	// and the list is requeried.
	        	if(id > 0){    		
	        		if(tabPage == 1) {dbh.deleteSnipet(id);} else {dbh.deleteDraft(id);}
	        	}
			} catch (Exception e) {
				// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute; it
				// dismisses and requeries all the same.
				if (!isCancelled()) {cancel(true);}
			}
	        return null;
	    }
	    @Override 
	    protected void onPostExecute(Void unused) {
	        try {
	        	Dialog.dismiss();
	        	// Runs on the UI thread after the delete, so the list drops the removed row.
	        	cursor.requery();
	        } catch (Exception e) {}
	    }
	    @Override
	    protected void onCancelled() {
	        // Cancellation reuses the same cleanup, so the dialog never stays open after a failed
	        // delete.
	        onPostExecute(null);
	    }
	}
	  
	public class AsyncDeleteAll extends AsyncTask<Context, Void, Void> {
	    private ProgressDialog Dialog;

	    @Override
	    protected void onPreExecute(){
	    	try {
		        Dialog = new ProgressDialog(TemplateList.this);
		        // Unlike the single delete, this dialog can be cancelled by the user, which
		        // triggers the listener below.
		        Dialog.setCancelable(true);
		        Dialog.setIndeterminate(true);
		        Dialog.setTitle(getString(R.string.deleting_templates));
		        Dialog.setMessage(getString(R.string.please_wait));
		        Dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
		    		public void onCancel(DialogInterface dialog) {
		    			// Cancelling marks the task cancelled, so onCancelled, not onPostExecute,
		    			// dismisses and requeries once the delete returns.
		    			AsyncDeleteAll.this.cancel(true);
		    		}
		        });
		        Dialog.show();
	    	} catch (Exception e) {}
	    }
	    @Override
	    protected Void doInBackground(Context... params) {
	    	try {
	        	// Clears every row of the current tab's table in one call.
	        	if(tabPage == 1) {dbh.deleteAllSnipets();} else {dbh.deleteAllDrafts();}
			} catch (Exception e) {
				// A failure marks the task cancelled, so onCancelled, not onPostExecute, performs
				// the cleanup.
				if (!isCancelled()) {cancel(true);}
			}
	        return null;
	    }
	    @Override 
	    protected void onPostExecute(Void unused) {
	        try {
	        	Dialog.dismiss();
	        	cursor.requery();
	        } catch (Exception e) {}
	    }
	    @Override
	    protected void onCancelled() {
	        onPostExecute(null);
	    }
	}
 
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
    	// Cancelled editors are ignored, and only request codes 512 and 514 are acted on.
    	if(resultCode == RESULT_OK){    		
    		if(requestCode == 512){
	    		Bundle extras = resultIntent.getExtras();
	            if(extras != null){
	            	String body = "";
		            long id = -1;
	            	if(extras.containsKey("snippet_id")){
	                	id = extras.getLong("snippet_id");
	                }
	                if(extras.containsKey("body")){
	                	body = extras.getString("body");
	                }
	                // Example: id 7 with body "Hi" calls updateSnipet(7, "Hi"). An empty body, or
	                // a missing or non-positive id, leaves the row unchanged, so an editor
	                // returning empty text cannot blank a snippet.
	                if(id > 0 && body.length()>0){
	                	dbh.updateSnipet(id, body);
	                	cursor.requery();
	                }
	            }
    		}else if(requestCode == 514){
    			Bundle extras = resultIntent.getExtras();
	            if(extras != null){
	            	String body = "";
	                if(extras.containsKey("body")){
	                	body = extras.getString("body");
	                }
	                // A new snippet is stored only when the returned body is non-empty, and only
	                // the body is passed to addSnipet.
	                if(body.length()>0){
	                	dbh.addSnipet(body);
	                	cursor.requery();
	                }
	            }
    		}
        }
    }

}
