package com.zenvetia.viatalkbt.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.DialogFragment;

import com.zenvetia.viatalkbt.R;

/**
 * Warns that recording cannot start while an input method holds the microphone.
 * Its positive button sends message 1 to the caller's handler, which opens the input-method picker.
 */
public class RecordingWarningDlg extends DialogFragment {
	
	private Handler mHandler = null;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.app_name)
		.setIcon(R.drawable.app_icon)
		.setMessage(R.string.str_recording_warning)
		.setPositiveButton(R.string.str_confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mHandler != null)
							mHandler.sendEmptyMessage(1);
					}
		})
		.setNegativeButton(R.string.str_cancel, null)
		.create();
	}
	
	public static RecordingWarningDlg newInstance(Handler handler) {
		RecordingWarningDlg dlg = new RecordingWarningDlg();
		dlg.setHandler(handler);
		return dlg;
	}
	
	private void setHandler(Handler handler) {
		mHandler = handler;
	}
}
