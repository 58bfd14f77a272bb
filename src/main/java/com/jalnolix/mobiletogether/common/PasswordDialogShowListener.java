/*
 * When the password dialog shows, gives its positive button a PasswordChangeClickListener, which
 * dismisses the dialog only after the input passes its checks.
 */
package com.jalnolix.mobiletogether.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

class PasswordDialogShowListener implements DialogInterface.OnShowListener {

    final MobileTogetherActivityBase activity;
	final AlertDialog dialog;
	final View view;
    
    PasswordDialogShowListener(MobileTogetherActivityBase a, AlertDialog d, View v)
    {
    	activity = a;
    	dialog = d;
    	view = v;
    }

	public void onShow(DialogInterface d) {

		Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		b.setOnClickListener(new PasswordChangeClickListener(this));
		
	}
}
