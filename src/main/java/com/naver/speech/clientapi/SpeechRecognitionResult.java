package com.naver.speech.clientapi;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's answer to one session: its recognition candidates, best first.
 */
public class SpeechRecognitionResult {

    private final List<String> results = new ArrayList<String>();

    public SpeechRecognitionResult(Object[] speechRecognitionResults) {
        for (Object result : speechRecognitionResults) {
            results.add(String.valueOf(result));
        }
    }

    public List<String> getResults() {
        return results;
    }
}
