/*
 * Builds a one-button warning alert with the app icon; its null OK listener means the button only
 * closes the dialog.
 */
package com.zenvetia.viatalkbt.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.zenvetia.viatalkbt.R;

/**
 * Google voice recognition is not available on this phone.
 */
public class RecognitionWarningDlg extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.str_warning)
		.setIcon(R.drawable.app_icon)
		.setMessage(R.string.str_recognition_warning)
		.setPositiveButton(R.string.str_ok, null)
		.create();
	}
}
