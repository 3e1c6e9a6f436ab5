/*
 * Integer identifiers, 0 and 1, for choosing a speech recognition engine.
 */
package com.zenvetia.baiduspeechaar;

public class Define {
    public static class SpeechEngine {
        public static final int GOOGLE_SPEECH_RECOGNIZE = 0;
        public static final int BAIDU_SPEECH_RECOGNIZE = 1;
    }
}
