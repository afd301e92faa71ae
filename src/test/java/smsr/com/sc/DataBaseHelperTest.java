/*
 * Tests DataBaseHelper's message catalogue on a newly created database, then the small helpers
 * SmsUris, NetworkUtils, PhoneHelper and PhoneEntry, all under Robolectric. Each catalogue
 * assertion reads rows through rows(), which opens the helper, reads one cursor and closes it
 * again. As a result, every check sees the database as the write calls before it left it. The
 * network checks set per-type NetworkInfo on the shadow ConnectivityManager and read the helpers'
 * verdicts.
 */
package smsr.com.sc;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 16 and 17: the message catalogue calls of DataBaseHelper and the other public calls. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {
	Context ctx;

	@Before
	public void setUp() {
		// Registers the SMS and contacts providers and the isms service before each test, so
		// SmsUris calls reach a provider.
		Device.install();
		ctx = RuntimeEnvironment.getApplication();
	}

	/** global_id:rejting:suma_rejting of each visible row, best first. */
	static String rows(DataBaseHelper db, int cat, int fav, String words) {
		// rows() opens and closes the helper on every call, so callers need not hold the database
		// open between write calls and reads.
		db.openDataBase();
		// A null words picks the two-argument overload. Any other value filters by text; for
		// example, "new" leaves only row 3.
		Cursor c = words == null ? db.getMessageCursor(cat, fav) : db.getMessageCursor(cat, fav, words);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(c.getLong(1)).append(':').append(c.getLong(5)).append(':').append(c.getLong(6)).append(' ');
		c.close();
		db.close();
		// trim() drops the trailing space; an empty cursor gives "".
		return sb.toString().trim();
	}

	@Test
	public void messageCatalogue() throws Exception {
		// Deleting the database file makes createDataBase build it again, so the expected rows
		// below are the starting ones.
		Device.freshDatabase();
		DataBaseHelper db = new DataBaseHelper(ctx);
		db.createDataBase();
		// Category 0 with favourite flag 0 lists all three rows, highest rating first.
		assertEquals("1:4:15 2:2:9 3:1:5", rows(db, 0, 0, null));
		assertEquals("1:4:15 3:1:5", rows(db, 1, 1, null));
		// Only row 2 is a favourite at the start.
		assertEquals("2:2:9", rows(db, 0, 1, null));
		assertEquals("3:1:5", rows(db, 0, 0, "new"));
		// Marking row 3 as a favourite adds it to the favourites list after row 2.
		assertTrue(db.putFavorite(3, 1));
		assertEquals("2:2:9 3:1:5", rows(db, 0, 1, null));
		// a second vote changes nothing
		assertTrue(db.putVote(3, 5));
		assertTrue(db.putVote(3, 5));
		// One vote of 5 moves row 3 from 1:5 to 2:10. Row 3 now sits ahead of row 2, which has the
		// same rating and a lower sum of 9.
		assertEquals("1:4:15 3:2:10 2:2:9", rows(db, 0, 0, null));
		// A known table starts at version 1. The version is stored from a string and read back as
		// an int, and an unknown name gives -1.
		assertEquals(1, db.getVersion("poruke"));
		assertTrue(db.putVerzija("7", "poruke"));
		assertEquals(7, db.getVersion("poruke"));
		assertEquals(-1, db.getVersion("none"));
		// The server update sets row 2's rating and sum directly, to 9 and 40.
		assertTrue(db.serverRejtingUpdate("2", "9", "40"));
		// Status "0" takes row 1 out of the category 1 list, and status "1" brings in row 4, which
		// was not shown before.
		assertTrue(db.serverStatusUpdate("1", "0"));
		assertTrue(db.serverStatusUpdate("4", "1"));
		assertTrue(db.serverNovaPoruka("10", "2", "Fresh"));
		// Category 2 now holds row 2, the re-shown row 4 and the new row 10; rows 4 and 10 start
		// at 0:0.
		assertEquals("2:9:40 4:0:0 10:0:0", rows(db, 2, 0, null));
		assertEquals("3:2:10", rows(db, 1, 0, null));
	}

	@Test
	public void smsNetworkAndPhoneCalls() {
		ContentResolver cr = ctx.getContentResolver();
		ContentValues v = new ContentValues();
		v.put("address", "555");
		// The rows get only an address, yet all three count as unread below.
		long a = ContentUris.parseId(cr.insert(Uri.parse(SmsUris.Inbox), v));
		long b = ContentUris.parseId(cr.insert(Uri.parse(SmsUris.Inbox), v));
		cr.insert(Uri.parse(SmsUris.Inbox), v);
		assertEquals(3, SmsUris.getUnreadCount(ctx));
		SmsUris.setMessageRead(ctx, a);
		SmsUris.deleteMessage(ctx, b);
		// Id 0 matches no row, so this delete removes nothing; one unread and two rows remain.
		SmsUris.deleteMessage(ctx, 0);
		assertEquals(1, SmsUris.getUnreadCount(ctx));
		Cursor c = cr.query(Uri.parse(SmsUris.Inbox), null, null, null, null);
		assertEquals(2, c.getCount());
		c.close();
		SmsUris.setAllReceivedMessagesRead(ctx);
		assertEquals(0, SmsUris.getUnreadCount(ctx));

		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Both network types disconnected means neither helper reports a connection.
		cm.setNetworkInfo(TYPE_MOBILE, net(State.DISCONNECTED, TYPE_MOBILE));
		cm.setNetworkInfo(TYPE_WIFI, net(State.DISCONNECTED, TYPE_WIFI));
		assertFalse(NetworkUtils.isNetworkOK(ctx) || NetworkUtils.isConnectedWifi(ctx));
		// A mobile network that is still CONNECTING already counts as OK, but it is not Wi-Fi.
		cm.setNetworkInfo(TYPE_MOBILE, net(State.CONNECTING, TYPE_MOBILE));
		assertTrue(NetworkUtils.isNetworkOK(ctx) && !NetworkUtils.isConnectedWifi(ctx));
		cm.setNetworkInfo(TYPE_WIFI, net(State.CONNECTED, TYPE_WIFI));
		assertTrue(NetworkUtils.isConnectedWifi(ctx));
		// a Wi-Fi-only tablet has no mobile network
		cm.setNetworkInfo(TYPE_MOBILE, null);
		assertTrue(NetworkUtils.isNetworkOK(ctx));

		// An empty or null number gives the hidden-number string, and seven digits are split 3-4
		// with a dash.
		assertEquals(ctx.getString(R.string.hidden_number), PhoneHelper.formatNumber("", ctx));
		assertEquals(ctx.getString(R.string.hidden_number), PhoneHelper.formatNumber(null, ctx));
		assertEquals("555-1234", PhoneHelper.formatNumber("5551234", ctx));

		PhoneEntry e = new PhoneEntry();
		// Each click flips selected, so two clicks bring it back to false.
		e.entryClicked();
		assertTrue(e.selected);
		e.entryClicked();
		assertFalse(e.selected);
	}

	static NetworkInfo net(State s, int type) {
		// The DetailedState is the one with the same name as the State, and the network is marked
		// available.
		return ShadowNetworkInfo.newInstance(DetailedState.valueOf(s.name()), type, 0, true, s);
	}
}
