/*
 * Reads and sets the ringer mode, the notification vibrate setting and the ring volume through
 * AudioManager, with volume expressed as a 0 to 1 fraction of the ring stream's maximum, the scale
 * shared by getVolume and setMode.
 */
package smsr.com.sc.settings;

import android.content.Context;
import android.media.AudioManager;

public class AudioVibrateSettings {

	//returns one of AudioManager.VIBRATE_SETTING_* for notifications
	public int getVibrateSettings(final Context c)
	{
		final AudioManager audioManager = (AudioManager)
		c.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
	}
	
	static int getMode(final Context ctxt) {
		final AudioManager audio=(AudioManager)ctxt.getSystemService(Context.AUDIO_SERVICE);

		return(audio.getRingerMode());
		}

	static float getVolume(final Context ctxt) {
		final AudioManager audio=(AudioManager)ctxt.getSystemService(Context.AUDIO_SERVICE);
		final int max=audio.getStreamMaxVolume(AudioManager.STREAM_RING);
		final int found=audio.getStreamVolume(AudioManager.STREAM_RING);

		// The float cast avoids integer division; 3 of 7 steps gives about 0.43.
		return(found / (float)max);
		}

	static void setMode(final Context ctxt, final int mode, final float volume) {
		final AudioManager audio=(AudioManager)ctxt.getSystemService(Context.AUDIO_SERVICE);

		final int max=audio.getStreamMaxVolume(AudioManager.STREAM_RING);
		// Scales the fraction back to steps: 0.43 times 7 rounds to 3.
		final int vol=Math.round(max * volume);

		audio.setRingerMode(mode);

		// Only normal mode applies the volume; other modes change just the ringer mode.
		if (mode == AudioManager.RINGER_MODE_NORMAL) {
			audio.setStreamVolume(AudioManager.STREAM_RING,
														vol, 0);
		}
	}

}
