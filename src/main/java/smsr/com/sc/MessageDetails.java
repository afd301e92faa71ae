/*
 * Shows one text message: onCreate copies the message fields from the launching intent's extras,
 * resolves the sender to a contact when it can, and fills the name, photo, number, body and
 * timestamp views. The buttons, the photo's popup and the options menu then act on the address and
 * body held in fields. They can call, copy, share, or hand those fields to ComposerForm or
 * SnippetEdit. Deleting and marking as read run off the UI thread in AsyncTask subclasses, and
 * onResume tries to mark an unread message as read each time the screen comes to the front.
 */
package smsr.com.sc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import smsr.com.sc.widget.ActionItem;
import smsr.com.sc.widget.QuickAction;

/**
 * Message Detail View
 **/
public class MessageDetails extends Activity {

    /**
     * These are filled from the extras in onCreate. Bundle getters return null for missing strings
     * and 0 for missing numbers, so address can be null afterwards, which callAddress and
     * copyAddress check for.
     */
    private String address = "";
    private String body = "";
    private long person_id = 0;
    private long message_id = 0;
    private long date = 0;
    private long read = 0;
    /**
     * Starts at 1, but once extras exist a missing tabpage key reads as 0. A value of 1 throws
     * away the supplied person_id so the contact is looked up again from the address.
     */
    private int tabpage = 1;
	/**
	 * Menu item ids are offsets from Menu.FIRST so they stay distinct, and onOptionsItemSelected
	 * switches on them.
	 */
	private static final int NEW_TEMPLATE_ID = Menu.FIRST;
	private static final int DELETE_ID = Menu.FIRST + 1;
	private static final int RESEND_ID	 = Menu.FIRST + 2;
	private static final int COPY_ID	 = Menu.FIRST + 3;
	private TextView nameView;
    private TextView messageView;
    private TextView addressView;
    private TextView dateView;
	private ImageView personImage;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.message_details);
        
        personImage = (ImageView) findViewById(R.id.contact_image);
        
        
		Intent queryIntent = getIntent();
		Bundle extras =	queryIntent.getExtras();
		if(extras != null)
		{
			message_id	= extras.getLong("id");
			address 	= extras.getString("address");
			person_id 	= extras.getLong("person_id");
			date 		= extras.getLong("date");
			body 		= extras.getString("body");
			tabpage		= extras.getInt("tabpage");
			// Falls back to the sms_body extra when the body key is absent.
			if( body == null )
				body = extras.getString("sms_body");
			
			read		= extras.getLong("read");
	
		}
		
		if( tabpage == 1 )
			person_id = 0;
		
		// A person_id of 0 means no contact is known, so the address is matched against the
		// contacts. If the lookup still gives 0, no photo is loaded and the number line is left
		// unset.
		if( person_id == 0 )
			person_id = ContactWrapper.getPersonIdFromPhoneNumber(this, address);
		
		if( person_id != 0){
			// Try to load the contact photo
			Bitmap bmp = MyPhonebookAdapter.getPersonPhoto(this, String.valueOf(person_id));
			if(bmp != null)
				personImage.setImageBitmap(bmp);
		}
		
		// Load the texts
        nameView = (TextView)this.findViewById(android.R.id.text1);
        nameView.setText(SmsListAdapter.getPersonName(this, person_id, address, true));
        messageView = (TextView)this.findViewById(R.id.message_text);
        messageView.setText(body);
        // Lets clickable link spans in the shown body respond to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

		if( person_id != 0 ){
	        addressView = (TextView)this.findViewById(android.R.id.text2);
	        addressView.setText(PhoneHelper.formatNumber(address, this));
		}
		
        dateView =  (TextView)this.findViewById(R.id.dateLabel);
        Date dtDate = new Date();
        dtDate.setTime(date);
        // The pattern gives month/day/year with a 12-hour clock and an AM/PM marker, in the
        // device's default time zone and locale.
        SimpleDateFormat dtFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
        
		dateView.setText(dtFormat.format(dtDate));
		
		//Buttons
		// Call button handler
		ImageButton callBtn = (ImageButton) findViewById(R.id.call_button);
		callBtn.setOnClickListener(mCallAction);
		// Share button handler
		Button shareBtn = (Button) findViewById(R.id.share_button);
		shareBtn.setOnClickListener(mShareAction);
		// Forward button handler
		Button forwardBtn = (Button) findViewById(R.id.forward_button);
		forwardBtn.setOnClickListener(mForwardAction);
		// Reply button handler
		Button replyBtn = (Button) findViewById(R.id.reply_button);
		replyBtn.setOnClickListener(mReplyAction);
		
		// Quick action handler
		personImage.setOnClickListener(mQuickAction);
		
    }

	View.OnClickListener mCallAction = new View.OnClickListener() {
		public void onClick(View v) 
		{
           callAddress();
		}
	};   

	/**
	 * Tapping the contact photo opens a QuickAction popup anchored at the tapped view with two
	 * entries, call and copy, both acting on the address field.
	 */
	View.OnClickListener mQuickAction = new View.OnClickListener() {
		public void onClick(View v) 
		{
			QuickAction qa = new QuickAction(v);
			ActionItem callItem  		= new ActionItem();
			callItem.setTitle(getString(R.string.call));
			callItem.setIcon(getResources().getDrawable(R.drawable.call_contact));
			callItem.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					callAddress();
				}
				
			});

			
			ActionItem copyItem  		= new ActionItem();
			copyItem.setTitle(getString(R.string.copy));
			copyItem.setIcon(getResources().getDrawable(R.drawable.copy));
			copyItem.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					copyAddress();
				}
				
			});
			
			qa.addActionItem(callItem);
			qa.addActionItem(copyItem);
			
			qa.setAnimStyle(QuickAction.ANIM_AUTO);
			qa.show();
       
		}
	};   
	
	/**
	 * Shares the text currently shown in messageView as plain text through the system chooser,
	 * which is given no title.
	 */
	View.OnClickListener mShareAction = new View.OnClickListener() {
		public void onClick(View v) 
		{
			// Send intents
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");	
           	sendIntent.putExtra(Intent.EXTRA_TEXT, messageView.getText().toString());
           	MessageDetails.this.startActivity(Intent.createChooser(sendIntent,null));
		}
	};   
	
	/**
	 * Forward carries only the body into ComposerForm, and Reply only the address. Both close this
	 * screen after starting the composer, so Back does not return here.
	 */
	View.OnClickListener mForwardAction = new View.OnClickListener() {
		public void onClick(View v) 
		{
	 		Intent i = new Intent(MessageDetails.this, ComposerForm.class);
    		i.putExtra("body", body);
    		startActivity(i);
    		MessageDetails.this.finish();
		}
	};   
	
	View.OnClickListener mReplyAction = new View.OnClickListener() {
		public void onClick(View v) 
		{
	 		Intent i = new Intent(MessageDetails.this, ComposerForm.class);
    		i.putExtra("address", address);
    		startActivity(i);
    		MessageDetails.this.finish();
		}
	};   
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuItem item1 = menu.add(0, NEW_TEMPLATE_ID, 0, getString(R.string.save_as_template));
        item1.setIcon(R.drawable.ic_menu_add);
        item1.setShortcut('0', 't');
		MenuItem item2 = menu.add(0, DELETE_ID, 0, getString(R.string.delete));
        item2.setIcon(R.drawable.ic_menu_delete);
        item2.setShortcut('1', 'd');
		MenuItem item3 = menu.add(0, RESEND_ID, 0, getString(R.string.resend));
        item3.setIcon(R.drawable.ic_menu_send);
        item3.setShortcut('2', 'r');
        MenuItem item4 = menu.add(0, COPY_ID, 0, getString(R.string.copy));
        item4.setIcon(R.drawable.ic_menu_copy);
        item4.setShortcut('3', 'c');

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
        case NEW_TEMPLATE_ID:	addTemplate();	return true;	
        case COPY_ID:	copyMessage();	return true;	
        // The delete runs as a background task; AsyncDelete closes the screen only when it
        // completes without being cancelled.
        case DELETE_ID:
        	try {
        		new AsyncDelete().execute(message_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
    		return true;	
		case RESEND_ID:
			resendMessage();
			return true;
		
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * ACTION_CALL places the call directly instead of opening the dialer, which Android allows
	 * only with the CALL_PHONE permission. A null or empty address does nothing.
	 */
	private void callAddress(){
       	 if( address == null || address.length() == 0)
      		 return;
      	 Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+address));
      	 startActivity(dialIntent);
	}
	
	/**
	 * Copies the body and echoes it in a toast centered vertically, so the user sees what was
	 * copied.
	 */
	private void copyMessage(){
	 	ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		clipboard.setText(body);
		Toast toast = Toast.makeText(getBaseContext(), body, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}
	
	private void copyAddress(){
	 	 if( address == null || address.length() == 0)
	      		 return;
		 	ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(address);
			Toast toast = Toast.makeText(getBaseContext(), address, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
	}
	
	/**
	 * Resend opens ComposerForm with both address and body filled in, then closes this screen.
	 */
	private void resendMessage(){
 		Intent i = new Intent(this, ComposerForm.class);
 		i.putExtra("address", address);
 		i.putExtra("body", body);
 		startActivity(i);
 		finish();		

	}
	
	/**
	 * Runs only when DBValidator accepts the database. It opens SnippetEdit as a new snippet (id
	 * -1, empty name) seeded with the body. Request code 514 is the one onActivityResult matches.
	 */
	private void addTemplate(){
		if ( DBValidator.isDBValid(this) ){
	 		Intent i = new Intent(this, SnippetEdit.class);
	 		i.putExtra("snippet_id", -1);
	 		i.putExtra("body", body);
	 		i.putExtra("name", "");
	    	startActivityForResult(i, 514);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		 // For SnippetEdit's RESULT_OK, a non-empty body extra is saved here as a new snippet. A
		 // missing body key keeps the empty default, so nothing is saved. Database exceptions are
		 // swallowed, so a failed save gives no feedback.
		 if (resultCode == RESULT_OK) {
			 switch( requestCode ){
			 case 514:
		        	Bundle bundle = intent.getExtras();
		        	if(bundle != null)
		        	{
		        		String body_template = "";
		        		if(bundle.containsKey("body"))
		        			body_template = bundle.getString("body");
		        		if(body_template.length() > 0)
		        		{
			        		try {
			        			DataBaseHelper dbh = new DataBaseHelper(this);
			        			dbh.openWritableDataBase();
								dbh.addSnipet( body_template );
								dbh.close();
			        		} catch (Exception e) {  }
		        		}
		        	}
		        	 break;
			  }
		 }
	}
	
	/**
	 * Gets the message id as its single parameter. A throw in doInBackground calls cancel(true),
	 * which makes AsyncTask call onCancelled instead of onPostExecute.
	 */
	private class AsyncDelete extends AsyncTask<Long, Void, Void>
	{
		private long _id;
		private ProgressDialog Dialog = null;
		
		@Override
		protected void onPreExecute() 
		{ 
			try {
				// Shows an indeterminate, non-cancelable dialog. If show throws, Dialog stays null
				// and the later dismiss calls land in their empty catch blocks.
				Dialog = ProgressDialog.show(MessageDetails.this, 
						getString(R.string.deleting_message), 
						getString(R.string.please_wait), true, false);
			} catch (Exception e) { }
		}

		@Override
		protected Void doInBackground(Long... params) 
		{
			_id = params[0];
			try {
				SmsUris.deleteMessage(MessageDetails.this, _id);
			} catch (Exception e) {
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) 
		{
			try {
				Dialog.dismiss();
			} catch (Exception e) { }
			// Closes the details screen once the delete has finished.
			MessageDetails.this.finish();
		}
		
		@Override
		protected void onCancelled()
		{
			// The screen stays open on a failed delete; only the dialog goes.
			try {
				Dialog.dismiss();
			} catch (Exception e) { }
		}
		
	}
	
	/**
	 * Called from every onResume. The read field is not changed after marking, so each resume of a
	 * message that arrived unread starts another AsyncMark. A message_id of 0 or less, as when no
	 * id extra was given, skips marking.
	 */
	private void markAsRead(){
    	if( 1 != read && message_id > 0 )
    	{
	    	new AsyncMark().execute(message_id);
    	}
	}
	
	private class AsyncMark extends AsyncTask<Long, Void, Void>
	{
		private long _id = 0;
		
		@Override
		protected void onPreExecute() 
		{ 
		}

		@Override
		protected Void doInBackground(Long... params) 
		{
			_id = params[0];
			try {
				// Marks the message read and then clears SMS notifications; any exception is
				// ignored.
				SmsUris.setMessageRead(MessageDetails.this, _id);
				SmsUris.removeSMSNotifications(MessageDetails.this);
			} catch (Exception e) { }
        	
			return null;
		}

		@Override
		protected void onPostExecute(Void v) 
		{
		}
		
	}
	
	@Override
	protected void onResume() {
        super.onResume();
        
        markAsRead();

	}

}
