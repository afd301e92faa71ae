package smsr.com.sc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	/**
	 * Checks Network connection status and returns
	 * boolean value true if Connected otherwise false
	 */
	public static Boolean isNetworkOK(Context ctx){
		Boolean ok = false;
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	// True when either mobile or Wi-Fi is connected or still connecting; a missing radio counts
    	// as not connected.
    	NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	if( (mobile == null || !mobile.isConnectedOrConnecting()) &&
	    	(wifi == null || !wifi.isConnectedOrConnecting()) ){
    		ok = false;
		}
    	else ok = true;

	    return ok;
	}
	
	/**
	 * Checks if Background Data is enabled
	 * @param context
	 * @return Returns true if Background Data is Enabled otherwise false
	 */
	public static boolean isBackgroundDataEnabled(Context context) {
	    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Reflects the user's background data setting, not whether any network is up.
	    return connMgr.getBackgroundDataSetting();
	}
	
	/**
	 * Checks if Wi-Fi Connection is available 
	 * @param context
	 * @return Returns true if Wi-Fi is connected or connecting
	 */
	public static boolean isConnectedWifi(Context context) {
	    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    // Also true while Wi-Fi is still connecting, before traffic can actually flow.
	    return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}
}
