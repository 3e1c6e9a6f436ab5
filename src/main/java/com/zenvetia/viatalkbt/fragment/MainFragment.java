/*
 * Runs the voice-input screen: taps start or stop speech recognition through the shared
 * Global.mVoiceRecognizeManager, shows mic level bars and a hint while listening, and turns
 * recognized text into packets that are chunked and appended to the shared Global.mCCList queue
 * under a lock on that list. Recognizer callbacks arrive through mListener, which feeds
 * updateRecordUI for the level and state display and onResult for the text. In instant mode a
 * result is queued at once; in sentence mode it is appended to the edit box until Send is tapped.
 * The send, resend and instant-result paths put a language packet ahead of each data packet.
 * onAttach must run first because later steps use mActivity, onCreateView sets mIsViewCreated,
 * which lets updateContent refill the language spinner, and onResume and onPause pair the layout
 * listener and stop recognition.
 */
package com.zenvetia.viatalkbt.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.baiduspeechaar.VoiceRecognizeListener;
import com.zenvetia.baiduspeechaar.VoiceRecognizeManager;
import com.zenvetia.baiduspeechaar.Define.SpeechEngine;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.AnimationUtility;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainFragment extends BaseFragment
{
    private static final String TAG = "MainFragment";

    public static final boolean DEBUG = false;
    /**
     * Record state codes share updateRecordUI's int parameter with the rounded mic level. READY
     * (100) also falls in the top Baidu level band (at most 100), so while the Baidu engine is
     * listening a READY call lights all five bars; for Google, 100 is above every band and leaves
     * the bars unchanged.
     */
    private final int RECORD_STATUS_READY = 100;
    private final int RECORD_STATUS_END = 101;
    private final int RECORD_STATUS_RECOGNIZE = 102;

    /**
     * Backing list of the spinner adapter; it is cleared and refilled in place, never replaced, so
     * notifyDataSetChanged on mLangAdapter sees the new items.
     */
    private ArrayList<String> mSpinnerItem = new ArrayList<String>();
    private ArrayAdapter<String> mLangAdapter;

    /**
     * Set by onAttach before onCreateView runs; it supplies the system services, window manager,
     * preferences context and mHideIMERunnable.
     */
    private MainActivity mActivity;

    private TextView mHintText;
    /**
     * Looked up again in onResume when the fragment has a view, because the layout listener is
     * attached to this view's ViewTreeObserver.
     */
    private View mActivityRootView;
    private Spinner mVoiceLangsSpinner;
    private EditText mOutText;

    private ImageButton mVoiceStartBtn;
    /**
     * Five mic level bars; updateRecordUI shows one to five of them from the left, or none.
     */
    private ImageView mVoiceLevel1, mVoiceLevel2, mVoiceLevel3, mVoiceLevel4, mVoiceLevel5;
    private ImageButton mVoiceEnableBtn;
    private Button mSendButton,mClearButton,mUndoButton, mResendButton;

    /**
     * Text last queued by Send or by an instant result; Resend replays it, and onResume resets it
     * to empty, which disables the Resend button.
     */
    private String mStrLastSend;

    /**
     * True between onPause and onResume; notifyLanguage queues nothing while it is set.
     */
    private boolean mIsAppPause = false;
    /**
     * Becomes true on the first tap of the start button and is reset only in onCreate; setMode
     * reads it to decide whether the Undo button is animated in or out.
     */
    private boolean mIsStart = false;
    /**
     * Guards updateContent so the spinner is refilled and its selection restored only once
     * onCreateView has built the views.
     */
    private boolean mIsViewCreated = false;

    /**
     * Starts at -1 so that the first setMode call carrying any other value is not skipped as a
     * repeat.
     */
    private int mCurrentMode = -1;
    /**
     * Records the spinner position last handed to setLang.
     */
    private int mSpinnerIndex = 0;

    /**
     * Passed to RecordingWarningDlg; of the messages it receives only MSG_SHOW_PICK_IME is acted
     * on, and any other what value is ignored.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg){

            switch(msg.what)
            {
                // show the input method picker
                case Define.Message.MSG_SHOW_PICK_IME:

                    InputMethodManager imeManager = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
                    log("mHandler MSG_SHOW_PICK_IME");

                    // With the input method service present the system picker is shown; without it
                    // an explicit intent opens the platform's language settings screen instead.
                    if (imeManager != null) {

                        log("mHandler MSG_SHOW_PICK_IME if (imeManager != null)");
                        imeManager.showInputMethodPicker();
                    } else {

                        log("mHandler MSG_SHOW_PICK_IME if (imeManager == null)");
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setClassName("com.android.settings", "com.android.settings.LanguageSettings");
                        startActivity(intent);
                    }

                    break;
            }
        }
    };

    @Override
    public void showKeyboard() {
    }

    /**
     * Every caller sets VoiceRecognizeManager.mIsStopRecord to false first, so that updateRecordUI
     * stops taking its stopped branch once callbacks start arriving.
     */
    private void startRecord(){

        Global.mVoiceRecognizeManager.startRecord();
    }

    /**
     * Recognizer callbacks for this screen. The listener is registered in onCreateView and again
     * in each onResume, so callbacks come back here whenever the fragment resumes.
     */
    private VoiceRecognizeListener mListener = new VoiceRecognizeListener() {

        @Override
        public void onReadyForSpeech() {

            log("VoiceRecognizeListener onReadyForSpeech");
            updateRecordUI(RECORD_STATUS_READY);
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsDb) {

            log("VoiceRecognizeListener onRmsChanged");

            // The float level is truncated toward zero before banding: 7.9 becomes 7, which with
            // the Google engine falls in the band at most 8 and lights four bars.
            int rmsDbInt = (int) rmsDb;
            log("rmsDb: "+rmsDb+" rmsDb(int): "+rmsDbInt);
            log("rmsDb: "+rmsDb+" Global.mWhichSpeechEngine: "+Global.mWhichSpeechEngine);

            // Google levels are always drawn. Baidu levels are drawn only while the hint reads
            // touch-to-pause, which the READY state sets; an engine value outside these two cases
            // draws nothing.
            switch ( Global.mWhichSpeechEngine ) {

                // Google
                case SpeechEngine.GOOGLE_SPEECH_RECOGNIZE:
                    updateRecordUI(rmsDbInt);
                    break;

                // Baidu
                case SpeechEngine.BAIDU_SPEECH_RECOGNIZE:

                    // The hint text doubles as state here: touch-to-pause is set only by the READY
                    // branch of updateRecordUI, and touch-to-start by END, by the stopped branch
                    // and by updateContent.
                    if( mHintText.getText().equals(getString(R.string.str_touch_to_pause)))
                        updateRecordUI(rmsDbInt);

                    // A level callback while the hint still reads touch-to-start moves the screen
                    // into READY, with the ready icon and touch-to-pause hint, so the following
                    // level callbacks take the branch above and draw bars.
                    if( mHintText.getText().equals(getString(R.string.str_touch_to_start)))
                        updateRecordUI(RECORD_STATUS_READY);

                    break;
            }

        }

        @Override
        public void onEndOfSpeech() {

            log("VoiceRecognizeListener onEndOfSpeech");
            updateRecordUI(RECORD_STATUS_END);
        }

        @Override
        public void onRecognize() {
            log("VoiceRecognizeListener onRecognize");
            updateRecordUI(RECORD_STATUS_RECOGNIZE);
        }

        @Override
        public void onResult(String result) {

            log("VoiceRecognizeListener onResult result="+result);

            // Only the text before the first semicolon is used: "hello;hallo" yields "hello". An
            // empty result or one starting with ";" leaves an empty first part, and the third
            // check returns without changing anything.
            String[] strParts=result.split(";");

            if (strParts == null)
                return;

            if (strParts.length < 1)
                return;

            if (strParts[0].length() < 1)
                return;

            // Instant mode replaces the box with the new result and queues it at once, whereas
            // sentence mode only collects text for the Send button.
            if ( PreferenceInfoManager.getInstance(getActivity()).getKeyboardMode() == Define.Keyboard.Mode.INSTANT ) {
                setOutText(strParts[0]);
                {
                    byte[] packet = PacketManager.createDataPacket(strParts[0]);
                    // One lock covers both addAll calls, so no other writer that also locks
                    // Global.mCCList can slip chunks between the language packet and the data
                    // packet it precedes.
                    synchronized (Global.mCCList) {
                        // Each packet is cut by CommonUtility.splitData into chunks of at most
                        // BLE_BUFFER_SIZE, and the chunks are appended in order.
                        ArrayList<byte[]> list = CommonUtility.splitData(PacketManager.createLanguagePacket(Global.mVoiceRecognizeManager.getCurrentLanguageCode()), Define.BLE.BLE_BUFFER_SIZE);
                        Global.mCCList.addAll(list);
                        Global.mCCList.addAll(CommonUtility.splitData(packet, Define.BLE.BLE_BUFFER_SIZE));
                    }
                    // Remembers this result for Resend and enables that button.
                    storeStrToBeResend(strParts[0]);
                }
            } else {
                // Results are appended with no separator: a box holding "hello" and a result
                // "world" becomes "helloworld", and the combined text is mirrored into
                // Global.mTextToBeSend.
                setOutText(mOutText.getText() + strParts[0]);
                Global.mTextToBeSend = getOutText();
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {

            // ERROR_CLIENT leaves the screen as it is; audio, busy and permission errors only
            // reset the screen to the stopped state; a server error also reports the message;
            // every other code, including the unsupported-language one, only shows a toast and
            // leaves the record state untouched.
            switch(errorCode){

                case SpeechRecognizer.ERROR_AUDIO:
                    updateRecordUI(RECORD_STATUS_END);
                    break;
                case SpeechRecognizer.ERROR_SERVER:

                    // The Google engine's server error is shown in a modal dialog that needs
                    // confirmation; the other engine's goes to a short toast.
                    if( Global.mWhichSpeechEngine == SpeechEngine.GOOGLE_SPEECH_RECOGNIZE ) {

                        AlertDialog.Builder mBuilder = new AlertDialog.Builder(mActivity);
                        mBuilder.setTitle(R.string.str_warning);
                        mBuilder.setMessage(errorMessage);
                        mBuilder.setPositiveButton(R.string.str_confirm,null);
                        mBuilder.show();
                    } else {

                        toast(errorMessage);
                    }

                    updateRecordUI(RECORD_STATUS_END);

                    break;
                case SpeechRecognizer.ERROR_CLIENT:
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    updateRecordUI(RECORD_STATUS_END);
                    break;

                case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                default:
                    toast(errorMessage);
                    break;
            }
        }
    };

    /**
     * Treats a large gap between the root view height and the visible window frame as an open soft
     * keyboard and asks the activity to run mHideIMERunnable.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            log("ViewTreeObserver.OnGlobalLayoutListener onGlobalLayout");

            Rect r = new Rect();
            //r will be populated with the coordinates of your view that area still visible.
            mActivityRootView.getWindowVisibleDisplayFrame(r);

            // Example: a root height of 1920 and a visible frame from 0 to 1200 give a difference
            // of 720, above the 100 pixel threshold, so the runnable is posted when this fragment
            // is the current one and no tip is showing.
            int heightDiff = mActivityRootView.getRootView().getHeight() - (r.bottom - r.top);
            if (heightDiff <= 100) { // if more than 100 pixels, its probably a keyboard...

                log("ViewTreeObserver.OnGlobalLayoutListener if (heightDiff <= 100)");
            } else {

                log("ViewTreeObserver.OnGlobalLayoutListener if (heightDiff > 100)");

                if ( Global.mCurrentFragmentID == Define.Fragment.MainFragment && !Global.mIsTipShowing ) {
                    mActivity.runOnUiThread(mActivity.mHideIMERunnable);
                }
            }
        }
    };

    public static MainFragment newInstance(){

        return new MainFragment();
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        log("MainFragment onAttach()");

        // The cast throws ClassCastException if the host activity is not a MainActivity.
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        log("MainFragment onCreate()");

        // A new instance starts with recording never started and no views, so setMode and
        // updateContent treat it as fresh.
        mIsStart = false;
        mIsViewCreated = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        log("MainFragment onCreateView()");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate( R.layout.fragment_main, container, false);

        mHintText = (TextView) view.findViewById(R.id.tv_hint);
        mActivityRootView = view.findViewById(R.id.activityRoot);
        mVoiceLangsSpinner = (Spinner) view.findViewById(R.id.voice_langs_spinner);
        mVoiceStartBtn = (ImageButton) view.findViewById(R.id.voice_start_btn);
        mVoiceEnableBtn = (ImageButton) view.findViewById(R.id.voice_enable_btn);
        mVoiceLevel1 = (ImageView) view.findViewById(R.id.voice_mic_level_1a);
        mVoiceLevel2 = (ImageView) view.findViewById(R.id.voice_mic_level_2a);
        mVoiceLevel3 = (ImageView) view.findViewById(R.id.voice_mic_level_3a);
        mVoiceLevel4 = (ImageView) view.findViewById(R.id.voice_mic_level_4a);
        mVoiceLevel5 = (ImageView) view.findViewById(R.id.voice_mic_level_5a);

        mOutText = (EditText) view.findViewById(R.id.edit_out);
        mSendButton =(Button) view.findViewById(R.id.send_btn);
        mClearButton = (Button) view.findViewById(R.id.clear_btn);
        mUndoButton = (Button) view.findViewById(R.id.undo_btn);
        mResendButton = (Button) view.findViewById(R.id.resend_btn);

        // The test button queues a fixed text through sendHardCode, bypassing the edit box.
        Button tstBtn =(Button) view.findViewById(R.id.test_btn);
        tstBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                log("MainFragment tstBtn onClick");
                sendHardCode();
            }
        });

        WindowManager wm = mActivity.getWindowManager();
        Display display = wm.getDefaultDisplay();

        Point xSize = new Point();
        display.getSize(xSize);

        // Registers the listener before any start tap can begin recognition, so the first
        // callbacks already reach this fragment.
        Global.mVoiceRecognizeManager.setListener( mListener );
        mVoiceStartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                log("MainFragment mVoiceStartBtn onClick");

                if (Global.mVoiceRecognizeManager == null) {
                    return;
                }

                mIsStart = true;

                // The engine choice is pushed to the manager on every tap, so a change of
                // Global.mWhichSpeechEngine elsewhere takes effect at the next start.
                Global.mVoiceRecognizeManager.setSpeechEngine(Global.mWhichSpeechEngine);

                // When recognition is already running the tap starts nothing; only the Undo
                // visibility step below still runs.
                if (!Global.mVoiceRecognizeManager.isListening()) {

                    log("MainFragment mVoiceEnableBtn onClick if (!Global.mVoiceRecognizeManager.isListening())");
                    // Once recognition starts, the start button is swapped for the stop/enable
                    // button and the five level bars; with an engine value other than these two
                    // cases nothing starts.
                    switch (Global.mWhichSpeechEngine) {
                        // Google
                        case SpeechEngine.GOOGLE_SPEECH_RECOGNIZE:

                            VoiceRecognizeManager.mIsStopRecord = false;
                            startRecord();

                            view.setVisibility(View.INVISIBLE);
                            mVoiceEnableBtn.setVisibility(View.VISIBLE);
                            mVoiceLevel1.setVisibility(View.VISIBLE);
                            mVoiceLevel2.setVisibility(View.VISIBLE);
                            mVoiceLevel3.setVisibility(View.VISIBLE);
                            mVoiceLevel4.setVisibility(View.VISIBLE);
                            mVoiceLevel5.setVisibility(View.VISIBLE);
                            break;

                        // Baidu
                        case SpeechEngine.BAIDU_SPEECH_RECOGNIZE:

                            PreferenceInfoManager preferenceInfoManager = PreferenceInfoManager.getInstance(mActivity);

                            // The first-use flag for the offline package is cleared only when both
                            // package files exist and the network is up at the same time.
                            if (checkOfflinePackage() && CommonUtility.checkInternetConnection(mActivity))
                                preferenceInfoManager.setIsFirstUseBaiduOfflinePackage(false);

                            // Online, the Baidu engine starts right away. Offline, a first use
                            // only shows an information dialog and does not start; with the
                            // spinner off position 1 the user is offered a switch; only with
                            // position 1 selected does offline recognition start.
                            if (CommonUtility.checkInternetConnection(mActivity)) {

                                VoiceRecognizeManager.mIsStopRecord = false;

                                startRecord();

                                view.setVisibility(View.INVISIBLE);
                                mVoiceEnableBtn.setVisibility(View.VISIBLE);
                                mVoiceLevel1.setVisibility(View.VISIBLE);
                                mVoiceLevel2.setVisibility(View.VISIBLE);
                                mVoiceLevel3.setVisibility(View.VISIBLE);
                                mVoiceLevel4.setVisibility(View.VISIBLE);
                                mVoiceLevel5.setVisibility(View.VISIBLE);
                            } else {

                                if (preferenceInfoManager.getIsFirstUseBaiduOfflinePackage()) {
                                    new AlertDialog.Builder(mActivity)
                                            .setMessage(getString(R.string.Com_first_use_baidu_offline_package))
                                            .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).setCancelable(false).show();
                                }  else if ( mVoiceLangsSpinner.getSelectedItemPosition() != 1 ) {
                                    new AlertDialog.Builder(mActivity)
                                            .setTitle(R.string.app_name)
                                            .setIcon(R.drawable.app_icon)
                                            .setMessage(getString(R.string.Com_baidu_offline_package_only_support_chinese))
                                            .setPositiveButton(getString(R.string.Com_switch), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // setSelection fires the spinner's onItemSelected,
                                                    // which sets the recognizer language and may notify
                                                    // the device; recognition does not start until the
                                                    // button is tapped again.
                                                    mVoiceLangsSpinner.setSelection(1);
                                                }
                                            }).setCancelable(false).setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }).show();
                                } else {

                                    VoiceRecognizeManager.mIsStopRecord = false;

                                    startRecord();

                                    view.setVisibility(View.INVISIBLE);
                                    mVoiceEnableBtn.setVisibility(View.VISIBLE);
                                    mVoiceLevel1.setVisibility(View.VISIBLE);
                                    mVoiceLevel2.setVisibility(View.VISIBLE);
                                    mVoiceLevel3.setVisibility(View.VISIBLE);
                                    mVoiceLevel4.setVisibility(View.VISIBLE);
                                    mVoiceLevel5.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                    }
                }

                // In instant mode the Undo button appears after any start tap, whether or not
                // recognition actually began.
                if ( PreferenceInfoManager.getInstance(getActivity()).getKeyboardMode() == Define.Keyboard.Mode.INSTANT ) {

                    log("MainFragment mVoiceStartBtn onClick if (PreferenceInfoManager.getInstance(getActivity()).getKeyboardMode() == Define.Keyboard.Mode.INSTANT)");
                    mUndoButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Initial layout state: only the start button is visible; the stop/enable button and the
        // level bars wait for the first successful start.
        mVoiceEnableBtn.setVisibility(View.INVISIBLE);
        mVoiceLevel1.setVisibility(View.INVISIBLE);
        mVoiceLevel2.setVisibility(View.INVISIBLE);
        mVoiceLevel3.setVisibility(View.INVISIBLE);
        mVoiceLevel4.setVisibility(View.INVISIBLE);
        mVoiceLevel5.setVisibility(View.INVISIBLE);

        mUndoButton.setVisibility(View.GONE);
        // Sets the stopped icon and touch-to-start hint before any callback arrives, which the
        // Baidu level logic in onRmsChanged relies on.
        updateRecordUI(RECORD_STATUS_END);

        List<String> langs = null;
        // The language list depends on the engine; an engine value outside these cases leaves
        // langs null, which the check below turns into an empty list.
        switch ( Global.mWhichSpeechEngine  ) {
            case SpeechEngine.GOOGLE_SPEECH_RECOGNIZE:
                langs = Global.mVoiceRecognizeManager.getSupportedLanguages();
                break;

            case SpeechEngine.BAIDU_SPEECH_RECOGNIZE:
                langs = Global.mVoiceRecognizeManager.getSupportedBaiduLanguages();
                break;
        }

        if(langs == null){

            log("MainFragment onCreateView if (langs == null)");
            langs = new ArrayList<String>();
        }

        mSpinnerItem.clear();
        mSpinnerItem.addAll(langs);

        // The adapter keeps a reference to mSpinnerItem, which is why updateContent refills that
        // same list rather than building a new one.
        mLangAdapter = new ArrayAdapter<String>(mActivity, R.layout.voice_langs_item, mSpinnerItem);
        mLangAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mVoiceLangsSpinner.setAdapter(mLangAdapter);
        // Runs for user picks and for setSelection calls from restoreVoiceRecognizeLang and the
        // offline dialogs alike.
        mVoiceLangsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                log("MainFragment mVoiceLangsSpinner onItemSelected");

                log("MainFragment onItemSelected onItemSelected: " + mSpinnerItem.get(position));

                if (Global.mVoiceRecognizeManager != null) {

                    mSpinnerIndex = position;
                    log("MainFragment mVoiceLangsSpinner onItemSelected if (Global.mVoiceRecognizeManager != null)");
                    Global.mVoiceRecognizeManager.setLang(mSpinnerItem.get(position));
                }

                // Only while the BLE link is up is the new language queued for the device;
                // notifyLanguage also skips it while the fragment is paused.
                if (Global.mBleManager.isConnect()) {

                    log("MainFragment mVoiceLangsSpinner onItemSelected if (Global.mBleManager.isConnect())");
                    notifyLanguage();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Send starts hidden; onResume, setMode and the stop/enable button show it in sentence
        // mode.
        mSendButton.setVisibility(View.INVISIBLE);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String outtext;

                if( mOutText != null) {

                    log("MainFragment mSendButton  onClick if (mOutText != null)");
                    outtext = mOutText.getText().toString();

                    // The text is cut into pieces by CommonUtility.splitStringWith128 with a limit
                    // of 128, and every piece gets its own language packet followed by its data
                    // packet.
                    String [] strParts=CommonUtility.splitStringWith128(outtext,128);

                    // avoid to empty send
                    if ((outtext != null)&&(outtext.length() != 0)) {
                        for (String strPartToSend : strParts) {
                            byte[] packet = PacketManager.createDataPacket(strPartToSend);
                            synchronized (Global.mCCList) {
                                ArrayList<byte[]> list = CommonUtility.splitData(PacketManager.createLanguagePacket(Global.mVoiceRecognizeManager.getCurrentLanguageCode()), Define.BLE.BLE_BUFFER_SIZE);
                                Global.mCCList.addAll(list);
                                Global.mCCList.addAll(CommonUtility.splitData(packet, Define.BLE.BLE_BUFFER_SIZE));
                            }
                        }

                        // The whole text, not its pieces, is kept for Resend, which splits it
                        // again the same way.
                        storeStrToBeResend(outtext);
                    }

                    clearOutputText();
                }
            }
        });

        mClearButton.setVisibility(View.GONE);
        mClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                log("MainFragment mClearButton  onClick");
                // setOutText with an empty string disables Undo, and clearOutputText also empties
                // Global.mTextToBeSend.
                setOutText("");
                clearOutputText();
            }
        });


        // Toggles recognition: when idle it starts with the same engine and offline-package rules
        // as the start button but changes no visibility; when listening it calls stopRecord.
        mVoiceEnableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                log("MainFragment mVoiceEnableBtn onClick Global.mVoiceRecognizeManager.isListening(): "+Global.mVoiceRecognizeManager.isListening());
                // Send and Clear are shown in sentence mode and hidden in instant mode on every
                // tap, before the start or stop decision.
                if ( PreferenceInfoManager.getInstance(getActivity()).getKeyboardMode() == Define.Keyboard.Mode.INSTANT ) {

                    log("MainFragment onClick if (PreferenceInfoManager.getInstance(getActivity()).getKeyboardMode() == Define.Keyboard.Mode.INSTANT)");
                    mSendButton.setVisibility(View.INVISIBLE);
                    mClearButton.setVisibility(View.INVISIBLE);

                } else {

                    mSendButton.setVisibility(View.VISIBLE);
                    mClearButton.setVisibility(View.VISIBLE);
                }

                if (!Global.mVoiceRecognizeManager.isListening()) {

                    log("MainFragment mVoiceEnableBtn onClick if (!Global.mVoiceRecognizeManager.isListening())");

                    log("MainFragment mVoiceEnableBtn Global.mWhichSpeechEngine: "+Global.mWhichSpeechEngine);
                    switch (Global.mWhichSpeechEngine) {
                        case SpeechEngine.GOOGLE_SPEECH_RECOGNIZE:
                            VoiceRecognizeManager.mIsStopRecord = false;
                            startRecord();
                            break;

                        case SpeechEngine.BAIDU_SPEECH_RECOGNIZE:

                            PreferenceInfoManager preferenceInfoManager = PreferenceInfoManager.getInstance(mActivity);

                            if (checkOfflinePackage() && CommonUtility.checkInternetConnection(mActivity))
                                preferenceInfoManager.setIsFirstUseBaiduOfflinePackage(false);

                            if (CommonUtility.checkInternetConnection(mActivity)) {
                                VoiceRecognizeManager.mIsStopRecord = false;
                                startRecord();
                            } else {

                                if (preferenceInfoManager.getIsFirstUseBaiduOfflinePackage()) {
                                    new AlertDialog.Builder(mActivity)
                                            .setMessage(getString(R.string.Com_first_use_baidu_offline_package))
                                            .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).setCancelable(false).show();
                                }  else if ( mVoiceLangsSpinner.getSelectedItemPosition() != 1 ) {
                                    new AlertDialog.Builder(mActivity)
                                            .setTitle(R.string.app_name)
                                            .setIcon(R.drawable.app_icon)
                                            .setMessage(getString(R.string.Com_baidu_offline_package_only_support_chinese))
                                            .setPositiveButton(getString(R.string.Com_switch), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                    mVoiceLangsSpinner.setSelection(1);
                                                }
                                            }).setCancelable(false).setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }).show();
                                } else {

                                    VoiceRecognizeManager.mIsStopRecord = false;
                                    startRecord();
                                }
                            }

                            break;
                    }
                } else {

                    log("MainFragment mVoiceEnableBtn onClick if (Global.mVoiceRecognizeManager.isListening())");
                    Global.mVoiceRecognizeManager.stopRecord();
                }
            }
        });

        // Undo empties the edit box and Global.mTextToBeSend before queuing the command, so local
        // text does not outlive the undo.
        mUndoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                clearOutputText();
                log("MainFragment mUndoButton onClick");

                // Undo queues its media command alone, without a language packet.
                byte[] packet = PacketManager.createMediaCommandPacket(Define.Protocol.MediaCommand.Undo);

                synchronized (Global.mCCList) {
                    ArrayList<byte[]> list = CommonUtility.splitData(packet, Define.BLE.BLE_BUFFER_SIZE);
                    Global.mCCList.addAll(list);
                }
            }
        });

        mResendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resend replays mStrLastSend with the current language code; it neither clears
                // the box nor changes the stored text, so repeated taps queue the same text again.
                String [] strParts=CommonUtility.splitStringWith128(mStrLastSend,128);

                // avoid to empty send
                if ( ( mStrLastSend != null ) && ( mStrLastSend.length() != 0 ) ) {
                    for (String strPartToSend : strParts) {
                        byte[] packet = PacketManager.createDataPacket(strPartToSend);
                        synchronized (Global.mCCList) {
                            ArrayList<byte[]> list = CommonUtility.splitData(PacketManager.createLanguagePacket(Global.mVoiceRecognizeManager.getCurrentLanguageCode()), Define.BLE.BLE_BUFFER_SIZE);
                            Global.mCCList.addAll(list);
                            Global.mCCList.addAll(CommonUtility.splitData(packet, Define.BLE.BLE_BUFFER_SIZE));
                        }
                    }
                }
            }

        });

        // isAdded is already true while onCreateView runs, so this empties the box, clears
        // Global.mTextToBeSend and disables Undo.
        clearOutputText();
        // Set last, after every view and adapter exists, so updateContent called from onResume can
        // refill the spinner and restore its selection.
        mIsViewCreated = true;

        return view;
    }

    @Override
    public void setMode(int mode){

        // mCurrentMode is updated even when the fragment is not added, so a mode set while
        // detached is not replayed: a later call with the same mode returns here.
        if ( mode == mCurrentMode ) {

            log("MainFragment setMode if (mode == mCurrentMode)");
            return;
        }

        //update mode to new one
        mCurrentMode = mode;

        if (isAdded()) {

            log("MainFragment setMode if (isAdded())");
            switch (mode) {

                // instant mode
                case Define.Keyboard.Mode.INSTANT:
                    log("MainFragment setMode case Define.Keyboard.Mode.INSTANT");
                    // Instant mode slides Send and Clear out and hides them; Undo slides in only
                    // once the start button has been tapped.
                    AnimationUtility.startTranslateAnimationToRight(mClearButton);
                    AnimationUtility.startTranslateAnimationToLeft(mSendButton);

                    mSendButton.setVisibility(View.INVISIBLE);
                    mClearButton.setVisibility(View.GONE);

                    if (mIsStart) {
                        AnimationUtility.startTranslateAnimationFromRight(mUndoButton);
                        mUndoButton.setVisibility(View.VISIBLE);
                    }

                    break;

                // sentence mode
                case Define.Keyboard.Mode.SENTENCE:
                    log("MainFragment setMode case Define.Keyboard.Mode.SENTENCE");
                    // Sentence mode shows Send and Clear with slide-in animations; Undo is
                    // animated out only if it could have been shown (mIsStart) and is then removed
                    // from the layout.
                    mSendButton.setVisibility(View.VISIBLE);
                    mClearButton.setVisibility(View.VISIBLE);
                    AnimationUtility.startTranslateAnimationFromRight(mClearButton);
                    AnimationUtility.startTranslateAnimationFromLeft(mSendButton);

                    if ( mIsStart ) {
                        log("MainFragment setMode case Define.Keyboard.Mode.SENTENCE  if (mIsStart)");
                        AnimationUtility.startTranslateAnimationToRight(mUndoButton);
                    }

                    mUndoButton.setVisibility(View.GONE);

                    break;
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        log("MainFragment onResume()");
        mIsAppPause = false;

        // When getView returns null the root view kept from onCreateView is used for the listener.
        View root = getView();
        if(root != null){
            log("MainFragment onResume() if(root != null)");
            mActivityRootView = root.findViewById(R.id.activityRoot);
        }

        // Paired with the removal in onPause, so the keyboard check runs only while this fragment
        // is resumed.
        mActivityRootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

        // Takes the recognizer callbacks back for this screen on every resume.
        Global.mVoiceRecognizeManager.setListener( mListener );

        if ( PreferenceInfoManager.getInstance(getActivity()).getKeyboardMode() == Define.Keyboard.Mode.INSTANT ) {
            log("MainFragment onResume()  if(PreferenceInfoManager.getInstance(getActivity()).getKeyboardMode() == Define.Keyboard.Mode.INSTANT)");
            mSendButton.setVisibility(View.INVISIBLE);
            mClearButton.setVisibility(View.GONE);
        } else {

            log("MainFragment onResume()  if(PreferenceInfoManager.getInstance(getActivity()).getKeyboardMode() != Define.Keyboard.Mode.INSTANT)");
            mSendButton.setVisibility(View.VISIBLE);
            mClearButton.setVisibility(View.VISIBLE);
        }

        // Resend starts disabled after every resume until new text is queued.
        storeStrToBeResend("");

        // Refills the spinner, restores the language selection and resets labels and the hint to
        // touch-to-start.
        updateContent();
    }

    @Override
    public void onPause() {
        super.onPause();
        log("MainFragment onPause()");
        mIsAppPause = true;

        // The guard skips removal when no root view was ever found.
        if( mActivityRootView != null ) {
            log("MainFragment onPause() if(mActivityRootView != null)");
            mActivityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        }

        // Recognition is forced to stop whenever the fragment pauses, so it does not keep
        // listening behind another screen.
        if(Global.mVoiceRecognizeManager != null && Global.mVoiceRecognizeManager.isListening()){
            log("MainFragment onPause() if(Global.mVoiceRecognizeManager.isListening())");
            Global.mVoiceRecognizeManager.forceStopRecord();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("MainFragment onDestroy()");
    }

    @Override
    public boolean onKeyDown(int keyCode) {

        log("MainFragment onKeyDown() speech keyCode = " + keyCode);
        // Back opens the exit dialog. Every path returns false, so callers are never told the key
        // was consumed.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {

            log("MainFragment onKeyDown() if (keyCode == KeyEvent.KEYCODE_BACK)");
            // show the exit dialog
            showDialog(Define.Dialog.App_Exit);

            return false;
        } else {
            if (Global.mCurrentFragmentID != Define.Fragment.KeyboardFragment) {
                log("MainFragment onKeyDown()  if(keyCode != KeyEvent.KEYCODE_BACK) if (Global.mCurrentFragmentID != Define.Fragment.KeyboardFragment)");
                return false;
            }
        }

        return false;
    }

    @Override
    public void showDialog(int id) {

        // Only the exit and recording-warning ids show a dialog, each only when a fragment manager
        // is available; other ids do nothing.
        switch (id){
            // exit app
            case Define.Dialog.App_Exit:
            {
                log("MainFragment showDialog case Define.Dialog.App_Exit");
                if( getFragmentManager() != null ){

                    log("MainFragment showDialog case Define.Dialog.App_Exit if (getFragmentManager() != null)");
                    ExitAppDlg.newInstance().show(getFragmentManager(), "ExitAppDlg");
                }

                break;
            }

            // recording warning
            case Define.Dialog.Warning_Recording:
            {
                log("MainFragment showDialog case Define.Dialog.Warning_Recording");
                if( getFragmentManager() != null ){

                    RecordingWarningDlg.newInstance(mHandler).show(getFragmentManager(), "RecordingWarningDlg");
                }

                break;
            }
        }
    }

    @Override
    public void updateContent() {

        log("MainFragment updateContent mIsViewCreated: "+mIsViewCreated);
        // Without views the spinner is left alone and only the label updates below apply, each
        // guarded by its own null check.
        if(mIsViewCreated) {

            log("MainFragment updateContent if (mIsViewCreated)");
            mSpinnerItem.clear();

            List<String> langs = null;
            switch ( Global.mWhichSpeechEngine ) {
                case SpeechEngine.GOOGLE_SPEECH_RECOGNIZE:
                    langs = Global.mVoiceRecognizeManager.getSupportedLanguages();
                    break;

                case SpeechEngine.BAIDU_SPEECH_RECOGNIZE:
                    log("updateContent() getSupportedBaiduLanguages()");
                    langs = Global.mVoiceRecognizeManager.getSupportedBaiduLanguages();
                    break;
            }

            if(langs == null){

                log("MainFragment updateContent if (mIsViewCreated) if (list == null)");
                langs = new ArrayList<String>();
            }

            mSpinnerItem.addAll(langs);

            if(mLangAdapter != null) {
                log("MainFragment updateContent if (mIsViewCreated) if (mLangAdapter != null)");
                mLangAdapter.notifyDataSetChanged();
            }

            // Selection is restored after notifyDataSetChanged so the indexes it looks up match
            // the refilled list.
            restoreVoiceRecognizeLang();
        }

        if(mSendButton != null) {
            log("MainFragment updateContent if (mIsViewCreated) if (mSendButton != null)");
            mSendButton.setText(R.string.str_send);
        }

        if(mClearButton != null) {
            log("MainFragment updateContent if (mIsViewCreated) if (mClearButton != null)");
            mClearButton.setText(R.string.str_clear);
        }

        if(mHintText != null){

            // Resetting the hint to touch-to-start means the next Baidu level callback first moves
            // the screen into READY before bars are drawn.
            mHintText.setText(R.string.str_touch_to_start);
        }

        if(mUndoButton != null){

            mUndoButton.setText(R.string.str_undo);
        }

        if(mResendButton != null){

            mResendButton.setText(R.string.str_resend);
        }
    }

    @Override
    public String getOutText(){

        log("MainFragment getOutText()");
        // Returns an empty string when the fragment is detached or the edit box was never created.
        if(!isAdded())
            return "";

        String srtout = "";

        if(mOutText != null)
            srtout=mOutText.getText().toString();

        return srtout;
    }

    @Override
    public void setOutText(String text){

        log("MainFragment setOutText()");
        if( mOutText != null ){

            if( isAdded() ){

                mOutText.setText(text);

                // Undo is enabled exactly when the new text is non-empty; Global.mTextToBeSend is
                // not touched here, so callers mirror it themselves as onResult does.
                if((text != null)&&(text.length() != 0))
                    mUndoButton.setEnabled(true);
                else
                    mUndoButton.setEnabled(false);
            }
        }

        View root = getView();

        if(root != null){

            if (text !=null) {

                // When the text equals this exact phrase, the whole fragment view is run through
                // AnimationUtility.startRotateAnimation.
                if (text.equals("do a barrel roll")) {
                    AnimationUtility.startRotateAnimation(root);
                }
            }
        }
    }

    @Override
    public void clearOutputText() {

        // Does nothing while detached or before the box exists, leaving Global.mTextToBeSend as it
        // was.
        if( mOutText != null ){
            if( isAdded() ){

                log("clearOutputText() if (mOutText != null && isAdded())");
                mOutText.setText("");
                Global.mTextToBeSend="";
                mUndoButton.setEnabled(false);
            }
        }
    }

    /**
     * Works in two stages. First, while the static stop flag is set, the stopped look is applied
     * whatever the status; otherwise the three state codes pick an icon, hint and Undo state, and
     * plain levels fall to the default branch. Second, while listening, status is read as a level
     * and lights bars by engine-specific bands.
     */
    private void updateRecordUI(int status){

        log("MainFragment updateRecordUI() status: "+status);

        // VoiceRecognizeManager.mIsStopRecord is static; this fragment sets it to false before
        // each start, and while it stays true every call looks stopped.
        if (Global.mVoiceRecognizeManager != null && VoiceRecognizeManager.mIsStopRecord) {

            mVoiceEnableBtn.setImageResource(R.drawable.voice_mic_stop_selector);
            mHintText.setText(R.string.str_touch_to_start);
            mUndoButton.setEnabled(true);
            mVoiceLevel1.setVisibility(View.INVISIBLE);
            mVoiceLevel2.setVisibility(View.INVISIBLE);
            mVoiceLevel3.setVisibility(View.INVISIBLE);
            mVoiceLevel4.setVisibility(View.INVISIBLE);
            mVoiceLevel5.setVisibility(View.INVISIBLE);

        } else {

            switch (status){

                case RECORD_STATUS_READY:
                    log("MainFragment updateRecordUI case RECORD_STATUS_READY");
                    mVoiceEnableBtn.setImageResource(R.drawable.voice_mic_ready_selector);
                    mUndoButton.setEnabled(false);
                    mHintText.setText(R.string.str_touch_to_pause);
                    break;

                case RECORD_STATUS_END:
                    log("MainFragment updateRecordUI case RECORD_STATUS_END");
                    mVoiceEnableBtn.setImageResource(R.drawable.voice_mic_stop_selector);
                    mHintText.setText(R.string.str_touch_to_start);
                    mUndoButton.setEnabled(true);
                    mVoiceLevel1.setVisibility(View.INVISIBLE);
                    mVoiceLevel2.setVisibility(View.INVISIBLE);
                    mVoiceLevel3.setVisibility(View.INVISIBLE);
                    mVoiceLevel4.setVisibility(View.INVISIBLE);
                    mVoiceLevel5.setVisibility(View.INVISIBLE);

                    break;

                case RECORD_STATUS_RECOGNIZE:
                    log("MainFragment updateRecordUI case RECORD_STATUS_RECOGNIZE");
                    mVoiceEnableBtn.setImageResource(R.drawable.voice_mic_stop_selector);
                    mHintText.setText(R.string.str_recognizing);
                    mUndoButton.setEnabled(false);
                    mVoiceLevel1.setVisibility(View.INVISIBLE);
                    mVoiceLevel2.setVisibility(View.INVISIBLE);
                    mVoiceLevel3.setVisibility(View.INVISIBLE);
                    mVoiceLevel4.setVisibility(View.INVISIBLE);
                    mVoiceLevel5.setVisibility(View.INVISIBLE);
                    break;

                default:

                    break;
            }
        }

        if( Global.mVoiceRecognizeManager != null && Global.mVoiceRecognizeManager.isListening() ){

            // Google bands are two units wide up to 10: a level of 5 lights three bars, 0 or below
            // none, and 11 or more matches no band and leaves the bars unchanged.
            switch ( Global.mWhichSpeechEngine ) {
                case SpeechEngine.GOOGLE_SPEECH_RECOGNIZE:

                    if (status <= 0) {

                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() if (status <= 0): "+status);
                        mVoiceLevel1.setVisibility(View.INVISIBLE);
                        mVoiceLevel2.setVisibility(View.INVISIBLE);
                        mVoiceLevel3.setVisibility(View.INVISIBLE);
                        mVoiceLevel4.setVisibility(View.INVISIBLE);
                        mVoiceLevel5.setVisibility(View.INVISIBLE);

                    } else if (status <= 2) {

                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() else if (status <= 2): "+status);
                        mVoiceLevel1.setVisibility(View.VISIBLE);
                        mVoiceLevel2.setVisibility(View.INVISIBLE);
                        mVoiceLevel3.setVisibility(View.INVISIBLE);
                        mVoiceLevel4.setVisibility(View.INVISIBLE);
                        mVoiceLevel5.setVisibility(View.INVISIBLE);

                    } else if (status <= 4) {

                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() else if (status <= 4): "+status);
                        mVoiceLevel1.setVisibility(View.VISIBLE);
                        mVoiceLevel2.setVisibility(View.VISIBLE);
                        mVoiceLevel3.setVisibility(View.INVISIBLE);
                        mVoiceLevel4.setVisibility(View.INVISIBLE);
                        mVoiceLevel5.setVisibility(View.INVISIBLE);

                    } else if (status <= 6) {

                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() else if (status <= 6): "+status);
                        mVoiceLevel1.setVisibility(View.VISIBLE);
                        mVoiceLevel2.setVisibility(View.VISIBLE);
                        mVoiceLevel3.setVisibility(View.VISIBLE);
                        mVoiceLevel4.setVisibility(View.INVISIBLE);
                        mVoiceLevel5.setVisibility(View.INVISIBLE);

                    } else if (status <= 8) {

                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() else if (status <= 8): "+status);
                        mVoiceLevel1.setVisibility(View.VISIBLE);
                        mVoiceLevel2.setVisibility(View.VISIBLE);
                        mVoiceLevel3.setVisibility(View.VISIBLE);
                        mVoiceLevel4.setVisibility(View.VISIBLE);
                        mVoiceLevel5.setVisibility(View.INVISIBLE);

                    } else if (status <= 10) {

                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() else if (status <= 10): "+status);
                        mVoiceLevel1.setVisibility(View.VISIBLE);
                        mVoiceLevel2.setVisibility(View.VISIBLE);
                        mVoiceLevel3.setVisibility(View.VISIBLE);
                        mVoiceLevel4.setVisibility(View.VISIBLE);
                        mVoiceLevel5.setVisibility(View.VISIBLE);
                    }

                    break;

                case SpeechEngine.BAIDU_SPEECH_RECOGNIZE:

                    // Baidu bands are sixteen units wide from 20 to 100: 45 lights two bars, 90
                    // lights five, 20 or below none, and above 100 leaves the bars unchanged; the
                    // log texts keep the Google numbers.
                    if (status <= 20) {

                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() if (status <= 0): "+status);
                        mVoiceLevel1.setVisibility(View.INVISIBLE);
                        mVoiceLevel2.setVisibility(View.INVISIBLE);
                        mVoiceLevel3.setVisibility(View.INVISIBLE);
                        mVoiceLevel4.setVisibility(View.INVISIBLE);
                        mVoiceLevel5.setVisibility(View.INVISIBLE);

                    } else if (status <= 36) {

                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() else if (status <= 2): "+status);
                        mVoiceLevel1.setVisibility(View.VISIBLE);
                        mVoiceLevel2.setVisibility(View.INVISIBLE);
                        mVoiceLevel3.setVisibility(View.INVISIBLE);
                        mVoiceLevel4.setVisibility(View.INVISIBLE);
                        mVoiceLevel5.setVisibility(View.INVISIBLE);

                    } else if (status <= 52) {

                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() else if (status <= 4): "+status);
                        mVoiceLevel1.setVisibility(View.VISIBLE);
                        mVoiceLevel2.setVisibility(View.VISIBLE);
                        mVoiceLevel3.setVisibility(View.INVISIBLE);
                        mVoiceLevel4.setVisibility(View.INVISIBLE);
                        mVoiceLevel5.setVisibility(View.INVISIBLE);

                    } else if (status <= 68) {

                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() else if (status <= 6): "+status);
                        mVoiceLevel1.setVisibility(View.VISIBLE);
                        mVoiceLevel2.setVisibility(View.VISIBLE);
                        mVoiceLevel3.setVisibility(View.VISIBLE);
                        mVoiceLevel4.setVisibility(View.INVISIBLE);
                        mVoiceLevel5.setVisibility(View.INVISIBLE);

                    } else if (status <= 84) {

                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() else if (status <= 8): "+status);
                        mVoiceLevel1.setVisibility(View.VISIBLE);
                        mVoiceLevel2.setVisibility(View.VISIBLE);
                        mVoiceLevel3.setVisibility(View.VISIBLE);
                        mVoiceLevel4.setVisibility(View.VISIBLE);
                        mVoiceLevel5.setVisibility(View.INVISIBLE);

                    } else if (status <= 100) {

                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() else if (status <= 10): "+status);
                        mVoiceLevel1.setVisibility(View.VISIBLE);
                        mVoiceLevel2.setVisibility(View.VISIBLE);
                        mVoiceLevel3.setVisibility(View.VISIBLE);
                        mVoiceLevel4.setVisibility(View.VISIBLE);
                        mVoiceLevel5.setVisibility(View.VISIBLE);
                    }

                    break;
            }

        }
    }

    /**
     * Picks the spinner entry to select. If the recognizer reports no current system code, only
     * the Baidu engine changes the selection. Otherwise, with stored code A equal to current code
     * A, the language saved in preferences is chosen; with stored A and current B, the entry
     * matching locale B is chosen. A hit stores the current code; a miss falls back per engine and
     * stores it too.
     */
    private void restoreVoiceRecognizeLang() {

        log("MainFragment restoreVoiceRecognizeLang");
        PreferenceInfoManager preferenceInfoManager = PreferenceInfoManager.getInstance(mActivity);
        String previousDefaultLang = preferenceInfoManager.getSystemLangCode(); //Get our app's previous default lang
        int index = -1;
        String currentDefaultLang = Global.mVoiceRecognizeManager.getDefaultLanguageCode(); //get system's current default lang
        log("previousDefaultLang: "+previousDefaultLang);
        log("currentDefaultLang: "+currentDefaultLang);
        //System language code is not found in supported language
        if(currentDefaultLang == null) {

            // The stored preference code is converted to the Baidu form and mapped to its display
            // name; if that name is not in the list, the first entry is selected. With the Google
            // engine this branch leaves the current selection untouched.
            if ( Global.mWhichSpeechEngine == SpeechEngine.BAIDU_SPEECH_RECOGNIZE ) {

                String previousLang = Global.mVoiceRecognizeManager.getLangCodeFromSharePreference();
                if ( previousLang != null )
                    previousLang = Global.mVoiceRecognizeManager.coverGoogleLangCodeToBaiduLangCode(previousLang);
                else
                    previousLang = Global.mVoiceRecognizeManager.coverGoogleLangCodeToBaiduLangCode(currentDefaultLang);

                int mVoiceLangsSpinnerIndex = mSpinnerItem.indexOf(Global.mVoiceRecognizeManager.convertCodeToLang(previousLang));

                if ( mVoiceLangsSpinnerIndex != -1 ) {
                    mVoiceLangsSpinner.setSelection(mVoiceLangsSpinnerIndex);
                } else {
                    mVoiceLangsSpinner.setSelection(0);
                }
            }

            return;
        }

        log("previousDefaultLang = " + previousDefaultLang);
        log("currentDefaultLang = " + currentDefaultLang);

        if(Global.mVoiceRecognizeManager != null)
            log("Global.mVoiceRecognizeManager.getLangFromSharePreference() = "+Global.mVoiceRecognizeManager.getLangFromSharePreference());

        if(Global.mVoiceRecognizeManager != null)
            Global.mVoiceRecognizeManager.getLangFromSharePreference();

        // A null stored system code also goes to the locale branch, as on the very first run.
        if (previousDefaultLang!=null && previousDefaultLang.equals(currentDefaultLang))
        {
            //Get index for restoring lang
            index = mSpinnerItem.indexOf(Global.mVoiceRecognizeManager.getLangFromSharePreference());
        }
        else
        {
            index = mSpinnerItem.indexOf(Global.mVoiceRecognizeManager.convertLocaleToVoiceLang(currentDefaultLang));
        }
        log("index = " + index);
        if(index != -1) {
            mVoiceLangsSpinner.setSelection(index);
            // The current system code is saved only here and in the fallback below, so the next
            // run compares against it and reuses the saved language.
            preferenceInfoManager.setSystemLangCode(currentDefaultLang);
        }
        else
        {
            if ( Global.mWhichSpeechEngine == SpeechEngine.BAIDU_SPEECH_RECOGNIZE ) {

                String previousLang = Global.mVoiceRecognizeManager.getLangCodeFromSharePreference();
                if ( previousLang != null )
                    previousLang = Global.mVoiceRecognizeManager.coverGoogleLangCodeToBaiduLangCode(previousLang);
                else
                    previousLang = Global.mVoiceRecognizeManager.coverGoogleLangCodeToBaiduLangCode(currentDefaultLang);

                int mVoiceLangsSpinnerIndex = mSpinnerItem.indexOf(Global.mVoiceRecognizeManager.convertCodeToLang(previousLang));

                if ( mVoiceLangsSpinnerIndex != -1 ) {
                    mVoiceLangsSpinner.setSelection(mVoiceLangsSpinnerIndex);
                } else {
                    mVoiceLangsSpinner.setSelection(0);
                }
            } else {
                // With the Google engine an unmatched language simply selects the first entry.
                mVoiceLangsSpinner.setSelection(0);
            }

            preferenceInfoManager.setSystemLangCode(currentDefaultLang);
        }
    }

    private void notifyLanguage() {

        log("MainFragment notifyLanguage");
        // Nothing is queued while paused, including when restoreVoiceRecognizeLang changes the
        // selection during onResume before the flag is cleared.
        if(mIsAppPause){

            log("MainFragment notifyLanguage() if (mIsAppPause)");
            return;
        }

        log("notifyLanguage");
        byte[] total = PacketManager.createLanguagePacket( Global.mVoiceRecognizeManager.getCurrentLanguageCode() );

        // A null language packet means no language is queued at all.
        if( total == null ){

            log("MainFragment notifyLanguage() if (total == null)");
            return;
        }

        // The language packet is chunked and queued on its own, with no data packet after it.
        synchronized (Global.mCCList)
        {
            ArrayList<byte[]> list = CommonUtility.splitData(total, Define.BLE.BLE_BUFFER_SIZE);
            Global.mCCList.addAll(list);
        }
    }

    // Remember the last sent text; resend is enabled only when it is not empty
    private void storeStrToBeResend( String strToBeStore ) {

        // Resend is enabled only for non-null, non-empty text; an empty string, as onResume
        // passes, disables it.
        mStrLastSend = strToBeStore;

        if ( ( mStrLastSend != null ) && ( mStrLastSend.length() != 0 ) )
            mResendButton.setEnabled(true);
        else
            mResendButton.setEnabled(false);
    }

    /**
     * Queues a fixed test text as one data packet, without a language packet and without the
     * 128-limit split used by Send.
     */
    public void sendHardCode(){

        String strXXXtoTest="Android 4.3 (API Level 18) introduces built-in platform support for Bluetooth Low Energy in the central role and provides APIs that apps can use to discover devices, query for services, and read/write characteristics. In contrast to Classic Bluetooth, Bluetooth Low Energy (BLE) is designed to provide significantly lower power consumption. This allows Android apps to communicate with BLE devices that have low power requirements, such as proximity sensors, heart rate monitors, fitness devices, and so on";
        String strCH="windows系統下的編程，消息message的傳遞是貫穿其始終的。這個消息我們可以簡單理解為一個有特定意義的整數，正如我們看過的老故事片中的“長江長江，我是黃河”一個含義。windows中定義的消息給初學者的印象似乎是“不計其數”的，常見的一部分消息在winuser.h頭文件中定義。hook與消息有著非常密切的聯繫，它的中文含義是“鉤子”，這樣理解起來我們不難得出“hook是消息處理中的一個環節，用於監控消息在系統中的傳遞，並在這些消息到達最終的消息處理過程前，處 理某些特定的消息”。這也是hook分為不同種類的原因。\n\n　　hook的這個本領，使它能夠將自身的代碼“融入”被hook，成為目標進程的一個部分。我們也知道，在windows2000以後的系統中，普通用戶程序的進程空間都是獨立的，程序的運行彼此間都不受干擾。這就使我們希望通過一個程序改變其他程序的某些行為的想法不能直接實現，但是hook的出現給我們開拓了解決此類問題的道路。";
        String strXXX="[[["+strCH+"]]] [[["+strXXXtoTest+"]]]";

        byte[] packet = PacketManager.createDataPacket(strXXX);
        synchronized (Global.mCCList) {
            ArrayList<byte[]> list = CommonUtility.splitData(packet, Define.BLE.BLE_BUFFER_SIZE);
            Global.mCCList.addAll(list);
            log("Global.mCCList.size = " + Global.mCCList.size());
        }
    }

    /**
     * Builds a custom toast view with a fixed text color and the toast_bg background in place of
     * the standard toast layout.
     */
    private void toast(String message) {
        Toast toast = new Toast(mActivity);
        toast.setDuration(Toast.LENGTH_SHORT);

        TextView tv = new TextView(mActivity);
        tv.setText(message);

        tv.setTextColor(Color.parseColor("#228B22"));
        tv.setBackgroundResource(R.drawable.toast_bg);

        toast.setView(tv);
        toast.show();
    }

    private boolean checkOfflinePackage() {

        // Offline recognition counts as installed only when both package files exist under
        // MainActivity.mDirectoryPath; either one alone gives false.
        File generalPackage = new File(MainActivity.mDirectoryPath+"/s_1");
        File patchPackage = new File(MainActivity.mDirectoryPath+"/s_2_InputMethod");
        if ((generalPackage.exists()) && (patchPackage.exists()))
            return true;
        else
            return false;
    }

    /**
     * Logging is off whenever Global.mIsCNVersion is true.
     */
    private void log(String str){

        // Every log call in this fragment goes through this method, so one flag silences all of
        // them.
        if(!Global.mIsCNVersion)
            Log.d(TAG, str);
    }
}
