package smsr.com.sc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.SmsMessage;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Drains queued SMS_RECEIVED intents on a worker thread and, when the setting allows, shows a
 * new-message notification naming the sender or the unread count.
 */
public class SMSNotificationService extends Service {

	public static final String LOCK_NAME = "smsr.com.sc.SMSNotificationService";
	public static final String LOCK_NAME2 = "smsr.com.sc.SMSNotificationService-WakeWorkManager";
	private static PowerManager.WakeLock lock = null;
	private static Queue<Intent> sSMSIntents = new LinkedList<Intent>();
	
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
	 * Queued intents are processed by the next NotifyJob to run, whichever start request it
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

		// work manager with name LOCK_NAME2
		workMgr = new WakeWorkManager(this, LOCK_NAME2, onStop);
		
		// start the manager
		workMgr.start();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {

		// tell the workmgr to post the work
		workMgr.enqueue(new NotifyJob(startId));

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

	// runs in the background and posts the notification for the received SMS
	class NotifyJob implements Runnable {
		
		int startId;

		NotifyJob(int startId) {
			this.startId = startId;
		}

		/**
		 * Drains every queued intent, not just the one for this start request. Any exception (a
		 * broadcast without PDUs) ends the loop and leaves the rest queued for a later start.
		 */
		public void run() {

			try {
				while (hasMoreUpdates()) {
					Intent smsIntent = getNextUpdate();
					Bundle bundle = smsIntent.getExtras();
					Object[] pdus = (Object[]) bundle.get("pdus");
					// The sender is read from the first PDU; a PDU that cannot be parsed gives null.
					SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdus[0]);
					
					if (msg != null && SettingsHolder.getNewSmsNotify(getApplicationContext())) {
						Context ctx = getApplicationContext();
						String address = msg.getOriginatingAddress();
						// contact name, or the formatted number when no contact has it; a hidden
						// sender reads as hidden_number
						String name = (address == null) ? PhoneHelper.formatNumber(address, ctx)
								: SmsListAdapter.getPersonName(ctx, 0, address, false);
						NotificationHelper.notifyUser(ctx, R.drawable.ic_stat_sms, name,
								SmsUris.getUnreadCount(ctx), Uri.parse(SmsUris.Inbox));
					}
				}
			}
			catch(Exception ex) {
				
			}
			
			// stop the service for this start request
			SMSNotificationService.this.stopSelf(startId);
		}
	}
	
	
}
