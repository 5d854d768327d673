/*
 * Full-screen dialog that creates a Phonebook row or edits an existing one for the contacts
 * activity. Before show, the caller sets item to edit an existing contact or no to pre-fill the
 * number, because onCreate reads these fields when it builds the form. Photo picking is started
 * through the opener's startActivityForResult, and the opener passes the chosen bitmap back
 * through imageSelected. Save checks the number and first name, writes the row and any photo file,
 * then dismisses; Cancel sets cancelled so the opener skips reloading its list.
 */
package com.torsalor.kryptos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.security.SecureRandom;

public class contacts_dlg extends Dialog implements View.OnClickListener
{
	private AlertDialog alert;	
	private TextView lblCaption;
	private EditText tfFirstName;
	private EditText tfLastName;
	private EditText tfNo;
	private contacts opener;
	private Button btnCancel;
	private Button btnSave;
	private ImageButton btnPhoto;
	/**
	 * The picked image, already scaled to 48x48; it stays null unless a photo is chosen in this
	 * dialog, and then saving leaves the Photo column unchanged.
	 */
	private Bitmap photo;
	
	public String no;
	public contacts.contactsListItem item;
	/**
	 * Set only by Cancel and read by the opener's dismiss listener.
	 */
	public boolean cancelled;
	
	/**
	 * Keeps the opener because picking a photo and writing its file both go through that activity.
	 */
	public contacts_dlg (contacts opener) 
	{
		super(opener, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);		
		
		this.opener = opener;
	}	

	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
	        setContentView(R.layout.contacts_dlg);  
	        
	    this.tfFirstName = (EditText)this.findViewById(R.id.tfFirstName);
	    this.tfLastName = (EditText)this.findViewById(R.id.tfLastName);
	    this.tfNo = (EditText)this.findViewById(R.id.tfId);
	    
	    this.btnPhoto = (ImageButton)findViewById(R.id.btnPhoto);
		this.btnPhoto.setOnClickListener(this);
	    
	    this.btnCancel = (Button)findViewById(R.id.btnCancel);
		this.btnCancel.setOnClickListener(this);
		
	    this.btnSave = (Button)findViewById(R.id.btnSave);
	    this.btnSave.setOnClickListener(this);
	    
	    // Edit mode takes precedence over a preset number, and the caption changes only in edit
	    // mode.
	    if (this.item != null) 
	    {
	    	this.lblCaption = (TextView)findViewById(R.id.label);
	    	this.lblCaption.setText("Edit Contact");
	    	this.tfNo.setText(this.item.no);
	    	this.tfFirstName.setText(this.item.name);
	    	this.tfLastName.setText(this.item.surname);
	    }
	    else if (this.no != null)
	    	this.tfNo.setText(this.no);
	}

	
	@Override
	public void dismiss ()
	{
		// Every dismissal through this method closes any validation alert still showing and hides
		// the keyboard first; save, cancel and the opener's dismiss() all use it.
		if (this.alert != null)
		{
			this.alert.dismiss();
			this.alert = null;
		}
						
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.tfNo.getWindowToken(), 0);
		
		super.dismiss();		
	}
	
	
	public void onClick (View v)
	{
		// Any view other than the photo or cancel button is treated as Save.
		if (v == this.btnPhoto)
			photoClick();
		else if (v == this.btnCancel)
			cancelClick();
		else						
			saveClick();
	}
	
	
	/**
	 * The number is checked before the first name, so with both blank only the number alert
	 * appears and focus goes to that field. The last name may be empty and is then stored as an
	 * empty string.
	 */
	private void saveClick() 
	{
		// Check for empty fields		
    	if (this.tfNo.getText().length() == 0)
    	{		 
    		this.tfNo.requestFocus();				
    		this.alert = new AlertDialog.Builder(this.getContext())
		    .setTitle("Incorrect Entry")
		    .setMessage("Please enter the Kryptos ID.")
		    .setNeutralButton("Close", new DialogInterface.OnClickListener() 
		    {
		        public void onClick (DialogInterface dialog, int which) 
		        {
		        	alert = null;
		        }
		    }).show();
    	}		    
    	else if (this.tfFirstName.getText().length() == 0)
    	{		 
    		this.tfFirstName.requestFocus();				
    		this.alert = new AlertDialog.Builder(this.getContext())
		    .setTitle("Incorrect Entry")
		    .setMessage("Please enter the first name.")
		    .setNeutralButton("Close", new DialogInterface.OnClickListener() 
		    {
		        public void onClick (DialogInterface dialog, int which) 
		        {
		        	alert = null;
		        }
		    }).show();
    	}		    
    	else
    	{	    		
    		if (this.tfLastName.getText().length() == 0)
    			this.tfLastName.setText("");
    		
	       	DatabaseHelper helper = new DatabaseHelper(this.getContext());
	        SQLiteDatabase db = helper.getWritableDatabase();
	        
	        ContentValues cv = new ContentValues();
	        cv.put("No", this.tfNo.getText().toString());
	        cv.put("Name", this.tfFirstName.getText().toString());
	        cv.put("Surname", this.tfLastName.getText().toString());
	        
	        // The photo is stored as PNG under a random 15-character name in the opener's private
	        // files. Only that name goes into the Photo column, once the file is written. PNG is
	        // lossless, so the quality value 90 has no effect.
	        if (this.photo != null)
	        {
	        	String fileName = this.getRndStringWithLength(15);
	        	
	        	try
				{
	        	 	FileOutputStream out = this.opener.openFileOutput(fileName, Context.MODE_PRIVATE);
	        	 	this.photo.compress(Bitmap.CompressFormat.PNG, 90, out);
	        	 	out.close();
	        	 	// Photo is set only after the file is written and closed; if writing fails,
	        	 	// the exception is ignored and the row is saved without changing Photo.
	        	 	cv.put("Photo", fileName);
				}
		     	catch (Exception e)    					  
		     	{    						     		
		     		
		     	}	
	        }	        
				        
	        // Inserts a new contact, with Id as the null-column hack, or otherwise updates the
	        // edited item's row by its id.
	        if (this.item == null) db.insert("Phonebook", "Id", cv);
	        else db.update("Phonebook", cv, "Id = ?", new String[] { String.valueOf(this.item.id) });		       
	        
	        db.close();
	        
	        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.tfNo.getWindowToken(), 0);
				        		       
	        this.dismiss();		        
    	}
	}
	
	
	private void cancelClick() 
	{
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.tfNo.getWindowToken(), 0);
		
		// Set before dismiss so the opener's dismiss listener sees it and skips the reload.
		this.cancelled = true;
		this.dismiss();		
	}
	
	
    private void photoClick() 
    {       	 
		Intent i = new Intent(Intent.ACTION_PICK);

		i.setType("image/*");
		
		// Request code 1 goes to the opener, whose onActivityResult hands the result back through
		// imageSelected.
		this.opener.startActivityForResult(i, 1);		
	}
    
    
    /**
     * Builds a name from 62 letters and digits, one character per random byte: each byte is read
     * as 0 to 255 and reduced modulo 62, so the byte -1 becomes 255 % 62 = 7, the letter H.
     * Returns null if the SHA1PRNG algorithm is unavailable.
     */
    private String getRndStringWithLength (int length)     
	{
		StringBuilder randomStr = new StringBuilder(length);
		String pool = "ABCDEFGHIJKLMNOPQRSTUVYZXWabcdefghijklmnopqrstuvyzxw1234567890";
		byte[] buffer;

		buffer = new byte[length];			

		try 	
		{		
			SecureRandom.getInstance("SHA1PRNG").nextBytes(buffer);
		}
		catch (Exception e) 
		{ 
			return null;
		}  	  			

		for (byte b : buffer) 
			randomStr.append(pool.charAt((b & 0xFF) % pool.length()));

		return randomStr.toString();
	}   

    
    public void imageSelected (Bitmap bmp)
	{
    	// Scales to a 48x48 filtered thumbnail without keeping the aspect ratio; a later pick
    	// replaces it.
    	this.photo = Bitmap.createScaledBitmap(bmp, 48, 48, true);    	
	}    
}
