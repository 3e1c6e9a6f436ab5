/*
 * Builds a Yes/No alert whose Yes button ends the hosting activity, calling MainActivity's
 * doFinish first when that is the host.
 */
package com.zenvetia.viatalkbt.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.MainActivity;

/**
 * Back on any page asks before the app ends; Yes ends it.
 */
public class ExitAppDlg extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.app_name)
		.setIcon(R.drawable.app_icon)
		.setMessage(R.string.str_exit_app)
		.setPositiveButton(R.string.str_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Activity activity = getActivity();
						// doFinish runs before finish and only for a MainActivity host. Any other
						// host is simply finished, and when the dialog is detached and there is no
						// activity, Yes does nothing.
						if (activity instanceof MainActivity)
							((MainActivity) activity).doFinish();
						if (activity != null)
							activity.finish();
					}
		})
		.setNegativeButton(R.string.str_no, null)
		.create();
	}

	public static ExitAppDlg newInstance() {
		return new ExitAppDlg();
	}
}
