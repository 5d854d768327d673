/*
 * Shows call status and an invite form. A broadcast receiver turns notifications from
 * KryptosService into indicator images, a running call timer and tab switches in the parent home
 * activity. The send button posts an invite request on a background task. onStart registers the
 * receiver and then asks the service for status, and onStop unregisters it and cancels the timer.
 * The handler and updateTime runnable are shared by the receiver and the lifecycle methods, and
 * alert holds whichever dialog is showing so dismiss() can close it.
 */
package com.torsalor.kryptos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class invite extends Activity implements View.OnClickListener 
{
	//Members
	private BroadcastReceiver receiver;

	/**
	 * ivIndicator1 follows registration and connection events; ivIndicator2 follows call state and
	 * connection quality.
	 */
	private ImageView ivIndicator1, ivIndicator2;
	private TextView lblTimer;
	private EditText tfEmail;
	private Button btnSend;
	/**
	 * Wall-clock milliseconds at which the current call began. It is set locally on CallStarted or
	 * taken from the service's Status broadcast.
	 */
	private long callStartTime;
	private Handler handler;
	/**
	 * Reschedules itself every second for as long as lblTimer stays visible.
	 */
	private Runnable updateTime;
	/**
	 * Dialog currently on screen, or null. Each Close button and dismiss() set it back to null.
	 */
	private AlertDialog alert;
	private ProgressDialog busyDlg;
	
	/** Called when the activity is first created. */    
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.invite);	
        
        //Create the handler
        handler = new Handler();

        //Get pointers to UI controls
        ivIndicator1 = (ImageView) findViewById(R.id.ivIndicator1);
        ivIndicator2 = (ImageView) findViewById(R.id.ivIndicator2);
        lblTimer = (TextView) findViewById(R.id.lblTimer);
        tfEmail = (EditText) findViewById(R.id.tfEmail);
        btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);
        
        //Initialize the busy dialog
        busyDlg = new ProgressDialog(this);
		busyDlg.setCancelable(false);
		busyDlg.setIndeterminate(true);
		busyDlg.setMessage("Please wait...");
		
        //Create the runnable
        updateTime = new Runnable() 
        {
			public void run() 
			{
				// Hiding lblTimer ends this loop at its next run, even if no callbacks are
				// removed.
				if(lblTimer.getVisibility() == View.VISIBLE)
				{
					//Get the call duration string
					long sec = (System.currentTimeMillis() - callStartTime) / 1000;
					// Example: sec = 3725 gives secRem 5, minRem (3720 / 60) % 60 = 2 and hourRem
					// (3725 - 5 - 120) / 3600 = 1, shown as "01:02:05". Hours are not wrapped, so
					// they can pass 99 and widen the field.
					long secRem = sec % 60;
					long minRem = ((sec - secRem) / 60) % 60;
					long hourRem = (sec - secRem - 60 * minRem) / 3600;				
					String strTime = String.format("%02d:%02d:%02d",hourRem,minRem,secRem);
					lblTimer.setText(strTime);
					handler.postDelayed(updateTime,1000);
				}
			}
		};		

        //Create a receiver
        receiver = new BroadcastReceiver()
        {
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				// Every broadcast must carry a Type extra; without one, type is null and the first
				// equals call throws.
				String type = intent.getStringExtra("Type");
				if(type.equals("Registered"))
					ivIndicator1.setImageDrawable(getResources().getDrawable(R.drawable.green));
				else if(type.equals("FailedRegistration"))
					ivIndicator1.setImageDrawable(getResources().getDrawable(R.drawable.off));
				else if(type.equals("Disconnected"))
					ivIndicator1.setImageDrawable(getResources().getDrawable(R.drawable.off));
				else if(type.equals("Killed"))
					ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.off));
				else if(type.equals("CallEnded"))
				{				
					// Hiding the label also stops updateTime at its next tick.
					lblTimer.setVisibility(View.INVISIBLE);			
					ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.off));	
				}
				else if(type.equals("CallStarted"))
				{
					//Show timer
					callStartTime = System.currentTimeMillis();
					// Clears any time left from a previous call before the first tick writes a new
					// one.
					lblTimer.setText(null);
					lblTimer.setVisibility(View.VISIBLE);
					handler.post(updateTime);					
					ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.green));
				}
				else if(type.equals("ConnQuality"))
				{
					// A missing LostPackets extra counts as 0 (green). Otherwise 1 to 4 shows
					// yellow and 5 or more shows red.
					int lostPackets = intent.getIntExtra("LostPackets", 0);
					if(lostPackets == 0)
						ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.green));
					else if(lostPackets < 5)
						ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.yellow));
					else
						ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.red));
				}
				else if(type.equals("ProximityNear"))
					getParent().setVisible(false);
				else if(type.equals("ProximityFar"))
					getParent().setVisible(true);
				else if(type.equals("IncomingCall"))
				{
					// Closes any open dialog and the keyboard before bringing the Status tab
					// forward. The cast requires this activity to be hosted inside home.
					dismiss();
					TabHost tabHost = ((home)invite.this.getParent()).getTabHost();
					if(tabHost.getCurrentTabTag().equals("Status") == false)
						tabHost.setCurrentTabByTag("Status");
				}
				else if(type.equals("Calling"))
				{
					TabHost tabHost = ((home)invite.this.getParent()).getTabHost();
					if(tabHost.getCurrentTabTag().equals("Status") == false)
						tabHost.setCurrentTabByTag("Status");
				}
				else if(type.equals("Status"))
				{
					// Clearing pending callbacks before any restart below keeps a single timer
					// loop running instead of two that both update the label.
					lblTimer.setVisibility(View.INVISIBLE);		
					handler.removeCallbacks(updateTime);		
					// A missing Connected extra is treated as disconnected, turning both
					// indicators off.
					boolean connected = intent.getBooleanExtra("Connected", false);  
					if(connected)
					{						
						// When Connected is true, Registered must be present; only "yes" counts as
						// registered.
						String registered = intent.getStringExtra("Registered");
						if(registered.equals("yes"))
						{
							if(intent.hasExtra("InCall"))
							{
								//Show timer
								callStartTime = intent.getLongExtra("CallStartTime",0);
								lblTimer.setText(null);
								lblTimer.setVisibility(View.VISIBLE);
								handler.post(updateTime);
									
								ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.green));
							}
							else
							{
								TabHost tabHost = ((home)invite.this.getParent()).getTabHost();			
								// Calling and Incoming only switch the tab; in both cases, and
								// when neither is present, ivIndicator2 is turned off because no
								// call is active.
								if(intent.hasExtra("Calling"))
								{
									if(tabHost.getCurrentTabTag().equals("Status") == false)
										tabHost.setCurrentTabByTag("Status");
								}
								else if(intent.hasExtra("Incoming"))
								{									
									if(tabHost.getCurrentTabTag().equals("Status") == false)
										tabHost.setCurrentTabByTag("Status");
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

    //Start the service
    @Override
    protected void onStart() 
    {
    	super.onStart();

    	//Keep monitoring for intents
    	IntentFilter filter = new IntentFilter("KRYPT_SERV_NOT");
    	// Only broadcasts whose sender holds KryptosService.NOTIFY_PERMISSION reach the receiver.
    	registerReceiver(receiver,filter,KryptosService.NOTIFY_PERMISSION,null);

    	// The receiver is registered before this request, so a Status broadcast sent in reply is
    	// not missed.
    	Intent i = new Intent(getApplicationContext(),KryptosService.class);
		i.putExtra("Status", true);
		startService(i);
    }        

    @Override
    protected void onStop() 
    {
    	//Stop monitoring for intents
    	unregisterReceiver(receiver);     	 	
    	//The Status reply in onStart restarts the timer during a call
    	handler.removeCallbacks(updateTime);

    	super.onStop();
    }

	/**
	 * Closes the tracked alert, if any, and hides the keyboard. It is used when an incoming call
	 * pulls the user to the Status tab.
	 */
	private void dismiss()
	{
		//Dismiss the popup if there is one
		if(alert != null)
		{
			alert.dismiss();
			alert = null;
		}
		
		//Hide keyboard automatically
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(tfEmail.getWindowToken(), 0);
	}
	
	@Override
	public void onClick(View v) 
	{
		// Only emptiness is checked; any non-empty text, including spaces, is sent as the address.
		if(tfEmail.getText().length() == 0)
		{
			tfEmail.requestFocus();
			alert = new AlertDialog.Builder(this).setTitle("Incorrect Entry")
												 .setMessage("Please enter the email address.")
												 .setNeutralButton("Close", new DialogInterface.OnClickListener() 
												 {
												   	@Override
				   									public void onClick(DialogInterface dialog, int whichButton) 
				   									{
														alert = null;
				   									}
												 }).show();
		}
		else
		{			
			//Hide keyboard automatically
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(tfEmail.getWindowToken(), 0);
	    	busyDlg.show();
	    	// The request runs off the UI thread; onPostExecute then handles the reply on the UI
	    	// thread, where dialogs may be shown.
	    	new AsyncTask<Void,Void,String>()
			{
				@Override
				protected String doInBackground(Void... unused)
				{
					String retVal = null;
					
					try
					{
						DefaultHttpClient httpclient = new DefaultHttpClient();
			            HttpPost httppost = new HttpPost("https://www.voiceline.example/api/");
			            
				        //Values from storage
				        SharedPreferences prefs = getSharedPreferences("Prefs",MODE_PRIVATE);
				        // Credentials saved by login after a successful sign-in; each is null if
				        // none was saved.
				        String user = prefs.getString("user", null);
				        String pass = prefs.getString("pass", null);
				        
						//Prepare data
				        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				        params.add(new BasicNameValuePair("command","invite"));
				        params.add(new BasicNameValuePair("username",user));
				        params.add(new BasicNameValuePair("password",pass));
				        params.add(new BasicNameValuePair("email",tfEmail.getText().toString()));
				        
				        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				        httppost.setEntity(entity);
				        HttpResponse response = httpclient.execute(httppost);
				        // A non-200 status leaves retVal null, so it shows the same Connection
				        // Error as a network failure.
				        if(response.getStatusLine().getStatusCode() == 200)
				        {
				        	ByteArrayOutputStream os = new ByteArrayOutputStream();
				        	response.getEntity().writeTo(os);
				        	// The body is decoded with the platform default charset and later
				        	// compared as an exact string, so extra whitespace falls through to
				        	// the generic error.
				        	retVal = new String(os.toByteArray());
				        }			            
				        httpclient.getConnectionManager().shutdown();
					}
					catch(Exception e)
					{
						// Any exception maps to null and so to the Connection Error dialog.
						retVal = null;
					}
					
					return retVal;
				}
				
				@Override
				protected void onPostExecute(String retVal)
				{
					try
					{
						// Any exception from closing the busy dialog is ignored, so a result
						// dialog is still attempted.
						busyDlg.dismiss();
					}
					catch(Exception e)
					{				
					}
					
					// The reply chooses the dialog: null for a connection error, "success",
					// "error_invitation_insufficient" for no invite rights left, and anything else
					// for a generic failure.
					if(retVal == null)
					{
						alert = new AlertDialog.Builder(invite.this).setTitle("Connection Error")
										 							 .setMessage("Cannot connect to the server. Please check your internet connection.")
										 							 .setNeutralButton("Close", new DialogInterface.OnClickListener() 
										 							 {
										 								@Override
										 								public void onClick(DialogInterface dialog, int whichButton) 
										 								{
										 									alert = null;
										 								}
										 							 }).show();
					}
					else if(retVal.equals("success"))
					{
						alert = new AlertDialog.Builder(invite.this).setTitle("Info")
										 							 .setMessage("Your invite sent successfully.")
										 							 .setNeutralButton("Close", new DialogInterface.OnClickListener() 
										 							 {
										 								@Override
										 								public void onClick(DialogInterface dialog, int whichButton) 
										 								{										 									
										 									alert = null;
										 								}
										 							 }).show();
					}
					else if(retVal.equals("error_invitation_insufficient"))
					{
						alert = new AlertDialog.Builder(invite.this).setTitle("Info")
										 							 .setMessage("Your invite couldn't be sent. You have no invite rights remaining.")
										 							 .setNeutralButton("Close", new DialogInterface.OnClickListener() 
										 							 {
										 								@Override
										 								public void onClick(DialogInterface dialog, int whichButton) 
										 								{										 									
										 									alert = null;
										 								}
										 							 }).show();
					}
					else
					{
						alert = new AlertDialog.Builder(invite.this).setTitle("Error")
										 					 		 .setMessage("Your invite couldn't be sent.")
										 					 		 .setNeutralButton("Close", new DialogInterface.OnClickListener() 
										 					 		 {
										 					 			@Override
										 					 			public void onClick(DialogInterface dialog, int whichButton) 
										 					 			{
										 					 				alert = null;
										 					 			}
										 					 		 }).show();
					}
				}
			}.execute();
		}
	}	 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{
		// Consumes the back key so this tab is not closed by it; every other key gets default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			//Swallow the back key
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
}
