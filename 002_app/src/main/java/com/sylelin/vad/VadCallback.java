/*
 * Declares two void, argument-free callbacks that an implementer receives for speech start and
 * end.
 */
package com.sylelin.vad;

public interface VadCallback {
    void onSpeechStart();
    void onSpeechEnd();
}
