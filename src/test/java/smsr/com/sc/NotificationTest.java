/*
 * Checks the new-SMS notification from end to end. An SMS_RECEIVED broadcast must start
 * SMSNotificationService; receive() then runs the service until it stops itself and returns
 * notification 1. It also covers the setting that turns this off from the home screen's settings.
 * setUp clears the static settings and the people cache by reflection, so values cached by an
 * earlier test are not reused.
 */
package smsr.com.sc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.Menu;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 13 (new-SMS notification) and 14 (its setting). */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	// GSM SMS-DELIVER from 5551234, empty body
	static final String PDU = "00040781551532F400001111111111111100";
	Application app;
	NotificationManager nm;

	@Before
	public void setUp() throws Exception {
		Device.install();
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The static settings and the people cache survive between tests, so each is reset.
		Field f = SettingsHolder.class.getDeclaredField("settings");
		f.setAccessible(true);
		f.set(null, null);
		f = SmsListAdapter.class.getDeclaredField("mPeopleCache");
		f.setAccessible(true);
		((java.util.Map<?, ?>) f.get(null)).clear();
	}

	/**
	 * Turns each pair of hex digits into one byte, so "0A10" gives {10, 16}. An odd last digit is
	 * dropped, because length / 2 rounds down.
	 */
	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/**
	 * The rows carry no read value and count as unread, which sets the count the notification
	 * reports.
	 */
	void unread(int n) {
		for (int i = 0; i < n; i++) {
			ContentValues v = new ContentValues();
			v.put("address", "5551234");
			v.put("body", "hi " + i);
			app.getContentResolver().insert(android.net.Uri.parse(SmsUris.Inbox), v);
		}
	}

	/** The radio broadcasts SMS_RECEIVED; the service the receiver starts runs its job. */
	Notification receive(Intent sms) throws Exception {
		app.sendBroadcast(sms);
		ShadowLooper.idleMainLooper();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(SMSNotificationService.class.getName(), start.getComponent().getClassName());
		ServiceController<SMSNotificationService> sc =
				Robolectric.buildService(SMSNotificationService.class, start).create().startCommand(0, 7);
		// Waits up to 1500 × 20 ms, or 30 s, for the service's job to call stopSelf.
		for (int i = 0; i < 1500 && !shadowOf(sc.get()).isStoppedBySelf(); i++)
			Thread.sleep(20);
		assertEquals(7, shadowOf(sc.get()).getStopSelfId());
		sc.destroy();
		// Gives null when the job posted nothing.
		return shadowOf(nm).getNotification(1);
	}

	Intent sms(Object... pdus) {
		// The pdus extra is an Object array holding one byte array per PDU.
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus);
	}

	@Test
	public void incomingSmsNotifiesWithSenderAndOpensInbox() throws Exception {
		Device.contacts.addContact("Ana Bell", "5551234", null);
		unread(1);
		Notification n = receive(sms(hex(PDU)));
		// With a single unread message, the ticker and text name the matching contact.
		assertEquals("SMS from Ana Bell", n.tickerText.toString());
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("<Ana Bell>"));
		// Sending the content intent opens the message list on the inbox uri.
		n.contentIntent.send();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(SmsMessagesList.class.getName(), open.getComponent().getClassName());
		assertEquals(SmsUris.Inbox, open.getDataString());
		// the list opens; marking all read in its inbox tab clears the notification
		Robolectric.buildActivity(SmsMessagesList.class, open).setup();
		Intent tab = new Intent(app, SmsList.class).putExtra("sms_uri", SmsUris.Inbox);
		// Menu item 1 of the inbox tab is Mark all read, and the loop polls until both the
		// notification and the unread count reach zero.
		shadowOf(Robolectric.buildActivity(SmsList.class, tab).setup().get()).clickMenuItem(1);
		for (int i = 0; i < 1500 && (shadowOf(nm).size() > 0 || SmsUris.getUnreadCount(app) > 0); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(0, shadowOf(nm).size());
		assertEquals(0, SmsUris.getUnreadCount(app));
	}

	@Test
	public void severalUnreadGiveCountBrokenBroadcastPostsNothing() throws Exception {
		unread(3);
		Notification n = receive(sms(hex(PDU)));
		// Three unread rows give a count text instead of a sender.
		assertEquals("3 unread messages", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		nm.cancelAll();
		// A broadcast with no pdus and one with a two-byte PDU both leave nothing posted.
		assertNull(receive(new Intent("android.provider.Telephony.SMS_RECEIVED")));
		assertNull(receive(sms(hex("0102"))));
	}

	@Test
	public void settingsFromHomeTurnNotificationOff() throws Exception {
		SmsComposer home = Robolectric.buildActivity(SmsComposer.class).setup().get();
		// Waits up to 200 × 50 ms for the home screen's database task.
		for (int i = 0; i < 200 && !SmsComposer.isDbValid; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		ViewGroup actions = (ViewGroup) ((ViewGroup) home.findViewById(R.id.actionbar)).getChildAt(2);
		actions.getChildAt(0).performClick();
		assertEquals(AppSettings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(home).clickMenuItem(Menu.FIRST);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(AppSettings.class.getName(), open.getComponent().getClassName());

		AppSettings settings = Robolectric.buildActivity(AppSettings.class, open).setup().get();
		// The setting starts checked, and clicking its row (1) unchecks it, which SettingsHolder
		// then reports as off.
		CheckBoxPreference box = (CheckBoxPreference) settings.findPreference("message_notification");
		assertTrue(box.isChecked() && SettingsHolder.getNewSmsNotify(app));
		shadowOf(settings.getListView()).performItemClick(1);
		assertFalse(box.isChecked() || SettingsHolder.getNewSmsNotify(app));
		// With the setting off, the same PDU posts no notification.
		assertNull(receive(sms(hex(PDU))));
	}
}
