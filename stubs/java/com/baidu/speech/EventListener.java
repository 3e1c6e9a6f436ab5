/*
 * Stand-in for the speech SDK's com.baidu.speech.EventListener, which no registry serves.
 * See the README, "Stand-ins".
 */
package com.baidu.speech;

public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
