package smsr.com.sc.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Manages the Advertisement Library related preferences
 */
public class AdsSettingsHolder {

    /**
     * Default keywords -- no specific preferences
     */
    public static final String DEFAULT_KEYWORDS = "smartphone discount";
    /**
     * Key name to use to store keywords in the prefs
     */
    public static final String AD_KEYWORDS_KEY = "ad_keywords";

    /**
     * Key name to use to store the time of last keyword update
     */
    public static final String AD_KEYWORDS_DATE = "ad_keywords_date";

    /**
     * Cached default shared preferences of the application
     */
    private static SharedPreferences settings = null;

    /**
     * Get settings
     *
     * @param c - an instance of Context
     */
    public static SharedPreferences getSettings(final Context c) {
        // Built once from the application context and reused for every later call, whatever
        // context is passed.
        if (settings == null) {
            settings = PreferenceManager.getDefaultSharedPreferences(
                    c.getApplicationContext());
        }
        return settings;
    }

    /**
     * Get keywords
     *
     * @param context -- an instance of Context
     * @return string with keywords
     */
    public static String getKeywords(Context context) {
        String rv;

        try {
            // A null context or a failed read falls back to DEFAULT_KEYWORDS.
            if (null == context) {
                rv = DEFAULT_KEYWORDS;
            } else {
                SharedPreferences settings = getSettings(context);
                rv = settings.getString(AD_KEYWORDS_KEY, DEFAULT_KEYWORDS);
            }
        } catch (Exception e) {
            e.printStackTrace();
            rv = DEFAULT_KEYWORDS;
        }

        return rv;
    }

    /**
     * Save the keywords date
     *
     * @param context -- an instance of Context
     */
    public static void setKeywordsDate(Context context) {
        // A null context writes nothing.
        if (null != context) {
            try {
                SharedPreferences settings = getSettings(context);
                SharedPreferences.Editor editor = settings.edit();
                // Wall-clock millis; getNewKeywords checks it against today's date.
                editor.putLong(AD_KEYWORDS_DATE, System.currentTimeMillis());
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set keywords
     *
     * @param context -- an instance of Context
     * @param keywords - String containing keywords
     */
    public static void setKeywords(Context context, String keywords) {
        if (null != context) {
            try {
                SharedPreferences settings = getSettings(context);
                SharedPreferences.Editor editor = settings.edit();
                // Trimmed so whitespace around the response is not stored. Keywords and date go in
                // one commit, so they change together. A null value throws on trim, is caught, and
                // leaves both unchanged.
                editor.putString(AD_KEYWORDS_KEY, keywords.trim());
                editor.putLong(AD_KEYWORDS_DATE, System.currentTimeMillis());
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Retrieve the keywords date
     * @param context -- an instance of Context
     * @return -- the value of date when keywords were last updated
     */
    public static long getKeywordsDate(Context context){
	    long rv;

        try {
            // 0 means never updated; it is also returned for a null context or a failed read, so
            // an update is always due then.
            if (null == context) {
                rv = 0;
            } else {
                SharedPreferences settings = getSettings(context);
                rv = settings.getLong(AD_KEYWORDS_DATE, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            rv = 0;
        }

        return rv;
    }

}
