/*
 * Hosts three tabs, each running SmsList on a different "sms_uri": inbox, sent and undelivered, in
 * that order. SmsList turns these strings into tabPage 1, 2 and 3. The inbox tab opens first.
 */
package smsr.com.sc;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

public class SmsMessagesList extends TabActivity
{
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
         super.onCreate(savedInstanceState);
         
         setContentView(R.layout.sms_messages_list);
         
         Resources res = getResources(); // Resource object to get Drawables
         TabHost tabHost = getTabHost();  // The activity TabHost
         TabHost.TabSpec spec;  // Reusable TabSpec for each tab
         
         Intent intent = new Intent().setClass(this, SmsList.class);      
         // The "sms_uri" key and this exact string must match what SmsList compares against, or
         // the tab falls back to page 1.
         intent.putExtra("sms_uri", "content://sms/inbox"); //inbox
         spec = tabHost.newTabSpec("inbox").setIndicator(getString(R.string.inbox),res.getDrawable(R.drawable.tab_received_t)).setContent(intent);
         tabHost.addTab(spec);
         
         
         intent = new Intent().setClass(this, SmsList.class);
         intent.putExtra("sms_uri", "content://sms/sent"); //sent
         spec = tabHost.newTabSpec("sent").setIndicator(getString(R.string.sent),res.getDrawable(R.drawable.tab_sent_t)).setContent(intent);
         tabHost.addTab(spec);
         
         
         intent = new Intent().setClass(this, SmsList.class);
         intent.putExtra("sms_uri", "content://sms/undelivered"); //undelivered
         spec = tabHost.newTabSpec("undelivered").setIndicator(getString(R.string.undelivered),res.getDrawable(R.drawable.tab_failed_t)).setContent(intent);
         tabHost.addTab(spec);
         
         tabHost.setCurrentTab(0);
    }
}
