/*
 * Signs the user in. It checks that both fields are filled, builds a device identifier and posts a
 * login command on a background task. On a "success" reply it saves the entered credentials in the
 * "Prefs" preferences, which invite later reads, then returns RESULT_OK and finishes. The signup
 * button instead starts signup for a result, and a RESULT_OK from it opens manage. The back key is
 * consumed, so it does not close this screen.
 */
package com.torsalor.kryptos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class login extends Activity implements View.OnClickListener  
{   
	//Members	
	private ProgressDialog busyDlg;
	private EditText tfUser, tfPass;
	private Button btnSignup, btnLogin;
	
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.login);	
        
        //Get pointers to UI controls
        tfUser = (EditText) findViewById(R.id.tfUser);
		tfUser.setTypeface(Typeface.DEFAULT);
        tfPass = (EditText) findViewById(R.id.tfPass);        
		// Password inputs default to a monospace face; resetting both fields to the default face
		// keeps them looking the same.
		tfPass.setTypeface(Typeface.DEFAULT);
        btnSignup = (Button) findViewById(R.id.btnSignup);
        btnSignup.setOnClickListener(this);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this); 
        
        //Initialize the busy dialog
		busyDlg = new ProgressDialog(this);
		busyDlg.setCancelable(false);
		busyDlg.setIndeterminate(true);
		busyDlg.setMessage("Please wait...");
    }    

	@Override
	public void onClick(View v) 
	{
		//Login button
		if(v == btnLogin)
			loginClick();
		else
			signupClick();
	}
	
	private void loginClick()
	{							
		// The username is checked before the password. The length test runs on the untrimmed text,
		// so a field of only spaces passes here but is sent empty after trim().
		if(tfUser.getText().length() == 0)
		{
			tfUser.requestFocus();
			new AlertDialog.Builder(this).setTitle("Incorrect Entry")
					 					 .setMessage("Please enter your Kryptos ID.")
					 					 .setNeutralButton("Close", null).show();
		}
		else if(tfPass.getText().length() == 0)
		{
			tfPass.requestFocus();
			new AlertDialog.Builder(this).setTitle("Incorrect Entry")
					 					 .setMessage("Please enter your password.")
					 					 .setNeutralButton("Close", null).show();
		}
		else
		{
			//Get the device's unique id
			final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Prefixing with "" turns a null result into the text "null", so the hashCode calls
			// below cannot throw.
			final String tmDevice = "" + tm.getDeviceId();
			final String tmSerial = "" + tm.getSimSerialNumber();
			final String androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			// The high 64 bits come from the Android ID hash. The low 64 bits take the device ID
			// hash in their upper half, ORed with the SIM serial hash. The same three inputs
			// always give the same UUID.
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
			final String deviceID = deviceUuid.toString(); 		
			
			//Hide keyboard automatically
	    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(tfUser.getWindowToken(), 0);
	    	busyDlg.show();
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
						
						//Prepare data
				        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				        params.add(new BasicNameValuePair("command","login"));
				        params.add(new BasicNameValuePair("username",tfUser.getText().toString().trim()));
				        params.add(new BasicNameValuePair("password",tfPass.getText().toString().trim()));
				        // Sends the derived ID with the credentials, so the server can answer
				        // "error_device_already_used".
				        params.add(new BasicNameValuePair("device",deviceID));
				        
				        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				        httppost.setEntity(entity);
				        HttpResponse response = httpclient.execute(httppost);
				        // A non-200 status leaves retVal null and shows the Connection Error
				        // dialog, the same as a network failure.
				        if(response.getStatusLine().getStatusCode() == 200)
				        {
				        	ByteArrayOutputStream os = new ByteArrayOutputStream();
				        	response.getEntity().writeTo(os);
				        	retVal = new String(os.toByteArray());
				        }			            
				        httpclient.getConnectionManager().shutdown();
					}
					catch(Exception e)
					{
						retVal = null;
					}
					
					return retVal;
				}
				
				@Override
				protected void onPostExecute(String retVal)
				{
					try
					{
						// Any exception from closing the busy dialog is ignored, so the reply is
						// still handled.
						busyDlg.dismiss();
					}
					catch(Exception e)
					{				
					}
					
					if(retVal == null)
					{
						new AlertDialog.Builder(login.this).setTitle("Connection Error")
								 							   .setMessage("Cannot connect to the server. Please check your internet connection.")
								 							   .setNeutralButton("Close", null).show();
					}
					else if(retVal.equals("success"))
					{
						//Save the login as preference
						SharedPreferences prefs = getSharedPreferences("Prefs",MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
				           editor.putString("user", tfUser.getText().toString());
				           editor.putString("pass", tfPass.getText().toString());
				           // commit() writes synchronously, so the credentials are stored before
				           // this activity finishes.
				           editor.commit();
								
				        // Returns RESULT_OK to whichever activity started this one.
				        setResult(RESULT_OK);
				        finish();
					}
					else if(retVal.equals("error_device_already_used"))
					{
						new AlertDialog.Builder(login.this).setTitle("Error")
												 		   .setMessage("This device has already been used to activate or create an account before.")
												 		   .setNeutralButton("Close", null).show();
					}
					else if(retVal.equals("error_upgrade_needed"))
					{
						new AlertDialog.Builder(login.this).setTitle("Error")
												 		   .setMessage("Please upgrade your Kryptos to the latest version.")
												 		   .setNeutralButton("Close", null).show();
					}
					else
					{
						new AlertDialog.Builder(login.this).setTitle("Error")
													   .setMessage("Incorrect Username/password.")
													   .setNeutralButton("Close", null).show();		
					}
				}
			}.execute();			
		}							
	}
	
	private void signupClick()
	{				
		//Switch to Signup view controller
        Intent intent = new Intent(login.this,signup.class);
        // The request code 1 is not checked in onActivityResult, which looks only at the result
        // code.
        startActivityForResult(intent, 1);            
	}		      
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			//Swallow the back key
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Only RESULT_OK from signup opens manage. This screen is not finished, so it shows again
        // once manage closes.
        if (resultCode == RESULT_OK) 
        {          
          //Show manage intent
          startActivity(new Intent(login.this,manage.class));
        } 
    }
	
}
