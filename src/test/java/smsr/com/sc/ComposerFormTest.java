/*
 * Drives ComposerForm through Robolectric's shadows: opening it from the home screen or from
 * outside intents, checking its input, and sending through the shadow SmsManager, whose answer
 * moves the stored message between folders. The helpers chain in order. send stores the message
 * and hands it to the radio, radio reads what the shadow manager last received, and answer replays
 * the radio's result through SmsReceiver and SMSUpdateService. Folder checks read the type column
 * of the phone's sms table: 2 sent, 5 failed, 6 queued.
 */
package smsr.com.sc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ComposerFormTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Device.install();
		// The send task runs where it is executed; its result still goes through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Cleared so radio() returns null when a test sends nothing, as the bad-number case
		// checks.
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
	}

	private ComposerForm open(Intent it) {
		return Robolectric.buildActivity(ComposerForm.class, it).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the composer as the home screen's Compose button does, fills it and taps Send. */
	private ComposerForm send(String to, String body) {
		SmsComposer home = Robolectric.buildActivity(SmsComposer.class).setup().get();
		home.findViewById(R.id.compose_button).performClick();
		// The form is built from the intent the Compose button started, so it gets the same extras
		// as on the phone.
		ComposerForm f = open(shadowOf(home).getNextStartedActivity());
		((EditText) f.findViewById(R.id.contact_numbers)).setText(to);
		((EditText) f.findViewById(R.id.message_text)).setText(body);
		f.findViewById(R.id.send_button).performClick();
		// Delivers the send task's result, which is posted to the main looper.
		idle();
		return f;
	}

	private static TextMultipartParams radio() {
		return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
	}

	/** The radio answers a sent intent; the phone runs the service the receiver starts. */
	private void answer(PendingIntent sent, int code) throws Exception {
		// Fires the part's sent intent with the given result code, as the radio would. Idling
		// delivers it to SmsReceiver, which starts SMSUpdateService.
		sent.send(app, code, null);
		idle();
		ServiceController<SMSUpdateService> svc = Robolectric.buildService(SMSUpdateService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// The service works off the main thread, so this waits up to 5 seconds (500 × 10 ms) for
		// it to stop itself, then idles again so its toast is shown.
		for (int i = 0; i < 500 && !shadowOf(svc.get()).isStoppedBySelf(); i++)
			Thread.sleep(10);
		idle();
		svc.destroy();
	}

	private int type(String address) {
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), new String[] { "type" },
				"address = ?", new String[] { address }, null);
		// Reads the first row with that address; each test uses its own addresses, so one row
		// matches.
		c.moveToFirst();
		int t = c.getInt(0);
		c.close();
		return t;
	}

	@Test
	public void sendsToTwoNumbersAndTheSentResultMovesTheMessage() throws Exception {
		// The comma-separated list gives two recipients and two queued rows with the same body.
		ComposerForm f = send("5551, 5552", "Hello");
		assertTrue(f.isFinishing());
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms/queued"),
				new String[] { "body" }, "address IN ('5551', '5552')", null, null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Hello", c.getString(0));
		TextMultipartParams p = radio();
		assertEquals("[Hello]", p.getParts().toString());
		// Only the last message handed to the radio is kept, and the recipient order is not fixed,
		// so the other number is derived from it.
		String to = p.getDestinationAddress(), other = to.equals("5551") ? "5552" : "5551";
		answer(p.getSentIntents().get(0), Activity.RESULT_OK);
		// A successful answer moves only that message to sent; the other, not yet answered, stays
		// queued.
		assertEquals(2, type(to));
		assertEquals(6, type(other));
		assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedResultGoesToFailedAndRadioOffStaysQueued() throws Exception {
		send("5553", "a");
		answer(radio().getSentIntents().get(0), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertEquals(5, type("5553"));
		assertEquals("Message not sent", ShadowToast.getTextOfLatestToast());
		// Reset so the null check below sees only toasts from the second send.
		ShadowToast.reset();
		send("5554", "b");
		answer(radio().getSentIntents().get(0), SmsManager.RESULT_ERROR_RADIO_OFF);
		// A radio-off answer leaves the message queued and shows no toast.
		assertEquals(6, type("5554"));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void warnsOnEmptyBodyEmptyRecipientAndBadNumber() {
		ComposerForm f = open(new Intent(app, ComposerForm.class));
		// The first menu item sends like the button. Missing fields are reported one at a time:
		// the body first, then the recipient.
		shadowOf(f).clickMenuItem(android.view.Menu.FIRST);
		assertEquals("Please enter the message text", ShadowToast.getTextOfLatestToast());
		((EditText) f.findViewById(R.id.message_text)).setText("x");
		f.findViewById(R.id.send_button).performClick();
		assertEquals("Please enter a recipient", ShadowToast.getTextOfLatestToast());
		((EditText) f.findViewById(R.id.contact_numbers)).setText("555, 12a");
		f.findViewById(R.id.send_button).performClick();
		idle();
		// A number with a letter is named in the warning, nothing reaches the radio, and the form
		// stays open.
		assertEquals("Invalid phone number: 12a, please correct it", ShadowToast.getTextOfLatestToast());
		assertNull(radio());
		assertFalse(f.isFinishing());
	}

	@Test
	public void fillsFromSmsUriAndSharedText() {
		Intent to = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:12345"));
		assertEquals(ComposerForm.class.getName(),
				app.getPackageManager().resolveActivity(to, 0).activityInfo.name);
		ComposerForm f = open(to);
		assertEquals("12345", text(f, R.id.contact_numbers));
		// With the recipient filled from the URI, focus goes to the message text.
		assertTrue(f.findViewById(R.id.message_text).hasFocus());
		f = open(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:12345")).putExtra("sms_body", "Hi"));
		assertEquals("12345 Hi", text(f, R.id.contact_numbers) + " " + text(f, R.id.message_text));
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look");
		assertEquals(ComposerForm.class.getName(),
				app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
		assertEquals("Look", text(open(share), R.id.message_text));
	}

	@Test
	public void extrasRulesAndThreadOpenTheList() {
		Intent it = new Intent(app, ComposerForm.class).putExtra("body", "Hi").putExtra("sms_body", "no")
				.putExtra("address", "555").putExtra("closing", "Bob");
		ComposerForm f = open(it);
		EditText body = (EditText) f.findViewById(R.id.message_text);
		// The body extra wins over sms_body, and the closing follows after a blank line. The
		// cursor sits at the end of the body, position 2.
		assertEquals("Hi\n\nBob", body.getText().toString());
		assertEquals(2, body.getSelectionStart());
		assertEquals("555", text(f, R.id.contact_numbers));
		// sms_body alone fills the body.
		assertEquals("only", text(open(new Intent().putExtra("sms_body", "only")), R.id.message_text));
		f = open(new Intent().putExtra("thread_id", 7L));
		// A thread id, given as an extra or in a thread URI, hands over to the message list and
		// closes the form.
		assertTrue(f.isFinishing());
		assertEquals(SmsMessagesList.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
		f = open(new Intent(Intent.ACTION_VIEW, Uri.parse("content://mms-sms/threads/7")));
		assertTrue(f.isFinishing());
	}

	@Test
	public void counterEnablesSendAndToolsInsertText() {
		ComposerForm f = open(new Intent(app, ComposerForm.class));
		Button sendButton = (Button) f.findViewById(R.id.send_button);
		EditText body = (EditText) f.findViewById(R.id.message_text);
		assertFalse(sendButton.isEnabled());
		body.setText("Hi");
		assertTrue(sendButton.isEnabled());
		assertEquals("158 / 1", text(f, R.id.msgInfo));
		body.setText(new String(new char[161]).replace('\0', 'a'));
		// 161 plain characters need two parts. The second part holds 153 characters, so 161 − 153
		// = 8 are used and 145 remain.
		assertEquals("145 / 2", text(f, R.id.msgInfo));
		body.setText("");
		assertFalse(sendButton.isEnabled());
		body.setText("hi");
		f.findViewById(R.id.emotions_button).performClick();
		// Each picked emoticon or picture is appended after a space.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("hi :-*", body.getText().toString());
		shadowOf(f).clickMenuItem(android.view.Menu.FIRST + 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("hi :-* <3", body.getText().toString());
		shadowOf(f).clickMenuItem(android.view.Menu.FIRST + 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("hi :-* <3 (\\_/)\n('.')\n(\")(\")", body.getText().toString());
		// Format items 0 to 3 give lower case, upper case, sentence case (with a trailing space
		// after the last sentence) and a capital on each word.
		String[][] formats = { { "Hi bOb", "hi bob" }, { "Hi bob", "HI BOB" },
				{ "hello. how are you?", "Hello. How are you? " }, { "hi, bob", "Hi, Bob" } };
		for (int i = 0; i < 4; i++) {
			body.setText(formats[i][0]);
			f.findViewById(R.id.format_button).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			assertEquals(formats[i][1], body.getText().toString());
		}
	}
}
