/*
 * Checks the recognizer's public contract: the callback order for AUTO, MANUAL and HYBRID
 * sessions, how stop and cancel end a running session, and the refusal of a config missing a
 * required field. Each test gets a newly built and initialized recognizer with an Events listener,
 * and tearDown releases it. Events is filled from whatever thread delivers the callbacks, so its
 * list is guarded by the object's lock and read back only as a copy. Every expected result holds
 * the one candidate set in the system property.
 */
package com.naver.speech.clientapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.naver.speech.clientapi.SpeechConfig.EndPointDetectType;
import com.naver.speech.clientapi.SpeechConfig.LanguageType;
import com.naver.speech.clientapi.SpeechConfig.ServiceType;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognizerTest {

    /** The callbacks in the order they came, a run of onRecord counted once. */
    static class Events implements SpeechRecognitionListener {
        /**
         * Adjacent repeats collapse but separated ones do not: record, record, endPoint, record is
         * stored as record, endPoint, record.
         */
        final List<String> seen = new ArrayList<>();
        /**
         * Only the first onInactive matters, since the count is 1.
         */
        final CountDownLatch inactive = new CountDownLatch(1);

        synchronized void add(String event) {
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(event)) {
                seen.add(event);
            }
        }

        public void onInactive() { add("inactive"); inactive.countDown(); }
        public void onReady() { add("ready"); }
        public void onRecord(short[] speech) { add("record"); }
        public void onEndPointDetected() { add("endPoint"); }
        public void onResult(SpeechRecognitionResult results) { add("result " + results.getResults()); }
        public void onPartialResult(String partialResult) { add("partial"); }
        public void onError(int errorCode) { add("error " + errorCode); }
        public void onEndPointDetectTypeSelected(SpeechConfig.EndPointDetectType epdType) { add("select " + epdType); }

        synchronized boolean recorded() {
            return seen.contains("record");
        }

        void awaitRecording() throws InterruptedException {
            // Polls at most 500 times 10 ms, about 5 seconds, and returns quietly if nothing was
            // recorded; the later assertions then fail instead.
            for (int i = 0; i < 500 && !recorded(); i++) {
                Thread.sleep(10);
            }
        }

        List<String> awaitInactive() throws InterruptedException {
            // The test fails if no onInactive arrives within 10 seconds.
            assertTrue(inactive.await(10, TimeUnit.SECONDS));
            synchronized (this) {
                return new ArrayList<>(seen);
            }
        }
    }

    private SpeechRecognizer recognizer;
    private Events events = new Events();

    @Before
    public void setUp() throws Exception {
        // This is set before the recognizer is built in the next line.
        System.setProperty("naverspeech.standin.text", "안녕하세요");
        recognizer = new SpeechRecognizer(RuntimeEnvironment.getApplication(), "stand-in");
        recognizer.setSpeechRecognitionListener(events);
        recognizer.initialize();
    }

    @After
    public void tearDown() {
        recognizer.release();
    }

    private static SpeechConfig config(EndPointDetectType type) {
        return new SpeechConfig(ServiceType.DICTATION, LanguageType.KOREAN, false, type, null);
    }

    @Test
    public void recognizeDeliversTheCallbacksInOrder() throws Exception {
        assertTrue(recognizer.recognize(config(EndPointDetectType.AUTO)));
        assertEquals(Arrays.asList("ready", "record", "endPoint", "result [안녕하세요]", "inactive"), events.awaitInactive());
    }

    @Test
    public void manualSessionRunsUntilStop() throws Exception {
        // A MANUAL session keeps recording until stop, so isRunning can be checked while it is
        // live.
        recognizer.recognize(config(EndPointDetectType.MANUAL));
        events.awaitRecording();
        assertTrue(recognizer.isRunning());
        try {
            // A second recognize while one runs throws rather than returning false.
            recognizer.recognize(config(EndPointDetectType.MANUAL));
            fail();
        } catch (SpeechRecognitionException e) {
            assertEquals("Speech Recognizer is already running", e.getMessage());
        }
        // stop returns true on a live session, and the session still delivers endPoint and its
        // result before going inactive.
        assertTrue(recognizer.stop());
        assertEquals(Arrays.asList("ready", "record", "endPoint", "result [안녕하세요]", "inactive"), events.awaitInactive());
        assertFalse(recognizer.isRunning());
    }

    @Test
    public void hybridGoesOnWithTheSelectedType() throws Exception {
        recognizer.setSpeechRecognitionListener(new Events() {
            @Override
            public void onEndPointDetectTypeSelected(EndPointDetectType epdType) {
                super.onEndPointDetectTypeSelected(epdType);
                // Answering from inside the callback is enough: the session then goes on as AUTO.
                recognizer.selectEPDTypeInHybrid(EndPointDetectType.AUTO);
            }
        });
        // Points events at the listener now registered, read through the package-visible field;
        // otherwise awaitInactive would wait on the setUp listener, which no longer receives
        // callbacks.
        events = (Events) recognizer.speechRecognitionListener;
        recognizer.recognize(config(EndPointDetectType.HYBRID));
        assertEquals(Arrays.asList("ready", "select AUTO", "record", "endPoint", "result [안녕하세요]", "inactive"), events.awaitInactive());
    }

    @Test
    public void cancelEndsWithNoResult() throws Exception {
        recognizer.recognize(config(EndPointDetectType.MANUAL));
        events.awaitRecording();
        assertTrue(recognizer.cancel());
        assertEquals(Arrays.asList("ready", "record", "inactive"), events.awaitInactive());
        // After cancel, no session is running, so stop returns false.
        assertFalse(recognizer.stop());
    }

    @Test
    public void aConfigMissingAFieldIsRefused() {
        // Index-aligned with configs; each config leaves out exactly one required field.
        String[] messages = {"ServiceType is null", "LanguageType is null", "EndPointDetectType is null"};
        SpeechConfig[] configs = {
                new SpeechConfig(null, LanguageType.KOREAN, false, EndPointDetectType.AUTO, null),
                new SpeechConfig(ServiceType.DICTATION, null, false, EndPointDetectType.AUTO, null),
                new SpeechConfig(ServiceType.DICTATION, LanguageType.KOREAN, false, null, null)};
        for (int i = 0; i < configs.length; i++) {
            try {
                recognizer.recognize(configs[i]);
                fail(messages[i]);
            } catch (SpeechRecognitionException e) {
                assertEquals(messages[i], e.getMessage());
            }
        }
        // Refused configs leave nothing running.
        assertFalse(recognizer.isRunning());
    }
}
