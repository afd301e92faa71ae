/*
 * Tests the message screens against the SMS and contacts providers that Device installs: the
 * folder tabs, list rows, context and options menus, and the details screen with its actions.
 * Messages go straight into the provider through sms(), and rows() reads one column back in _id
 * order to check what an action did. Each navigation is checked by idling the main looper and
 * reading the next started activity from the application shadow. The test then builds the target
 * screen from that intent when it needs to go further. Background task work runs inline, except in
 * the cancel case, which swaps in a real thread.
 */
package smsr.com.sc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private static final String ANA = "+15551234567", BOB = "+15559876543";
	/**
	 * NOW renders as a time of day in the list, and the fixed past OLD renders as a date.
	 */
	private static final long NOW = System.currentTimeMillis(), OLD = 1583020800000L; // 2020-03-01
	private Application app;

	@Before
	public void setUp() {
		Device.install();
		// background work of the tasks runs in place; idle() then delivers their results
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
	}

	private long sms(String box, String address, String body, long date, int read) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("date", date);
		v.put("read", read);
		return ContentUris.parseId(app.getContentResolver().insert(Uri.parse("content://sms/" + box), v));
	}

	/** One column of the rows a uri names, in _id order. */
	private String rows(String uri, String col) {
		// Sorting by _id makes the output follow insert order; each value ends with ';'.
		Cursor c = app.getContentResolver().query(Uri.parse(uri), new String[] { col }, null, null, "_id");
		StringBuilder b = new StringBuilder();
		while (c.moveToNext())
			b.append(c.getString(0)).append(';');
		c.close();
		return b.toString();
	}

	/** Home screen, Messages button: the folders it opens. */
	private SmsMessagesList folders() {
		Activity home = Robolectric.buildActivity(SmsComposer.class).setup().get();
		home.findViewById(R.id.messages_button).performClick();
		// Builds the message list from the intent that the Messages button started.
		return Robolectric.buildActivity(SmsMessagesList.class, next()).setup().get();
	}

	/** The list a tab shows, started with the tab's intent (Robolectric's TabHost only keeps it). */
	private SmsList tab(SmsMessagesList f, int i) {
		// The tab must be made current first, because the spec is read from the current tab.
		f.getTabHost().setCurrentTab(i);
		Intent in = shadowOf(shadowOf(f.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		return Robolectric.buildActivity(SmsList.class, in).setup().get();
	}

	private Intent next() {
		// Idling first lets starts posted to the main looper be recorded.
		ShadowLooper.idleMainLooper();
		return shadowOf(app).getNextStartedActivity();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private String clip() {
		return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
	}

	private static String extras(Intent i) {
		// Short class name, address and body; a missing extra prints as "null", for example
		// ".ComposerForm null  Hi Ana " for a forward.
		return i.getComponent().getShortClassName() + " " + i.getStringExtra("address") + " " + i.getStringExtra("body");
	}

	/** Long-presses the first row and picks a context menu item. */
	private AlertDialog contextItem(ListView lv, int item) {
		// The context menu appears as an AlertDialog, whose list items are picked by index.
		lv.getChildAt(0).showContextMenu();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(d.getListView()).performItemClick(item);
		ShadowLooper.idleMainLooper();
		return d;
	}

	/** Picks the options menu item with this title. */
	private void menu(Activity a, String title) {
		// The menu is rebuilt on every call. Every item with a matching title is selected, and a
		// title that matches nothing does nothing.
		RoboMenu m = new RoboMenu(app);
		a.onCreateOptionsMenu(m);
		for (int i = 0; i < m.size(); i++)
			if (title.equals(m.getItem(i).getTitle().toString()))
				a.onOptionsItemSelected(m.getItem(i));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void foldersListRowsOpenDetailsAndContextMenu() {
		// Only ANA has a contact, so BOB's row shows the formatted number instead of a name.
		Device.contacts.addContact("Ana", ANA, null);
		// The spaces around the body are trimmed in the list row but kept in the intent extras.
		long hi = sms("inbox", ANA, " Hi Ana ", NOW, 0);
		sms("inbox", BOB, "old", OLD, 1);
		ListView lv = tab(folders(), 0).getListView();
		assertEquals(2, lv.getCount());
		View r0 = lv.getChildAt(0), r1 = lv.getChildAt(1);
		assertEquals("Ana|Hi Ana|" + new SimpleDateFormat("h:mm a").format(NOW),
				text(r0, android.R.id.text1) + "|" + text(r0, android.R.id.text2) + "|" + text(r0, R.id.date1));
		assertEquals("+1-555-987-6543|old|03/01/20",
				text(r1, android.R.id.text1) + "|" + text(r1, android.R.id.text2) + "|" + text(r1, R.id.date1));
		// The read image is visible for the unread row (read 0) and gone for the read one.
		assertEquals(View.VISIBLE, r0.findViewById(R.id.read_image).getVisibility());
		assertEquals(View.GONE, r1.findViewById(R.id.read_image).getVisibility());

		shadowOf(lv).performItemClick(0);
		Intent open = next();
		assertEquals(".MessageDetails " + ANA + "  Hi Ana ", extras(open));
		// The details intent carries the inserted row id.
		assertEquals(hi, open.getLongExtra("id", 0));

		AlertDialog menu = contextItem(lv, 0);
		String titles = "";
		// The order of these seven titles fixes the item indexes used below, from 0 (View) to 6
		// (Copy).
		for (int i = 0; i < 7; i++)
			titles += menu.getListView().getAdapter().getItem(i) + ",";
		assertEquals("View,Forward,Reply,Resend,Delete,Call,Copy,", titles);
		// View starts the same intent as tapping the row.
		assertEquals(extras(open), extras(next()));
		contextItem(lv, 1);
		// Forward sends only the body, Reply only the address, and Resend both.
		assertEquals(".ComposerForm null  Hi Ana ", extras(next()));
		contextItem(lv, 2);
		assertEquals(".ComposerForm " + ANA + " null", extras(next()));
		contextItem(lv, 3);
		assertEquals(".ComposerForm " + ANA + "  Hi Ana ", extras(next()));
		contextItem(lv, 5);
		assertEquals(Uri.parse("tel:" + ANA), next().getData());
		contextItem(lv, 6);
		assertEquals(" Hi Ana ", clip());
		// Delete comes last because it removes the row that the other items act on.
		contextItem(lv, 4);
		assertEquals("old;", rows("content://sms/inbox", "body"));
	}

	@Test
	public void tabsShowTheirFoldersAndDeleteAllEmptiesOnlyThatFolder() throws Exception {
		sms("inbox", ANA, "in", NOW, 1);
		sms("sent", ANA, "sent", NOW, 1);
		// The queued row is one millisecond older, so it lists after the failed row in the
		// undelivered tab.
		sms("queued", BOB, "queued", NOW - 1, 1);
		sms("failed", BOB, "failed", NOW, 1);
		sms("draft", BOB, "draft", NOW, 1);
		SmsMessagesList f = folders();
		// The three tabs are received, sent and undelivered, and the undelivered tab merges the
		// failed and queued folders.
		String[] shown = { "in;", "sent;", "failed;queued;" }, asked = { "received", "sent", "undelivered" };
		for (int i = 0; i < 3; i++) {
			SmsList l = tab(f, i);
			ListView lv = l.getListView();
			String s = "";
			for (int j = 0; j < lv.getCount(); j++)
				s += text(lv.getChildAt(j), android.R.id.text2) + ";";
			assertEquals(shown[i], s);
			menu(l, "Delete all");
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			// The confirmation text names the tab's folder.
			assertEquals("Delete all " + asked[i] + " messages?", text(d.getWindow().getDecorView(), R.id.root));
			// only the undelivered tab is confirmed
			d.getButton(i == 2 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		// Only the confirmed undelivered tab lost rows; drafts are in no tab and stay.
		assertEquals("in;sent;draft;", rows("content://sms", "body"));

		// the progress dialog cancelled while the first message is deleted: the rest stay
		for (int i = 0; i < 3; i++)
			sms("failed", BOB, "f" + i, NOW + i, 1);
		// deleting opens at the first change notification, and the observer then waits on
		// cancelled, so the first deletion's notification is held until the dialog is cancelled.
		CountDownLatch deleting = new CountDownLatch(1), cancelled = new CountDownLatch(1);
		app.getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, new ContentObserver(null) {
			public void onChange(boolean self) {
				deleting.countDown();
				try {
					cancelled.await();
				} catch (InterruptedException e) {
				}
			}
		});
		Thread[] worker = new Thread[1];
		// The task runs on a real thread so that the cancel can arrive mid-run; the thread is kept
		// for join.
		ShadowPausedAsyncTask.overrideExecutor(r -> (worker[0] = new Thread(r)).start());
		menu(tab(f, 2), "Delete all");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		deleting.await();
		// Cancels the progress dialog while the first delete is held, then idles to deliver the
		// cancel.
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		cancelled.countDown();
		// Joining makes sure the task has finished before the rows are counted.
		worker[0].join();
		ShadowLooper.idleMainLooper();
		// f0 was deleted before the cancel took effect, and f1 and f2 remain.
		assertEquals("f1;f2;", rows("content://sms/failed", "body"));
	}

	@Test
	public void markAllReadSetsEveryMessageReadAndClearsTheNotification() {
		sms("inbox", ANA, "a", NOW, 0);
		sms("inbox", BOB, "b", NOW, 0);
		sms("sent", BOB, "c", NOW, 1);
		// Posts one notification for the inbox, which Mark all read must then clear.
		NotificationHelper.notifyUser(app, R.drawable.ic_stat_sms, ANA, 2, Uri.parse("content://sms/inbox"));
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		assertEquals(1, shadowOf(nm).size());
		SmsList l = tab(folders(), 0);
		menu(l, "Mark all read");
		// Every row ends with read 1, including the sent one.
		assertEquals("1;1;1;", rows("content://sms", "read"));
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void detailsShowTheMessageAndActOnIt() {
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		// A 20×20 PNG becomes the contact photo.
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
		Device.contacts.addContact("Ana", ANA, photo.toByteArray());
		long id = sms("inbox", ANA, "Hello there", OLD, 0);
		shadowOf(tab(folders(), 0).getListView()).performItemClick(0);
		MessageDetails d = Robolectric.buildActivity(MessageDetails.class, next()).setup().get();
		View v = d.getWindow().getDecorView();
		// The details show the contact name, the formatted number, the full date and the body.
		assertEquals("Ana|+1-555-123-4567|" + new SimpleDateFormat("MM/dd/yyyy hh:mm a").format(OLD) + "|Hello there",
				text(v, android.R.id.text1) + "|" + text(v, android.R.id.text2) + "|" + text(v, R.id.dateLabel) + "|"
						+ text(v, R.id.message_text));
		// the contact's photo as a 54 px thumbnail in place of the 48 px icon
		assertEquals(54, ((ImageView) d.findViewById(R.id.contact_image)).getDrawable().getIntrinsicWidth());
		// Opening the details marked the message read, since it was inserted with read 0.
		assertEquals("1;", rows("content://sms/" + id, "read"));

		d.findViewById(R.id.call_button).performClick();
		Intent call = next();
		assertEquals(Intent.ACTION_CALL + " tel:" + ANA, call.getAction() + " " + call.getData());
		d.findViewById(R.id.share_button).performClick();
		// The started intent wraps the share intent in EXTRA_INTENT.
		Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Hello there", share.getStringExtra(Intent.EXTRA_TEXT));
		d.findViewById(R.id.forward_button).performClick();
		assertEquals(".ComposerForm null Hello there", extras(next()));
		d.findViewById(R.id.reply_button).performClick();
		assertEquals(".ComposerForm " + ANA + " null", extras(next()));

		// quick action popup on the photo: Call and Copy (the address)
		for (int item = 1; item >= 0; item--) {
			d.findViewById(R.id.contact_image).performClick();
			PopupWindow p = shadowOf(app).getLatestPopupWindow();
			ViewGroup row = p.getContentView().findViewById(R.id.tracks);
			assertEquals("Call|Copy", text(row.getChildAt(0), R.id.title) + "|" + text(row.getChildAt(1), R.id.title));
			row.getChildAt(item).performClick();
			// Choosing an item closes the popup.
			assertFalse(p.isShowing());
		}
		assertEquals(ANA, clip());
		assertEquals("tel:" + ANA, next().getData().toString());

		menu(d, "Copy");
		assertEquals("Hello there", clip());
		menu(d, "Resend");
		assertEquals(".ComposerForm " + ANA + " Hello there", extras(next()));
		menu(d, "Save as template");
		Intent edit = next();
		// Save as template opens SnippetEdit carrying only the body.
		assertEquals(".SnippetEdit null Hello there", extras(edit));
		SnippetEdit se = Robolectric.buildActivity(SnippetEdit.class, edit).setup().get();
		se.findViewById(R.id.okButton).performClick();
		// The count is taken before the result reaches the details screen; delivering the result
		// adds exactly one template.
		int before = templates("Hello there");
		shadowOf(d).receiveResult(edit, shadowOf(se).getResultCode(), shadowOf(se).getResultIntent());
		assertEquals(before + 1, templates("Hello there"));
		// a template emptied in the editor is not saved
		menu(d, "Save as template");
		edit = next();
		se = Robolectric.buildActivity(SnippetEdit.class, edit).setup().get();
		((TextView) se.findViewById(R.id.snippet_text)).setText("");
		se.findViewById(R.id.okButton).performClick();
		before = templates("");
		shadowOf(d).receiveResult(edit, shadowOf(se).getResultCode(), shadowOf(se).getResultIntent());
		assertEquals(before, templates(""));
		// Delete removes the only message and finishes the details screen.
		menu(d, "Delete");
		assertEquals("", rows("content://sms", "body"));
		assertTrue(d.isFinishing());
	}

	private static int templates(String text) {
		// The template table is read straight from the database file, opened read-only and closed
		// again.
		SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/data/smsr.com.sc/databases/composer.db", null,
				SQLiteDatabase.OPEN_READONLY);
		int n = (int) DatabaseUtils.longForQuery(db, "SELECT count(*) FROM snipet WHERE line_text = ?", new String[] { text });
		db.close();
		return n;
	}
}
