/*
 * Forwards each broadcast it receives to SMSUpdateService, tagged with the broadcast's result
 * code. It holds the service's lock while the update is queued and the service is started.
 */
package smsr.com.sc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsReceiver extends BroadcastReceiver
{
 	@Override
    public void onReceive(Context context, Intent intent)
    {
            try
            {
            	//start SMSUpdateService
                intent.setClass(context, SMSUpdateService.class);
                // The incoming intent, now retargeted to the service, carries the broadcast result
                // code so the service can see it.
                intent.putExtra("result", getResultCode());
                
                // The lock is acquired before handing off and is not released in this receiver. A
                // failure anywhere in the block is swallowed silently.
                SMSUpdateService.getLock(context).acquire();
                SMSUpdateService.requestUpdate(intent);
                
                // The start intent is empty; the message data travels through requestUpdate
                // instead.
                context.startService(new Intent(context, SMSUpdateService.class));
            }
            catch (Exception ex)
            {
            	
            }
    }
}
