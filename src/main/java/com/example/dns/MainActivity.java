/*
 * Hosts the two test screens as tabs, a query test and a cost test, each started from its own
 * Intent, and shows the query tab first; the options menu is inflated from R.menu.dns_main.
 */
package com.example.dns;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.widget.TabHost;

import com.brileno.sns.app.R;

public class MainActivity extends TabActivity {
	private TabHost tabHost;
	private final String TAG_QUERY_TEST = "QUERYTEST";
	private final String TAG_COST_TEST = "COSTTEST";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, because the platform rejects a
        // feature request once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.action_blacklist_complaint);
        
        tabHost = this.getTabHost();
        
        // The tags tell the tabs apart; the indicator labels come from string resources.
        tabHost.addTab(tabHost.newTabSpec(TAG_QUERY_TEST).setIndicator(getString(2131034116))
        		.setContent(new Intent(this, QueryTestActivity.class)));
        tabHost.addTab(tabHost.newTabSpec(TAG_COST_TEST).setIndicator(getString(2131034117))
        		.setContent(new Intent(this, CostTestActivity.class)));
        
        // Index 0 is the query test, because it was added first.
        tabHost.setCurrentTab(0);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dns_main, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}
}
