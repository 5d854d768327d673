package com.torsalor.kryptos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class manage extends Activity implements View.OnClickListener
{
	//Members
	private ProgressDialog busyDlg;
		
	/** Called when the activity is first created. */    
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.manage);	
        
        //Get pointers to UI controls
        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        
        //Initialize the busy dialog
		busyDlg = new ProgressDialog(this);
		busyDlg.setCancelable(false);
		busyDlg.setIndeterminate(true);
		busyDlg.setMessage("Please wait...");
        
		//Get pointer to UI controls for browser  
        WebView browser = (WebView) findViewById(R.id.browser);
		browser.getSettings().setUseWideViewPort(true);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.setInitialScale(0);
				
		//Pass the webview client for handling events
        browser.setWebViewClient(new WebViewClient() 
        {			
			@Override
        	public void onPageFinished(WebView view,String url)
        	{
        		try
    			{
    				busyDlg.dismiss();
    			} 				
    			catch(Exception e)
    			{			
    			}
        	}});
        
        busyDlg.show();
        browser.loadUrl("https://www.voiceline.example/?module=members");        
	}       

	@Override
	protected void onDestroy()
	{
		//A page still loading leaves the busy dialog showing
		busyDlg.dismiss();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) 
	{
		setResult(RESULT_OK);
        finish();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{
		return super.onKeyDown(keyCode, event);
	}
				
}
