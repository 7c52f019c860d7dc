/*
 * Holds one session's request as five values set once in the constructor and read through getters.
 * Nothing here checks for null; the recognizer refuses a null service, language or end-point type
 * when recognize is called, as the tests show.
 */
package com.naver.speech.clientapi;

/**
 * What one recognition session asks of the engine. The enums reach native code only as their
 * toInteger values.
 */
public class SpeechConfig {

    public enum ServiceType {
        /**
         * The only service type, sent to the engine as 0.
         */
        DICTATION(0);

        private final int value;

        ServiceType(int value) {
            this.value = value;
        }

        public int toInteger() {
            return value;
        }
    }

    public enum LanguageType {
        /**
         * The only language, sent as 0.
         */
        KOREAN(0);

        private final int value;

        LanguageType(int value) {
            this.value = value;
        }

        public int toInteger() {
            return value;
        }
    }

    /**
     * AUTO and MANUAL are the numbers SpeechRecognizer.onEndPointDetectTypeSelected maps back;
     * HYBRID lets the listener choose one of them during the session.
     */
    public enum EndPointDetectType {
        /**
         * These integers are what the engine receives, so renumbering a constant changes the
         * request rather than just the Java side.
         */
        AUTO(0), MANUAL(1), HYBRID(2);

        private final int value;

        EndPointDetectType(int value) {
            this.value = value;
        }

        public int toInteger() {
            return value;
        }
    }

    private final ServiceType serviceType;
    private final LanguageType languageType;
    private final boolean questionDetection;
    private final EndPointDetectType endPointDetectType;
    /**
     * May be null; the example and the tests always pass null, and recognize accepts it.
     */
    private final String extraInfo;

    public SpeechConfig(ServiceType serviceType, LanguageType languageType, boolean questionDetection,
                        EndPointDetectType endPointDetectType, String extraInfo) {
        this.serviceType = serviceType;
        this.languageType = languageType;
        this.questionDetection = questionDetection;
        this.endPointDetectType = endPointDetectType;
        this.extraInfo = extraInfo;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public LanguageType getLanguageType() {
        return languageType;
    }

    public boolean isQuestionDetection() {
        return questionDetection;
    }

    public EndPointDetectType getEndPointDetectType() {
        return endPointDetectType;
    }

    public String getExtraInfo() {
        return extraInfo;
    }
}
