/*
 * Runs one dictation session from start to end. It builds a recognizer on the test application,
 * attaches a listener that prints every callback, starts recognition with automatic end-point
 * detection, and blocks until the session reports inactive before releasing the recognizer.
 */
package com.naver.speech.clientapi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A caller of the speech client library, run on Robolectric with the stand-in engine:
 * mvn -q test -Dtest=SpeechExample -Dsurefire.failIfNoSpecifiedTests=false -Dnaverspeech.standin.text=안녕하세요
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechExample {

    @Test
    public void recognizeOnce() throws Exception {
        // Only onInactive counts this down, and in the tests' expected sequences that callback
        // ends each session.
        final CountDownLatch done = new CountDownLatch(1);
        SpeechRecognizer recognizer = new SpeechRecognizer(RuntimeEnvironment.getApplication(), "stand-in");
        recognizer.setSpeechRecognitionListener(new SpeechRecognitionListener() {
            public void onInactive() { System.out.println("inactive"); done.countDown(); }
            public void onReady() { System.out.println("ready: speak now"); }
            public void onRecord(short[] speech) { System.out.println("recorded " + speech.length + " samples"); }
            public void onEndPointDetected() { System.out.println("end point detected"); }
            public void onResult(SpeechRecognitionResult results) { System.out.println("result: " + results.getResults()); }
            public void onPartialResult(String partialResult) { System.out.println("partial: " + partialResult); }
            public void onError(int errorCode) { System.out.println("error " + errorCode); }
            // Left empty because this session uses AUTO; the tests see this callback only in a
            // HYBRID session.
            public void onEndPointDetectTypeSelected(SpeechConfig.EndPointDetectType epdType) { }
        });
        recognizer.initialize();
        recognizer.recognize(new SpeechConfig(SpeechConfig.ServiceType.DICTATION, SpeechConfig.LanguageType.KOREAN,
                false, SpeechConfig.EndPointDetectType.AUTO, null));
        // The await result is ignored, so after 10 seconds with no onInactive the example still
        // releases the recognizer and ends.
        done.await(10, TimeUnit.SECONDS);
        recognizer.release();
    }
}
