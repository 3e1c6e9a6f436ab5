/*
 * Shows a single-button alert whose message is chosen between a Windows string and a Mac string by
 * a boolean. newInstance stores that boolean in the fragment arguments, and onCreateDialog reads
 * it back from them, with missing arguments giving the Mac message. The Yes button's listener has
 * an empty body.
 */
package com.zenvetia.viatalkbt.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.zenvetia.viatalkbt.R;

public class ConfirmUrlDlg extends DialogFragment {
	
	private boolean mIsWindows = false;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The flag is kept in the arguments, so a dialog the system recreates keeps it.
		mIsWindows = getArguments() != null && getArguments().getBoolean("isWindows");
		if (mIsWindows) {
			return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.app_name)
			.setIcon(R.drawable.app_icon)
			.setMessage(R.string.str_confirm_url_windows)
			.setPositiveButton(R.string.str_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
			})
			.create();
		} else {
			return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.app_name)
			.setIcon(R.drawable.app_icon)
			.setMessage(R.string.str_confirm_url_mac)
			.setPositiveButton(R.string.str_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
			})
			.create();
		}
	}
	
	public static ConfirmUrlDlg newInstance(boolean isWindows) {
		ConfirmUrlDlg dlg = new ConfirmUrlDlg();
		dlg.setIsWindows(isWindows);
		return dlg;
	}
	
	/**
	 * Called from newInstance on a fresh instance; it replaces the arguments Bundle with one
	 * holding only the flag.
	 */
	private void setIsWindows(boolean isWindows) {
		mIsWindows = isWindows;
		Bundle args = new Bundle();
		args.putBoolean("isWindows", isWindows);
		setArguments(args);
	}
}
