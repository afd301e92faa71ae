package smsr.com.sc;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class SmsUris {

	public static final String COL_ID = "_id";
	public static final String COL_THREAD_ID = "thread_id";
	public static final String COL_TYPE = "type";
	public static final String COL_ADDRESS = "address";
	public static final String COL_PERSON_ID = "person";
	public static final String COL_STATUS = "status";
	public static final String COL_SUBJECT = "subject";
	public static final String COL_BODY = "body";
	public static final String COL_PROTOCOL = "protocol";
	public static final String COL_READ_STATUS = "read";
	public static final String COL_DATE = "date";
	public static final String COL_REPLY_PATH_PRESENT = "reply_path_present";
	public static final String All = "content://sms/all";
	public static final String Queued = "content://sms/queued";
	public static final String Sent = "content://sms/sent";
	public static final String Inbox = "content://sms/inbox";
	public static final String Failed = "content://sms/failed";
	public static final String Outbox = "content://sms/outbox";
	public static final String Undelivered = "content://sms/undelivered";
	public static final String Conversations = "content://sms/conversations";
	public static final String Draft = "content://sms/draft";
	public static final Uri MMS_SMS_CONTENT_URI = Uri
			.parse("content://mms-sms/");
	public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
	public static final int READ_THREAD = 1;
	public static final int MESSAGE_TYPE_SMS = 1;
	public static final int MESSAGE_TYPE_MMS = 2;
	public static final String SMS_MIME_TYPE = "vnd.android-dir/mms-sms";

	private SmsUris() {
	}

	public static void setMessageRead(Context context, long messageId) {
		if (messageId > 0) {
			ContentValues values = new ContentValues(1);
			values.put(SmsUris.COL_READ_STATUS, SmsUris.READ_THREAD);
			Uri messageUri = Uri.withAppendedPath(
					SmsUris.SMS_CONTENT_URI, String.valueOf(messageId));
			ContentResolver contentResolver = context.getContentResolver();
			try {

				contentResolver.update(messageUri, values, null, null);
			} catch (Exception e) {
			}

		}
	}

	public static void setAllReceivedMessagesRead(Context context) {
		ContentValues values = new ContentValues(1);
		values.put(SmsUris.COL_READ_STATUS, SmsUris.READ_THREAD);
		ContentResolver cr = context.getContentResolver();
		try {

			cr.update(SmsUris.SMS_CONTENT_URI, values, COL_READ_STATUS + " <> 1", null);
		} catch (Exception e) {
		}
	}

	public static void removeSMSNotifications(Context context) {
		NotificationHelper.clearAll(context);
		new SmsNotificator(context).removeNotifications();
	}

	public static void deleteMessage(Context context, long messageId) {
		if (messageId > 0) {
			// mark message as read
			setMessageRead(context, messageId);
			// delete message
			Uri deleteUri = Uri.withAppendedPath(
					SmsUris.SMS_CONTENT_URI, String.valueOf(messageId));
			context.getContentResolver().delete(deleteUri, null, null);

		}
	}
	
	public static int getUnreadCount(final Context context) {
		int unreadMessagesCount = -1;
		Cursor c = context.getContentResolver().query(Uri.parse(Inbox), null,  "read = 0", null, null);
		if (c!=null) {
			try {
				unreadMessagesCount =  c.getCount();
			} finally{
				c.close();
			}
		}
		return unreadMessagesCount;
	}
}
