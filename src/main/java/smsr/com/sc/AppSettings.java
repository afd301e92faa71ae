package smsr.com.sc;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: the new-SMS notification check box (message_notification) that
 * SettingsHolder reads.
 */
public class AppSettings extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.main_preferences);
	}
}
