package com.zenvetia.viatalkbt.fragment;

import android.os.Handler;

import com.zenvetia.viatalkbt.R;

/**
 * Warns that recording cannot start while an input method holds the microphone. Like PickImeDlg,
 * its positive button sends MSG_SHOW_PICK_IME to the caller's handler, which opens the
 * input-method picker.
 */
public class RecordingWarningDlg extends PickImeDlg {
	
	/**
	 * Its own factory, so the instance is a RecordingWarningDlg and shows its own message.
	 */
	public static RecordingWarningDlg newInstance(Handler handler) {
		RecordingWarningDlg dlg = new RecordingWarningDlg();
		dlg.setHandler(handler);
		return dlg;
	}
	
	/**
	 * Only the message differs from PickImeDlg.
	 */
	@Override
	int getMessageId() {
		return R.string.str_recording_warning;
	}
}
