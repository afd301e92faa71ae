package smsr.com.sc;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * Tab container with snippet templates first and signatures second.
 */
public class TemplatesTabHost extends TabActivity{
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_messages_list);
        
        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = getTabHost();     // The activity TabHost
        TabHost.TabSpec spec;  // Reusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, TemplateList.class);
        // Type 1 makes TemplateList show snippets. Any other value would show drafts.
        intent.putExtra("template_type", 1 );
        
        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("templates").setIndicator(getString(R.string.menu_templates), res.getDrawable(R.drawable.tab_snipet_t)).setContent(intent);
        // Tab order sets the index used by setCurrentTab, so snippets are index 0.
        tabHost.addTab(spec);

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, ClosingList.class);
        
        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("closing").setIndicator(getString(R.string.signatures), res.getDrawable(R.drawable.tab_sent_t)).setContent(intent);
        // The signatures tab launches ClosingList without extras.
        tabHost.addTab(spec);

        //Set setCurrentTab
        tabHost.setCurrentTab(0);
    }
}
