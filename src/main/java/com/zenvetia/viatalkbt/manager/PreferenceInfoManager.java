/*
 * Keeps app-wide flags and settings in the default SharedPreferences behind one lazily created
 * shared instance. Callers get it through getInstance, which builds it on the first call with that
 * context. Each getter reads a fixed key and returns a built-in default when the key was never
 * written, and the matching setter writes the same key. Most setters use apply, which updates the
 * in-memory values at once and writes to disk in the background; setReminderCount uses commit
 * instead. writePreferece and readPreference take caller-supplied keys in the same store.
 */
package com.zenvetia.viatalkbt.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Class for saving something to preference that can use in application
 */
public class PreferenceInfoManager {
    /**
     * Shared instance; stays null until the first getInstance call creates it.
     */
    private static PreferenceInfoManager mInstance = null;
    /**
     * Handle to the default preferences; every accessor dereferences it, so all of them depend on
     * init having run in the constructor.
     */
    private SharedPreferences mPreferences = null;

    private PreferenceInfoManager(Context context) {
        init(context);
    }

    /**
     * Only the context passed on the first call is used; later calls return the existing instance
     * and ignore their context argument.
     */
    public static PreferenceInfoManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PreferenceInfoManager(context);
        }

        return mInstance;
    }

    /**
     * The null check keeps an existing handle in place; since only the constructor calls this, it
     * runs once per instance.
     */
    private void init(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }


    /**
     * Constants
     */
    private static final String KEY_FIRST_USING_KEYBOARD = "KEY_FIRST_USING_KEYBOARD";

    /**
     * Returns true until setIsFirstUsingKeyboard(false) has been saved, so a fresh install counts
     * as first use.
     */
    public boolean isFirstUsingKeyboard() {
        return mPreferences.getBoolean(KEY_FIRST_USING_KEYBOARD, true);
    }

    public void setIsFirstUsingKeyboard(boolean isFirst) {
        mPreferences.edit().putBoolean(KEY_FIRST_USING_KEYBOARD, isFirst).apply();
    }

    private static final String KEY_KEYBOARD_MODE = "KEY_KEYBOARD_MODE";

    public void setKeyboardMode(int keyboardMode) {
        mPreferences.edit().putInt(KEY_KEYBOARD_MODE, keyboardMode).apply();
    }

    /**
     * Yields 0 when no mode has ever been stored.
     */
    public int getKeyboardMode() {
        return mPreferences.getInt(KEY_KEYBOARD_MODE, 0);
    }

    private static final String KEY_EULA = "KEY_EULA";
    /**
     * Defaults to true when nothing has been saved under this key.
     */
    public boolean getEulaValue() {
        return mPreferences.getBoolean(KEY_EULA, true);
    }

    public void setEulaValue(boolean isShown) {
        mPreferences.edit().putBoolean(KEY_EULA, isShown).apply();
    }

    private static final String KEY_TIP = "KEY_TIP";

    public boolean getIsTipFirst() {
        return mPreferences.getBoolean(KEY_TIP, true);
    }

    public void setIsTipFirst(boolean isTipFirst) {
        mPreferences.edit().putBoolean(KEY_TIP, isTipFirst).apply();
    }

    private static final String KEY_LAST_DEVICE = "KEY_LAST_DEVICE";

    /**
     * Returns null when no device has been saved, so callers must handle the absent case before
     * using the value.
     */
    public String getLastDevice() {
        return mPreferences.getString(KEY_LAST_DEVICE, null);
    }

    public void setLastDevice(String deviceAddress) {
        mPreferences.edit().putString(KEY_LAST_DEVICE, deviceAddress).apply();
    }

    private static final String KEY_REMINDER_COUNT = "KEY_REMINDER_COUNT";

    public int getReminderCount() {
        return mPreferences.getInt(KEY_REMINDER_COUNT, 0);
    }

    /**
     * commit writes to disk synchronously on the calling thread, unlike the apply used by the
     * other setters; its boolean success result is discarded here.
     */
    public void setReminderCount(int count) {
        mPreferences.edit().putInt(KEY_REMINDER_COUNT, count).commit();
    }

    private static final String KEY_SYSTEM_LANG_CODE = "KEY_SYSTEM_LANG_CODE";

    public String getSystemLangCode() {
        return mPreferences.getString(KEY_SYSTEM_LANG_CODE, null);
    }

    public void setSystemLangCode(String langCode) {
        mPreferences.edit().putString(KEY_SYSTEM_LANG_CODE, langCode).apply();
    }

    private static final String KEY_FIRST_CHANGE_MODE = "KEY_FIRST_CHANGE_MODE";

    public boolean getIsFirstChangeMode() {
        return mPreferences.getBoolean(KEY_FIRST_CHANGE_MODE, true);
    }

    public void setIsFirstChangeMode(boolean isFirstChangeMode) {
        mPreferences.edit().putBoolean(KEY_FIRST_CHANGE_MODE, isFirstChangeMode).apply();
    }


    /**
     * Stores a string under any caller-chosen key in the same file as the typed keys. Reusing one
     * of this class's keys with a string makes its typed getter throw ClassCastException; for
     * example, writePreferece("KEY_TIP", "x") followed by getIsTipFirst() throws.
     */
    public void writePreferece(String keyString, String value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(keyString, value);
        editor.apply();
    }

    /**
     * Returns null when the key is absent; a key that holds a non-string value makes getString
     * throw ClassCastException.
     */
    public String readPreference(String keyString) {
        return mPreferences.getString(keyString, null);
    }

    private static final String KEY_IS_SHOWN_PROMOTION_AD = "KEY_IS_SHOWN_PROMOTION_AD";
    public boolean getIsShownPromotionAd() {
        return mPreferences.getBoolean(KEY_IS_SHOWN_PROMOTION_AD, false);
    }

    public void setIsShownPromotionAd(boolean isShown) {
        mPreferences.edit().putBoolean(KEY_IS_SHOWN_PROMOTION_AD, isShown).apply();
    }


    private static final String KEY_IS_FIRST_RUN = "KEY_IS_FIRST_RUN";

    /**
     * Unlike most first-use flags in this class, this one defaults to false, so a fresh install
     * reports false until something sets it to true.
     */
    public boolean getIsFirstRun() {
        return mPreferences.getBoolean(KEY_IS_FIRST_RUN, false);
    }

    public void setIsFirstRun(boolean isFirstRun) {
        mPreferences.edit().putBoolean(KEY_IS_FIRST_RUN, isFirstRun).apply();
    }

    private static final String SPEECH_ENGINE = "SPEECH_ENGINE";

    /**
     * Yields 0 when no engine has been stored.
     */
    public int getSpeechEngine() {
        return mPreferences.getInt(SPEECH_ENGINE, 0);
    }

    public void setSpeechEngine(int speechEngine) {
        mPreferences.edit().putInt(SPEECH_ENGINE, speechEngine).apply();
    }


    private static final String HAS_BAIDU_OFFLINE_PACKAGE = "HAS_BAIDU_OFFLINE_PACKAGE";

    public boolean getHasBaiduOfflinePackage() {
        return mPreferences.getBoolean(HAS_BAIDU_OFFLINE_PACKAGE, false);
    }

    public void setHasBaiduOfflinePackage(boolean hasBaiduOfflinePackage) {
        mPreferences.edit().putBoolean(HAS_BAIDU_OFFLINE_PACKAGE, hasBaiduOfflinePackage).apply();
    }

    private static final String HAS_SHOW_SPEECH_ENGINE_TIPS = "HAS_SHOW_SPEECH_ENGINE_TIPS";

    public boolean getHasShowSpeechEngineTips() {
        return mPreferences.getBoolean(HAS_SHOW_SPEECH_ENGINE_TIPS, false);
    }

    public void setHasShowSpeechEngineTips(boolean isShown) {
        mPreferences.edit().putBoolean(HAS_SHOW_SPEECH_ENGINE_TIPS, isShown).apply();
    }

    private static final String IS_FIRST_USE_BAIDU_OFFLINE_PACKAGE = "IS_FIRST_USE_BAIDU_OFFLINE_PACKAGE";

    public boolean getIsFirstUseBaiduOfflinePackage() {
        return mPreferences.getBoolean(IS_FIRST_USE_BAIDU_OFFLINE_PACKAGE, true);
    }

    public void setIsFirstUseBaiduOfflinePackage(boolean isFirstUse) {
        mPreferences.edit().putBoolean(IS_FIRST_USE_BAIDU_OFFLINE_PACKAGE, isFirstUse).apply();
    }

    // for cn local
    private static final String IS_CN_LOCAL = "IS_CN_LOCAL";

    /**
     * Defaults to true when the flag was never written.
     */
    public boolean getIsCNlocal() {
        return mPreferences.getBoolean(IS_CN_LOCAL, true);
    }

    public void setIsCNlocal(boolean isCNlocal) {
        mPreferences.edit().putBoolean(IS_CN_LOCAL, isCNlocal).apply();
    }

    private static final String IS_FIRST_SET_TIMING = "IS_FIRST_SET_TIMING";
    public boolean getIsFirstSetTiming() {
        return mPreferences.getBoolean(IS_FIRST_SET_TIMING, true);
    }

    public void setIsFirstSetTiming(boolean flag) {
        mPreferences.edit().putBoolean(IS_FIRST_SET_TIMING, flag).apply();
    }

    private static final String KEY_LAST_TIMER = "KEY_LAST_TIMER";

    public int getLastTimer() {
        return mPreferences.getInt(KEY_LAST_TIMER, 30); //default is 30 minutes
    }

    public void setLastTimer(int timer) {
        mPreferences.edit().putInt(KEY_LAST_TIMER, timer).apply();
    }

    private static final String IS_TO_SHOW_VIBRATION_TIP = "IS_TO_SHOW_VIBRATION_TIP";

    public boolean getIsShowVibrationTip() {
        return mPreferences.getBoolean(IS_TO_SHOW_VIBRATION_TIP, true);
    }

    public void setIsShowVibrationTip(boolean isShowVibrationTip) {
        mPreferences.edit().putBoolean(IS_TO_SHOW_VIBRATION_TIP, isShowVibrationTip).apply();
    }

    private static final String KEY_FIRST_BRIEF = "KEY_FIRST_BRIEF";
    public boolean getIsFirstBrief() {
        return mPreferences.getBoolean(KEY_FIRST_BRIEF, true);
    }

    public void setIsFirstBrief(boolean isFirstBrief) {
        mPreferences.edit().putBoolean(KEY_FIRST_BRIEF, isFirstBrief).apply();
    }

    private static final String IS_FIRST_TIME_TO_TALK = "IS_FIRST_TIME_TO_TALK";
    public boolean getIsFirstTimeTalk() {
        return mPreferences.getBoolean(IS_FIRST_TIME_TO_TALK, true);
    }

    public void setIsFirstTimeTalk(boolean isFirstTimeTalk) {
        mPreferences.edit().putBoolean(IS_FIRST_TIME_TO_TALK, isFirstTimeTalk).apply();
    }

    /**
     * The stored key text "IS_FIRST_TO_2_10" differs from the constant name; changing that text
     * would orphan values saved under the old key, and the getter would fall back to true.
     */
    private static final String IS_FIRST_TO_2_1_0 = "IS_FIRST_TO_2_10";
    public boolean getIsFirstTo2_1_0() {
        return mPreferences.getBoolean(IS_FIRST_TO_2_1_0, true);
    }

    public void setIsFirstTo2_1_0(boolean isFirstTo2_1_0) {
        mPreferences.edit().putBoolean(IS_FIRST_TO_2_1_0, isFirstTo2_1_0).apply();
    }


    private static final String IS_OPEN_OR_CLOSE_BEEP_SOUND = "IS_OPEN_OR_CLOSE_BEEP_SOUND";
    public boolean getIsOpenOrCloseBeepSound() {
        return mPreferences.getBoolean(IS_OPEN_OR_CLOSE_BEEP_SOUND, false);
    }

    public void setIsOpenOrCloseBeepSound(boolean isOpenOrCloseBeepSound) {
        mPreferences.edit().putBoolean(IS_OPEN_OR_CLOSE_BEEP_SOUND, isOpenOrCloseBeepSound).apply();
    }

    /**
     * Saved under "KEY_PRIVACY_POLICY" rather than the constant's name; the getter reports false
     * until a value has been stored.
     */
    private static final String KEY_IS_PRIVACY_VALUE_ACCEPTED = "KEY_PRIVACY_POLICY";

    public boolean getPrivacyValue() {
        return mPreferences.getBoolean(KEY_IS_PRIVACY_VALUE_ACCEPTED, false);
    }

    public void setPrivacyValue(boolean isAccpeted) {
        mPreferences.edit().putBoolean(KEY_IS_PRIVACY_VALUE_ACCEPTED, isAccpeted).apply();
    }

    private static final String HAS_CRASH = "HAS_CRASH";
    /**
     * Returns a non-null empty string rather than null when unset, so callers need no null check.
     */
    public String getHasCrashPath() {
        return mPreferences.getString(HAS_CRASH, "");
    }

    public void setHasCrashPath(String crashPath) {
        mPreferences.edit().putString(HAS_CRASH, crashPath).apply();
    }

    private static final String HAS_CRASH_TIMES = "HAS_CRASH_TIMES";
    /**
     * The setter overwrites the stored count instead of adding to it, so callers that count
     * crashes must read, increment and write back; an unset count reads as 0.
     */
    public int getHasCrashTimes() {
        return mPreferences.getInt(HAS_CRASH_TIMES, 0);
    }

    public void setHasCrashTimes(int times) {
        mPreferences.edit().putInt(HAS_CRASH_TIMES, times).apply();
    }
}
