package smsr.com.sc;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class DBValidator
{
	/**
	 * True when the templates database is ready: the home screen has copied it, or (for a
	 * screen opened without the home screen) the copied file is already there. Otherwise the
	 * user is told to try again and false is returned.
	 */
	public static boolean isDBValid(Context context)
	{
		if (SmsComposer.isDbValid || new DataBaseHelper(context).checkDataBase())
			return true;
		
		Toast toast = Toast.makeText(context, context.getString(R.string.config_error), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
		return false;
	}
}
