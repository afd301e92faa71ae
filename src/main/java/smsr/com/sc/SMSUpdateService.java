package smsr.com.sc;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Drains queued send-result intents on a worker thread, moves each message to a folder by its
 * result code and shows a toast for sent or failed messages.
 */
public class SMSUpdateService extends Service {

	public static final String LOCK_NAME = "smsr.com.sc.SMSUpdateService";
	public static final String LOCK_NAME2 = "smsr.com.sc.SMSUpdateService-WakeWorkManager";
	private static PowerManager.WakeLock lock = null;
	private static Queue<Intent> sSMSIntents = new LinkedList<Intent>();
	
	private Handler handler; // post handler to use on main thread
	private WakeWorkManager workMgr = null;	// worker thread

	// a no-op callback handed to the work manager for when it stops
	private Runnable onStop = new Runnable() {
		public void run() {
			
		}
	};
	
	/**
	 * Synchronized so concurrent callers share one lock instead of each creating their own.
	 */
	public static synchronized PowerManager.WakeLock getLock(Context context) {

		if (lock == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			
			lock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			// Not reference counted, so a single release drops the lock however many times it was
			// acquired.
			lock.setReferenceCounted(false);
		}
		return lock;
	}

	/**
	 * Queued intents are processed by the next UpdateJob to run, whichever start request it
	 * belongs to.
	 */
	public static synchronized void requestUpdate(Intent sIntent) {
		sSMSIntents.add(sIntent);
	}

	private static synchronized boolean hasMoreUpdates() {
		return(!sSMSIntents.isEmpty());
	}

	/**
	 * Returns null on an empty queue instead of throwing.
	 */
	private static synchronized Intent getNextUpdate() {
		if(sSMSIntents.peek() == null) {
			return null;
		}
		return sSMSIntents.poll();
	}
	
	// service callback methods...
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		handler = new Handler(Looper.getMainLooper());

		// work manager with name LOCK_NAME2
		workMgr = new WakeWorkManager(this, LOCK_NAME2, onStop);
		
		// start the manager
		workMgr.start();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {

		// tell the workmgr to post the work
		workMgr.enqueue(new UpdateJob(startId));

		// immediately release MAIN lock
		getLock(this).release();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		workMgr.stop();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// thread that runs in the background and updates the state of the SMS
	class UpdateJob implements Runnable {
		
		int startId;

		UpdateJob(int startId) {
			this.startId = startId;
		}

		/**
		 * Drains every queued intent, not just the one for this start request. Any exception ends
		 * the loop and leaves the rest queued for a later start.
		 */
		public void run() {

			try {
				while (hasMoreUpdates()) {
					Intent smsIntent = getNextUpdate();
					Uri uri = smsIntent.getData();
					int resultCode = (smsIntent != null) ? smsIntent.getIntExtra("result", 0) : 0;
					
					// A missing "result" extra reads as 0, which is not RESULT_OK (-1) or a radio
					// error, so the message goes to failed (5).
					if (resultCode == Activity.RESULT_OK) {
						// Message successfully sent, move it to sent (2)
						SmsMessageSender.moveMessageToFolder(getApplicationContext(),  uri, Telephony.Sms.MESSAGE_TYPE_SENT);
					} 
					else if (resultCode != SmsManager.RESULT_ERROR_RADIO_OFF &&
								resultCode != SmsManager.RESULT_ERROR_NO_SERVICE) {
						// Message not sent, move it to failed (5)
						SmsMessageSender.moveMessageToFolder(getApplicationContext(),  uri, Telephony.Sms.MESSAGE_TYPE_FAILED);
					} 
					else {
						// radio off or no service: keep it in queued (6)
						SmsMessageSender.moveMessageToFolder(getApplicationContext(),  uri, Telephony.Sms.MESSAGE_TYPE_QUEUED);
					}
					
					if (resultCode == Activity.RESULT_OK) {
						// Toasts must be shown on a looper thread, so they are posted to the main
						// thread.
						handler.post(new Runnable() {
							public void run() {
								Toast mess = Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.sms_send_succ), Toast.LENGTH_SHORT);
								mess.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								mess.show();
							}
						});
					}
					else if (resultCode != SmsManager.RESULT_ERROR_RADIO_OFF &&
							resultCode != SmsManager.RESULT_ERROR_NO_SERVICE) {
						handler.post(new Runnable() {
							public void run() {
								Toast mess = Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.sms_send_failed), Toast.LENGTH_SHORT);
								mess.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								mess.show();
							}
						});
					}

				}
			}
			catch(Exception ex) {
				
			}
			
			// stop the service for this start request
			SMSUpdateService.this.stopSelf(startId);
		}
	}
	
	
}
