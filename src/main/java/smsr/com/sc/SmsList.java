/*
 * Shows one SMS folder as a list and lets the user act on single messages or on the whole folder.
 * onCreate reads the folder URI from the "sms_uri" extra and derives tabPage from it: 1 for
 * received, 2 for sent, 3 for failed or undelivered. It then queries the folder newest first and
 * hands the cursor to SmsListAdapter. Each per-row action gets the row cursor from the adapter by
 * position and reads columns by their index in that query's projection. Bulk actions run in
 * AsyncTasks that show a progress dialog and dismiss it whether they finish or are cancelled.
 */
package smsr.com.sc;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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

public class SmsList extends ListActivity
{
    /**
     * Holds 1, 2 or 3. It is passed to the adapter and to MessageDetails, and it picks the folder
     * name in the delete-all prompt.
     */
    private int tabPage = 1; //from intent

    /**
     * Used by the list query and again by AsyncDeleteAll, so delete-all removes exactly the folder
     * being shown.
     */
    private Uri uri;

    private static final int OPEN_ID = 1; //Context Menu
    private static final int FORWARD_ID = 2; //Context Menu
    /**
     * Context-menu IDs are matched only in onContextItemSelected and options-menu IDs only in
     * onOptionsItemSelected. So DELALL_ID sharing 2 with FORWARD_ID, and READ_ALL_ID sharing 1
     * with OPEN_ID, never meet in the same switch.
     */
    private static final int DELALL_ID = 2; //Menu
    private static final int READ_ALL_ID = 1; //Menu
    private static final int REPLY_ID = 3; //Context Menu
    private static final int RESEND_ID = 4; //Context Menu
    private static final int DELETE_ID = 5; //Context Menu
    private static final int CALL_ID = 6; //Context Menu
    private static final int COPY_ID = 7; //Context Menu
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
         super.onCreate(savedInstanceState);
         
         setContentView(R.layout.sms_list);
        
         Intent intent = getIntent();
         Bundle extras = intent.getExtras();
         
         if (extras != null)
         {
        	 //get uri
        	 String uriString = extras.getString("sms_uri"); //uri
        	 
        	 uri = Uri.parse(uriString); 
        	 
        	 
        	 if (uriString.equals("content://sms/sent"))
        		 tabPage = 2;
        	 else if (uriString.equals("content://sms/failed") || uriString.equals("content://sms/undelivered"))
        		 tabPage = 3;
        	 else
        		 tabPage = 1;
         }
         else
         {
        	 // Without extras the list falls back to the inbox, which is also tab 1.
        	 uri = Uri.parse("content://sms/inbox"); //for just in case
        	 tabPage = 1;
         }

         
         // The projection order fixes the column indexes used throughout this file and in
         // SmsListAdapter: 0 _id, 2 address, 3 person, 4 date, 5 body, 6 read. Reordering it
         // silently shifts every getString/getLong below.
         Cursor smsCur = getContentResolver().query(uri, new String[]{"_id", "thread_id","address","person","date","body","read"}, null, null, "date DESC");
         // Lets the activity deactivate, requery and close the cursor in step with its own
         // lifecycle, so it is not closed by hand here.
         startManagingCursor(smsCur);
         
         //CursorAdapter - set data by columns
         SmsListAdapter mAdapter = new SmsListAdapter(this,smsCur,tabPage);
         
         setListAdapter(mAdapter);
         
         //registering context menu for long click
        registerForContextMenu(getListView());
    } 
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	super.onListItemClick(l, v, position, id);
    	
    	openMessage(position);
    }

    
    /**
     * CursorAdapter.getItem moves the shared cursor to the row and returns it, so columns must be
     * read right away, before anything else repositions it. A null item or any exception simply
     * abandons the action.
     */
    private void openMessage(int position)
    {
    	
         Cursor c;
         
         try
         {
        	 c = (Cursor)this.getListAdapter().getItem(position);

        	 if (c == null) return;
         }
         catch (Exception ex)
         {
                 //in case if moved away from this list
                 return;
         }
    	
    	Intent intent = new Intent(this,MessageDetails.class);
    	
    	// Each extra comes from the projection index noted in onCreate. The person id is passed
    	// as-is, even when it is 0.
    	intent.putExtra("id", c.getLong(0));
    	intent.putExtra("address", c.getString(2));
    	intent.putExtra("person_id", c.getLong(3));
    	intent.putExtra("date", c.getLong(4));
    	intent.putExtra("body", c.getString(5));
    	intent.putExtra("read", c.getLong(6));
    	intent.putExtra("tabpage",tabPage);
    	
    	startActivity(intent);
    	
    }
    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    		super.onCreateContextMenu(menu, v, menuInfo);
    		
    		// Every item uses order 0, so the menu shows them in the order they are added.
    		menu.add(0, OPEN_ID, 0, getString(R.string.view));
    		menu.add(0,FORWARD_ID,0, getString(R.string.forward));
    		menu.add(0,REPLY_ID,0,getString(R.string.reply));
    		menu.add(0, RESEND_ID, 0, getString(R.string.resend));
    		menu.add(0, DELETE_ID, 0, getString(R.string.delete));
    		menu.add(0, CALL_ID, 0, getString(R.string.call));  
    		menu.add(0, COPY_ID, 0, getString(R.string.copy));
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	// info.position is the adapter position of the row that was long-pressed. It is passed to
    	// each handler, which looks the row up again.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	
    	boolean rc;
    	        		
    		switch (item.getItemId())
    		{
    			case OPEN_ID:
    			{
    				openMessage(info.position);
    				rc = true;
    				break;
    			}
    			case FORWARD_ID:
    			{
    				forwardMessage(info.position);
    				rc = true;
    				break;
    			}
    			case REPLY_ID:
    			{
    				replyMessage(info.position);
    				rc = true;
    				break;
    			}
    			case RESEND_ID:
    			{
    				resendMessage(info.position);
    				rc = true;
    				break;
    			}
    			case DELETE_ID:
    			{
    					deleteMessage(info.position);
    					rc = true;
    					break;
    			}
    			case CALL_ID:
    			{
    					callNumber(info.position);
    					rc = true;
    					break;
    			}
    			case COPY_ID:
    			{
    					copyMessage(info.position);
    					rc = true;
    					break;
    			}
    			default:
    			{
    				// IDs not added in onCreateContextMenu are left to the superclass, and its
    				// result is returned.
    				rc = super.onContextItemSelected(item);
    				break;
    			}
    				
    		}
    	
    	return rc;
    	
    }
    
    /**
     * Copies the body with the legacy text ClipboardManager, then echoes the copied text in a
     * vertically centred toast. A null or empty body copies nothing and shows no toast.
     */
    private void copyMessage(int position)
    {
            Cursor c;
            
            try
            {            
                c = (Cursor)this.getListAdapter().getItem(position);
            
                if (c == null) return;
            }
            catch (Exception ex)
            {
                   //in case if moved away from this list
                   return;
            }
           
           String body = c.getString(5);
           if (body == null || body.length() == 0)
           {
                   return;
           }
           
           ClipboardManager clp = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
           clp.setText(body);
           
           Toast toast = Toast.makeText(getBaseContext(), body,Toast.LENGTH_SHORT);
           toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
           toast.show();
    }
  
    
    /**
     * ACTION_CALL places the call directly instead of opening the dialer. The raw address is
     * prefixed with "tel:", and rows with no address do nothing.
     */
    private void callNumber(int position)
    {
    	    Cursor c;
    	   
    	    try
    	    {            
    	    	c = (Cursor)this.getListAdapter().getItem(position);
    	    
    	    	if (c == null) return;
    	    }
    	    catch (Exception ex)
    	    {
    	    	   //in case if moved away from this list
    	    	   return;
    	    }
    	   
    	   String address = c.getString(2);
    	   if (address == null || address.length() == 0)
    	   {
    	           return;
    	   }
    	   
    	   Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+address));
    	   startActivity(callIntent);
    }
    
    /**
     * Resend opens ComposerForm prefilled with both recipient and body. Reply below passes only
     * the address, and forward passes only the body, leaving the recipient to the user.
     */
    private void resendMessage(int position)
    {
    	
            Cursor c;
            
            try
            {
                c = (Cursor)this.getListAdapter().getItem(position);

                if (c == null) return;
            }
            catch (Exception ex)
            {
                    //in case if moved away from this list
                    return;
            }
           
        	Intent intent = new Intent(SmsList.this, ComposerForm.class);  
        	
        	intent.putExtra("address", c.getString(2));
        	intent.putExtra("body", c.getString(5));
        	startActivity(intent);

    }
    
    
    private void replyMessage(int position)
    {
    	
            Cursor c;
            
            try
            {
                c = (Cursor)this.getListAdapter().getItem(position);

                if(c == null) return;
            }
            catch (Exception ex)
            {
                    //in case if moved away from this list
                    return;
            }
           
        	Intent intent = new Intent(SmsList.this, ComposerForm.class);  
        	
        	intent.putExtra("address", c.getString(2));
        	startActivity(intent);

    	
    }
    
    private void forwardMessage(int position)
    {
    	
         Cursor c;
         
         try
         {
        	 c = (Cursor)this.getListAdapter().getItem(position);

        	 if (c == null) return;
         }
         catch (Exception ex)
         {
                 //in case if moved away from this list
                 return;
         }
		
         
    	Intent intent = new Intent(SmsList.this, ComposerForm.class);  
    	
    	intent.putExtra("body", c.getString(5));
    	startActivity(intent);

    }
    
    /**
     * Only the row's _id (column 0) is handed to AsyncDelete, so the provider delete runs off the
     * UI thread.
     */
    private void deleteMessage(int position)
    {

                Cursor c;
                
                try
                {
                    c = (Cursor)this.getListAdapter().getItem(position);

                    if(c == null)
                        return;
                }
                catch (Exception ex)
                {
                        //in case if moved away from this list
                        return;
                }
               
                new AsyncDelete().execute(c.getLong(0));
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    		super.onCreateOptionsMenu(menu);
    		
    		// setShortcut takes the numeric key first and the alphabetic key second: '0'/'r' marks
    		// all read, '1'/'d' deletes all.
    		MenuItem markItem = menu.add(0,READ_ALL_ID,0,this.getString(R.string.mark_all_read));
    		markItem.setIcon(R.drawable.ic_menu_mark);
    		markItem.setShortcut('0', 'r');
    		
    		MenuItem deleteAllItem = menu.add(0,DELALL_ID,0, this.getString(R.string.delete_all));
    		deleteAllItem.setIcon(R.drawable.ic_menu_delete);
    		deleteAllItem.setShortcut('1', 'd');
    		   
    		return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
     	boolean rc;
     	
     	
     	switch (item.getItemId())
     	{
     		
     		case DELALL_ID:
     		{

     			// Any exception while building or showing the confirmation dialog is swallowed,
     			// yet the item is still reported as handled.
     			try
         		{
     				deleteAllQuestion();
         		}
         		catch(Exception ex){}
     			
         		rc = true;
         		
      			break;
      		}
     		case READ_ALL_ID:
     		{
    			// The activity is passed as the Context, and the task keeps it only through a
    			// WeakReference.
    			new AsyncMark().execute(this);	
     		
         		rc = true;
         		
      			break;
      		}
     		default:
     		{
     			rc = super.onOptionsItemSelected(item);
     			break;
     		}
     	}
     	
     	return rc;
    }
    
   /**
    * Builds the confirmation text from tabPage: 2 says sent messages, 3 says undelivered, and
    * anything else says received. So tab 3 reads as the delete_all string, a space, the
    * undelivered_messages string and "?". Yes starts AsyncDeleteAll, while No or Back only closes
    * the dialog.
    */
   private void deleteAllQuestion()
   {
   		  View deleteView = View.inflate(this, R.layout.delete_all, null);
   		  TextView txt = (TextView) deleteView.findViewById(R.id.root);

   		  String strPage = getString(R.string.received_messages);
          if (tabPage == 2)
          {
                  strPage = getString(R.string.sent_messages);
          }
          else if (tabPage == 3)
          {
                  strPage = getString(R.string.undelivered_messages);
          }
          
          txt.setText(getString(R.string.delete_all) + " " + strPage + "?");
            
          AlertDialog.Builder builder = new AlertDialog.Builder(SmsList.this);
          builder.setCancelable(true);
          builder.setIcon(R.drawable.icon);
          builder.setTitle(getString(R.string.app_name));
          builder.setView(deleteView);
          builder.setInverseBackgroundForced(true);	
          builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
          {
        	  	public void onClick(DialogInterface dialog, int id)
        	  	{
        	  		//do it
        	  		new AsyncDeleteAll().execute(SmsList.this);
        	  		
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
    
    /**
     * Deletes one message by _id through SmsUris. Failures cancel the task, so onCancelled runs in
     * place of onPostExecute and still dismisses the dialog.
     */
    private class AsyncDelete extends AsyncTask<Long, Void, Void>
    {
       private ProgressDialog Dialog = null;
       private long _id;
       
    	@Override
        protected void onPreExecute()
        {           
    		try
    	    {
        		// The dialog is indeterminate and cancelable, but it has no cancel listener, so
        		// closing it does not stop the deletion.
        		Dialog = ProgressDialog.show(SmsList.this,getString(R.string.deleting_message), getString(R.string.please_wait), true, true);
    	    }
    		catch(Exception ex){}
        }

        @Override
        protected Void doInBackground(Long... ids)
        {
        	_id = ids[0];
        	
        	try
        	{
        		SmsUris.deleteMessage(SmsList.this, _id);
        	}
        	catch (Exception ex)
        	{
        		// After cancel(true) the framework calls onCancelled rather than onPostExecute
        		// once this method returns.
        		this.cancel(true);
        	}
           
        	return null;
        }

        @Override
        protected void onPostExecute(Void unused)
        {
        	try
        	{
        		// Dialog stays null if showing it failed in onPreExecute, and the resulting
        		// exception is ignored.
        		Dialog.dismiss();
        	}
        	catch(Exception ex)
        	{
        		
        	}
        }

        @Override
        protected void onCancelled()
        {
        	onPostExecute(null);
        }
    }
    
    /**
     * Deletes every message in the shown folder one row at a time, oldest first, building each
     * message's own URI from its _id. The user can stop it by cancelling the progress dialog.
     */
    public class AsyncDeleteAll extends AsyncTask<Context, Void, Void>
    {
        private ProgressDialog Dialog = null;

        /**
         * Written on the UI thread by the cancel listener and onCancelled, and read by the loop on
         * the worker thread; volatile makes the change visible there.
         */
        private volatile boolean running = true;
        
    	@Override
        protected void onPreExecute()
        {           
            try
            {
	         	Dialog = new ProgressDialog(SmsList.this);
	         	Dialog.setCancelable(true);
	         	Dialog.setIndeterminate(true);
	         	Dialog.setTitle(getString(R.string.deleting_messages));
	         	Dialog.setMessage(getString(R.string.please_wait));
	         	Dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	         	{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// The loop checks running before each row, so a cancel stops after the
						// current delete. Rows already removed stay removed.
						running = false;
						AsyncDeleteAll.this.cancel(true);
					}
	         	});
	         	
	         	Dialog.show();
         	}
            catch(Exception ex){}
        }
    	
    	@Override
    	protected void onCancelled()
    	{
    		running = false;
    		// A failed run ends here too, so the dialog is dismissed as onPostExecute would.
    		onPostExecute(null);
    	}

    	private WeakReference<Context> cntx;
    	
    	@Override
        protected Void doInBackground(Context... contexts)
        {
        	Cursor c = null;
        	try
        	{
        		cntx = new WeakReference<Context>(contexts[0]);
        		
        		// Only _id is needed, and it comes from the same folder URI as the list, in
        		// ascending date order.
        		c = cntx.get().getContentResolver().query(uri, new String[]{"_id"}, null, null,"date ASC");
        		        		
        		while (running && c.moveToNext())
        		{
    	            String pid = c.getString( 0 );
    	            // Appends the _id string as a path segment to SmsUris.SMS_CONTENT_URI, so _id
    	            // "42" targets that base URI followed by "/42".
    	            Uri deleteSmsUri = Uri.withAppendedPath(SmsUris.SMS_CONTENT_URI, pid);
    	            cntx.get().getContentResolver().delete(deleteSmsUri, null, null);
        		}
        		
        	}
        	catch(Exception ex)
        	{
        		// Cancelling here routes completion through onCancelled, which dismisses the
        		// dialog. The isCancelled check avoids a second cancel after a user cancel.
        		if (!this.isCancelled())
        			this.cancel(true);
        	}
        	finally
        	{
        		// The cursor is closed on normal completion, on an exception and on cancellation
        		// alike.
        		if (c != null)
        			c.close();
        	}
        	
        	return null;
        }

        @Override
        protected void onPostExecute(Void unused)
        {
        	try
        	{
        		Dialog.dismiss();
        	}
        	catch(Exception ex)
        	{
        		
        	}
        }
    }
   
    /**
     * Marks all received messages as read and then clears SMS notifications, both through SmsUris.
     * A collected context or any exception cancels the task, and the dialog is dismissed on either
     * path.
     */
    private class AsyncMark extends AsyncTask<Context, Void, Void>
    {
       private ProgressDialog Dialog = null;
   
       
       
    	@Override
        protected void onPreExecute()
        {           
    		try
    	    {
        		Dialog = ProgressDialog.show(SmsList.this,getString(R.string.marking_messages), getString(R.string.please_wait), true, true);
    	    }
    		catch(Exception ex){}
        }
    	
    	private WeakReference<Context> cntx;

        @Override
        protected Void doInBackground(Context... contexts)
        {
           cntx = new WeakReference<Context>(contexts[0]);
        	
        	try
        	{
        		Context ctx  = cntx.get();
        		
        		// The activity may already be gone, since only a weak reference is held; in that
        		// case the task cancels without doing any work.
        		if (ctx != null)
        		{
        			SmsUris.setAllReceivedMessagesRead(ctx);

        			SmsUris.removeSMSNotifications(ctx);
        		}
        		else
        		{
        			this.cancel(true);
        		}
        	}
        	catch (Exception ex)
        	{
        		this.cancel(true);
        	}
           
        	return null;
        }

        @Override
        protected void onPostExecute(Void unused)
        {
        	try
        	{
        		Dialog.dismiss();
        	}
        	catch(Exception ex)
        	{
        		
        	}
        }

        @Override
        protected void onCancelled()
        {
        	onPostExecute(null);
        }
    }
  
    
    
}
