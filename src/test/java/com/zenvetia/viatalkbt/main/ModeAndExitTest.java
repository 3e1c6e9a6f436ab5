/*
 * Checks the action-bar mode icon, which switches the keyboard mode between instant (0) and
 * sentence (1), and the back-key exit dialog on each of the four pages. The mode is read back from
 * PreferenceInfoManager, and the explanation dialog is looked up through the host by its "dialog"
 * tag. dialogOf scans the activity's fragments for a DialogFragment whose dialog is showing.
 */
package com.zenvetia.viatalkbt.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.zenvetia.viatalkbt.AppHost;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.fragment.BaseFragment;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 8 (the input mode switch) and job 9 (leaving the app).
 */
@RunWith(RobolectricTestRunner.class)
public class ModeAndExitTest {
    private AppHost mHost;

    @After
    public void tearDown() {
        mHost.stop();
    }

    private View modeIcon() {
        return mHost.activity.getActionBar().getCustomView().findViewById(R.id.img_mode);
    }

    @Test
    public void firstSwitchToSentenceModeExplainsAndSwitchesEveryPage() {
        mHost = AppHost.phone(true, true).start();
        PreferenceInfoManager pm = PreferenceInfoManager.getInstance(mHost.activity);
        assertEquals(0, pm.getKeyboardMode());
        // The first click moves from 0 to 1, shows the explanation once and makes the
        // sentence-mode buttons in btn_layout visible.
        modeIcon().performClick();
        assertEquals(1, pm.getKeyboardMode());
        assertNotNull("explained on the first switch", mHost.dialogFragment("dialog"));
        assertEquals(View.VISIBLE, mHost.activity.findViewById(R.id.btn_layout).getVisibility());
        mHost.dialogFragment("dialog").dismiss();

        // With the box empty, switching back to 0 happens at once, with no question asked.
        modeIcon().performClick();
        assertEquals("back to instant mode when the box is empty", 0, pm.getKeyboardMode());
        modeIcon().performClick();
        // A later switch to 1 shows no explanation, since it is given only on the first switch.
        assertNull("explained only once", mHost.dialogFragment("dialog"));
    }

    @Test
    public void leavingSentenceModeWithTextAsksFirst() {
        mHost = AppHost.phone(true, true);
        // Sentence mode is stored before start so the activity begins in it.
        PreferenceInfoManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setKeyboardMode(1);
        mHost.start();
        EditText box = mHost.activity.findViewById(R.id.edt_out);
        box.setText("pending");
        modeIcon().performClick();
        AppHost.idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mHost.activity.getString(R.string.str_text_not_empty), shadowOf(ask).getMessage().toString());
        // While text is pending, the icon only asks; the mode stays 1 until the dialog is
        // answered.
        assertEquals("nothing changes before the answer", 1, PreferenceInfoManager.getInstance(mHost.activity).getKeyboardMode());

        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Yes both switches to 0 and clears the pending text from the box.
        assertEquals(0, PreferenceInfoManager.getInstance(mHost.activity).getKeyboardMode());
        assertEquals("", box.getText().toString());
    }

    @Test
    public void backAsksAndYesEndsTheApp() {
        mHost = AppHost.phone(true, true).start();
        // Each of the four pages is made current, then back is pressed; No on pages 0 to 2 keeps
        // the activity alive, and Yes on page 3 finishes it.
        for (int page = 0; page < 4; page++) {
            ((androidx.viewpager.widget.ViewPager) mHost.activity.findViewById(R.id.viewpager)).setCurrentItem(page);
            AppHost.idleFor(1);
            // The current page is captured before back is pressed, while it is still current.
            BaseFragment current = Global.getCurrentFragment();
            mHost.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            AppHost.idle();
            AlertDialog exit = (AlertDialog) dialogOf(current);
            assertNotNull("page " + page, exit);
            assertEquals(mHost.activity.getString(R.string.str_exit_app), shadowOf(exit).getMessage().toString());
            if (page < 3) {
                exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                AppHost.idle();
                assertFalse(mHost.activity.isFinishing());
            } else {
                exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                AppHost.idle();
                assertTrue(mHost.activity.isFinishing());
            }
        }
    }

    /**
     * Walks every fragment in the support fragment manager and returns the dialog of the first
     * DialogFragment whose dialog is showing, or null if none is showing.
     */
    private android.app.Dialog dialogOf(BaseFragment page) {
        for (androidx.fragment.app.Fragment f : mHost.activity.getSupportFragmentManager().getFragments())
            if (f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() != null
                    && ((androidx.fragment.app.DialogFragment) f).getDialog().isShowing())
                return ((androidx.fragment.app.DialogFragment) f).getDialog();
        return null;
    }
}
