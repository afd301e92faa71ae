/*
 * Drives a screen for writing an SMS. It fills the recipient and body fields from the launching
 * intent. The user can add text from smiley, ASCII art, template, signature, contact-picker and
 * speech-recognition screens, and the message is sent on a background task. Pickers are started
 * with startActivityForResult under distinct request codes, and their answers all come back
 * through onActivityResult, which edits the two fields. The three insert dialogs are built on
 * first use and kept in fields for reuse, and sending runs from validateAndSend through sendSMS to
 * AsyncSmsSender, which closes the activity only when sending succeeded.
 */
package smsr.com.sc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Contacts;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class ComposerForm extends Activity
{
	/**
	 * Option menu item ids, consecutive from Menu.FIRST; onOptionsItemSelected switches on them.
	 */
	private static final int SEND_ID = Menu.FIRST;
	private static final int ASCII_ART_ID = Menu.FIRST + 1;
	private static final int SIGNATURE_ID = Menu.FIRST + 2;
	
	// Request codes
	static final int VOICE_RECOGNITION_REQ_ID = 56457;
	/**
	 * Request codes given to startActivityForResult must differ so onActivityResult can tell which
	 * screen answered. The signature menu item reuses TEMPLATES_REQ_ID, so a closing picked there
	 * lands in the template branch, which reads the "closing" extra.
	 */
	static final int CONTACTS_REQ_ID = 42;
	static final int TEMPLATES_REQ_ID = 502;
	
	/**
	 * Recipient field; its entries are split on commas by the tokenizer set in onCreate, and
	 * contact picks are joined with ", " to match.
	 */
	private MultiAutoCompleteTextView mPhoneNumbers;
	private EditText mMessageText;
	private TextView msgInfo;
	private ImageButton speakButton;
	
	// The smiley dialog
    private AlertDialog mSmileyDialog = null;
    
	// The format dialog
    private AlertDialog mFormatDialog = null;
    
	// The ascii art dialog
    private AlertDialog mASCIIDialog = null;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.composer);
        
        mPhoneNumbers = (MultiAutoCompleteTextView) findViewById(R.id.contact_numbers);
        mMessageText = (EditText)findViewById(R.id.message_text);
        msgInfo = (TextView)findViewById(R.id.msgInfo);
        
        ImageButton emoticonsButton = (ImageButton)findViewById(R.id.emotions_button);
        emoticonsButton.setOnClickListener(mSmileyListener);
        
        ImageButton frmtButton = (ImageButton)findViewById(R.id.format_button);
        frmtButton.setOnClickListener(mFormatListener);
        
        ImageButton contactButton = (ImageButton)findViewById(R.id.contact_button);
        contactButton.setOnClickListener(mContactsListener);
        
        ImageButton templateButton = (ImageButton)findViewById(R.id.template_button);
        templateButton.setOnClickListener(mTemplateListener);
        
        Button sendButton = (Button)findViewById(R.id.send_button);
        sendButton.setOnClickListener(mSendListener);
        // Starts disabled; the watcher built next receives this button along with the info view
        // for the body field.
        sendButton.setEnabled(false);
        
        QmTextWatcher watcher = new QmTextWatcher(this,msgInfo,sendButton);
        mMessageText.addTextChangedListener(watcher);
  
        // Must be assigned before detectVoiceCapabilities runs below, because that method hides or
        // wires this button.
        speakButton = (ImageButton) findViewById(R.id.voice_button);
        
        // Contacts phone rows sorted by name feed the recipient suggestions; the cursor stays with
        // the adapter for the activity's life and is released in onDestroy.
        Cursor c = getContentResolver().query(Contacts.Phones.CONTENT_URI,PhonesListAdapter.PHONES_PROJECTION, null,null, "name ASC");
        PhonesListAdapter adapter = new PhonesListAdapter(this, c);
        mPhoneNumbers.setAdapter(adapter);
        mPhoneNumbers.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        
        detectVoiceCapabilities();

        Intent it = getIntent();
        Bundle extras = it.getExtras();
        if (extras != null)
        {
        	// The body comes from the first non-null of the "body", "sms_body" and EXTRA_TEXT
        	// extras; a later key is read only when the earlier ones are absent.
        	String mess = extras.getString("body");
        	if (mess != null) mMessageText.setText(mess);
        	else
        	{
        		mess = extras.getString("sms_body");
        		if (mess != null) mMessageText.setText(mess);
        		else
        		{
        			mess = extras.getString(Intent.EXTRA_TEXT);
        			if (mess != null) mMessageText.setText(mess);
        		}
        	}
        	
        	String address = extras.getString("address");
        	// Without an address extra, an sms: link in the data gives the recipient.
        	Uri data = it.getData();
        	// The scheme is upper-cased before comparing, so both sms: and SMS: links match; for
        	// sms:12345 the recipient becomes 12345.
        	if (address == null && data != null && data.getScheme().toUpperCase().equals("SMS"))
        		address = data.getSchemeSpecificPart();
        	if (address != null) mPhoneNumbers.setText(address);
        	
        	// A closing is appended after a blank line, and the cursor is set back to the old body
        	// length so typing continues before the signature: body "Hi" (length 2) with closing
        	// "Bye" gives "Hi\n\nBye" with the cursor at 2.
        	String signature = extras.getString("closing");
        	if (signature!=null && signature.length()>0)
        	{
        		int textLen = mMessageText.getText().toString().length();
        		mMessageText.append("\n\n");
        		mMessageText.append(signature);
        		mMessageText.setSelection(textLen);
        	}
        	
            // With a recipient given, focus goes to the body text field.
        	if (address == null || address.length()==0)
        		mPhoneNumbers.requestFocus();
        	else
        		mMessageText.requestFocus();
        	
        	// Open the message list for a given thread or message
        	long thread_id = extras.getLong("thread_id", 0);
        	// Either a nonzero thread_id or a msg_uri extra sends the user to the message list
        	// instead, and that call finishes this activity.
        	Uri msg_uri = (Uri) extras.getParcelable("msg_uri");
        	if (thread_id!=0 || msg_uri!=null)
        		showMessageList();
        }
        else
        {
        	Uri uri = it.getData();
        	if (uri!=null)
        	{
        		// Open the message list for a thread id in the uri
	        	if (uri.getPathSegments().size() >= 2)
	        	{
		        	try
		        	{
		        		// The second path segment is read as a thread id, so a path whose second
		        		// segment is 17 opens the message list; a non-numeric segment throws, is
		        		// caught, and leaves the composer open.
		        		long thread_id = Long.parseLong(uri.getPathSegments().get(1));
		        		if (thread_id > 0)
		        			showMessageList();
		        	}catch (Exception e) {}
	        	}
	        	else
	        	{
	        		// With fewer than two path segments, only an sms link is used: its
	        		// scheme-specific part goes into the recipient field and focus moves to the
	        		// body.
	        		if (uri.getScheme().toUpperCase().equals("SMS"))
	        		{
	        			String body = uri.getSchemeSpecificPart();
	                    if (body != null)
	                    {
	                    	mPhoneNumbers.setText(body);
	                    	mMessageText.requestFocus();
	                    }
	        		}
	        	}
        	}
        	else
        		mPhoneNumbers.requestFocus();
        }
    }
    
    @Override
    protected void onDestroy()
    {
    	// Closes the contacts cursor that the recipients' adapter holds.
    	((PhonesListAdapter) mPhoneNumbers.getAdapter()).changeCursor(null);
    	super.onDestroy();
    }
    
    public void showMessageList()
    {
    	// Finishing right after starting the list removes this composer, so Back from the list
    	// does not return to it.
    	Intent listIntent = new Intent(this, SmsMessagesList.class);
		startActivity(listIntent);
        finish();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
    	super.onCreateOptionsMenu(menu);

        MenuItem item;
        item = menu.add(0, SEND_ID, 0, getString(R.string.send));
        item.setShortcut('0', 's');
        item = menu.add(0, ASCII_ART_ID, 0, getString(R.string.ascii_art));
        item.setShortcut('1', 'a');
        item = menu.add(0, SIGNATURE_ID, 0, getString(R.string.signature));
        item.setShortcut('2', 'g');

        return true;
	}
	
	/**
     * Called when a menu item is clicked.
     * Returns true if the menu item was consumed here, otherwise the superclass result.
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any exception from the chosen action is swallowed and the item still counts as handled;
		// only ids not listed here reach the superclass.
		switch(item.getItemId())
		{
		case SEND_ID:
	        try
	        {
	        	validateAndSend();
	        }catch (Exception e) { }
			return true;
		case ASCII_ART_ID:
			try
	    	{
	    		showASCIIDialog();
	    	}
			catch (Exception e) { }
			return true;
		case SIGNATURE_ID:
			try
	        {
				// When DBValidator rejects the database, the item is consumed without opening the
				// closing list.
				if (!DBValidator.isDBValid(this)) return true;
		        Intent it = new Intent(this, ClosingList.class);
		        startActivityForResult(it, TEMPLATES_REQ_ID);
		    }catch (Exception e) { }
		    return true;
		}

		return super.onOptionsItemSelected(item);
	}
    
    OnClickListener mVoiceListener = new OnClickListener()
	{
    	public void onClick(View v)
		{
    		startVoiceRecognitionActivity();
	    }
    };
    
    OnClickListener mSendListener = new OnClickListener()
	{
    	public void onClick(View v)
		{
	        validateAndSend();
	    }
    };
    
    OnClickListener mSmileyListener = new OnClickListener()
	{
    	public void onClick(View v)
		{
    		showSmileyDialog();
	    }
    };
    
    OnClickListener mFormatListener = new OnClickListener()
	{
    	public void onClick(View v)
		{
    		showFormatDialog();
	    }
    };
    
    OnClickListener mContactsListener = new OnClickListener()
	{
    	public void onClick(View v)
		{
    		// The keyboard is hidden before the contacts screen opens; the picks are read back
    		// from PhoneContacts.phoneList in onActivityResult.
    		hideKeyboard();
        	Intent it = new Intent(ComposerForm.this, PhoneContacts.class);
        	startActivityForResult(it, CONTACTS_REQ_ID);
	    }
    };
    
    OnClickListener mTemplateListener = new OnClickListener()
	{
    	public void onClick(View v)
		{
    		// The template screen opens only when DBValidator accepts the database.
    		if (!DBValidator.isDBValid(ComposerForm.this)) return;
    		Intent it = new Intent(ComposerForm.this, TemplatesTabHost.class);
            startActivityForResult(it, TEMPLATES_REQ_ID);
    	}
	};
	
	
	// Speech recognition
	
    public void detectVoiceCapabilities()
	{
		PackageManager pm = this.getPackageManager();
		// Counts activities that answer the speech recognition intent. With none, the voice button
		// is removed from the layout and never gets a listener, so startVoiceRecognitionActivity
		// is reachable only when a recognizer exists.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if(activities.size() == 0) // No speech recognition installed
		{
			speakButton.setVisibility(View.GONE);
		}
		else
		{
			speakButton.setVisibility(View.VISIBLE);
			speakButton.setOnClickListener(mVoiceListener); // Let the user speak
		}
	}
	
	// Fire an intent to start the voice recognition activity.
	private void startVoiceRecognitionActivity()
	{
		hideKeyboard();
	    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    // Free-form language model with a prompt; the result arrives in onActivityResult under
	    // VOICE_RECOGNITION_REQ_ID.
	    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_message));
	    
	    startActivityForResult(intent, VOICE_RECOGNITION_REQ_ID);
	}
	
	/**
     * Validates phone numbers list and message body
     */
	private void validateAndSend()
	{
		hideKeyboard();
		String message = mMessageText.getText().toString();
        // The body is checked first, then the recipients; each empty field shows its own centered
        // warning toast and nothing is sent.
        if (message!=null && message.length()!=0)
        {
        	String phone_nr = mPhoneNumbers.getText().toString();
        	if (phone_nr!=null && phone_nr.length()!=0)
        	{
        		// A set, so a number entered twice is held once. PhoneHelper.validatePhoneNumbers
        		// receives it with the raw field text, and sending goes ahead only when that call
        		// returns true.
        		HashSet<String> numbers_list = new HashSet<String>();
        		
        		if ( PhoneHelper.validatePhoneNumbers(this, phone_nr, numbers_list) )
        			sendSMS(numbers_list, message);
        	}
        	else
        	{
        		Toast toast = Toast.makeText(getBaseContext(), getString(R.string.recipient_warning), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
        	}
        }
        else
        {
        	Toast toast = Toast.makeText(getBaseContext(), getString(R.string.message_body_warning), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
	}
	
	/**
	 * Sends the message in the background
	 */
	private void sendSMS(HashSet<String> phoneNumbers, String msg)
	{
		// The context, number set and text are bundled so the background task gets them as its
		// single parameter.
		MessageData md = new MessageData(this, phoneNumbers, msg);
		new AsyncSmsSender().execute(md);
	}
	
	/**
	 * Asynchronous message sender
	 */
	private class AsyncSmsSender extends AsyncTask<MessageData, Void, Void>
	{
		// The message data
		private MessageData smsData;
		// Wake lock
		private WakeLock lock = null;
		// The working dialog
		private ProgressDialog Dialog = null;
		// Sending status
		private boolean sendResult = false;
		
		/**
		 * Runs on the UI thread before the background work. It shows an indeterminate dialog that
		 * the user cannot cancel, then takes a partial wake lock so the CPU keeps running while
		 * the screen may turn off.
		 */
		@Override
		protected void onPreExecute()
		{
			try
			{
				// Prepare a waiting dialog
				Dialog = ProgressDialog.show(ComposerForm.this, getString(R.string.sending_message), getString(R.string.please_wait), true, false);
				
				// Prepare wake up lock
				lock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"smsr.com.sc.SENDING_SMS_LOCK");
				// Not reference counted, so the single release in doInBackground frees the lock
				// however often acquire ran.
				lock.setReferenceCounted(false);
				// Acquire wake up lock
				lock.acquire();
			}catch (Exception e) { }
		}
		
		@Override
		protected Void doInBackground(MessageData... params)
		{
			// Only the first parameter is used; sendSMS passes exactly one.
			smsData = params[0];
			
			// Initializing SMS Sender and sending message
			SmsMessageSender smsSender = new SmsMessageSender(smsData.mContext, smsData.mPhoneNumbers, smsData.mMessageText, 0); 
	        try
	        {
	        	// sendResult becomes true only when sendMessage returns without throwing;
	        	// onPostExecute reads it later on the UI thread.
	        	smsSender.sendMessage(); sendResult = true;
	        }
	        catch (Exception e)
	        {
				// On failure a message is shown through the sender and the task is cancelled,
				// which routes completion to onCancelled and leaves the form open with its text
				// for another try.
				smsSender.showThreadMessage("Error! Please try again!");
				cancel(true);
			}
			
	        // Release wake lock
			lock.release();
	        lock = null;
	        
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			try
			{
				Dialog.dismiss();
				// A successful send closes the composer; otherwise only the dialog is dismissed.
				if (sendResult)
					ComposerForm.this.finish();
			}catch (Exception e) { }
		}
		
		// A cancelled task skips onPostExecute, so the dialog is closed here
		@Override
		protected void onCancelled()
		{
			try
			{
				if (Dialog != null)
					Dialog.dismiss();
			}catch (Exception e) { }
		}
		
	}
	
	/**
	 * Handles results of voice recognition, contact picking and templates
	 */ 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled or failed picker results are ignored, leaving both fields as they were.
		if (resultCode == RESULT_OK)
		{
			if (requestCode == VOICE_RECOGNITION_REQ_ID)
			{
		        ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		        StringBuffer sb = new StringBuffer();
		        // Only the first recognition match is used, and it replaces the whole body; an
		        // empty match list clears the body.
		        int count = matches.size();
		        if (count > 0) sb.append(matches.get(0));
		        String mess = sb.toString();
		        mMessageText.setText(mess);
		        mMessageText.setSelection(mess.length());
	            mMessageText.requestFocus();
			}
			// The contacts pick up
			else if (requestCode == CONTACTS_REQ_ID)
			{
				// Picked numbers are joined with ", " and replace the recipient field: picks a, b
				// and c give "a, b, c", which the comma tokenizer splits again.
				int count = PhoneContacts.phoneList.size();
				StringBuffer sb = new StringBuffer();
				for (int ii=0;ii<count;ii++)
				{
					sb.append(PhoneContacts.phoneList.get(ii));
					if (ii+1!=count) sb.append(", ");
				}
				
				String contactsList = sb.toString();
		        mPhoneNumbers.setText(contactsList);
		        mPhoneNumbers.setSelection(contactsList.length());
	            mMessageText.requestFocus();
			}
			else if (requestCode == TEMPLATES_REQ_ID)
			{
				Bundle extras = data.getExtras();
				if (extras != null)
		        {
					String mess = mMessageText.getText().toString();
					String sms_body = extras.getString("body");
		        	if (sms_body != null)
		        	{
		        		// A template body is appended after one space unless the body is empty or
		        		// already ends in a space: "Hi" plus "there" and "Hi " plus "there" both
		        		// give "Hi there".
		        		int len = mess.length();
		        		if (len>0 && mess.charAt(len-1)!=' ')
		        			mess += " ";
		        		mess += sms_body;
			        	mMessageText.setText(mess);
			        	mMessageText.setSelection(mess.length());
		        	}
		        	String address = extras.getString("address");
		        	if (address != null)
		        		mPhoneNumbers.setText(address);
		        	String signature = extras.getString("closing");
		        	if (signature!=null && signature.length()>0)
		        	{
		        		// As in onCreate, the cursor goes back to the end of the body text, before
		        		// the blank line and closing.
		        		int textLen = mess.length();
		        		mMessageText.append("\n\n");
		        		mMessageText.append(signature);
		        		mMessageText.setSelection(textLen);
		        	}
		            mMessageText.requestFocus();
		        }
			}
		}
	}
	
	/**
	 * Insert ASCII art text
	 */
	private void showASCIIDialog()
	{
    	// The dialog is built once and kept, so later calls only show it again.
    	if (mASCIIDialog == null)
    	{
    		final String[] texts = this.getResources().getStringArray(R.array.ascii_text);
    	    
    	    AlertDialog.Builder b = new AlertDialog.Builder(this);
    	    b.setTitle(getString(R.string.ascii_art));
    	    b.setCancelable(true);
    		b.setItems(texts, new DialogInterface.OnClickListener()
			{
				public final void onClick(DialogInterface dialog, int which)
				{
					// Inserting ASCII text
					String mess = mMessageText.getText().toString();
					// One space is added only when the body is non-empty and does not end in a
					// space; the whole text is then reset and the cursor moved to its end.
					int len = mess.length(); if (len>0 && mess.charAt(len-1)!=' ') mess += " ";
					// which indexes the same array that supplied the list items.
					mess += texts[which];
					mMessageText.setText(mess);
					mMessageText.setSelection(mess.length());
					showKeyboard();
				} });
    		
   	        mASCIIDialog = b.create();
    	}
		mASCIIDialog.show();
	}
	
	/**
	 * Insert a smiley
	 */
	private void showSmileyDialog()
	{
    	// Built once per activity and reused on later taps.
    	if (mSmileyDialog == null)
    	{
    		int[] icons = SmileyHelper.DEFAULT_SMILEY_RES_IDS;
    		String[] names = getResources().getStringArray(R.array.default_smiley_names);
    		String[] texts = getResources().getStringArray(R.array.default_smiley_texts);
    		final int N = names.length;
    		
    		List<Map<String, ?>> entries = new ArrayList<Map<String, ?>>();
    		for (int i=0; i<N; i++)
    		{
    			// We might have different ASCII for the same icon, skip it if
    			// the icon is already there
    			boolean added = false;
    			// Rows whose icon resource repeats an earlier one are skipped, keeping the first
    			// name and text: if rows 0 and 3 share an icon, row 3 is left out. Each row is
    			// compared against all earlier ones.
    			for (int j=0; j<i; j++)
    			{
    				if (icons[i] == icons[j])
    				{
    					added = true;
    					break;
    				}
    			}
    			
    			if (!added)
    			{
    				HashMap<String, Object> entry = new HashMap<String, Object>();
    				
    				entry.put("icon", icons[i]);
    				entry.put("name", names[i]);
    				entry.put("text", texts[i]);
    				
    				entries.add(entry);
    			}
    		}
    		
    		final SimpleAdapter adapter = new SimpleAdapter(
    		          	this,
    		           	entries,
    		            R.layout.smiley_menu_item,
    		            new String[] { "icon", "name", "text" },
    		            new int[] { R.id.smiley_icon, R.id.smiley_name, R.id.smiley_text });
    		   
    		SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder()
    		{
    		    // Image views get the drawable for the Integer resource id stored under "icon";
    		    // returning false for the text views lets SimpleAdapter bind them as usual.
    		    public boolean setViewValue(View view, Object data, String textRepresentation)
    		    {
    		    	boolean bound = false;
    		    	if (view instanceof ImageView)
    		    	{
    		    		Drawable img = getResources().getDrawable((Integer)data);
    		    		((ImageView)view).setImageDrawable(img);
   		    			bound = true;
    		    	}
    		    	return bound;
    		    }
    		};
    		    
    		adapter.setViewBinder(viewBinder);
    	    
    	    AlertDialog.Builder b = new AlertDialog.Builder(this);
    	    b.setTitle(getString(R.string.menu_insert_smiley));
    	    b.setCancelable(true);
    		b.setAdapter(adapter, new DialogInterface.OnClickListener()
			{
				public final void onClick(DialogInterface dialog, int which)
				{
					// Positions match the deduplicated entries list, so the map holds the text of
					// the row tapped. A space is put before it without checking the body's last
					// character, unlike the ASCII art dialog.
					HashMap<String, Object> item = (HashMap<String, Object>) adapter.getItem(which);
					
					// Inserting smiley text
					mMessageText.append(" ");
					mMessageText.append((String)item.get("text"));
					String mess = mMessageText.getText().toString();
					mMessageText.setSelection(mess.length());
					showKeyboard();
				} });
    		
   	        mSmileyDialog = b.create();
    	}
		mSmileyDialog.show();
	}
	
	/**
	 * Insert a format
	 */
	private void showFormatDialog()
	{
    	if (mFormatDialog == null)
    	{
    		String[] items = new String[]
    		{
    				getString(R.string.lower),
    				getString(R.string.upper),
    				getString(R.string.sentence),
    				getString(R.string.proper)
    		};
    		
    	    AlertDialog.Builder b = new AlertDialog.Builder(this);
    		b.setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Cases follow the item order: lower, upper, sentence, proper.
					switch(which)
					{
					case 0:// Lower
						mMessageText.setText(mMessageText.getText().toString().toLowerCase());
						break;
					case 1:// Upper
						mMessageText.setText(mMessageText.getText().toString().toUpperCase());
						break;
					case 2:// Sentence
						// Sentence case lowercases everything, splits on ;,.:!? while keeping the
						// marks as tokens, trims each token, capitalizes its first character and
						// puts one space after each mark. "hello. how are you?" becomes "Hello.
						// How are you? ", trailing space included.
						String str = mMessageText.getText().toString().toLowerCase();
						if (str.length() != 0)
			    		{
							StringBuffer sb = new StringBuffer();
							StringTokenizer st = new StringTokenizer(str, ";,.:!?",true);
							String lex;
					    	while (st.hasMoreTokens())
					    	{
					    		lex = st.nextToken().trim();
					    		if (lex.length() != 0)
					    		{
					    			sb.append(lex.substring(0, 1).toUpperCase());
					    			sb.append(lex.substring(1));
					    			// Adding extra space
					    			if (";,.:!?".indexOf(lex)>-1) sb.append(" ");
					    		}
					    	}
					    	mMessageText.setText(sb.toString());
			    		}
						break;
					case 3:// Proper
						// Proper case splits on the same marks plus space and capitalizes every
						// word; a space token trims to empty and is written back as one space, so
						// "hi bob, ok" becomes "Hi Bob, Ok".
						str = mMessageText.getText().toString().toLowerCase();
						if (str.length() != 0)
			    		{
							StringBuffer sb = new StringBuffer();
							StringTokenizer st = new StringTokenizer(str, ";.:!? ,",true);
							String lex;
					    	while (st.hasMoreTokens())
					    	{
					    		lex = st.nextToken().trim();
					    		if (lex.length() == 0)
					    			sb.append(" ");
					    		else
					    		{
					    			sb.append(lex.substring(0, 1).toUpperCase());
					    			sb.append(lex.substring(1));
					    		}
					    	}
					    	mMessageText.setText(sb.toString());
			    		}
						break;
					}
				}
			});
    		b.setTitle(getString(R.string.format));
   	        mFormatDialog = b.create();
    	}
		mFormatDialog.show();
	}
	
	/**
	 * Hides keyboard
	 */
	private void hideKeyboard()
	{
		// Only a field that currently has focus has its soft keyboard hidden, and each step's
		// failure is caught on its own so one cannot stop the other.
		InputMethodManager inputManager = null;
		
		try { inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); }
		catch (Exception e) { return; }
		
		try { if (mPhoneNumbers.hasFocus()) inputManager.hideSoftInputFromWindow(mPhoneNumbers.getWindowToken(), 0); }
		catch (Exception e) { }
		
		try { if (mMessageText.hasFocus()) inputManager.hideSoftInputFromWindow(mMessageText.getWindowToken(), 0); }
		catch (Exception e) { }
	}
	
	/**
	 * Shows keyboard
	 */
	private void showKeyboard()
	{
		try
		{
			// SHOW_IMPLICIT asks for the keyboard on the body field as a soft request rather than
			// a forced one.
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			try { inputManager.showSoftInput(mMessageText, InputMethodManager.SHOW_IMPLICIT); }
			catch (Exception e) { }
		}
		catch (Exception e) { }
	}
    
}
