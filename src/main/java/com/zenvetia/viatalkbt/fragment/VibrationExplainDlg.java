/*
 * Shows a plain alert whose message is picked from three strings by a minute count passed through
 * the fragment arguments; its only button dismisses it.
 */
package com.zenvetia.viatalkbt.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.zenvetia.viatalkbt.R;

public class VibrationExplainDlg extends DialogFragment
{
	public static VibrationExplainDlg newInstance(int minute)
	{
		VibrationExplainDlg fragment = new VibrationExplainDlg();
		
		// Provide params to the new fragment instance
        Bundle args = new Bundle();
        args.putInt("MINUTE", minute);
        fragment.setArguments(args);
        
        return fragment;
    }
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		// The instance must come from newInstance, since getArguments() is otherwise null. Over 5
		// picks the first text, 3 through 5 the second, and anything else (including 0 or
		// negative) the time-up text; for example, 5 shows the over-2 message.
		int minute= getArguments().getInt("MINUTE");
		String strMessage;
		
		if (minute > 5)
		{
			strMessage = getString(R.string.vibration_tip_over_5_min);
		}
		else if (minute > 2)
		{
			strMessage = getString(R.string.vibration_tip_over_2_min);
		}
		else
		{
			strMessage = getString(R.string.vibration_tip_only_time_up);
		}
		
		
		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.app_name)
		.setIcon(R.drawable.app_icon)
		.setMessage(strMessage)
		.setPositiveButton(R.string.str_yes, null).create();
	}
}
