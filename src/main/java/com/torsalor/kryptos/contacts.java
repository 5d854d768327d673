/*
 * Shows the Phonebook table from the local SQLite database as a list grouped under first-letter
 * headers and filtered by a search box, and lets the user add, edit, delete or call a contact.
 * Adding and editing go through contacts_dlg; the dlg field ties that dialog to onDismiss, which
 * reloads the list, and to onActivityResult, which passes it picked photos. A broadcast receiver,
 * registered in onStart and unregistered in onStop, turns service notifications into two indicator
 * icons, a running call timer and switches of the parent's tab host to its Status tab. One Handler
 * drives both the delayed search and the once-per-second timer.
 */
package com.torsalor.kryptos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class contacts extends Activity implements View.OnClickListener, DialogInterface.OnDismissListener
{
	/**
	 * Created in onCreate but registered only between onStart and onStop, so notifications reach
	 * this screen only while it is started.
	 */
	private BroadcastReceiver receiver;
	/**
	 * The dialog currently open, or null; onActivityResult hands picked images to it, and
	 * onDismiss reads its cancelled flag to decide whether to reload the list.
	 */
	private contacts_dlg dlg;
	/**
	 * Pending delete confirmation, kept so dismiss() can close it when an incoming call arrives.
	 */
	private AlertDialog alert;	
	private ListView list;
	private Button btnNew;
	private ImageView ivIndicator1;
	private ImageView ivIndicator2;
	private TextView lblTimer;	
	private EditText tfSearch;
	/**
	 * Wall-clock milliseconds at which the current call began; updateTime measures the elapsed
	 * time from this value.
	 */
	private long callStartTime;	
	private Handler handler;
	/**
	 * Set only while a contact's menu is open, so dismiss() can close it; cleared once an item is
	 * chosen.
	 */
	private ContextMenu contextMenu;
	private Runnable updateTime;
	private Runnable search;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts);
		
		this.ivIndicator1 = (ImageView)this.findViewById(R.id.ivIndicator1);		
		this.ivIndicator2 = (ImageView)this.findViewById(R.id.ivIndicator2);
		
		this.lblTimer = (TextView)this.findViewById(R.id.lblTimer);
		this.tfSearch = (EditText)this.findViewById(R.id.tfSearch);		
		this.tfSearch.addTextChangedListener(new TextWatcher() { 
			public void afterTextChanged (Editable s) 
			{	
				// Restart the search after a short pause in typing
				handler.removeCallbacks(contacts.this.search);
	            // Removing before posting keeps at most one search pending, so typing three
	            // letters quickly runs a single query 500 ms after the last key.
	            handler.postDelayed(contacts.this.search, 500);
			}
			
			public void beforeTextChanged (CharSequence s, int start, int count, int after)	{ }
			public void onTextChanged (CharSequence s, int start, int before, int count) { }
        });								
	    
		this.handler = new Handler();
		this.search = new Runnable()
		{
		     public void run() 
		     {
		    	 // Builds a fresh adapter each time, querying the database again with the current
		    	 // search text rather than filtering the rows already shown.
		    	 contacts.this.list.setAdapter(getListAdapter());
		     }
		};
				
		this.btnNew = (Button)this.findViewById(R.id.btnNew);
	    this.btnNew.setOnClickListener(this);	    					
		
	   	this.list =  (ListView)this.findViewById(R.id.list);
	   	this.registerForContextMenu(this.list);	   	
	   		    
	    // Runable that changes the displayed time
	    this.updateTime = new Runnable()
		{
		     public void run() 
		     {
		    	// The timer reposts itself only while the label is visible, so hiding the label
		    	// ends the loop at the next tick.
		    	if (lblTimer.getVisibility() == View.VISIBLE)
		    	{
			    	long timeSinceCallStart;
			    	long sec;
			    	long min;
			    	long hour;

			    	// Whole seconds elapsed; for 3725 s, sec = 5, min = (3720 / 60) % 60 = 2 and
			    	// hour = (3725 - 5 - 120) / 3600 = 1, shown as 01:02:05. Hours do not wrap, so
			    	// a 100-hour call shows 100.
			    	timeSinceCallStart = (System.currentTimeMillis() - callStartTime) / 1000;		    	

			    	sec = (timeSinceCallStart % 60);
			  		min = ((timeSinceCallStart - sec) / 60 % 60);
			    	hour = (timeSinceCallStart - sec - (min * 60)) / 3600;		  			  		
			  				  		
			  		lblTimer.setText(String.format("%02d:%02d:%02d", hour, min, sec));
					handler.postDelayed(updateTime, 1000);		
		    	}
		     }
		 };	    
		 	    		    
	    this.receiver = new BroadcastReceiver()
	    {
			public void onReceive(Context context, Intent intent) 			
			{			
			 	// Every notification must carry a Type extra, because equals is called on it with
			 	// no null check.
			 	String type = intent.getStringExtra("Type");			 	
			 	
			 	if (type.equals("Registered"))
			 	{					 		
					// ivIndicator1 follows registration, green after Registered and off after
					// FailedRegistration or Disconnected; ivIndicator2 follows the call and its
					// packet loss.
					ivIndicator1.setImageDrawable(getResources().getDrawable(R.drawable.green));		    				
			 	}				 				
			 	else if (type.equals("FailedRegistration"))
			 	{			 		
					ivIndicator1.setImageDrawable(getResources().getDrawable(R.drawable.off));		    				
			 	}				 		
			 	else if (type.equals("Disconnected"))			 	
			 	{			 				
					ivIndicator1.setImageDrawable(getResources().getDrawable(R.drawable.off));		    				
			 	}				 		
			 	else if (type.equals("Killed"))
				{		 			  			 			  		
					ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.off));		    					    	
		    	}
			 	else if (type.equals("CallEnded"))
				{
					lblTimer.setVisibility(View.INVISIBLE); 					    												    	
					ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.off));				  					
				}
			 	else if (type.equals("CallStarted"))
				{	
					// Timing starts when this notification arrives; clearing the text first keeps
					// the previous call's value from showing before the immediate first tick.
					callStartTime = System.currentTimeMillis();
					
					lblTimer.setText(null);
					lblTimer.setVisibility(View.VISIBLE);
					handler.post(updateTime);					
					
					ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.green));				
				}
			 	else if (type.equals("ConnQuality"))				
				{
					// Update the connection indicator
					int lostPackets = intent.getIntExtra("LostPackets", 0);
					
					// For example, 0 lost packets shows green, 3 shows yellow, and 5 or more shows
					// red.
					if (lostPackets == 0)
					{
						ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.green));				
					}
					else if (lostPackets < 5)
					{
						ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.yellow));				
					}
					else
					{
						ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.red));				
					}									    					    										
				}
			 	else if (type.equals("ProximityNear"))
				{				    					    					    										
				    // The parent activity's window is hidden on ProximityNear and shown again on
				    // ProximityFar.
				    getParent().setVisible(false);
				}
			 	else if (type.equals("ProximityFar"))
				{
					getParent().setVisible(true);
				}
			 	else if (type.equals("IncomingCall"))
				{
					// Closes any open menu, dialog, confirmation and keyboard before the tab
					// switch, so nothing from this screen stays open over the Status tab.
					dismiss();
					
					// The parent must be the home activity for this cast; the tab is changed only
					// when it is not already Status.
					TabHost tabHost = ((home)getParent()).getTabHost();
					
					if (!tabHost.getCurrentTabTag().equals("Status")) tabHost.setCurrentTabByTag("Status");					
				}
			 	else if (type.equals("Calling"))
				{
					TabHost tabHost = ((home)getParent()).getTabHost();
					if (!tabHost.getCurrentTabTag().equals("Status")) tabHost.setCurrentTabByTag("Status");	
				}
			 	else if (type.equals("Status"))
				{
					// Update connection indicator
					lblTimer.setVisibility(View.INVISIBLE);					
					// Status is a full snapshot, so the timer is stopped first and restarted below
					// only when the snapshot reports a call in progress.
					handler.removeCallbacks(updateTime);		
									    				    			

				    if (intent.getBooleanExtra("Connected", false))
				    {
				    	// When Connected is true, the Registered string extra must be present,
				    	// because it is compared with "yes" without a null check.
				    	if (intent.getStringExtra("Registered").equals("yes"))
				    	{				    		
				    		if (intent.hasExtra("InCall"))
				    		{
				    			// Takes CallStartTime from the service instead of the local clock,
				    			// so the timer counts from the call's real start even after this
				    			// screen was stopped and restarted.
				    			callStartTime = intent.getLongExtra("CallStartTime", 0);
				    			
				    			lblTimer.setText(null);
								lblTimer.setVisibility(View.VISIBLE);
								handler.post(updateTime);							    				
				    			
				    			ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.green));					    			
				    		}
				    		else
				    		{
				    			TabHost tabHost = ((home)getParent()).getTabHost();
				    			
				    			// The Calling and Incoming extras both move to the Status tab; in
				    			// this branch ivIndicator2 is set off.
				    			if (intent.hasExtra("Calling"))
					    		{
						    		if (!tabHost.getCurrentTabTag().equals("Status")) tabHost.setCurrentTabByTag("Status");	
					    		}
					    		else if (intent.hasExtra("Incoming"))
					    		{					    			
					    			if (!tabHost.getCurrentTabTag().equals("Status")) tabHost.setCurrentTabByTag("Status");
					    		}
					    		
				    			ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.off));
				    		}																
				    		
				    		ivIndicator1.setImageDrawable(getResources().getDrawable(R.drawable.green));		    				
				    	}
				    	else
				    	{					    		
				    		ivIndicator1.setImageDrawable(getResources().getDrawable(R.drawable.off));		    						    					    				    					    	
			    			ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.off));
				    	}
				    }
				    else
				    {		    					    					    				    					    	
				    	ivIndicator1.setImageDrawable(getResources().getDrawable(R.drawable.off));		    				
		    			ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.off));
				    }					
				}					
		    } 
	    }; 
	}

	
	@Override
	protected void onResume ()
	{
		super.onResume();
		
		// Reloads each time the activity returns to the foreground, so the list matches the
		// table's current content.
		this.list.setAdapter(getListAdapter());
	}
	
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// Register for events from the Kryptos Service
		 this.registerReceiver(receiver, new IntentFilter("KRYPT_SERV_NOT"), KryptosService.NOTIFY_PERMISSION, null);
		
		 // The Status extra asks the service for its state; registering the receiver first lets it
		 // catch any Status reply.
		 Intent i = new Intent(this.getApplicationContext(), KryptosService.class);
	     i.putExtra("Status", true);		     
	     this.startService(i);
	}
	
	@Override
	protected void onStop()
	{		
	    this.unregisterReceiver(this.receiver);	    
	    // The Status reply in onStart restarts the timer during a call.
	    handler.removeCallbacks(updateTime);

		super.onStop();
	}
	
	
	/**
	 * Queries Phonebook sorted case-insensitively by name, then surname, and adds a header item
	 * whenever the uppercased first letter of Name changes; for example, anna, Bob and bert give
	 * the rows A, anna, B, Bob, bert. The database is opened and closed on each call.
	 */
	@SuppressWarnings("unchecked")
	private ListAdapter getListAdapter ()
	{		
		DatabaseHelper helper;
		SQLiteDatabase db;
		Cursor  cur;
		char letter;
		
		helper = new DatabaseHelper(this);
		db = helper.getWritableDatabase();

		ArrayList<contactsListItem> rows = new ArrayList<contactsListItem>();
				
		// With search text, that text is matched anywhere in "Name Surname", so "n S" finds Ann
		// Smith; the text is bound as a query parameter, not spliced into the SQL.
		if (this.tfSearch.getText().length() == 0)
			cur = db.query("Phonebook", new String[]
				          {"Id", "Name", "Surname", "No", "Photo"}, null, null, null, null, "Name COLLATE NOCASE, Surname COLLATE NOCASE");
		else
			cur = db.query("Phonebook", new String[]
                     {"Id", "Name", "Surname", "No", "Photo"}, "Name || ' ' || Surname LIKE ?", new String[] { "%" + this.tfSearch.getText().toString() + "%" }, null, null, "Name COLLATE NOCASE, Surname COLLATE NOCASE");
        
		// Starts at character 0 so that the first contact's letter differs from it and opens a
		// header.
		letter = (char)0;
		while (cur.moveToNext()) 
		{				
		 	char newLetter = cur.getString(1).toUpperCase().charAt(0);
			
		 	if (newLetter != letter)
		 	{
		 		letter = newLetter;		 	
		 		// Header items hold the letter in name, id 0 and no number or photo; code tells
		 		// them apart by isHeader, not by id.
		 		rows.add(new contactsListItem(0, String.valueOf(newLetter), null, null, null, true));
		 	}
		 	
		 	rows.add(new contactsListItem(cur.getInt(0), cur.getString(1), cur.getString(2), cur.getString(3), cur.getString(4), false));			 	
		 }			 	
		 cur.close();		 
		
		db.close();
		
		// Resource id 0 is passed because getView inflates its own layouts and never falls back to
		// ArrayAdapter's default view.
		ArrayAdapter<contactsListItem> adapter = new ArrayAdapter<contactsListItem>(this,0, rows)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				View view;
				TextView label;
				contactsListItem item; 
				
				item = this.getItem(position);
				
				if (item.isHeader)
				{					
					// A recycled view is reused only when its id shows it came from the needed
					// layout, so header rows and contact rows never take each other's views.
					if (convertView == null || convertView.getId() != R.id.header_row)
						view = getLayoutInflater().inflate(R.layout.header_row, null);
					else
						view = convertView;
					
					label = (TextView)view.findViewById(R.id.label);
					label.setText(item.name);
				}
				else
				{					
					if (convertView == null || convertView.getId() != R.id.contacts_row)					
						view = getLayoutInflater().inflate(R.layout.contacts_row, null);					
					else
						view = convertView;					
					
					label = (TextView)view.findViewById(R.id.label);
					label.setText(item.name + " " + item.surname);
					
					// A recycled row may still show another contact's photo.
					ImageView ivPhoto = (ImageView)view.findViewById(R.id.image);
					ivPhoto.setImageDrawable(null);
					if (item.photo != null)
					{
						try 
						{
							// Photo holds the name of a file in this app's private storage, as
							// written by contacts_dlg; if opening or reading it fails, the row
							// simply shows no image.
							FileInputStream in = openFileInput(item.photo);
							ivPhoto.setImageDrawable(new BitmapDrawable(in));
							in.close();
						}
						catch (IOException e) { }
					}
				}
						 					
				return view;							
			}
         };
		return adapter;		
	}
	
		
	/**
	 * Opens the dialog for a new contact with the given number filled in; no must be set before
	 * show() because the dialog reads it in onCreate.
	 */
	public void addToContacts (String no)	    	   
	{
		this.dlg = new contacts_dlg(this);
		this.dlg.no = no;
		this.dlg.setOnDismissListener(this);		
		this.dlg.show();		
	}
	
		
	/**
	 * Only btnNew is registered with this listener, so any click opens an empty dialog for a new
	 * contact.
	 */
	public void onClick(View v) 
	{				
		this.dlg = new contacts_dlg(this);
		this.dlg.setOnDismissListener(this);		
		this.dlg.show();
	}		

	
	/**
	 * Closes every overlay this screen may show and hides the soft keyboard; each field is nulled,
	 * so a second call skips what is already closed.
	 */
	private void dismiss ()
	{
		if (this.contextMenu != null)
		{
			this.contextMenu.close();
			this.contextMenu = null;
		}
		
		if (this.dlg != null)
		{
			this.dlg.dismiss();
			this.dlg = null;
		}
		
		if (this.alert != null)
		{
			this.alert.dismiss();
			this.alert = null;
		}																	
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.tfSearch.getWindowToken(), 0);				        		       
	}
	
	    	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		contactsListItem item;
		ArrayAdapter<contactsListItem> adapter;
		
		super.onCreateContextMenu(menu, v, menuInfo);		
								
		adapter = (ArrayAdapter<contactsListItem>)this.list.getAdapter();
	 	// Finds the pressed row by its position in the current adapter; header rows get no menu
	 	// items.
	 	item = adapter.getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position);

	 	if (!item.isHeader)
	 	{
	 		MenuInflater inflater = getMenuInflater();
	    	inflater.inflate(R.menu.contacts_menu, menu);	    	    	    
	 		this.contextMenu = menu;
	 	}
	}

	
	@Override
	public boolean onContextItemSelected (MenuItem item) 
	{
 	    boolean result;
 	    
 	    // Cleared first because the menu is already closing once an item is chosen, so dismiss()
 	    // must not close it again.
 	    this.contextMenu = null;
					
 	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
 	    @SuppressWarnings("unchecked")
 	    ArrayAdapter<contacts.contactsListItem> adapter = (ArrayAdapter<contactsListItem>)this.list.getAdapter();		 	    
 	    // Declared final so the delete confirmation's listener can still read the chosen contact
 	    // after this method returns.
 	    final contacts.contactsListItem listItem = adapter.getItem(info.position);
	 	    
	    switch (item.getItemId()) 
		{	    
		    case R.id.call:
		    {	    		    				    	
		    	// Asks KryptosService to call the contact's number, passed through the Call and No
		    	// extras.
		    	Intent i = new Intent(getApplicationContext(), KryptosService.class);
		        i.putExtra("Call", true);
		        i.putExtra("No", listItem.no);		        		        
		        startService(i);    		    	
		    	
		    	result = true;
		    	break;
		    }
		    case R.id.edit:
		    {		    					    
		    	// Setting item puts the dialog in edit mode, so its save updates this contact's
		    	// row instead of inserting a new one.
		    	this.dlg = new contacts_dlg(contacts.this);
		    	this.dlg.item = listItem;
		    	this.dlg.setOnDismissListener(this);		
		    	this.dlg.show();
		    	
			    result = true;
			    break;
		    }
		    case R.id.delete:
		    {	
		    	this.alert = new AlertDialog.Builder(contacts.this)
		    	   .setTitle("Question")
		    	   .setMessage("Do you really want to delete this contact?")		    
		    	   .setNegativeButton("No", new DialogInterface.OnClickListener() 
		    	   {
		    		   public void onClick(DialogInterface dialog, int which) 
		    		   {								
		    			   alert = null;		    	                  
		    		   }
		    	   })
		    	   .setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		    	   {
		    		   public void onClick(DialogInterface dialog, int which) 
		    		   {								
		    			   alert = null;		    	 
		    			   
		    		       // Deletes by Id, then rebuilds the adapter, so the removed row
		    		       // disappears and so does its letter header if no other contact starts
		    		       // with that letter.
		    		       DatabaseHelper helper = new DatabaseHelper(contacts.this);
		    		       SQLiteDatabase db = helper.getWritableDatabase();
		    		       
		    		       db.delete("Phonebook", "Id = ?", new String[] { String.valueOf(listItem.id) });		    
		    		       
		    		       db.close();
		    		    	
		    		       contacts.this.list.setAdapter(getListAdapter());
		    		   }
		    	   }).show();		    	
		    		    	    	    		    
		    	result = true;
		    	break;
		    }
		    default: 
		    {
		    	result = super.onContextItemSelected(item);
		    }
    	}
	    	
		return result;
	}	
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{  
	    // Back is consumed and never forwarded, so pressing it does not leave this screen.
	    if (keyCode == KeyEvent.KEYCODE_BACK) return true;
	    
	    return super.onKeyDown(keyCode, event);  
	}

	
	/**
	 * One list row: either a letter header, with isHeader true and only name set, or a contact
	 * with its database id, number, names and photo file name.
	 */
	class contactsListItem
	{
		public int id;
		public String no;
		public String name;
		public String surname;
		public String photo;
		public boolean isHeader;
		
		public contactsListItem (int id, String name, String surname, String no, String photo, boolean isHeader)
		{
			this.id = id;
			this.name = name;
			this.surname = surname;
			this.no = no;
			this.isHeader = isHeader;
			this.photo = photo;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) 
	{
		// Reloads after a save or any other dismissal, but not after Cancel, since only the
		// dialog's Cancel button sets cancelled.
		if (dlg != null && !dlg.cancelled)
		{
			this.list.setAdapter(getListAdapter());
		}
		
		this.dlg = null;		
	}
	
	@Override 	    	  
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
    {   
		// Any request code is accepted; if loading the image fails, bmp stays null and nothing is
		// passed to the dialog.
		if (resultCode == RESULT_OK) 
		{          
			Bitmap bmp = null;
			
	    	try			    
	    	{				    		
		    	bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
			} 
	    	catch (Exception e)	{ }	    	
	    	
	    	if (bmp != null && this.dlg != null)
	    		this.dlg.imageSelected(bmp);
        }           
    }	
}
