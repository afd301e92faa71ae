package smsr.com.sc.ads;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.net.HttpURLConnection;

import smsr.com.rest.RequestMethod;
import smsr.com.rest.RestClient;

/**
 * Simple service to download keywords file from the remote server
 * and store it to the preferences storage.
 */
public class AdUpdateService extends Service implements Runnable {

    /**
     * Static, so the guard covers every instance of the service in the process.
     */
    private static Object sLock = new Object();
    private static volatile boolean sThreadRunning = false;

    /**
     * Binding is not supported
     * @return always null
     */
    public IBinder onBind(Intent intent){
        // we're not going to use this, just have to there
        // to satisfy requirements of the API
        return null;
    }

    @Override
    public void onStart(final Intent intent,  int startId) {
        super.onStart(intent, startId);

        // The check and set happen under one lock, so at most one download thread runs; starts
        // that arrive while it runs are ignored.
        synchronized (sLock) {
            if (!sThreadRunning) {
                sThreadRunning = true;
                new Thread(this).start();
            }
        }

    }


    @Override
    public void run() {
        try {
            final RestClient client = new RestClient(AdmobWrapper.KEYWORD_URL);
            client.Execute(RequestMethod.GET);
            final int resultCode = client.getResponseCode();

            // Only a 200 response replaces the stored keywords and date; any other outcome keeps
            // the old ones, so a later start retries.
            if (resultCode == HttpURLConnection.HTTP_OK) {
                final String result = client.getResponse();
                AdsSettingsHolder.setKeywords(this, result);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared after success, a non-200 code or any caught exception, so a later start can
        // fetch again.
        sThreadRunning = false;
        stopSelf();
    }
}
