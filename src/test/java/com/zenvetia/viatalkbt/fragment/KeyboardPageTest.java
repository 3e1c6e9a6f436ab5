/*
 * Tests the keyboard page. Each test starts the app already connected and authorised on the
 * keyboard page, then checks the bytes that reach the host's characteristics. Preferences are
 * written before the host starts, so the activity reads them as it comes up. The last test instead
 * starts on first use and expects the input-method picker.
 */
package com.zenvetia.viatalkbt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zenvetia.viatalkbt.AppHost;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.view.KeyboardView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * Job 5: the keyboard page.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardPageTest {
    private AppHost mHost;

    @After
    public void tearDown() {
        mHost.stop();
    }

    /**
     * The mode and the first-use flag must be set before start(), because the activity reads them
     * while it starts.
     */
    private KeyboardFragment startOnKeyboardPage(int keyboardMode) {
        mHost = AppHost.phone(true, true);
        PreferenceInfoManager pm = PreferenceInfoManager.getInstance(RuntimeEnvironment.getApplication());
        pm.setKeyboardMode(keyboardMode);
        // Clearing the first-use flag keeps the input-method picker from opening over the page.
        pm.setIsFirstUsingKeyboard(false);
        mHost.start().connectedAndAuthorised();
        assertEquals("without voice input the app opens on the keyboard", 1, Global.mCurrentFragmentID);
        return mHost.page(1);
    }

    @Test
    public void typedTextBecomesTextPacketsAndKeysBecomeReports() {
        KeyboardFragment page = startOnKeyboardPage(0);
        KeyboardView keyboard = page.getView().findViewById(R.id.keyboard_view);
        InputConnection input = keyboard.onCreateInputConnection(new EditorInfo());
        // Committed text must arrive as one data packet built from the same string.
        input.commitText("Hi", 1);
        byte[] text = PacketManager.createDataPacket("Hi");
        // Bytes are compared as hex text, so a failure shows both sides readably.
        assertEquals(AppHost.hex(text), AppHost.awaitBytes(mHost.ccChar, text));

        keyboard.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        keyboard.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        // These are the expected bytes of the Enter press followed by the Delete press, written to
        // the keyboard characteristic.
        byte[] reports = {0, 40, 0, 0, 0, 0, 0, 42, 0, 0, 0, 0};
        assertEquals(AppHost.hex(reports), AppHost.awaitBytes(mHost.keyboardChar, reports));
    }

    @Test
    public void manyBackspacesQueuedAreDropped() {
        KeyboardFragment page = startOnKeyboardPage(0);
        // Counts on nothing leaving the queue while authorisation is off, so the list holds all
        // that the presses queued.
        AppHost.setAuthPass(false);
        KeyboardView keyboard = page.getView().findViewById(R.id.keyboard_view);
        for (int i = 0; i < 10; i++)
            keyboard.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        // Each key-down queues two entries, so ten presses give 20.
        assertEquals(20, Global.mKeyboardList.size());
        // A single key-up empties the whole queue.
        keyboard.onKeyUp(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals(0, Global.mKeyboardList.size());
    }

    @Test
    public void sentenceModeSendsOnSendClearsAndResends() {
        // In mode 1, text is typed into a box and sent as a sentence.
        KeyboardFragment page = startOnKeyboardPage(1);
        EditText box = page.getView().findViewById(R.id.edt_out);
        box.setText("hello");
        page.getView().findViewById(R.id.clear_btn).performClick();
        assertEquals("", box.getText().toString());

        box.setText("hello");
        page.getView().findViewById(R.id.send_btn).performClick();
        // Sending empties the box as well as sending its text.
        assertEquals("", box.getText().toString());
        byte[] once = PacketManager.createDataPacket("hello");
        assertEquals(AppHost.hex(once), AppHost.awaitBytes(mHost.ccChar, once));

        page.getView().findViewById(R.id.resend_btn).performClick();
        // Resend sends the last sentence again, though the box is empty, so the characteristic
        // holds the packet twice.
        byte[] twice = AppHost.concat(once, once);
        assertEquals(AppHost.hex(twice), AppHost.awaitBytes(mHost.ccChar, twice));
    }

    @Test
    public void firstVisitOffersTheInputMethodPicker() {
        mHost = AppHost.phone(true, true).withGoogleVoiceInput();
        InputMethodManager imm = RuntimeEnvironment.getApplication().getSystemService(InputMethodManager.class);
        // Gives the input-method manager one installed input method to offer.
        shadowOf(imm).setInputMethodInfoList(Collections.singletonList(new InputMethodInfo(
                "com.zenvetia.freewriter", "com.zenvetia.freewriter.FreeWriterIME", "FreeWriter", null)));
        mHost.start();
        assertTrue(PreferenceInfoManager.getInstance(mHost.activity).isFirstUsingKeyboard());

        mHost.activity.findViewById(R.id.btn_mode_keyboard).performClick();
        // Clicking the keyboard button on first use shows the picker as a dialog fragment tagged
        // "dialog" and clears the first-use flag.
        AppHost.idleFor(2);

        android.app.AlertDialog picker = (android.app.AlertDialog) mHost.dialogFragment("dialog");
        assertNotNull(picker);
        assertEquals(mHost.activity.getString(R.string.str_pick_ime_message),
                shadowOf(picker).getMessage().toString());
        assertFalse(PreferenceInfoManager.getInstance(mHost.activity).isFirstUsingKeyboard());
    }
}
