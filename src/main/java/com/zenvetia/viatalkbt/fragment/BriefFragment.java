/*
 * Sets up a presentation-control screen where the user picks a presentation program from a
 * spinner, an aspect ratio, and optionally a countdown in minutes with a vibration switch, then
 * opens a full-screen BriefDialog with those settings. The fragment is passed to the dialog as its
 * listener, so page, black-screen and quit actions come back here. They are turned into key
 * entries appended to the shared Global.mKeyboardList, while pointer moves replace the single
 * pending packet in Global.mCCList. When the dialog stops it reports the seconds left, which are
 * shown and handed to the next dialog. Settings live in fields, and onResume redraws the views
 * from them.
 */
package com.zenvetia.viatalkbt.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.lang.reflect.Field;

public class BriefFragment extends BaseFragment implements BriefDialog.NoticeDialogListener{
	public static final boolean DEBUG = false;
	public static final String TAG = "BriefFragment";
	/**
	 * Countdown on/off, flipped by the switch image and passed to BriefDialog; it also decides
	 * whether updateRemainTime shows the time and whether onDialogStop keeps the reported seconds.
	 */
	private boolean mIsTiming = false;
	/**
	 * Vibration setting handed to BriefDialog; it changes only when the minute dialog is
	 * confirmed, through mShockOnTmp.
	 */
	private boolean mShockOn = true;
	/**
	 * Countdown length in minutes, seeded from the last saved timer and then set from the picker,
	 * whose range is 1 to 99.
	 */
	private int mTimingMinute = PreferenceInfoManager.getInstance(getActivity()).getLastTimer();
	/**
	 * Seconds left on the countdown; zero is treated as unset, and updateRemainTime then refills
	 * it from mTimingMinute.
	 */
	private int mRemainSecond = 0;
	private boolean mIs16to9Ratio = true;
	/**
	 * Spinner position, compared against the Define.BriefTools constants to choose which key codes
	 * to send.
	 */
	private int mToolSelect = 0;
	private MainActivity mActivity;

	private View mRoot;
	private ImageView mImageViewTimeSwitch;
	private LinearLayout mLinearLayoutClock;
	private ImageView mImageViewTimingClock;
	private TextView mTextViewRemainTime;
	private TextView mTextView16_9;
	private TextView mTextView4_3;
	private Spinner mSpinnerBriefTools;
	private Button mButtonStart;
	
	private TipsManager mTipsManager;
	private TipsWindow mTipsWindow;
	/**
	 * Receives TipsManager callbacks; an R.id.click_tips message clears the first-set-timing
	 * preference, so the switch no longer offers the timing tip.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.click_tips:
				PreferenceInfoManager.getInstance(mActivity).setIsFirstSetTiming(false);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * On each layout pass, while this fragment is current and no tip is showing, it runs the
	 * activity's hide-IME runnable on the UI thread.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            log("ViewTreeObserver.OnGlobalLayoutListener onGlobalLayout");
			if (Global.mCurrentFragmentID == Define.Fragment.BriefFragment && !Global.mIsTipShowing) {
				mActivity.runOnUiThread(mActivity.mHideIMERunnable);
			}
        }
    };

	public static BriefFragment newInstance()
	{
		return new BriefFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		log("BriefFragment onAttach()");
		// The host must be a MainActivity; any other activity makes this cast throw
		// ClassCastException.
		mActivity = (MainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("BriefFragment onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		log("BriefFragment onCreateView()");
		View v = inflater.inflate(R.layout.fragment_brief, container, false);

		mRoot = v;
		mImageViewTimeSwitch = (ImageView) v
				.findViewById(R.id.imageView_timeSwitch);
		mLinearLayoutClock = (LinearLayout) v
				.findViewById(R.id.linearLayout_time_icon);
		mImageViewTimingClock = (ImageView) v
				.findViewById(R.id.imageView_timingClock);
		mTextViewRemainTime = (TextView) v
				.findViewById(R.id.textView_remainTime);
		mTextView16_9 = (TextView) v.findViewById(R.id.imageView_ratio16_9);
		mTextView4_3 = (TextView) v.findViewById(R.id.imageView_ratio4_3);
		mSpinnerBriefTools = (Spinner) v.findViewById(R.id.spinner_briefTools);
		mButtonStart = (Button) v.findViewById(R.id.button_startBrief);

		// Turning timing on redraws the switch and clock, shows the remaining time and may start
		// the one-time tip; turning it off hides the time again.
		mImageViewTimeSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsTiming) {
					mIsTiming = false;

					updateTimeSettingView(mIsTiming);
					updateRemainTime();
				} else {
					mIsTiming = true;
					updateTimeSettingView(mIsTiming);
					PreferenceInfoManager prefInfoMgr = PreferenceInfoManager
							.getInstance(mActivity);
					updateRemainTime();
					// The tip needs both the preference flag and a null mTipsManager; because
					// mTipsManager stays set afterwards, it plays at most once per fragment
					// instance.
					if (prefInfoMgr.getIsFirstSetTiming() && mTipsManager == null) {

						mTipsManager = new TipsManager(mHandler);

						String[] descriptions = {
								getString(R.string.Click_to_set_time), };

						// Id of the main view to be highlighted.
						int[] viewIds = { R.id.imageView_timingClock };

						mTipsWindow = new TipsWindow(mActivity);
						mTipsWindow.setDescription(descriptions[0]);
						mTipsWindow
								.setMainTarget(new ViewTarget(viewIds[0], mActivity));
						mTipsWindow.setMainTargetVisible(true);
						mTipsWindow.setButtonDismiss(true);
						mTipsManager.add(mTipsWindow);
						mTipsManager.play();
					}
				}
			}
		});

		mLinearLayoutClock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				minuteSelectDialog();
			}
		});

		mTextView16_9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mIs16to9Ratio = true;
				updateRatioSettingView();
			}
		});

		mTextView4_3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mIs16to9Ratio = false;
				updateRatioSettingView();
			}
		});

		// Each array index becomes mToolSelect, which is matched against the Define.BriefTools
		// constants, so this order and those constants have to agree.
		String[] briefToolName = new String[5];
		briefToolName[0] = getResources().getString(R.string.Power_point_win);
		briefToolName[1] = getResources().getString(R.string.Power_point_mac);
		briefToolName[2] = getResources().getString(R.string.Google_presentation);
		briefToolName[3] = getResources().getString(R.string.PDF_AdobeReader);
		briefToolName[4] = getResources().getString(R.string.Keynote);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity,
				R.layout.pp_spinner_dropdown_item, briefToolName);
		mSpinnerBriefTools.setAdapter(adapter);
		mSpinnerBriefTools
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						mToolSelect = position;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		mButtonStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showBriefFullScreenDialog();
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		log("BriefFragment onResume()");
		// Removing before adding keeps one registration of the listener when onResume runs
		// repeatedly on the same view tree.
		mRoot.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
		mRoot.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
		// Views inflated in onCreateView start from layout defaults, so switch, time, ratio and
		// spinner are redrawn from the fields here.
		updateTimeSettingView(mIsTiming);
		updateRemainTime();
		updateRatioSettingView();
		mSpinnerBriefTools.setSelection(mToolSelect);
		updateContent();
	}
	
	@Override
    public void onPause() {
        super.onPause();
        log("onPause");
    }

	@Override
	public void setMode(int mode){
		log("BriefFragment setMode");
	}

	@Override
	public void showKeyboard() {
	}
	
	@Override
	public void clearOutputText(){
		
	}

	@Override
	public void showDialog(int dialogType) {
		if (dialogType == Define.Dialog.App_Exit) {
			log("BriefFragment showDialog case Define.Dialog.App_Exit");
			DialogFragment dialog = ExitAppDlg.newInstance();
			if(dialog != null && mActivity.getSupportFragmentManager() != null){
	            dialog.show(mActivity.getSupportFragmentManager(), "dialog");
			}
		}
	}

	
	@Override
	public void updateContent() {
		log("BriefFragment updateContent()");
	}

	@Override
	public boolean onKeyDown(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			log("BriefFragment onKeyDown()  showDialog(Define.Dialog.App_Exit)");
			showDialog(Define.Dialog.App_Exit);
		}
		return false;
	}

	@Override
	public void onPointingAction(int maxX, int maxY, int x, int y) {
	    // Clamp the pointer position to the given bounds.
	    if (x < 0) {
	        // The pointer position is clamped into 0..maxX and 0..maxY; for example, with maxX
	        // 1920, x of -5 becomes 0 and x of 2000 becomes 1920.
	        x = 0;
	    } else if (x > maxX) {
	        x = maxX;
	    }
	    
	    if (y < 0) {
	        y = 0;
        } else if (y > maxY) {
            y = maxY;
        }
	    
		log("onPointingAction" + maxX + " " + maxY + " " + x + " " + y);
		byte[] packet = PacketManager.createPresentModePacketV2(x, y);

		// The list is cleared before adding, so it holds only the newest position, and a move not
		// yet taken by the reader is dropped; locking the list keeps the clear and the add
		// together against other code locking it.
		synchronized (Global.mCCList) {
		    if (!Global.mCCList.isEmpty()) {
		        Global.mCCList.clear();
		    }
			Global.mCCList.add(packet);
		}
	}

	@Override
	public String getOutText() {
		return "";
	}

	@Override
	public void setOutText(String text) {
	}
	
	@Override
	public void onPageChangedGesture(boolean isNext){
		// For the selected tool, appends that tool's NEXT or PREV code followed by emptyKey, both
		// inside one lock so the pair stays adjacent in the list; a tool value matching no branch
		// adds nothing.
		byte[] emptyKey = {0, 0, 0};
		log("onPageChangedGesture() isNext:" + isNext);
		if (mToolSelect == Define.BriefTools.POWERPOINT_WIN) {
			if (isNext) {
				synchronized (Global.mKeyboardList) {
					Global.mKeyboardList.add(Define.BriefFunction.PowerPointWin.NEXT);
					Global.mKeyboardList.add(emptyKey);
				}
			} else {
				synchronized (Global.mKeyboardList) {
					Global.mKeyboardList.add(Define.BriefFunction.PowerPointWin.PREV);
					Global.mKeyboardList.add(emptyKey);
				}
			}

		} else if (mToolSelect == Define.BriefTools.POWERPOINT_MAC) {
			if (isNext) {
				synchronized (Global.mKeyboardList) {
					Global.mKeyboardList.add(Define.BriefFunction.PowerPointMac.NEXT);
					Global.mKeyboardList.add(emptyKey);
				}
			} else {
				synchronized (Global.mKeyboardList) {
					Global.mKeyboardList.add(Define.BriefFunction.PowerPointMac.PREV);
					Global.mKeyboardList.add(emptyKey);
				}
			}
		} else if (mToolSelect == Define.BriefTools.GOOGLE_PRESENTATION) {
			if (isNext) {
				synchronized (Global.mKeyboardList) {
					Global.mKeyboardList.add(Define.BriefFunction.GooglePresentation.NEXT);
					Global.mKeyboardList.add(emptyKey);
				}
			} else {
				synchronized (Global.mKeyboardList) {
					Global.mKeyboardList.add(Define.BriefFunction.GooglePresentation.PREV);
					Global.mKeyboardList.add(emptyKey);
				}
			}
		} else if (mToolSelect == Define.BriefTools.PDF_ADOBE_READER) {
			if (isNext) {
				synchronized (Global.mKeyboardList) {
					Global.mKeyboardList.add(Define.BriefFunction.AdobeReader.NEXT);
					Global.mKeyboardList.add(emptyKey);
				}
			} else {
				synchronized (Global.mKeyboardList) {
					Global.mKeyboardList.add(Define.BriefFunction.AdobeReader.PREV);
					Global.mKeyboardList.add(emptyKey);
				}
			}
		} else if (mToolSelect == Define.BriefTools.KEYNOTE) {
			if (isNext) {
				synchronized (Global.mKeyboardList) {
					Global.mKeyboardList.add(Define.BriefFunction.Keynote.NEXT);
					Global.mKeyboardList.add(emptyKey);
				}
			} else {
				synchronized (Global.mKeyboardList) {
					Global.mKeyboardList.add(Define.BriefFunction.Keynote.PREV);
					Global.mKeyboardList.add(emptyKey);
				}
			}
		}
	}

	@Override
	public void onBlackButtonClick(boolean isBlack) {
		log("Screen black");
		byte[] emptyKey = {0, 0, 0};
		// Only PowerPoint for Windows uses isBlack, sending BLACK when true and QUIT when false;
		// PowerPoint for Mac and Keynote send BLACK either way, and Google presentation and Adobe
		// Reader send nothing.
		if (mToolSelect == Define.BriefTools.POWERPOINT_WIN) {
			if (isBlack) {
				synchronized (Global.mKeyboardList) {
					Global.mKeyboardList.add(Define.BriefFunction.PowerPointWin.BLACK);
					Global.mKeyboardList.add(emptyKey);
				}
			} else {
				synchronized (Global.mKeyboardList) {
					Global.mKeyboardList.add(Define.BriefFunction.PowerPointWin.QUIT);
					Global.mKeyboardList.add(emptyKey);
				}
			}

		} else if (mToolSelect == Define.BriefTools.POWERPOINT_MAC) {
			synchronized (Global.mKeyboardList) {
				Global.mKeyboardList.add(Define.BriefFunction.PowerPointMac.BLACK);
				Global.mKeyboardList.add(emptyKey);
			}
		} else if (mToolSelect == Define.BriefTools.KEYNOTE) {
			synchronized (Global.mKeyboardList) {
				Global.mKeyboardList.add(Define.BriefFunction.Keynote.BLACK);
				Global.mKeyboardList.add(emptyKey);
			}
		}
	}

	@Override
	public void onQuitButtonClick(int page) {
		log("Quit brief dialog");
		byte[] emptyKey = {0, 0, 0};
		// The two PowerPoint tools get QUIT twice, each followed by emptyKey, all under one lock;
		// the other tools get a single QUIT pair.
		if (mToolSelect == Define.BriefTools.POWERPOINT_WIN) {
			synchronized (Global.mKeyboardList) {
				Global.mKeyboardList.add(Define.BriefFunction.PowerPointWin.QUIT);
				Global.mKeyboardList.add(emptyKey);
				Global.mKeyboardList.add(Define.BriefFunction.PowerPointWin.QUIT);
				Global.mKeyboardList.add(emptyKey);
			}
		} else if (mToolSelect == Define.BriefTools.POWERPOINT_MAC) {
			synchronized (Global.mKeyboardList) {
				Global.mKeyboardList.add(Define.BriefFunction.PowerPointMac.QUIT);
				Global.mKeyboardList.add(emptyKey);
				Global.mKeyboardList.add(Define.BriefFunction.PowerPointMac.QUIT);
				Global.mKeyboardList.add(emptyKey);
			}
		} else if (mToolSelect == Define.BriefTools.GOOGLE_PRESENTATION) {
			synchronized (Global.mKeyboardList) {
				Global.mKeyboardList.add(Define.BriefFunction.GooglePresentation.QUIT);
				Global.mKeyboardList.add(emptyKey);
			}
		} else if (mToolSelect == Define.BriefTools.PDF_ADOBE_READER) {
			synchronized (Global.mKeyboardList) {
				Global.mKeyboardList.add(Define.BriefFunction.AdobeReader.QUIT);
				Global.mKeyboardList.add(emptyKey);
			}
		} else if (mToolSelect == Define.BriefTools.KEYNOTE) {
			synchronized (Global.mKeyboardList) {
				Global.mKeyboardList.add(Define.BriefFunction.Keynote.QUIT);
				Global.mKeyboardList.add(emptyKey);
			}
		}
	}
	
	private void putKeyboard(byte key) {
	    log("KeyboardFragment putKeyboard(byte key)");

	    if (Global.mCurrentFragmentID != Define.Fragment.KeyboardFragment)
	    {
	        return;
	    }

	    byte[] hidCode = CommonUtility.convertAsciiToHidCode(key); 
	    byte[] hidKey1 = { hidCode[0], hidCode[1], 0 };
	    byte[] hidKey2 = {};

	    synchronized (Global.mKeyboardList) {
	        Global.mKeyboardList.add(hidKey1);
	        Global.mKeyboardList.add(hidKey2);
	    }
	}

	private void log(String message) {
		// Debug output is written only when Global.mIsCNVersion is false.
		if (!Global.mIsCNVersion) {
			Log.d(TAG, message);
		}
	}

	@Override
	public void onDialogStop(int remainSecond) {
		// Called by BriefDialog when it stops; the seconds are kept only while timing is on, and
		// showBriefFullScreenDialog passes them on so the next start continues from there, or from
		// the full length when the value is zero.
		if (mIsTiming) {
			mRemainSecond = remainSecond;
			updateRemainTime();
		}
	}

	private void updateTimeSettingView(boolean isTiming) {
		if (isTiming) {
			mImageViewTimeSwitch.setImageResource(R.drawable.switch_on_n);
			mImageViewTimingClock
					.setImageResource(R.drawable.briefing_mode_time_setting_finished_d);
			// The clock area is clickable only while timing is on, so the minute picker can be
			// opened only then.
			mLinearLayoutClock.setClickable(true);

		} else {
			mImageViewTimeSwitch.setImageResource(R.drawable.switch_off_n);
			mImageViewTimingClock
					.setImageResource(R.drawable.briefing_mode_time_setting_n);
			mLinearLayoutClock.setClickable(false);
		}
	}

	/**
	 * Working copy of mShockOn edited by the dialog's vibration switch; it is copied back only by
	 * the positive button, so cancelling leaves mShockOn unchanged.
	 */
	private boolean mShockOnTmp;

	private void minuteSelectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		TextView title = new TextView(mActivity);
		title.setText(R.string.Timing_set);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setPadding(0, 32, 0, 32);
		title.setTextSize(20);
		builder.setCustomTitle(title);

		View numberPickerView = getLayoutInflater(null).inflate(
				R.layout.dialog_pick_minute, null);
		final NumberPicker numberPicker = (NumberPicker) numberPickerView
				.findViewById(R.id.numberPicker1);
		// The picker's bounds are 1 to 99 minutes, and it opens at the current mTimingMinute.
		numberPicker.setMinValue(1);
		numberPicker.setMaxValue(99);
		numberPicker.setValue(mTimingMinute);

		mShockOnTmp = mShockOn;

		// Recolor the picker's selection divider through reflection.
		Field[] pickerFields = NumberPicker.class.getDeclaredFields();
		// The loop stops at the first declared field named mSelectionDivider and replaces it with
		// a ColorDrawable; if no such field exists, or setting it fails, the picker keeps its
		// default divider and the dialog still opens.
		for (Field pf : pickerFields) {
			if (pf.getName().equals("mSelectionDivider")) {
				pf.setAccessible(true);
				try {
					pf.set(numberPicker, new ColorDrawable(0xFF88DEDC));
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
				} catch (Resources.NotFoundException e1) {
					e1.printStackTrace();
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
				}
				break;
			}
		}

		final ImageView imageView_vibration = (ImageView) numberPickerView
				.findViewById(R.id.imageView_vibration);
		if (mShockOn) {
			imageView_vibration.setImageResource(R.drawable.switch_on_n);
		} else {
			imageView_vibration.setImageResource(R.drawable.switch_off_n);
		}
		imageView_vibration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mShockOnTmp) {
					mShockOnTmp = false;
					imageView_vibration.setImageResource(R.drawable.switch_off_n);
				} else {
					mShockOnTmp = true;
					imageView_vibration.setImageResource(R.drawable.switch_on_n);
				}
			}
		});

		builder.setView(numberPickerView)
				// Add action buttons
				.setPositiveButton(R.string.menu_settings,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// A new length restarts the countdown from full whatever was left;
								// picking 5 sets mRemainSecond to 300.
								mTimingMinute = numberPicker.getValue();
								mRemainSecond = mTimingMinute * 60;
								// Save lastTimer to PreferenceInfoManager.
								PreferenceInfoManager.getInstance(getActivity())
										.setLastTimer(mTimingMinute);

								updateRemainTime();
								mShockOn = mShockOnTmp;
								// The vibration explanation is shown once, then the preference is
								// cleared so later confirms skip it.
								if (PreferenceInfoManager.getInstance(mActivity).getIsShowVibrationTip())
                                {
                                    VibrationExplainDlg.newInstance(99)
                                            .show(getFragmentManager(), "VibrationExplainDlg");
                                    PreferenceInfoManager.getInstance(mActivity).setIsShowVibrationTip(false);
                                }

							}
						})
				.setNegativeButton(R.string.str_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		builder.create().show();
	}

	private void showBriefFullScreenDialog() {
		// The dialog gets both the seconds left and the full length, mTimingMinute * 60.
		BriefDialog brief = new BriefDialog(mActivity, mIs16to9Ratio, mIsTiming,
				mRemainSecond, mTimingMinute * 60, mShockOn, mToolSelect, this);
		brief.show();
	}

	private void updateRemainTime() {
		if (mIsTiming) {
			mTextViewRemainTime.setVisibility(View.VISIBLE);
			// Zero seconds is read as unset and refilled from the chosen minutes; with 15 minutes
			// that gives 900 seconds, shown as 15:00, while 125 seconds shows as 02:05.
			if (mRemainSecond == 0) {
				mRemainSecond = mTimingMinute * 60;
			}
			int remainMinute = mRemainSecond / 60;
			int remainSecond = mRemainSecond % 60;

			String remainTimeStr = String.format("%02d:%02d", remainMinute,
					remainSecond);
			mTextViewRemainTime.setText(remainTimeStr);
		} else {
			// INVISIBLE rather than GONE keeps the text's space in the layout while timing is off.
			mTextViewRemainTime.setVisibility(View.INVISIBLE);
		}

	}

	private void updateRatioSettingView() {
		// Exactly one of the two ratio views gets the active background, matching mIs16to9Ratio.
		if (mIs16to9Ratio) {
			mTextView16_9.setBackgroundResource(R.drawable.background_ratio_active_selector);
			mTextView4_3.setBackgroundResource(R.drawable.background_ratio_selector);
		} else {
			mTextView16_9.setBackgroundResource(R.drawable.background_ratio_selector);
			mTextView4_3.setBackgroundResource(R.drawable.background_ratio_active_selector);
		}
	}

}
