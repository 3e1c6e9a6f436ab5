/*
 * Tests the mouse page's touchpad and buttons. setUp switches a connected, authorised app to page
 * 2 and finds the touchpad. Touches are played onto views, and the test then waits for the reports
 * on the mouse characteristic. The expected bytes come in four-byte reports. Each button press is
 * followed by an all-zero report, and a move carries its x and y steps in the second and third
 * bytes.
 */
package com.zenvetia.viatalkbt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zenvetia.viatalkbt.AppHost;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.view.CustomizedViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 6: the mouse page.
 */
@RunWith(RobolectricTestRunner.class)
public class MousePageTest {
    private AppHost mHost;
    private View mPad;

    @Before
    public void setUp() {
        // Every test starts already connected and authorised, so reports are sent as soon as they
        // are made.
        mHost = AppHost.phone(true, true).start().connectedAndAuthorised();
        mHost.activity.findViewById(R.id.btn_mode_mouse).performClick();
        AppHost.idleFor(1);
        assertEquals(2, Global.mCurrentFragmentID);
        // Page 2 is the mouse page, as asserted just above.
        mPad = mHost.<MouseFragment>page(2).getView().findViewById(R.id.imageView_touchpad);
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void movingAFingerMovesThePointer() {
        long t0 = SystemClock.uptimeMillis();
        AppHost.touch(mPad, t0, MotionEvent.ACTION_DOWN, 100, 100, 0);
        AppHost.touch(mPad, t0, MotionEvent.ACTION_MOVE, 110, 95, 20);
        AppHost.touch(mPad, t0, MotionEvent.ACTION_MOVE, 400, 95, 40);
        // The first move gives 10 and -5 (110-100, 95-100). The second gives 290 in x (400-110),
        // clamped to 127, and 0 in y.
        byte[] expected = {0, 10, -5, 0, 0, 127, 0, 0};
        assertEquals("the second move is clamped", AppHost.hex(expected), AppHost.awaitBytes(mHost.mouseChar, expected));
    }

    @Test
    public void tapClicksAndDoubleTapClicksTwice() {
        long t0 = SystemClock.uptimeMillis();
        AppHost.touch(mPad, t0, MotionEvent.ACTION_DOWN, 100, 100, 0);
        AppHost.touch(mPad, t0, MotionEvent.ACTION_UP, 100, 100, 50);
        AppHost.idleFor(1);
        // A click is a press report followed by an all-zero report.
        byte[] click = {1, 0, 0, 0, 0, 0, 0, 0};
        assertEquals(AppHost.hex(click), AppHost.awaitBytes(mHost.mouseChar, click));

        long t1 = SystemClock.uptimeMillis();
        AppHost.touch(mPad, t1, MotionEvent.ACTION_DOWN, 100, 100, 0);
        AppHost.touch(mPad, t1, MotionEvent.ACTION_UP, 100, 100, 50);
        // The second tap comes 120 ms after the first, making a double tap that adds two clicks;
        // the channel then holds three.
        AppHost.touch(mPad, t1 + 120, MotionEvent.ACTION_DOWN, 100, 100, 0);
        AppHost.touch(mPad, t1 + 120, MotionEvent.ACTION_UP, 100, 100, 50);
        byte[] all = AppHost.concat(click, click, click);
        assertEquals(AppHost.hex(all), AppHost.awaitBytes(mHost.mouseChar, all));
    }

    @Test
    public void twoFingersTurnTheWheel() {
        long t0 = SystemClock.uptimeMillis();
        AppHost.touch(mPad, t0, MotionEvent.ACTION_DOWN, 100, 100, 0);
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Pointer 0 keeps the default id and pointer 1 gets id 1; a two-pointer event needs
        // distinct ids.
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 100;
        coords[0].y = 130;
        coords[1].x = 150;
        coords[1].y = 130;
        // Both fingers end at y 130, 30 below the single-finger down at y 100.
        MotionEvent move = MotionEvent.obtain(t0, t0 + 20, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        mPad.dispatchTouchEvent(move);
        // Only the fourth byte, the wheel, is set.
        byte[] expected = {0, 0, 0, -1};
        assertEquals("finger down scrolls down one notch", AppHost.hex(expected), AppHost.awaitBytes(mHost.mouseChar, expected));
    }

    @Test
    public void buttonsPressAndRelease() {
        View left = mHost.activity.findViewById(R.id.imageView_left);
        View right = mHost.activity.findViewById(R.id.imageView_right);
        long t0 = SystemClock.uptimeMillis();
        AppHost.touch(left, t0, MotionEvent.ACTION_DOWN, 5, 5, 0);
        AppHost.touch(left, t0, MotionEvent.ACTION_UP, 5, 5, 30);
        AppHost.touch(right, t0, MotionEvent.ACTION_DOWN, 5, 5, 60);
        AppHost.touch(right, t0, MotionEvent.ACTION_UP, 5, 5, 90);
        // The left press carries 1 in the first byte and the right press carries 2; each press is
        // followed by a zero report.
        byte[] expected = {1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0};
        assertEquals(AppHost.hex(expected), AppHost.awaitBytes(mHost.mouseChar, expected));
    }

    @Test
    public void aPressTheSystemCancelsIsReleased() {
        View left = mHost.activity.findViewById(R.id.imageView_left);
        long t0 = SystemClock.uptimeMillis();
        AppHost.touch(left, t0, MotionEvent.ACTION_DOWN, 5, 5, 0);
        // A cancel must release the button just as an up would, giving the same zero report.
        AppHost.touch(left, t0, MotionEvent.ACTION_CANCEL, 5, 5, 30);
        byte[] expected = {1, 0, 0, 0, 0, 0, 0, 0};
        assertEquals(AppHost.hex(expected), AppHost.awaitBytes(mHost.mouseChar, expected));
    }

    @Test
    public void pagingIsOffOnlyOnTheMousePage() {
        // The pager refuses the touch while the mouse page is shown, so the touchpad keeps it.
        CustomizedViewPager pager = mHost.activity.findViewById(R.id.viewpager);
        long t0 = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        assertFalse(pager.onTouchEvent(down));
        mHost.activity.findViewById(R.id.btn_mode_keyboard).performClick();
        AppHost.idleFor(1);
        // The same down event is taken once the keyboard page is shown.
        assertTrue(pager.onTouchEvent(down));
    }
}
