/*
 * Stores two language codes, one for voice input and one for the system, in the app's default
 * shared preferences. A single lazily created instance opens the preferences once. Each getter and
 * setter then reads or writes one string key.
 */
package com.zenvetia.baiduspeechaar;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class PreferenceInfoManager {
    private static final String KEY_VOICE_LANG_CODE = "KEY_VOICE_LANG_CODE";
    private static final String KEY_SYSTEM_LANG_CODE = "KEY_SYSTEM_LANG_CODE";

    private static PreferenceInfoManager mInstance = null;

    private SharedPreferences mPreferences = null;

    private PreferenceInfoManager(Context context) {
        init(context);
    }

    /**
     * The context passed on the first call is the one used to open the preferences; later calls
     * return the same instance and ignore their argument.
     */
    public static PreferenceInfoManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PreferenceInfoManager(context);
        }

        return mInstance;
    }

    private void init(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public String getVoiceLangCode() {
        // Returns null until a code has been stored under this key.
        return mPreferences.getString(KEY_VOICE_LANG_CODE, null);
    }

    public void setVoiceLangCode(String langCode) {
        Log.d("20160128devLogaass", "lang: " + langCode);
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following get sees the new code.
        mPreferences.edit().putString(KEY_VOICE_LANG_CODE, langCode).apply();
    }

    public String getSystemLangCode() {
        return mPreferences.getString(KEY_SYSTEM_LANG_CODE, null);
    }

    public void setSystemLangCode(String langCode) {
        mPreferences.edit().putString(KEY_SYSTEM_LANG_CODE, langCode).apply();
    }


}
