/*
 * Wraps two speech-recognition engines, the platform SpeechRecognizer and the Baidu ASR
 * EventManager, behind one process-wide instance. Callers drive it with startRecord, stopRecord,
 * forceStopRecord and release, and observe it through a VoiceRecognizeListener. Platform events
 * arrive through the RecognitionListener methods and Baidu events through the IRecogListener
 * methods fed by RecogEventAdapter. Both paths turn results and errors into listener calls and,
 * while mContinuousSpeech is true, may start a new session. A watchdog posted on the handler from
 * setHandler checks each session 7.5 seconds after it starts. Supported language codes are
 * collected once into a static list, from an ordered language-details broadcast or from a fixed
 * fallback, and CALLER_ID is then sent to the caller's handler.
 */
package com.zenvetia.baiduspeechaar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.zenvetia.baiduspeechaar.baiduObject.IRecogListener;
import com.zenvetia.baiduspeechaar.baiduObject.RecogEventAdapter;
import com.zenvetia.baiduspeechaar.baiduObject.RecogResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both callback interfaces, so either engine's events update the same state fields.
 * mWhichSpeechRecognizeEngine chooses which engine startRecord drives and how results and language
 * names are treated. The callbacks of both interfaces are handled whichever engine is chosen.
 */
public class VoiceRecognizeManager implements RecognitionListener, IRecogListener {
    private static final boolean bEnableBorisDebug = false;
    private static final String TAG = "baiduspeechaarLog_josh";

    public static final int CHANGE_SPINNER_CONTENT_ID = R.id.change_spinner_content;

    private Context mContext;
    /**
     * Created lazily by startRecord on the Google path and set back to null by stopRecognition and
     * release, so the next Google start builds a fresh recognizer bound to the service found at
     * that moment.
     */
    private SpeechRecognizer mSpeechRecognizer;
    /**
     * Intent of the current platform session; it is rebuilt on every Google startRecord and set to
     * null whenever listening stops.
     */
    private Intent mSpeechRecognizerIntent;
    /**
     * This is for defining what will you use on back end, Baidu or Google.
     */
    private int mWhichSpeechRecognizeEngine = Define.SpeechEngine.BAIDU_SPEECH_RECOGNIZE;

    // For saving instance when rotate device
    private static boolean mIsOnSaveInstanceState = false;

    // For jump out of blocking too long of service
    private Handler mHandler;
    private long speechEndTime = -1;

    /**
     * Display names built by getSupportedLanguages; on the Google path getLanguageCode finds a
     * selected name's position here and reads the code at the same position in
     * mSupportedCountryCode.
     */
    private List<String> mSupportedLanguages;
    /**
     * Working copy of the phone's codes that convertCodeToLang(List) prunes in place, dropping
     * every code without a display name, so its positions line up with whichever name list was
     * built last.
     */
    private List<String> mSupportedCountryCode;
    /**
     * Display names for the Baidu path, built by getSupportedBaiduLanguages; with the Baidu engine
     * convertCodeToLang names only cmn-Hans-CN, so only entries for that code survive.
     */
    private List<String> mSupportedBaiduLanguages;

    /**
     * Language codes compared against the recognizer's codes and the user's choice; ENGLISH is the
     * British form, AMERICAN_ENGLISH the US form and the starting value of mCurrentLangCode.
     */
    private static final String ENGLISH = "en-GB";
    private static final String AMERICAN_ENGLISH = "en-US";
    private static final String GUOYU = "cmn-Hant-TW";
    private static final String PUDONGHUA = "cmn-Hans-CN";
    private static final String YUEYU = "yue-Hant-HK";
    private static final String JAPANESE = "ja-JP";
    private static final String KOREAN = "ko-KR";
    private static final String SICHUAN = "sichuan-Hans-CN";

    // Language codes supported by the phone's recognizer
    private static List<String> mPhoneSupportedCountryCode;
    /**
     * Lock held by getSupportedLanguages while it reads mPhoneSupportedCountryCode; it is public,
     * so code outside this class can hold the same lock.
     */
    public static Object mPhoneSupportedCountryCodeSync = new Object();
    /**
     * For LanguageDetailsChecker.
     */
    private static int CALLER_ID;
    /**
     * Set by every getInstance call, so the most recent caller's handler receives the start and
     * done messages around construction and CALLER_ID once the language list is ready.
     */
    private static Handler mCallerHandler;

    /**
     * Receives every forwarded event; each call site checks it for null, so the manager runs
     * silently until setListener is called.
     */
    private VoiceRecognizeListener mVoiceRecognizeListener;

    /**
     * | mIsListening | mContinuousSpeech | Meaning   |
     * -----------------------------------------------
     * |   false      |   false           | Speech End|
     * |   false      |   true            | error cased by google, when the status is true, should be go up for recognize continuous|
     * |   true       |   false           | Recognize |
     * |              |                   | User stop record by hand|
     * |              |                   | Probably but not sure won't come into this combine |
     * |   true       |   true            | Recognize |
     */
    private Boolean mIsListening = false;
    /**
     * While true, a delivered result or a restartable error starts another session. startRecord
     * sets it true; stopRecord and forceStopRecord set it false, which ends the loop after the
     * current step.
     */
    private boolean mContinuousSpeech = true;

    /**
     * Set to true in onBeginningOfSpeech and reset to false by startRecord().
     * If it is still false when mRestartWhenDiedRunnable runs 7.5 seconds after startRecord(),
     * the recognition service is treated as dead and the listener is told to recognize again.
     */
    private boolean mIsRecogServiceAlive = false;
    /**
     * Set in onBeginningOfSpeech, only when a listener exists, and cleared in onEndOfSpeech.
     * stopRecord uses it to cancel a session with no speech yet and to stop one whose speech has
     * begun.
     */
    private boolean mIsBeginSpeech = false;
    /**
     * False while a language-details request is pending; LanguageDetailsChecker sets it true after
     * it has stored the answer.
     */
    private boolean mIsOnReceiveDone = false;

    /**
     * Watchdog posted by startRecord. Results, errors, stopRecord and forceStopRecord remove it
     * first, so it acts only when a session is still waiting for onBeginningOfSpeech 7.5 seconds
     * after its start.
     */
    private Runnable mRestartWhenDiedRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mIsRecogServiceAlive) {
                log("VoiceRecognizeManager mRestartWhenDiedRunnable  if (!mIsRecogServiceAlive)");

                // did NOT get onBeginningOfSpeech yet and passes more than 7.5 sec just after startListening.
                log("********************service is dead, reborn!");
                // Remove the leftover from the last run.
                mHandler.removeCallbacks(mRestartWhenDiedRunnable);
                // Only the platform recognizer is stopped here; no command goes to a Baidu
                // session. mContinuousSpeech is left true and the intent is dropped, so the state
                // reads as interrupted rather than ended by the user.
                synchronized (mIsListening) {
                    if (mIsListening && mSpeechRecognizer != null) {
                        // For just stop service, we still want to keep mContinuousSpeech flag
                        mSpeechRecognizer.stopListening();
                    }
                    mIsListening = false;
                    mSpeechRecognizerIntent = null;
                    mContinuousSpeech = true;
                }
                // onRecognize is the listener's only notice; nothing in this runnable calls
                // startRecord again, so a new session depends on the caller.
                if (mVoiceRecognizeListener != null) {
                    mVoiceRecognizeListener.onRecognize();
                }
            }
        }
    };

    /**
     * Read only by the Baidu branch of startRecord, which adds the five sound_* resource
     * parameters while it is true.
     */
    private boolean mIsVoiceOpenOrCloseBeepSound = true;//控制打開或關閉語音辨識時的提示音效
    /**
     * Used only by adjustGoogleBeepSound to move the music stream volume.
     */
    private AudioManager mAudioManager;

    /**
     * Singleton pattern
     */
    private static VoiceRecognizeManager mInstance = null;

    /**
     * Recognizer's preferred language from the last details answer, returned by
     * getDefaultLanguageCode; it stays null until LanguageDetailsChecker has run with RESULT_OK.
     */
    private String mDefaultLangOnSetting = null;
    /**
     * Code sent to the engine on each start; it starts as en-US and changes only through setLang,
     * which takes the code from getLanguageCode.
     */
    private String mCurrentLangCode = AMERICAN_ENGLISH;

    /**
     * Baidu ASR
     */
    public static boolean mIsStopRecord = false;
    private String mBaiduOfflinePackageStorePath = null;
    private EventManager mEventManager;//Baidu event manager

    private EventListener mEventListener;

    private boolean mIsOfflineEngineLoaded;

    /**
     * Private, so instances come only from getInstance. Unless a saved list was restored through
     * setPhoneSupportLanguageArrayList, it starts the language query, whose answer arrives later
     * through LanguageDetailsChecker on the main thread. The Baidu manager is created here and
     * wired to this object through RecogEventAdapter.
     */
    private VoiceRecognizeManager(Context context) {
        this.mContext = context;

        // Get all supported language list
        if (!mIsOnSaveInstanceState) {
            getPhoneSupportLanguage();
        }

        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // Created even when the Google engine is chosen; stopRecognition and release set it to
        // null, and the Baidu branch of startRecord creates it again when needed.
        mEventManager = EventManagerFactory.create(context, "asr");
        mEventManager.registerListener(new RecogEventAdapter(this));
    }

    /**
     * Returns the single instance and creates it on the first call. Each call replaces the static
     * caller handler and CALLER_ID. The context, eStart and eDone are used only on the first call,
     * and caller must not be null then.
     */
    public static VoiceRecognizeManager getInstance(Context context, Handler caller, int callerId, int eStart, int eDone) {
        /**
         * For LanguageDetailsChecker
         */
        mCallerHandler = caller;
        CALLER_ID = callerId;
        if (mInstance == null) {
            // Both messages are only queued; when the handler runs on the calling thread they are
            // handled after getInstance returns, by which time construction and the language
            // request have both been started.
            caller.sendEmptyMessage(eStart);

            mInstance = new VoiceRecognizeManager(context);

            mCallerHandler.sendEmptyMessage(eDone);
        }

        return mInstance;
    }

    /**
     * Restores a language list kept across a device rotation. The static flag it sets makes every
     * later constructor skip the language query for the rest of the process.
     */
    public static void setPhoneSupportLanguageArrayList(ArrayList<String> phoneSupportLanguage) {
        mIsOnSaveInstanceState = true;
        mPhoneSupportedCountryCode = phoneSupportLanguage;
    }

    /**
     * Returns the shared list object itself, not a copy, or null before any list exists; changes
     * made by the caller show up in later getSupported* calls.
     */
    public static List<String> getPhoneSupportLanguageArrayList() {
        if (mPhoneSupportedCountryCode != null) {
            return mPhoneSupportedCountryCode;
        } else {
            return null;
        }
    }

    /**
     * Get supported language list
     */
    public void getPhoneSupportLanguage() {
        // In a CN time zone without the Play Store package, it uses cmn-Hans-CN alone and reports
        // CALLER_ID at once. Otherwise it sends an ordered ACTION_GET_LANGUAGE_DETAILS broadcast,
        // and LanguageDetailsChecker stores the answer and sends CALLER_ID later.
        Log.d(TAG, "VoiceRecognizeManager getPhoneSupportLanguage()");
        mIsOnReceiveDone = false;
        boolean isNeedSendOrderBoradcast = true;


        // convertIDToCode reads the default time zone, e.g. Asia/Shanghai gives CN;
        // com.android.vending is the Play Store package, looked up through checkApkExist.
        if (convertIDToCode().equals("CN") && !checkApkExist(mContext, "com.android.vending")) {
            //CN and no Google
            isNeedSendOrderBoradcast = false;
            mPhoneSupportedCountryCode = new ArrayList<String>();
            mPhoneSupportedCountryCode.add("cmn-Hans-CN");
        }

        if (isNeedSendOrderBoradcast) {
            Log.d("20171003joshLogaa", "LanguageDetailsChecker");

            // getVoiceDetailsIntent asks the platform for the recognizer's details receiver; when
            // it gives null, the web-search activity's meta-data is searched for a receiver class
            // name instead.
            Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
            Intent intent = RecognizerIntent.getVoiceDetailsIntent(mContext);

            if (intent == null) {
                Intent webSearchIntent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH);

                ResolveInfo resolveInfo = mContext.getPackageManager().resolveActivity(
                        webSearchIntent, PackageManager.GET_META_DATA);

                if (resolveInfo != null &&
                        resolveInfo.activityInfo != null &&
                        resolveInfo.activityInfo.metaData != null) {
                    String className = resolveInfo.activityInfo.metaData.getString(
                            RecognizerIntent.DETAILS_META_DATA);
                    // If the standard DETAILS_META_DATA key is absent, an alias_name meta-data
                    // entry is tried as the receiver class.
                    if (className == null) {
                        className = resolveInfo.activityInfo.metaData.getString("alias_name");
                    }

                    if (className != null) {
                        intent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
                        intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName,
                                className));
                    }
                }
            }

            // With no receiver found, the bare action is broadcast. From API 26, manifest
            // receivers do not get implicit broadcasts, so the intent is given the Google search
            // app's package.
            if (intent == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    detailsIntent.setPackage("com.google.android.googlequicksearchbox");
                    Log.d("20180329joshLog", "a Build.VERSION.SDK_INT >= 26");
                }
                // The initial result code is RESULT_OK with no extras; LanguageDetailsChecker, as
                // the final receiver, reads the code and extras left by the receivers that ran
                // before it.
                mContext.sendOrderedBroadcast(detailsIntent, null, new LanguageDetailsChecker(), null,
                        Activity.RESULT_OK, null, null);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.setPackage("com.google.android.googlequicksearchbox");
                    Log.d("20180329joshLog", "b Build.VERSION.SDK_INT >= 26");
                }
                mContext.sendOrderedBroadcast(intent, null, new LanguageDetailsChecker(), null,
                        Activity.RESULT_OK, null, null);
            }
        } else {
            // The fixed list is already complete here, so the caller is told at once without any
            // broadcast.
            mCallerHandler.sendEmptyMessage(CALLER_ID);
        }
    }

    /**
     * True when the PackageManager knows the package, including uninstalled packages it still
     * keeps data for; a null or empty name gives false before any lookup.
     */
    private boolean checkApkExist(Context context, String packageName) {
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
     * Use this method to set baidu recognition offline packages store path, a string like "/storage/emulated/0/baiduspeech"
     * @param path
     */
    public void setBaiduOfflinePackageStorePath(String path) {
        // Stored only in a field here; nothing in this class reads it back.
        mBaiduOfflinePackageStorePath = path;
    }

    /**
     * 控制打開或關閉語音辨識時的提示音效
     */
    public void setVoiceOpenOrCloseBeepSound(boolean bOpenOrClose) {
        mIsVoiceOpenOrCloseBeepSound = bOpenOrClose;
    }

    /**
     * Choose what speech recognize engine back end you want to use.
     * @param whichEngine 0: Google, 1: Baidu
     */
    public void setSpeechEngine(int whichEngine) {
        // Takes effect at the next startRecord, convertCodeToLang or getLanguageCode call; a
        // running session is not stopped or restarted.
        mWhichSpeechRecognizeEngine = whichEngine;
    }

    /**** RecognitionListener Override ****/

    @Override
    public void onReadyForSpeech(Bundle params) {
        // The platform ready signal and the Baidu onAsrReady both end in this same listener call.
        if (mVoiceRecognizeListener != null) {
            mVoiceRecognizeListener.onReadyForSpeech();
        }
    }

    @Override
    public void onBeginningOfSpeech() {
        log("onBeginningOfSpeech time = " + System.currentTimeMillis());
        // Marks the service alive, so the pending watchdog does nothing when it runs.
        mIsRecogServiceAlive = true;
        if (mVoiceRecognizeListener != null) {
            mIsBeginSpeech = true;
            mVoiceRecognizeListener.onBeginningOfSpeech();
        }
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        if (mVoiceRecognizeListener != null) {
            mVoiceRecognizeListener.onRmsChanged(rmsdB);
        }
    }

    @Override
    public void onEndOfSpeech() {
        // Tells the listener that recognition of the captured audio has begun, then stops capture;
        // the outcome arrives later in onResults or onError.
        mIsBeginSpeech = false;
        log("onEndOfSpeech");

        if (mVoiceRecognizeListener != null) {
            mVoiceRecognizeListener.onRecognize();
        }

        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.stopListening();
        }
    }

    @Override
    public void onError(int error) {
        // Maps a platform error code to a message and passes both to the listener. Audio,
        // permission, busy and server errors end the loop through forceStopRecord. The others
        // restart while mContinuousSpeech is true: ERROR_NO_MATCH during continuous use calls
        // stopRecognition, then startRecord, which builds a new recognizer. A code not listed
        // leaves the message null.
        log("onError error code = " + error);
        boolean restartListening = true;
        // The watchdog of the failed session is removed first; startRecord posts a new one if the
        // session restarts.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRestartWhenDiedRunnable);
        }

        // Cleared before the listener is called, so isListening reports false while the listener
        // reacts.
        synchronized (mIsListening) {
            mIsListening = false;
        }

        String errorStringMsg = null;
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                errorStringMsg = mContext.getString(R.string.voice_recognize_error_audio);
                restartListening = false;
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                errorStringMsg = mContext.getString(R.string.voice_recognize_error_client);
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                errorStringMsg = mContext.getString(R.string.voice_recognize_error_insufficient_permissions);
                restartListening = false;
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                errorStringMsg = mContext.getString(R.string.voice_recognize_error_network);
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                errorStringMsg = mContext.getString(R.string.voice_recognize_error_network_timeout);
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                errorStringMsg = mContext.getString(R.string.voice_recognize_error_no_match);
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                errorStringMsg = mContext.getString(R.string.voice_recognize_error_recognized_busy);
                restartListening = false;
                break;
            case SpeechRecognizer.ERROR_SERVER:
                // The server message depends on connectivity: with an active, connected network
                // the online text is used, otherwise the offline text.
                if (checkInternetConnection(mContext)) {
                    errorStringMsg = mContext.getString(R.string.voice_recognize_error_server_online);
                } else {
                    errorStringMsg = mContext.getString(R.string.voice_recognize_error_server_offline);
                }
                restartListening = false;
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                errorStringMsg = mContext.getString(R.string.voice_recognize_error_speech_timeout);
                break;
        }

        if (mVoiceRecognizeListener != null) {
            mVoiceRecognizeListener.onError(error, errorStringMsg);
        }

        // stopRecognition destroys both engines, so startRecord rebuilds whichever engine is
        // selected before starting again.
        if (restartListening && mContinuousSpeech) {
            stopRecognition();
            startRecord();
        } else {
            forceStopRecord();
        }
    }

    @Override
    public void onResults(Bundle results) {
        // Joins every candidate with a trailing ';', cleans the text for the Baidu engine, gives
        // one string to the listener, and 50 ms later either starts the next session or stops for
        // good, depending on mContinuousSpeech.
        log("onResults start");
        if (mHandler != null) {
            mHandler.removeCallbacks(mRestartWhenDiedRunnable);
        }

        // Works as a one-shot gate: only the first result after each startRecord passes, because
        // only startRecord sets the flag true again. A result that arrives after stopRecord is
        // dropped here.
        synchronized (mIsListening) {
            if (!mIsListening) {
                // It is possible to process two bunches of onResult because of our workaround,
                // if the second one come in, just ignore it.
                return;
            }

            mIsListening = false;
        }
        // For example, matches ["hello, world", "hello word"] become "hello, world;hello word;"; a
        // null list leaves the string empty, and the empty string is still delivered.
        String concatenateResult = "";

        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if(matches != null) {
            for (String result : matches) {
                concatenateResult += result + ";";
            }
        }

        // With the Baidu engine and en-GB only commas are removed. For any other language every
        // run of characters matched by \W or '_' is removed; \W without flags covers every
        // character except ASCII letters, digits and '_'. For example "hi there;ok;" becomes
        // "hithereok". An unknown engine value delivers an empty string.
        switch (mWhichSpeechRecognizeEngine) {
            case Define.SpeechEngine.GOOGLE_SPEECH_RECOGNIZE:
                break;
            case Define.SpeechEngine.BAIDU_SPEECH_RECOGNIZE:
                if (mCurrentLangCode.equals(ENGLISH)) {
                    concatenateResult = concatenateResult.replace(",", "");
                } else {
                    concatenateResult = concatenateResult.replaceAll("[\\W_]+", "");
                }
                break;
            default:
                concatenateResult = "";
                break;
        }

        if (mVoiceRecognizeListener != null) {
            mVoiceRecognizeListener.onResult(concatenateResult);
        }

        // The next step runs 50 ms later on the current thread's Looper; mContinuousSpeech is read
        // when it runs, so a stopRecord within those 50 ms turns the restart into forceStopRecord.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mContinuousSpeech) {
                    startRecord();
                } else {
                    forceStopRecord();
                }
            }
        }, 50);

        Log.d(TAG, "VoiceRecognizeManager onResults() end");
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        // Partial results are only logged; the listener receives final results only.
        log("onPartialResults");
        log("onPartialResults data = " + partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        log("onEvent");
    }

    /****
     * End of RecognitionListener
     ****/

    public void setListener(VoiceRecognizeListener listener) {
        log("VoiceRecognizeManager setListener");
        mVoiceRecognizeListener = listener;
    }

    public void startRecord() {

        // Starts one session on the selected engine, then marks the manager as listening, turns on
        // continuous mode and posts the 7.5 s watchdog if a handler is set. The session intent is
        // replaced on every call, and on the Google path an existing recognizer is reused. An
        // engine value other than the two known ones starts nothing but still sets the flags and
        // the watchdog.
        log("startRecord mCurrentLangCode = " + mCurrentLangCode);
        switch (mWhichSpeechRecognizeEngine) {
            /**
             * Google (SpeechRecognizer Service) Speech Recognition Service
             */
            case Define.SpeechEngine.GOOGLE_SPEECH_RECOGNIZE:
                // Free-form model with partial results turned on; the language is
                // mCurrentLangCode, en-US until setLang changes it.
                mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH); //instantiates the SpeechRecognizerIntent
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, mCurrentLangCode);
                } else {
                    mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, mCurrentLangCode);
                }
                mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mContext.getPackageName());
                mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

                log("startRecord mSpeechRecognizer = " + mSpeechRecognizer);
                if (mSpeechRecognizer == null) {
                    // The recognizer is bound to the service found by
                    // getGoogleRecognitionServiceName(). On API 33+ that can be any bindable
                    // recognition service; with none, the system's default service is used.
                    String serviceName = getGoogleRecognitionServiceName(mContext);
                    mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext, serviceName == null ? null : ComponentName.unflattenFromString(serviceName));
                }
                log("startRecord mSpeechRecognizer 2 = " + mSpeechRecognizer);
                // The listener is attached on every start, before startListening, so events from
                // this session reach this object's RecognitionListener methods.
                mSpeechRecognizer.setRecognitionListener(VoiceRecognizeManager.this);
                mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
                break;
            /**
             * Baidu ASR Client SDK
             */
            case Define.SpeechEngine.BAIDU_SPEECH_RECOGNIZE:
                // Created again here because stopRecognition and release set the manager to null;
                // each new manager gets its own RecogEventAdapter.
                if (mEventManager == null) {
                    mEventManager = EventManagerFactory.create(mContext, "asr");
                    mEventManager.registerListener(new RecogEventAdapter(this));
                }
                // params becomes the JSON for asr.start, params2 the JSON for the grammar load;
                // the two are serialised separately.
                Map<String, Object> params = new HashMap();
                Map<String, Object> params2 = new HashMap();
                /**
                 * 设置多个音效
                 */
                if (mIsVoiceOpenOrCloseBeepSound) {
                    params.put("sound_start", R.raw.bdspeech_recognition_start);
                    params.put("sound_end", R.raw.bdspeech_speech_end);
                    params.put("sound_success", R.raw.bdspeech_recognition_success);
                    params.put("sound_error", R.raw.bdspeech_recognition_error);
                    params.put("sound_cancel", R.raw.bdspeech_recognition_cancel);
                }
                params.put("infile", "");
                //识别时的采样率
                params.put("sample", 16000);

                // cmn-Hans-HK is sent as yue-Hant-HK; every other code is passed on unchanged,
                // e.g. cmn-Hans-CN.
                if (mCurrentLangCode.equals("cmn-Hans-HK")) {
                    // 设置语言模型
                    params.put("language", YUEYU);
                } else {
                    // 设置语言模型
                    params.put("language", mCurrentLangCode);
                }

                //语义处理开关
                params.put("nlu", "");
                params.put("vad", "input");

                String json = new JSONObject(params).toString();

                /**
                 *  Load the offline grammar assets:///test.bsg together with the slot data.
                 */
                params2.put("decoder", 2);//loadGramar
                // A grammar file from the app's assets, loaded together with the slot data from
                // fetchSlotDataParam.
                params2.put("grammar", "assets:///test.bsg");

                params2.remove("pid");
                Map<String, Object> sdata = fetchSlotDataParam();
                params2.putAll(sdata);

                String kwsJson = new JSONObject(params2).toString();
                // The grammar load is sent on every start, ahead of asr.start in the same call, so
                // each Baidu session begins with the grammar request.
                mEventManager.send("asr.kws.load", kwsJson, null, 0, 0);

                /**
                 * Start recognition with the above setting
                 */
                mEventManager.send("asr.start", json, null, 0, 0);
                break;
        }

        // Each start turns continuous mode back on and clears the alive mark, so the watchdog
        // below judges only this session.
        synchronized (mIsListening) {
            mContinuousSpeech = true;
            mIsListening = true;
            mIsRecogServiceAlive = false;
        }

        // The watchdog is armed only when setHandler has supplied a handler; removing it first
        // keeps at most one copy pending.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRestartWhenDiedRunnable);
            mHandler.postDelayed(mRestartWhenDiedRunnable, 7500);
        }

    }

    /**
     * Returns a one-key map whose slot-data value is a JSONObject holding two fixed string arrays,
     * name and appname; if building the JSON throws, the map comes back empty and the grammar load
     * is sent without slot data.
     */
    public Map<String, Object> fetchSlotDataParam() {
        Map<String, Object> map = new HashMap<>();
        try {
            JSONObject data = new JSONObject();
            JSONArray name = new JSONArray()
                    .put("张三")
                    .put("李四")
                    .put("王五");
            JSONArray appname = new JSONArray()
                    .put("微信")
                    .put("百度地图")
                    .put("短信")
                    .put("计算器");


            data.put("name", name)
                    .put("appname", appname);
            map.put("slot-data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Moves the music stream by one volume step with no UI flag, up or down; calls change the
     * level one step at a time, so raise and lower calls must be paired to return to the same
     * level.
     */
    public void adjustGoogleBeepSound(boolean unmute) {
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, unmute ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
    }

    /**
     * Tears down both engines whichever is selected: the platform recognizer is stopped,
     * cancelled, destroyed and dropped, and the Baidu manager is sent asr.cancel and dropped. It
     * changes no flags and calls no listener method; onError, onAsrFinishError and forceStopRecord
     * handle those.
     */
    public void stopRecognition() {
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.stopListening();
            mSpeechRecognizer.cancel();
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
            mSpeechRecognizerIntent = null;
        }

        //Baidu ASR
        if (mEventManager != null) {
            mEventManager.send("asr.cancel", "{}", null, 0, 0);
            if(mIsOfflineEngineLoaded) {
                mEventManager.send("asr.kws.unload", null, null, 0, 0);
                mIsOfflineEngineLoaded = false;
            }
            mEventManager.unregisterListener(mEventListener);
            mEventManager = null;
        }

    }

    /**
     * Stop requested by the user. A live session is cancelled when no speech has begun and stopped
     * when it has. In every case continuous mode is turned off and the listener gets
     * onEndOfSpeech. mHandler is used without a check, so setHandler must come first.
     */
    public void stopRecord() {
        log("stopRecord");
        mHandler.removeCallbacks(mRestartWhenDiedRunnable);
        synchronized (mIsListening) {
            if (mIsListening) {
                mIsStopRecord = true;
                switch (mWhichSpeechRecognizeEngine) {
                    case Define.SpeechEngine.GOOGLE_SPEECH_RECOGNIZE:
                        if (mSpeechRecognizer != null) {
                            if (!mIsBeginSpeech) {
                                mSpeechRecognizer.cancel();
                            } else {
                                mSpeechRecognizer.stopListening();
                            }
                        }
                        break;
                    case Define.SpeechEngine.BAIDU_SPEECH_RECOGNIZE:
                        // asr.cancel drops the Baidu session while asr.stop ends capture; the
                        // choice follows mIsBeginSpeech, the same as on the Google path.
                        if (!mIsBeginSpeech) {
                            if (mEventManager != null) {
                                mEventManager.send("asr.cancel", "{}", null, 0, 0);
                            }
                        } else {
                            mEventManager.send("asr.stop", "{}", null, 0, 0);
                        }
                        break;

                }
            }
            // Cleared even when nothing was listening, so a platform result that arrives
            // afterwards is dropped by the gate in onResults.
            mIsListening = false;
            mSpeechRecognizerIntent = null;
            mContinuousSpeech = false;
        }

        if (mVoiceRecognizeListener != null) {
            mVoiceRecognizeListener.onEndOfSpeech();
        }
    }

    /**
     * Ends audio capture on the selected engine only; flags, the watchdog and continuous mode are
     * untouched, so a result that still arrives can start the next session.
     */
    public void stopListening() {
        switch (mWhichSpeechRecognizeEngine) {
            case Define.SpeechEngine.GOOGLE_SPEECH_RECOGNIZE:
                if (mSpeechRecognizer != null) {
                    mSpeechRecognizer.stopListening();
                }
                break;
            case Define.SpeechEngine.BAIDU_SPEECH_RECOGNIZE:
                if (mEventManager != null) {
                    mEventManager.send("asr.stop", "{}", null, 0, 0);
                }
                break;

        }
    }

    /**
     * Hard stop: removes the watchdog, destroys both engines, notifies the listener, then clears
     * the flags so no restart follows. The error paths call it when a restart is not allowed, and
     * the delayed result step calls it when continuous mode is off.
     */
    public void forceStopRecord() {
        log("forceStopRecord");
        mHandler.removeCallbacks(mRestartWhenDiedRunnable);
        stopRecognition();

        if (mVoiceRecognizeListener != null) {
            mVoiceRecognizeListener.onEndOfSpeech();
        }
        synchronized (mIsListening) {
            mIsListening = false;
            mSpeechRecognizerIntent = null;
            mContinuousSpeech = false;
        }
    }

    /**
     * Ends any live session, destroys the platform recognizer, empties the cached language lists
     * and drops the singleton. The Baidu manager is shut down here only when the Baidu engine is
     * selected.
     */
    public void release() {
        synchronized (mIsListening) {
            if (mIsListening) {
                forceStopRecord();
            }
        }
        // After forceStopRecord the recognizer is already null, so this block acts only when
        // nothing was listening.
        if ((mWhichSpeechRecognizeEngine == Define.SpeechEngine.GOOGLE_SPEECH_RECOGNIZE) && (mSpeechRecognizer != null)) {
            mSpeechRecognizer.stopListening();
            mSpeechRecognizer.cancel();
            mSpeechRecognizer.destroy();
        }
        if (mSupportedCountryCode != null) {
            mSupportedCountryCode.clear();
        }
        if (mSupportedLanguages != null) {
            mSupportedLanguages.clear();
        }
        mSpeechRecognizer = null;
        mSpeechRecognizerIntent = null;
        // With the static reference gone, the next getInstance builds a new manager, which queries
        // the languages again unless a saved list was restored.
        mInstance = null;

        if(mWhichSpeechRecognizeEngine == Define.SpeechEngine.BAIDU_SPEECH_RECOGNIZE) {
            if (mEventManager != null) {
                mEventManager.send("asr.cancel", "{}", null, 0, 0);
                if(mIsOfflineEngineLoaded) {
                    mEventManager.send("asr.kws.unload", null, null, 0, 0);
                    mIsOfflineEngineLoaded = false;
                }
                mEventManager.unregisterListener(mEventListener);
                mEventManager = null;
            }
        }
    }

    /**
     * Handler for the watchdog; startRecord skips the watchdog while this is null.
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Takes a display name as the user sees it, maps it back to a code through getLanguageCode,
     * and stores the code both for the next startRecord and in preferences.
     */
    public void setLang(String lang) {
        log("lang = " + lang);
        mCurrentLangCode = getLanguageCode(lang);
        log("mCurrentLangCode = " + mCurrentLangCode);

        PreferenceInfoManager.getInstance(mContext).setVoiceLangCode(mCurrentLangCode);
    }

    /**
     * Use for MainActivity to get the default language code and convert to the above language format.
     */
    public String convertLocaleToVoiceLang(String lang) {
        // Turns a locale string into a display name. Underscores become hyphens, then the engine's
        // special cases apply. If convertCodeToLang finds no name, the first matching substring in
        // the fallback chain picks a code: with Google "fr_CA" gives fr-CA, which has no name, so
        // the "fr" test yields fr-FR. Null is returned when the fallback also has no name.
        log("convertLocateToVoiceLang");
        String langCode = lang.replace("_", "-");
        switch (mWhichSpeechRecognizeEngine) {
            case Define.SpeechEngine.GOOGLE_SPEECH_RECOGNIZE:
                // These special cases compare the original string, so they match only input
                // written with hyphens, e.g. "zh-TW" but not "zh_TW".
                if (lang.equals("zh-CN")) {
                    langCode = PUDONGHUA;
                } else if (lang.equals("zh-TW")) {
                    langCode = GUOYU;
                } else if (lang.equals("en-GB")) {
                    langCode = ENGLISH;
                }
                break;
            // With the Baidu engine a name comes back only for cmn-Hans-CN; no fallback code
            // equals it, so every other input ends as null.
            case Define.SpeechEngine.BAIDU_SPEECH_RECOGNIZE:
                if (lang.equals("zh-CN") ||
                        lang.equals("zh-TW")) {
                    langCode = PUDONGHUA;
                }
                break;
        }
        log("langCode = " + langCode);
        String result = convertCodeToLang(langCode);
        log("result = " + result);

        if (result == null) {
            // The tests run on the whole lower-cased string in this order and can hit the region
            // part: "en_DE" has no name, so the "de" test picks de-DE.
            if (lang.toLowerCase().contains("fr")) {
                langCode = "fr-FR";
            } else if (lang.toLowerCase().contains("it")) {
                langCode = "it-IT";
            } else if (lang.toLowerCase().contains("de")) {
                langCode = "de-DE";
            } else if (lang.toLowerCase().contains("ja")) {
                langCode = "ja-JP";
            } else if (lang.toLowerCase().contains("ko")) {
                langCode = "ko-KR";
            } else if (lang.toLowerCase().contains("es")) {
                langCode = "es-ES";
            } else if (lang.toLowerCase().contains("is")) {
                langCode = "is-IS";
            } else if (lang.toLowerCase().contains("ru")) {
                langCode = "ru-RU";
            } else if (lang.toLowerCase().contains("id")) {
                langCode = "id-ID";
            } else if (lang.toLowerCase().contains("nl")) {
                langCode = "nl-NL";
            } else if (lang.toLowerCase().contains("pt")) {
                langCode = "pt-PT";
            } else if (lang.toLowerCase().contains("no")) {
                langCode = "nb-NO";
            } else if (lang.toLowerCase().contains("af")) {
                langCode = "af-ZA";
            } else if (lang.toLowerCase().contains("ro")) {
                langCode = "ro-RO";
            } else if (lang.toLowerCase().contains("ar")) {
                langCode = "ar-IL";
            } else if (lang.toLowerCase().contains("zh")) {
                langCode = "cmn-Hant-TW";
            }

            result = convertCodeToLang(langCode);
        }
        return result;
    }

    /**
     * For SettingsActivity to choose the language that you want to use get from SharePreference
     */
    public String getLangFromSharePreference() {
        // Display name of the stored code under the current engine; null when the stored value is
        // null or the engine has no name for it.
        return convertCodeToLang(PreferenceInfoManager.getInstance(mContext).getVoiceLangCode());
    }

    /**
     * For SettingsActivity to choose the language code that you want to use get from SharePreference.
     */
    public String getLangCodeFromSharePreference() {
        return PreferenceInfoManager.getInstance(mContext).getVoiceLangCode();
    }

    /**
     * For SettingsActivity to set the language that you want to use save to SharePreference
     */
    public void setLangCodeToSharePreference(String langCode) {
        PreferenceInfoManager.getInstance(mContext).setVoiceLangCode(langCode);
    }

    /**
     * Copies the shared phone list into mSupportedCountryCode and converts the copy to names,
     * pruning codes without a name so positions match. Returns null while the shared list is
     * missing or empty. For example, with Google and [en-US, xx-YY, ja-JP], the copy becomes
     * [en-US, ja-JP] with two names in the same order.
     */
    public List<String> getSupportedLanguages() {
        synchronized (mPhoneSupportedCountryCodeSync) {
            if (mPhoneSupportedCountryCode == null || mPhoneSupportedCountryCode.size() == 0) {
                return null;
            } else {
                if (mSupportedCountryCode != null) {
                    mSupportedCountryCode.clear();
                } else {
                    mSupportedCountryCode = new ArrayList<String>();
                }

                for (int i = 0; i < mPhoneSupportedCountryCode.size(); i++) {
                    mSupportedCountryCode.add(mPhoneSupportedCountryCode.get(i));
                }

                mSupportedLanguages = convertCodeToLang(mSupportedCountryCode);
                return mSupportedLanguages;
            }
        }
    }

    /**
     * Clears the cached supported language data set
     * so the supported languages can be reselected.
     */
    public void clearSupportLanguage() {
        // Clears both name lists in place; neither is checked for null, so getSupportedLanguages
        // and getSupportedBaiduLanguages must each have built its list first.
        mSupportedBaiduLanguages.clear();
        mSupportedLanguages.clear();
    }

    /**
     * Baidu version
     * @return
     */
    public List<String> getSupportedBaiduLanguages() {
        // Same copy and prune as getSupportedLanguages but without the shared lock, storing names
        // in mSupportedBaiduLanguages. Under the Baidu engine only cmn-Hans-CN survives; under the
        // Google engine the result matches the Google list.
        if (mPhoneSupportedCountryCode == null || mPhoneSupportedCountryCode.size() == 0) {
            return null;
        } else {
            if (mSupportedCountryCode != null && !mSupportedCountryCode.isEmpty()) {
                mSupportedCountryCode.clear();
            } else {
                mSupportedCountryCode = new ArrayList<String>();
            }

            for (int i = 0; i < mPhoneSupportedCountryCode.size(); i++) {
                mSupportedCountryCode.add(mPhoneSupportedCountryCode.get(i));
            }

            mSupportedBaiduLanguages = convertCodeToLang(mSupportedCountryCode);
            return mSupportedBaiduLanguages;
        }
    }

    /**
     * Maps each code to a name and then removes the unnamed codes from the given list itself.
     * Removal runs in a second loop, because removing during the for-each would throw
     * ConcurrentModificationException.
     */
    private List<String> convertCodeToLang(List<String> codes) {
        List<String> langs = new ArrayList<String>();
        List<String> codesRemoved = new ArrayList<String>();
        List<String> langsRemoved = new ArrayList<String>();
        String result = null;

        synchronized (codes) {
            for (String code : codes) {
                if ((result = convertCodeToLang(code)) != null) {
                    langs.add(result);
                } else {
                    codesRemoved.add(code);
                }
            }

            for (String code : codesRemoved) {
                codes.remove(code);
            }
        }
        return langs;
    }

    /**
     * Maps a code to a localized display name for the current engine, or null for an unknown or
     * null code. Most tests are exact; the Chinese groups at the end ignore case and accept
     * aliases, e.g. "zh-hk" gives the yue-Hant-HK name. An exact cmn-Hans-HK matches its own name
     * first, so only other casings of it reach the Cantonese group.
     */
    public String convertCodeToLang(String code) {
        String result = null;

        if (code == null) {
            return null;
        }

        switch (mWhichSpeechRecognizeEngine) {
            case Define.SpeechEngine.GOOGLE_SPEECH_RECOGNIZE:
                if (code.equals(GUOYU)) {
                    result = mContext.getString(R.string.voice_recognize_cmn_hans_tw);
                } else if (code.equals(ENGLISH)) {
                    result = mContext.getString(R.string.voice_recognize_en_gb);
                } else if (code.equals(PUDONGHUA)) {
                    result = mContext.getString(R.string.voice_recognize_cmn_hans_cn);
                } else if (code.equals(AMERICAN_ENGLISH)) {
                    result = mContext.getString(R.string.voice_recognize_en_us);
                } else if (code.equals(JAPANESE)) {
                    result = mContext.getString(R.string.voice_recognize_ja_jp);
                } else if (code.equals(KOREAN)) {
                    result = mContext.getString(R.string.voice_recognize_ko_kr);
                } else if (code.equals("af-ZA")) {
                    result = mContext.getString(R.string.voice_recognize_af_za);
                } else if (code.equals("id-ID")) {
                    result = mContext.getString(R.string.voice_recognize_id_id);
                } else if (code.equals("ms-MY")) {
                    result = mContext.getString(R.string.voice_recognize_ms_my);
                } else if (code.equals("ca-ES")) {
                    result = mContext.getString(R.string.voice_recognize_ca_es);
                } else if (code.equals("cs-CZ")) {
                    result = mContext.getString(R.string.voice_recognize_cs_cz);
                } else if (code.equals("de-DE")) {
                    result = mContext.getString(R.string.voice_recognize_de_de);
                } else if (code.equals("en-AU")) {
                    result = mContext.getString(R.string.voice_recognize_en_au);
                } else if (code.equals("en-CA")) {
                    result = mContext.getString(R.string.voice_recognize_en_ca);
                } else if (code.equals("en-IN")) {
                    result = mContext.getString(R.string.voice_recognize_en_in);
                } else if (code.equals("en-NZ")) {
                    result = mContext.getString(R.string.voice_recognize_en_nz);
                } else if (code.equals("en-ZA")) {
                    result = mContext.getString(R.string.voice_recognize_en_za);
                } else if (code.equals("es-AR")) {
                    result = mContext.getString(R.string.voice_recognize_es_ar);
                } else if (code.equals("es-BO")) {
                    result = mContext.getString(R.string.voice_recognize_es_bo);
                } else if (code.equals("es-CL")) {
                    result = mContext.getString(R.string.voice_recognize_es_cl);
                } else if (code.equals("es-CO")) {
                    result = mContext.getString(R.string.voice_recognize_es_co);
                } else if (code.equals("es-CR")) {
                    result = mContext.getString(R.string.voice_recognize_es_cr);
                } else if (code.equals("es-EC")) {
                    result = mContext.getString(R.string.voice_recognize_es_ec);
                } else if (code.equals("es-US")) {
                    result = mContext.getString(R.string.voice_recognize_es_us);
                } else if (code.equals("es-SV")) {
                    result = mContext.getString(R.string.voice_recognize_es_sv);
                } else if (code.equals("es-ES")) {
                    result = mContext.getString(R.string.voice_recognize_es_es);
                } else if (code.equals("es-GT")) {
                    result = mContext.getString(R.string.voice_recognize_es_gt);
                } else if (code.equals("es-HN")) {
                    result = mContext.getString(R.string.voice_recognize_es_hn);
                } else if (code.equals("es-MX")) {
                    result = mContext.getString(R.string.voice_recognize_es_mx);
                } else if (code.equals("es-NI")) {
                    result = mContext.getString(R.string.voice_recognize_es_ni);
                } else if (code.equals("es-PA")) {
                    result = mContext.getString(R.string.voice_recognize_es_pa);
                } else if (code.equals("es-PY")) {
                    result = mContext.getString(R.string.voice_recognize_es_py);
                } else if (code.equals("es-PE")) {
                    result = mContext.getString(R.string.voice_recognize_es_pe);
                } else if (code.equals("es-PR")) {
                    result = mContext.getString(R.string.voice_recognize_es_pr);
                } else if (code.equals("es-DO")) {
                    result = mContext.getString(R.string.voice_recognize_es_do);
                } else if (code.equals("es-UY")) {
                    result = mContext.getString(R.string.voice_recognize_es_uy);
                } else if (code.equals("es-VE")) {
                    result = mContext.getString(R.string.voice_recognize_es_ve);
                } else if (code.equals("eu-ES")) {
                    result = mContext.getString(R.string.voice_recognize_eu_es);
                } else if (code.equals("fil-PH")) {
                    result = mContext.getString(R.string.voice_recognize_fil_ph);
                } else if (code.equals("fr-FR")) {
                    result = mContext.getString(R.string.voice_recognize_fr_fr);
                } else if (code.equals("gl-ES")) {
                    result = mContext.getString(R.string.voice_recognize_gl_es);
                } else if (code.equals("hr-HR")) {
                    result = mContext.getString(R.string.voice_recognize_hr_hr);
                } else if (code.equals("zu-ZA")) {
                    result = mContext.getString(R.string.voice_recognize_zu_za);
                } else if (code.equals("is-IS")) {
                    result = mContext.getString(R.string.voice_recognize_is_is);
                } else if (code.equals("it-IT")) {
                    result = mContext.getString(R.string.voice_recognize_it_it);
                } else if (code.equals("hu-HU")) {
                    result = mContext.getString(R.string.voice_recognize_hu_hu);
                } else if (code.equals("nl-NL")) {
                    result = mContext.getString(R.string.voice_recognize_nl_nl);
                } else if (code.equals("nb-NO")) {
                    result = mContext.getString(R.string.voice_recognize_nb_no);
                } else if (code.equals("pl-PL")) {
                    result = mContext.getString(R.string.voice_recognize_pl_pl);
                } else if (code.equals("pt-BR")) {
                    result = mContext.getString(R.string.voice_recognize_pt_br);
                } else if (code.equals("pt-PT")) {
                    result = mContext.getString(R.string.voice_recognize_pt_pt);
                } else if (code.equals("ro-RO")) {
                    result = mContext.getString(R.string.voice_recognize_ro_ro);
                } else if (code.equals("sk-SK")) {
                    result = mContext.getString(R.string.voice_recognize_sk_sk);
                } else if (code.equals("fi-FI")) {
                    result = mContext.getString(R.string.voice_recognize_fi_fi);
                } else if (code.equals("sv-SE")) {
                    result = mContext.getString(R.string.voice_recognize_sv_se);
                } else if (code.equals("vi-VN")) {
                    result = mContext.getString(R.string.voice_recognize_vi_vn);
                } else if (code.equals("tr-TR")) {
                    result = mContext.getString(R.string.voice_recognize_tr_tr);
                } else if (code.equals("la")) {
                    result = mContext.getString(R.string.voice_recognize_la);
                } else if (code.equals("bg-BG")) {
                    result = mContext.getString(R.string.voice_recognize_bg_bg);
                } else if (code.equals("ru-RU")) {
                    result = mContext.getString(R.string.voice_recognize_ru_ru);
                } else if (code.equals("sr-RS")) {
                    result = mContext.getString(R.string.voice_recognize_sr_rs);
                } else if (code.equals("uk-UA")) {
                    result = mContext.getString(R.string.voice_recognize_uk_ua);
                } else if (code.equals("he-IL")) {
                    result = mContext.getString(R.string.voice_recognize_he_il);
                } else if (code.equals("ar-IL")) {
                    result = mContext.getString(R.string.voice_recognize_ar_il);
                } else if (code.equals("ar-JO")) {
                    result = mContext.getString(R.string.voice_recognize_ar_jo);
                } else if (code.equals("ar-AE")) {
                    result = mContext.getString(R.string.voice_recognize_ar_ae);
                } else if (code.equals("ar-BH")) {
                    result = mContext.getString(R.string.voice_recognize_ar_bh);
                } else if (code.equals("ar-SA")) {
                    result = mContext.getString(R.string.voice_recognize_ar_sa);
                } else if (code.equals("ar-KW")) {
                    result = mContext.getString(R.string.voice_recognize_ar_kw);
                } else if (code.equals("ar-OM")) {
                    result = mContext.getString(R.string.voice_recognize_ar_om);
                } else if (code.equals("ar-PS")) {
                    result = mContext.getString(R.string.voice_recognize_ar_ps);
                } else if (code.equals("ar-QA")) {
                    result = mContext.getString(R.string.voice_recognize_ar_qa);
                } else if (code.equals("ar-LB")) {
                    result = mContext.getString(R.string.voice_recognize_ar_lb);
                } else if (code.equals("ar-EG")) {
                    result = mContext.getString(R.string.voice_recognize_ar_eg);
                } else if (code.equals("cmn-Hans-HK")) {
                    result = mContext.getString(R.string.voice_recognize_cmn_hans_hk);
                } else if (code.equalsIgnoreCase("cmn-Hant-TW")
                        || code.equalsIgnoreCase("zh-TW")
                        || code.equalsIgnoreCase("zh-Hant-TW")) {
                    result = mContext.getString(R.string.voice_recognize_cmn_hans_tw);
                } else if (code.equalsIgnoreCase("yue-Hant-HK")
                        || code.equalsIgnoreCase("zh-HK")
                        || code.equalsIgnoreCase("yue-Hans-HK")
                        || code.equalsIgnoreCase("zh-Hant-HK")
                        || code.equalsIgnoreCase("zh-Hans-HK")
                        || code.equalsIgnoreCase("cmn-Hant-HK")
                        || code.equalsIgnoreCase("cmn-Hans-HK")) {
                    result = mContext.getString(R.string.voice_recognize_yue_hant_hk);
                }
                break;

            case Define.SpeechEngine.BAIDU_SPEECH_RECOGNIZE:
                // The Baidu engine has a name for this single code only.
                if (code.equals(PUDONGHUA)) {
                    result = mContext.getString(R.string.voice_recognize_cmn_hans_cn);
                }
                break;
        }
        return result;
    }

    /**
     * Finds the code for a display name by position. Google uses the last index in
     * mSupportedLanguages whose name equals lang, defaulting to 0, so an unknown name picks the
     * first code. The code is then read from mSupportedCountryCode, which must be non-null and
     * pruned together with the name list used.
     */
    private String getLanguageCode(String lang) {
        String code = AMERICAN_ENGLISH;

        int index = 0;
        switch (mWhichSpeechRecognizeEngine) {
            case Define.SpeechEngine.GOOGLE_SPEECH_RECOGNIZE:
                if (mSupportedLanguages != null) {
                    for (int i = 0; i < mSupportedLanguages.size(); i++) {
                        if (mSupportedLanguages.get(i).equals(lang)) {
                            index = i;
                        }
                    }
                }
                break;
            case Define.SpeechEngine.BAIDU_SPEECH_RECOGNIZE:
                if (mSupportedBaiduLanguages != null) {
                    index = mSupportedBaiduLanguages.indexOf(lang);
                }
                break;
        }

        if (mWhichSpeechRecognizeEngine == Define.SpeechEngine.BAIDU_SPEECH_RECOGNIZE) {
            int baiduIndex = 0;
            // For Baidu the position comes from the codes themselves: with codes [cmn-Hans-CN] and
            // the mainland name, index 0 gives cmn-Hans-CN; any other name also falls back to
            // index 0.
            for (int i = 0; i < mSupportedCountryCode.size(); i++) {
                if (lang.equals(mContext.getString(R.string.voice_recognize_cmn_hans_hk))) {
                    if (mSupportedCountryCode.get(i).equals("cmn-Hans-HK")) {
                        baiduIndex = i;
                    }
                } else if (lang.equals(mContext.getString(R.string.voice_recognize_cmn_hans_cn))) {
                    if (mSupportedCountryCode.get(i).equals("cmn-Hans-CN")) {
                        baiduIndex = i;
                    }
                }
            }
            code = mSupportedCountryCode.get(baiduIndex);
        } else {
            code = mSupportedCountryCode.get(index);
        }

        return code;
    }

    public String getCurrentLanguageCode() {
        return mCurrentLangCode;
    }

    public String getDefaultLanguageCode() {
        return mDefaultLangOnSetting;
    }

    /**
     * For Caller (Such as MainActivity) to determine if the process is running, can not trigger a new while isListening() return true.
     *
     * @return true if the process is running
     */
    public boolean isListening() {
        // True from startRecord until a result, error, stop or watchdog run sets it false.
        synchronized (mIsListening) {
            return mIsListening;
        }
    }

    private void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * Final receiver of the ordered language-details broadcast. It writes the manager's static
     * code list and default language, then sends CALLER_ID to the caller's handler. Answers with a
     * result code other than RESULT_OK are ignored and no message is sent.
     */
    public class LanguageDetailsChecker extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle results = getResultExtras(false);
            int resultcode = getResultCode();
            if (resultcode == Activity.RESULT_OK) {
                if (results != null) {
                    results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                    results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
                }

                // With true, getResultExtras creates an empty bundle when there is none, so extra
                // is never null below.
                Bundle extra = getResultExtras(true);
                // A list under the DETAILS_META_DATA key is taken first; the standard
                // EXTRA_SUPPORTED_LANGUAGES list replaces it when both are present. When neither
                // key is present, the previous shared list is kept.
                if (extra.containsKey("DETAILS_META_DATA")) {
                    mPhoneSupportedCountryCode = extra.getStringArrayList("DETAILS_META_DATA");
                }

                if (extra.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                    mPhoneSupportedCountryCode = extra.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                }

                if ((mPhoneSupportedCountryCode == null)) {
                    Log.d("20180328joshLog", "LanguageDetailsChecker mPhoneSupportedCountryCode==null");
                }

                if ((mPhoneSupportedCountryCode != null && mPhoneSupportedCountryCode.size() == 0)) {
                    Log.d("20180328joshLog", "LanguageDetailsChecker mPhoneSupportedCountryCode size() == 0");
                }

                // When no usable list exists, one is built locally: Baidu gets cmn-Hans-CN alone;
                // Google gets an entry from the device locale plus six fixed codes.
                if (mPhoneSupportedCountryCode != null && !mPhoneSupportedCountryCode.isEmpty()) {
                    //已確保不能為null和size()為0
                } else {
                    mPhoneSupportedCountryCode = new ArrayList<>();

                    if (mWhichSpeechRecognizeEngine == Define.SpeechEngine.BAIDU_SPEECH_RECOGNIZE) {
                        mPhoneSupportedCountryCode.add("cmn-Hans-CN");
                    } else {
                        
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//在新版Androd系統下獲取所有系統支援的語言區域,格式型態如:中文HK為zh_Hans_HK
                            String val2 = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getScript() + "_" + Locale.getDefault().getCountry();
                            val2 = val2.toLowerCase();

                            // The lower-cased language tag picks the first entry: zh-Hant-HK
                            // contains hk and gives yue-Hant-HK, zh-Hant-TW gives cmn-Hant-TW, and
                            // fr-FR reaches the last branch and is added as fr-fr.
                            String val = Locale.getDefault().toLanguageTag();
                            val = val.toLowerCase();

                            Log.d("BorisDebug20221216", "系統語系: " + val + ", val2 = " + val2);

                            if (val.contains("yue") || val.contains("hk")) {//香港地區
                                if (!mPhoneSupportedCountryCode.contains("yue-Hant-HK"))
                                    mPhoneSupportedCountryCode.add("yue-Hant-HK");
                            } else if (val.contains("hant") || val.contains("zh-tw")) {//台灣地區
                                mPhoneSupportedCountryCode.add("cmn-Hant-TW");
                            } else if (val.contains("hans") || val.contains("zh-cn")) {//中國地區
                                mPhoneSupportedCountryCode.add("cmn-Hans-CN");
                            } else if (val.contains("en")) {//英文
                                // en-US is added in its usual casing; other English tags are added
                                // lower-cased, e.g. en-gb.
                                if (val.equalsIgnoreCase("en-us")) {
                                    mPhoneSupportedCountryCode.add("en-US");
                                } else {
                                    mPhoneSupportedCountryCode.add(val);
                                }
                            } else if (val.contains("ja")) {
                                mPhoneSupportedCountryCode.add("ja-JP");
                            } else if (val.contains("ko")) {
                                mPhoneSupportedCountryCode.add("ko-KR");
                            } else {//其他地區加入
                                mPhoneSupportedCountryCode.add(val);
                            }
                        } else {//舊型Androd系統下獲取所有系統支援的語言区域,格式型態如:zh-HK,en-US
                            // On older systems the entry is language-country, e.g. zh-HK.
                            mPhoneSupportedCountryCode.add(Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
                        }

                        //如果找不到在添加中,繁體簡體英文
                        if (!mPhoneSupportedCountryCode.contains("cmn-Hant-TW")) {
                            mPhoneSupportedCountryCode.add("cmn-Hant-TW");
                        }

                        if (!mPhoneSupportedCountryCode.contains("cmn-Hans-CN")) {
                            mPhoneSupportedCountryCode.add("cmn-Hans-CN");
                        }

                        if (!mPhoneSupportedCountryCode.contains("yue-Hant-HK")) {
                            mPhoneSupportedCountryCode.add("yue-Hant-HK");
                        }

                        if (!mPhoneSupportedCountryCode.contains("en-US")) {
                            mPhoneSupportedCountryCode.add("en-US");
                        }

                        if (!mPhoneSupportedCountryCode.contains("ja-JP")) {
                            mPhoneSupportedCountryCode.add("ja-JP");
                        }

                        if (!mPhoneSupportedCountryCode.contains("ko-KR")) {
                            mPhoneSupportedCountryCode.add("ko-KR");
                        }
                    }
                }

                // Read from the final extras whatever the list source was; null when the
                // recognizer sent no preference.
                mDefaultLangOnSetting = extra.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);

                Log.d(TAG, "VoiceRecognizeManager EXTRA_LANGUAGE_PREFERENCE: " + mDefaultLangOnSetting);

                mIsOnReceiveDone = true;
                Log.d("20171005joshLoga", "LanguageDetailsChecker BroadcastReceiver");
                // Sent only on RESULT_OK; the caller then reads the list, for example through
                // getSupportedLanguages.
                mCallerHandler.sendEmptyMessage(CALLER_ID);
                log("EXTRA_LANGUAGE_PREFERENCE = " + mDefaultLangOnSetting);
            }
        }
    }

    /**
     * Check internet connection available
     *
     * @param context
     * @return
     */
    public boolean checkInternetConnection(Context context) {
        // True only when there is an active network that reports itself both available and
        // connected; no active network gives false.
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conManager.getActiveNetworkInfo() != null && conManager.getActiveNetworkInfo().isAvailable() && conManager.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds the "package/class" name of a usable speech recognition service
     */
    public String getGoogleRecognitionServiceName(Context ctx) {
        // Returns a package/class name for createSpeechRecognizer. Below API 33 it takes the first
        // recognition service whose class name contains com.google.android. From API 33 it
        // test-binds each recognition service in query order and returns the first that binds,
        // after unbinding it; null means none could be bound.
        String theName= null;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // get service name from Google only.
            PackageManager pm = ctx.getPackageManager();
            List<ResolveInfo> list = pm.queryIntentServices(new Intent(RecognitionService.SERVICE_INTERFACE), 0);
            for (ResolveInfo info : list) {
                Log.d(TAG, "info.serviceInfo.packageName: " + info.serviceInfo.packageName + " info.serviceInfo.name: " + info.serviceInfo.name);

                if (info.serviceInfo.name.contains("com.google.android")) {
                    return info.serviceInfo.packageName + "/" + info.serviceInfo.name;
                }
            }
            // Fixed fallback when no matching service was found, so below API 33 a name is
            // returned even when the query is empty.
            theName = "com.google.android.googlequicksearchbox/com.google.android.voicesearch.serviceapi.GoogleRecognitionService";
        } else {// SDK 33: return the first service that can be bound
            PackageManager pm = ctx.getPackageManager();
            List<ResolveInfo> list = pm.queryIntentServices(new Intent(RecognitionService.SERVICE_INTERFACE), 0);
            for (ResolveInfo info : list) {
                String packageName = info.serviceInfo.packageName;
                String serviceName = info.serviceInfo.name;
                Log.d(TAG, "SDK 33, packageName = " + packageName + ", serviceName: " + serviceName);
                theName = packageName + "/" + serviceName;
                ComponentName selectedRecognizer = null;

                // An empty connection, used only to learn whether bindService succeeds; a
                // successful bind is undone at once.
                ServiceConnection connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName arg0, IBinder arg1) {
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName arg0) {
                    }
                };
                Intent speechIntent = new Intent(RecognitionService.SERVICE_INTERFACE);
                // unflattenFromString splits the name at '/'; a null result skips this entry.
                selectedRecognizer = ComponentName.unflattenFromString(theName);
                if (selectedRecognizer == null)
                    continue;
                speechIntent.setComponent(selectedRecognizer);
                try {
                    boolean isServiceAvailableToBind = ctx.bindService(speechIntent, connection, Context.BIND_AUTO_CREATE);
                    Log.d(TAG, "SDK 33, isServiceAvailableToBind = " + isServiceAvailableToBind);
                    if (isServiceAvailableToBind) {
                        ctx.unbindService(connection);
                        return theName;
                    } else {
                        continue;
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                    Log.d(TAG, e.getMessage(), e);
                }
            }
            // On API 33+ null is returned when no service can be bound.
            theName = null;
        }
        return theName;
    }

    /**
     * Asks the recognizer again for its supported languages
     */
    public void reFreshSupportedLanguages() {
        // Sends the details request again with EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE set, without
        // the CN check or the web-search meta-data lookup. From API 31 it targets
        // com.google.android.as, on API 26 to 30 the Google search app. LanguageDetailsChecker
        // keeps the previous list when no new one comes back.
        mIsOnReceiveDone = false;

        Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        Intent intent = RecognizerIntent.getVoiceDetailsIntent(mContext);

        if (intent == null) {
            detailsIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    detailsIntent.setPackage("com.google.android.as");
                }else{
                    detailsIntent.setPackage("com.google.android.googlequicksearchbox");
                }
                Log.d("20180329joshLog", "c Build.VERSION.SDK_INT >= 26");
            }

            mContext.sendOrderedBroadcast(detailsIntent, null, new LanguageDetailsChecker(), null,
                    Activity.RESULT_OK, null, null);
        } else {
            intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    intent.setPackage("com.google.android.as");
                }else{
                    intent.setPackage("com.google.android.googlequicksearchbox");

                }
                Log.d("20180329joshLog", "d Build.VERSION.SDK_INT >= 26");
            }
            mContext.sendOrderedBroadcast(intent, null, new LanguageDetailsChecker(), null,
                    Activity.RESULT_OK, null, null);
        }
    }

    /**
     * Derives the user's region code (TW, HK, CN, SG, US) from the default time zone,
     * returning the time zone ID itself when no region matches.
     */
    public String convertIDToCode() {
        // Splits the zone ID at '/': Asia/Taipei gives [Asia, Taipei] and TW, America/New_York
        // gives US. One-part legacy IDs such as PRC or Hongkong match on the first part alone.
        String timezoneID = TimeZone.getDefault().getID();
        String[] result = timezoneID.split("/");

        if (result[0].contains("ROC")) {
            return "TW";
        } else if (result[0].contains("Hongkong")) {
            return "HK";
        } else if (result[0].contains("PRC")) {
            return "CN";
        } else if (result[0].contains("Singapore")) {
            return "SG";
        } else if (result[0].contains("Asia")) {
            if (result[1].contains("Taipei")) {
                return "TW";
            } else if (result[1].contains("Hong_Kong")) {
                return "HK";
            } else if (result[1].contains("Macao")) {
                return "HK";
            } else if (result[1].contains("Macau")) {
                return "HK";
            } else if (result[1].contains("Choibalsan")) {
                return "CN";
            } else if (result[1].contains("Chongqing")) {
                return "CN";
            } else if (result[1].contains("Harbin")) {
                return "CN";
            } else if (result[1].contains("Shanghai")) {
                return "CN";
            } else if (result[1].contains("Singapore")) {
                return "SG";
            } else if (result[1].contains("Kuala_Lumpur")) {
                return "SG";
            }
        } else if (result[0].contains("America") || result[0].contains("US") || result[0].contains("Canada")) {
            return "US";
        }

        // Any ID not matched comes back whole, e.g. Europe/Paris, and so does an Asia zone outside
        // the list, such as Asia/Tokyo.
        return timezoneID;
    }

    /**
     * Maps cmn-Hant-TW and sichuan-Hans-CN to cmn-Hans-CN; any other code gives an empty string.
     */
    public String coverGoogleLangCodeToBaiduLangCode(String googleLangCode) {
        String baiduLangCode = "";

        // Null input returns before any comparison.
        if (googleLangCode == null)
            return baiduLangCode;

        if (googleLangCode.equals("cmn-Hant-TW") ||
                googleLangCode.equals("sichuan-Hans-CN")) {
            baiduLangCode = "cmn-Hans-CN";
        }
        return baiduLangCode;
    }

    /**
     * In a Taiwan time zone, maps cmn-Hans-CN to Google's Traditional Chinese code "cmn-Hant-TW";
     * any other code is returned unchanged.
     */
    public String coverBaiduLangCodeToGoogleLangCode(String baiduLangCode) {
        String googleLangCode = "";
        // convertIDToCode is called on every use, so the result follows the current default time
        // zone; the comparison ignores case, e.g. cmn-hans-cn in Asia/Taipei also gives
        // cmn-Hant-TW.
        if(convertIDToCode().equalsIgnoreCase("TW") && baiduLangCode.equalsIgnoreCase("cmn-Hans-CN")) {
            googleLangCode = "cmn-Hant-TW";
        }
        else {
            googleLangCode = baiduLangCode;
        }
        return googleLangCode;
    }

    /**
     * The ready, begin and end callbacks from the Baidu engine forward to the same listener
     * methods as their platform counterparts.
     */
    @Override
    public void onAsrReady() {
        if (mVoiceRecognizeListener != null) {
            mVoiceRecognizeListener.onReadyForSpeech();
        }
    }

    @Override
    public void onAsrBegin() {
        // Unlike onBeginningOfSpeech, this sets neither mIsRecogServiceAlive nor mIsBeginSpeech,
        // so the watchdog runs its restart 7.5 s after a Baidu start unless a result or error
        // removes it first.
        if (mVoiceRecognizeListener != null) {
            mVoiceRecognizeListener.onBeginningOfSpeech();
        }
    }

    @Override
    public void onAsrEnd() {
        // Only notifies the listener; no stop command is sent to the engine here.
        if (mVoiceRecognizeListener != null) {
            mVoiceRecognizeListener.onRecognize();
        }
    }

    /**
     * Partial Baidu results are dropped; only final results reach the listener.
     */
    @Override
    public void onAsrPartialResult(String[] results, RecogResult recogResult) {

    }

    @Override
    public void onAsrFinalResult(String[] results, RecogResult recogResult) {
        // Same flow as onResults for Baidu results: joins them with ';', cleans them by engine and
        // language, reports one string and schedules the next step after 50 ms. There is no
        // one-shot gate here, so each final result is reported, even one that arrives after
        // stopRecord.
        log("onResults start");
        if (mHandler != null) {
            mHandler.removeCallbacks(mRestartWhenDiedRunnable);
        }

        synchronized (mIsListening) {
            mIsListening = false;
        }
        String concatenateResult = "";

        if (results != null) {
            for (String str : results) {
                concatenateResult += str + ";";
            }
        }


        switch (mWhichSpeechRecognizeEngine) {
            case Define.SpeechEngine.GOOGLE_SPEECH_RECOGNIZE:
                break;
            case Define.SpeechEngine.BAIDU_SPEECH_RECOGNIZE:
                // Same rule as onResults: for en-GB only commas go, e.g. "one, two;" becomes "one
                // two;".
                if (mCurrentLangCode.equals("en-GB")) {
                    concatenateResult = concatenateResult.replace(",", "");
                } else {
                    concatenateResult = concatenateResult.replaceAll("[\\W_]+", "");
                }
                break;
            default:
                concatenateResult = "";
                break;
        }

        if (mVoiceRecognizeListener != null) {
            mVoiceRecognizeListener.onResult(concatenateResult);
        }

        // Posted on the calling thread's Looper; mContinuousSpeech is read when the step runs, not
        // when it is posted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mContinuousSpeech) {
                    startRecord();
                } else {
                    forceStopRecord();
                }
            }
        }, 50);
        Log.d(TAG, "VoiceRecognizeManager onResults() end");
    }

    @Override
    public void onAsrFinish(RecogResult recogResult) {

    }

    @Override
    public void onAsrFinishError(int errorCode, int subErrorCode, String descMessage, String urlPara, RecogResult recogResult) {
        // Engine error codes are checked against the platform SpeechRecognizer constants. A code
        // in that table gets its own text, e.g. 7 (ERROR_NO_MATCH) gives the no-match text; any
        // other code keeps the client text with " : " and the number appended.
        log("onError error code = " + errorCode);
        boolean restartListening = true;

        if (mHandler != null) {
            mHandler.removeCallbacks(mRestartWhenDiedRunnable);
        }

        synchronized (mIsListening) {
            mIsListening = false;
        }

        String errorStringMsg = null;

        errorStringMsg = mContext.getString(R.string.voice_recognize_error_client) + " : " + errorCode;
        switch (errorCode) {
            case SpeechRecognizer.ERROR_AUDIO:
                errorStringMsg = mContext.getString(R.string.voice_recognize_error_audio);
                restartListening = false;
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                errorStringMsg = mContext.getString(R.string.voice_recognize_error_client);
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                errorStringMsg = mContext.getString(R.string.voice_recognize_error_insufficient_permissions);
                restartListening = false;
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                errorStringMsg = mContext.getString(R.string.voice_recognize_error_network);
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                errorStringMsg = mContext.getString(R.string.voice_recognize_error_network_timeout);
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                errorStringMsg = mContext.getString(R.string.voice_recognize_error_no_match);
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                errorStringMsg = mContext.getString(R.string.voice_recognize_error_recognized_busy);
                restartListening = false;
                break;
            case SpeechRecognizer.ERROR_SERVER:
                if (checkInternetConnection(mContext)) {
                    errorStringMsg = mContext.getString(R.string.voice_recognize_error_server_online);
                } else {
                    errorStringMsg = mContext.getString(R.string.voice_recognize_error_server_offline);
                }
                restartListening = false;
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                errorStringMsg = mContext.getString(R.string.voice_recognize_error_speech_timeout);
                break;
        }

        if (mVoiceRecognizeListener != null) {
            mVoiceRecognizeListener.onError(errorCode, errorStringMsg);
        }

        // Restart rules are the same as in onError: audio, permission, busy and server codes stop
        // for good, and the rest restart while continuous mode is on.
        if (restartListening && mContinuousSpeech) {
            stopRecognition();
            startRecord();
        } else {
            forceStopRecord();
        }
    }

    @Override
    public void onAsrOnlineNluResult(String nluResult) {

    }

    @Override
    public void onOfflineLoaded() {

    }

    @Override
    public void onOfflineUnLoaded() {

    }

    @Override
    public void onAsrLongFinish() {

    }

    @Override
    public void onAsrVolume(int volumePercent, int volume) {
        // The percentage, not the raw volume, is passed as the listener's rms value, so listeners
        // get a different scale than the platform's dB values.
        Log.d("20180430joshLog","volumePercent: "+volumePercent+" volume: "+volume);
        if (mVoiceRecognizeListener != null) {
            mVoiceRecognizeListener.onRmsChanged(volumePercent);
        }
    }

    @Override
    public void onAsrAudio(byte[] data, int offset, int length) {

    }

    @Override
    public void onAsrExit() {

    }

    /**
     * Raw audio buffers from the platform recognizer are ignored.
     */
    @Override
    public void onBufferReceived(byte[] buffer) {

    }
}
