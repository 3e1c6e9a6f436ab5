/*
 * Covers start-up and the first-run guide: the privacy consent dialog and its policy button, the
 * promotion start count, restoring the voice manager on resume, the separate guide screen, the
 * guide inside the main activity, a denied permission and dialog fragments surviving recreation.
 * In these tests a host built with phone(false, ...) starts with the consent dialog, and
 * phone(true, false) starts with the guide showing. consentDialog finds the consent dialog among
 * the dialogs shown so far by the prompt view it contains. Preference values persist across hosts,
 * so one test can check the reminder count across two starts.
 */
package com.zenvetia.viatalkbt.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.viatalkbt.AppHost;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.fragment.ConfirmUrlDlg;
import com.zenvetia.viatalkbt.fragment.ShowConnectionStateDlg;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/**
 * Job 1 (start and privacy consent) and job 2 (first-run guide).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppHost mHost;

    @After
    public void tearDown() {
        mHost.stop();
    }

    /**
     * Idles first so a dialog posted during start is shown; only a dialog still showing counts, so
     * null means consent is no longer being asked.
     */
    private AlertDialog consentDialog() {
        AppHost.idle();
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.textView_prompt_for_privacy_policy) != null)
                return (AlertDialog) d;
        return null;
    }

    @Test
    public void consentAcceptedIsStoredAndTheAppGoesOn() {
        mHost = AppHost.phone(false, true).start();
        AlertDialog dialog = consentDialog();
        assertNotNull(dialog);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Com_Prompt_for_Privacy_Policy_message),
                ((TextView) dialog.findViewById(R.id.textView_prompt_for_privacy_policy)).getText().toString());
        // The app does not scan for the dongle while consent is still pending.
        assertFalse(Global.mBleManager.getIsScanning());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        assertTrue(PreferenceInfoManager.getInstance(mHost.activity).getPrivacyValue());
        // Accepting stores consent, starts scanning and closes the dialog.
        assertTrue("scanning for the dongle", Global.mBleManager.getIsScanning());
        assertNull(consentDialog());
    }

    @Test
    public void consentRefusedEndsTheApp() {
        mHost = AppHost.phone(false, true).start();
        AlertDialog dialog = consentDialog();
        // Refusing calls System.exit; this manager records the status and throws instead, so the
        // test JVM keeps running.
        SecurityManager old = System.getSecurityManager();
        int[] exitStatus = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppHost.idle();
        } catch (SecurityException expected) {
            // System.exit was called
        } finally {
            // Restored in finally so later tests run with the usual manager whether or not exit
            // was reached.
            System.setSecurityManager(old);
        }
        // -1 would mean exit was never called; 0 is the status the refusal path passes.
        assertEquals(0, exitStatus[0]);
        assertTrue(mHost.activity.isFinishing());
        assertFalse(PreferenceInfoManager.getInstance(mHost.activity).getPrivacyValue());
    }

    @Test
    public void policyButtonOpensThePolicyOnlineAndToastsOffline() {
        mHost = AppHost.phone(false, true).start();
        ConnectivityManager cm = (ConnectivityManager) mHost.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the policy button toasts the offline message and starts nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        consentDialog().findViewById(R.id.btn_launch_privacy_policy_display).performClick();
        assertEquals(mHost.activity.getString(R.string.voice_recognize_error_server_offline), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mHost.activity).getNextStartedActivity());

        // Once a connected Wi-Fi network is reported, the same button opens PrivacyPolicyActivity.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        consentDialog().findViewById(R.id.btn_launch_privacy_policy_display).performClick();
        Intent started = shadowOf(mHost.activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void promotionShowsEveryFifthStartWhenOnline() {
        mHost = AppHost.phone(true, true);
        PreferenceInfoManager pm = PreferenceInfoManager.getInstance(RuntimeEnvironment.getApplication());
        pm.setIsFirstRun(true);
        // With the count at 5 when starting, the promotion opens and the count becomes 6; the next
        // start, with 6, shows no promotion and makes it 7.
        pm.setReminderCount(5);
        mHost.start();
        assertEquals(PromotionAdActivity.class.getName(),
                shadowOf(mHost.activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(6, pm.getReminderCount());
        mHost.stop();

        mHost = AppHost.phone(true, true);
        pm = PreferenceInfoManager.getInstance(RuntimeEnvironment.getApplication());
        pm.setIsFirstRun(true);
        mHost.start();
        Intent next = shadowOf(mHost.activity).getNextStartedActivity();
        assertTrue(next == null || !PromotionAdActivity.class.getName().equals(next.getComponent().getClassName()));
        assertEquals(7, pm.getReminderCount());
    }

    @Test
    public void resumeRestoresTheVoiceManagerThePagesUse() {
        mHost = AppHost.phone(true, true).start();
        // Clearing the manager that the pages use, then pausing and resuming, checks that resume
        // builds it again.
        Global.mVoiceRecognizeManager = null;
        mHost.controller.pause().resume();
        AppHost.idle();
        assertNotNull(Global.mVoiceRecognizeManager);
    }

    @Test
    public void guideScreenShowsItsPages() {
        mHost = new AppHost();
        TipsActivity tips = org.robolectric.Robolectric.buildActivity(TipsActivity.class).setup().get();
        ViewPager pager = tips.findViewById(R.id.tip_main_frame);
        // Three pages with one indicator child each; the OK button stays hidden until the last
        // page, index 2.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((android.view.ViewGroup) tips.findViewById(R.id.tip_main_indicator)).getChildCount());
        Button ok = tips.findViewById(R.id.tip_main_button);
        assertEquals(View.GONE, ok.getVisibility());
        AppHost.idleFor(1);
        // After one idle step, layout has given the pager a real height.
        assertTrue("the first page has room", pager.getHeight() > 0);
        pager.setCurrentItem(2);
        AppHost.idleFor(1);
        assertEquals("OK on the last page", View.VISIBLE, ok.getVisibility());
        ok.performClick();
        assertTrue(tips.isFinishing());
    }

    @Test
    public void firstRunGuideWalksItsSixPages() {
        mHost = AppHost.phone(true, false).start();
        View tip = mHost.activity.findViewById(R.id.layout_tip);
        ViewPager pager = mHost.activity.findViewById(R.id.tip_main_frame);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(View.GONE, mHost.activity.findViewById(R.id.layout_main).getVisibility());
        // The guide inside the main activity has six pages, while layout_main stays hidden.
        assertEquals(6, pager.getAdapter().getCount());
        // findShown returns null when the view is absent or not shown on the current page.
        assertNull("no Prev on page 1", AppHost.findShown(AppHost.currentPage(pager), R.id.tip_prev_button));

        AppHost.findShown(AppHost.currentPage(pager), R.id.tip_next_button).performClick();
        AppHost.idleFor(1);
        assertEquals(1, pager.getCurrentItem());
        AppHost.findShown(AppHost.currentPage(pager), R.id.tip_connection_button).performClick();
        assertNotNull("connection state", mHost.dialogFragment("dialog"));
        mHost.dialogFragment("dialog").dismiss();

        pager.setCurrentItem(3);
        AppHost.idleFor(1);
        ((Button) AppHost.findShown(AppHost.currentPage(pager), R.id.btn_windows)).performClick();
        assertTrue(mHost.dialogFragment("dialog").isShowing());
        String url = "http://mobile.vendor.example/download/VTBTW/";
        synchronized (Global.mKeyboardList) {
            // Each character gives a press and a release entry, and Enter adds one more pair, so
            // the size is 2 × (length + 1).
            assertEquals(2 * (url.length() + 1), Global.mKeyboardList.size());
            // Index 1 of an entry holds the key code and index 0 the modifier; entry 0 presses 'h'
            // with code 11, and entry 1 releases it with 0.
            assertEquals("h", 11, Global.mKeyboardList.get(0)[1]);
            assertEquals("release", 0, Global.mKeyboardList.get(1)[1]);
            // Entry 8 is the press for the fifth character, ':', which carries modifier 2; entry 2
            // × length is the Enter press with code 40.
            assertEquals("':' is shifted", 2, Global.mKeyboardList.get(8)[0]);
            assertEquals("Enter", 40, Global.mKeyboardList.get(2 * url.length())[1]);
        }
        mHost.dialogFragment("dialog").dismiss();

        pager.setCurrentItem(5);
        AppHost.idleFor(1);
        assertNull("no Next on the last page", AppHost.findShown(AppHost.currentPage(pager), R.id.tip_next_button));
        AppHost.findShown(AppHost.currentPage(pager), R.id.tip_main_button).performClick();
        assertEquals(View.GONE, tip.getVisibility());
        assertEquals(View.VISIBLE, mHost.activity.findViewById(R.id.layout_main).getVisibility());
        // Finishing the guide hides it, shows the main layout and clears the first-tip flag so it
        // is not shown at the next start.
        assertFalse(PreferenceInfoManager.getInstance(mHost.activity).getIsTipFirst());

        mHost.activity.onMenuItemClick(new org.robolectric.fakes.RoboMenuItem(R.id.menu_pc_download));
        // The PC download menu item shows the guide again, starting from page 0.
        assertEquals("menu PC download shows the guide again", View.VISIBLE, tip.getVisibility());
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void aDeniedPermissionEndsTheAppInsteadOfAskingAgain() {
        mHost = AppHost.phone(true, true);
        // The audio permission is denied before start, so the activity asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        mHost.start();
        String[] asked = shadowOf(mHost.activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        // Feeding back a denied result finishes the activity rather than asking again.
        mHost.activity.onRequestPermissionsResult(shadowOf(mHost.activity).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(mHost.activity.isFinishing());
    }

    @Test
    public void guideDialogsKeepTheirMessageWhenRecreated() {
        mHost = new AppHost();
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // Both dialogs are built with true; after recreate the fragment manager rebuilds them, and
        // each must show the same message again.
        ConfirmUrlDlg.newInstance(true).show(host.get().getSupportFragmentManager(), "url");
        ShowConnectionStateDlg.newInstance(true).show(host.get().getSupportFragmentManager(), "state");
        AppHost.idle();
        host.recreate();
        AppHost.idle();
        assertEquals(host.get().getString(R.string.str_confirm_url_windows), message(host.get(), "url"));
        assertEquals(host.get().getString(R.string.str_ble_state_ok_next_step), message(host.get(), "state"));
    }

    /**
     * Expects a fragment with this tag holding an AlertDialog; a missing tag or another dialog
     * type makes the call throw instead of returning.
     */
    private static String message(FragmentActivity activity, String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return shadowOf((AlertDialog) f.getDialog()).getMessage().toString();
    }
}
