/*
 * Checks the daily ad keyword fetch under Robolectric. The home screen starts AdUpdateService,
 * which pulls keywords from a local KeywordServer into AdsSettingsHolder, and AdmobWrapper splits
 * them for the banner. Each test starts with the same device providers, an emptied settings cache
 * and a connected network. A server, when one is started, is stopped after the test. The clock is
 * aligned so that a date stored one day back reads as not today and is due for a new fetch.
 */
package smsr.com.sc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.SystemClock;
import android.text.format.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import server.KeywordServer;
import smsr.com.sc.ads.AdUpdateService;
import smsr.com.sc.ads.AdmobWrapper;
import smsr.com.sc.ads.AdsSettingsHolder;

@RunWith(RobolectricTestRunner.class)
public class AdKeywordsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private KeywordServer server;

	@Before
	public void setUp() throws Exception {
		Device.install();
		// The settings object is held in a static field, so it is set back to null to keep one
		// test's stored keywords from reaching the next.
		Field f = AdsSettingsHolder.class.getDeclaredField("settings");
		f.setAccessible(true);
		f.set(null, null);
		network(true);
		// The framework's clock (DateUtils) starts at 1970 under Robolectric; the app's reads the wall clock.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	@After
	public void tearDown() {
		if (server != null) server.stop();
	}

	private void serve(String keywords) throws Exception {
		server = new KeywordServer(keywords);
		server.start();
	}

	/**
	 * Marks both mobile and Wi-Fi as connected or disconnected, so either network counts for the
	 * fetch check.
	 */
	private void network(boolean up) {
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
			shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
					up ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, type, 0, true, up));
		}
	}

	private boolean fetchedToday() {
		return DateUtils.isToday(AdsSettingsHolder.getKeywordsDate(app));
	}

	/**
	 * Stores keywords dated a day back, so fetchedToday is false and AdmobWrapper treats them as
	 * due for a fetch.
	 */
	private void storedYesterday(String keywords) {
		AdsSettingsHolder.getSettings(app).edit().putString(AdsSettingsHolder.AD_KEYWORDS_KEY, keywords)
				.putLong(AdsSettingsHolder.AD_KEYWORDS_DATE, System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS).commit();
	}

	@Test
	public void homeScreenFetchesKeywordsForTheBanner() throws Exception {
		serve("  phone case \n");
		Robolectric.buildActivity(SmsComposer.class).setup();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(AdUpdateService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(AdUpdateService.class, start).create().startCommand(0, 1);
		// The service works off the test thread, so this waits up to 5 seconds (100 × 50 ms) for
		// both the fetch date and the templates database.
		for (int i = 0; i < 100 && !(fetchedToday() && SmsComposer.isDbValid); i++) Thread.sleep(50);
		assertTrue(fetchedToday());
		// The leading and trailing spaces and the newline the server sent are gone from the stored
		// value.
		assertEquals("phone case", AdsSettingsHolder.getKeywords(app));
		SmsComposer home = Robolectric.buildActivity(SmsComposer.class).setup().get();
		assertEquals("case phone", home.adView.getText().toString());
	}

	@Test
	public void keywordSplit() {
		AdsSettingsHolder.setKeywords(app, " phone  \t case phone ");
		// Tabs and runs of spaces both split words, and the repeated "phone" appears once.
		assertEquals(new HashSet<>(Arrays.asList("phone", "case")), AdmobWrapper.getKeywords(app));
		AdsSettingsHolder.setKeywords(app, "   ");
		assertNull(AdmobWrapper.getKeywords(app));
		// A blank value gives null whether it was stored today or a day back.
		storedYesterday("\t \t");
		assertNull(AdmobWrapper.getKeywords(app));
	}

	@Test
	public void fetchOnceADayWithANetwork() {
		AdsSettingsHolder.setKeywords(app, "old");
		AdmobWrapper.getNewKeywords(app);
		// Keywords dated today start nothing; a day-old date still needs a connected network
		// before AdUpdateService is started.
		assertNull(shadowOf(app).getNextStartedService());
		storedYesterday("old");
		network(false);
		AdmobWrapper.getNewKeywords(app);
		assertNull(shadowOf(app).getNextStartedService());
		network(true);
		AdmobWrapper.getNewKeywords(app);
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void non200OrNoServerKeepsOldKeywords() throws Exception {
		storedYesterday("old");
		long date = AdsSettingsHolder.getKeywordsDate(app);
		serve(null);
		AdUpdateService service = Robolectric.buildService(AdUpdateService.class).create().get();
		// The first run meets the server started with null, and the second finds none because it
		// was stopped at the end of the first; neither run changes the keywords or their date.
		for (int run = 0; run < 2; run++) {
			service.run();
			assertEquals("old", AdsSettingsHolder.getKeywords(app));
			assertEquals(date, AdsSettingsHolder.getKeywordsDate(app));
			server.stop();
		}
	}
}
