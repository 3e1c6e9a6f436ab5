/*
 * Drives the main activity's first page through voice input and checks what reaches the host's
 * ccChar characteristic. Each test calls startOnVoicePage to get a connected, authorised phone
 * host in a chosen keyboard mode, then clicks page buttons or feeds recognition results. Expected
 * bytes are rebuilt with PacketManager at check time, so the assertions follow the packet format
 * rather than fixed byte values. The speech engine choice and a system property are process-wide,
 * so tearDown resets both before stopping the host.
 */
package com.zenvetia.viatalkbt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.widget.EditText;
import android.widget.Spinner;

import com.baidu.speech.EventManagerFactory;
import com.zenvetia.viatalkbt.AppHost;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Job 4: the voice input page.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicePageTest {
    /**
     * Only startOnVoicePage assigns this, so every test must call it before tearDown runs stop()
     * on it.
     */
    private AppHost mHost;

    @After
    public void tearDown() {
        // Both the property and mWhichSpeechEngine outlive the test; a test that switched to
        // engine 1 would otherwise leave the next test on that engine.
        System.clearProperty(EventManagerFactory.TEXT_PROPERTY);
        Global.mWhichSpeechEngine = 0;
        mHost.stop();
    }

    private MainFragment startOnVoicePage(int keyboardMode) {
        mHost = AppHost.phone(true, true).withGoogleVoiceInput();
        // The mode is stored before start() so the page reads it while it is built; the tests use
        // 0 for instant mode and 1 for sentence mode.
        PreferenceInfoManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setKeyboardMode(keyboardMode);
        mHost.start().connectedAndAuthorised();
        // The page must be current, or page(0) would hand back a page that is not on screen.
        assertEquals(0, Global.mCurrentFragmentID);
        return mHost.page(0);
    }

    private static void googleHears(String text) {
        Bundle results = new Bundle();
        // The result list holds the heard text first and a second candidate after it; the tests
        // expect only the first to be sent or shown.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text, "other")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // Runs the work the result posts, so the writes and the text box are up to date before the
        // caller asserts.
        AppHost.idle();
    }

    private static byte[] language() {
        // Built from the manager's current language code each time it is called, so it matches
        // whatever language the page has selected at that moment.
        return PacketManager.createLanguagePacket(Global.mVoiceRecognizeManager.getCurrentLanguageCode());
    }

    @Test
    public void instantModeSendsLanguageAndTextPackets() {
        MainFragment page = startOnVoicePage(0);
        page.getView().findViewById(R.id.voice_start_btn).performClick();
        assertTrue(Global.mVoiceRecognizeManager.isListening());
        googleHears("hello world");

        // In instant mode each phrase goes out as the language packet followed by the data packet,
        // with nothing typed or clicked in between.
        byte[] expected = AppHost.concat(language(), PacketManager.createDataPacket("hello world"));
        // Hex strings give a readable diff on failure; awaitBytes waits until as many bytes as
        // expected have been written.
        assertEquals(AppHost.hex(expected), AppHost.awaitBytes(mHost.ccChar, expected));
        assertEquals("hello world", page.getOutText());
    }

    @Test
    public void otherEngineThroughItsStandIn() {
        MainFragment page = startOnVoicePage(0);
        // The property is set before the click so that engine 1 finds it when listening starts;
        // both Global and the manager are switched to engine 1.
        System.setProperty(EventManagerFactory.TEXT_PROPERTY, "ni hao");
        Global.mWhichSpeechEngine = 1;
        Global.mVoiceRecognizeManager.setSpeechEngine(1);
        page.getView().findViewById(R.id.voice_start_btn).performClick();
        AppHost.idle();

        // The expected data packet holds the text without its space, while the property holds it
        // with one.
        byte[] expected = AppHost.concat(language(), PacketManager.createDataPacket("nihao"));
        assertEquals(AppHost.hex(expected), AppHost.awaitBytes(mHost.ccChar, expected));
    }

    @Test
    public void sentenceModeCollectsUntilSendAndResends() {
        MainFragment page = startOnVoicePage(1);
        page.getView().findViewById(R.id.voice_start_btn).performClick();
        // The trailing space matters: "one " followed by "two" gives exactly "one two" in the box.
        googleHears("one ");
        page.getView().findViewById(R.id.voice_enable_btn).performClick();
        googleHears("two");
        assertEquals("one two", ((EditText) page.getView().findViewById(R.id.edit_out)).getText().toString());
        // Sentence mode keeps recognised text in the box; ccChar stays empty until Send.
        assertEquals("nothing sent before Send", 0, mHost.ccChar.values.size());

        page.getView().findViewById(R.id.send_btn).performClick();
        // Send empties the box as well as writing the packets.
        assertEquals("", page.getOutText());
        byte[] once = AppHost.concat(language(), PacketManager.createDataPacket("one two"));
        assertEquals(AppHost.hex(once), AppHost.awaitBytes(mHost.ccChar, once));

        page.getView().findViewById(R.id.resend_btn).performClick();
        // Resend writes the same language and data pair again, so the total is the first send
        // twice over.
        byte[] twice = AppHost.concat(once, once);
        assertEquals(AppHost.hex(twice), AppHost.awaitBytes(mHost.ccChar, twice));
    }

    @Test
    public void clearEmptiesTheBoxAndUndoSendsTheUndoCommand() {
        MainFragment page = startOnVoicePage(1);
        page.setOutText("typo");
        page.getView().findViewById(R.id.clear_btn).performClick();
        assertEquals("", page.getOutText());

        page.getView().findViewById(R.id.undo_btn).performClick();
        // Undo writes only the media command packet with argument 1, without a language packet.
        byte[] undo = PacketManager.createMediaCommandPacket((byte) 1);
        assertEquals(AppHost.hex(undo), AppHost.awaitBytes(mHost.ccChar, undo));
    }

    @Test
    public void choosingALanguageSendsItsPacket() {
        MainFragment page = startOnVoicePage(0);
        Spinner spinner = page.getView().findViewById(R.id.voice_langs_spinner);
        // Calling the listener directly with position 0 selects the first language without needing
        // a laid-out spinner; the only write expected is that language's packet.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        byte[] expected = language();
        assertEquals(AppHost.hex(expected), AppHost.awaitBytes(mHost.ccChar, expected));
    }
}
