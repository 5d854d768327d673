/*
 * Collects sign-up details, checks them on the device, then posts them with a derived device ID to
 * the sign-up API on a background task. doneClick runs the field checks in a fixed order and stops
 * at the first problem. Only when all pass does it build the device ID, hide the keyboard, show
 * the blocking progress dialog and start the AsyncTask. The task returns the response body for an
 * HTTP 200 and null otherwise, and onPostExecute turns that into a dialog, finishing with
 * RESULT_OK only for a success reply.
 */
package com.torsalor.kryptos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class signup extends Activity implements View.OnClickListener {
	private EditText tfFirstName;
	private EditText tfLastName;
	private EditText tfKryptosID;
	private EditText tfPassword1;
	private EditText tfPassword2;
	private EditText tfEmail;
	/**
	 * Optional, since no check requires it; it is sent trimmed and possibly empty.
	 */
	private EditText tfReferralCode;
	private Button btnCancel;
	private Button btnDone;
	
    /**
     * Created once in onCreate and not cancelable, so the user cannot dismiss it and act on the
     * form while the request is out.
     */
    private ProgressDialog busyDlg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup);
        
        tfFirstName = (EditText) findViewById(R.id.tfFirstName);
        tfLastName = (EditText) findViewById(R.id.tfLastName);
        tfKryptosID = (EditText) findViewById(R.id.tfUser);
        tfPassword1 = (EditText) findViewById(R.id.tfPass1);
        tfPassword1.setTypeface(Typeface.DEFAULT);
        tfPassword2 = (EditText) findViewById(R.id.tfPass2);
        tfPassword2.setTypeface(Typeface.DEFAULT);
        tfEmail = (EditText) findViewById(R.id.tfEmail);
        tfReferralCode = (EditText) findViewById(R.id.tfReferral);

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnDone = (Button) findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);
        
        busyDlg = new ProgressDialog(this);
        busyDlg.setCancelable(false);
        busyDlg.setIndeterminate(true);
        busyDlg.setMessage("Please wait...");
    }
    
    public void onClick(View v) {
        if (v == btnCancel)
        	cancelClick();
        else
        	doneClick();
    }
    
    /**
     * Checks run in order: first name, last name, ID, password, repeated password, match, email.
     * The first failing check focuses its field (except the mismatch check) and shows a dialog,
     * and nothing is sent.
     */
    private void doneClick() {
        if (tfFirstName.getText().length() == 0) {
        	tfFirstName.requestFocus();
	    	new AlertDialog.Builder(this)
			.setTitle("Incorrect Entry")
			.setMessage("Please enter your first name.")
			.setNeutralButton("Close", null)
			.show();
		} else if (tfLastName.getText().length() == 0) {
        	tfLastName.requestFocus();
	    	new AlertDialog.Builder(this)
			.setTitle("Incorrect Entry")
			.setMessage("Please enter your last name.")
			.setNeutralButton("Close", null)
			.show();
		} else if (tfKryptosID.getText().length() == 0) {
        	tfKryptosID.requestFocus();
	    	new AlertDialog.Builder(this)
			.setTitle("Incorrect Entry")
			.setMessage("Please enter your preferred Kryptos ID.")
			.setNeutralButton("Close", null)
			.show();
		} else if (tfPassword1.getText().length() == 0) {
        	tfPassword1.requestFocus();
	    	new AlertDialog.Builder(this)
			.setTitle("Incorrect Entry")
			.setMessage("Please enter your password.")
			.setNeutralButton("Close", null)
			.show();
		} else if (tfPassword2.getText().length() == 0) {
        	tfPassword2.requestFocus();
	    	new AlertDialog.Builder(this)
			.setTitle("Incorrect Entry")
			.setMessage("Please enter your password again.")
			.setNeutralButton("Close", null)
			.show();
		} else if (!tfPassword1.getText().toString().equals(tfPassword2.getText().toString())) {
	    	new AlertDialog.Builder(this)
			.setTitle("Incorrect Entry")
			.setMessage("Password fields do not match.")
			.setNeutralButton("Close", null)
			.show();
		} else if (tfEmail.getText().length() == 0) {
        	tfEmail.requestFocus();
	    	new AlertDialog.Builder(this)
			.setTitle("Incorrect Entry")
			.setMessage("Please enter your email address.")
			.setNeutralButton("Close", null)
			.show();
		} else {
        	// Generate a machine id based on the IMEI, SIM serial and Android id
		    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		    // Prefixing with an empty string turns a null reading into the text null, so hashCode
		    // is never called on null.
		    String tmDevice = "" + tm.getDeviceId();
		    String tmSerial = "" + tm.getSimSerialNumber();
		    String androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		    // The UUID's high 64 bits are the Android ID's hash. Its low bits combine the device
		    // ID hash, shifted into the upper 32 bits, with the SIM serial hash, so the same three
		    // readings always give the same ID.
		    UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		    final String deviceID = deviceUuid.toString();
			
        	InputMethodManager imm = (InputMethodManager)getSystemService(
        			Context.INPUT_METHOD_SERVICE);
        	// The keyboard is hidden before the progress dialog appears.
        	imm.hideSoftInputFromWindow(tfEmail.getWindowToken(), 0);

        	busyDlg.show();

        	// The network call runs off the UI thread in doInBackground, and onPostExecute runs
        	// back on the UI thread to show the result.
        	new AsyncTask<Void, Void, String>() {
        	  @Override
              protected String doInBackground(Void... unused) {
            	  String retVal = null;
            	  
            	  try {
	                  DefaultHttpClient httpclient = new DefaultHttpClient();  
	                  HttpPost httppost = new HttpPost("https://www.service.example/api/");
	  
	                  // Username, password and referral code are trimmed, while email and names
	                  // are sent as typed; the form is URL-encoded as UTF-8.
	                  ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	                  params.add(new BasicNameValuePair("command", "sign_up"));
	                  params.add(new BasicNameValuePair("username", tfKryptosID.getText().toString().trim()));
	                  params.add(new BasicNameValuePair("password", tfPassword1.getText().toString().trim()));
	                  params.add(new BasicNameValuePair("email", tfEmail.getText().toString()));
	                  params.add(new BasicNameValuePair("firstname", tfFirstName.getText().toString()));
	                  params.add(new BasicNameValuePair("lastname", tfLastName.getText().toString()));
	                  params.add(new BasicNameValuePair("device", deviceID));
	                  params.add(new BasicNameValuePair("referral", tfReferralCode.getText().toString().trim()));
	                  
	                  UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
	                  httppost.setEntity(entity);
	                  HttpResponse response = httpclient.execute(httppost);
	                  // Only a 200 status gives a body. Any other status, or any exception, leaves
	                  // retVal null, which onPostExecute reports as a connection error.
	                  if (response.getStatusLine().getStatusCode() == 200) {
		                  ByteArrayOutputStream os = new ByteArrayOutputStream();
		                  response.getEntity().writeTo(os);
		                  retVal = new String(os.toByteArray());
	                  }
	                  httpclient.getConnectionManager().shutdown();
            	  } catch (Exception e1) {
            	  }
                  return retVal;
              }
              
              @Override
              protected void onPostExecute(String retVal) {
              	// Exceptions from dismissing are ignored so the result dialog is still shown.
              	try { busyDlg.dismiss(); } catch (Exception e1) {  }

            	  if (retVal == null) {
        	    	  new AlertDialog.Builder(signup.this)
        	    			.setTitle("Connection Error")
        	    			.setMessage("Cannot connect to the server. Please check your internet connection.")
        	    			.setNeutralButton("Close", null)
        	    			.show();
            	  } else {
            		  // The body is matched as exact text against known replies, so anything else,
            		  // including a known reply with surrounding whitespace, gets the generic
            		  // error.
            		  if (retVal.equals("success")) {
                    	// Get rid of the old credentials
        	 	    	SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
        	 		    SharedPreferences.Editor editor = prefs.edit();
        	 		    // Stored user and pass become empty strings rather than being removed.
        	 		    editor.putString("user", "");
        	 		    editor.putString("pass", "");
        	 		    editor.commit();
        			    
        	    	    new AlertDialog.Builder(signup.this)
		    			.setTitle("Info")
		    			.setMessage("Your account has been created but in order to call someone or take calls, you need to pay for a subscription via extend your account section in our member services. We'll take you there now.")
		    			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The caller gets RESULT_OK only after the user closes this
								// dialog.
								setResult(RESULT_OK);
								finish();
							}
		    			})
		    			.show();
                	  } else if(retVal.equals("error_username_already_taken")) {
            	    	  new AlertDialog.Builder(signup.this)
                			.setTitle("Error")
                			.setMessage("Kryptos ID you entered has already been taken.")
                			.setNeutralButton("Close", null)
                			.show();
                	  } else if(retVal.equals("error_device_already_used")) {
            	    	  new AlertDialog.Builder(signup.this)
                			.setTitle("Error")
                			.setMessage("This device has already been used to create an account before.")
                			.setNeutralButton("Close", null)
                			.show();
                	  } else if(retVal.equals("error_email_invalid")) {
            	    	  new AlertDialog.Builder(signup.this)
                			.setTitle("Error")
                			.setMessage("Email address you entered is invalid.")
                			.setNeutralButton("Close", null)
                			.show();
                	  } else {
		    	    	  new AlertDialog.Builder(signup.this)
		            			.setTitle("Error")
		            			.setMessage("Couldn't create the user.")
		            			.setNeutralButton("Close", null)
		            			.show();
                	  }
            	  }
              }
        	}.execute();
        }
    }

    /**
     * RESULT_CANCELED tells the caller no account was made.
     */
    private void cancelClick() {
    	setResult(RESULT_CANCELED);
    	finish();
    }
}
