/*
 * On each broadcast, acquires SMSNotificationService's lock, hands it the intent and starts that
 * service, silently ignoring any exception.
 */
package smsr.com.sc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IncomingSmsReciever extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			SMSNotificationService.getLock(context).acquire();
			SMSNotificationService.requestUpdate(intent);
			Intent i = new Intent(context, SMSNotificationService.class);
			context.startService(i);
		} catch (Exception E) {
		}
	}
}
