/*
 * Drives the home activity, SmsComposer, through its first start, when the database is prepared by
 * a background task behind a progress dialog. It then follows each of its routes to other screens.
 * Background AsyncTask work is collected in a list instead of run, so the test decides when it
 * runs, and then idles the main looper to deliver the result. assertOpens checks which component
 * was started next and then starts that screen from the same intent.
 */
package smsr.com.sc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import smsr.com.sc.ads.AdsSettingsHolder;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	@Before
	public void setUp() throws Exception {
		Device.install();
		Device.freshDatabase();
		// Clears the private static settings of AdsSettingsHolder, so a value cached by an earlier
		// test is not reused here.
		Field f = AdsSettingsHolder.class.getDeclaredField("settings");
		f.setAccessible(true);
		f.set(null, null);
	}

	@Test
	public void homeFromLauncher() {
		List<Runnable> background = new ArrayList<>();
		// The captured runnables wait in the list until run by hand, which keeps the progress
		// dialog up.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		SmsComposer home = Robolectric.buildActivity(SmsComposer.class, launcher).setup().get();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Runs the database task, and idling the looper then delivers its result, which closes the
		// dialog.
		background.get(0).run();
		ShadowLooper.idleMainLooper();
		assertTrue(SmsComposer.isDbValid);
		assertFalse(progress.isShowing());

		assertEquals("discount smartphone", home.adView.getText().toString());
		ViewGroup bar = home.findViewById(R.id.actionbar);
		((ViewGroup) bar.getChildAt(2)).getChildAt(0).performClick();
		assertOpens(home, AppSettings.class);
		// The options menu item Menu.FIRST opens the settings as well.
		shadowOf(home).clickMenuItem(Menu.FIRST);
		assertOpens(home, AppSettings.class);
		// Buttons and screens are matched by index.
		int[] buttons = {R.id.messages_button, R.id.templates_button, R.id.contacts_button, R.id.compose_button};
		Class<?>[] screens = {SmsMessagesList.class, TemplatesTabHost.class, PhoneContacts.class, ComposerForm.class};
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			assertOpens(home, screens[i]);
		}

		// A thread_id or msg_uri extra makes the home screen go straight on to the message list.
		Intent[] starts = {new Intent().putExtra("thread_id", 3L),
				new Intent().putExtra("msg_uri", Uri.parse("content://sms/1"))};
		for (Intent start : starts) {
			assertOpens(Robolectric.buildActivity(SmsComposer.class, start).setup().get(), SmsMessagesList.class);
		}
	}

	@Test
	public void databaseThatCannotBeWrittenIsReported() {
		File db = new File("/data/data/smsr.com.sc/databases/composer.db");
		// A directory at the database path means the file cannot be created. mkdirs returns true
		// only because setUp deleted the old file.
		assertTrue(db.mkdirs());
		List<Runnable> background = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		SmsComposer home = Robolectric.buildActivity(SmsComposer.class).setup().get();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		background.get(0).run();
		ShadowLooper.idleMainLooper();
		assertFalse(progress.isShowing());
		assertFalse(SmsComposer.isDbValid);
		// The failure shows as a toast after the dialog closes, and isDbValid stays false.
		assertEquals(home.getString(R.string.database_create_error), ShadowToast.getTextOfLatestToast());
	}

	/** The activity started the screen, and the screen opens from that intent. */
	private static void assertOpens(Activity from, Class<?> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// Building the target from the intent checks that the screen starts from the data the
		// intent carries.
		Robolectric.buildActivity(screen.asSubclass(Activity.class), next).setup();
		ShadowLooper.idleMainLooper();
	}
}
