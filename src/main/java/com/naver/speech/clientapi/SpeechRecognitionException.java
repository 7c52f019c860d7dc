/*
 * A public checked exception with only a message; the recognizer's refusals state their reason in
 * it, and the tests compare that text exactly.
 */
package com.naver.speech.clientapi;

public class SpeechRecognitionException extends Exception {

    public SpeechRecognitionException(String message) {
        super(message);
    }
}
