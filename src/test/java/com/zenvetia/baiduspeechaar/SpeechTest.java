/*
 * Robolectric tests that drive the speech recognition manager and the SDK event adapter by hand,
 * feeding callbacks, results and broadcasts and checking what reaches a listener. Manager tests
 * build their manager through manager(), and the listener appends each result and error to mCalls
 * in arrival order, which assertions read by position. The recognized-text property and the
 * singletons are cleared after every test so the next test starts fresh.
 */
package com.zenvetia.baiduspeechaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.baidu.speech.EventManagerFactory;
import com.zenvetia.baiduspeechaar.baiduObject.IRecogListener;
import com.zenvetia.baiduspeechaar.baiduObject.RecogEventAdapter;
import com.zenvetia.baiduspeechaar.baiduObject.RecogResult;
import com.zenvetia.viatalkbt.AppHost;
import com.zenvetia.viatalkbt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The speech library: the SDK event adapter, final results and errors of both engines, and the
 * language-name to code mapping.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    /**
     * One entry per outcome, "result <text>" or "error <code> <message>", in arrival order.
     */
    private final List<String> mCalls = new ArrayList<>();

    /**
     * Without clearing the property, engine 1 in a later test would recognize this test's text;
     * without the reset, getInstance would hand back this test's manager, engine and listener.
     */
    @After
    public void tearDown() {
        System.clearProperty(EventManagerFactory.TEXT_PROPERTY);
        AppHost.resetSingletons();
    }

    /**
     * Only results and errors are recorded, so mCalls holds nothing but outcomes.
     */
    private final VoiceRecognizeListener mListener = new VoiceRecognizeListener() {
        public void onReadyForSpeech() {
        }

        public void onBeginningOfSpeech() {
        }

        public void onRecognize() {
        }

        public void onRmsChanged(float rmsdB) {
        }

        public void onEndOfSpeech() {
        }

        public void onResult(String result) {
            mCalls.add("result " + result);
        }

        public void onError(int errorCode, String errMsg) {
            mCalls.add("error " + errorCode + " " + errMsg);
        }
    };

    /**
     * Engine, handler and listener are set before the looper is idled, so work the manager posted
     * while starting runs with them in place.
     */
    private VoiceRecognizeManager manager(int engine) {
        AppHost.phone(true, true);
        VoiceRecognizeManager m = VoiceRecognizeManager.getInstance(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()), 1, 2, 3);
        m.setSpeechEngine(engine);
        m.setHandler(new Handler(Looper.getMainLooper()));
        m.setListener(mListener);
        AppHost.idle();
        return m;
    }

    /**
     * Expected messages come from the app's resources, so assertions hold whatever the strings
     * say.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Each raw SDK event must become its listener call, in the same order. For asr.partial the
     * result_type decides: partial_result passes the first candidate, final_result the whole
     * array, and nlu_result the data bytes as text. asr.finish with error 0 becomes onAsrFinish,
     * and with a nonzero error it becomes onAsrFinishError.
     */
    @Test
    public void adapterTurnsEachEventIntoItsCall() {
        final List<String> calls = new ArrayList<>();
        IRecogListener listener = new IRecogListener() {
            public void onAsrReady() { calls.add("ready"); }
            public void onAsrBegin() { calls.add("begin"); }
            public void onAsrEnd() { calls.add("end"); }
            public void onAsrPartialResult(String[] r, RecogResult x) { calls.add("partial " + r[0]); }
            public void onAsrFinalResult(String[] r, RecogResult x) { calls.add("final " + Arrays.toString(r)); }
            public void onAsrFinish(RecogResult x) { calls.add("finish"); }
            public void onAsrFinishError(int e, int s, String m, String d, RecogResult x) { calls.add("error " + e + "/" + s + " " + m); }
            public void onAsrLongFinish() { calls.add("long"); }
            public void onAsrVolume(int p, int v) { calls.add("volume " + p + "/" + v); }
            public void onAsrAudio(byte[] d, int o, int l) { calls.add("audio " + l); }
            public void onAsrExit() { calls.add("exit"); }
            public void onAsrOnlineNluResult(String n) { calls.add("nlu " + n); }
            public void onOfflineLoaded() { calls.add("loaded"); }
            public void onOfflineUnLoaded() { calls.add("unloaded"); }
        };
        RecogEventAdapter adapter = new RecogEventAdapter(listener);
        adapter.onEvent("asr.ready", "{}", null, 0, 0);
        adapter.onEvent("asr.begin", "{}", null, 0, 0);
        adapter.onEvent("asr.partial", "{\"results_recognition\":[\"he\"],\"result_type\":\"partial_result\"}", null, 0, 0);
        adapter.onEvent("asr.end", "{}", null, 0, 0);
        adapter.onEvent("asr.partial", "{\"results_recognition\":[\"hello\",\"hallo\"],\"result_type\":\"final_result\"}", null, 0, 0);
        // Offset 0 and length 7 cover exactly the seven bytes of {"x":1}.
        adapter.onEvent("asr.partial", "{\"result_type\":\"nlu_result\"}", "{\"x\":1}".getBytes(), 0, 7);
        adapter.onEvent("asr.finish", "{\"error\":0,\"sub_error\":0,\"desc\":\"ok\"}", null, 0, 0);
        adapter.onEvent("asr.finish", "{\"error\":2,\"sub_error\":2100,\"desc\":\"network\"}", null, 0, 0);
        adapter.onEvent("asr.volume", "{\"volume-percent\":40,\"volume\":900}", null, 0, 0);
        adapter.onEvent("asr.audio", null, new byte[8], 0, 8);
        adapter.onEvent("asr.long-speech.finish", "{}", null, 0, 0);
        adapter.onEvent("asr.loaded", "{}", null, 0, 0);
        adapter.onEvent("asr.unloaded", "{}", null, 0, 0);
        adapter.onEvent("asr.exit", "{}", null, 0, 0);
        assertEquals(Arrays.asList("ready", "begin", "partial he", "end", "final [hello, hallo]", "nlu {\"x\":1}", "finish",
                "error 2/2100 network", "volume 40/900", "audio 8", "long", "loaded", "unloaded", "exit"), calls);
    }

    /**
     * Candidates are joined with a semicolon after each, so [hi there, hi] becomes "hi there;hi;";
     * the second onResults of the session adds nothing.
     */
    @Test
    public void googleEngineResultsAndErrors() {
        VoiceRecognizeManager m = manager(0);
        m.startRecord();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hi there", "hi")));
        m.onResults(results);
        m.onResults(results);
        assertEquals("only the first result of a session counts", Arrays.asList("result hi there;hi;"), mCalls);

        // ERROR_AUDIO is 3 and ERROR_NO_MATCH is 7; each error carries its message resource and
        // lands at positions 1 and 2, after the result.
        m.onError(SpeechRecognizer.ERROR_AUDIO);
        m.onError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("error 3 " + text(R.string.voice_recognize_error_audio), mCalls.get(1));
        assertEquals("error 7 " + text(R.string.voice_recognize_error_no_match), mCalls.get(2));
    }

    @Test
    public void otherEngineResultsAndErrorsThroughItsStandIn() {
        VoiceRecognizeManager m = manager(1);
        // Set before startRecord: the recognition started there reports this text once the looper
        // idles, and "Hello, world" arrives with the comma and space removed.
        System.setProperty(EventManagerFactory.TEXT_PROPERTY, "Hello, world");
        m.startRecord();
        AppHost.idle();
        assertEquals("punctuation and spaces dropped", Arrays.asList("result Helloworld"), mCalls);

        System.clearProperty(EventManagerFactory.TEXT_PROPERTY);
        // With nothing recognized the session stays open instead of failing; stopListening ends it
        // with the no-match error, code 7.
        m.startRecord();
        AppHost.idle();
        assertTrue("hears nothing, keeps listening", m.isListening());
        m.stopListening();
        AppHost.idle();
        assertEquals("error 7 " + text(R.string.voice_recognize_error_no_match), mCalls.get(1));
    }

    /**
     * The ordered broadcast's result extras carry codes under DETAILS_META_DATA; once the looper
     * runs the receiver, they become the static phone-supported list in the same order.
     */
    @Test
    public void languageDetailsGivenUnderTheMetaDataKeyAreRead() {
        VoiceRecognizeManager m = manager(0);
        Bundle extras = new Bundle();
        extras.putStringArrayList("DETAILS_META_DATA", new ArrayList<>(Arrays.asList("ja-JP", "ko-KR")));
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new android.content.Intent("details"), null,
                m.new LanguageDetailsChecker(), null, android.app.Activity.RESULT_OK, null, extras);
        AppHost.idle();
        assertEquals(Arrays.asList("ja-JP", "ko-KR"), VoiceRecognizeManager.getPhoneSupportLanguageArrayList());
    }

    /**
     * Codes map to display names in list order, and xx-YY, having none, is skipped; setLang maps a
     * name back, so the cmn_hans_tw name yields cmn-Hant-TW.
     */
    @Test
    public void languageNamesMapBackToTheirCodes() {
        VoiceRecognizeManager m = manager(0);
        VoiceRecognizeManager.setPhoneSupportLanguageArrayList(new ArrayList<>(Arrays.asList("en-US", "xx-YY", "ja-JP", "cmn-Hant-TW")));
        List<String> names = m.getSupportedLanguages();
        assertEquals("a code without a name is left out",
                Arrays.asList(text(R.string.voice_recognize_en_us), text(R.string.voice_recognize_ja_jp), text(R.string.voice_recognize_cmn_hans_tw)), names);
        m.setLang(text(R.string.voice_recognize_ja_jp));
        assertEquals("ja-JP", m.getCurrentLanguageCode());
        m.setLang(text(R.string.voice_recognize_cmn_hans_tw));
        assertEquals("cmn-Hant-TW", m.getCurrentLanguageCode());
    }

    /**
     * From 5, passing true raises the music stream to 6 and false restores 5; en-GB gets the
     * British English name, not the generic one.
     */
    @Test
    public void beepVolumeFollowsUnmuteAndBritishEnglishStaysEnglish() {
        VoiceRecognizeManager m = manager(0);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        m.adjustGoogleBeepSound(true);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        m.adjustGoogleBeepSound(false);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(text(R.string.voice_recognize_en_gb), m.convertLocaleToVoiceLang("en-GB"));
    }

    /**
     * Removes the service AppHost.phone installs, so none can be bound; engine 0 must still start
     * listening.
     */
    @Test
    public void googleEngineStartsWhenNoRecognitionServiceCanBeBound() {
        VoiceRecognizeManager m = manager(0);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeService(new ComponentName(
                "com.google.android.googlequicksearchbox", "com.google.android.voicesearch.serviceapi.GoogleRecognitionService"));
        m.startRecord();
        assertTrue(m.isListening());
    }
}
