/*
 * Shows the signed-in user's status screen: two indicator images, a call timer, call counts and
 * the app version, with buttons to manage the account, sign out or send a problem report. It talks
 * to KryptosService only through startService requests with boolean extras. Replies come back as
 * KRYPT_SERV_NOT broadcasts, which the receiver built in onCreate dispatches on their Type extra.
 * The receiver is registered in onStart, which also asks the service for its status, and is
 * unregistered in onStop. The activity runs inside a home activity, whose TabHost it switches to
 * the Status tab after sign-in and on call events.
 */
package com.torsalor.kryptos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class profile extends Activity implements View.OnClickListener {

	/**
	 * ivIndicator1 follows registration with the service (green or off), while ivIndicator2
	 * follows the call and its connection quality (green, yellow, red or off).
	 */
	private ImageView ivIndicator1;
	private ImageView ivIndicator2;
	private TextView lblTimer;
	private TextView lblNo;
	private TextView lblIncoming;
	private TextView lblOutgoing;
	private TextView lblVersion;
	private Button btnManage;
	private Button btnLogout;
	private Button btnReport;
	
	/**
	 * Wall-clock millis at which the current call began, set from CallStarted or from a Status
	 * reply's CallStartTime; updateTime measures elapsed time from it.
	 */
	private long callStartTime;
	private Handler handler;
	
	private BroadcastReceiver receiver;
	/**
	 * Set in onCreate when stored credentials exist and cleared by the first onResume, so the jump
	 * to the Status tab happens once rather than on every resume.
	 */
	private boolean switchToStatus;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        
        // Handler
        handler = new Handler();
        
        // Label and image view references
        ivIndicator1 = (ImageView) findViewById(R.id.ivIndicator1);
        ivIndicator2 = (ImageView) findViewById(R.id.ivIndicator2);
        lblTimer = (TextView) findViewById(R.id.lblTimer);
        lblNo = (TextView) findViewById(R.id.lblNo);
        lblIncoming = (TextView) findViewById(R.id.lblIncoming2);
        lblOutgoing = (TextView) findViewById(R.id.lblOutgoing2);
        lblVersion = (TextView) findViewById(R.id.lblVersion);

        // Buttons references
        btnManage = (Button) findViewById(R.id.btnManage);
        btnManage.setOnClickListener(this);
        btnLogout = (Button) findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(this);
        btnReport = (Button) findViewById(R.id.btnReport);
        btnReport.setOnClickListener(this);
        
        // Display version number
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo("com.torsalor.kryptos", PackageManager.GET_META_DATA);
    	    lblVersion.setText(pInfo.versionName);
    	} catch (Exception e) {
    		lblVersion.setText("1.00");
    	}
    	    	
    	// Is the user signed in?
        SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
	    String user = prefs.getString("user", null);
	    String pass = prefs.getString("pass", null);
	    // Both keys must be present; otherwise the login activity starts with request code 1,
	    // whose result onActivityResult handles.
	    if (user != null && pass != null) {
	    	lblNo.setText(user);
	    	switchToStatus = true;
	    } else {
	    	startActivityForResult(new Intent(this, login.class), 1);
	    }
	    
	    // Update time runnable
	    updateTime = new Runnable() {
			public void run() {
				// The runnable reposts itself every second only while the timer is visible, so
				// hiding the label ends the loop after at most one more tick.
				if (lblTimer.getVisibility() == View.VISIBLE) {
					// Elapsed whole seconds are split into h:m:s; for 3725 s, sec = 5, min =
					// (3720/60) % 60 = 2, hour = (3725-5-120)/3600 = 1, shown as 01:02:05. Hours
					// do not wrap, so 100 hours prints three digits.
					long timeSinceCallStart = (System.currentTimeMillis() - callStartTime) / 1000;
					long sec = timeSinceCallStart % 60;
					long min = (timeSinceCallStart-sec)/60 % 60;
					long hour = (timeSinceCallStart-sec-min*60)/3600;
					lblTimer.setText(String.format("%02d:%02d:%02d", hour, min, sec));
					handler.postDelayed(updateTime, 1000);
				}
			}
        };
	    
        // Create broadcast receiver
        receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// The Type extra must be present, since the chain below calls equals on it
				// directly.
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
					// The timer restarts from now, and clearing the text keeps a previous call's
					// time off the screen until the first tick.
					callStartTime = System.currentTimeMillis();
					lblTimer.setText(null);
					lblTimer.setVisibility(View.VISIBLE);
					handler.post(updateTime);
					ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.green));
					
				} else if (type.equals("ConnQuality")) {
					// Lost packets map to the call indicator: 0 is green, 1 to 4 yellow, 5 or more
					// red; a missing extra counts as 0.
					int lostPackets = intent.getIntExtra("LostPackets", 0);
					if (lostPackets == 0)
						ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.green));
					else if (lostPackets < 5)
						ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.yellow));
					else
						ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.red));
					
				} else if (type.equals("ProximityNear")) {
					// Proximity events hide and then show the parent activity's window, blanking
					// the whole tabbed screen while the reading is near.
					profile.this.getParent().setVisible(false);
				} else if (type.equals("ProximityFar")) {
					profile.this.getParent().setVisible(true);
				} else if (type.equals("CurrentLog")) {
					
					// The log is encrypted with a fixed RSA public key built from this hex modulus
					// and the common public exponent 65537.
					BigInteger modulus = new BigInteger("E47E3FECDB101892FB4C7D30EEF84C6FEEA2E76038E142642F57F8C7CFF94DD03A332EC228430B89EAF172258EC39B73E7887C058E10D34E4C8BCCD3417B6A87EB60C838F167618F5A1BC82F48B3702FDE3BA856C33B95126C45E33E583FCD92FFB1A0A2B2D2AA6DF5AF8AE8F5193F246CCC49636BBA2D0C633379B190F797A9", 16);
					BigInteger exponent = new BigInteger("010001", 16);
					RSAPublicKeySpec PubKey = new RSAPublicKeySpec(modulus, exponent);	
					try {
	    		    	KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	    		    	RSAPublicKey Pkey = (RSAPublicKey) keyFactory.generatePublic(PubKey);
						Cipher cipher_enc = Cipher.getInstance("RSA/ECB/PKCS1Padding");
						cipher_enc.init(Cipher.ENCRYPT_MODE, Pkey);
						
						// Encrypt the log block by block
						int blockSize = cipher_enc.getBlockSize() + 11;
						byte[] source = intent.getStringExtra("Log").getBytes("UTF-8");
						int sourceLength = source.length;
						// Output size is the number of chunks times blockSize; with blockSize 128,
						// a 300-byte log makes ceil(300/117) = 3 chunks and 384 bytes. An empty
						// log gives 0, so the loop is skipped and an empty file is written.
						int targetLength = (int) (Math.ceil((float)sourceLength / (blockSize-11)) * blockSize);
						byte[] target = new byte[targetLength];
						int sourceOffset = 0;
						int targetOffset = 0;
						// Each doFinal encrypts one chunk (the last may be shorter) into the next
						// output block. The target offset moves on by the bytes written and the
						// source offset by that minus 11, which equals the chunk size when a full
						// block is written.
						while (targetOffset < targetLength) {
							int encrypted = cipher_enc.doFinal(source, sourceOffset, Math.min(blockSize-11, sourceLength - sourceOffset), target, targetOffset);
							targetOffset += encrypted;
							sourceOffset += encrypted - 11;
						}
						
						// The file is rewritten on every report and attached by file URI to a send
						// intent, and the user picks a mail app from the chooser.
						File file = new File(Environment.getExternalStorageDirectory(), "problemDetails.log");
						FileOutputStream fos = new FileOutputStream(file);
						try {
							fos.write(target);
						} finally {
							fos.close();
						}
						Intent ei = new Intent(Intent.ACTION_SEND);
						ei.setType("application/octet-stream");
						ei.putExtra(Intent.EXTRA_EMAIL, new String[] { "reports@support.example" });
						ei.putExtra(Intent.EXTRA_SUBJECT, "Problem Report");
						ei.putExtra(Intent.EXTRA_TEXT, "Please describe the problem briefly below:");
						ei.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
						startActivity(Intent.createChooser(ei, "Reporting a problem..."));
						
	    			} catch (Exception e) {
	    				// A failure in key setup, encryption, file writing or starting the chooser
	    				// ends in this one dialog.
	    				new AlertDialog.Builder(profile.this).setTitle("Error")
	    						.setMessage("Cannot create the problem report.")
	    						.setNeutralButton("Close", null).show();
	    			}					
					
				} else if ((!type.equals("IncomingCall")) && (!type.equals("Calling"))) {
					// Only types not matched above reach here, other than IncomingCall and
					// Calling; Status is acted on and every other type is ignored.
					if (type.equals("Status")) {
						// A Status reply first stops the timer, then restarts it only when the
						// service reports a call in progress, using the service's own start time.
						lblTimer.setVisibility(View.INVISIBLE);
						handler.removeCallbacks(updateTime);
						boolean connected = intent.getBooleanExtra("Connected",false);
						if (connected) {
							String registered = intent.getStringExtra("Registered");
							// Registered is a string compared with yes and must be present
							// whenever Connected is true.
							if (registered.equals("yes")) {
								if (intent.hasExtra("InCall")) {
									callStartTime = intent.getLongExtra("CallStartTime", 0);
									lblTimer.setText(null);
									lblTimer.setVisibility(View.VISIBLE);
									handler.post(updateTime);
									ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.green));
								} else {
									// Outside a call, a Calling or Incoming extra brings the
									// Status tab to the front; both branches do the same.
									TabHost tabHost = ((home)profile.this.getParent()).getTabHost();
									if (intent.hasExtra("Calling")) {
										if (!tabHost.getCurrentTabTag().equals("Status"))
											tabHost.setCurrentTabByTag("Status");
									} else if (intent.hasExtra("Incoming")) {
										if (!tabHost.getCurrentTabTag().equals("Status"))
											tabHost.setCurrentTabByTag("Status");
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
				} else {
					// IncomingCall and Calling types switch the parent's tabs to Status unless
					// that tab is already showing.
					TabHost tabHost = ((home)profile.this.getParent()).getTabHost();
					if (!tabHost.getCurrentTabTag().equals("Status"))
						tabHost.setCurrentTabByTag("Status");
				}
			}
        };
    }
    
	/**
	 * Call counts are reread from CallHistory on each resume, so they include calls logged while
	 * another tab was shown; rows with Status 0 fill the incoming label and rows with Status 1 the
	 * outgoing one.
	 */
	protected void onResume() {
		super.onResume();

        // Get number of incoming and outgoing calls from database
        DatabaseHelper helper = new DatabaseHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cur;
		cur = db.query("CallHistory", new String[] { "COUNT(*)" }, "Status = 0", null, null, null, null);
		// COUNT(*) yields one row even when no rows match, so the label then shows 0.
		if (cur.moveToFirst())
        	lblIncoming.setText(cur.getString(0));
		cur.close();
		cur = db.query("CallHistory", new String[] { "COUNT(*)" }, "Status = 1", null, null, null, null);
		if (cur.moveToFirst())
        	lblOutgoing.setText(cur.getString(0));
		cur.close();
		db.close();
		
		if (switchToStatus) {
			switchToStatus = false;
			((home)profile.this.getParent()).getTabHost().setCurrentTabByTag("Status");
		}
	}
    
    /**
     * The receiver lives from onStart to onStop. Only holders of the app's own permission can
     * deliver broadcasts to it, and on API 33 and later it is also registered as not exported.
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	// Register receiver
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    		registerReceiver(receiver, new IntentFilter("KRYPT_SERV_NOT"), KryptosService.NOTIFY_PERMISSION, null, Context.RECEIVER_NOT_EXPORTED);
    	else
    		registerReceiver(receiver, new IntentFilter("KRYPT_SERV_NOT"), KryptosService.NOTIFY_PERMISSION, null);
    	// Ask the service for its status
        Intent i = new Intent(getApplicationContext(), KryptosService.class);
        // The reply comes back as a Status broadcast, which is why the receiver is registered
        // before this request is sent.
        i.putExtra("Status", true);
        startService(i);
    }
    
    protected void onStop() {
    	// This must match the registration in onStart, because unregistering a receiver that is
    	// not registered throws.
    	unregisterReceiver(receiver);
    	// The Status reply in onStart restarts the timer during a call.
    	handler.removeCallbacks(updateTime);
    	super.onStop();
    }

    /**
     * Any view other than the manage and logout buttons is treated as the report button.
     */
    public void onClick(View v) {
        if (v == btnManage)
        	manageClick();
        else if (v == btnLogout)
        	logoutClick();
        else
        	reportClick();
    }
    
    /**
     * Created in onCreate and kept in a field so the receiver, onStop and the runnable itself post
     * and remove the same instance.
     */
    private Runnable updateTime;
    
    /**
     * The service answers with a CurrentLog broadcast carrying the Log text, which the receiver
     * encrypts, saves and offers to send.
     */
    private void reportClick() {
    	Intent i = new Intent(getApplicationContext(), KryptosService.class);
        i.putExtra("GetCurrentLog", true);
        startService(i);
    }
    
    private void logoutClick() {
    	signOut();
    }
    
    private void manageClick() {
    	// Request code 2 marks the manage activity for onActivityResult.
    	startActivityForResult(new Intent(this, manage.class), 2);
    }
    
    /**
     * Public entry to the manage screen for callers outside this class, doing the same as the
     * button.
     */
    public void manage() {
    	manageClick();
    }
    
    /**
     * Removes the stored credentials, tells the service to sign out, then reopens login with
     * request code 1.
     */
    public void signOut() {
    	// Get rid of the old credentials
	    SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.remove("user");
	    editor.remove("pass");
	    editor.commit();
	    // Sign out
	    Intent i = new Intent(getApplicationContext(), KryptosService.class);
        i.putExtra("Signout", true);
        startService(i);
        startActivityForResult(new Intent(this, login.class), 1);
    }
    
    /**
     * Request code 1 is login and 2 is manage. Any OK result asks the service to register, and a
     * login result also refreshes the user label and shows the Status tab. A manage result that is
     * not OK still asks to register, while any other non-OK result, such as a cancelled login,
     * reopens login, so the screen cannot be used without signing in.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode == RESULT_OK) {
	    	if (requestCode == 1) {
	    		// Set the label
	    	    SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
	    		lblNo.setText(prefs.getString("user", null));
	    		// Switch to status
	    		((home)profile.this.getParent()).getTabHost().setCurrentTabByTag("Status");
	    	}
			// Ask the service to register
	    	Intent i = new Intent(getApplicationContext(), KryptosService.class);
	        i.putExtra("Register", true);
	        startService(i);
    	} else if (requestCode == 2) {
			// Ask the service to register
	    	Intent i = new Intent(getApplicationContext(), KryptosService.class);
	        i.putExtra("Register", true);
	        startService(i);
    	} else {
    		startActivityForResult(new Intent(this, login.class), 1);
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back is consumed here so the key never closes this screen; other keys keep their default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	return true;
        }
        else  {
        	return super.onKeyDown(keyCode, event);
        }
    }
}
