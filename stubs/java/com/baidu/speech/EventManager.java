/*
 * Stand-in for the speech SDK's com.baidu.speech.EventManager, which no registry serves.
 * See the README, "Stand-ins".
 */
package com.baidu.speech;

public interface EventManager {
    void registerListener(EventListener listener);

    void unregisterListener(EventListener listener);

    void send(String name, String params, byte[] data, int offset, int length);
}
