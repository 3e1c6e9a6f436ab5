/*
 * Robolectric tests for the tips overlay: windows queued on a TipsManager and shown over
 * TipsActivity, the position calculators that place a tips container beside a target, the radius
 * drawn around a target, and the overlay's animations. at() builds a target from its center and
 * size on a 1000 x 2000 screen. Shown views are found through AppHost.inWindows, which searches
 * every window the activity added, so popups count.
 */
package com.zenvetia.tipsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvetia.tipsmanager.position.HorizontalPositionCalculator;
import com.zenvetia.tipsmanager.position.VerticalPositionCalculator;
import com.zenvetia.tipsmanager.targets.CustomerTarget;
import com.zenvetia.tipsmanager.targets.Target;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import com.zenvetia.tipsmanager.utils.Utility;
import com.zenvetia.viatalkbt.AppHost;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.TipsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 15: the tips overlay library, and the placement rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class TipsTest {
    /**
     * Screen width and height passed to both calculators; the expected points are derived from
     * them.
     */
    private static final int W = 1000;
    private static final int H = 2000;

    /** A target of the given center and size. */
    private static Target at(final int x, final int y, final int w, final int h) {
        return new Target() {
            public void refreshTarget() {
            }

            public Point getPoint() {
                return new Point(x, y);
            }

            public Rect getRect() {
                // Half sizes use integer division, so odd sizes would lose a pixel; every test
                // uses even sizes.
                return new Rect(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
            }

            public int getWidth() {
                return w;
            }

            public int getHeight() {
                return h;
            }
        };
    }

    /** A tips container that measures 200 x 100. */
    private static FrameLayout container() {
        FrameLayout box = new FrameLayout(RuntimeEnvironment.getApplication());
        box.addView(new View(RuntimeEnvironment.getApplication()), new FrameLayout.LayoutParams(200, 100));
        return box;
    }

    /**
     * The manager shows queued windows one at a time in add order, and each OK click dismisses the
     * current one and shows the next. Its handler receives nothing until the last window is
     * dismissed, then one click_tips message.
     */
    @Test
    public void overlayShowsItsWindowsInTurnAndReportsWhenSeen() {
        Activity activity = Robolectric.buildActivity(TipsActivity.class).setup().get();
        final List<Integer> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                messages.add(msg.what);
            }
        };
        TipsManager manager = new TipsManager(handler);
        for (String text : new String[]{"first", "second"}) {
            TipsWindow window = new TipsWindow(activity);
            window.setTitle("Tip");
            window.setDescription(text);
            window.setMainTarget(new ViewTarget(R.id.tip_main_frame, activity));
            window.setMainTargetVisible(true);
            window.setButtonDismiss(true);
            manager.add(window);
        }
        manager.play();
        AppHost.idle();
        assertEquals("first", ((TextView) AppHost.inWindows(activity, R.id.tips_tv_description)).getText().toString());
        assertEquals("Tip", ((TextView) AppHost.inWindows(activity, R.id.tips_tv_title)).getText().toString());
        assertTrue(messages.isEmpty());

        AppHost.inWindows(activity, R.id.tips_btn_OK).performClick();
        AppHost.idle();
        assertEquals("second", ((TextView) AppHost.inWindows(activity, R.id.tips_tv_description)).getText().toString());
        AppHost.inWindows(activity, R.id.tips_btn_OK).performClick();
        AppHost.idle();
        assertNull(AppHost.inWindows(activity, R.id.tips_tv_description));
        assertEquals(java.util.Collections.singletonList(R.id.click_tips), messages);
    }

    @Test
    public void verticalPlacementGoesBelowAnUpperTargetAndAboveALowerOne() {
        // Target at y 400 with height 100: its bottom is 450, so the container goes below; x is
        // 500 minus half the 200 width, 400.
        Point below = new VerticalPositionCalculator(at(500, 400, 100, 100), W, H, container()).getContainerPosition();
        // strip from 450 to 2000: middle 1225, minus half the container
        assertEquals(new Point(400, 1175), below);
        // Target at y 1600: its top is 1550, so the container goes above.
        Point above = new VerticalPositionCalculator(at(500, 1600, 100, 100), W, H, container()).getContainerPosition();
        // strip from 0 to 1550: middle 775
        assertEquals(new Point(400, 725), above);
        // Without a target, (1000 - 200) / 2 = 400 and (2000 - 100) / 2 = 950.
        assertEquals("no target: centered", new Point(400, 950),
                new VerticalPositionCalculator(null, W, H, container()).getContainerPosition());
    }

    @Test
    public void horizontalPlacementGoesRightOfALeftTargetAndLeftOfARightOne() {
        // Target at x 200 with width 100: the right edge at 250 puts the container to its right;
        // 625 minus half the width gives 525, and y is 1000 minus 50.
        Point right = new HorizontalPositionCalculator(at(200, 1000, 100, 100), W, H, container()).getContainerPosition();
        // strip from 250 to 1000: middle 625
        assertEquals(new Point(525, 950), right);
        // 375 minus half the 200 width gives 275; y stays 950.
        Point left = new HorizontalPositionCalculator(at(800, 1000, 100, 100), W, H, container()).getContainerPosition();
        // strip from 0 to 750: middle 375
        assertEquals(new Point(275, 950), left);
    }

    @Test
    public void radiusEnclosesTheTargetAndIsNeverZero() {
        // A 60 x 80 target has half-diagonal sqrt(30² + 40²) = 50, the circle that just reaches
        // its corners.
        assertEquals(50f, Utility.caculateRadius(at(0, 0, 60, 80)), 0.001f);
        assertTrue(Utility.caculateRadius(at(0, 0, 0, 0)) > 0);
    }

    @Test
    public void aRectangleTargetInsideAParentViewIsShown() {
        Activity activity = Robolectric.buildActivity(TipsActivity.class).setup().get();
        // The rectangle {100, 200, 300, 260} within the content view has center (200, 230), which
        // getPoint returns.
        CustomerTarget target = new CustomerTarget(R.id.tip_main_frame, activity,
                activity.findViewById(android.R.id.content), new int[]{100, 200, 300, 260});
        TipsWindow window = new TipsWindow(activity);
        window.setDescription("here");
        window.setMainTarget(new ViewTarget(R.id.tip_main_frame, activity));
        window.setSecondTarget(target);
        window.show();
        AppHost.idle();
        // Drawing the background onto a full-screen bitmap runs the draw path with the second
        // target in place.
        AppHost.inWindows(activity, R.id.tips_background).draw(new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)));
        assertEquals("here", ((TextView) AppHost.inWindows(activity, R.id.tips_tv_description)).getText().toString());
        assertEquals(new Point(200, 230), target.getPoint());
    }

    @Test
    public void animationsEndWithTheWindowAndARedrawKeepsTheMovingOne() {
        Activity activity = Robolectric.buildActivity(TipsActivity.class).setup().get();
        final int[] polls = {0};
        // Counts each getCurrent call, which shows whether anything still polls the frame
        // animation.
        AnimationDrawable frames = new AnimationDrawable() {
            @Override
            public Drawable getCurrent() {
                polls[0]++;
                return super.getCurrent();
            }
        };
        // Frames of 60 s each keep the one-shot animation running through the whole test.
        frames.addFrame(new ColorDrawable(Color.RED), 60000);
        frames.addFrame(new ColorDrawable(Color.BLUE), 60000);
        frames.setOneShot(true);
        TipsWindow window = new TipsWindow(activity);
        window.setDescription("moves");
        window.setAnimationDrawable(frames, at(100, 100, 40, 40));
        // The image moves from the first target to the second; the move is over within the 4 s
        // idled next.
        window.setTranslateAnimation(new ColorDrawable(Color.GREEN), at(100, 100, 40, 40), at(300, 500, 40, 40), 0, 3000);
        window.show();
        AppHost.idleFor(4);
        Animation moving = window.getTranslateAnimation();
        View background = AppHost.inWindows(activity, R.id.tips_background);
        View image = background.getRootView().findViewById(R.id.tips_translate_anim);
        assertEquals("hidden once moved", View.GONE, image.getVisibility());
        // A redraw and relayout must not start a new translate animation: the same object stays
        // and the image stays hidden.
        background.draw(new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)));
        background.requestLayout();
        AppHost.idleFor(4);
        assertSame(moving, window.getTranslateAnimation());
        assertEquals("a redraw does not move it again", View.GONE, image.getVisibility());

        // After dismiss and one second to settle, the poll count is taken; three more seconds must
        // add none, so the frame animation stopped with the window.
        window.dismiss();
        AppHost.idleFor(1);
        int seen = polls[0];
        AppHost.idleFor(3);
        assertEquals("no polling once dismissed", seen, polls[0]);
    }
}
