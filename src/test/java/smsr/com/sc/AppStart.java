package smsr.com.sc;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric, its host: puts the phone's providers in place, launches the
 * launcher activity as the launcher does and prints what the home screen shows. Left out of the
 * plain test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Device.install();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("smsr.com.sc");
		Activity home = Robolectric.buildActivity(SmsComposer.class, launch).setup().get();
		for (int i = 0; i < 100 && !SmsComposer.isDbValid; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		System.out.println("== " + home.getTitle() + " (" + launch.getComponent().getClassName() + ")");
		print(home.getWindow().getDecorView());
		System.out.println("== templates database ready: " + SmsComposer.isDbValid);
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("[" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
