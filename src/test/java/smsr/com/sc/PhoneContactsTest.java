/*
 * Tests choosing contacts: recipient completion in ComposerForm, the PhoneContacts picker opened
 * for a result from the home screen and from the composer, its selection, menus and action bar,
 * filtering, and MessageDetails looking up a contact by number. setUp clears the cached phone list
 * and people cache and adds two contacts, the second with a 60×40 photo. Lists and filters update
 * after the main looper runs, so until() polls the main looper for them. Picker results go back to
 * the caller through receiveResult, and the check is on the screen that follows.
 */
package smsr.com.sc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PhoneContactsTest {

	@Before
	public void setUp() throws Exception {
		Device.install();
		// Clearing the static list makes the picker load the two contacts afresh.
		PhoneContacts.phoneList = null;
		java.lang.reflect.Field f = SmsListAdapter.class.getDeclaredField("mPeopleCache");
		f.setAccessible(true);
		((Map<?, ?>) f.get(null)).clear();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Device.contacts.addContact("Ann Lee", "5551234", null);
		Device.contacts.addContact("Bob Roe", "5559876", png.toByteArray());
	}

	/**
	 * Polls up to 300 times, 10 ms apart (about 3 s), and fails the test if the condition never
	 * holds.
	 */
	static void until(BooleanSupplier ok) throws Exception {
		for (int i = 0; i < 300; i++) {
			ShadowLooper.idleMainLooper();
			if (ok.getAsBoolean()) return;
			Thread.sleep(10);
		}
		fail();
	}

	static PhoneContacts picker(Activity from) {
		Intent pick = shadowOf(from).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(PhoneContacts.class, pick).setup().get();
	}

	static void tap(ListView l, int row) {
		// Passes the row's view, its position and its adapter id, so click handlers that key on
		// the id see the real one.
		l.performItemClick(l.getChildAt(row), row, l.getItemIdAtPosition(row));
	}

	// Long press on Bob's row, then a context menu item.
	static Intent menu(PhoneContacts p, int item) {
		ListView l = p.getListView();
		// Row 1 is the second contact; its Edit and New items are indexes 0 and 1.
		l.showContextMenuForChild(l.getChildAt(1));
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, 0);
		return shadowOf(p).getNextStartedActivity();
	}

	static boolean checked(ListView l, int row) {
		ShadowLooper.idleMainLooper();
		// Idles first so the checkbox reflects the latest selection change.
		return ((CheckBox) l.getChildAt(row).findViewById(R.id.selected_ch)).isChecked();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// Robolectric keeps the window visibility GONE, so the drop-down is opened by hand.
	static void complete(MultiAutoCompleteTextView to, String typed) throws Exception {
		to.append(typed);
		// Waits until filtering leaves exactly one suggestion, then commits it.
		until(() -> to.getAdapter().getCount() == 1);
		to.showDropDown();
		to.onCommitCompletion(new CompletionInfo(0, 0, null));
	}

	@Test
	public void recipientsCompleteFromContacts() throws Exception {
		ComposerForm c = Robolectric.buildActivity(ComposerForm.class).setup().get();
		MultiAutoCompleteTextView to = c.findViewById(R.id.contact_numbers);
		complete(to, "bo");
		// "bo" matches the second contact by name, and its number is inserted followed by ", ".
		assertEquals("5559876, ", to.getText().toString());
		// A number prefix matches the first contact and is appended after the earlier entry.
		complete(to, "555123");
		assertEquals("5559876, 5551234, ", to.getText().toString());
	}

	@Test
	public void pickFromHomeOpensComposerWithNumbers() throws Exception {
		SmsComposer home = Robolectric.buildActivity(SmsComposer.class).setup().get();
		home.findViewById(R.id.contacts_button).performClick();
		PhoneContacts p = picker(home);
		ListView l = p.getListView();
		tap(l, 0);
		// A second tap on row 0 clears it again.
		tap(l, 0);
		tap(l, 1);
		assertFalse(checked(l, 0));
		assertTrue(checked(l, 1));
		// Menu.FIRST selects all, which shows up only after polling; Menu.FIRST + 1 clears all.
		shadowOf(p).clickMenuItem(Menu.FIRST);
		until(() -> checked(l, 0));
		shadowOf(p).clickMenuItem(Menu.FIRST + 1);
		assertFalse(checked(l, 0) || checked(l, 1));
		tap(l, 1);
		// Rows were tapped in the order 1 then 0, yet the composer lists the numbers in list
		// order.
		tap(l, 0);
		p.findViewById(R.id.okButton).performClick();
		assertTrue(p.isFinishing());
		shadowOf(home).receiveResult(p.getIntent(), shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		Intent i = shadowOf(home).getNextStartedActivity();
		ComposerForm c = Robolectric.buildActivity(ComposerForm.class, i).setup().get();
		assertEquals("5551234, 5559876", text(c, R.id.contact_numbers));
	}

	@Test
	public void pickerCancelEditNewAndActionBar() throws Exception {
		ComposerForm c = Robolectric.buildActivity(ComposerForm.class,
				new Intent().putExtra("address", "777")).setup().get();
		c.findViewById(R.id.contact_button).performClick();
		PhoneContacts p = picker(c);
		ListView l = p.getListView();
		Intent edit = menu(p, 0);
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		// The edit uri is the second contact's lookup uri.
		assertEquals("content://com.android.contacts/contacts/lookup/0r2/2", edit.getDataString());
		assertEquals(Intent.ACTION_INSERT, menu(p, 1).getAction());
		ViewGroup bar = p.findViewById(R.id.actionbar);
		bar.getChildAt(0).performClick();
		Intent home = shadowOf(p).getNextStartedActivity();
		assertEquals(SmsComposer.class.getName(), home.getComponent().getClassName());
		// Home is started with FLAG_ACTIVITY_CLEAR_TOP as its only flag.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
		((ViewGroup) bar.getChildAt(2)).getChildAt(0).performClick();
		Intent add = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals("content://com.android.contacts/contacts", add.getDataString());
		((ViewGroup) bar.getChildAt(2)).getChildAt(1).performClick();
		assertTrue(shadowOf(p.getSystemService(InputMethodManager.class)).isSoftInputVisible());
		tap(l, 0);
		p.findViewById(R.id.cancelButton).performClick();
		assertTrue(p.isFinishing());
		shadowOf(c).receiveResult(p.getIntent(), shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		// Cancel leaves the composer's "777" in place.
		assertEquals("777", text(c, R.id.contact_numbers));
		c.findViewById(R.id.contact_button).performClick();
		p = picker(c);
		tap(p.getListView(), 1);
		p.findViewById(R.id.okButton).performClick();
		shadowOf(c).receiveResult(p.getIntent(), shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		// OK replaces "777" with the picked number instead of appending it.
		assertEquals("5559876", text(c, R.id.contact_numbers));
	}

	@Test
	public void selectionKeptByRowIdThroughFilter() throws Exception {
		SmsComposer home = Robolectric.buildActivity(SmsComposer.class).setup().get();
		home.findViewById(R.id.contacts_button).performClick();
		PhoneContacts p = picker(home);
		ListView l = p.getListView();
		tap(l, 1);
		// Filtering leaves the second contact at position 0, and it stays checked because
		// selection follows the row id.
		l.setFilterText("bo");
		until(() -> l.getCount() == 1);
		assertEquals("Bob Roe", ((TextView) l.getChildAt(0).findViewById(android.R.id.text1)).getText());
		assertTrue(checked(l, 0));
		l.setFilterText("555123");
		// The first contact (id 1) now sits at position 0 and is unchecked, though position 0 was
		// checked a moment before.
		until(() -> l.getItemIdAtPosition(0) == 1);
		assertFalse(checked(l, 0));
	}

	static int photoHeight(Activity d) {
		return ((BitmapDrawable) ((ImageView) d.findViewById(R.id.contact_image)).getDrawable()).getBitmap().getHeight();
	}

	@Test
	public void detailsShowContactFoundByNumber() throws Exception {
		// A number written with a dash still finds the contact.
		Intent i = new Intent().putExtra("address", "555-9876").putExtra("tabpage", 1);
		MessageDetails d = Robolectric.buildActivity(MessageDetails.class, i).setup().get();
		assertEquals("Bob Roe", text(d, android.R.id.text1));
		assertEquals("555-9876", text(d, android.R.id.text2));
		// The 60×40 photo is shown 36 px high.
		assertEquals(36, photoHeight(d));
		i.putExtra("address", "5550000");
		d = Robolectric.buildActivity(MessageDetails.class, i).setup().get();
		// An unknown number shows formatted on the name line, with an empty number line and the 48
		// px default icon.
		assertEquals("555-0000", text(d, android.R.id.text1));
		assertEquals("", text(d, android.R.id.text2));
		assertEquals(48, photoHeight(d));
		// A null number gives person id 0.
		assertEquals(0, ContactWrapper.getPersonIdFromPhoneNumber(d, null));
	}
}
