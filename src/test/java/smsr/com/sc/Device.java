package smsr.com.sc;

import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

import java.io.File;

import device.ContactsProvider;
import device.SmsProvider;

/**
 * Puts the phone's parts in place as the device would have them: the SMS provider stand-in
 * (authority sms) and the contacts provider stand-in (contacts and com.android.contacts).
 */
public final class Device {
	public static SmsProvider sms;
	public static ContactsProvider contacts;

	public static void install() {
		sms = Robolectric.setupContentProvider(SmsProvider.class, "sms");
		ProviderInfo info = new ProviderInfo();
		info.authority = "contacts;com.android.contacts";
		contacts = Robolectric.buildContentProvider(ContactsProvider.class).create(info).get();
	}

	/** Removes the copied template database, so the next start copies the asset again. */
	public static void freshDatabase() {
		new File("/data/data/smsr.com.sc/databases/composer.db").delete();
		SmsComposer.isDbValid = false;
	}
}
