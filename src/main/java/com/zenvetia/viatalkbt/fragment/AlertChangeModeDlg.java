package com.zenvetia.viatalkbt.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.zenvetia.viatalkbt.R;

/**
 * Shown on the first switch to sentence mode: text now collects in the box until Send.
 */
public class AlertChangeModeDlg extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.str_non_auto_send)
		.setIcon(R.drawable.app_icon)
		.setMessage(R.string.str_change_mode_explain)
		.setPositiveButton(R.string.str_ok, null)
		.create();
	}

	/**
	 * Takes no arguments, so a copy the system rebuilds with the no-argument constructor is the
	 * same.
	 */
	public static AlertChangeModeDlg newInstance() {
		return new AlertChangeModeDlg();
	}
}
