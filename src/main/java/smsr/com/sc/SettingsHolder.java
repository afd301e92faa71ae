/*
 * Caches one SharedPreferences object in a static field, built from the application context on the
 * first call and reused after that. getNewSmsNotify reads the "message_notification" flag through
 * that cache and returns true when the context is null or any exception occurs.
 */
package smsr.com.sc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsHolder {
	
	private static SharedPreferences settings = null;
	
	public static SharedPreferences getSettings(Context context) {
		// The check is unsynchronized, so two first calls on different threads may each fetch the
		// default preferences.
		if (settings == null) {
			settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		return settings;
	}
	
	public static boolean getNewSmsNotify(Context context) {
		boolean newSmsNotify = true;
		try {
			if (context == null) {
				newSmsNotify = true;
			}
			else {
				SharedPreferences nsettings = SettingsHolder.getSettings(context);
				newSmsNotify = nsettings.getBoolean("message_notification", true);
			}
		}catch (Exception e) {
			
		}
		return newSmsNotify;
	}
	
}
