/*
 * Integer codes for recognizer and wakeup states, plus one code that tags a status message.
 */
package com.zenvetia.baiduspeechaar.baiduObject;

public interface IStatus {
    public static final int STATUS_FINISHED = 6;
    public static final int STATUS_NONE = 2;
    public static final int STATUS_READY = 3;
    public static final int STATUS_RECOGNITION = 5;
    public static final int STATUS_SPEAKING = 4;
    public static final int STATUS_STOPPED = 10;
    public static final int STATUS_WAITING_READY = 8001;
    public static final int STATUS_WAKEUP_EXIT = 7003;
    public static final int STATUS_WAKEUP_SUCCESS = 7001;
    /**
     * Unlike the other constants, this names a message kind rather than a state.
     */
    public static final int WHAT_MESSAGE_STATUS = 9001;
}
