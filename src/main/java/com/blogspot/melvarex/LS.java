package com.blogspot.melvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Shows only a dialog, with no layout of its own; both buttons, and cancelling it, close the
 * activity.
 */
public class LS extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// Alerta para instalar LS
		
		AlertDialog.Builder alt_bld= new AlertDialog.Builder(this);
	      alt_bld
	     .setMessage(getString(R.string.texto_ls))
	     .setIcon(R.drawable.icon)
	     .setTitle(getString(R.string.titulo_ls))
	     .setNeutralButton(getString(R.string.noinstall_ls), new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int whichButton) {
		           finish();
		       }
	     })
	     .setOnCancelListener(new DialogInterface.OnCancelListener() {
		       public void onCancel(DialogInterface dialog) {
		           finish();
		       }
	     })
	      .setPositiveButton(getString(R.string.install_ls), new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int id) {	        	 
	                     // Opens the store listing of the LockScreen package (nothing, without a
	                     // store), then finishes so that coming back does not show the dialog again.
	                     try {
	                         startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.blogspot.melvarex.LockScreen")));
	                     } catch (ActivityNotFoundException e) {
	                         e.printStackTrace();
	                     }
	                     finish();
		         }
		      }).show();

	}

}
