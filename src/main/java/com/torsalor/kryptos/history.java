/*
 * Shows the call log grouped by day, above a status strip with two indicator images and a call
 * timer that broadcasts keep up to date. onCreate wires the views and builds both the timer
 * runnable and the receiver. onStart registers the receiver and asks KryptosService for a status,
 * and the "Status" broadcast that answers sets the indicators and may start the timer. onResume
 * and the All/Missed buttons rebuild the adapter from the database through getListAdapter,
 * according to the filter flag. The context menu reads that same adapter by position, so menu
 * positions line up with the header and call rows built there.
 */
package com.torsalor.kryptos;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class history extends Activity implements View.OnClickListener {
	private ListView list;
	
	/**
	 * When true only rows with Status 4 are listed (the Missed view); when false Status 0, 1 and 4
	 * are listed.
	 */
	private boolean filter;
	private Button btnClear;
	private Button btnAll;
	private Button btnMissed;
	
	/**
	 * Kept while a row menu is open so dismiss can close it when an incoming call switches tabs;
	 * set back to null once an item is chosen.
	 */
	private ContextMenu contextMenu;
	
	private SimpleDateFormat df;
	
	private TextView lblTimer;
	private ImageView ivIndicator1;
	private ImageView ivIndicator2;
	/**
	 * Wall-clock milliseconds the timer counts from, taken either from the moment CallStarted
	 * arrives or from the CallStartTime extra of a Status reply.
	 */
	private long callStartTime;
	private Handler handler;
	
	private BroadcastReceiver receiver;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        
        handler = new Handler();
        
        ivIndicator1 = (ImageView) findViewById(R.id.ivIndicator1);
        ivIndicator2 = (ImageView) findViewById(R.id.ivIndicator2);
        
        lblTimer = (TextView) findViewById(R.id.lblTimer);
        
        btnClear = (Button) findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);
        
        btnAll = (Button) findViewById(R.id.btnAll);
        btnAll.setOnClickListener(this);
        
        btnMissed = (Button) findViewById(R.id.btnMissed);
        btnMissed.setOnClickListener(this);
        
        // Gives only the time of day, e.g. "3:07 PM", because the day itself is shown by the
        // header rows.
        df = new SimpleDateFormat("h:mm a");
     
        list = (ListView) findViewById(R.id.list);
        registerForContextMenu(list);
        
        // Reposts itself every second only while lblTimer is visible, so hiding the label ends the
        // loop at its next tick. Example: 3725 s elapsed gives mins 62 and hours 1, then secs 5
        // and mins 2, shown as "01:02:05".
        updateTime = new Runnable() {
        	public void run() {
        		if (lblTimer.getVisibility() == View.VISIBLE) {
        			long nowTime = System.currentTimeMillis();
        			long secs = (nowTime - callStartTime) / 1000; 
        			// Subtracting the remainder before dividing yields the same whole-number
        			// quotient as plain integer division.
        			long mins = (secs - secs % 60) / 60; 
        			long hours = (mins - mins % 60) / 60; 
        			secs = secs % 60;
        			mins = mins % 60;
        			lblTimer.setText(String.format("%02d:%02d:%02d", hours, mins, secs));
    				handler.postDelayed(updateTime, 1000);
        		}
        	}
    	};
    	
    	// Dispatches on the "Type" extra. ivIndicator1 tracks registration (green or off), and
    	// ivIndicator2 tracks the call and its connection quality.
    	receiver = new BroadcastReceiver() {
        	public void onReceive(Context context, Intent intent) {
        		String type = intent.getStringExtra("Type");
        		if (type.equals("Registered")) {
        			ivIndicator1.setImageDrawable(getResources().getDrawable(R.drawable.green));
        			
        		} else if (type.equals("FailedRegistration")) {
        			ivIndicator1.setImageDrawable(getResources().getDrawable(R.drawable.off));
        			
        		} else if (type.equals("Disconnected")) {
        			ivIndicator1.setImageDrawable(getResources().getDrawable(R.drawable.off));
        			
        		} else if (type.equals("Killed")) {
        			ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.off));
        			
        		} else if (type.equals("CallEnded")) {
        			lblTimer.setVisibility(View.INVISIBLE);
        			ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.off));
        			
        		} else if (type.equals("CallStarted")) {
        			callStartTime = System.currentTimeMillis();
                	lblTimer.setText(null);
                	lblTimer.setVisibility(View.VISIBLE);
                	handler.post(updateTime);
        			ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.green));
                	
        		} else if (type.equals("ConnQuality")) {
        			// A missing LostPackets extra counts as 0, so 0 shows green, 1 to 4 yellow and
        			// 5 or more red.
        			int lostPackets = intent.getIntExtra("LostPackets", 0);
        			if (lostPackets == 0) {
        				ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.green));
        			} else if (lostPackets < 5) {
        				ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.yellow));
        			} else {
        				ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.red));
        			}
        			
        		} else if (type.equals("ProximityNear")) {
        			// Hides the tab host's window while the proximity sensor reports near;
        			// ProximityFar shows it again.
        			getParent().setVisible(false);
        			
       			} else if (type.equals("ProximityFar")) {
               		getParent().setVisible(true);
               		
        		} else if (type.equals("IncomingCall")) {
        			// Closes any open row menu before jumping to the Status tab, so it is not left
        			// over the new tab.
        			dismiss();
        			
        			TabHost tabHost = ((home) getParent()).getTabHost();
        			
        			String currentTab = tabHost.getCurrentTabTag();
        			if (!currentTab.equals("Status")) {
        				tabHost.setCurrentTabByTag("Status");
        			}
        			
       			} else if (type.equals("Calling")) {
       				TabHost tabHost = ((home) getParent()).getTabHost();
       			
       				String currentTab = tabHost.getCurrentTabTag();
       				if (!currentTab.equals("Status")) {
       					tabHost.setCurrentTabByTag("Status");
       				}
       			
      			} else if (type.equals("Status")) {
      				// Every Status reply stops the timer first and restarts it only when InCall is
      				// present, so two timer loops never run at once.
      				lblTimer.setVisibility(View.INVISIBLE);
      				handler.removeCallbacks(updateTime);
        			
      				boolean connected = intent.getBooleanExtra("Connected", false);
               		if (connected) {
               			String registered = intent.getStringExtra("Registered");
               			if (registered.equals("yes")) {
               				if (intent.hasExtra("InCall")) {
               					// Uses the service's start time rather than now, so elapsed time
               					// stays correct after this tab is reopened mid-call; it defaults
               					// to 0 if the extra is missing.
               					callStartTime = intent.getLongExtra("CallStartTime", 0);
               					lblTimer.setText(null);
               					lblTimer.setVisibility(View.VISIBLE);
               					handler.post(updateTime);
                           		ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.green));
                           		
               				} else {
               					TabHost tabHost = ((home) getParent()).getTabHost();
               				
               					if (intent.hasExtra("Calling")) {
               						String currentTab = tabHost.getCurrentTabTag();
                        			if (!currentTab.equals("Status")) {
                        				tabHost.setCurrentTabByTag("Status");
                        			}
               					} else if (intent.hasExtra("Incoming")) {
               						String currentTab = tabHost.getCurrentTabTag();
                        			if (!currentTab.equals("Status")) {
                        				tabHost.setCurrentTabByTag("Status");
                        			}
               					}
               					ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.off));
                           	}
               				ivIndicator1.setImageDrawable(getResources().getDrawable(R.drawable.green));
               			} else {
               				ivIndicator1.setImageDrawable(getResources().getDrawable(R.drawable.off));
                   	        ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.off));
               			}
               		} else {
               			ivIndicator1.setImageDrawable(getResources().getDrawable(R.drawable.off));
               			ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.off));
               		}
                }
        	}
    	};
	}
	
	protected void onResume() {
    	super.onResume();
    	
    	// Rebuilt on every resume so calls logged while another tab was showing appear.
    	list.setAdapter(getListAdapter());
    }
	
	protected void onStart() {
        super.onStart();

        ((home) getParent()).addToBadge(0);
        
        // Only senders holding KryptosService.NOTIFY_PERMISSION can deliver to this receiver; the
        // Status request just below makes the service report current state.
        registerReceiver(receiver, new IntentFilter("KRYPT_SERV_NOT"), KryptosService.NOTIFY_PERMISSION, null);
	    
	    Intent i = new Intent(getApplicationContext(), KryptosService.class);
        i.putExtra("Status", true);
        startService(i);
    }
	
	protected void onStop() {
		// Pairs with the registration in onStart, so no broadcast reaches stopped views.
		unregisterReceiver(receiver);
		// The Status reply in onStart restarts the timer during a call.
		handler.removeCallbacks(updateTime);

		super.onStop();
	}
	
    private void dismiss() {
		if (contextMenu != null) {
			contextMenu.close();
			contextMenu = null;
		}
	}
	
	/**
	 * Builds a flat list: the outer query yields each distinct day, newest first, and each day
	 * adds a header item followed by that day's calls, newest first. The inner query left-joins
	 * Phonebook so numbers with no contact come back with null names. A day with two calls
	 * therefore yields three rows.
	 */
	private ListAdapter getListAdapter() {
		DatabaseHelper helper = new DatabaseHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();

		ArrayList<historyListItem> rows = new ArrayList<historyListItem>();
		
		Cursor cur = null;
		if (!filter) {
			// strftime with 'unixepoch' reads Date as seconds since the epoch and formats the UTC
			// day as month/day/year.
			cur = db.query("CallHistory", new String[] { "DISTINCT strftime('%m/%d/%Y', Date, 'unixepoch')" }, "Status = 0 OR Status = 1 OR Status = 4", null, null, null, "Date DESC");
		} else {
			cur = db.query("CallHistory", new String[] { "DISTINCT strftime('%m/%d/%Y', Date, 'unixepoch')" }, "Status = 4", null, null, null, "Date DESC");
		}
		
		while (cur.moveToNext()) {
			// Type -1 marks a header; getView and onCreateContextMenu test type >= 0 to tell call
			// rows from headers.
			rows.add(new historyListItem(-1, 0, cur.getString(0), null));
			
			Cursor curSub = null;
			if (!filter) {
				curSub = db.rawQuery("SELECT c.No, p.Name, p.Surname, c.Date, c.Status FROM CallHistory c LEFT OUTER JOIN Phonebook p ON c.No = p.No WHERE (Status = 0 OR Status = 1 OR Status = 4) AND strftime('%m/%d/%Y', Date, 'unixepoch') = ? ORDER BY Date DESC", new String[] { cur.getString(0) });
			} else {
				curSub = db.rawQuery("SELECT c.No, p.Name, p.Surname, c.Date, c.Status FROM CallHistory c LEFT OUTER JOIN Phonebook p ON c.No = p.No WHERE Status = 4 AND strftime('%m/%d/%Y', Date, 'unixepoch') = ? ORDER BY Date DESC", new String[] { cur.getString(0) });
			}
			
			while (curSub.moveToNext()) {
				String name = curSub.getString(1);
				String surname = curSub.getString(2);
				
				// The title is "Name Surname" only when both fields are present; otherwise it is
				// null and the row shows the number instead.
				rows.add(new historyListItem(curSub.getInt(4), curSub.getInt(3), name != null && surname != null ? name + " " + surname : null, curSub.getString(0)));
			}
			curSub.close();
		}
		cur.close();
		
		// The database is closed here because the adapter holds only the items copied into rows.
		db.close();
		
		return new ArrayAdapter<historyListItem>(this, 0, rows) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View v;
				
				historyListItem item = getItem(position);
				
				if (item.type >= 0) {
					// Headers and calls share one recycling pool, so a recycled view is reused
					// only when its root id matches the layout this item needs.
					if (convertView != null && convertView.getId() == R.id.history_row) {
						v = convertView;
					} else {
						v = getLayoutInflater().inflate(R.layout.history_row, null);
					}
				
					ImageView iv = (ImageView) v.findViewById(R.id.image);
					TextView label1 = (TextView) v.findViewById(R.id.label1);
					TextView label2 = (TextView) v.findViewById(R.id.label2);
					
					// Statuses below 4 get the green phone icon and status 4 the red one.
					if (item.type < 4) {
						iv.setImageResource(R.drawable.phone_icon_green);
					} else {
						iv.setImageResource(R.drawable.phone_icon_red);
					}
					label1.setText(item.title != null ? item.title : item.no);
					// date holds seconds, so it is widened to long before multiplying by 1000 for
					// Date's milliseconds.
					label2.setText(df.format(new Date((long) item.date * 1000)));
				} else {
					if (convertView != null && convertView.getId() == R.id.header_row) {
						v = convertView;
					} else {
						v = getLayoutInflater().inflate(R.layout.header_row, null);
					}
				
					TextView label = (TextView) v.findViewById(R.id.label);
					label.setText(item.title);
				}
				
				return v;
			}
		};
	}
	
	/**
	 * One list row: a header (type -1, title = day string) or a call (type = Status, date in
	 * seconds, title = contact name or null, no = number).
	 */
	private class historyListItem {
		public int type;
		public int date;
		public String title;
		public String no;
		
		public historyListItem(int type, int date, String title, String no) {
			this.type = type;
			this.date = date;
			this.title = title;
			this.no = no;
		}
	}
	
	public void onClick(View v) {
		if (v == btnClear) {
			clearClick();
		} else if (v == btnAll) {
			allClick();
		} else if (v == btnMissed) {
			missedClick();
		}
	}
	
	/**
	 * Acts only when switching from All to Missed, so repeated taps skip the query; the _h
	 * background marks the active segment.
	 */
	private void missedClick() {
		if (!filter) {
			filter = true;
			
			btnMissed.setBackgroundResource(R.drawable.right_h);
			btnAll.setBackgroundResource(R.drawable.left);
		
			list.setAdapter(getListAdapter());
		}
	}
	
	private void allClick() {
		if (filter) {
			filter = false;
			
			btnMissed.setBackgroundResource(R.drawable.right);
			btnAll.setBackgroundResource(R.drawable.left_h);
		
			list.setAdapter(getListAdapter());
		}
	}
	
	/**
	 * Deletes all CallHistory rows and then empties the current adapter in place instead of
	 * querying again.
	 */
	private void clearClick() {
		DatabaseHelper helper = new DatabaseHelper(this);
    	SQLiteDatabase db = helper.getWritableDatabase();
    	
    	db.execSQL("DELETE FROM CallHistory");
    	
    	db.close();
    	
    	@SuppressWarnings("unchecked")
		ArrayAdapter<historyListItem> adapter = (ArrayAdapter<historyListItem>) list.getAdapter();
    	adapter.clear();
	}
	
	@Override 
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
		super.onCreateContextMenu(menu, v, menuInfo); 
		
		@SuppressWarnings("unchecked")
		ArrayAdapter<historyListItem> adapter = (ArrayAdapter<historyListItem>) list.getAdapter();
		
		// The menu position indexes straight into the items built by getListAdapter.
		historyListItem item = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		
		// Header rows get no menu.
		if (item.type >= 0) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.history_menu, menu);
			
			contextMenu = menu;
			
			// A row with a name already matches a phonebook entry, so the add-to-contacts option
			// is dropped.
			if (item.title != null) {
				menu.removeItem(R.id.add_to_contacts);
			}
		}
	}
	
	@Override 
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		
		// Choosing an item closes the menu, so the reference is cleared to keep dismiss from
		// closing it again.
		contextMenu = null;
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		@SuppressWarnings("unchecked")
		ArrayAdapter<historyListItem> adapter = (ArrayAdapter<historyListItem>) list.getAdapter();
		
		historyListItem listItem = adapter.getItem(info.position);
		
		switch (item.getItemId()) {
		case R.id.call:
			// The call itself is placed by KryptosService, which receives the number as an intent
			// extra.
			Intent i = new Intent(getApplicationContext(), KryptosService.class);
			i.putExtra("Call", true);
			i.putExtra("No", listItem.no);
			startService(i);
			
	    	result = true;
	    	
			break;
						
		case R.id.add_to_contacts:
			((home) getParent()).getTabHost().setCurrentTabByTag("Contacts");
			
			// Switching tabs first makes the tab host start the Contacts activity if needed, so
			// the lookup by tag can return it.
			contacts contactsActivity = (contacts) ((home) getParent()).getLocalActivityManager().getActivity("Contacts");
	        contactsActivity.addToContacts(listItem.no);
	        
	        result = true;
	        
	        break;
			
		default:
			result = super.onContextItemSelected(item);
	        
	        break;
		}
		
		return result;
	}
	
	private Runnable updateTime;
	
	/**
	 * Back is consumed here; home forwards key events to the current tab, so this keeps Back from
	 * leaving the app.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {        
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
    	} else {
    		return super.onKeyDown(keyCode, event);
    	}
	}
}
