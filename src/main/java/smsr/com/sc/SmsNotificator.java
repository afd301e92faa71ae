package smsr.com.sc;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Method;

public class SmsNotificator
{

	private Context mmsCtx = null;
	
    private Class<?> messagingNotification;
    private Method updateAllNotifications;
	
	public SmsNotificator(Context context)
	{
		try
		{
		    // Loads the messaging app's code so its notification class can be reached by
		    // reflection. If anything fails, the fields stay null. Only the system's own messaging
		    // app is trusted to run its code here.
		    if ((context.getPackageManager().getApplicationInfo("com.android.mms", 0).flags & ApplicationInfo.FLAG_SYSTEM) == 0)
		    	return;
		    mmsCtx = context.createPackageContext("com.android.mms", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
		    messagingNotification = Class.forName("com.android.mms.transaction.MessagingNotification", true, mmsCtx.getClassLoader());

		    try
		    {
	            updateAllNotifications = messagingNotification.getMethod("updateAllNotifications", new Class[] { Context.class });
		    }
		    catch(Exception ex)
		    {
	            // Fallback used when the first method is absent.
	            updateAllNotifications = messagingNotification.getMethod("updateNewMessageIndicator", new Class[] { Context.class });
		    }
		}
		catch (Exception ex)
		{
			System.out.println(ex.toString());
		}
	}

    public void removeNotifications()
    {
    	try
    	{
    		// Every failure is swallowed, including a null method left by a failed load, so this
    		// call is then a no-op.
    		updateAllNotifications.invoke(messagingNotification, mmsCtx);
    	}
    	catch(Exception ex)
    	{
    		
    	}
    }
}
