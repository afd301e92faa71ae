package smsr.com.sc;

import android.content.pm.ProviderInfo;
import android.os.Binder;
import android.os.IBinder;

import com.android.internal.telephony.ISms;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import device.ContactsProvider;
import device.SmsProvider;

/**
 * Puts the phone's parts in place as the device would have them: the SMS provider stand-in
 * (authority sms), the contacts provider stand-in (contacts and com.android.contacts) and the
 * phone's SMS service (isms), which SmsManager needs to split a text; what is sent is recorded by
 * Robolectric's ShadowSmsManager.
 */
public final class Device {
	public static SmsProvider sms;
	public static ContactsProvider contacts;

	/** The SMS service's binder; every other call answers with a default. */
	private static class Radio {
		public IBinder asBinder() {
			return new Binder();
		}
	}

	public static void install() {
		ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class, new Radio()));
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
