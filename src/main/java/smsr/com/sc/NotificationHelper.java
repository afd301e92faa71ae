package smsr.com.sc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class NotificationHelper {
	/**
     * Displays a new message notification in the status bar.
     * @param context
     * @param notfIcon - the notification icon resource id
     * @param messageNotice the sender shown in the notification
     * @param msgCount message count (if it is more than 1)
     * @param uri the data uri of the intent launched from the notification
     */
	public static boolean notifyUser(Context context, int notfIcon,
			String messageNotice ,int msgCount, Uri uri)
	{
		NotificationManager notifMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notif = new Notification(notfIcon,
                new StringBuilder(context.getString(R.string.sms_from))
                                .append(" ").append(messageNotice)
                                .toString(), // the text to 
                														// use in the status bar
                        System.currentTimeMillis()); // the timestamp for the notification

		// Zero means no count badge on the icon; the count appears in the expanded text instead.
		notif.number = 0;
		
		 // the intent to launch when the user clicks the expanded notification
        Intent intent = getNotificationIntent(context, uri);
        // Request code and flags are both 0, so a later call with an equal intent gets the
        // existing PendingIntent.
        PendingIntent pendIntent = PendingIntent.getActivity(context, 0, intent, 0);
        
  
		String strExtNotice; // the expanded status bar notification message
        
        // A count of 0 or 1 names the sender. With 3 the text reads "3 " followed by the
        // unread_messages string.
        if( msgCount < 2 ){
			strExtNotice =
                    new StringBuilder(context.getString(R.string.new_message_from))
                    					.append("<").append(messageNotice).append(">")
                    					.toString();

		}
		else{
			strExtNotice = new StringBuilder().append(msgCount)
					.append(" ")
					.append(context.getString(R.string.unread_messages))
					.toString();
		}
		
		notif.setLatestEventInfo(context,
				context.getText(R.string.app_name), strExtNotice,
                pendIntent);
		
		// Send status bar notification info.
		notif.defaults = Notification.DEFAULT_ALL;
		// Removed automatically when the user taps it.
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		notif.flags |= Notification.FLAG_SHOW_LIGHTS;
		// The fixed id 1 makes each new notification replace the previous one instead of stacking.
		notifMgr.notify(1, notif);
		
		return true;
	}
	
	public static Intent getNotificationIntent(Context context, Uri uri)
    {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri, context,SmsMessagesList.class);
		// NEW_TASK is needed to start an activity from a context that may not be an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    return intent;
    }
	
	/**
	 * Removes the Notifications from the StausBar
	 * @param context
	 */
	public static void clearAll(Context context)
	{
		try 
		{
            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels every notification from this app, not only id 1; failures are ignored.
            nm.cancelAll();
	    }
	    catch (Exception e)
	    {
	           
	    }
	}
}
