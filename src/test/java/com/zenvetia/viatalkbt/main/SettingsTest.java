/*
 * Opens SettingsActivity on its own and clicks each preference by its key, checking the dialog or
 * the started intent that each click produces. click looks a preference up by its string resource,
 * runs its listener, lets posted work run and returns the next started activity. findText gathers
 * all text in the about dialog through collect, which walks the view tree depth first. With no
 * host to stop, tearDown only resets AppHost's singletons.
 */
package com.zenvetia.viatalkbt.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.widget.TextView;

import com.zenvetia.viatalkbt.AppHost;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 10: the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SettingsActivity mSettings;

    @Before
    public void setUp() {
        // Called only for the state it prepares; the host it returns is not kept.
        AppHost.phone(true, true);
        mSettings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        AppHost.resetSingletons();
    }

    @SuppressWarnings("deprecation")
    private Intent click(int keyId) {
        // The click listener is invoked directly rather than through the list view; for items that
        // only open a dialog, the returned intent is not used.
        Preference p = mSettings.getPreferenceScreen().findPreference(mSettings.getString(keyId));
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        AppHost.idle();
        return shadowOf(mSettings).getNextStartedActivity();
    }

    @Test
    public void everyItemDoesItsJob() {
        click(R.string.common_setting_beep_sound_key);
        // Picking the close option in the beep dialog turns the beep sound off.
        ShadowDialog.getLatestDialog().findViewById(R.id.linearlayout_close).performClick();
        assertFalse(PreferenceInfoManager.getInstance(mSettings).getIsOpenOrCloseBeepSound());

        click(R.string.common_setting_speech_engine_voice_recognition_key);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The speech engine item opens a dialog offering engine choices as radio buttons.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.radiobutton_google) != null);

        assertEquals("com.google.android.googlequicksearchbox",
                click(R.string.common_setting_voice_recognition_key).getComponent().getPackageName());

        Intent more = click(R.string.help_setting_more_app_key);
        assertEquals(PromotionAdActivity.class.getName(), more.getComponent().getClassName());
        // The default of true makes the check fail if the extra is missing, not only if it is
        // true.
        assertFalse(more.getBooleanExtra("isShowButton", true));

        Intent help = click(R.string.help_setting_help_key);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getDataString().endsWith("/ENG/viatalk_BT.htm"));

        assertEquals(PrivacyPolicyActivity.class.getName(),
                click(R.string.setting_privacy_policy_key).getComponent().getClassName());

        // The feedback click starts an intent that carries the mail intent in EXTRA_INTENT.
        Intent mail = click(R.string.help_setting_feedback_key).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body holds the version name and build date joined by a dot, and reports the dongle
        // as not connected because no host ever connected.
        assertTrue(body, body.contains(CommonUtility.getVersionName(mSettings) + "." + CommonUtility.getBuildDate()));
        assertTrue(body, body.contains("Dongle connected: false"));

        click(R.string.help_setting_about_key);
        Dialog about = ShadowDialog.getLatestDialog();
        String text = findText(about);
        // The build year must appear in the text and be exactly four characters long.
        assertTrue(text, text.contains("2.1") && text.contains(CommonUtility.getBuildDate())
                && text.contains(CommonUtility.getBuildYear()) && CommonUtility.getBuildYear().length() == 4);
    }

    private static String findText(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /**
     * Every TextView, including buttons since they extend TextView, adds its text and a newline;
     * ViewGroups are walked child by child in layout order.
     */
    private static void collect(android.view.View v, StringBuilder sb) {
        if (v instanceof TextView)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                collect(((android.view.ViewGroup) v).getChildAt(i), sb);
    }
}
