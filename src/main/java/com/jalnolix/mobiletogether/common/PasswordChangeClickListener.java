/*
 * Handles the password dialog's positive button: checks the entered passwords, starts a
 * password-change ProgressTask for the chosen server, then closes the dialog, using the view,
 * activity and dialog held by PasswordDialogShowListener.
 */
package com.jalnolix.mobiletogether.common;

import android.view.View;
import android.widget.EditText;

import com.jalnolix.mobiletogether.R;

class PasswordChangeClickListener implements android.view.View.OnClickListener {

	final PasswordDialogShowListener psl;
    
    PasswordChangeClickListener(PasswordDialogShowListener l)
    {
    	this.psl = l;
    }
    
	public void onClick(View v) {
		final EditText oldedit = (EditText) psl.view.findViewById(R.id.oldpassword_edit);
    	final EditText newedit = (EditText) psl.view.findViewById(R.id.newpassword_edit);
    	final EditText reedit = (EditText) psl.view.findViewById(R.id.retype_password_edit);

    	String oldpass = oldedit.getText().toString();
    	String newpass = newedit.getText().toString();
    	String repass = reedit.getText().toString();
    	// Each failed check shows a message and returns without dismissing, so the entries can be
    	// corrected in the open dialog.
    	if (!newpass.equals(repass))
    	{
    		psl.activity.showMessageBox(R.string.mobcore_PasswordsDoNotMatchText);
    		return;
    	}
    	if (newpass.equals(oldpass))
    	{
    		psl.activity.showMessageBox(R.string.mobcore_PasswordMustBeDifferent);
    		return;
    	}
    	// The settings path wins and uses the pending server name, else the current server. If
    	// neither field is set no task starts but the dialog still closes.
    	if (psl.activity.m_TaskSettingsSafe!=null)
    	{
        	String name;
        	if (psl.activity.m_sServerNameToHandle!=null)
        	{
        		name = psl.activity.m_sServerNameToHandle;
        	}
        	else
        	{
        		name = psl.activity.getSettings().getCurrentServer().name;
        	}
        	psl.activity.onExecuteAsyncTask(new ProgressTask(psl.activity, psl.activity.getSettings(), name, oldpass, newpass));
    	}
    	else if (psl.activity.m_ServerToChangePassword!=null)
    	{
    		psl.activity.onExecuteAsyncTask(new ProgressTask(psl.activity, psl.activity.m_ServerToChangePassword.name, oldpass, newpass));
    	}
    	
    	psl.activity.m_TaskSettingsSafe = null;
    	
    	psl.dialog.dismiss(); 
		
	}
}
