/*
 * Runs the phone side of a Bluetooth LE remote input app: it finds a dongle with the name
 * Define.BLE.BLE_DONGLE_NAME, connects to it, and streams keyboard, mouse and control reports to
 * it. onCreate checks speech recognition, builds the four input pages and sets up the shared BLE
 * and voice managers in Global. Each onResume then goes through privacy consent, Bluetooth
 * enabling, scanning, permission requests and a 10 second connect loop, and onPause tears the
 * connection down again. Scan results pass through mHandler into mBLEDeviceList, which the connect
 * loop reads to pick a device. Pages and menus fill the static Global.mKeyboardList, mCCList and
 * mMouseList queues, and SendTask and MouseTask drain them on pool threads once the BLE manager
 * reports auth passed.
 */
package com.zenvetia.viatalkbt.main;

import android.Manifest;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.baiduspeechaar.VoiceRecognizeManager;
import com.zenvetia.permissionsmanager.PermissionMain;
import com.zenvetia.permissionsmanager.PermissionsResult;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.baiduspeechaar.Define.SpeechEngine;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.adapter.PPFragmentAdapter;
import com.zenvetia.viatalkbt.fragment.AlertChangeModeDlg;
import com.zenvetia.viatalkbt.fragment.BaseFragment;
import com.zenvetia.viatalkbt.fragment.BriefFragment;
import com.zenvetia.viatalkbt.fragment.ConfirmUrlDlg;
import com.zenvetia.viatalkbt.fragment.KeyboardFragment;
import com.zenvetia.viatalkbt.fragment.MainFragment;
import com.zenvetia.viatalkbt.fragment.MouseFragment;
import com.zenvetia.viatalkbt.fragment.RecognitionWarningDlg;
import com.zenvetia.viatalkbt.fragment.ShowConnectionStateDlg;
import com.zenvetia.viatalkbt.listener.BluetoothGattListener;
import com.zenvetia.viatalkbt.manager.BLEManager;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;
import com.zenvetia.viatalkbt.view.CustomizedViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The Main Activity
 */
public class MainActivity extends FragmentActivity implements BluetoothAdapter.LeScanCallback, BluetoothGattListener,
        PopupMenu.OnMenuItemClickListener {

    /**
     * Static, so every instance shares it. It starts as "/sdcard/" and takeAppSystemStorePath
     * overwrites it in onCreate before the voice manager receives it as the Baidu offline package
     * path. onSaveInstanceState also writes it into the bundle.
     */
    public static String mDirectoryPath = "/sdcard/";
    /**
     * One request code covers both permission paths: requests made with ActivityCompat answer in
     * onRequestPermissionsResult, and results from the permissions library arrive in
     * onActivityResult. Both paths compare against this value and clear inRequesting.
     */
    private final int PERMISSIONS_MANAGER_REQUESTCODE = 2012;
    private final String TAG = "MainActivity";
    /**
     * Dongles seen since the last connect loop pass, kept strongest signal first. It backs
     * mListAdapter and is read by mConnectRunnableV2. It is cleared on pause, on disconnection,
     * when the scan dialog opens and at the end of every connect loop pass while disconnected.
     */
    private final ArrayList<VTBluetoothDevice> mBLEDeviceList = new ArrayList<>();
    /**
     * A spinner that cannot be cancelled. It is shown and hidden through mMainActivityHandler
     * while the voice manager loads its language list, and closing it makes every fragment refresh
     * its content.
     */
    public ProgressDialog mInitialProDialog;
    // sub threads
    private SendTask mSendTask;
    /**
     * Both task fields are null whenever no task runs, because stopAllThread drops a cancelled
     * task and startAllThread creates a new one.
     */
    private MouseTask mMouseTask;
    /**
     * The device chosen for connection, either by a tap in the scan dialog or by the connect loop.
     * The auth result, the action bar toast and updateActionRunnable read it. onPause sets it back
     * to null.
     */
    private BluetoothDevice mDevice;
    /**
     * Written only from the GATT state in onConnectionStateChange, and reset in onPause. The
     * connect loop, the action bar icon and the connection tip button all read it.
     */
    private boolean mIsConnect = false;
    /**
     * Set just before the Bluetooth enable prompt is launched, so that onActivityResult can tell a
     * refusal of that prompt (request code 0, RESULT_CANCELED) from other results. The result
     * clears it whatever its code.
     */
    private boolean mIsStartBluetooth = false;
    /**
     * True while the overflow popup is meant to be open. It is saved in the bundle, and onResume
     * sets it back to false unless mIsSaveInstanceState is set.
     */
    private boolean mIsShowPopup = false;
    private boolean mIsSaveInstanceState = false;
    private boolean mIsInitRunning = false;
    /**
     * Chooses how SendTask paces control packets: 100 ms while true, 50 ms once false. A
     * successful auth clears it after 10 seconds, and any disconnection sets it back to true.
     */
    private boolean mIsDelayMore = true;
    // initialize
    private boolean mIsOnCreate = false;
    /**
     * Tells onDestroy to skip its teardown. It is set when doFinish has already done that work, or
     * when onCreate finishes early before the receiver was registered.
     */
    private boolean mAlreadyDoFinish = false;
    private ArrayList<String> mPhoneSupportedCountryCode = new ArrayList<>();
    /**
     * A separate handler for the voice manager. That manager posts the three R.id message codes
     * passed to getInstance, and none of them go to mHandler.
     */
    private Handler mMainActivityHandler = null;
    /**
     * The privacy consent dialog. It is kept so that a later onResume can dismiss the earlier copy
     * before building a new one.
     */
    private AlertDialog mDialog = null;

    /**
     * Read by initView. When false, the voice button is disabled and the pager opens on the
     * keyboard page instead of the voice page.
     */
    private boolean mIfVoiceInputAvailable = false;
    /**
     * Set just before a permission request goes out and cleared when the answer arrives. onResume
     * can run again while the system prompt is up, and this flag stops it from sending a second
     * request.
     */
    private boolean inRequesting = false;
    /**
     * Launches the Bluetooth enable prompt from onResume. The receiver calls
     * startActivityForResult instead, and both results end up in onActivityResult with request
     * code 0.
     */
    private ActivityResultLauncher<Intent> mResultLauncher;
    // UI
    private Dialog mScanBleDialog;
    /**
     * Full screen and not cancelable. Only the first onResume after onCreate shows it, and the
     * connect loop or onPause dismisses it.
     */
    private Dialog mSplashScreenDialog;
    private AlertDialog mCrashReportDialog;
    private TipsWindow mTipsWindow;
    // fragment
    private PPFragmentAdapter mFragmentAdapter;
    /**
     * A custom pager whose paging can be switched off. The mouse page switches it off so that
     * swipes move the cursor and do not change the page.
     */
    private CustomizedViewPager mViewPager;
    private ImageView imageKeyboard;
    private ImageView imageMouse;
    private ImageView imageRec;
    private ImageView imageBrief;
    // ble
    private ScanCallback mScanCallback = null;
    /**
     * Listens for adapter state changes while the activity exists. When Bluetooth goes off, it
     * asks the user to turn it back on, and a refusal then finishes the activity through
     * onActivityResult.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                Log.d("20160720devLoga", "mReceiver");

                // With -1 as the default, a broadcast without the extra matches no state and is
                // ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                if (state == BluetoothAdapter.STATE_OFF) {
                    Log.d("20160720devLoga", "STATE_OFF");
                    Log.d("20160720devLoga", "BluetoothAdapter.getDefaultAdapter().isEnabled(): " + BluetoothAdapter.getDefaultAdapter().isEnabled());

                    // Checks the adapter itself as well, so no prompt appears if Bluetooth was
                    // already turned back on when the broadcast is handled.
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        mIsStartBluetooth = true;
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // On API 31 and later, the enable request needs BLUETOOTH_CONNECT. Without
                        // it, nothing is launched and mIsStartBluetooth stays true until the next
                        // result.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                                ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        // Request code 0 lets onActivityResult treat this result like the one
                        // mResultLauncher forwards.
                        startActivityForResult(enableBtIntent, 0);
                    }
                }
            }
        }
    };

    /**
     * Startup order matters here. The speech recognition check can finish the activity before
     * anything is registered. After it come the progress dialog and handlers, the voice manager,
     * the storage path, the engine choice, the fragment list, the views that need that list, the
     * BLE manager, the dialogs, the receiver and the first-run bookkeeping. The result launcher
     * has to come last but still inside onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mPreferenceInfoManager = PreferenceInfoManager.getInstance(this);

        PackageManager pm = getPackageManager();
        Intent voice = new Intent(RecognitionService.SERVICE_INTERFACE);
        // Lists every installed RecognitionService only so that the log shows it. The result
        // changes nothing else.
        List<ResolveInfo> recSer = pm.queryIntentServices(voice, 0);
        if (recSer != null && recSer.size() > 0) {
            Log.d("DevDebug20190916", "找到的語音引擎數量 : " + recSer.size());
            for (ResolveInfo info : recSer) {
                Log.d("DevDebug20190916", "喜好順序是? : " + info.preferredOrder);
                Log.d("DevDebug20190916", "服務名稱是? : " + info.serviceInfo.name);
                Log.d("DevDebug20190916", "服務包名是? : " + info.serviceInfo.packageName);
            }
        } else {
            Log.d("DevDebug20190916", "沒有語音辨識的支援引擎");
        }


        // When CommonUtility reports Google recognition unavailable, the code tries to bind a
        // SpeechRecognizer to the component that getGoogleRecognitionServiceName names. Any
        // exception leaves recognizer null, and the activity then ends with a warning toast.
        if (!CommonUtility.isRecognitionGoogleSearchAvailable(this)) {
            Log.d("DevDebug20190916", "如果Google語音識別沒有啟動, 現在啟動");
            SpeechRecognizer recognizer = null;
            try {

                Log.d("DevDebug20190916", "rrrrr");

                recognizer = SpeechRecognizer.createSpeechRecognizer(this,
                        ComponentName.unflattenFromString(CommonUtility.getGoogleRecognitionServiceName(this)));
                Log.d("DevDebug20190916", "r=" + recognizer.toString());
            } catch (Exception exp) {
                log(exp.getMessage());
                Log.d("DevDebug20190916", "Exception=" + exp.getMessage());
                exp.printStackTrace();
            }

            // The isFinishing check keeps a second finish and toast from running when the activity
            // is already closing.
            if (recognizer == null && !isFinishing()) {
                Toast.makeText(MainActivity.this, R.string.str_recognition_warning, Toast.LENGTH_SHORT).show();
                // Nothing is registered yet, so onDestroy has nothing to undo.
                mAlreadyDoFinish = true;
                finish();
                return;
            }
        } else {
            Log.d("DevDebug20190916", "沒有語音辨識的支援引擎123");
        }

        // Built only once. The show and dismiss messages from the voice manager then toggle this
        // same instance.
        if (mInitialProDialog == null) {
            mInitialProDialog = new ProgressDialog(this);
            mInitialProDialog.setTitle(R.string.str_initialize_data);
            mInitialProDialog.setMessage(getString(R.string.str_initializing));
            mInitialProDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mInitialProDialog.setCancelable(false);
        }

        // Runs on the main thread for the voice manager's callbacks. Show and dismiss toggle the
        // progress dialog, and the language-finished message applies the engine settings.
        // show_ime_kb arrives 1 second after the keyboard page is first reached and can offer the
        // input method picker.
        mMainActivityHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == R.id.show_progress_dialog)
                    showOrCloseTaskProDialog(true);
                else if (msg.what == R.id.dismiss_progress_dialog)
                    showOrCloseTaskProDialog(false);
                else if (msg.what == R.id.receiver_system_language_finish)
                    setSpeechEngineConfig();
                else if (msg.what == R.id.show_ime_kb) {
                    PreferenceInfoManager pm = PreferenceInfoManager.getInstance(MainActivity.this);
                    // The picker dialog only appears when hasInstallFreeWriter is true and
                    // isUsingFreeWriter is false.
                    if (CommonUtility.hasInstallFreeWriter(MainActivity.this)) {
                        if (!CommonUtility.isUsingFreeWriter(MainActivity.this)) {
                            Global.getCurrentFragment().showDialog(Define.Dialog.Pick_Ime);
                            pm.setIsFirstUsingKeyboard(false);
                        }
                    }
                    // The flag is cleared whether or not the picker appeared. onPageSelected
                    // checks it, so later visits to the keyboard page no longer schedule this
                    // message.
                    pm.setIsFirstUsingKeyboard(false);
                }
                super.handleMessage(msg);
            }
        };
        // Has to be set before initView, which reads it to pick the starting page.
        mIfVoiceInputAvailable = CommonUtility.isGoogleVoiceIME(this);
        Log.d("DevDebug20210909", "Google Voice Input Available ? " + mIfVoiceInputAvailable);

        // Gives the voice manager this activity's handler and the three message IDs it will post
        // back for language loading and progress.
        Global.mVoiceRecognizeManager = VoiceRecognizeManager.getInstance(this, mMainActivityHandler, R.id.receiver_system_language_finish, R.id.show_progress_dialog, R.id.dismiss_progress_dialog);

        // Treated as the CN build when the Play Store package com.android.vending is missing or
        // isProcessRunning returns false. When set, log() writes nothing.
        Global.mIsCNVersion = !checkApkExist(this, "com.android.vending") || !CommonUtility.isProcessRunning(this);

        log("MainActivity onCreate checkApkExist()a: " + checkApkExist(this, "com.android.vending"));

        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // PreferenceInfoManager
        mPreferenceInfoManager = PreferenceInfoManager.getInstance(this);

        // save instance
        mIsSaveInstanceState = false;

        // Global
        Global.initGlobal();

        //取得存放語音解析句法檔的儲存空間路徑
        takeAppSystemStorePath();

        // check country
        if (!mPreferenceInfoManager.getIsFirstRun()) {
            checkCountry(mPreferenceInfoManager);
        } else {
            // only the Google engine (0) is used
            Global.mWhichSpeechEngine = mPreferenceInfoManager.getSpeechEngine();
            if (Global.mWhichSpeechEngine != SpeechEngine.GOOGLE_SPEECH_RECOGNIZE) {
                Global.mWhichSpeechEngine = SpeechEngine.GOOGLE_SPEECH_RECOGNIZE;
            }
        }

        // While this is true, the tips pager covers the main layout and onResume skips speech
        // setup. The start button on the last tip page clears it.
        Global.mIsTipShowing = PreferenceInfoManager.getInstance(this).getIsTipFirst();
        // fragment
        if (Global.mFragmentList != null) {
            Global.mFragmentList.clear();
            if (mFragmentAdapter != null)
                mFragmentAdapter.notifyDataSetChanged();
        } else
            Global.mFragmentList = new ArrayList<>();

        // The order of these adds must match the Define.Fragment IDs, because onPageSelected
        // stores the page position directly as Global.mCurrentFragmentID and reads the list by
        // that index.
        Global.mFragmentList.add(MainFragment.newInstance());
        Global.mFragmentList.add(KeyboardFragment.newInstance());
        Global.mFragmentList.add(MouseFragment.newInstance());
        Global.mFragmentList.add(BriefFragment.newInstance());

        // initView hands Global.mFragmentList to the pager adapter, so the list must be filled
        // before this call.
        initView();
        // BLE
        Global.mBleManager = BLEManager.getInstance(this);
        if (Global.mBleManager != null) {
            Global.mBleManager.setHandler(mHandler);
        }
        // Voice
        if (Global.mVoiceRecognizeManager != null) {
            Global.mVoiceRecognizeManager.setSpeechEngine(Global.mWhichSpeechEngine);
            // storage path for the Baidu offline package
            Global.mVoiceRecognizeManager.setBaiduOfflinePackageStorePath(mDirectoryPath);
            Global.mVoiceRecognizeManager.setHandler(mHandler);
            Global.mVoiceRecognizeManager.setVoiceOpenOrCloseBeepSound(mPreferenceInfoManager.getIsOpenOrCloseBeepSound());
        }

        // Init
        initDialog();

        // On the first launch, the tips layout is shown and the main input layout is hidden until
        // the user starts the app from the last tip page.
        if (mPreferenceInfoManager.getIsTipFirst()) {
            mTipLayout.setVisibility(View.VISIBLE);
            mMainLayout.setVisibility(View.GONE);
        }
        // register receiver
        registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Makes the first onResume show the splash screen. onResume clears it after that.
        mIsOnCreate = true;

        // The first launch only sets the flag. Later launches with a connection reset the ad flag,
        // may open the promotion screen, and then increase the reminder count unless it is -1.
        if (!mPreferenceInfoManager.getIsFirstRun()) {
            mPreferenceInfoManager.setIsFirstRun(true);
        } else {
            if (CommonUtility.checkInternetConnection(this)) {
                mPreferenceInfoManager.setIsShownPromotionAd(false);

                if (isNeedToShowPromotionAd()) {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, PromotionAdActivity.class);
                    startActivity(intent);
                    mPreferenceInfoManager.setIsShownPromotionAd(true);
                }

                int launchCount = mPreferenceInfoManager.getReminderCount();
                if (launchCount != -1) {
                    mPreferenceInfoManager.setReminderCount(launchCount + 1);
                }
            }
        }

        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The result of the Bluetooth enable request goes to onActivityResult as request code 0,
        // where a refusal ends the app. The launcher has to be registered in onCreate, before the
        // activity starts.
        mResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Forwards with request code 0, so a refused Bluetooth prompt finishes the
                        // activity in the same way as one started by the receiver.
                        MainActivity.this.onActivityResult(0, result.getResultCode(), result.getData());
                    }
                });
    }

    /**
     * Makes the main layout visible and applies the speech engine settings. In the Play Store
     * branch, haveCheckedDialog is true from API 22 on. Below that it asks isProcessRunning again,
     * and only a false answer shows the dialog that ends the activity.
     */
    private void initGoogleOrBaiduLanguage() {
        if (checkApkExist(this, "com.android.vending") && CommonUtility.isProcessRunning(this)) {
            log("MainActivity initGoogleOrBaiduLanguage checkApkExist()a: " + checkApkExist(this, "com.android.vending"));
            mMainLayout.setVisibility(View.VISIBLE);
            boolean haveCheckedDialog;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                haveCheckedDialog = true;
            else
                haveCheckedDialog = CommonUtility.isProcessRunning(this);

            if (haveCheckedDialog)
                setSpeechEngineConfig();
            else
                needSetGoogleSpeechDialog();
        } else {

            log("MainActivity initGoogleOrBaiduLanguage !checkApkExist()a: " + checkApkExist(this, "com.android.vending"));
            mMainLayout.setVisibility(View.VISIBLE);

            setSpeechEngineConfig();

        }

    }


    /**
     * Runs after the language list arrives through mMainActivityHandler, and from
     * initGoogleOrBaiduLanguage. For Google, when the phone's language list is known but the
     * engine reports no supported languages, it shows a warning and finishes. For Baidu, it starts
     * loading the Baidu language list. Either way it closes the progress dialog afterwards.
     */
    private void setSpeechEngineConfig() {
        switch (Global.mWhichSpeechEngine) {
            case SpeechEngine.GOOGLE_SPEECH_RECOGNIZE:
                if (VoiceRecognizeManager.getPhoneSupportLanguageArrayList() != null && VoiceRecognizeManager.getPhoneSupportLanguageArrayList().size() != 0 && Global.mVoiceRecognizeManager != null) {
                    List<String> supportLanguageList = Global.mVoiceRecognizeManager.getSupportedLanguages();
                    if (supportLanguageList != null && supportLanguageList.size() > 0) {
                        // ok
                    } else {
                        if (!isFinishing()) {
                            Toast.makeText(MainActivity.this, R.string.str_recognition_warning, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                } else {
                    Log.d("20171005devLoga", "setSpeechEngineConfig: GOOGLE_SPEECH_RECOGNIZE null");
                }
                break;
            case SpeechEngine.BAIDU_SPEECH_RECOGNIZE:
                if (VoiceRecognizeManager.getPhoneSupportLanguageArrayList() != null && VoiceRecognizeManager.getPhoneSupportLanguageArrayList().size() != 0 && Global.mVoiceRecognizeManager != null) {
                    Global.mVoiceRecognizeManager.getSupportedBaiduLanguages();
                } else {
                    Log.d("20171005devLoga", "setSpeechEngineConfig: BAIDU_SPEECH_RECOGNIZE null");
                }
                break;
        }
        showOrCloseTaskProDialog(false);
    }


    /**
     * Showing is skipped when the dialog is already up. Closing also calls updateContent on every
     * fragment, so the pages refresh once a load ends even if the dialog was never shown.
     */
    private void showOrCloseTaskProDialog(boolean isOpen) {
        if (isOpen) {
            if (mInitialProDialog != null && !mInitialProDialog.isShowing()) {
                mInitialProDialog.show();
            }
        } else {
            // close
            if (mInitialProDialog != null && mInitialProDialog.isShowing())
                mInitialProDialog.dismiss();
            // refresh fragments
            if (Global.mFragmentList != null) {
                for (BaseFragment f : Global.mFragmentList)
                    f.updateContent();
            }
        }
    }

    // Google Search Service Create Fail To Check ProgramDialog
    private AlertDialog mCheckGoogleQuickSearchBoxDialog;

    /**
     * Has one button, which finishes the activity. The dialog is kept in a field so that
     * checkToChangeToBaiduSearchEngine can dismiss it before showing its own.
     */
    public void needSetGoogleSpeechDialog() {
        AlertDialog.Builder investigationAlertDlg = new AlertDialog.Builder(this);
        investigationAlertDlg
                .setTitle(getString(R.string.app_name))
                .setMessage(
                        getString(R.string.open_google_quick_searchbox))
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        mCheckGoogleQuickSearchBoxDialog.dismiss();
                    }
                });
        mCheckGoogleQuickSearchBoxDialog = investigationAlertDlg.create();
        mCheckGoogleQuickSearchBoxDialog.show();
    }


    /**
     * Null or empty names return false at once. For other names, getApplicationInfo throws
     * NameNotFoundException when the package is unknown, which maps to false. With
     * GET_UNINSTALLED_PACKAGES, a package that was removed but kept its data still counts as
     * present.
     */
    public boolean checkApkExist(Context context, String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * No country is read here. It sets the Google engine in Global and stores it in preferences.
     */
    private void checkCountry(PreferenceInfoManager preferenceInfoManager) {
        Global.mWhichSpeechEngine = SpeechEngine.GOOGLE_SPEECH_RECOGNIZE;
        preferenceInfoManager.setSpeechEngine(Global.mWhichSpeechEngine);
    }

    // Life Cycle
    @Override
    protected void onResume() {
        // Runs, in order: the privacy consent check, voice manager setup, the BLE support check,
        // the recognition warning, Bluetooth enabling, speech setup, scan callbacks, the send
        // tasks and the action bar. Then it either scans or requests scan permission, and finally
        // shows the splash screen, arms the connect loop and checks location and permissions.
        // Several steps return early and leave the rest for a later resume.
        super.onResume();

        // Until the policy is accepted, every resume shows the consent dialog and returns before
        // any Bluetooth work. Accepting calls onResume again at once to run the rest, and refusing
        // closes every activity in the task and exits the process.
        boolean isCheckPrivecy = PreferenceInfoManager.getInstance(this).getPrivacyValue();
        if (!isCheckPrivecy) {
            // Dismissing the earlier dialog keeps repeated resumes from stacking copies of it.
            if (mDialog != null) {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.prompt_for_privace_policy, null);
            TextView text = (TextView) layout.findViewById(R.id.textView_prompt_for_privacy_policy);
            text.setText(getString(R.string.Com_Prompt_for_Privacy_Policy_message));
            Button show_message_button = (Button) layout.findViewById(R.id.btn_launch_privacy_policy_display);
            mDialog = new AlertDialog.Builder(this)
                    .setView(layout)
                    .setPositiveButton(getString(R.string.eula_accept), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            PreferenceInfoManager.getInstance(MainActivity.this).setPrivacyValue(true);
                            onResume();
                        }
                    })
                    .setNegativeButton(getString(R.string.eula_refuse), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            PreferenceInfoManager.getInstance(MainActivity.this).setPrivacyValue(false);
                            finishAffinity();
                            System.exit(0);
                        }
                    })
                    .setCancelable(false)
                    .create();
            if (show_message_button != null) {
                show_message_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (CommonUtility.checkInternetConnection(MainActivity.this)) {
                            Intent intent = new Intent();
                            intent.setClass(MainActivity.this,
                                    PrivacyPolicyActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MainActivity.this.startActivity(intent);
                            // The privacy value is still false, so coming back from the policy
                            // screen shows the dialog again through onResume.
                            mDialog.dismiss();
                        } else {
                            if (!isFinishing()) {
                                Toast.makeText(MainActivity.this, R.string.voice_recognize_error_server_offline,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
            if (!isFinishing())
                mDialog.show();
            return;
        }

        // if not from onSaveInstanceState
        if (!mIsSaveInstanceState)
            mIsShowPopup = false;

        // onDestroy sets the static manager to null. A new resume therefore has to build it again
        // with this activity's handler.
        if (Global.mVoiceRecognizeManager == null) {
            Global.mVoiceRecognizeManager = VoiceRecognizeManager.getInstance(this, mMainActivityHandler, R.id.receiver_system_language_finish, R.id.show_progress_dialog, R.id.dismiss_progress_dialog);
        }

        if (Global.mVoiceRecognizeManager != null) {
            Global.mVoiceRecognizeManager.setVoiceOpenOrCloseBeepSound(mPreferenceInfoManager.getIsOpenOrCloseBeepSound());
            if (mPreferenceInfoManager.getIsOpenOrCloseBeepSound()) {
                Global.mVoiceRecognizeManager.adjustGoogleBeepSound(true);
            } else {
                Global.mVoiceRecognizeManager.adjustGoogleBeepSound(false);
            }

            // the speech engine was changed in the settings, reset it
            if (Global.mIsChangeSpeechEngine) {
                Global.mVoiceRecognizeManager.stopListening();
                Global.mVoiceRecognizeManager.setSpeechEngine(Global.mWhichSpeechEngine);
            }
        }


        // Without BLE support, the No_Ble dialog ends the activity from either of its buttons, and
        // this return skips all scanning.
        if (!Global.mBleManager.isSupportBLE()) {
            showDialog(Define.Dialog.No_Ble);
            return;
        }

        CommonUtility.logRecognitionServices(this);


        log("MainActivity onResume checkApkExist()a: " + checkApkExist(this, "com.android.vending"));
        // Shows the warning when the Play Store package is present and isProcessRunning is true,
        // but isRecognitionAvailable returns false.
        if (checkApkExist(this, "com.android.vending") &&
                CommonUtility.isProcessRunning(this) &&
                !CommonUtility.isRecognitionAvailable(this)) {
            log("not using google voice recognition");
            new RecognitionWarningDlg().show(getSupportFragmentManager(), "recognition_warning");
        }

        // update function image
        updateFunctionImage();

        // check bluetooth
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            mIsStartBluetooth = true;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if (!isFinishing())
                mResultLauncher.launch(enableBtIntent);
            return;
        }

        // While the tips are showing, the speech setup and the restore of the current page are
        // skipped. They run on a resume after the start button has cleared the flag.
        if (!Global.mIsTipShowing) {
            // Refreshes the supported languages only when the progress dialog is not already up,
            // so a load that is still running is not started a second time.
            if (mInitialProDialog != null && !mInitialProDialog.isShowing()) {
                if (Global.mVoiceRecognizeManager != null)
                    Global.mVoiceRecognizeManager.reFreshSupportedLanguages();
            }

            initGoogleOrBaiduLanguage();
            // Restores the stored keyboard mode on the current page and clears its text. In
            // sentence mode, any carried text is set again on the next page change.
            BaseFragment fragment = Global.getCurrentFragment();
            if (fragment != null) {
                fragment.clearOutputText();
                fragment.setMode(PreferenceInfoManager.getInstance(this).getKeyboardMode());
                fragment.showKeyboard();
            }
        }

        //BLE region
        Global.mBleManager = BLEManager.getInstance(this);
        // The legacy callback, onLeScan, filters by dongle name before posting. The ScanCallback
        // below posts every result, so mHandler applies the name filter again.
        Global.mBleManager.setLeScanCallback(this);
        // On API 31+ the manager takes a ScanCallback. Both scan paths post to the handler as
        // MSG_UPDATE_LIST.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    BluetoothDevice device = result.getDevice();
                    int rssi = result.getRssi();
                    VTBluetoothDevice vtBluetoothDevice = new VTBluetoothDevice(device, rssi);

                    Message m = mHandler.obtainMessage(Define.Message.MSG_UPDATE_LIST, vtBluetoothDevice);
                    boolean result2 = mHandler.sendMessage(m);
                    Log.d(TAG, "1 send Result = " + result2);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    for (int i = 0; i < results.size(); i++) {
                        ScanResult result = results.get(i);
                        Log.d(TAG, "found Device Name = " + result.getScanRecord().getDeviceName());
                        BluetoothDevice device = result.getDevice();
                        int rssi = result.getRssi();
                        VTBluetoothDevice vtBluetoothDevice = new VTBluetoothDevice(device, rssi);

                        Message m = mHandler.obtainMessage(Define.Message.MSG_UPDATE_LIST, vtBluetoothDevice);
                        boolean result2 = mHandler.sendMessage(m);
                        Log.d(TAG, "2 send Result = " + result2);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    Log.d(TAG, "bluetooth scan fail errorCode = " + errorCode);
                    // An "already started" failure means a scan is running, so it is left alone.
                    // Any other error stops scanning, so the next startLeScan begins from a
                    // stopped state.
                    if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                        Log.d(TAG, "bluetooth scan fail 已經有開始的掃描了");
                    } else {
                        if (Global.mBleManager != null) {
                            Global.mBleManager.stopLeScan();
                        }
                    }
                }
            };
            Global.mBleManager.setScanCallback(mScanCallback);
        }

        // The tasks start on every resume and are cancelled in onPause, so they only ever run
        // while the activity is in the foreground.
        startAllThread();
        setActionbar();

        Log.d("20160705devLog", "Global.mBleManager.isConnect(): " + Global.mBleManager.isConnect());


        // With a live connection, onResume returns here. The splash screen, connect loop, location
        // check and permission check are all skipped.
        if (Global.mBleManager != null && Global.mBleManager.isConnect()) {
            // already connected
            return;
        } else {

            // On API 31 and later without BLUETOOTH_SCAN, it asks for scan and connect permission
            // instead of scanning. A grant does not start a scan by itself, so
            // mStartLeScanRunnable or a later resume has to start one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, PERMISSIONS_MANAGER_REQUESTCODE);
                }
            } else {
                if (!Global.mBleManager.getIsScanning())
                    Global.mBleManager.startLeScan();
            }
        }

        // Only the first resume after onCreate shows the splash screen. mConnectRunnableV2 or
        // onPause dismisses it.
        if (mIsOnCreate && !isFinishing()){
            mSplashScreenDialog.show();
        }

        mIsOnCreate = false;

        // The first connect attempt comes 10 seconds after the resume, which gives the scan time
        // to fill mBLEDeviceList. The runnable then re-posts itself every 10 seconds until onPause
        // removes it.
        mHandler.postDelayed(mConnectRunnableV2, 10 * 1000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 on, BLE scanning needs location turned on. If it is off, this dialog
            // opens the location settings and finishes the activity.
            if (!CommonUtility.isOpenGps(this)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.Com_open_gps))
                        .setPositiveButton(R.string.menu_settings, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent gpsOptionsIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(gpsOptionsIntent);
                                mCheckGoogleLocateDialog.dismiss();
                                finish();
                            }
                        });

                mCheckGoogleLocateDialog = dialog.create();
                mCheckGoogleLocateDialog.show();
            }
        }

        // The same rules as checkPermissions: fine location below API 31, coarse location from 31
        // on, storage writing below 29, audio always, and Bluetooth scan and connect from 31 on.
        // isPermissionsDone returns one flag for each entry.
        ArrayList<String> list = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        list.add(Manifest.permission.RECORD_AUDIO);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            list.add(Manifest.permission.BLUETOOTH_SCAN);
            list.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        boolean[] result = PermissionMain.isPermissionsDone(this, list);
        boolean isAnyMissing = false;
        for(int i = 0; i < result.length; i++){
            if(!result[i]) {
                isAnyMissing = true;
            }
        }


        // inRequesting stays true until the answer arrives in onRequestPermissionsResult.
        if(isAnyMissing && !inRequesting) {
            checkPermissions();
        }

    }

    /**
     * 动态申请相关权限
     */
    private void checkPermissions() {
        // Asks only for the permissions that checkSelfPermission reports as missing, using the
        // same API level rules as the list in onResume. A refusal in onRequestPermissionsResult
        // finishes the activity. Any exception is printed and no request goes out.
        try {
            ArrayList<String> permissionsArr = new ArrayList<>();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionsArr.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }

            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionsArr.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionsArr.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsArr.add(Manifest.permission.RECORD_AUDIO);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionsArr.add(Manifest.permission.BLUETOOTH_SCAN);
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionsArr.add(Manifest.permission.BLUETOOTH_CONNECT);
                }
            }
            permissionsArr.trimToSize();

            // Set before the request so that a resume while the system prompt is up does not send
            // a second request.
            inRequesting = true;
            ActivityCompat.requestPermissions(this, permissionsArr.toArray(new String[permissionsArr.size()]), PERMISSIONS_MANAGER_REQUESTCODE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        // Undoes the resume work so that every resume starts from no connection. It unmutes music
        // unless the settings screen is being opened, cancels the connect and scan runnables,
        // stops both tasks, ends the scan, the connection and the GATT, and forgets the device
        // list and the chosen device.
        super.onPause();
        // mIsGoToSettingActivity is set by the settings menu item. While it is set, the music
        // stream is not unmuted here or in onDestroy.
        if(!Global.mIsGoToSettingActivity){
            setSoundOn();
        }
        log("onPause");
        mHandler.removeCallbacks(mConnectRunnableV2);
        mHandler.removeCallbacks(mStartLeScanRunnable);
        mSplashScreenDialog.dismiss();
        // kill all threads
        stopAllThread();
        Global.mBleManager.stopLeScan();
        Global.mBleManager.disconnect();
        Global.mBleManager.closeGatt();
        mBLEDeviceList.clear();
        mDevice = null;
        mIsConnect = false;
    }

    private void setSoundOn() {
        // ADJUST_UNMUTE with flags 0 unmutes the music stream without showing the volume UI.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
    }

    @Override
    protected void onDestroy() {
        // Ends the forget-device loop and, unless mAlreadyDoFinish is set, undoes onCreate. It
        // unregisters the receiver and posts notification 1 with the Com_download title and
        // Com_fail text if DownloadService is running, in which case it also clears the stored
        // Baidu offline package flag. It then drops the static fragment list and voice manager and
        // recycles the tip bitmaps. The flag is cleared when read.
        super.onDestroy();

        if(!Global.mIsGoToSettingActivity) {
            setSoundOn();
        }

        log("onDestroy");
        // The "forget device" disconnect loop ends with the activity.
        mHandler.removeCallbacks(mDisconnectRunnable);
        // When doFinish already did the cleanup, or onCreate ended before registering the
        // receiver, the cleanup is skipped, because unregisterReceiver would throw.
        if (mAlreadyDoFinish) {
            mAlreadyDoFinish = false;
            return;
        }

        unregisterReceiver(mReceiver);

        if (isServiceRunning(this)) {
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Notification noti = new Notification.Builder(getApplicationContext())
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setContentTitle(getString(R.string.Com_download))
                    .setContentText(getString(R.string.Com_fail))
                    .setSound(notificationSound).build();

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1, noti);

            PreferenceInfoManager pManager = PreferenceInfoManager.getInstance(this);
            pManager.setHasBaiduOfflinePackage(false);
        }

        // static clear
        if (Global.mFragmentList != null) {
            Global.mFragmentList.clear();
            if (mFragmentAdapter != null)
                mFragmentAdapter.notifyDataSetChanged();
            // Set to null so that the next onCreate builds a new list and does not clear and
            // refill this one.
            Global.mFragmentList = null;
        }

        if (Global.mVoiceRecognizeManager != null) {
            Global.mVoiceRecognizeManager.release();
            // Set to null so that the next onCreate or onResume creates a new manager bound to the
            // new activity's handler.
            Global.mVoiceRecognizeManager = null;
        }

        // tip
        if (mTipPagerAdapter != null) mTipPagerAdapter.gc();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the current page, storage path, engine, tip state and index, popup flag and
        // carried text into the bundle. It also stores the phone's language list as a String
        // array, which is null when the list is null.
        super.onSaveInstanceState(outState);
        outState.putInt(Define.SaveInstancePref.CURRENT_FRAGMENT_ID, Global.mCurrentFragmentID);
        outState.putString(Define.SaveInstancePref.DIRECTORY_PATH, mDirectoryPath);
        outState.putInt(Define.SaveInstancePref.WHICH_SPEECH_ENGINE, Global.mWhichSpeechEngine);

        outState.putBoolean(Define.SaveInstancePref.TIP_SHOW, Global.mIsTipShowing);
        outState.putInt(Define.SaveInstancePref.TIP_SHOW_INDEX, Global.mTipShowIndex);
        outState.putBoolean(Define.SaveInstancePref.SHOW_POPUP_MENU, mIsShowPopup);
        outState.putString(Define.SaveInstancePref.TEXT_TO_BE_SEND, Global.mTextToBeSend);

        // The cast requires getPhoneSupportLanguageArrayList to return an ArrayList. Any other
        // List type would throw ClassCastException here.
        ArrayList<String> languageList = (ArrayList<String>) VoiceRecognizeManager.getPhoneSupportLanguageArrayList();
        String[] langSaveSet = null;
        if (languageList != null) {
            langSaveSet = new String[languageList.size()];
            for (int i = 0; i < languageList.size(); ++i)
                langSaveSet[i] = languageList.get(i);
        }
        outState.putStringArray(Define.SaveInstancePref.PHONE_SUPPORT_LANGUAGE, langSaveSet);

        log("MainActivity onSavSeInstanceState()");
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds everything whose size depends on the screen. GuidePageAdapter holds a reference
        // to mTipImageList, so clearing the list before notifying makes the old pager report zero
        // pages. initDialog and initTips then rebuild the dialogs, the tip list and a new adapter,
        // and every fragment refreshes its content.
        super.onConfigurationChanged(newConfig);
        log("onConfigurationChanged");

        if (mTipImageList != null) mTipImageList.clear();
        if (mTipViewList != null) mTipViewList.clear();
        if (mTipViewPager != null) mTipViewPager.getAdapter().notifyDataSetChanged();
        initDialog();
        initTips();
        for (BaseFragment f : Global.mFragmentList) f.updateContent();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Used by the legacy showDialog calls. The activity keeps each dialog it builds by ID, so
        // each one is created only once and then reused.
        log("onCreateDialog : id = " + id);

        Dialog dialog = null;
        switch (id) {
            case Define.Dialog.No_Ble:
                AlertDialog.Builder isBLESupport = new AlertDialog.Builder(this);
                isBLESupport
                        .setTitle(getString(R.string.app_name))
                        .setMessage(R.string.str_ble_not_supported)
                        .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        }).setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                dialog = isBLESupport.create();
                break;
            case Define.Dialog.Warning_Text_Not_empty: // confirm switching to instant mode
                AlertDialog.Builder textNotEmptyDialog = new AlertDialog.Builder(this);
                textNotEmptyDialog
                        .setTitle(getString(R.string.app_name))
                        .setMessage(R.string.str_text_not_empty)
                        .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                            // Sets instant mode on every page, clears all of their text, stores
                            // the mode, and rebuilds the action bar so the mode icon matches.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                for (BaseFragment f : Global.mFragmentList) {
                                    f.clearOutputText();
                                    f.setMode(Define.Keyboard.Mode.INSTANT);
                                }

                                PreferenceInfoManager.getInstance(MainActivity.this).setKeyboardMode(Define.Keyboard.Mode.INSTANT);
                                setActionbar();
                            }
                        }).setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // DO NOTHING
                    }
                })
                        .setCancelable(false)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // DO NOTHING
                            }
                        });
                dialog = textNotEmptyDialog.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // LeScanCallback
    @Override
    public void onLeScan(BluetoothDevice device, int rssi,
                         byte[] scanRecord) {

        // Legacy scan callback. It can run off the main thread, so it only builds the wrapper and
        // hands it to mHandler.
        VTBluetoothDevice vtBluetoothDevice = new VTBluetoothDevice(device, rssi);
        // On API 31 and later, reading the device name needs BLUETOOTH_CONNECT, so without it the
        // result is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (Define.BLE.BLE_DONGLE_NAME.equalsIgnoreCase(device.getName()))
            mHandler.obtainMessage(Define.Message.MSG_UPDATE_LIST, vtBluetoothDevice).sendToTarget();
    }

    // BluetoothGattListener
    @Override
    public void onConnectionStateChange(int newState) {
        // Called by the BLE manager with the new GATT state. Any change ends the forget-device
        // loop. A disconnection restores slow pacing and empties the Global data lists and the
        // device list, while a connection closes the scan and clear-address dialogs. Both cases
        // post MSG_UPDATE_CONNECTION, and that rebuilds the action bar and saves the address.
        log("onConnectionStateChange bf : mIsConnect = " + mIsConnect);

        mHandler.removeCallbacks(mDisconnectRunnable);
        mIsConnect = newState == BluetoothProfile.STATE_CONNECTED;
        if (!mIsConnect) {
            // reset params
            mIsDelayMore = true;

            Global.clearDataList();
            synchronized (mBLEDeviceList) {
                mBLEDeviceList.clear();
                mListAdapter.notifyDataSetChanged();
            }
        } else {
            mScanBleDialog.dismiss();
            mClearAddrDialog.dismiss();
        }
        log("onConnectionStateChange af : mIsConnect = " + mIsConnect);
        mHandler.obtainMessage(Define.Message.MSG_UPDATE_CONNECTION).sendToTarget();
    }

    @Override
    public void onCharacteristicWrite(
            BluetoothGattCharacteristic characteristic) {
        // Writes are only logged here. SendTask paces itself with isBLEWriting and not with this
        // callback.
        log("characteristic Write");
    }

    @Override
    public void onCharacteristicChanged(
            BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {

    }

    // discover service
    @Override
    public void onServicesDiscovered(List<BluetoothGattService> services) {
    }

    // Key Event
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed so that no system menu opens. Other keys go to the current
        // page, and false lets the system handle them too. While the tips are showing, back
        // finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_MENU)
            return true;

        if (!Global.mIsTipShowing) {
            if (Global.getCurrentFragment() != null)
                Global.getCurrentFragment().onKeyDown(keyCode);
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish();
                return true;
            }
        }
        return false;
    }

    // Menu
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Every item returns false. Settings records whether BLE is connected into
        // Global.mIsBluetooth before leaving. Forget clears the saved address and starts the
        // disconnect loop. The PC download item shows the tips from page 0. Search opens the scan
        // dialog, and connect test queues the diagnostic packets.
        Intent intent = new Intent();

        switch (item.getItemId()) {
            case R.id.menu_settings:

                Global.mIsGoToSettingActivity = true;

                mIsShowPopup = false;

                if (Global.mBleManager != null) {
                    Global.mIsBluetooth = Global.mBleManager.isConnect();
                }

                intent.setClass(this, SettingsActivity.class);
                startActivity(intent);

                break;
            case R.id.menu_forget_device:
                mIsShowPopup = false;
                PreferenceInfoManager.getInstance(this).setLastDevice(null);
                // mDisconnectRunnable disconnects every second while no address is saved.
                // onConnectionStateChange or onDestroy removes it, and the loop also stops once a
                // new connection saves an address.
                mHandler.post(mDisconnectRunnable);

                break;
            case R.id.menu_pc_download:
                mIsShowPopup = false;
                mMainLayout.setVisibility(View.GONE);
                mTipLayout.setVisibility(View.VISIBLE);
                mTipViewPager.setCurrentItem(0);
                mHandler.post(mHideIMERunnable);
                Global.mIsTipShowing = true;
                break;
            case R.id.menu_search:
                mIsShowPopup = false;
                mScanBleDialog.show();
                break;

            case R.id.menu_connect_test:
                mIsShowPopup = false;
                // send connect test command
                toast(getString(R.string.str_connect_test_confirm));
                // The packets only wait in Global.mCCList. SendTask sends them after the BLE
                // manager reports auth passed.
                sendTest();
                break;
        }

        return false;
    }

    // Init
    private void initView() {
        // get view pager
        mViewPager = (CustomizedViewPager) findViewById(R.id.viewpager);
        // The adapter gets the static list itself, so any later clear of Global.mFragmentList has
        // to be followed by notifyDataSetChanged.
        mFragmentAdapter = new PPFragmentAdapter(getSupportFragmentManager(), Global.mFragmentList);
        mViewPager.setAdapter(mFragmentAdapter);

        log("initView() af : Global.mCurrentFragmentID = " + Global.mCurrentFragmentID);

        // get image
        imageRec = (ImageView) findViewById(R.id.btn_mode_viatalk);
        imageKeyboard = (ImageView) findViewById(R.id.btn_mode_keyboard);
        imageMouse = (ImageView) findViewById(R.id.btn_mode_mouse);
        imageBrief = (ImageView) findViewById(R.id.btn_mode_brief);

        // without voice input start on the keyboard page
        if (imageRec != null) {
            if (!mIfVoiceInputAvailable) {
                imageRec.setEnabled(false);
                Global.mCurrentFragmentID = Define.Fragment.KeyboardFragment;
            } else {
                Global.mCurrentFragmentID = Define.Fragment.MainFragment;
            }
        }

        // add listener
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                log("initView() mViewPager.setOnPageChangeListener : onPageSelected = " + position);
                int preFragmentId = Global.mCurrentFragmentID;
                Global.mCurrentFragmentID = position;
                updateFunctionImage();
                // Runs at once, because page changes are delivered on the main thread.
                runOnUiThread(mHideIMERunnable);
                PreferenceInfoManager pm = PreferenceInfoManager.getInstance(MainActivity.this);

                BaseFragment f = Global.getCurrentFragment();
                if (Global.isAllFragmentExists()) {
                    // if page changed, stop record
                    if (Global.mVoiceRecognizeManager != null)
                        if (Global.mVoiceRecognizeManager.isListening())
                            Global.mVoiceRecognizeManager.forceStopRecord();

                    // synchronize keyboard mode
                    f.setMode(pm.getKeyboardMode());
                    f.showKeyboard();

                    // no paging on the mouse page, its touches move the cursor
                    if (f instanceof MouseFragment)
                        mViewPager.setPagingEnabled(false);
                    else
                        mViewPager.setPagingEnabled(true);

                    if (preFragmentId == Define.Fragment.KeyboardFragment) {
                        // keep the text typed on the keyboard page
                        Global.mTextToBeSend = Global.mFragmentList.get(preFragmentId).getOutText();
                    }

                    if (pm.getKeyboardMode() == Define.Keyboard.Mode.INSTANT) {
                        // clear output word
                        f.clearOutputText();
                    } else {
                        // sync string
                        f.setOutText(Global.mTextToBeSend);
                    }

                    // The first time the keyboard page is reached, show_ime_kb is sent 1 second
                    // later, and mMainActivityHandler may then offer the input method picker.
                    if (f instanceof KeyboardFragment && pm.isFirstUsingKeyboard()) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                mMainActivityHandler.sendEmptyMessage(R.id.show_ime_kb);
                            }
                        }, 1000);
                    }
                }
                setActionbar();
            }
        });
        // Jumping to the start page does not call onPageSelected when the pager is already on that
        // page. onResume calls updateFunctionImage and setActionbar itself to keep the buttons
        // right.
        mViewPager.setCurrentItem(Global.mCurrentFragmentID);

        // Each button moves the pager and highlights itself while resetting the other three.
        // updateFunctionImage then repeats the same highlighting through onPageSelected.
        imageRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(Define.Fragment.MainFragment);
                imageRec.setBackgroundResource(R.drawable.bg_function_bt_down);
                imageRec.setImageResource(R.drawable.mic_down);

                imageKeyboard.setBackgroundResource(R.drawable.function_btn_selector);
                imageKeyboard.setImageResource(R.drawable.btn_keyboard_bg_selector);

                imageMouse.setBackgroundResource(R.drawable.function_btn_selector);
                imageMouse.setImageResource(R.drawable.btn_cursor_bg_selector);

                imageBrief.setBackgroundResource(R.drawable.function_btn_selector);
                imageBrief.setImageResource(R.drawable.btn_brief_bg_selector);
            }
        });
        imageKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(Define.Fragment.KeyboardFragment);
                imageKeyboard.setBackgroundResource(R.drawable.bg_function_bt_down);
                imageKeyboard.setImageResource(R.drawable.keyboard_down);

                imageRec.setBackgroundResource(R.drawable.function_btn_selector);
                imageRec.setImageResource(R.drawable.btn_mic_bg_selector);

                imageMouse.setBackgroundResource(R.drawable.function_btn_selector);
                imageMouse.setImageResource(R.drawable.btn_cursor_bg_selector);

                imageBrief.setBackgroundResource(R.drawable.function_btn_selector);
                imageBrief.setImageResource(R.drawable.btn_brief_bg_selector);

            }
        });

        imageMouse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(Define.Fragment.MouseFragment);
                imageMouse.setBackgroundResource(R.drawable.bg_function_bt_down);
                imageMouse.setImageResource(R.drawable.cursor_down);

                imageRec.setBackgroundResource(R.drawable.function_btn_selector);
                imageRec.setImageResource(R.drawable.btn_mic_bg_selector);

                imageKeyboard.setBackgroundResource(R.drawable.function_btn_selector);
                imageKeyboard.setImageResource(R.drawable.btn_keyboard_bg_selector);

                imageBrief.setBackgroundResource(R.drawable.function_btn_selector);
                imageBrief.setImageResource(R.drawable.btn_brief_bg_selector);
            }
        });

        imageBrief.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(Define.Fragment.BriefFragment);
                imageBrief.setBackgroundResource(R.drawable.bg_function_bt_down);
                imageBrief.setImageResource(R.drawable.brief_down);

                imageRec.setBackgroundResource(R.drawable.function_btn_selector);
                imageRec.setImageResource(R.drawable.btn_mic_bg_selector);

                imageKeyboard.setBackgroundResource(R.drawable.function_btn_selector);
                imageKeyboard.setImageResource(R.drawable.btn_keyboard_bg_selector);

                imageMouse.setBackgroundResource(R.drawable.function_btn_selector);
                imageMouse.setImageResource(R.drawable.btn_cursor_bg_selector);

            }
        });

        initTips();
    }

    // Tip
    private void initTips() {
        // Builds six tip images, which makes positions 0 to 5 in GuidePageAdapter. The literal 5
        // in instantiateItem stands for the last page, so the two have to stay in step.
        mTipImageList = new ArrayList<>();
        mTipImageList.add(R.drawable.tips1);
        mTipImageList.add(R.drawable.tips2);
        mTipImageList.add(R.drawable.tips3);
        mTipImageList.add(R.drawable.tips4);
        mTipImageList.add(R.drawable.tips5);
        mTipImageList.add(R.drawable.tips6);

        mRootView = (RelativeLayout) findViewById(R.id.root);
        mTipLayout = (RelativeLayout) findViewById(R.id.layout_tip);
        mMainLayout = (RelativeLayout) findViewById(R.id.layout_main);

        // page indicator
        mTipViewList = new ArrayList<>();
        ViewGroup indicatorGroup = (ViewGroup) findViewById(R.id.tip_main_indicator);
        indicatorGroup.removeAllViews();
        for (int i = 0; i < mTipImageList.size(); i++) {
            ImageView indicator = new ImageView(this);
            // Each indicator is a fixed 20 by 20 in pixels, not density units, so its size on
            // screen depends on the display density.
            indicator.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
            indicator.setPadding(0, 0, 0, 0);
            if (i == 0)
                indicator.setBackgroundResource(R.drawable.page_indicator_focused);
            else
                indicator.setBackgroundResource(R.drawable.page_indicator);
            mTipViewList.add(indicator);
            indicatorGroup.addView(indicator);
        }

        // Recycles the bitmaps of the old adapter before the new one decodes its own, so two
        // copies are never kept.
        if (mTipPagerAdapter != null) mTipPagerAdapter.gc();
        mTipPagerAdapter = new GuidePageAdapter(mTipImageList);
        mTipViewPager = (ViewPager) findViewById(R.id.tip_main_frame);
        mTipViewPager.setAdapter(mTipPagerAdapter);
        mTipViewPager.setOnPageChangeListener(new GuidePageChangeListener());
        // Opens on the stored tip index, so the tips start on the page that Global.mTipShowIndex
        // holds.
        mTipViewPager.setCurrentItem(Global.mTipShowIndex);
    }

    private void updateFunctionImage() {
        // Highlights the button of the current page and resets the other three. An ID outside the
        // four pages leaves every button as it is.
        switch (Global.mCurrentFragmentID) {
            case Define.Fragment.MainFragment:
                imageRec.setBackgroundResource(R.drawable.bg_function_bt_down);
                imageRec.setImageResource(R.drawable.mic_down);

                imageKeyboard.setBackgroundResource(R.drawable.function_btn_selector);
                imageKeyboard.setImageResource(R.drawable.btn_keyboard_bg_selector);

                imageMouse.setBackgroundResource(R.drawable.function_btn_selector);
                imageMouse.setImageResource(R.drawable.btn_cursor_bg_selector);

                imageBrief.setBackgroundResource(R.drawable.function_btn_selector);
                imageBrief.setImageResource(R.drawable.btn_brief_bg_selector);
                break;
            case Define.Fragment.KeyboardFragment:
                imageKeyboard.setBackgroundResource(R.drawable.bg_function_bt_down);
                imageKeyboard.setImageResource(R.drawable.keyboard_down);

                imageRec.setBackgroundResource(R.drawable.function_btn_selector);
                imageRec.setImageResource(R.drawable.btn_mic_bg_selector);

                imageMouse.setBackgroundResource(R.drawable.function_btn_selector);
                imageMouse.setImageResource(R.drawable.btn_cursor_bg_selector);

                imageBrief.setBackgroundResource(R.drawable.function_btn_selector);
                imageBrief.setImageResource(R.drawable.btn_brief_bg_selector);
                break;
            case Define.Fragment.MouseFragment:
                imageMouse.setBackgroundResource(R.drawable.bg_function_bt_down);
                imageMouse.setImageResource(R.drawable.cursor_down);

                imageKeyboard.setBackgroundResource(R.drawable.function_btn_selector);
                imageKeyboard.setImageResource(R.drawable.btn_keyboard_bg_selector);

                imageRec.setBackgroundResource(R.drawable.function_btn_selector);
                imageRec.setImageResource(R.drawable.btn_mic_bg_selector);

                imageBrief.setBackgroundResource(R.drawable.function_btn_selector);
                imageBrief.setImageResource(R.drawable.btn_brief_bg_selector);
                break;
            case Define.Fragment.BriefFragment:
                imageBrief.setBackgroundResource(R.drawable.bg_function_bt_down);
                imageBrief.setImageResource(R.drawable.brief_down);

                imageRec.setBackgroundResource(R.drawable.function_btn_selector);
                imageRec.setImageResource(R.drawable.btn_mic_bg_selector);

                imageKeyboard.setBackgroundResource(R.drawable.function_btn_selector);
                imageKeyboard.setImageResource(R.drawable.btn_keyboard_bg_selector);

                imageMouse.setBackgroundResource(R.drawable.function_btn_selector);
                imageMouse.setImageResource(R.drawable.btn_cursor_bg_selector);
                break;
        }
    }

    private void initDialog() {
        // scan dialog
        mScanBleDialog = new Dialog(this);
        Window window = mScanBleDialog.getWindow();
        // Copies the activity window's width attribute so that the dialog is as wide as the
        // screen.
        window.getAttributes().width = getWindow().getAttributes().width;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mScanBleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mScanBleDialog.setContentView(R.layout.layout_scan_ble);
        mScanBleDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (Global.mBleManager.getIsScanning())
                    Global.mBleManager.stopLeScan();
                mBLEDeviceList.clear();
                mListAdapter.notifyDataSetChanged();
                mScanBleDialog.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                ((TextView) mScanBleDialog.findViewById(R.id.progress_title)).setText(R.string.str_searching);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                } else {
                    if (!Global.mBleManager.getIsScanning())
                        Global.mBleManager.startLeScan();
                }
                mHandler.postDelayed(mDeviceNotFoundRunnable, 10 * 1000);
                mHandler.removeCallbacks(mConnectRunnableV2);
            }
        });
        mScanBleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mHandler.removeCallbacks(mDeviceNotFoundRunnable);
                Global.mBleManager.stopLeScan();
                // A cancel has posted the loop already; it is posted once.
                mHandler.removeCallbacks(mConnectRunnableV2);
                // Cancelling a dialog also dismisses it, so the repost in onCancel is removed here
                // before this one. That leaves one pending connect loop.
                mHandler.postDelayed(mConnectRunnableV2, 10 * 1000);
            }
        });
        mScanBleDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                log("mScanBleDialog.setOnCancelListener: onCancel");
                mHandler.removeCallbacks(mDeviceNotFoundRunnable);
                Global.mBleManager.stopLeScan();
                mHandler.postDelayed(mConnectRunnableV2, 10 * 1000);
            }
        });
        ListView deviceListView = (ListView) mScanBleDialog.findViewById(R.id.ble_device_listview);
        deviceListView.setAdapter(mListAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mScanBleDialog != null && mScanBleDialog.isShowing()) {
                    // Stops the scan and tears down any GATT first. The connect then runs 500 ms
                    // later, after the old connection has been closed.
                    mDevice = mBLEDeviceList.get(position).mBlueToothDevice;
                    Global.mBleManager.stopLeScan();
                    Global.mBleManager.disconnect();
                    Global.mBleManager.closeGatt();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Global.mBleManager != null) {
                                Global.mBleManager.setGattListener(MainActivity.this);
                                Global.mBleManager.connect(mDevice.getAddress());
                            }
                        }
                    }, 500);
                    // Dismissing calls onDismiss, which arms the connect loop again. Once
                    // connected, that loop only stops the scan.
                    mScanBleDialog.dismiss();
                }
            }
        });

        // clear address dialog
        PreferenceInfoManager pManager = PreferenceInfoManager.getInstance(this);
        // Shortens the address to its last eight hex digits. "00:11:22:33:44:55" loses its colons
        // to become "001122334455", which has 12 characters, so startIndex is 4 and the text is
        // "22334455". The message is built once, so it shows the address saved when initDialog
        // ran.
        String addr = pManager.getLastDevice();
        String addrShort = "";
        if (addr != null) {
            String addrNoColon = pManager.getLastDevice().replace(":", "");
            int startIndex = addrNoColon.length() > 8 ? addrNoColon.length() - 8 : 0;
            addrShort = addrNoColon.substring(startIndex, addrNoColon.length());
        }
        mClearAddrDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage(String.format(getString(R.string.str_reset_bt_dongle), addrShort))
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Forgets the saved dongle and opens the scan dialog so that the user can
                        // pick another.
                        PreferenceInfoManager.getInstance(MainActivity.this).setLastDevice(null);
                        mScanBleDialog.show();
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mScanBleDialog != null && mScanBleDialog.isShowing())
                            mScanBleDialog.dismiss();
                    }
                })
                .create();

        // splash screen
        mSplashScreenDialog = new Dialog(this, android.R.style.Theme_Holo_NoActionBar_Fullscreen);
        ImageView splashImage = new ImageView(this);
        splashImage.setImageResource(R.drawable.splash_screen);
        splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
        splashImage.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        mSplashScreenDialog.setContentView(splashImage, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        mSplashScreenDialog.setCancelable(false);
    }

    private View.OnClickListener btnListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Tip page buttons. Windows and Mac first open ConfirmUrlDlg, and then every button
            // also types its string on the host through the keyboard queue. The first value is
            // used when neither ID matches.
            byte[] BTDownload = "https://ftp.vendor.example/public/Download/ViaTalk_BT/ViaTalk_BT_Win_V1.exe".getBytes();
            switch (v.getId()) {
                case R.id.btn_windows:
                    BTDownload = "http://mobile.vendor.example/download/VTBTW/".getBytes();
                    ConfirmUrlDlg confirmUrlDlg = ConfirmUrlDlg.newInstance(true);
                    confirmUrlDlg.show(getSupportFragmentManager(), "dialog");
                    break;
                case R.id.btn_mac:
                    BTDownload = "http://mobile.vendor.example/download/VTBTM/".getBytes();
                    ConfirmUrlDlg confirmUrlDlg2 = ConfirmUrlDlg.newInstance(false);
                    confirmUrlDlg2.show(getSupportFragmentManager(), "dialog");
                    break;
            }
            // Each character becomes a key-press report made from the first two bytes that
            // convertAsciiToHidCode returns, followed by an all-zero release report. One Enter
            // press and release closes the sequence. A 3-character string queues 8 reports, which
            // SendTask sends about 55 ms apart.
            synchronized (Global.mKeyboardList) {
                byte[] temp;
                int len = BTDownload.length;
                for (int i = 0; i < len; i++) {
                    temp = CommonUtility.convertAsciiToHidCode(BTDownload[i]);
                    byte[] code = {temp[0], temp[1], 0};
                    byte[] clear = {0, 0, 0};
                    Global.mKeyboardList.add(code);
                    Global.mKeyboardList.add(clear);
                }

                temp = CommonUtility.convertAsciiToHidCode(Define.Keyboard.ENTER);
                byte[] code = {temp[0], temp[1], 0};
                byte[] clear = {0, 0, 0};
                Global.mKeyboardList.add(code);
                Global.mKeyboardList.add(clear);
            }
        }
    };
    private TipsManager mTipsManager;

    private ArrayList<Integer> mTipImageList;
    private ArrayList<View> mTipViewList;
    private ViewPager mTipViewPager;
    private GuidePageAdapter mTipPagerAdapter;
    // Alert
    private AlertDialog mClearAddrDialog;
    private AlertDialog mCheckGoogleLocateDialog;
    private RelativeLayout mRootView;
    private RelativeLayout mTipLayout;
    private RelativeLayout mMainLayout;
    /**
     * The device rows for the scan dialog, in the list's current order. Without BLUETOOTH_CONNECT
     * on API 31 and later, a recycled row keeps its old text. Signal levels 0, 1 and 2 have icons,
     * and any other value leaves the image unchanged.
     */
    private BaseAdapter mListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mBLEDeviceList.size();
        }

        @Override
        public Object getItem(int i) {
            return mBLEDeviceList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null)
                view = LayoutInflater.from(MainActivity.this).inflate(
                        R.layout.layout_device_list, viewGroup,
                        false);

            BluetoothDevice device = mBLEDeviceList.get(i).mBlueToothDevice;
            int signalStrength = mBLEDeviceList.get(i).getSignalStrength();
            TextView deviceName = (TextView) view.findViewById(R.id.device_name);
            TextView deviceAddr = (TextView) view
                    .findViewById(R.id.device_address);

            ImageView deviceSignalStrength = (ImageView) view
                    .findViewById(R.id.device_signal_strength);

            // Shows the last eight hex digits of the address without colons, like the
            // clear-address dialog.
            String addr = device.getAddress().replace(":", "");
            int startIndex = addr.length() > 8 ? addr.length() - 8 : 0;
            String addrShort = addr.substring(startIndex, addr.length());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                return view;
            }

            deviceName.setText(device.getName());
            deviceAddr.setText(addrShort);

            switch (signalStrength) {
                case 0:
                    deviceSignalStrength.setImageResource(R.drawable.signal_0);
                    break;
                case 1:
                    deviceSignalStrength.setImageResource(R.drawable.signal_1);
                    break;
                case 2:
                    deviceSignalStrength.setImageResource(R.drawable.signal_2);
                    break;
            }
            return view;
        }
    };
    /**
     * Main-thread handler for BLE and auth events. MSG_UPDATE_LIST carries a VTBluetoothDevice from
     * any scan path, MSG_UPDATE_CONNECTION is a connection state change, 5 carries a Boolean auth result. The device list
     * is touched only on this thread, apart from the synchronized clears.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Define.Message.MSG_UPDATE_CONNECTION:
                    // Rebuilds the action bar and saves the connected address through
                    // updateActionRunnable.
                    post(updateActionRunnable);
                    break;
                case Define.Message.MSG_UPDATE_LIST:
                    final VTBluetoothDevice vtBluetoothDevice = (VTBluetoothDevice) msg.obj;

                    if (vtBluetoothDevice != null) {
                        final BluetoothDevice device = vtBluetoothDevice.mBlueToothDevice;
                        // Runs ahead of the messages already queued, so a waiting connect loop
                        // pass sees this device.
                        postAtFrontOfQueue(new Runnable() {
                            @Override
                            public void run() {
                                log("device = " + vtBluetoothDevice);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                                        ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                                    return;
                                }

                                if (device != null && Define.BLE.BLE_DONGLE_NAME.equalsIgnoreCase(device.getName())) {
                                    // VTBluetoothDevice.equals decides whether a device is a
                                    // duplicate. A repeat sighting only refreshes the stored RSSI,
                                    // which can change its place when the list is sorted again.
                                    if (!mBLEDeviceList.contains(vtBluetoothDevice)) {
                                        mBLEDeviceList.add(vtBluetoothDevice);
                                        mListAdapter.notifyDataSetChanged();
                                    } else {
                                        for (VTBluetoothDevice myDevice : mBLEDeviceList) {
                                            if (myDevice.equals(vtBluetoothDevice)) {
                                                myDevice.mRssi = vtBluetoothDevice.mRssi;
                                            }
                                        }
                                    }
                                    // Sorts the strongest signal first. RSSI values are negative
                                    // dBm, so -40 sorts before -70. The difference of two small
                                    // ints cannot overflow.
                                    Collections.sort(mBLEDeviceList, new Comparator<VTBluetoothDevice>() {
                                        public int compare(VTBluetoothDevice left, VTBluetoothDevice right) {
                                            return right.mRssi - left.mRssi;
                                        }
                                    });
                                    mListAdapter.notifyDataSetChanged();

                                }
                            }
                        });

                    }
                    break;
                case 5: // auth result
                    // The cast needs a non-null Boolean in msg.obj. On success the device name and
                    // short address are shown, SendTask switches to 50 ms pacing after 10 seconds,
                    // and the diagnostic packets are queued. On failure the activity finishes.
                    boolean result = (Boolean) msg.obj;
                    if (result == true) {
                        if (mDevice != null) {
                            log("mDevice.getAddress(): " + mDevice.getAddress());
                            String addr = mDevice.getAddress().replace(":", "");
                            log("addrShort: " + addr);
                            int startIndex = addr.length() > 8 ? addr.length() - 8 : 0;
                            log("startIndex: " + startIndex);
                            String addrShort = addr.substring(startIndex, addr.length());
                            log("addrShort: " + addrShort);
                            toast(mDevice.getName() + "(" + addrShort + ")");
                            log("toast: " + mDevice.getName() + "(" + addrShort + ")");

                            this.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mIsDelayMore = false;
                                }
                            }, 10 * 1000);

                            sendTest();
                        }
                    } else {
                        log("auth failed");
                        MainActivity.this.finish();
                    }
                    break;
                case R.id.click_tips: {
                    // Records that the speech engine tips were seen and that the first talk is
                    // over, and clears the getIsFirstTo2_1_0 flag.
                    PreferenceInfoManager pm = PreferenceInfoManager.getInstance(MainActivity.this);
                    pm.setHasShowSpeechEngineTips(true);
                    pm.setIsFirstTimeTalk(false);
                    if (pm.getIsFirstTo2_1_0()) {
                        pm.setIsFirstTo2_1_0(false);
                    }
                    break;
                }
            }
        }
    };
    private Runnable mDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Disconnects again every second while no address is saved, so the dongle does not
            // stay connected after it has been forgotten.
            Global.mBleManager.disconnect();
            String addr = PreferenceInfoManager.getInstance(MainActivity.this).getLastDevice();
            if (addr == null)
                mHandler.postDelayed(this, 1 * 1000);
        }
    };
    private Runnable mDeviceNotFoundRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs 10 seconds after the scan dialog opens. It hides the spinner and stops
            // scanning. With no devices, it shows a toast and closes the dialog, and otherwise it
            // changes the title to the results.
            mScanBleDialog.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
            Global.mBleManager.stopLeScan();
            if (mBLEDeviceList == null || mBLEDeviceList.isEmpty()) {
                toast(getString(R.string.str_ble_not_found));
                mScanBleDialog.dismiss();
            } else {
                ((TextView) mScanBleDialog.findViewById(R.id.progress_title)).setText(R.string.str_search_result);
            }
        }
    };
    private Runnable mStartLeScanRunnable = new Runnable() {

        @Override
        public void run() {
            // Restarts scanning when permission allows and no scan is running. The connect loop
            // posts it 10 seconds after each pass while not connected, and onPause removes it.
            Log.d("DevDebug20191018", "Scan BLE Device, BleManager = " + Global.mBleManager);

            if (Global.mBleManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                } else {
                    if (!Global.mBleManager.getIsScanning())
                        Global.mBleManager.startLeScan();
                }
            }
        }
    };
    private Runnable mConnectRunnableV2 = new Runnable() {
        @Override
        public void run() {
            // Picks a device while disconnected. With no saved address, it takes the device only
            // when exactly one was found, and with a saved address it takes the device whose
            // address matches. A match is saved and connected. With no saved address and two or
            // more devices found, the scan dialog opens. The list is then emptied, so each pass
            // only sees devices found during the previous 10 seconds.
            if (!mIsConnect) {
                mSplashScreenDialog.dismiss();
                PreferenceInfoManager pManager = PreferenceInfoManager
                        .getInstance(MainActivity.this);
                String addr = pManager.getLastDevice();
                BluetoothDevice targetDevice = null;
                if (addr == null) {
                    // connect automatically when only one device is found
                    if (mBLEDeviceList.size() == 1)
                        targetDevice = mBLEDeviceList.get(0).mBlueToothDevice;
                } else {
                    for (VTBluetoothDevice vtBluetoothDevice : mBLEDeviceList) {
                        log("getAddress= " + vtBluetoothDevice.mBlueToothDevice.getAddress());
                        if (vtBluetoothDevice.mBlueToothDevice.getAddress()
                                .equals(addr)) {
                            targetDevice = vtBluetoothDevice.mBlueToothDevice;
                        }
                    }
                }
                if (targetDevice != null) {
                    log("start connect");
                    pManager.setLastDevice(targetDevice.getAddress());

                    mDevice = targetDevice;
                    if (Global.mBleManager != null) {
                        Global.mBleManager.setGattListener(MainActivity.this);
                    }
                    if (Global.mBleManager != null)
                        Global.mBleManager.connect(mDevice.getAddress());
                } else if (addr == null && !mBLEDeviceList.isEmpty()) {
                    // several devices found, let the user choose
                    mHandler.removeCallbacks(mStartLeScanRunnable);
                    mScanBleDialog.show();
                }
                synchronized (mBLEDeviceList) {
                    mBLEDeviceList.clear();
                    mListAdapter.notifyDataSetChanged();
                }
                mHandler.postDelayed(mStartLeScanRunnable, 10 * 1000);
            } else {
                if (Global.mBleManager != null)
                    Global.mBleManager.stopLeScan();
            }
            // Re-posts itself whether or not it is connected. Only onPause or the scan dialog's
            // onShow removes it.
            mHandler.postDelayed(this, 10 * 1000);
        }
    };
    private PreferenceInfoManager mPreferenceInfoManager;
    private Runnable updateActionRunnable = new Runnable() {
        @Override
        public void run() {
            // Saving the connected address here means the next connect loop pass, even after a
            // restart, goes only to this dongle.
            setActionbar();
            if (mDevice != null && mIsConnect) {
                log("save mDevice = " + mDevice.getAddress());
                PreferenceInfoManager.getInstance(MainActivity.this).setLastDevice(mDevice.getAddress());
            }
        }
    };

    private void startAllThread() {
        // A cancelled task is dropped by stopAllThread, so a new one is built after each pause,
        // because an AsyncTask instance can run only once. Both loops run without end, so they
        // need THREAD_POOL_EXECUTOR. On the serial executor the second task would wait for the
        // first and never start.
        if (mSendTask == null)
            mSendTask = new SendTask();
        if (mSendTask.getStatus() != AsyncTask.Status.RUNNING)
            mSendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (mMouseTask == null)
            mMouseTask = new MouseTask();
        if (mMouseTask.getStatus() != AsyncTask.Status.RUNNING)
            mMouseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void stopAllThread() {
        if (mSendTask != null && mSendTask.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel(true) interrupts the loop thread. sleep catches the interrupt, and the loop
            // ends at its next isCancelled check.
            mSendTask.cancel(true);
            mSendTask = null;
        }

        if (mMouseTask != null && mMouseTask.getStatus() == AsyncTask.Status.RUNNING) {
            mMouseTask.cancel(true);
            mMouseTask = null;
        }
    }

    private void sendTest() {
        // Appends the diagnosis, app info and device info packets to Global.mCCList in that order,
        // each split by CommonUtility.splitData with BLE_BUFFER_SIZE. The lock keeps SendTask from
        // reading the list while the three are added.
        byte[] diagnosis = PacketManager.createDiagnosisPacket();
        byte[] appInfo = PacketManager.createAppInfoPacket(this);
        byte[] deviceInfo = PacketManager.createDeviceInfoPacket();
        synchronized (Global.mCCList) {
            Global.mCCList.addAll(CommonUtility.splitData(diagnosis, Define.BLE.BLE_BUFFER_SIZE));
            Global.mCCList.addAll(CommonUtility.splitData(appInfo, Define.BLE.BLE_BUFFER_SIZE));
            Global.mCCList.addAll(CommonUtility.splitData(deviceInfo, Define.BLE.BLE_BUFFER_SIZE));
        }
    }

    public Runnable mHideIMERunnable = new Runnable() {
        @Override
        public void run() {
            // mRootView is null until initTips runs. Before that, hiding the keyboard is skipped.
            if (mRootView != null) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(mRootView.getWindowToken(), 0);
            }
        }
    };

    private void setActionbar() {
        // Inflates a new custom action bar on every call, including the mode icon, the page title,
        // the connection icon and the menu button. Its listeners capture infoManager and imgMode
        // from this call, and they are replaced on the next rebuild.
        ActionBar actionBar = getActionBar();

        PreferenceInfoManager infoManager = PreferenceInfoManager.getInstance(this);

        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_action_bar, null);
        View menu = layout.findViewById(R.id.setting);
        TextView textView = (TextView) layout.findViewById(R.id.textView);
        ImageView bleImg = (ImageView) layout.findViewById(R.id.img_connection);

        ImageView imgMode = (ImageView) layout.findViewById(R.id.img_mode);

        if (infoManager.getKeyboardMode() == Define.Keyboard.Mode.INSTANT) {
            imgMode.setImageResource(R.drawable.instant_mode);
        } else {
            imgMode.setImageResource(R.drawable.non_instant_mode);
        }

        // the mode icon is shown on the keyboard and voice pages only
        if (Global.mCurrentFragmentID == Define.Fragment.KeyboardFragment ||
                Global.mCurrentFragmentID == Define.Fragment.MainFragment)
            imgMode.setVisibility(View.VISIBLE);
        else
            imgMode.setVisibility(View.INVISIBLE);

        if (Global.mCurrentFragmentID == Define.Fragment.MainFragment) {
            textView.setText(R.string.str_function_voice_input);
        } else if (Global.mCurrentFragmentID == Define.Fragment.KeyboardFragment) {
            textView.setText(R.string.str_function_keyboard_input);
        } else if (Global.mCurrentFragmentID == Define.Fragment.MouseFragment) {
            textView.setText(R.string.str_function_mouse_control);
        } else if (Global.mCurrentFragmentID == Define.Fragment.BriefFragment) {
            textView.setText(R.string.str_function_brief);
        }


        bleImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsConnect) {
                    toast(getString(R.string.str_device_not_connected));
                } else {
                    String addr = mDevice.getAddress().replace(":", "");
                    int startIndex = addr.length() > 8 ? addr.length() - 8 : 0;
                    String addrShort = addr.substring(startIndex, addr.length());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                        return;

                    }
                    toast(mDevice.getName() + "(" + addrShort + ")");

                }
            }
        });
        imgMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching from instant to sentence mode stores the mode and clears text on every
                // page, and the first time it also shows AlertChangeModeDlg. Switching back asks
                // for confirmation through Warning_Text_Not_empty when the current page has text,
                // and that dialog's Yes then applies the change.
                if (infoManager.getKeyboardMode() == Define.Keyboard.Mode.INSTANT) {
                    toastWithG(getString(R.string.str_non_auto_send));

                    if (infoManager.getIsFirstChangeMode()) {
                        infoManager.setIsFirstChangeMode(false);

                        AlertChangeModeDlg.newInstance().show(getSupportFragmentManager(), "dialog");
                    }

                    infoManager.setKeyboardMode(Define.Keyboard.Mode.SENTENCE);
                    imgMode.setImageResource(R.drawable.non_instant_mode);

                    // sync fragment mode
                    for (BaseFragment f : Global.mFragmentList) {
                        f.setMode(Define.Keyboard.Mode.SENTENCE);
                        f.clearOutputText();
                    }
                } else {
                    toastWithG(getString(R.string.str_auto_send));
                    BaseFragment f = Global.getCurrentFragment();
                    if (f != null && !f.getOutText().isEmpty()) {
                        // text is not empty, ask user to confirm
                        showDialog(Define.Dialog.Warning_Text_Not_empty);
                        return;
                    }

                    // sync fragment mode
                    for (BaseFragment f2 : Global.mFragmentList) {
                        f2.clearOutputText();
                        f2.setMode(Define.Keyboard.Mode.INSTANT);
                    }

                    infoManager.setKeyboardMode(Define.Keyboard.Mode.INSTANT);
                    imgMode.setImageResource(R.drawable.instant_mode);
                }
            }
        });
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsShowPopup = true;
                showPopupMenu(v);
            }
        });

        // The icon shows mIsConnect at the time of the rebuild. Each MSG_UPDATE_CONNECTION calls
        // setActionbar again so that it stays current.
        if (mIsConnect)
            bleImg.setImageResource(R.drawable.bluetooth_connected_selector);
        else
            bleImg.setImageResource(R.drawable.bluetooth_disconnected);

        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(layout, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            actionBar.setIcon(new ColorDrawable(0));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }


    // PopupMenu
    private void showPopupMenu(View v) {
        // Builds the overflow menu fresh each time. Connect test is disabled while the manager
        // exists but is not connected. Forget is disabled when no address is saved, and otherwise
        // its title gets the short address, for example "(22334455)".
        PreferenceInfoManager pManager = PreferenceInfoManager
                .getInstance(this);
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.mainfragment_mode_main,
                popup.getMenu());
        MenuItem mForget = popup.getMenu().findItem(R.id.menu_forget_device);
        MenuItem mConnecTest = popup.getMenu().findItem(R.id.menu_connect_test);
        String addr = pManager.getLastDevice();

        String addrShort = "";
        if(Global.mBleManager != null && !Global.mBleManager.isConnect()){
            mConnecTest.setEnabled(false);
        }

        if (addr == null) {
            mForget.setEnabled(false);
        } else {
            addr = addr.replace(":", "");
            int startIndex = addr.length() > 8 ? addr.length() - 8 : 0;
            addrShort = addr.substring(startIndex, addr.length());
            mForget.setTitle(mForget.getTitle() + " (" + addrShort + ")");
        }

        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    private boolean isNeedToShowPromotionAd() {
        // The ad shows when the count, read before onCreate increases it, is a multiple of 5.
        // Counts 0, 5 and 10 show it. A count of -1 gives -1 % 5 = -1 in Java, so no ad shows and
        // the count is never increased.
        if (PreferenceInfoManager.getInstance(this).getReminderCount() % 5 == 0) {
            return true;
        }
        return false;
    }

    public void doFinish() {
        // Does the onDestroy teardown ahead of time and sets mAlreadyDoFinish so that onDestroy
        // skips it. It must run at most once per instance, because a second unregisterReceiver
        // throws. Unlike onDestroy, it uses the app icon for the notification and requests garbage
        // collection.
        mAlreadyDoFinish = true;

        unregisterReceiver(mReceiver);

        if (isServiceRunning(this)) {
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Notification noti = new Notification.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle(getString(R.string.Com_download))
                    .setContentText(getString(R.string.Com_fail))
                    .setSound(notificationSound).build();

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1, noti);

            PreferenceInfoManager pManager = PreferenceInfoManager.getInstance(this);
            pManager.setHasBaiduOfflinePackage(false);
        }

        // static clear
        if (Global.mFragmentList != null) {
            Global.mFragmentList.clear();
            if (mFragmentAdapter != null)
                mFragmentAdapter.notifyDataSetChanged();
            Global.mFragmentList = null;
        }

        if (Global.mVoiceRecognizeManager != null) {
            Global.mVoiceRecognizeManager.release();
            Global.mVoiceRecognizeManager = null;
        }

        // tip
        if (mTipPagerAdapter != null) mTipPagerAdapter.gc();

        System.gc();
    }

    public void setTipPage(int index) {
        // ViewPager limits the index to the valid pages, so index - 1 on page 0 or index + 1 on
        // the last page does not move the pager.
        if (mTipViewPager != null) mTipViewPager.setCurrentItem(index);
    }

    private void sleep(long milliseconds) {
        // Zero skips the call. An interrupt from cancel(true) is caught here, which clears the
        // thread's interrupt flag, so the caller's loop stops by checking isCancelled.
        if (milliseconds == 0) return;
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void log(String content) {
        // Nothing is logged when the app runs as the CN version.
        if (!Global.mIsCNVersion)
            Log.d(TAG, content);
    }

    public TipsManager getTipsManager() {
        return this.mTipsManager;
    }

    private void toast(String message) {
        // A short toast with green text on the toast_bg background, in the default position.
        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_SHORT);
        TextView tv = new TextView(this);
        tv.setText(message);
        tv.setTextColor(Color.parseColor("#228B22"));
        tv.setBackgroundResource(R.drawable.toast_bg);
        toast.setView(tv);
        toast.show();
    }

    private void toastWithG(String message) {
        DisplayMetrics dm = getResources().getDisplayMetrics();

        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_SHORT);
        TextView tv = new TextView(this);
        tv.setText(message);

        // dist is 48 density units in pixels, rounded, and xOffset equals 2 × dist minus the text
        // width. At density 2.0, dist = (int)(96 + 0.5) = 96. A 150 px wide text then gives an
        // xOffset of 42, placing the toast 42 px in from the right edge and 96 px down.
        int dist = (int) (((dm.density * 48) + 0.5f));
        tv.measure(0, 0);
        int xOffset = dist - (tv.getMeasuredWidth() - dist);

        log("tv.getMeasuredWidth() =: " + tv.getMeasuredWidth());
        tv.setTextColor(Color.parseColor("#228B22"));
        tv.setBackgroundResource(R.drawable.toast_bg);
        toast.setGravity(Gravity.END | Gravity.TOP, xOffset, dist);
        toast.setView(tv);
        toast.show();
    }

    public boolean isServiceRunning(Context context) {
        ActivityManager mAM = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Searches the running services for DownloadService by class name and stops at the first
        // match. An empty list returns false.
        List<ActivityManager.RunningServiceInfo> rsiList = mAM.getRunningServices(Integer.MAX_VALUE);
        boolean tag = false;
        for (ActivityManager.RunningServiceInfo rsi : rsiList) {
            if ("com.zenvetia.viatalkbt.service.DownloadService".equals(rsi.service.getClassName())) {
                tag = true;
                log("tservice.pid =: " + rsi.pid + " service.uid: " + rsi.uid);
                break;
            }
        }
        return tag;
    }

    // storage path for the speech analysis packages, taken from the app's external files dirs
    private void takeAppSystemStorePath() {
        // When storage is mounted or not removable, it uses the app files directory. A second
        // volume is used only if its root, the part of files[1] before "Android", can be listed
        // and is not empty. An unreadable or empty root falls back to files[0]. If neither
        // condition holds, it keeps "/sdcard/" and shows a toast.
        String storePath = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            File[] files = getExternalFilesDirs("");
            if (files.length >= 2 && files[1] != null) {
                File extSD = new File(files[1].toString().split("Android")[0]);
                File[] sdFiles = extSD.listFiles();
                if (sdFiles != null) {
                    if (sdFiles.length == 0) {
                        storePath = files[0].getPath();
                    } else {
                        storePath = files[1].getPath();
                    }
                } else {
                    storePath = files[0].getPath();
                }
            } else {
                storePath = files[0].getPath();
            }
        } else {
            storePath = "/sdcard/";
            Toast.makeText(this, "No mount external SDcard.", Toast.LENGTH_SHORT).show();
        }
        mDirectoryPath = storePath;
    }

    private void checkToChangeToBaiduSearchEngine() {
        // Reached from the tips start button when the Play Store package is present with the
        // Google engine but isProcessRunning is false. It replaces any open Google dialog with an
        // offer to switch to Baidu, and closing the offer finishes the activity.
        if (mCheckGoogleQuickSearchBoxDialog != null)
            mCheckGoogleQuickSearchBoxDialog.dismiss();

        AlertDialog.Builder investigationAlertDlg = new AlertDialog.Builder(this);
        investigationAlertDlg
                .setTitle(getString(R.string.app_name))
                .setMessage(
                        getString(R.string.str_change_to_baidu_check))
                .setPositiveButton(R.string.str_change_to_baidu, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Global.mWhichSpeechEngine = SpeechEngine.BAIDU_SPEECH_RECOGNIZE;
                        Global.mVoiceRecognizeManager.setSpeechEngine(Global.mWhichSpeechEngine);

                        // convert the saved Google language code to a Baidu one
                        String voiceLangCode = Global.mVoiceRecognizeManager.getLangCodeFromSharePreference();
                        String coveredVoiceLangCode = null;

                        if (voiceLangCode != null) {
                            coveredVoiceLangCode = Global.mVoiceRecognizeManager.coverGoogleLangCodeToBaiduLangCode(voiceLangCode);
                        } else {
                            coveredVoiceLangCode = Global.mVoiceRecognizeManager.getDefaultLanguageCode();
                        }
                        Log.i("MainActivity", "Dev20161212 coveredVoiceLangCode:" + coveredVoiceLangCode);
                        Global.mVoiceRecognizeManager.setLangCodeToSharePreference(coveredVoiceLangCode);

                        setSpeechEngineConfig();
                        PreferenceInfoManager.getInstance(MainActivity.this).setSpeechEngine(Global.mWhichSpeechEngine);
                        mCheckGoogleQuickSearchBoxDialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false);
        mCheckGoogleQuickSearchBoxDialog = investigationAlertDlg.create();
        mCheckGoogleQuickSearchBoxDialog.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // The Bluetooth check clears mIsStartBluetooth for any result, but only request code 0
        // with RESULT_CANCELED finishes the activity. Results from the permissions library end the
        // activity when any of its mRequestNumber entries is not granted, and inRequesting is
        // cleared either way.
        super.onActivityResult(requestCode, resultCode, data);
        log("onActivityResult");
        if (mIsStartBluetooth) {
            mIsStartBluetooth = false;
            if (requestCode == 0 && resultCode == RESULT_CANCELED)
                finish();
        }

        if (requestCode == PERMISSIONS_MANAGER_REQUESTCODE) {
            if (data != null && data.getExtras().getInt(PermissionsResult.ActivityPermissionsResultStatus) == PermissionsResult.onActivityPermissionsResultStatus.DONE) {
                PermissionsResult pResult = (PermissionsResult) data.getSerializableExtra(PermissionsResult.PermissionsResultStatus);

                boolean granted = true;
                for(int i = 0; i < pResult.mRequestNumber; i++){
                    if(!pResult.mIsGranted.get(i)) {
                        granted = false;
                    }
                }

                if (!granted) {
                    finish();
                }

            }

            inRequesting = false;
        }
    }

    /**
     * The requests made with ActivityCompat answer here, not in onActivityResult; a denied
     * permission closes the activity, as one denied through the permissions library does.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_MANAGER_REQUESTCODE) {
            // When the request was interrupted, grantResults is empty, so nothing finishes and
            // clearing inRequesting lets the next onResume ask again.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED && !isFinishing())
                    finish();
            }
            inRequesting = false;
        }
    }

    class GuidePageAdapter extends PagerAdapter {
        private ArrayList<Integer> mImageList;
        private ArrayList<Bitmap> mBitmapList = new ArrayList<>();

        /**
         * Decodes every tip image up front and keeps the bitmaps until gc recycles them, so
         * turning pages never decodes again.
         */
        public GuidePageAdapter(ArrayList<Integer> imageList) {
            mImageList = imageList;

            for (Integer e : mImageList) {
                Bitmap bitmap = CommonUtility.getBitmapFromID(
                        MainActivity.this, e);
                mBitmapList.add(bitmap);
            }
        }

        @Override
        public int getCount() {
            return mImageList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity is the right
            // test.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent and added to the container by hand below, which
            // destroyItem then removes.
            View v = getLayoutInflater().inflate(R.layout.tip_page, null);

            ImageView iv = (ImageView) v.findViewById(R.id.tip_page_image);

            iv.setImageBitmap(mBitmapList.get(position));

            Button btnWin = (Button) v.findViewById(R.id.btn_windows);
            Button btnMac = (Button) v.findViewById(R.id.btn_mac);
            Button btnStartApp = (Button) v.findViewById(R.id.tip_main_button);
            Button btnTipsConnection = (Button) v.findViewById(R.id.tip_connection_button);
            Button btnPrev = (Button) v.findViewById(R.id.tip_prev_button);
            Button btnNext = (Button) v.findViewById(R.id.tip_next_button);

            btnMac.setOnClickListener(btnListener);
            btnWin.setOnClickListener(btnListener);

            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTipViewPager != null) {
                        int index = mTipViewPager.getCurrentItem();
                        setTipPage(index + 1);
                    }
                }
            });

            btnPrev.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mTipViewPager != null) {
                        int index = mTipViewPager.getCurrentItem();
                        setTipPage(index - 1);
                    }
                }
            });

            btnTipsConnection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShowConnectionStateDlg.newInstance(mIsConnect).show(getSupportFragmentManager(), "dialog");
                }
            });

            btnStartApp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Reveals the main input layout and records that the tips are done. A later
                    // resume then runs the speech setup that was skipped while the tips were
                    // showing.
                    mMainLayout.setVisibility(View.VISIBLE);
                    mTipLayout.setVisibility(View.GONE);
                    if (checkApkExist(MainActivity.this, "com.android.vending") && Global.mWhichSpeechEngine == SpeechEngine.GOOGLE_SPEECH_RECOGNIZE) {
                        log("btnStartApp checkApkExist()a: " + checkApkExist(MainActivity.this, "com.android.vending"));
                        if (!CommonUtility.isProcessRunning(MainActivity.this)) {
                            checkToChangeToBaiduSearchEngine();
                        }
                    } else {
                        log("btnStartApp !checkApkExist()a: " + checkApkExist(MainActivity.this, "com.android.vending"));
                    }
                    PreferenceInfoManager.getInstance(MainActivity.this).setIsTipFirst(false);
                    Global.mIsTipShowing = false;
                }
            });

            // Buttons depend on the page index: Prev is hidden on page 0, Next and Start appear
            // only on page 5, the connection button only on page 1, and the Windows and Mac
            // buttons only on page 3.
            if (position == 0) btnPrev.setVisibility(View.GONE);
            if (position == 5) btnNext.setVisibility(View.GONE);
            if (position != 1)
                btnTipsConnection.setVisibility(View.GONE);
            if (position != 3) {
                btnWin.setVisibility(View.GONE);
                btnMac.setVisibility(View.GONE);
            }
            if (position != 5)
                btnStartApp.setVisibility(View.GONE);


            container.addView(v);

            return v;
        }

        public void gc() {
            // Recycles every bitmap not already recycled. A page that is still attached must not
            // draw after this.
            for (Bitmap b : mBitmapList)
                if (!b.isRecycled())
                    b.recycle();
            System.gc();
        }
    }

    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int aPosition) {
            log("GuidePageChangeListene onPageSelected aPosition: " + aPosition);
            // Indicator index i matches page i because initTips adds one indicator for each image
            // in the same order.
            for (int i = 0; i < mTipViewList.size(); i++) {
                if (aPosition == i) {
                    mTipViewList.get(i).setBackgroundResource(R.drawable.page_indicator_focused);
                } else {
                    mTipViewList.get(i).setBackgroundResource(R.drawable.page_indicator);
                }
            }
        }
    }

    public class SendTask extends AsyncTask<Void, Void, Void> {
        public SendTask() {
            log("SendTask");
        }

        @Override
        protected void onPreExecute() {
            log("SendTask onPreExecute");
        }

        @Override
        protected Void doInBackground(Void... params) {
            log("SendTask doInBackground");
            // Works until the task is cancelled or the activity is finishing. Nothing is taken
            // while the BLE manager is writing. The keyboard queue goes first, one report per pass
            // and removed only after a successful write, so a failed report is retried 55 ms
            // later. The continue skips the control queue until the keyboard queue is empty.
            while (!isCancelled() && !MainActivity.this.isFinishing()) {
                if (Global.mBleManager != null && Global.mBleManager.isBLEWriting())
                    continue;
                synchronized (Global.mKeyboardList) {
                    if (Global.mKeyboardList == null || Global.mKeyboardList.isEmpty() || Global.mBleManager == null || !Global.mBleManager.isAuthPass()) {

                    } else {
                        byte[] data = Global.mKeyboardList.get(0);
                        boolean isSuccess = Global.mBleManager.writeKeyboardCharacteristic(data);
                        if (isSuccess)
                            Global.mKeyboardList.remove(0);
                        sleep(55L);
                        continue;
                    }
                }
                synchronized (Global.mCCList) {
                    // Control chunks are sent only when no keyboard report is waiting, and the
                    // pause after each one is 100 ms or 50 ms depending on mIsDelayMore. Both
                    // queues hold their data until isAuthPass is true.
                    if (Global.mCCList == null || Global.mCCList.isEmpty() || Global.mBleManager == null || !Global.mBleManager.isAuthPass()) {

                    } else {
                        byte[] data = Global.mCCList.get(0);
                        boolean isSuccess = Global.mBleManager.writeCCCharacteristic(data);
                        if (isSuccess)
                            Global.mCCList.remove(0);
                        if (mIsDelayMore)
                            sleep(100L);
                        else
                            sleep(50L);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            log("SendTask CCTask onPostExecute");
        }
    }

    public class MouseTask extends AsyncTask<Void, Void, Void> {
        public MouseTask() {
            log("MouseTask KeyboardTask");
        }

        @Override
        protected void onPreExecute() {
            log("MouseTask onPreExecute");
        }

        @Override
        protected Void doInBackground(Void... params) {
            log("MouseTask doInBackground");
            while (!isCancelled() && !MainActivity.this.isFinishing()) {
                synchronized (Global.mMouseList) {
                    if (Global.mMouseList == null || Global.mMouseList.isEmpty() || Global.mBleManager == null || !Global.mBleManager.isAuthPass()) {

                    } else {
                        // The report is taken off the queue before the write, so a failed mouse
                        // write is not retried. Reports go out at most one every 45 ms.
                        byte[] data = Global.mMouseList.remove(0);
                        Global.mBleManager.writeMouseCharacteristic(data);
                        sleep(45L);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            log("MouseTask onPostExecute");
        }
    }
}
