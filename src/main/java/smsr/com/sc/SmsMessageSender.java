package smsr.com.sc;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Stores a message in the queued folder for each recipient and hands it to the radio. The radio
 * answers each part through a broadcast to SmsReceiver carrying the stored message's uri, and
 * SMSUpdateService then moves the message with moveMessageToFolder.
 */
public class SmsMessageSender
{
	private Context mContext;
	private HashSet<String> mNumbers;
	private String mMessageText;
	private long mThreadId;
	private Handler mHandler;
	
	public SmsMessageSender(Context context, HashSet<String> numbers, String text, long threadId)
	{
		mContext = context;
		mNumbers = numbers;
		mMessageText = text;
		mThreadId = threadId;
		// Bound to the main looper, so toasts can be posted from the sending thread.
		mHandler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * Sends the message to every number. Any failure is thrown to the caller; messages stored
	 * before it stay queued.
	 */
	public void sendMessage() throws Exception
	{
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> parts = smsManager.divideMessage(mMessageText);
		
		for (String number : mNumbers)
		{
			ContentValues values = new ContentValues();
			values.put(SmsUris.COL_ADDRESS, number);
			values.put(SmsUris.COL_BODY, mMessageText);
			values.put(SmsUris.COL_DATE, System.currentTimeMillis());
			// A thread id of 0 lets the phone pick the thread.
			if (mThreadId > 0)
				values.put(SmsUris.COL_THREAD_ID, mThreadId);
			Uri uri = mContext.getContentResolver().insert(Uri.parse(SmsUris.Queued), values);
			
			// One sent intent per part; the request code keeps the parts' intents apart, and the
			// data keeps the messages apart.
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
			for (int i = 0; i < parts.size(); i++)
			{
				Intent it = new Intent(mContext, SmsReceiver.class);
				it.setData(uri);
				sentIntents.add(PendingIntent.getBroadcast(mContext, i, it, 0));
			}
			smsManager.sendMultipartTextMessage(number, null, parts, sentIntents, null);
		}
	}
	
	/**
	 * Shows a toast on the main thread; callable from any thread.
	 */
	public void showThreadMessage(final String message)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
		});
	}
	
	/**
	 * Moves the message at uri to a folder (the type column: 2 sent, 5 failed, 6 queued).
	 * Returns whether a row changed.
	 */
	public static boolean moveMessageToFolder(Context context, Uri uri, int folder)
	{
		if (uri == null) return false;
		ContentValues values = new ContentValues(1);
		values.put(SmsUris.COL_TYPE, folder);
		return context.getContentResolver().update(uri, values, null, null) == 1;
	}
}
