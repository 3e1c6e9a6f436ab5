/*
 * Callbacks for each stage of a speech recognition session: readiness, speech start and end,
 * partial and final results, completion or error, volume, raw audio, exit, and offline model
 * loading and unloading.
 */
package com.zenvetia.baiduspeechaar.baiduObject;

public interface IRecogListener {
    void onAsrReady();

    void onAsrBegin();

    void onAsrEnd();

    void onAsrPartialResult(String[] results, RecogResult recogResult);

    void onAsrFinalResult(String[] results, RecogResult recogResult);

    void onAsrFinish(RecogResult recogResult);

    void onAsrFinishError(int errorCode, int subErrorCode, String errorMessage, String descMessage, RecogResult recogResult);

    void onAsrLongFinish();

    void onAsrVolume(int volumePercent, int volume);

    /**
     * Only the bytes of data from offset for length bytes are valid audio.
     */
    void onAsrAudio(byte[] data, int offset, int length);

    void onAsrExit();

    void onAsrOnlineNluResult(String nluResult);

    void onOfflineLoaded();

    void onOfflineUnLoaded();
}
