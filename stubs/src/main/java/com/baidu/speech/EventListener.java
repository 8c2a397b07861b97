package com.baidu.speech;

/**
 * Stand-in for the Baidu speech SDK's event callback (bdasr jar, served only from Baidu's portal).
 */
public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
