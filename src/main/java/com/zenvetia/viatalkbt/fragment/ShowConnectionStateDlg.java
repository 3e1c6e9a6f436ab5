/*
 * Shows an alert that reports the connection state from a boolean it receives at creation. When
 * connected, the alert shows a next-step message, and its Yes button moves the hosting
 * MainActivity to tip page 2. Otherwise it shows a retry message, and Yes only closes the dialog.
 * The flag is stored in the fragment arguments so the dialog can be rebuilt from them.
 */
package com.zenvetia.viatalkbt.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.MainActivity;

public class ShowConnectionStateDlg extends DialogFragment 
{
	/**
	 * Also kept in the arguments, so a dialog the system recreates keeps it.
	 */
	private boolean mIsConnected = false;
	
	/**
	 * Goes through setIsConnected so the flag lands in both the field and the arguments before the
	 * dialog is shown.
	 */
	public static ShowConnectionStateDlg newInstance(boolean isConnected)
	{
		ShowConnectionStateDlg fragment = new ShowConnectionStateDlg();
		
		fragment.setIsConnected(isConnected);
		
        return fragment;
    }
	
	private void setIsConnected(boolean isConnected)
	{
		mIsConnected = isConnected;
		Bundle args = new Bundle();
		args.putBoolean("isConnected", isConnected);
		setArguments(args);
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		// Reading from the arguments rather than the field lets a recreated instance, whose field
		// starts out false, get the passed value back; missing arguments count as not connected.
		mIsConnected = getArguments() != null && getArguments().getBoolean("isConnected");
		if (mIsConnected)
		{
			return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.app_name)
			.setIcon(R.drawable.app_icon)
			.setMessage(R.string.str_ble_state_ok_next_step)
			.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// getActivity() returns null once the fragment is detached, so the tip page is
					// changed only while an activity is attached.
					if (getActivity() != null)
					{
						((MainActivity)getActivity()).setTipPage(2);
					}
				}
			}).create();
		}
		else
		{
			return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.app_name)
			.setIcon(R.drawable.app_icon)
			.setMessage(R.string.str_ble_state_not_ok_retry)
			.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					
				}
			}).create();
		}
	}

}
