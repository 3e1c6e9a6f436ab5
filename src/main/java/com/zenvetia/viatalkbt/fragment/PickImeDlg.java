package com.zenvetia.viatalkbt.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.DialogFragment;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;

/**
 * Offers to pick the input method on the first visit of the keyboard page.
 * Its positive button sends MSG_SHOW_PICK_IME to the caller's handler, which opens the input-method
 * picker.
 */
public class PickImeDlg extends DialogFragment {
	
	/**
	 * Null when the dialog was not built through newInstance; Confirm then only closes it.
	 */
	private Handler mHandler = null;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.app_name)
		.setIcon(R.drawable.app_icon)
		.setMessage(getMessageId())
		.setPositiveButton(R.string.str_confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mHandler != null)
							mHandler.sendEmptyMessage(Define.Message.MSG_SHOW_PICK_IME);
					}
		})
		.setNegativeButton(R.string.str_cancel, null)
		.create();
	}
	
	public static PickImeDlg newInstance(Handler handler) {
		PickImeDlg dlg = new PickImeDlg();
		dlg.setHandler(handler);
		return dlg;
	}
	
	/**
	 * Package-private so RecordingWarningDlg can set it too.
	 */
	void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Subclasses override this to change only the message; title, buttons and handler stay.
	 */
	int getMessageId() {
		return R.string.str_pick_ime_message;
	}
}
