/*
 * Drives the promotion page and the order form end to end against a local order server. The
 * server's port is written into the static order URL, and the default time zone is saved; tearDown
 * puts both back, because that state outlives one test. The step helper scopes every lookup to the
 * form step on screen. Tests use it to fill each step, check the warning dialog after a bad next,
 * and wait for the finish page or the send-failure warning.
 */
package com.zenvetia.viatalkbt.advertisement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.zenvetia.supermarket.JNISDK_SUPERMARKET;
import com.zenvetia.supermarket.OrderServer;
import com.zenvetia.viatalkbt.AppHost;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.PromotionAdActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.TimeZone;

/**
 * Job 12: the promotion page's check and the four-step order form, against the order server
 * stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    /**
     * Holds the order server, started anew for each test and stopped in tearDown.
     */
    private OrderServer mServer;
    /**
     * Holds the static order URL saved in setUp, put back after each test.
     */
    private String mOldUrl;
    /**
     * Holds the default time zone saved in setUp; one test changes it.
     */
    private TimeZone mOldZone;
    /**
     * Holds the form activity under test; step() reads from it, so each form test must set it
     * first.
     */
    private PPMarketActivity mMarket;

    @Before
    public void setUp() throws IOException {
        AppHost.phone(true, true);
        mServer = new OrderServer(0);
        // The port returned by start() goes into the URL, so the app reaches this server and no
        // other.
        int port = mServer.start();
        mOldUrl = JNISDK_SUPERMARKET.SERVER_URL_EZ;
        JNISDK_SUPERMARKET.SERVER_URL_EZ = "http://localhost:" + port + "/order?app=viatalkbt";
        mOldZone = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        // Restores state in the reverse order of setUp, then resets the app's singletons so the
        // next test starts fresh.
        TimeZone.setDefault(mOldZone);
        JNISDK_SUPERMARKET.SERVER_URL_EZ = mOldUrl;
        mServer.stop();
        AppHost.resetSingletons();
    }

    private View step() {
        // The content's first child is the ViewAnimator holding the form steps; its current view
        // is the step on screen.
        android.view.ViewGroup content = mMarket.findViewById(android.R.id.content);
        return ((ViewAnimator) content.getChildAt(0)).getCurrentView();
    }

    private void fillStepOne(String name, String phone) {
        ((EditText) step().findViewById(R.id.ppmarket_customer_name_editText)).setText(name);
        ((EditText) step().findViewById(R.id.ppmarket_customer_phone_editText)).setText(phone);
        ((CheckBox) step().findViewById(R.id.ppmarket_treaty_checkbox)).setChecked(true);
        // Next always goes on step one, so a failed check leaves the form there with a warning
        // dialog open.
        step().findViewById(R.id.ppmarket_step1_next).performClick();
        // Idling lets the warning dialog or the next step appear before the caller looks.
        AppHost.idle();
    }

    private String latestWarning() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null once the latest dialog has been dismissed, so a stale warning never matches
        // a later check.
        return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    @Test
    public void promotionChecksTheServerAndOpensTheOrderForm() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        PromotionAdActivity ad = Robolectric.buildActivity(PromotionAdActivity.class).setup().get();
        // Waits until the page hides its web view after the check. Only then should the info
        // layout be visible.
        AppHost.await(() -> ad.findViewById(R.id.ad_webView).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, ad.findViewById(R.id.ad_viatalk_info_layout).getVisibility());
        ad.findViewById(R.id.ad_viatalk_info_image2).performClick();
        Intent market = shadowOf(ad).getNextStartedActivity();
        assertEquals(PPMarketActivity.class.getName(), market.getComponent().getClassName());
    }

    @Test
    public void aCompleteOrderReachesTheFinishPage() {
        mMarket = Robolectric.buildActivity(PPMarketActivity.class).setup().get();
        // An empty name is refused first; then a four-digit phone is refused; only the third try
        // moves on.
        fillStepOne("", "0912345678");
        assertEquals(mMarket.getString(R.string.pp_market_customer_name_warning), latestWarning());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        fillStepOne("Lin", "0912");
        assertEquals(mMarket.getString(R.string.pp_market_customer_phone_warning), latestWarning());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        fillStepOne("Lin", "0912345678");

        // Step two refuses an empty store number before it accepts "1234".
        step().findViewById(R.id.ppmarket_step2_next).performClick();
        assertEquals(mMarket.getString(R.string.pp_market_family_store_number_warning), latestWarning());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((EditText) step().findViewById(R.id.ppmarket_family_store_number_editText)).setText("1234");
        step().findViewById(R.id.ppmarket_step2_next).performClick();

        assertEquals("Lin", ((TextView) step().findViewById(R.id.ppmarket_order_customer_name)).getText().toString());
        step().findViewById(R.id.ppmarket_step3_next).performClick();
        AppHost.await(() -> step().findViewById(R.id.pp_finish_message_textview) != null);
        String message = ((TextView) step().findViewById(R.id.pp_finish_message_textview)).getText().toString();
        // The finish text must contain 1290; the assertion prints the whole text when it does not.
        assertTrue(message, message.contains("1290"));
    }

    @Test
    public void anOrderTypedInChineseWithANoteReachesTheFinishPage() {
        mMarket = Robolectric.buildActivity(PPMarketActivity.class).setup().get();
        // The note is opened and filled on step one, before fillStepOne moves the form on.
        step().findViewById(R.id.ppmarket_insert_note_button).performClick();
        ((EditText) step().findViewById(R.id.ppmarket_note_editText)).setText("請在週末前送到全家便利商店門市，謝謝您的幫忙與耐心等候");
        fillStepOne("陳美玲", "0912345678");
        ((EditText) step().findViewById(R.id.ppmarket_family_store_number_editText)).setText("1234");
        step().findViewById(R.id.ppmarket_step2_next).performClick();
        step().findViewById(R.id.ppmarket_step3_next).performClick();
        String fail = mMarket.getString(R.string.pp_order_send_fail);
        // The wait also ends on the send-failure warning, so a rejected order fails at once on the
        // next line instead of timing out.
        AppHost.await(() -> step().findViewById(R.id.pp_finish_message_textview) != null
                || fail.equals(latestWarning()));
        assertTrue("finish page", step().findViewById(R.id.pp_finish_message_textview) != null);
    }

    @Test
    public void editsAfterAFailedNextSurviveLeavingAndReturning() {
        ActivityController<PPMarketActivity> controller = Robolectric.buildActivity(PPMarketActivity.class).setup();
        mMarket = controller.get();
        // Fails on the empty name, then the phone is changed after the failure; the check is that
        // this later edit is kept.
        fillStepOne("", "0912");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((EditText) step().findViewById(R.id.ppmarket_customer_phone_editText)).setText("0912345678");
        // Runs the activity through a full stop and restart without re-creating it.
        controller.pause().stop().restart().start().resume();
        assertEquals("0912345678",
                ((EditText) step().findViewById(R.id.ppmarket_customer_phone_editText)).getText().toString());
    }

    @Test
    public void aRejectedOrderShowsDialogNine() {
        mMarket = Robolectric.buildActivity(PPMarketActivity.class).setup().get();
        // A name of only spaces gets past step one, so the order reaches the server and the server
        // refuses it.
        fillStepOne("   ", "0912345678");
        ((EditText) step().findViewById(R.id.ppmarket_family_store_number_editText)).setText("1234");
        step().findViewById(R.id.ppmarket_step2_next).performClick();
        step().findViewById(R.id.ppmarket_step3_next).performClick();
        AppHost.await(() -> mMarket.getString(R.string.pp_order_send_fail).equals(latestWarning()));
        // After the failure the form is still on step three.
        assertTrue(step().findViewById(R.id.ppmarket_step3_next) != null);
    }
}
