/*
 * Callbacks a caller implements to follow one recognition session, from readiness to a result or
 * error.
 */
package com.zenvetia.baiduspeechaar;

public interface VoiceRecognizeListener {
    void onReadyForSpeech();

    void onBeginningOfSpeech();

    void onRecognize();

    void onRmsChanged(float rmsdB);

    void onEndOfSpeech();

    void onResult(String result);

    void onError(int errorCode, String errMsg);
}
