/*
 * Callbacks for one speech recognition session: readiness, start and end of speech, input level
 * changes, recognized text, and errors with an id and a description.
 */
package com.zenvetia.viatalkbt.listener;

public interface VoiceRecognizeListener {
    void onResult(String result);
    void onBeginningOfSpeech();
    void onError(int errorId, String description);
    void onReadyForSpeech();
    void onRmsChanged(float rmsdB);
    void onEndOfSpeech();
    void onRecognize();
}
