/*
 * Robolectric tests that drive the app's template, signature, draft and snippet-editor screens
 * through their real callbacks and check what they display and return. Each test starts from
 * setUp, which installs the Device fakes, resets the database, builds the home activity and waits
 * until SmsComposer.isDbValid is true. The static helpers imitate user input: a context-menu item
 * that carries a list position, a row click, and reading a row's text1. Robolectric does not pass
 * activity results between activities, so each test hands them back with receiveResult. The
 * asserted texts, ids and counts depend on the rows seeded in the fresh database.
 */
package smsr.com.sc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Jobs 9 to 12: templates, signatures, drafts and the snippet editor on the copied asset database. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {
	/**
	 * The last four are the context-menu item ids that ctx passes to onContextItemSelected, so
	 * they have to match the ids the list activities check.
	 */
	static final int OK = Activity.RESULT_OK, EDIT = Menu.FIRST + 2, FAVO = Menu.FIRST + 3, COPY = Menu.FIRST + 4, DELETE = Menu.FIRST + 5;
	SmsComposer home;

	@Before
	public void setUp() throws Exception {
		Device.install();
		Device.freshDatabase();
		home = Robolectric.buildActivity(SmsComposer.class).setup().get();
		// No test may read a list before the app reports its database ready, so setUp polls
		// isDbValid.
		await(() -> SmsComposer.isDbValid);
	}

	/**
	 * Polls up to 500 times, 10 ms apart (about 5 seconds), and idles the main looper each time so
	 * that work posted from other threads runs. It gives up without error at the limit, which
	 * leaves the next assertion to report the failure. The final idle runs callbacks posted after
	 * the condition became true.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static IntentForResult next(Activity a) {
		// Each call takes the next queued startActivityForResult request, so a second call moves
		// past the first request.
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/**
	 * Imitates a long press on a list row: the menu info carries only the position, with no target
	 * view and an id of 0.
	 */
	static MenuItem ctx(int id, int pos) {
		return new RoboMenuItem(id) {
			public ContextMenuInfo getMenuInfo() { return new AdapterContextMenuInfo(null, pos, 0); }
		};
	}

	static View row(ListActivity l, int pos) {
		// Builds a new view for the position from the adapter, so no layout pass is needed.
		return l.getListAdapter().getView(pos, null, l.getListView());
	}

	static String text(ListActivity l, int pos) {
		return ((TextView) row(l, pos).findViewById(android.R.id.text1)).getText().toString();
	}

	static int count(ListActivity l) {
		return l.getListAdapter().getCount();
	}

	static void click(ListActivity l, int pos) {
		// A click with no view and an id of 0, so the activity has only the position to go on.
		l.getListView().performItemClick(null, pos, 0);
	}

	@Test
	public void snippetsFromHomeOpenTheComposer() throws Exception {
		home.findViewById(R.id.templates_button).performClick();
		IntentForResult tabs = next(home);
		TemplatesTabHost host = start(TemplatesTabHost.class, tabs.intent);
		// Robolectric's tab host keeps the tab intents without starting them: start the first as it would
		TemplateList list = start(TemplateList.class, shadowOf(shadowOf(host.getTabHost()).getSpecByTag("templates")).getContentAsIntent());
		// With the tab host as parent, the list's result reaches the host's result intent, which
		// is handed to home below.
		shadowOf(list).setParent(host);
		// favourites first, a name shown before the text
		assertEquals(Arrays.asList("Call me when you get this.", "I am running late, see you soon.", "Meeting"),
				Arrays.asList(text(list, 0), text(list, 1), text(list, 2)));
		// These two toggles move the "Meeting" row to the top, which the next three assertions
		// check: the top row shows the favourite image and row 2 does not.
		list.onContextItemSelected(ctx(FAVO, 0));
		list.onContextItemSelected(ctx(FAVO, 2));
		assertEquals("Meeting", text(list, 0));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.read_image).getVisibility());
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.read_image).getVisibility());
		// Copy shows the snippet's body, not the name shown in the row, in a toast.
		list.onContextItemSelected(ctx(COPY, 0));
		assertEquals("I am in a meeting, I will call you back.", ShadowToast.getTextOfLatestToast());
		click(list, 0);
		assertTrue(list.isFinishing());
		// Home gets the host's result as the answer to the templates request and then starts
		// ComposerForm with the body extra.
		shadowOf(home).receiveResult(tabs.intent, OK, shadowOf(host).getResultIntent());
		Intent composer = shadowOf(home).getNextStartedActivity();
		assertEquals(ComposerForm.class.getName(), composer.getComponent().getClassName());
		assertEquals("I am in a meeting, I will call you back.", composer.getStringExtra("body"));
	}

	@Test
	public void signatureIsAppendedAfterABlankLine() throws Exception {
		ComposerForm form = start(ComposerForm.class, new Intent().putExtra("body", "Hi"));
		// Menu.FIRST + 2 on the form opens the signature list for a result.
		shadowOf(form).clickMenuItem(Menu.FIRST + 2);
		IntentForResult sig = next(form);
		ClosingList list = start(ClosingList.class, sig.intent);
		assertEquals("Sent from my phone", text(list, 0));
		list.onContextItemSelected(ctx(FAVO, 1));
		list.onContextItemSelected(ctx(EDIT, 0));
		IntentForResult edit = next(list);
		// The edit request intent itself is returned as the result, so any extras it carried come
		// back with the new body "Bob".
		shadowOf(list).receiveResult(edit.intent, OK, edit.intent.putExtra("body", "Bob"));
		assertEquals(Arrays.asList("Bob", "Sent from my phone"), Arrays.asList(text(list, 0), text(list, 1)));
		click(list, 0);
		shadowOf(form).receiveResult(sig.intent, OK, shadowOf(list).getResultIntent());
		EditText body = form.findViewById(R.id.message_text);
		// "Hi" plus a blank line plus the signature. The selection start of 2 equals the length of
		// "Hi", so the cursor stays at the end of the original body.
		assertEquals("Hi\n\nBob", body.getText().toString());
		assertEquals(2, body.getSelectionStart());
	}

	@Test
	public void draftsReturnBodyAndRecipient() throws Exception {
		// A template_type of 2 lists drafts instead of snippets.
		TemplateList list = start(TemplateList.class, new Intent().putExtra("template_type", 2));
		assertEquals(Arrays.asList("Party", "5551234"), Arrays.asList(text(list, 0), text(list, 1)));
		list.onContextItemSelected(ctx(EDIT, 0));
		// Edit on a draft starts an activity without asking for a result and passes the draft's
		// address and body.
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals("5559876 Party on Saturday?", edit.getStringExtra("address") + " " + edit.getStringExtra("body"));
		// a favourite draft comes first and is kept
		list.onContextItemSelected(ctx(FAVO, 1));
		assertEquals(Arrays.asList("5551234", "Party"), Arrays.asList(text(list, 0), text(list, 1)));
		click(list, 0);
		Intent r = shadowOf(list).getResultIntent();
		assertEquals("5551234 Draft to be finished", r.getStringExtra("address") + " " + r.getStringExtra("body"));
		list.onContextItemSelected(ctx(DELETE, 0));
		// The delete finishes asynchronously, so the test waits for the adapter count to drop from
		// 2 to 1.
		await(() -> count(list) == 1);
		assertEquals("Party", text(list, 0));
		// The snippet cursor of type 1 still has its 3 rows, so deleting drafts leaves the
		// templates untouched.
		assertEquals(3, list.dbh.getSnipetCursor(1).getCount());
		// Menu.FIRST + 1 asks to delete all, which takes effect only after the dialog's positive
		// button.
		shadowOf(list).clickMenuItem(Menu.FIRST + 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> count(list) == 0);
		assertEquals(0, count(list));
		assertEquals(3, list.dbh.getSnipetCursor(1).getCount());
	}

	@Test
	public void snippetEditorReturnsTheEditedText() throws Exception {
		TemplateList list = start(TemplateList.class, new Intent());
		list.onContextItemSelected(ctx(EDIT, 2));
		IntentForResult req = next(list);
		// Registered before SnippetEdit is built, so an activity resolves for the speech intent
		// that the voice button sends.
		shadowOf(list.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), new ResolveInfo());
		SnippetEdit edit = start(SnippetEdit.class, req.intent);
		EditText t = edit.findViewById(R.id.snippet_text);
		TextView info = edit.findViewById(R.id.msgInfo);
		assertEquals("I am in a meeting, I will call you back.", t.getText().toString());
		// The body is 40 characters long: 160 - 40 = 120 characters left in 1 message.
		assertEquals("120 / 1", info.getText().toString());
		edit.findViewById(R.id.format_button).performClick();
		// Format item 1 upper-cases the text, and emotion item 6 appends " :-)".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		edit.findViewById(R.id.emotions_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
		assertEquals("I AM IN A MEETING, I WILL CALL YOU BACK. :-)", t.getText().toString());
		edit.findViewById(R.id.voice_button).performClick();
		shadowOf(edit).receiveResult(next(edit).intent, OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("See you", "Sea you"))));
		assertEquals("153 / 1", info.getText().toString());
		edit.findViewById(R.id.okButton).performClick();
		Intent r = shadowOf(edit).getResultIntent();
		// Row 2 is the snippet with id 3, and the editor returns that id with its result.
		assertEquals(3, r.getLongExtra("snippet_id", 0));
		shadowOf(list).receiveResult(req.intent, OK, r);
		// Column 2 of the cursor holds the snippet text.
		assertEquals("See you", ((Cursor) list.getListAdapter().getItem(2)).getString(2));
	}

	@Test
	public void emptyBodiesAndIdsBelowOneAreKept() throws Exception {
		TemplateList list = start(TemplateList.class, new Intent());
		shadowOf(list).clickMenuItem(Menu.FIRST);
		IntentForResult add = next(list);
		// The list ignores an empty body from the add screen, and the same holds for the edit
		// below, so the list keeps its 3 rows.
		shadowOf(list).receiveResult(add.intent, OK, new Intent().putExtra("body", ""));
		list.onContextItemSelected(ctx(EDIT, 0));
		IntentForResult edit = next(list);
		shadowOf(list).receiveResult(edit.intent, OK, edit.intent.putExtra("body", ""));
		assertEquals(3, count(list));
		assertEquals("Call me when you get this.", text(list, 0));
		// Adds a favourite row with _id 0 directly in SQL. The requery below makes the list show
		// it at the top, for 4 rows in all.
		SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/data/smsr.com.sc/databases/composer.db", null, 0);
		db.execSQL("insert into snipet(_id,line_text,favorite) values(0,'zero',1)");
		db.close();
		list.cursor.requery();
		// Of these two deletes only one takes effect: the count falls from 4 back to 3, and the
		// id-0 row "zero" stays at the top.
		list.onContextItemSelected(ctx(DELETE, 0));
		list.onContextItemSelected(ctx(DELETE, 1));
		await(() -> count(list) == 3);
		assertEquals(Arrays.asList("zero", "I am running late, see you soon."), Arrays.asList(text(list, 0), text(list, 1)));
		// Delete all removes every row, including the id-0 row that the single delete kept.
		shadowOf(list).clickMenuItem(Menu.FIRST + 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> count(list) == 0);
		assertEquals(0, count(list));
	}
}
