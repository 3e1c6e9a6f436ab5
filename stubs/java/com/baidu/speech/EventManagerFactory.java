/*
 * Stand-in for the speech SDK's com.baidu.speech.EventManagerFactory, which no registry serves.
 * It is not a speech engine: on "asr.start" it answers on the main looper as the SDK does
 * (asr.ready, asr.begin, then the final result and asr.finish), with the recognised text taken
 * from the system property "speech.stub.text". With no text given it hears nothing and stays
 * listening until "asr.stop" (no match) or "asr.cancel" end the session.
 * See the README, "Stand-ins".
 */
package com.baidu.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class EventManagerFactory {
    public static final String TEXT_PROPERTY = "speech.stub.text";
    private static final int ERROR_NO_MATCH = 7;

    public static EventManager create(Context context, String name) {
        // Both arguments are ignored here and every name gets the same scripted manager that never
        // records audio, whereas the SDK's factory returns a working recogniser for the name
        // given.
        return new StubEventManager();
    }

    private static class StubEventManager implements EventManager {
        private final List<EventListener> mListeners = new ArrayList<>();
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private boolean mIsListening = false;

        @Override
        public void registerListener(EventListener listener) {
            if (listener != null && !mListeners.contains(listener))
                mListeners.add(listener);
        }

        @Override
        public void unregisterListener(EventListener listener) {
            if (listener == null)
                mListeners.clear();
            else
                mListeners.remove(listener);
        }

        @Override
        public void send(String name, String params, byte[] data, int offset, int length) {
            switch (name) {
                case "asr.start":
                    mIsListening = true;
                    post("asr.ready", "{}");
                    post("asr.begin", "{}");
                    String text = System.getProperty(TEXT_PROPERTY);
                    if (text != null && !text.isEmpty()) {
                        mIsListening = false;
                        post("asr.end", "{}");
                        post("asr.partial", result(text));
                        post("asr.finish", finish(0, 0, "Speech Recognize success."));
                        post("asr.exit", "{}");
                    }
                    break;
                case "asr.stop":
                    if (mIsListening) {
                        mIsListening = false;
                        post("asr.end", "{}");
                        post("asr.finish", finish(ERROR_NO_MATCH, 7001, "No recognition result match."));
                        post("asr.exit", "{}");
                    }
                    break;
                case "asr.cancel":
                    if (mIsListening) {
                        mIsListening = false;
                        post("asr.exit", "{}");
                    }
                    break;
                case "asr.kws.load":
                    post("asr.loaded", "{}");
                    break;
                case "asr.kws.unload":
                    post("asr.unloaded", "{}");
                    break;
                default:
                    break;
            }
        }

        private String result(String text) {
            try {
                return new JSONObject()
                        .put("results_recognition", new JSONArray().put(text))
                        .put("best_result", text)
                        .put("result_type", "final_result")
                        .put("error", 0).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private String finish(int error, int subError, String desc) {
            try {
                return new JSONObject().put("error", error).put("sub_error", subError)
                        .put("desc", desc).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private void post(final String event, final String params) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener l : new ArrayList<>(mListeners))
                        l.onEvent(event, params, null, 0, 0);
                }
            });
        }
    }
}
