package com.naver.speech.clientapi;

import android.content.Context;
import android.os.Build;

public class SpeechRecognizer {

    private static final String CLIENT_LIB_NAME = "NaverspeechJNI";
    private static final String CLIENT_LIB_VER = "1.1.0";

    /**
     * Codes are grouped by tens: 1x network, 2x audio, 30 security, 4x result and timeout, 50
     * unknown event, 6x and 7x server and auth. They reach onError unchanged.
     */
    public static final int ERROR_NETWORK_INITIALIZE = 10;
    public static final int ERROR_NETWORK_FINALIZE = 11;
    public static final int ERROR_NETWORK_READ = 12;
    public static final int ERROR_NETWORK_WRITE = 13;
    public static final int ERROR_NETWORK_NACK = 14;
    public static final int ERROR_INVALID_PACKET = 15;

    public static final int ERROR_SECURITY = 30;

    public static final int ERROR_UNKOWN_EVENT = 50;
    public static final int ERROR_INVALID_RESULT = 40;
    public static final int ERROR_TIMEOUT = 41;
    public static final int ERROR_NO_CLIENT_RUNNING = 42;

    public static final int ERROR_AUDIO_INITIALIZE = 20;
    public static final int ERROR_AUDIO_FINIALIZE = 21;
    public static final int ERROR_AUDIO_RECORD = 22;

    public static final int ERROR_VERSION = 60;
    public static final int ERROR_CLIENTINFO = 61;
    public static final int ERROR_SERVER_POOL = 62;
    public static final int ERROR_SESSION_EXPIRED = 63;
    public static final int ERROR_SPEECH_SIZE_EXCEEDED = 64;
    public static final int ERROR_EXCEED_TIME_LIMIT = 65;
    public static final int ERROR_WRONG_SERVICE_TYPE = 66;
    public static final int ERROR_WRONG_LANGUAGE_TYPE = 67;
    public static final int ERROR_OPENAPI_AUTH = 70;
    public static final int ERROR_QUOTA_OVERFLOW = 71;

    static {
        // This loads "NaverspeechJNI-1.1.0". CLIENT_LIB_VER is also passed to setupJNI as the
        // client version, so changing it changes both.
        System.loadLibrary(CLIENT_LIB_NAME + '-' + CLIENT_LIB_VER);
    }

    private AudioCapture mAudioCapture;

    /**
     * Null is allowed and makes every callback below a no-op. Subclasses can read or replace it.
     */
    protected SpeechRecognitionListener speechRecognitionListener;

    public SpeechRecognizer(Context context, String hostname) throws SpeechRecognitionException {

    	mAudioCapture = new AudioCapture();

        // A null message means setup succeeded; any other value aborts construction with that
        // message.
        String errorMessage = setupJNI(CLIENT_LIB_VER, Build.MODEL, Build.VERSION.RELEASE, hostname, context);
        if (errorMessage != null) {
            throw new SpeechRecognitionException(errorMessage);
        }
    }

    /**
     * Method used to initialize speech recognition engine in advance.
     */
    public void initialize() {

        initializeJNI();
    }

    /**
     * Method used to release internal engine resources explicitly when the client won't use speech recognition engine anymore.
     */
    public void release() {

        releaseJNI();
    }

    /**
     * Method used to register an event handler for a speech recognition session.
     * There is no default SpeechRecognitionListener. Therefore, you must register an event handler as soon as the Recognizer is created.
     * @param speechRecognitionListener the event handler to register
     */
    public void setSpeechRecognitionListener(SpeechRecognitionListener speechRecognitionListener) {
        this.speechRecognitionListener = speechRecognitionListener;
    }

    /**
     * Method used to specify the endpoint detection type to use when using hybrid speech type.
     * You must select the endpoint detection type in onEndPointDetectTypeSelected callback method.
     * @param epdType endpoint detection type to use when using hybrid speech type
     * @return Whether the endpoint detection type was selected.
     */
    public boolean selectEPDTypeInHybrid(SpeechConfig.EndPointDetectType epdType) {

        return selectEPDTypeInHybridJNI(epdType.toInteger());
    }

    /**
     * Method used to finish speech capturing and start speech signal processing for speech recognition immediately.
     * @return If isn't running, false that can't stop.
     */
    public boolean stop() {

        // When not running, this returns false without calling native code.
        if (isRunning()) {
            return sendUserEPDJNI();
        }

        return false;
    }

    /**
     * Cancels the current speech recognition.
     * @return Result of the cancel request.
     */
    public boolean cancel() {

        // Unlike stop, this calls native code whether or not recognition is running.
        return stopListeningJNI();
    }

    /**
     * Returns whether the speech recognizer is running or not.
     * @return If JNI is running, Return true. If not, Return false.
     */
    public boolean isRunning() {

        return isRunningJNI();
    }

    /**
     * Starts speech recognition with the given configuration.
     * @param config the speech recognition configuration
     * @return If JNI is succeed started, Return true. If not, Return false.
     * @throws SpeechRecognitionException Speech recognizer is already running, or ServiceType or LanguageType or EndPointDetectType is null.
     */
    public boolean recognize(SpeechConfig config) throws SpeechRecognitionException {

        // This is checked before the config fields. A null config throws NullPointerException at
        // the next check.
        if (true == isRunning()) {
            throw new SpeechRecognitionException("Speech Recognizer is already running");
        }

        if (null == config.getServiceType()) {
            throw new SpeechRecognitionException("ServiceType is null");
        }

        if (null == config.getLanguageType()) {
            throw new SpeechRecognitionException("LanguageType is null");
        }

        if (null == config.getEndPointDetectType()) {
            throw new SpeechRecognitionException("EndPointDetectType is null");
        }

        // Enum values reach native code only as their toInteger values, so changing those numbers
        // changes what native code receives.
        return startListeningJNI(config.getServiceType().toInteger(), config.getLanguageType().toInteger(), config.isQuestionDetection(), config.getEndPointDetectType().toInteger(), config.getExtraInfo());
    }

    private int startAudioRecording() {

        try {
            mAudioCapture.beforeStart();

        } catch (Exception e) {
            // Failure is reported only as AudioCapture.ERROR; the exception itself is only
            // printed.
            e.printStackTrace();
            return AudioCapture.ERROR;
        }

        return AudioCapture.OK;
    }

    private int stopAudioRecording() {

        try {
            mAudioCapture.beforeFinish();

        } catch (Exception e) {
            e.printStackTrace();
            return AudioCapture.ERROR;
        }

        return AudioCapture.OK;
    }

    private short[] record() {

    	try {
    		return mAudioCapture.record();
    	} catch (Exception e) {
            e.printStackTrace();
            // A failed read is signalled by returning null instead of throwing.
            return null;
        }
    }

    protected void onInactive() {

        if (null != speechRecognitionListener) {
            speechRecognitionListener.onInactive();
        }
    }

    protected void onReady() {

        if (null != speechRecognitionListener) {
            speechRecognitionListener.onReady();
        }
    }

    protected void onRecord(short[] speech) {

        if (null != speechRecognitionListener) {
            speechRecognitionListener.onRecord(speech);
        }
    }

    protected void onPartialResult(String result) {
        if (null != speechRecognitionListener) {
            speechRecognitionListener.onPartialResult(result);
        }
    }

    protected void onEndPointDetected() {
        if (null != speechRecognitionListener) {
            speechRecognitionListener.onEndPointDetected();
        }
    }

    protected void onResult(Object[] speechRecognitionResults) {

        if (null != speechRecognitionListener) {
            // The raw Object[] is wrapped only when a listener exists to receive it.
            SpeechRecognitionResult speechRecognitionResult = new SpeechRecognitionResult(speechRecognitionResults);
            speechRecognitionListener.onResult(speechRecognitionResult);
        }
    }

    protected void onError(int errorCode) {

        if (null != speechRecognitionListener) {
            speechRecognitionListener.onError(errorCode);
        }
    }

    protected void onEndPointDetectTypeSelected(int epdType) {

        if (null != speechRecognitionListener) {

            // 0 maps to AUTO and 1 maps to MANUAL; any other value produces no callback.
            switch (epdType) {
                case 0:
                    speechRecognitionListener.onEndPointDetectTypeSelected(SpeechConfig.EndPointDetectType.AUTO);
                    break;

                case 1:
                    speechRecognitionListener.onEndPointDetectTypeSelected(SpeechConfig.EndPointDetectType.MANUAL);
                    break;
            }
        }
    }

    private static native String setupJNI(String clientVersion, String deviceModel, String osVersion, String rootca, Context context);

    private native void initializeJNI();

    private native void releaseJNI();

    private native boolean selectEPDTypeInHybridJNI(int epdType);

    private native boolean sendUserEPDJNI();

    private native boolean stopListeningJNI();

    private native boolean isRunningJNI();

    private native boolean startListeningJNI(int serviceType, int languageType, boolean isQuestionDetectionOn, int epdType, String extraInfo);
}
