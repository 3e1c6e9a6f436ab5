/*
 * Runs a full-screen presentation remote: swipes on the flip area or the pointing pad report page
 * changes through NoticeDialogListener, and holding a finger nearly still on the pad switches to
 * pointing mode, which reports pad coordinates. After the first layout, the pad's height is set
 * from its width and the chosen aspect ratio, and a present-mode switch packet carrying the pad
 * size is queued on Global.mCCList. A background task then waits for that list to drain before
 * queuing the selected tool's start hot key on Global.mKeyboardList. A countdown AsyncTask updates
 * the remaining-time text and progress bar once per second and can vibrate near the end. onStop
 * reports the remaining seconds and queues a switch packet with a zero pad size.
 */
package com.zenvetia.viatalkbt.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

public class BriefDialog extends Dialog {
	public static final String TAG = "BriefDialog";

	private MainActivity mContext;
	/**
	 * True while a held finger drives the pointer; page flings are ignored in this state.
	 */
	private boolean mIsPointingMode;
	/**
	 * Set on every pad touch event and cleared by actionPointing or the PointingTask loop, so a
	 * periodic resend is skipped in any round where a real touch event arrived.
	 */
	private boolean mIsOnTouchCalling;
	/**
	 * mIsTiming is the fixed setting from the constructor, while mIsTimeRunning is toggled by
	 * play/pause and onStop and is read by the countdown loop on a background thread.
	 */
	private boolean mIsTiming;
	private boolean mIsTimeRunning;
	/**
	 * mRemainSeconds is decremented on the TimingTask thread and read on the UI thread;
	 * mSetSeconds is only used as the progress bar maximum.
	 */
	private int mRemainSeconds;
	private int mSetSeconds;
	private boolean mIs16to9Ratio;
	private boolean mIsShockOn;
	private int mToolSelect;
	private boolean mIsBlackScreen;
	/**
	 * Down position and time of the current gesture, shared by both gesture listeners and used by
	 * the hold-to-point checks.
	 */
	private int mDownLocationX;
	private int mDownLocationY;
	private long mDownTime;
	private int mCurrentX;
	private int mCurrentY;
	/**
	 * Last position sent to the listener while pointing.
	 */
	private int mPointingNodeX;
	private int mPointingNodeY;
	private boolean mIsPointingAreaOnDown;
	/**
	 * Pad size in pixels after the aspect-ratio resize; sent with every pointing report so
	 * coordinates can be scaled by the receiver.
	 */
	private int mTouchPadWidth;
	private int mTouchPadHeight;

	private GestureDetectorCompat mGestureDetectorFlipArea;
	private GestureDetectorCompat mGestureDetectorPointing;
	private GestureDetector.SimpleOnGestureListener mGestureListenerFlipArea;
	private GestureDetector.SimpleOnGestureListener mGestureListenerPointing;

	private NoticeDialogListener mNoticeDialogListener;
	private ImageView mImageViewPointPad;
	private ImageView mImageViewBlackScreen;
	private ImageView mImageViewQuit;
	private ImageView mImageViewPlayIcon;
	private RelativeLayout mRelativeLayoutFlipArea;
	private ProgressBar mProgressBar;
	private TimingTask mTimingTask;
	private PointingTask mPointingTask;
	private Vibrator mVibrator;

	private TipsManager mTipsManager;
	private TipsWindow mTipsWindow;

	/**
	 * Runs once after layout: height follows the pad width, e.g. width 1080 gives 1080*9/16 = 607
	 * (integer division) for 16:9 or 1080*3/4 = 810 otherwise. setLayoutParams requests a new
	 * layout, so the listener removes itself to avoid resending the packet on every pass.
	 */
	ViewTreeObserver.OnGlobalLayoutListener mLayoutListenerPointing = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			int width = mImageViewPointPad.getWidth();
			int height;
			if (mIs16to9Ratio) {
				height = width * 9 / 16;
			} else {
				height = width * 3 / 4;
			}
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImageViewPointPad.getLayoutParams();
			params.height = height;
			mImageViewPointPad.setLayoutParams(params);

			mTouchPadWidth = width;
			mTouchPadHeight = height;

			byte[] presentModeSwitchPacket = PacketManager.createPresentModeSwitchPacket(width, height);
			synchronized (Global.mCCList) {
				log("Send PresentModeSwitch packet");
				Global.mCCList.addAll(CommonUtility.splitData(presentModeSwitchPacket, Define.BLE.BLE_BUFFER_SIZE));
			}

			// The hot-key task polls until mCCList is empty, so the start key is queued only after
			// this switch packet has been taken off the list.
			new SendStartHotKeyTask().execute();

			// Remove Observer connected to pointingPad
			mImageViewPointPad.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
	};

    /**
     * Shows the pointing-pad tip only while the first-brief preference is set; the null check
     * keeps a second onStart from building another TipsManager.
     */
    private Runnable mPointingPadRunnable = new Runnable() {
        @Override
        public void run() {
            if (PreferenceInfoManager.getInstance(mContext).getIsFirstBrief() && mTipsManager == null){   //first brief show tips
                mTipsManager = new TipsManager(mHandler);
                String[] descriptions = {
                        mContext.getResources().getString(R.string.pointing_pad_tip)
                };
                int[] targetIds = {
                        R.id.imageView_pointingPad
                };

                mTipsWindow = new TipsWindow(mContext);
                mTipsWindow.setDescription(descriptions[0]);
                mTipsWindow.setMainTarget(new ViewTarget(targetIds[0], mContext, findViewById(R.id.frameLayout_brief)));
                mTipsWindow.setMainTargetVisible(true);
                mTipsWindow.setButtonDismiss(true);
                mTipsWindow.setDrawType(FocusRegionType.RECT);
                mTipsWindow.setBackgroundDrawable(new ColorDrawable(0xaaffffff));

                // Tips holder pos
                int[] loc = new int[2];
                mImageViewPointPad.getLocationOnScreen(loc);
                // Anchors the tip holder at the pad's bottom-left corner in screen coordinates.
                Point point = new Point(loc[0], loc[1] + mImageViewPointPad.getHeight());
                mTipsWindow.setTipsHolderPosition(point);

                mTipsManager.add(mTipsWindow);
                mTipsManager.play();
            }
        }
    };

    /**
     * Passed to TipsManager; a message whose what is R.id.click_tips clears the first-brief
     * preference so the tip is not shown on later briefs.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == R.id.click_tips){
                PreferenceInfoManager.getInstance(mContext).setIsFirstBrief(false);
            }
        }
    };

	/**
	 * Callbacks to the host: isNext is true for a right-to-left swipe and false for left-to-right;
	 * both quit callbacks get the remaining seconds.
	 */
	public interface NoticeDialogListener {
		void onPageChangedGesture(boolean isNext);

		void onPointingAction(int touchPadWidth, int touchPadHeight, int pointingX, int pointingY);

		void onBlackButtonClick(boolean isBlackScreen);

		void onQuitButtonClick(int remainSeconds);

		void onDialogStop(int remainSeconds);
	}

	/**
	 * seconds is the remaining time the countdown starts from and setSeconds the full length;
	 * isTiming also sets the running flag, so with timing off the countdown loop exits at once.
	 */
	public BriefDialog(MainActivity context, boolean is16To9Ratio, boolean isTiming, int seconds, int setSeconds,
			boolean isShockOn, int toolSelect, NoticeDialogListener noticeDialogListener) {
		super(context, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);

		mContext = context;
		mIsPointingMode = false;
		mIsOnTouchCalling = false;
		mIs16to9Ratio = is16To9Ratio;
		mIsTiming = isTiming;
		mIsTimeRunning = isTiming;
		mRemainSeconds = seconds;
		mSetSeconds = setSeconds;
		mIsShockOn = isShockOn;
		mToolSelect = toolSelect;
		mIsBlackScreen = false;
		mNoticeDialogListener = noticeDialogListener;

		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_brief);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mRelativeLayoutFlipArea = (RelativeLayout) findViewById(R.id.relativeLayout_flipArea);
		mImageViewPointPad = (ImageView) findViewById(R.id.imageView_pointingPad);
		mImageViewBlackScreen = (ImageView) findViewById(R.id.imageView_black);
		mImageViewQuit = (ImageView) findViewById(R.id.imageView_quit);
		mImageViewPlayIcon = (ImageView) findViewById(R.id.imageView_playIcon);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		// The progress bar is only configured when timing is enabled; without it the bar keeps its
		// layout defaults.
		if (mIsTiming) {
			mProgressBar.setMax(mSetSeconds);
			mProgressBar.setProgress(mRemainSeconds);
		}

		// Set the right size to touch pad and get it's width and height
		mImageViewPointPad.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListenerPointing);

		// onDown returns true so the flip area keeps receiving the MOVE and UP events of the
		// gesture; returning false would leave no fling to detect.
		mGestureListenerFlipArea = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mDownLocationX = (int) e.getX();
				mDownLocationY = (int) e.getY();
				mCurrentX = mDownLocationX;
				mCurrentY = mDownLocationY;
				mDownTime = System.currentTimeMillis();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				log("FlipArea onFling()");
				// While pointing, horizontal finger motion moves the pointer and must not also
				// flip pages.
				if (mIsPointingMode) {
					return false;
				}

				// Left to right
				if (velocityX > 0 && e2.getX() - e1.getX() > dp2px(60)) {
					mNoticeDialogListener.onPageChangedGesture(false);
				}
				// Right to left
				else if (velocityX < 0 && e2.getX() - e1.getX() < -dp2px(60)) {
					mNoticeDialogListener.onPageChangedGesture(true);
				}
				return false;
			}
		};
		mGestureDetectorFlipArea = new GestureDetectorCompat(mContext, mGestureListenerFlipArea);
		mRelativeLayoutFlipArea.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				log("FlipArea-outside");
				return mGestureDetectorFlipArea.onTouchEvent(event);
			}
		});

		// Same fling rules as the flip area, plus onDown marks that the press started on the pad,
		// which the 500 ms hold check in actionPointing and PointingTask requires.
		mGestureListenerPointing = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mIsPointingAreaOnDown = true;

				mDownLocationX = (int) e.getX();
				mDownLocationY = (int) e.getY();
				mCurrentX = mDownLocationX;
				mCurrentY = mDownLocationY;
				mDownTime = System.currentTimeMillis();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				log("FlipArea onFling()");
				if (mIsPointingMode) {
					return false;
				}

				// Left to right
				if (velocityX > 0 && e2.getX() - e1.getX() > dp2px(60)) {
					mNoticeDialogListener.onPageChangedGesture(false);
				}
				// Right to left
				else if (velocityX < 0 && e2.getX() - e1.getX() < -dp2px(60)) {
					mNoticeDialogListener.onPageChangedGesture(true);
				}
				return false;
			}
		};
		mGestureDetectorPointing = new GestureDetectorCompat(mContext, mGestureListenerPointing);
		mImageViewPointPad.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Marks that a real touch event arrived, so the next actionPointing call does not
				// resend the pointer position on its own.
				mIsOnTouchCalling = true;
				// The detector returns true for ACTION_DOWN through onDown, so the press is
				// consumed here; moves and the final UP normally return false and fall through to
				// the switch.
				if (mGestureDetectorPointing.onTouchEvent(event)) {
					return true;
				}

				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					mCurrentX = (int) event.getX();
					mCurrentY = (int) event.getY();
					// Once pointing, every move reports the new finger position.
					if (mIsPointingMode) {
						mPointingNodeX = mCurrentX;
						mPointingNodeY = mCurrentY;
						mNoticeDialogListener.onPointingAction(mTouchPadWidth, mTouchPadHeight, mPointingNodeX,
								mPointingNodeY);
					} else if (System.currentTimeMillis() - mDownTime > 1000 &&
							(Math.abs(mCurrentX - mDownLocationX) < dp2px(50)) &&
							(Math.abs(mCurrentY - mDownLocationY) < dp2px(50))) {
				    	// Switches the pad to the laser-pen look and clears the flip-area
				    	// background to show that pointing is active.
				    	if(!mIsPointingMode) {
                            mImageViewPointPad.setBackground(mContext.getResources().getDrawable(R.drawable.bg_laser_pen));
                            mImageViewPointPad.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_laser_pen));
                            mRelativeLayoutFlipArea.setBackgroundResource(0);
                        }
					    mIsPointingMode = true;
						mPointingNodeX = mCurrentX;
						mPointingNodeY = mCurrentY;
						mNoticeDialogListener.onPointingAction(mTouchPadWidth, mTouchPadHeight, mPointingNodeX,
								mPointingNodeY);
						// mIsOnTouchCalling is still true and pointing mode is now on, so neither
						// branch of actionPointing sends here; the call only clears the flag.
						actionPointing();
					}
					return true;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
                    // Lifting the finger, or a touch the system cancels, always leaves pointing
                    // mode and restores the page-control visuals.
                    mIsPointingMode = false;
					mImageViewPointPad.setBackground(mContext.getResources().getDrawable(R.drawable.pointing_pad_border));
					mImageViewPointPad.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_page_control));
					mRelativeLayoutFlipArea.setBackground(mContext.getResources().getDrawable(R.drawable.bg_page));
					mIsPointingAreaOnDown = false;
					return true;
				}

				// getAction() is compared unmasked, so multi-touch actions carrying a pointer
				// index end up here and are not consumed.
				return false;
			}
		});

		mImageViewBlackScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Black screen is supported for PowerPoint (Win/Mac) and Keynote only
				if (mToolSelect == Define.BriefTools.POWERPOINT_WIN ||
						mToolSelect == Define.BriefTools.POWERPOINT_MAC ||
						mToolSelect == Define.BriefTools.KEYNOTE) {
					// The icon shows the state a tap would switch to: entering black screen shows
					// the normal-screen icon, and the listener receives the new state.
					if (mIsBlackScreen) {
						mImageViewBlackScreen.setImageResource(R.drawable.black_screen_selector);
					} else {
						mImageViewBlackScreen.setImageResource(R.drawable.normal_screen_selector);
					}
					mIsBlackScreen = !mIsBlackScreen;
					mNoticeDialogListener.onBlackButtonClick(mIsBlackScreen);
				} else {
					String message = mContext.getResources().getString(R.string.Not_support_black_screen);
					toast(message);
				}
			}
		});

		mImageViewQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Dialog dismissal runs onStop, which is where the remaining time is reported and
				// the ending packet is queued.
				dismiss();
			}
		});

		mImageViewPlayIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Pausing cancels with interruption, so the countdown's sleep ends early; the
				// interrupted round skips its decrement because isCancelled() is already true.
				if (mIsTimeRunning) {
					mIsTimeRunning = false;
					mTimingTask.cancel(true);
					mImageViewPlayIcon.setImageDrawable(mContext.getResources().getDrawable(
							R.drawable.brief_play_selector));
				} else {
					mIsTimeRunning = true;
					mImageViewPlayIcon.setImageDrawable(mContext.getResources().getDrawable(
							R.drawable.brief_pause_selector));
					mTimingTask = null;
					// An AsyncTask can execute only once, so resuming always builds a new task,
					// whose status is PENDING and therefore passes the check.
					mTimingTask = new TimingTask();
					if (mTimingTask.getStatus() != AsyncTask.Status.RUNNING) {
						mTimingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}
		});
	}

	/**
	 * Mirrors the PointingTask loop for a single pass: while pointing, it resends the last
	 * position only when mCCList is empty and no touch event arrived since the flag was last
	 * cleared; otherwise a press held for at least 500 ms within 50dp enters pointing mode.
	 */
	private void actionPointing() {
		if (mIsPointingMode && Global.mCCList.isEmpty() && !mIsOnTouchCalling) {
			// Send pointing command
			mNoticeDialogListener.onPointingAction(mTouchPadWidth, mTouchPadHeight, mPointingNodeX, mPointingNodeY);

		} else if (!mIsPointingMode && mIsPointingAreaOnDown && System.currentTimeMillis() - mDownTime >= 500 &&
				(Math.abs(mCurrentX - mDownLocationX) < dp2px(50)) && (Math.abs(mCurrentY - mDownLocationY) < dp2px(50))) {
			mIsPointingMode = true;
			mPointingNodeX = mCurrentX;
			mPointingNodeY = mCurrentY;
			mNoticeDialogListener.onPointingAction(mTouchPadWidth, mTouchPadHeight, mPointingNodeX, mPointingNodeY);
		}

		mIsOnTouchCalling = false;
	}

	/**
	 * The countdown runs on the thread-pool executor because the default execute() executor is
	 * serial and could queue it behind the hot-key or ending tasks, which loop while waiting for a
	 * list to drain.
	 */
	@Override
	public void onStart() {
		if (mTimingTask == null) {
			mTimingTask = new TimingTask();
		}
		if (mTimingTask.getStatus() != AsyncTask.Status.RUNNING) {
			mTimingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

        // The 300 ms delay lets the pad be laid out and resized before the tip reads its screen
        // position and height.
        mHandler.postDelayed(mPointingPadRunnable, 300);
	}

	@Override
	public void onStop() {
		// Clearing the running flag makes the countdown loop exit after its current one-second
		// sleep.
		mIsTimeRunning = false;
		mTimingTask = null;
		mNoticeDialogListener.onDialogStop(mRemainSeconds);
		mNoticeDialogListener.onQuitButtonClick(mRemainSeconds);

		// The ending packet is queued twice: once from this background task and once from the
		// thread below. Both wait for the keyboard list to drain, so neither runs on the UI thread.
		new SendEndingPresentModeTask().execute();

		new Thread(new Runnable() {
			@Override
			public void run() {
				sendEndingPresentMode();
			}
		}).start();
	}

	/**
	 * Counts down mRemainSeconds once per second and mirrors it as mm:ss text and progress; e.g.
	 * 125 seconds shows "02:05".
	 */
	public class TimingTask extends AsyncTask<Void, Integer, Void> {
		TextView mTextViewRemainTime;

		@Override
		protected void onPreExecute() {
			log("TimingTask onPreExecute");
			mImageViewPlayIcon.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.brief_pause_selector));
			mTextViewRemainTime = (TextView) findViewById(R.id.textView_remain_time);
			int minute = mRemainSeconds / 60;
			int second = mRemainSeconds % 60;
			String remainingTimeFormatted = String.format("%02d:%02d", minute, second);
			mTextViewRemainTime.setText(remainingTimeFormatted);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The loop ends when the time reaches 0, when play/pause or onStop clears the running
			// flag, or when the task is cancelled.
			while (mRemainSeconds > 0 && mIsTimeRunning && !isCancelled()) {
				log("doInBackground: " + mRemainSeconds);
				sleep(1000);
				if (!isCancelled()) {
					--mRemainSeconds;
					int minute = mRemainSeconds / 60;
					int second = mRemainSeconds % 60;
					publishProgress(minute, second);
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			String remainingTimeFormatted = String.format("%02d:%02d", progress[0], progress[1]);
			mTextViewRemainTime.setText(remainingTimeFormatted);
			// Progress and the vibration checks read mRemainSeconds directly rather than the
			// published minute and second values.
			mProgressBar.setProgress(mRemainSeconds);

			// Alerts only when vibration is enabled: one 2 s buzz at 300 seconds, two 2 s buzzes
			// 300 ms apart at 120 seconds, and three at 0; the leading 0 in each pattern means no
			// initial delay, and -1 means no repeat.
			if (mIsShockOn && mRemainSeconds == 5 * 60) {
				log("Remain 5 minutes.");
				mVibrator.vibrate(2000);
			} else if (mIsShockOn && mRemainSeconds == 2 * 60) {
				log("Remain 2 minutes.");
				mVibrator.vibrate(new long[] {0, 2000, 300, 2000}, -1);
			} else if (mIsShockOn && mRemainSeconds == 0) {
				log("Brief time is up.");
				mVibrator.vibrate(new long[] {0, 2000, 300, 2000, 300, 2000}, -1);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			log("TimingTask onPostExecute");
			// Disables play when time ran out or timing was off; a loop stopped with time left
			// leaves the icon as is. Clearing mTimingTask lets the next onStart build a fresh
			// task.
			if (mRemainSeconds == 0 || !mIsTiming) {
				mImageViewPlayIcon.setClickable(false);
				mImageViewPlayIcon.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.briefing_mode_play_g));
				mTextViewRemainTime.setText("00:00");
			}
			mTimingTask = null;
		}
	}

	/**
	 * Background loop that repeats the actionPointing logic every 150 ms, using publishProgress
	 * only to switch the pad to the laser-pen look on the UI thread.
	 */
	public class PointingTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			while (!isCancelled()) {
				if (mIsPointingMode && Global.mCCList.isEmpty() && !mIsOnTouchCalling) {
					mNoticeDialogListener.onPointingAction(mTouchPadWidth, mTouchPadHeight, mPointingNodeX, mPointingNodeY);
				} else if (!mIsPointingMode && mIsPointingAreaOnDown && System.currentTimeMillis() - mDownTime >= 500 &&
						   (Math.abs(mCurrentX - mDownLocationX) < dp2px(50)) && (Math.abs(mCurrentY - mDownLocationY) < dp2px(50))) {
					mIsPointingMode = true;
					publishProgress();
					mPointingNodeX = mCurrentX;
					mPointingNodeY = mCurrentY;
					mNoticeDialogListener.onPointingAction(mTouchPadWidth, mTouchPadHeight, mPointingNodeX, mPointingNodeY);
				}
				mIsOnTouchCalling = false;
				sleep(150);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			mImageViewPointPad.setBackground(mContext.getResources().getDrawable(R.drawable.bg_laser_pen));
			mImageViewPointPad.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_laser_pen));
			mRelativeLayoutFlipArea.setBackgroundResource(0);
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}

	private void sendEndingPresentMode() {
		// Blocks the calling thread until the keyboard list drains; onStop calls this on a thread
		// of its own.
		while (!Global.mKeyboardList.isEmpty()) {
			sleep(55);
		}

		// The zero pad size is queued only after every pending keyboard entry has been taken off
		// Global.mKeyboardList, so earlier hot keys are not overtaken.
		byte[] presentModeSwitchPacket = PacketManager.createPresentModeSwitchPacket(0, 0);
		synchronized (Global.mCCList) {
			log("Send PresentModeSwitch packet");
			Global.mCCList.addAll(CommonUtility.splitData(presentModeSwitchPacket, Define.BLE.BLE_BUFFER_SIZE));
		}
	}

	/**
	 * Does the same as sendEndingPresentMode on an AsyncTask; execute() puts it on the default
	 * serial executor.
	 */
	public class SendEndingPresentModeTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			while (!Global.mKeyboardList.isEmpty()) {
				sleep(55);
			}

			byte[] presentModeSwitchPacket = PacketManager.createPresentModeSwitchPacket(0, 0);
			synchronized (Global.mCCList) {
				log("Send PresentModeSwitch packet");
				Global.mCCList.addAll(CommonUtility.splitData(presentModeSwitchPacket, Define.BLE.BLE_BUFFER_SIZE));
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}

	/**
	 * Waits for mCCList to drain, then queues the selected tool's START key followed by
	 * NULL_HOT_KEY; a tool matching none of the branches queues nothing.
	 */
	public class SendStartHotKeyTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			// Polls every 55 ms without taking the lock; the lock is only held while adding
			// entries.
			while (!Global.mCCList.isEmpty()) {
				sleep(55);
			}

			synchronized (Global.mKeyboardList) {
				log("Send Start hot key");
				final byte[] NULL_HOT_KEY = {0x00, 0x00, 0x00};
				if (mToolSelect == Define.BriefTools.POWERPOINT_WIN) {
					// Java monitors are reentrant, so these inner blocks on the list already
					// locked above do not deadlock.
					synchronized (Global.mKeyboardList) {
						Global.mKeyboardList.add(Define.BriefFunction.PowerPointWin.START);
						Global.mKeyboardList.add(NULL_HOT_KEY);
					}
				} else if (mToolSelect == Define.BriefTools.POWERPOINT_MAC) {
					synchronized (Global.mKeyboardList) {
						Global.mKeyboardList.add(Define.BriefFunction.PowerPointMac.START);
						Global.mKeyboardList.add(NULL_HOT_KEY);
					}
				} else if (mToolSelect == Define.BriefTools.GOOGLE_PRESENTATION) {
					synchronized (Global.mKeyboardList) {
						Global.mKeyboardList.add(Define.BriefFunction.GooglePresentation.START);
						Global.mKeyboardList.add(NULL_HOT_KEY);
					}
				} else if (mToolSelect == Define.BriefTools.PDF_ADOBE_READER) {
					synchronized (Global.mKeyboardList) {
						Global.mKeyboardList.add(Define.BriefFunction.AdobeReader.START);
						Global.mKeyboardList.add(NULL_HOT_KEY);
					}
				} else if (mToolSelect == Define.BriefTools.KEYNOTE) {
					synchronized (Global.mKeyboardList) {
						Global.mKeyboardList.add(Define.BriefFunction.Keynote.START);
						Global.mKeyboardList.add(NULL_HOT_KEY);
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}

	/**
	 * Rounds to the nearest pixel: at density 2.625, 60dp gives 157.5 + 0.5 = 158 px.
	 */
	private int dp2px(int dp) {
		return (int) (dp * mContext.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Short toast built from a custom TextView with green text on the toast_bg background.
	 */
	private void toast(String message) {
		Toast toast = new Toast(mContext);
		toast.setDuration(Toast.LENGTH_SHORT);
		TextView textView = new TextView(mContext);
		textView.setText(message);
		textView.setTextColor(Color.parseColor("#228B22"));
		textView.setBackgroundResource(R.drawable.toast_bg);
		toast.setView(textView);
		toast.show();
	}

	/**
	 * An interruption, such as from cancel(true), is logged and ends the sleep early; the calling
	 * loop then checks its own exit conditions.
	 */
	private void sleep(long time) {
		if (time == 0)
			return;
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	private void log(String msg) {
		// Debug logging is suppressed whenever Global.mIsCNVersion is true.
		if (!Global.mIsCNVersion)
			Log.d(TAG, msg);
	}
}
