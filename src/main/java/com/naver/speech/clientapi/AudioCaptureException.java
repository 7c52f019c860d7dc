/*
 * A checked exception that carries only a message, with no cause.
 */
package com.naver.speech.clientapi;

class AudioCaptureException extends Exception {

    AudioCaptureException(String message) {
        super(message);
    }
}
