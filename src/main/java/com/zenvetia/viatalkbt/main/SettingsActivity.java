/*
 * Shows the app's settings screen from the app_settings XML and wires click handlers that switch
 * the speech engine, toggle the recognition beep, install or remove the offline speech package,
 * and open the help, privacy, feedback and About screens. initPreferences looks up the preferences
 * once in onCreate and sets their first titles and summaries, and onResume refreshes the package
 * summary each time the screen comes back. The chosen engine lives in Global.mWhichSpeechEngine
 * and is stored through PreferenceInfoManager. The static handler lets a message mark the package
 * as installed, and the package counts as present when both s_1 and s_2_InputMethod exist under
 * MainActivity.mDirectoryPath.
 */
package com.zenvetia.viatalkbt.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.baiduspeechaar.Define.SpeechEngine;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.service.DownloadService;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.io.File;
import java.util.Locale;

/**
 * Use xml file to describe the preference.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * Log tag, used only through log().
     */
    private final String TAG = "SettingsActivity";

    /**
     * Assigned in initPreferences; holds the stored beep flag and speech engine that the dialogs
     * read and write.
     */
    private PreferenceInfoManager mPreferenceInfoManager;

    /**
     * Looked up by key in initPreferences. onResume and the handlers dereference it directly, so
     * initPreferences must run first.
     */
    private Preference mVoiceSpeechEnginePref;
    /**
     * Shown or hidden by adding it to or removing it from mViatalkTitlePref, depending on the
     * engine and the IME checks.
     */
    private Preference mVoiceRecognitionPref;
    /**
     * Category that owns mVoiceRecognitionPref, so it is the target of every add and remove of
     * that preference.
     */
    private PreferenceCategory mViatalkTitlePref;
    /**
     * Its summary mirrors the stored beep flag: open or close_sound.
     */
    private Preference mVoiceRecognitionBeepSoundPref;

    //dialog
    private Dialog mVoiceRecognizeBeepSoundDialog;
    /**
     * Both dialog fields are kept so that reopening a dialog first dismisses the previous one, and
     * onDestroy can dismiss whichever is still showing.
     */
    private Dialog mSpeechEngineDialog;

    /**
     * Assigned in onCreate. A message whose what equals R.id.setting_refresh_item_title switches
     * the package summary to installed.
     */
    public static Handler staticSettingsActivityHandler;
    /**
     * Set true in onCreate and false in onDestroy.
     */
    public static boolean mAlive = false;

    @Override
    protected void onDestroy() {

        mAlive = false;
        // Reset to false on every destroy, whatever path closed the screen.
        Global.mIsGoToSettingActivity = false;
        // Dismissing here keeps a showing dialog's window from outliving the activity.
        if (mVoiceRecognizeBeepSoundDialog != null)
            mVoiceRecognizeBeepSoundDialog.dismiss();
        if (mSpeechEngineDialog != null)
            mSpeechEngineDialog.dismiss();

        super.onDestroy();
        log("SettingsActivity onDestroy");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mAlive = true;

        log("SettingsActivity onCreate");

        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.app_settings);

        // Must come after addPreferencesFromResource, because every findPreference lookup in
        // initPreferences needs the loaded screen.
        initPreferences();

        // Created on the thread running onCreate, so handleMessage runs on the UI thread, where
        // touching preferences is allowed.
        staticSettingsActivityHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                if (what == R.id.setting_refresh_item_title) {

                    // Mark the offline speech package as installed.
                    String offlineSpeech = getString(R.string.Com_has_speech_package);
                    mVoiceRecognitionPref.setSummary(offlineSpeech);
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public void onStart() {

        log("SettingsActivity onStart");

        super.onStart();
    }

    @Override
    protected void onResume() {

        log("SettingsActivity onResume");

        // Only the BAIDU_SPEECH_RECOGNIZE branch is refreshed on resume, because its summary
        // depends on files that can appear or vanish while the screen is away. For the other
        // engine, the values set in initPreferences or speechEngineDialog remain.
        if (Global.mWhichSpeechEngine == SpeechEngine.BAIDU_SPEECH_RECOGNIZE) {
            mVoiceSpeechEnginePref.setSummary(getString(R.string.Com_baidu));

            mVoiceRecognitionPref.setTitle(getString(R.string.Com_offline_speech));

            //check offline package is exist(return: true) or not (return: false)?
            if (checkOfflinePackage())
                mVoiceRecognitionPref.setSummary(getString(R.string.Com_has_speech_package));
            else
                mVoiceRecognitionPref.setSummary(getString(R.string.Com_has_no_installed_speech_package));
        }

        super.onResume();
    }

    private void initPreferences() {

        // The same manager is fetched again inside the package click handler through getInstance.
        mPreferenceInfoManager = PreferenceInfoManager.getInstance(this);

        PreferenceScreen preferenceScreen = this.getPreferenceScreen();

        //ViaTalk Title
        mViatalkTitlePref = (PreferenceCategory) preferenceScreen.findPreference(getString(R.string.common_setting_key));

        //Help Title
        PreferenceCategory mHelpTitlePref = (PreferenceCategory) preferenceScreen.findPreference(getString(R.string.help_setting_key));

        //using ViaTalk IME or Google IME
        boolean useThisIme = (CommonUtility.isViatalkIME(this) || CommonUtility.isGoogleVoiceIME(this));

        // Each key string must match a key in the XML. A missing key yields null, and the
        // setSummary or listener calls below would then throw.
        mVoiceSpeechEnginePref = preferenceScreen.findPreference(getString(R.string.common_setting_speech_engine_voice_recognition_key));
        mVoiceRecognitionPref = preferenceScreen.findPreference(getString(R.string.common_setting_voice_recognition_key));
        mVoiceRecognitionBeepSoundPref = preferenceScreen.findPreference(getString(R.string.common_setting_beep_sound_key));

        // Initial beep summary, taken from the stored flag. voiceRecognizeBeepSoundDialog updates
        // it later.
        if (mPreferenceInfoManager.getIsOpenOrCloseBeepSound())
            mVoiceRecognitionBeepSoundPref.setSummary(getString(R.string.open));
        else
            mVoiceRecognitionBeepSoundPref.setSummary(getString(R.string.close_sound));

        // With BAIDU_SPEECH_RECOGNIZE, the package preference gets the offline title and is
        // removed from the category. With any other engine, it is added back with the generic
        // title and an empty summary.
        if (Global.mWhichSpeechEngine == SpeechEngine.BAIDU_SPEECH_RECOGNIZE) {
            mVoiceSpeechEnginePref.setSummary(getString(R.string.Com_baidu));
            mVoiceRecognitionPref.setTitle(getString(R.string.Com_offline_speech));

            mViatalkTitlePref.removePreference(mVoiceRecognitionPref);
        } else {
            mViatalkTitlePref.addPreference(mVoiceRecognitionPref);

            mVoiceSpeechEnginePref.setSummary(getString(R.string.str_google));
            mVoiceRecognitionPref.setTitle(getString(R.string.common_setting_voice_recognition_title));
            mVoiceRecognitionPref.setSummary("");
        }

        // Runs after the engine branch, so when either IME check is true the preference ends up
        // removed whatever the engine. Only speechEngineDialog adds it again.
        if(useThisIme)
            mViatalkTitlePref.removePreference(mVoiceRecognitionPref);

        // beep sound
        mVoiceRecognitionBeepSoundPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                voiceRecognizeBeepSoundDialog();
                // Returning true marks the click handled.
                return true;
            }
        });

        mVoiceSpeechEnginePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                speechEngineDialog();
                return true;
            }
        });

        /** Install Speech Packege */
        mVoiceRecognitionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // For GOOGLE_SPEECH_RECOGNIZE, this opens the language-pack install activity in
                // the com.google.android.googlequicksearchbox package. If starting it throws, for
                // example because that activity is absent, it falls back to the system settings:
                // SystemDashboardActivity from Android O on, LanguageAndInputSettingsActivity
                // before.
                if(Global.mWhichSpeechEngine == SpeechEngine.GOOGLE_SPEECH_RECOGNIZE){
                    //link to google voice packege setting
                    try{
                        Intent bootIntent = new Intent(Intent.ACTION_MAIN);
                        bootIntent.setComponent(new ComponentName("com.google.android.googlequicksearchbox", "com.google.android.voicesearch.greco3.languagepack.InstallActivity"));
                        bootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(bootIntent);
                    }catch(Exception e1){
                        try {
                            Intent bootIntent = new Intent(Intent.ACTION_MAIN);
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                bootIntent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$SystemDashboardActivity"));
                            else
                                bootIntent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$LanguageAndInputSettingsActivity"));

                            bootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(bootIntent);
                        }catch(Exception e2){
                            // If the fallback also fails, the exception is only printed and the
                            // click still counts as handled.
                            e2.printStackTrace();
                        }
                    }
                }else{
                    // Both files present but getHasBaiduOfflinePackage false is treated as a
                    // download still in progress, so only a toast appears. With the flag set, a
                    // dialog offers removal.
                    if(checkOfflinePackage()){      //downloaded the package files (s_1 and s_2_InputMethod)
                        if (!PreferenceInfoManager.getInstance(SettingsActivity.this).getHasBaiduOfflinePackage()) {        //downloading speech package
                            Toast.makeText(SettingsActivity.this, getString(R.string.Com_downloading), Toast.LENGTH_SHORT).show();
                        } else {
                            new AlertDialog.Builder(SettingsActivity.this)
                                    .setTitle(R.string.app_name)
                                    .setIcon(R.drawable.app_icon)
                                    .setMessage(R.string.Com_uninstall_baidu_offline_package) //欲解除安裝離線語音套件?
                                    .setPositiveButton(R.string.Com_uninstall, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // uninstall speech package
                                            boolean delete_1 = new File(MainActivity.mDirectoryPath + "/s_1").delete();
                                            // Both deletes are attempted before checking either.
                                            // If only one succeeds, the failure toast appears even
                                            // though a file is already gone, and
                                            // checkOfflinePackage will then report false.
                                            boolean delete_2 = new File(MainActivity.mDirectoryPath + "/s_2_InputMethod").delete();

                                            if (delete_1 && delete_2) {
                                                mVoiceRecognitionPref.setSummary(getString(R.string.Com_has_no_installed_speech_package));
                                                Toast.makeText(SettingsActivity.this, getString(R.string.Com_uninstall) + getString(R.string.Com_uninstall_finish), Toast.LENGTH_SHORT).show();
                                            } else
                                                Toast.makeText(SettingsActivity.this, getString(R.string.Com_uninstall) + getString(R.string.Com_fail), Toast.LENGTH_SHORT).show();
                                        }
                                    })
                                    .setNeutralButton(R.string.str_no, null)
                                    .show();
                        }
                    }else{     // not download the package files
                        // Either file missing leads here, and a download of s_1 is started.
                        startDownloadService();
                    }
                }

                return true;
            }
        });

        //More application
        preferenceScreen.findPreference(getString(R.string.help_setting_more_app_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // PromotionAdActivity opens only when CommonUtility reports a connection, with
                // isShowButton set to false. Otherwise the offline-server message is shown.
                if (CommonUtility.checkInternetConnection(SettingsActivity.this)) {
                    // Start the PromotionAdActivity.
                    Intent intent = new Intent();
                    intent.setClass(SettingsActivity.this, PromotionAdActivity.class);
                    intent.putExtra("isShowButton", false);
                    startActivity(intent);
                } else
                    Toast.makeText(SettingsActivity.this, getString(R.string.voice_recognize_error_server_offline), Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        /** ViaTalk Help */
        preferenceScreen.findPreference(getString(R.string.help_setting_help_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String url = "";
                Intent intent;
                // The language_COUNTRY string is matched by substring in the order TW, CN, JP,
                // with English as the fallback. For example, zh_TW picks the traditional-Chinese
                // manual, ja_JP the Japanese one, and en_US the English one.
                String country = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
                if (country.contains("TW"))
                    url = "https://manual.vendor.example/manual/app/ViaTalk_BT_Android/CHT/v2.1/viatalk_BT_cht.htm";
                else if (country.contains("CN"))
                    url = "https://manual.vendor.example/manual/app/ViaTalk_BT_Android/CHS/v2.1/viatalk_BT_chs.htm";
                else if (country.contains("JP"))
                    url = "https://manual.vendor.example/manual/app/ViaTalk_BT_Android/JPN/viatalk_BT.htm";
                else
                    url = "https://manual.vendor.example/manual/app/ViaTalk_BT_Android/ENG/viatalk_BT.htm";

                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
        });

        //Privacy Policy Statement
        preferenceScreen.findPreference(getString(R.string.setting_privacy_policy_key)).setOnPreferenceClickListener(new PPPrivacyPolicyPrefOnPreferenceClickListener());

        /* ViaTalk Feedback */
        Preference providerFeedbackPref = preferenceScreen.findPreference(getString(R.string.help_setting_feedback_key));
        providerFeedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Passes Global.mIsBluetooth and the content resolver along; what gets sent is
                // decided inside CommonUtility.sendAppInfo.
                CommonUtility.sendAppInfo(SettingsActivity.this, SettingsActivity.this.getContentResolver(), Global.mIsBluetooth);
                return true;
            }
        });

        // Show About Dailog
        preferenceScreen.findPreference(getString(R.string.help_setting_about_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Uses the managed-dialog API, so the dialog is built by onCreateDialog below.
                showDialog(Define.Dialog.App_About);
                return true;
            }
        });
    }

    /**
     * The service takes its parameters from static fields, since the intent carries no extras, so
     * all four must be set before startService. Only the s_1 file name is given here.
     */
    private void startDownloadService() {
        DownloadService.mUrlStr = "https://bos.nj.bpc.baidu.com/v1/audio/s_1";
        DownloadService.mDirectoryPath = MainActivity.mDirectoryPath;
        DownloadService.mPath = "";
        DownloadService.mFileName = "/s_1";

        Intent intent = new Intent(this, DownloadService.class);
        startService(intent);
    }

    /**
     * Checks whether the given package is installed.
     *
     * @return True if the package is found, False otherwise
     */
    public boolean checkApkExist(Context context, String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The About dialog, opened with showDialog(App_About) from the About preference. The
            // framework builds it once and then reuses it, so the version and build text are
            // filled in only on first creation.
            case Define.Dialog.App_About: {
                final TextView textView = new TextView(this);
                String buildDate = CommonUtility.getBuildDate();
                String curVersion = CommonUtility.getVersionName(SettingsActivity.this);
                String buildYear = CommonUtility.getBuildYear();
                // The str_about_message format receives version, build date and build year in that
                // order, so its placeholders must follow the same order.
                textView.setText(String.format(getString(R.string.str_about_message), curVersion, buildDate, buildYear));
                textView.setGravity(Gravity.CENTER);

                // Not cancelable, so only the confirm button closes it.
                AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(getString(R.string.str_about))
                        .setIcon(R.drawable.app_icon)
                        .setView(textView)
                        .setPositiveButton(R.string.str_confirm, null)
                        .setCancelable(false)
                        .create();
                return alertDialog;
            }
            default: {
                // Any other id gets the framework's default handling.
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Builds a new beep dialog on every call. Any previous one is dismissed first, and an
     * exception from that dismiss is ignored.
     */
    private void voiceRecognizeBeepSoundDialog() {
        if (mVoiceRecognizeBeepSoundDialog != null) {
            try {
                mVoiceRecognizeBeepSoundDialog.dismiss();
            } catch (Exception e) {
            }
        }
        // A snapshot taken once. The row handlers compare against it, so picking the state already
        // stored only closes the dialog, without a write or a summary change.
        final boolean isOpenOrCloseBeepSound = mPreferenceInfoManager.getIsOpenOrCloseBeepSound();

        mVoiceRecognizeBeepSoundDialog = new Dialog(this, R.style.LodingDialog);

        // The no-title feature must be requested before setContentView, or the framework throws.
        mVoiceRecognizeBeepSoundDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mVoiceRecognizeBeepSoundDialog.setContentView(R.layout.setting_beep_sound_dialog);
        mVoiceRecognizeBeepSoundDialog.show();
        mVoiceRecognizeBeepSoundDialog.setCancelable(true);

        LinearLayout linearlayout_outside = (LinearLayout) mVoiceRecognizeBeepSoundDialog.findViewById(R.id.linearLayout_outside);
        LinearLayout linearlayout_open = (LinearLayout) mVoiceRecognizeBeepSoundDialog.findViewById(R.id.linearlayout_open);
        LinearLayout linearlayout_close = (LinearLayout) mVoiceRecognizeBeepSoundDialog.findViewById(R.id.linearlayout_close);

        RadioButton radiobutton_open = (RadioButton) mVoiceRecognizeBeepSoundDialog.findViewById(R.id.radiobutton_open);
        RadioButton radiobutton_close = (RadioButton) mVoiceRecognizeBeepSoundDialog.findViewById(R.id.radiobutton_close);

        // The radio buttons only display state. Because they don't take clicks, taps fall through
        // to the enclosing rows, whose listeners make the change.
        radiobutton_open.setClickable(false);
        radiobutton_close.setClickable(false);

        if (isOpenOrCloseBeepSound) {
            radiobutton_open.setChecked(true);
            radiobutton_close.setChecked(false);
        } else {
            radiobutton_open.setChecked(false);
            radiobutton_close.setChecked(true);
        }

        // Tapping the outer area closes the dialog without changing anything.
        linearlayout_outside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVoiceRecognizeBeepSoundDialog.dismiss();
            }
        });
        linearlayout_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Writes true and updates the summary only when the snapshot was false. The dialog
                // closes in either case.
                if (!isOpenOrCloseBeepSound) {
                    mPreferenceInfoManager.setIsOpenOrCloseBeepSound(true);
                    mVoiceRecognitionBeepSoundPref.setSummary(getString(R.string.open));
                }
                mVoiceRecognizeBeepSoundDialog.dismiss();
            }
        });
        linearlayout_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mirror of the open row: it writes false only when the snapshot was true.
                if (isOpenOrCloseBeepSound) {
                    mPreferenceInfoManager.setIsOpenOrCloseBeepSound(false);
                    mVoiceRecognitionBeepSoundPref.setSummary(getString(R.string.close_sound));
                }

                mVoiceRecognizeBeepSoundDialog.dismiss();
            }
        });
    }

    /**
     * Same build-and-show pattern as the beep dialog. The layout has a row only for
     * GOOGLE_SPEECH_RECOGNIZE, so this dialog can switch to that engine but offers no way back.
     */
    private void speechEngineDialog() {
        if (mSpeechEngineDialog != null) {
            try {
                mSpeechEngineDialog.dismiss();
            } catch (Exception e) {
            }
        }

        mSpeechEngineDialog = new Dialog(this, R.style.LodingDialog);

        mSpeechEngineDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpeechEngineDialog.setContentView(R.layout.setting_speech_engine_dialog);
        mSpeechEngineDialog.show();
        mSpeechEngineDialog.setCancelable(true);

        LinearLayout linearlayout_outside = (LinearLayout) mSpeechEngineDialog.findViewById(R.id.linearLayout_outside);
        LinearLayout linearlayout_google = (LinearLayout) mSpeechEngineDialog.findViewById(R.id.linearlayout_google);

        RadioButton radiobutton_google = (RadioButton) mSpeechEngineDialog.findViewById(R.id.radiobutton_google);

        radiobutton_google.setClickable(false);

        if (Global.mWhichSpeechEngine == SpeechEngine.GOOGLE_SPEECH_RECOGNIZE)
            radiobutton_google.setChecked(true);
        else
            radiobutton_google.setChecked(false);

        linearlayout_outside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSpeechEngineDialog.dismiss();
            }
        });
        linearlayout_google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing changes when Google is already selected. On a switch,
                // mIsChangeSpeechEngine is raised and the new engine is both kept in Global and
                // stored.
                if (Global.mWhichSpeechEngine != SpeechEngine.GOOGLE_SPEECH_RECOGNIZE) {
                    Global.mIsChangeSpeechEngine = true;
                    Global.mWhichSpeechEngine = SpeechEngine.GOOGLE_SPEECH_RECOGNIZE;
                    mPreferenceInfoManager.setSpeechEngine(Global.mWhichSpeechEngine);

                    mVoiceSpeechEnginePref.setSummary(getString(R.string.str_google));
                    mVoiceRecognitionPref.setTitle(getString(R.string.common_setting_voice_recognition_title));
                    mVoiceRecognitionPref.setSummary("");

                    String baiduLanguageCode = Global.mVoiceRecognizeManager.getLangCodeFromSharePreference();
                    // A stored code is converted only when it is non-null and non-empty; the
                    // converted Google code then replaces it in storage.
                    if (baiduLanguageCode != null && baiduLanguageCode.length() != 0) {
                        String googleLanguageCode = Global.mVoiceRecognizeManager.coverBaiduLangCodeToGoogleLangCode(baiduLanguageCode);
                        Global.mVoiceRecognizeManager.setLangCodeToSharePreference(googleLanguageCode);
                    }

                    // Re-added even if an IME check removed it in initPreferences.
                    mViatalkTitlePref.addPreference(mVoiceRecognitionPref);
                }
                mSpeechEngineDialog.dismiss();
            }
        });
    }

    /**
     * Returns true only when both files exist. Only existence is checked, not size or contents.
     */
    private boolean checkOfflinePackage() {
        log("SettingsActivity mDirectoryPath: " + MainActivity.mDirectoryPath);

        File file0 = new File(MainActivity.mDirectoryPath + "/s_1");
        File file1 = new File(MainActivity.mDirectoryPath + "/s_2_InputMethod");

        if (!file0.exists() || !file1.exists())
            return false;
        else
            return true;
    }

    /**
     * Output is suppressed whenever Global.mIsCNVersion is true.
     */
    private void log(String msg) {
        if (!Global.mIsCNVersion)
            Log.d(TAG, msg);
    }

    /**
     * Opens PrivacyPolicyActivity in a new task when CommonUtility reports a connection. Otherwise
     * it shows the offline-server toast, but only while the activity is not finishing.
     */
    private final class PPPrivacyPolicyPrefOnPreferenceClickListener implements Preference.OnPreferenceClickListener
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            // Start the activity to read privacy policy statement.
            Intent i = new Intent();
            i.setClass(SettingsActivity.this, PrivacyPolicyActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (CommonUtility.checkInternetConnection(SettingsActivity.this))
                startActivity(i);
            else
            {
                // Show the error message.
                if (!SettingsActivity.this.isFinishing())
                {
                    Toast.makeText(SettingsActivity.this, R.string.voice_recognize_error_server_offline, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }
    }
}
