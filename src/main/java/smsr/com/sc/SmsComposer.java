/*
 * Runs the app's home screen: it adds a banner ad when the platform allows it, wires the action
 * bar, the menu and four buttons that open the message list, templates, contacts and composer
 * screens, and makes sure the database exists before templates are used. A missing database is
 * copied in AsyncCreateDB behind a progress dialog, which sets the shared isDbValid flag on
 * success. Picks from the contacts and templates screens come back through onActivityResult and
 * are forwarded to ComposerForm as "address", "body" and "closing" extras.
 */
package smsr.com.sc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.markupartist.android.widget.ActionBar;

import java.util.Set;

import smsr.com.sc.ads.AdmobWrapper;

public class SmsComposer extends Activity {
	private static final int SETTINGS_ID = Menu.FIRST;
	/**
	 * Static and volatile because AsyncCreateDB sets it on a background thread while other code
	 * reads it on the UI thread.
	 */
	public static volatile boolean isDbValid = false;
	Handler handler = null;
	private DataBaseHelper myDbHelper = null;
	AdView adView = null;
	boolean supportedOS = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.composer_main);
		try {	
			// Build.VERSION.SDK is a string; if parsing throws, the catch below leaves supportedOS
			// at its default of true.
			this.supportedOS = Integer.parseInt(Build.VERSION.SDK) >= 4;
			WebViewDatabase webViewDB = WebViewDatabase.getInstance(this);
			// The ad is only built when both checks pass; otherwise adView stays null, which
			// onDestroy allows for.
			if (this.supportedOS && webViewDB != null) {
				adView = new AdView(this, AdSize.BANNER, AdmobWrapper.ADMOB_PUBLISHER_ID);
				LinearLayout adParent = (LinearLayout) findViewById(R.id.adParent);
			    adParent.addView(adView);
			    AdRequest adRequest = new AdRequest();
			    Set<String> keys = AdmobWrapper.getKeywords(this);
			    if(keys!=null)
			    	adRequest.setKeywords(keys);
			    adRequest.setTesting(true);
			    adView.loadAd(adRequest);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		/* Actionbar starts here */
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		ActionBar.Action settingsAction = new ActionBar.IntentAction(this, new Intent(this, AppSettings.class), R.drawable.ab_bar_settings);
		actionBar.addAction(settingsAction);
		// Bound to the main looper so showMyThreadMessage can post toasts from the database worker
		// thread.
		handler = new Handler(Looper.getMainLooper());
		/* Actionbar ends here */
		
		((Button) findViewById(R.id.messages_button)).setOnClickListener(mMessagesListener);
		((Button) findViewById(R.id.templates_button)).setOnClickListener(mTemplatesListener);
		((Button) findViewById(R.id.contacts_button)).setOnClickListener(mContactsListener);
		((Button) findViewById(R.id.compose_button)).setOnClickListener(mComposeListener);
		
		// The helper is shared with AsyncCreateDB, which closes it and sets the field to null once
		// creation finishes.
		myDbHelper = new DataBaseHelper(this);
		// Any exception from the check or from starting the task becomes an Error, so onCreate
		// ends at that point instead of going on without a database.
		try {
			// Check existence before trying to create
			if (!myDbHelper.checkDataBase()) {
				new AsyncCreateDB().execute(this);
			}
			else {
				isDbValid = true;
			}
		}catch(Exception e) {
			throw new Error("Unable to create database");
		}
		
		
		// Open the message list when started for a thread or a message
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// For example, a thread_id of 0 with no msg_uri keeps the home screen, while a nonzero
		// thread_id opens the message list on top of it.
		if (extras != null) {
			long thread_id = extras.getLong("thread_id", 0);
			Uri uri = extras.getParcelable("msg_uri");
			if (thread_id != 0 || uri != null) {
				showMessageList();
			}
		}
		
		try {
			// Keyword fetch failures are only logged; they never block startup.
			AdmobWrapper.getNewKeywords(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Runs on the UI thread before and after the copy and on a worker thread for the copy itself;
	 * the Context argument passed to execute is not read.
	 */
	public class AsyncCreateDB extends AsyncTask<Context, Void, Void> {
		private ProgressDialog Dialog; 
		
		@Override
		protected void onPreExecute() {
			try {
				Dialog = new ProgressDialog(SmsComposer.this);
				// Not cancellable, so the user cannot leave the dialog while the database is being
				// copied.
				Dialog.setCancelable(false);
				Dialog.setIndeterminate(true);
				Dialog.setTitle(getString(R.string.initial_config));
				Dialog.setMessage(getString(R.string.please_wait));
				Dialog.show();
			}
			catch(Exception e){
				
			}
		}
		
		@Override
		protected Void doInBackground(Context... params) {
			try {
				myDbHelper.createDataBase();
				isDbValid = true;
			}catch(Throwable e) {
				// createDataBase reports a failed copy as an Error.
				if (!isCancelled())
					cancel(true);
				// This runs off the UI thread, so the toast has to go through the main-looper
				// handler.
				showMyThreadMessage(getString(R.string.database_create_error));
			}
			finally {
				// Runs on success and failure alike; after this the activity's myDbHelper field is
				// null.
				try {
					myDbHelper.close();
					myDbHelper = null;
				}catch(Exception e) {
				    e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				// Dialog can be null if onPreExecute failed, and dismissing can fail once the
				// window is gone; both cases are ignored.
				Dialog.dismiss();
			}
			catch(Exception e) {
				
			}
		}
		
		@Override
		protected void onCancelled() {
			// A failed creation cancels the task, so the dialog is dismissed here instead.
			onPostExecute(null);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// A single settings item; '0' is its numeric shortcut and 's' its letter shortcut.
		MenuItem item1 = menu.add(0, SETTINGS_ID, 0, getString(R.string.settings));
		item1.setIcon(R.drawable.ic_menu_settings);
		item1.setShortcut('0','s');
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case SETTINGS_ID:
				showSettings();
				return true;
		}
		// Items other than settings fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}
	
	private void showSettings() {
		try {
			Intent i = new Intent(this, AppSettings.class);
			startActivity(i);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showMessageList() {
		Intent i = new Intent(SmsComposer.this, SmsMessagesList.class);
		startActivity(i);
	}
	
	View.OnClickListener mMessagesListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	SmsComposer.this.showMessageList();
	    }
	};
	
	View.OnClickListener mTemplatesListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	// When the database is not valid, the click does nothing here.
	    	boolean isValid = DBValidator.isDBValid(SmsComposer.this);
			if (isValid) {
		    	Intent i = new Intent(SmsComposer.this, TemplatesTabHost.class);
				// The request code is matched in onActivityResult.
				startActivityForResult(i, ComposerForm.TEMPLATES_REQ_ID);
			}
	    }
	};
	
	View.OnClickListener mContactsListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	Intent i = new Intent(SmsComposer.this, PhoneContacts.class);
			// The request code is matched in onActivityResult.
			startActivityForResult(i, ComposerForm.CONTACTS_REQ_ID);
	    }
	};
	
	View.OnClickListener mComposeListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	Intent i = new Intent(SmsComposer.this, ComposerForm.class);
			startActivity(i);
	    }
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {
			// contacts picked
			if (requestCode == ComposerForm.CONTACTS_REQ_ID) {
				// PhoneContacts.phoneList is static and filled by the picker; for example ["123",
				// "456"] becomes "123, 456", and an empty list still opens the composer with an
				// empty address.
				int count = PhoneContacts.phoneList.size();
				StringBuffer sb = new StringBuffer();
				for (int ii = 0; ii < count; ii++) {
					sb.append(PhoneContacts.phoneList.get(ii));
					if (ii + 1 != count) {
						sb.append(", ");
					}
				}
				Intent i = new Intent(SmsComposer.this, ComposerForm.class);
				i.putExtra("address", sb.toString());
				startActivity(i);
			}
			// template loaded
			else if (requestCode == ComposerForm.TEMPLATES_REQ_ID) {
				// Only the keys the templates screen actually returned are copied, so the composer
				// sees no entry for an absent field rather than a null one.
				Bundle extras = intent.getExtras();
				if (extras != null) {
					Intent i = new Intent(SmsComposer.this, ComposerForm.class);
					if (extras.containsKey("address")) {
						i.putExtra("address", extras.getString("address"));
					}
					if (extras.containsKey("body")) {
						i.putExtra("body", extras.getString("body"));
					}
					if (extras.containsKey("closing")) {
						i.putExtra("closing", extras.getString("closing"));
					}
					startActivity(i);
				}
			}
		}
	}
	
	/**
	 * Safe to call from any thread once onCreate has set handler; before that, handler is null.
	 */
	private void showMyThreadMessage(final String tmessage) {
		handler.post(new Runnable() {
			public void run() {
				Toast mess = Toast.makeText(SmsComposer.this, tmessage, Toast.LENGTH_LONG);
				mess.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				mess.show();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		try {
			if (adView != null) {
				// Done before super.onDestroy so the banner stops while the activity is still
				// intact.
				adView.stopLoading();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		try {
			// Refreshes ad keywords each time the screen goes to the background, but only where
			// ads were enabled.
			if (this.supportedOS) {
				AdmobWrapper.getNewKeywords(getApplicationContext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}
}
