/*
 * Tests the presentation page (page 3) and the full-screen pad dialog it opens. setUp switches a
 * connected, authorised app to that page. Tests check the timer's first-use tip and the pointing
 * pad's writes, and that closing the pad does not block. They also check the order of the key
 * writes the pad sends to the keyboard characteristic.
 */
package com.zenvetia.viatalkbt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zenvetia.viatalkbt.AppHost;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Job 7: the presentation page and its full-screen pad.
 */
@RunWith(RobolectricTestRunner.class)
public class PresentationPageTest {
    private AppHost mHost;
    private View mPage;

    @Before
    public void setUp() {
        mHost = AppHost.phone(true, true).start().connectedAndAuthorised();
        mHost.activity.findViewById(R.id.btn_mode_brief).performClick();
        AppHost.idleFor(1);
        assertEquals(3, Global.mCurrentFragmentID);
        mPage = mHost.<BriefFragment>page(3).getView();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /**
     * Returns the first index at or after from whose bytes match key, or -1. Comparing as hex text
     * compares content, since byte[] equals only compares identity.
     */
    private static int indexOf(List<byte[]> writes, byte[] key, int from) {
        for (int i = from; i < writes.size(); i++)
            if (AppHost.hex(writes.get(i)).equals(AppHost.hex(key)))
                return i;
        return -1;
    }

    @Test
    public void timerShowsItsTimeAndFirstUseTip() {
        // The tip is expected because the first-time timing flag is still set on a fresh install.
        assertTrue(PreferenceInfoManager.getInstance(mHost.activity).getIsFirstSetTiming());
        mPage.findViewById(R.id.imageView_timeSwitch).performClick();
        AppHost.idle();
        String time = ((TextView) mPage.findViewById(R.id.textView_remainTime)).getText().toString();
        // The remaining time shows as two digits, a colon and 00.
        assertTrue(time, time.matches("\\d\\d:00"));

        // The tip sits in a separate window, so it is looked up across the activity's windows.
        TextView tip = (TextView) AppHost.inWindows(mHost.activity, R.id.tips_tv_description);
        assertEquals(mHost.activity.getString(R.string.Click_to_set_time), tip.getText().toString());
        // Pressing OK clears the first-time flag, so the tip shows only once.
        AppHost.inWindows(mHost.activity, R.id.tips_btn_OK).performClick();
        AppHost.idle();
        assertFalse("the tip is seen once", PreferenceInfoManager.getInstance(mHost.activity).getIsFirstSetTiming());
    }

    @Test
    public void holdingThePadPointsThePointer() throws InterruptedException {
        mPage.findViewById(R.id.button_startBrief).performClick();
        AppHost.idleFor(1);
        Dialog pad = ShadowDialog.getLatestDialog();
        View pointingPad = pad.findViewById(R.id.imageView_pointingPad);
        long t0 = SystemClock.uptimeMillis();
        AppHost.touch(pointingPad, t0, MotionEvent.ACTION_DOWN, 40, 30, 0);
        // Sleeps in real time, so the hold lasts a wall-clock second and not just in the event
        // times.
        Thread.sleep(1100);
        AppHost.touch(pointingPad, t0, MotionEvent.ACTION_MOVE, 42, 31, 1100);
        // Waits for a 20-byte write on the cc characteristic that begins with this prefix.
        AppHost.await(() -> {
            for (byte[] v : mHost.ccChar.snapshot())
                if (v.length == 20 && AppHost.hex(v).startsWith("01 02 08 00 04 00 2A 00 1F 00"))
                    return true;
            return false;
        });
        AppHost.touch(pointingPad, t0, MotionEvent.ACTION_UP, 42, 31, 1200);
        pad.dismiss();
    }

    @Test
    public void closingThePadDoesNotWaitForTheKeyboardQueue() throws InterruptedException {
        mPage.findViewById(R.id.button_startBrief).performClick();
        AppHost.idleFor(1);
        Dialog pad = ShadowDialog.getLatestDialog();
        // Counts on the queued entry staying in the list while authorisation is off, until the
        // drain thread clears it.
        AppHost.setAuthPass(false);
        // The list is locked on itself while it is changed from two threads.
        synchronized (Global.mKeyboardList) {
            Global.mKeyboardList.add(new byte[]{0, 4, 0});
        }
        Thread drain = new Thread(() -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            synchronized (Global.mKeyboardList) {
                Global.mKeyboardList.clear();
            }
        });
        // The drain thread clears the list after 1.5 s; the dismiss must return well before that.
        drain.start();
        long start = System.currentTimeMillis();
        pad.dismiss();
        long took = System.currentTimeMillis() - start;
        // The join comes before the assertion, so the thread never outlives the test.
        drain.join();
        assertTrue("closing took " + took + " ms", took < 1000);
    }

    @Test
    public void padSendsStartNextBlackAndQuitKeys() {
        // Chooses the 4:3 ratio before starting; the key writes checked below are the presentation
        // key set.
        mPage.findViewById(R.id.imageView_ratio4_3).performClick();
        mPage.findViewById(R.id.button_startBrief).performClick();
        AppHost.idleFor(1);
        Dialog pad = ShadowDialog.getLatestDialog();
        assertTrue(pad instanceof BriefDialog);
        assertTrue(pad.isShowing());

        View flipArea = pad.findViewById(R.id.relativeLayout_flipArea);
        long t0 = SystemClock.uptimeMillis();
        // A swipe from x 300 to 20 on the flip area produces the next-slide key.
        AppHost.touch(flipArea, t0, MotionEvent.ACTION_DOWN, 300, 200, 0);
        AppHost.touch(flipArea, t0, MotionEvent.ACTION_MOVE, 200, 200, 10);
        AppHost.touch(flipArea, t0, MotionEvent.ACTION_UP, 20, 200, 20);
        pad.findViewById(R.id.imageView_black).performClick();
        pad.findViewById(R.id.imageView_quit).performClick();
        AppHost.idleFor(1);
        assertFalse(pad.isShowing());

        List<byte[]> writes = AppHost.awaitWrites(mHost.keyboardChar, 10);
        // Each search starts after the previous match, so the check passes only if start, next,
        // black and quit arrive in that order.
        int start = indexOf(writes, Define.BriefFunction.PowerPointWin.START, 0);
        int next = indexOf(writes, Define.BriefFunction.PowerPointWin.NEXT, start + 1);
        int black = indexOf(writes, Define.BriefFunction.PowerPointWin.BLACK, next + 1);
        int quit = indexOf(writes, Define.BriefFunction.PowerPointWin.QUIT, black + 1);
        assertTrue("start " + start + " next " + next + " black " + black + " quit " + quit,
                start >= 0 && next > start && black > next && quit > black);
        // The write right after next has 0 in its second byte, so the key is released.
        assertEquals("each key is released", 0, writes.get(next + 1)[1]);
    }
}
