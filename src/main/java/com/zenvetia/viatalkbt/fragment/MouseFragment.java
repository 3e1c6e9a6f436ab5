/*
 * Turns touches on a touchpad image and two button images into four-byte mouse reports (button, x,
 * y, wheel) and appends them to the shared Global.mMouseList under its lock for other code to
 * consume. Every touchpad event goes to a gesture detector first: a single tap queues one left
 * click, a double tap queues two, and onDown records the anchor point from which later moves are
 * measured. Moves the detector does not handle become clamped pointer deltas, or one-step wheel
 * reports once two fingers are seen. These reports carry whatever button mCurrentBtnCode holds
 * from the button images' listener, so a held button drags. While this page is current and no tip
 * shows, a layout listener added on each resume asks the activity to hide the IME.
 */
package com.zenvetia.viatalkbt.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.DialogFragment;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.utility.CommonUtility;

public class MouseFragment extends BaseFragment implements View.OnClickListener {
	public static final String TAG = "MouseFragment";
	public static final boolean DEBUG = false;

	private GestureDetector.SimpleOnGestureListener mGestureListener;
	private GestureDetectorCompat mGestureDetector;
	private ImageView mImageViewTouchPad;
	private ImageView mImageViewLeft;
	private ImageView mImageViewRight;
	private float mMoveX, mMoveY;
	private MainActivity mActivity;
	/**
	 * Button currently held on a button image, or 0 when none; touchpad move and wheel reports
	 * send it, so moving while a button is held produces a drag.
	 */
	private byte mCurrentBtnCode = 0;

	/**
	 * Press queues a report with only the button code and zero motion; release or cancel queues an
	 * all-zero report, which releases every button.
	 */
	private ImageView.OnTouchListener mMouseButtonTouchListener = new ImageView.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			byte btnCode;

			// Any view other than the right button counts as the left button.
			if (v.getId() == R.id.imageView_left)
				btnCode = Define.Mouse.MOUSE_LEFT_BUTTON;
			else if (v.getId() == R.id.imageView_right)
				btnCode = Define.Mouse.MOUSE_RIGHT_BUTTON;
			else
				btnCode = Define.Mouse.MOUSE_LEFT_BUTTON;

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mCurrentBtnCode = btnCode;
					// Change background color to indicate touch down.
					v.setBackgroundResource(R.color.button_dark_down_color);
					if (v.getId() == R.id.imageView_left) {
						((ImageView) v).setImageResource(R.drawable.mouse_control_mouse_l_d);
					} else if (v.getId() == R.id.imageView_right) {
						((ImageView) v).setImageResource(R.drawable.mouse_control_mouse_r_d);
					}
					putMouse(btnCode, (byte) 0, (byte) 0, (byte) 0);
					break;

				// A touch the system cancels releases the button as a lift does.
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					mCurrentBtnCode = 0;
					// Change background color to indicate touch up.
					v.setBackgroundResource(R.color.button_dark_color);
					if (v.getId() == R.id.imageView_left) {
						((ImageView) v).setImageResource(R.drawable.mouse_control_mouse_l_n);
					} else if (v.getId() == R.id.imageView_right) {
						((ImageView) v).setImageResource(R.drawable.mouse_control_mouse_r_n);
					}
					putMouse((byte) 0, (byte) 0, (byte) 0, (byte) 0);
					break;
			}

			// Returning true for every action, including moves and ones not handled above, keeps
			// the rest of the gesture coming to this listener.
			return true;
		}
	};

	/**
	 * Hides the IME on layout changes while the touchpad is the current
	 * fragment and no tip is showing.
	 */
	private GlobalLayoutListener mGlobalLayoutListener = new GlobalLayoutListener();

	private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
			log("ViewTreeObserver.OnGlobalLayoutListener onGlobalLayout");

			// The IME is only hidden while this touchpad page is current and no tip is showing.
			if (Global.mCurrentFragmentID == Define.Fragment.MouseFragment
					&& !Global.mIsTipShowing)
			{
				// onGlobalLayout runs on the UI thread, so runOnUiThread executes the runnable
				// immediately rather than posting it.
				mActivity.runOnUiThread(mActivity.mHideIMERunnable);
			}
		}
	}

	public static MouseFragment newInstance() {
		MouseFragment fragment = new MouseFragment();

		return fragment;
	}

	@Override
	public void clearOutputText() {

	}

	@Override
	public String getOutText() {
		return "";
	}

	@Override
	public void setOutText(String text) {

	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (!Global.mIsCNVersion) {
			log("MouseFragment onAttach()");
		}

		// Attaching to any activity other than MainActivity throws ClassCastException here.
		mActivity = (MainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!Global.mIsCNVersion) {
			log("MouseFragment onCreate()");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (!Global.mIsCNVersion) {
			log("MouseFragment onCreateView()");
		}

		View v = inflater.inflate(R.layout.fragment_mouse, container, false);

		mImageViewTouchPad = (ImageView) v.findViewById(R.id.imageView_touchpad);
		mImageViewLeft = (ImageView) v.findViewById(R.id.imageView_left);
		mImageViewRight = (ImageView) v.findViewById(R.id.imageView_right);

		mGestureListener = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent event) {
				if (!Global.mIsCNVersion) {
					log("Single tap detected");
				}
				// A confirmed single tap is one left press followed by a release, which is a left
				// click.
				putMouse(Define.Mouse.MOUSE_LEFT_BUTTON, (byte) 0, (byte) 0, (byte) 0); // Press left button
				putMouse((byte) 0, (byte) 0, (byte) 0, (byte) 0);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent event) {
				if (!Global.mIsCNVersion) {
					log("Double tap detected");
				}

				// The detector does not also confirm a single tap for a touch it reports as a
				// double tap, so exactly two clicks are queued here.
				putMouse(Define.Mouse.MOUSE_LEFT_BUTTON, (byte) 0, (byte) 0, (byte) 0);
				putMouse((byte) 0, (byte) 0, (byte) 0, (byte) 0);
				putMouse(Define.Mouse.MOUSE_LEFT_BUTTON, (byte) 0, (byte) 0, (byte) 0);
				putMouse((byte) 0, (byte) 0, (byte) 0, (byte) 0);

				return true;
			}

			@Override
			public boolean onDown(MotionEvent event) {
				// Anchoring at the touch-down point means the first move's delta is measured from
				// where the finger landed, not from where the previous gesture ended.
				mMoveX = event.getX();
				mMoveY = event.getY();
				return true;
			}
		};

		mGestureDetector = new GestureDetectorCompat(mActivity.getApplicationContext(), mGestureListener);

		mImageViewTouchPad.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float curX, curY;
				int moveX, moveY;

				log("Start touching event");
				curX = event.getX();
				curY = event.getY();

				// An event the detector reports as handled goes no further; ACTION_DOWN is always
				// handled through onDown, so it never reaches the switch below.
				if (mGestureDetector.onTouchEvent(event)) {
					return true;
				}

				// getAction() is compared unmasked, so a second finger's down or up action carries
				// a pointer index and falls to default.
				switch (event.getAction()) {
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						// Wheel mode lasts until the last finger lifts, even if a finger is
						// removed mid-gesture, or until the system cancels the touch.
						mIsWheelMode = false;
						return true;
					case MotionEvent.ACTION_MOVE:
						int pointerCount = event.getPointerCount();

						// Deltas are truncated to int before the anchor moves to the current
						// point, so each report carries only motion since the last event; for
						// example, anchor 100.0 and current 103.7 give moveX 3 and a new anchor of
						// 103.7.
						moveX = (int) (curX - mMoveX);
						moveY = (int) (curY - mMoveY);

						mMoveX = curX;
						mMoveY = curY;

						// Clamping to ±127 keeps the later byte cast from wrapping the sign; a
						// 200-pixel jump is sent as 127, whereas 200 cast to byte would become
						// -56.
						if (moveX > 127) {
							moveX = 127;
						}
						else if (moveX < -127) {
							moveX = -127;
						}
						if (moveY > 127) {
							moveY = 127;
						}
						else if (moveY < -127) {
							moveY = -127;
						}

						// A single move seen with two fingers turns wheel mode on, and later
						// one-finger moves stay in wheel mode.
						if (pointerCount == 2) {
							mIsWheelMode = true;
						}

						if (!mIsWheelMode) {
							putMouse(mCurrentBtnCode, (byte) moveX, (byte) moveY, (byte) 0);
						}
						else {
							byte byteMoveY;
							// Wheel reports carry only a direction, one step per move event, with
							// the sign opposite to the finger: moveY 5 (finger moving down) sends
							// -1, moveY -3 sends +1, and 0 sends 0. Horizontal motion is dropped.
							if (moveY == 0) {
								byteMoveY = 0;
							}
							else if (moveY > 0) {
								byteMoveY = -1;
							}
							else {
								byteMoveY = 1;
							}

							putMouse(mCurrentBtnCode, (byte) 0, (byte) 0, byteMoveY);
						}

						break;
					default:
						return false;
				}

				return true;
			}
		});

		// Mouse buttons
		mImageViewLeft.setOnTouchListener(mMouseButtonTouchListener);
		mImageViewRight.setOnTouchListener(mMouseButtonTouchListener);

		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			default:
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!Global.mIsCNVersion) {
			log("MouseFragment onResume()");
		}

		View mView = getView();

		if (mView != null) {
			// Registered on every resume; an earlier registration is removed first, so it is held
			// once.
			mView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
			mView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
		}

		updateContent();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (!Global.mIsCNVersion) {
			log("onPause");
		}
	}

	@Override
	public void setMode(int mode) {
		if (!Global.mIsCNVersion) {
			log("MouseFragment setMode");
		}
	}

	@Override
	public void showDialog(int id) {
		DialogFragment alertDialog;

		switch (id) {
			case Define.Dialog.App_Exit:
				if (!Global.mIsCNVersion) {
					log("MouseFragment showDialog case Define.Dialog.App_Exit");
				}

				// The dialog is shown on the activity's fragment manager with the tag "dialog".
				alertDialog = ExitAppDlg.newInstance();
				if (alertDialog != null
						&& mActivity.getSupportFragmentManager() != null) {
					// Show dialog to ask if user want to exit the app.
					alertDialog.show(mActivity.getSupportFragmentManager(), "dialog");
				}

				break;

			default:
				break;
		}
	}

	@Override
	public void showKeyboard() {

	}

	@Override
	public void updateContent() {
		if (!Global.mIsCNVersion) {
			log("MouseFragment updateContent()");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!Global.mIsCNVersion) {
				log("MouseFragment onKeyDown()  showDialog(Define.Dialog.App_Exit)");
			}

			// Show dialog to ask if user want to exit the app.
			showDialog(Define.Dialog.App_Exit);
		}

		return false;
	}

	/**
	 * Allocates a fresh report for each call, so queued arrays are never reused. It appends while
	 * holding the list's own monitor, so additions are serialized with any other code that locks
	 * the same list.
	 */
	private void putMouse(byte buttonCode, byte curX, byte curY, byte curWheel) {
		if (!Global.mIsCNVersion) {
			log("ACTION_MOVE byte:" + curX + " " + curY);
		}

		byte[] b = new byte[4];
		b[0] = buttonCode;
		b[1] = curX;
		b[2] = curY;
		b[3] = curWheel;

		synchronized (Global.mMouseList) {
			Global.mMouseList.add(b);
		}
	}

	/**
	 * Queues a key-down report built from the two HID bytes that convertAsciiToHidCode returns,
	 * then an all-zero key-up report. Both are added within one lock, so code that also locks the
	 * list cannot insert a report between them.
	 */
	private void putKeyboard(byte key) {
		if (!Global.mIsCNVersion) {
			log("KeyboardFragment putKeyboard(byte key)");
		}

		// Only queues keys while the keyboard page is current, so calls from this page are dropped.
		if (Global.mCurrentFragmentID != Define.Fragment.KeyboardFragment) {
			return;
		}

		byte[] keyboardDataWithKeyDown = new byte[3];
		byte[] keyboardDataWithKeyUp = new byte[3];

		// It needs two bytes to transfer the HID code of an ASCII code
		byte[] list = CommonUtility.convertAsciiToHidCode(key);

		keyboardDataWithKeyDown[0] = list[0];
		keyboardDataWithKeyDown[1] = list[1];
		keyboardDataWithKeyDown[2] = 0x00;

		keyboardDataWithKeyUp[0] = 0;
		keyboardDataWithKeyUp[1] = 0;
		keyboardDataWithKeyUp[2] = 0;

		synchronized (Global.mKeyboardList) {
			Global.mKeyboardList.add(keyboardDataWithKeyDown);
			Global.mKeyboardList.add(keyboardDataWithKeyUp);
		}
	}

	/**
	 * Set by a two-finger move and cleared only by ACTION_UP or ACTION_CANCEL on the touchpad.
	 */
	private boolean mIsWheelMode = false;

	private void log(String msg) {
		if (!Global.mIsCNVersion) {
			Log.d(TAG, msg);
		}
	}
}
