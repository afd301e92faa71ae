package smsr.com.sc.ads;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import smsr.com.sc.NetworkUtils;

/**
 * Provides a wrapper to Admob library with added
 * ability to manage the keywords via a remote server
 */
public class AdmobWrapper {

    /**
     * Admob Publisher ID
     */
    public final static String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";


    /**
     * HTTP address for the keywords master
     */
    public final static String KEYWORD_URL = "http://cms.example/keywords/q/smsc";

    /**
     * Get keywords
     * @return -- Set of Strings representing keywords
     */
    public static Set<String> getKeywords(final Context context){
        final String keywords = AdsSettingsHolder.getKeywords(context);
        // An empty stored value means no keywords, and callers get null rather than an empty set.
        if (keywords.length() == 0) {
            return null;
        }
        final HashSet<String> keySet = new HashSet<String>();

        // Splits on spaces only, and the set drops duplicates: "phone  case phone" gives {"phone",
        // "case"}.
        final StringTokenizer st = new StringTokenizer(keywords, " ", false);

        while(st.hasMoreTokens()){
            final String keyword = st.nextToken().trim();
            // A token made only of other whitespace, such as a tab, trims to empty and is skipped.
            if (keyword.length() != 0) {
                keySet.add(keyword);
            }
        }

        // Input made only of blank tokens is treated like an empty string.
        if (keySet.size() == 0) {
            return null;
        }
        else {
            return keySet;
        }
    }


    /**
     * Try to fetch fresh keywords from a central server.
     * Updates are limited to once a day by checking the
     * time of the last update
     */
    public static void getNewKeywords(final Context context) {
        final long storedDate = AdsSettingsHolder.getKeywordsDate(context);
        final Context appContext = context.getApplicationContext();
        // if we already got them today, stop
        if (DateUtils.isToday(storedDate)) {
            return;
        }
        // time to update the keywords, check if connection allowed
        if (NetworkUtils.isNetworkOK(appContext)) {
            // The date changes only when the service gets a 200, so failed fetches are retried on
            // later calls the same day.
            Intent updateService = new Intent(appContext, AdUpdateService.class);
            appContext.startService(updateService);
        }
    }

}
