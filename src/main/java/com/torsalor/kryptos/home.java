/*
 * Hosts five tabs (Contacts, History, My Profile, Invite, Status), each with its own indicator
 * view inflated from one layout, and opens on My Profile. A badge TextView is positioned over the
 * second tab, and addToBadge either raises its count or hides it. Between onStart and onStop the
 * activity is registered as KryptosService's delegate. Key presses are handed to whichever tab
 * activity is current.
 */
package com.torsalor.kryptos;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

public class home extends TabActivity {
	private TextView badge;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        
        // Lets the window extend past the screen's decoration bounds.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Ratio of the screen's dpi to the 160 dpi baseline, e.g. 240 dpi gives 1.5.
        float density = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;  
        
        int tabSize = getWindowManager().getDefaultDisplay().getWidth() / 5;
        
        badge = (TextView) findViewById(R.id.badge);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) badge.getLayoutParams();
        // Each tab is a fifth of the width, so 2 * tabSize is the right edge of the second tab,
        // pulled left by 27 dp. Example: 480 px width and density 1.5 give 192 - 40.5, truncated
        // to 151.
        params.leftMargin = (int) (2 * tabSize - 27 * density);
        badge.setLayoutParams(params);
        
	    badge.setVisibility(View.INVISIBLE);
	    
	    TabHost tabHost = getTabHost();

    	tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider); 
		
		ImageView tabIcon;
		TextView tabTitle;
		
		/* Tab 1 */
        View contactsTab = getLayoutInflater().inflate(R.layout.tabs_bg, null);
        tabIcon = (ImageView) contactsTab.findViewById(R.id.tabIcon);
        tabIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_contacts_selector));
        tabTitle = (TextView) contactsTab.findViewById(R.id.tabText);
        tabTitle.setText("Contacts");
        
        /* Tab 2 */
        View historyTab = getLayoutInflater().inflate(R.layout.tabs_bg, null);
        tabIcon = (ImageView) historyTab.findViewById(R.id.tabIcon);
        tabIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_history_selector));
        tabTitle = (TextView) historyTab.findViewById(R.id.tabText);
        tabTitle.setText("History");
        
        /* Tab 3 */
        View profileTab = getLayoutInflater().inflate(R.layout.tabs_bg, null);
        tabIcon = (ImageView) profileTab.findViewById(R.id.tabIcon);
        tabIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_profile_selector));
        tabTitle = (TextView) profileTab.findViewById(R.id.tabText);
        tabTitle.setText("My Profile");
        
        /* Tab 4 */
        View inviteTab = getLayoutInflater().inflate(R.layout.tabs_bg, null);
        tabIcon = (ImageView) inviteTab.findViewById(R.id.tabIcon);
        tabIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_invite_selector));
        tabTitle = (TextView) inviteTab.findViewById(R.id.tabText);
        tabTitle.setText("Invite");
        
        /* Tab 5 */
        View statusTab = getLayoutInflater().inflate(R.layout.tabs_bg, null);
        tabIcon = (ImageView) statusTab.findViewById(R.id.tabIcon);
        tabIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_call_selector));
        tabTitle = (TextView) statusTab.findViewById(R.id.tabText);
        tabTitle.setText("Status");
       
        tabHost.addTab(tabHost.newTabSpec("Contacts").setIndicator(contactsTab).setContent(new Intent(this, contacts.class)));
        tabHost.addTab(tabHost.newTabSpec("History").setIndicator(historyTab).setContent(new Intent(this, history.class)));
        tabHost.addTab(tabHost.newTabSpec("My Profile").setIndicator(profileTab).setContent(new Intent(this, profile.class)));
        tabHost.addTab(tabHost.newTabSpec("Invite").setIndicator(inviteTab).setContent(new Intent(this, invite.class)));
        tabHost.addTab(tabHost.newTabSpec("Status").setIndicator(statusTab).setContent(new Intent(this, status.class)));
        
        tabHost.setCurrentTabByTag("My Profile");
    }
    
    /**
     * A positive num is added to the number already shown and the badge appears; zero or less only
     * hides it, leaving the text, so the next increment continues from the old count. The badge
     * text must parse as an integer.
     */
    public void addToBadge(int num) {
    	if (num > 0) {
	    	int count = Integer.parseInt(badge.getText().toString()) + num; 
	    	
	    	badge.setText(String.valueOf(count));
	    	badge.setVisibility(View.VISIBLE);
    	} else {
    		badge.setVisibility(View.INVISIBLE);
    	}
	}
	
	protected void onStart() {
        super.onStart();

	    // The service gets this activity only while it is started; onStop clears it.
	    KryptosService.setDelegate(home.this);
	}
	
	protected void onStop() {
		KryptosService.setDelegate(null);

		super.onStop();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {        
        // Sends every key event to the current tab's activity, whose result decides whether the
        // key is consumed.
        return getLocalActivityManager().getCurrentActivity().onKeyDown(keyCode, event);
	}
}
