package com.naver.speech.clientapi;

/**
 * The main client interface of the Clova Speech Recognition API.
 * Either onError or onResult callback method corresponds to the responses of a single request that is sent to Clova Speech Recognition service.
 */
public interface SpeechRecognitionListener {

    /**
     * This callback method is called when the speech recognizer becomes inactive.
     */
    void onInactive();

    /**
     * This callback method is called when the Clova Speech Recognition service is started and ready.
     * If receiving onReady method implies that you are ready speaking the preferred words.
     */
    void onReady();

    /**
     * This callback method is called with recorded audio during speech.
     * @param speech The short array that contains recorded audio.
     */
    void onRecord(short[] speech);

    /**
     * This callback method is called when the Clova Speech Recognition service has determined that the user has completed speech.
     */
    void onEndPointDetected();

    /**
     * This callback method is called when the response of the API server has been finished.
     * @param results The Clova Speech Recognition qualifier result data including the recognition rate and text.
     */
    void onResult(SpeechRecognitionResult results);

    /**
     * This callback method is called during iterative speech recognition process.
     * @param partialResult The iterative speech recognition result of the text.
     */
    void onPartialResult(String partialResult);

    /**
     * This callback method is called when an error occurs during Clova Speech Recognition service processing. In this case, you need to handle it yourself.
     * @param errorCode Error code parameter
     */
    void onError(int errorCode);

    /**
     * When receiving onEndPointDetectTypeSelected method, you will decide which endpoint detection type to use by calling SpeechRecognizer.selectEPDTypeInHybrid.
     * @param epdType The endpoint detection type.
     */
    void onEndPointDetectTypeSelected(SpeechConfig.EndPointDetectType epdType);
}
