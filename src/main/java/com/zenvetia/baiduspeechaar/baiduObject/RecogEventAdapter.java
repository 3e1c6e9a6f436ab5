/*
 * Receives every speech SDK event through onEvent and routes it by event name to one
 * IRecogListener callback. For asr.partial and asr.finish it first parses params into a
 * RecogResult and chooses the callback from the result type or the error code. For asr.volume it
 * reads two numbers from the params JSON. Event names it does not handle are dropped without a
 * callback.
 */
package com.zenvetia.baiduspeechaar.baiduObject;

import android.util.Log;

import com.baidu.speech.EventListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns each event of the speech SDK into the IRecogListener call of the same meaning.
 */
public class RecogEventAdapter implements EventListener {
    private static final String TAG = "RecogEventAdapter";
    /**
     * Set once and called without a null check, so a null listener throws on the first handled
     * event.
     */
    private final IRecogListener mListener;

    public RecogEventAdapter(IRecogListener listener) {
        mListener = listener;
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        log("onEvent " + name + " " + params);
        switch (name) {
            case "asr.ready":
                mListener.onAsrReady();
                break;
            case "asr.begin":
                mListener.onAsrBegin();
                break;
            case "asr.end":
                mListener.onAsrEnd();
                break;
            case "asr.partial": {
                // params holds the JSON reply, and its result_type picks the branch below. A reply
                // whose type is none of the three, or that is not JSON, gets no callback.
                RecogResult result = RecogResult.parseJson(params);
                String[] results = result.getResultsRecognition();
                // NLU text comes in the data bytes, not in params, and is decoded with the
                // platform's default charset.
                if (result.isFinalResult())
                    mListener.onAsrFinalResult(results, result);
                else if (result.isPartialResult())
                    mListener.onAsrPartialResult(results, result);
                else if (result.isNluResult())
                    mListener.onAsrOnlineNluResult(data == null ? null : new String(data, offset, length));
                break;
            }
            case "asr.finish": {
                RecogResult result = RecogResult.parseJson(params);
                // hasError is true for any nonzero code. For example {"error":0} reaches
                // onAsrFinish, while a params string that is not JSON reaches onAsrFinishError
                // with error -1.
                if (result.hasError())
                    mListener.onAsrFinishError(result.getError(), result.getSubError(), result.getDesc(),
                            result.getOrigalJson(), result);
                else
                    mListener.onAsrFinish(result);
                break;
            }
            case "asr.long-speech.finish":
                mListener.onAsrLongFinish();
                break;
            case "asr.volume":
                try {
                    JSONObject json = new JSONObject(params);
                    // optInt gives 0 for a missing key. Params that are not JSON are only logged
                    // and produce no volume callback.
                    mListener.onAsrVolume(json.optInt("volume-percent"), json.optInt("volume"));
                } catch (JSONException | NullPointerException e) {
                    log("bad volume " + params);
                }
                break;
            case "asr.audio":
                // Raw audio is passed on as is; the listener reads length bytes starting at
                // offset.
                mListener.onAsrAudio(data, offset, length);
                break;
            case "asr.exit":
                mListener.onAsrExit();
                break;
            case "asr.loaded":
                mListener.onOfflineLoaded();
                break;
            case "asr.unloaded":
                mListener.onOfflineUnLoaded();
                break;
            default:
                break;
        }
    }

    private void log(String msg) {
        Log.d(TAG, msg);
    }
}
