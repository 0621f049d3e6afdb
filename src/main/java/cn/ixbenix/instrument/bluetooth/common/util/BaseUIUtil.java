/*
 * Static helpers that give an activity's action bar a logo, ask the media scanner to index a file,
 * and show a one-button alert.
 */
package cn.ixbenix.instrument.bluetooth.common.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cn.ixbenix.instrument.bluetoothcommon.BT;
import cn.ixbenix.instrument.bluetoothcommon.BluetoothManager2;

import java.io.File;

public class BaseUIUtil {
	
	public static void enableUserLogo(Activity context) {
	    ActionBar mActionBar = context.getActionBar();
	    int resid = BluetoothManager2.getInstance().getUserLogoResId();
	    // A non-positive id means no user logo, so the action bar keeps its current logo and icon;
	    // the home button is enabled either way.
	    if(resid > 0) {
	    	mActionBar.setLogo(resid);
	    	mActionBar.setIcon(resid);
	    }
	    
	    mActionBar.setHomeButtonEnabled(true);
	    mActionBar.setDisplayShowHomeEnabled(true);
	}
	
	public static void enabledBack(Activity context) {
		// Both action-bar helpers need an activity whose theme provides an action bar, because
		// getActionBar is used without a check.
		ActionBar mActionBar = context.getActionBar();
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setLogo(BluetoothManager2.getInstance().getLogoResId());
		mActionBar.setIcon(BluetoothManager2.getInstance().getLogoResId());
		mActionBar.setDisplayShowHomeEnabled(true);
	}
	
	public static void scanFile(Context context, String path) {
        Intent scanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(path));
        scanIntent.setData(contentUri);
        context.sendBroadcast(scanIntent);
	}
 
	public static void showAlert(String title, String msg, Activity context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(BT.ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    }
		});
		AlertDialog alert = builder.create();
		// The OK handler is empty because the dialog closes itself when a button is pressed.
		alert.show();
		
	}
	

}
