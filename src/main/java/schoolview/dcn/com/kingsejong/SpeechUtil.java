/*
 * Wraps the platform speech recognizer for a SoundMeterActivity. setSpeech must run first to build
 * the recognizer, its intent and a listener. speechPlay and speechStop then start and stop
 * listening on the UI thread, and speechDestroy releases the recognizer. Recognized text flows
 * back through the activity's textData method, and an empty string is sent when a speech timeout
 * occurs. The other listener callbacks only log.
 */
package schoolview.dcn.com.kingsejong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Locale;

import schoolview.dcn.com.kingsejong.SoundMeter.SoundMeterActivity;

public class SpeechUtil {


    private Intent mSpeechRecognizerIntent; //음성인식 intent
    private SpeechRecognizer mSpeechRecognizer; //android 제공 음성인식 class

    public void setSpeech(final Activity activity, WebView wv) {

        Log.e("setSpeech", "setSpeech");
        // Destroys a recognizer left from an earlier setSpeech call before creating a new one, so
        // repeated setup does not keep the old instance bound.
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.destroy();
        }
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity);
        mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Same value as RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, requesting free-form dictation.
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");

        // 국가, 언어 등을 지정해줍니다.
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());


        mSpeechRecognizer.setRecognitionListener(new RecognitionListener() {//listener 만들어줌.

            @Override
            public void onReadyForSpeech(Bundle params) {
                Log.e("setSpeech", "onReadyForSpeech");
            }

            @Override
            public void onBeginningOfSpeech() {
                //사용자가 말하기 시작할때 호출
                Log.e("setSpeech", "onBeginningOfSpeech");
            }

            @Override
            public void onRmsChanged(float rmsdB) {
                Log.e("setSpeech", "onRmsChanged");
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
                Log.e("setSpeech", "onBufferReceived");
            }

            @Override
            public void onEndOfSpeech() {
                Log.e("setSpeech", "onEndOfSpeech");
            }

            @Override
            public void onError(int error) {
                Log.e("setSpeech", "onError :: " + error);
                // Only the speech timeout is reported to the activity, as an empty string, while
                // every other error code is just logged.
                if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                    ((SoundMeterActivity) activity).textData("");
                }
            }

            @Override
            public void onResults(Bundle results) {
                //말하기가 끝났을때 호출
                Log.e("setSpeech", "onResults");
                // 인식 결과 중 첫 번째 후보를 SoundMeterActivity에 넘겨줍니다.
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // getStringArrayList returns null when the bundle has no recognition results, and
                // then the activity is not called. Otherwise the first entry, the recognizer's top
                // candidate, is passed on.
                if (matches != null) {
                    Log.e("setSpeech", matches.get(0));
                    String input = matches.get(0);
                    ((SoundMeterActivity) activity).textData(input);
                }

            }


            @Override
            public void onPartialResults(Bundle arg0) {
            }

            @Override
            public void onEvent(int arg0, Bundle arg1) {
            }

        });


    }

    /**
     * Requires setSpeech to have run first. startListening is posted to the UI thread because the
     * platform recognizer must be driven from the main thread.
     */
    public void speechPlay(Activity activity) {

        activity.runOnUiThread(new Runnable() {
            public void run() {
                mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
            }
        });

    }

    /**
     * Stops capturing audio, so the recognizer finishes with what it has heard and reports through
     * onResults or onError.
     */
    public void speechStop(Activity activity) {

        activity.runOnUiThread(new Runnable() {
            public void run() {
                mSpeechRecognizer.stopListening();
            }
        });

    }

    /**
     * Unbinds the recognizer from its service; called when the activity is destroyed.
     */
    public void speechDestroy() {
        // After this call, setSpeech must run again before speechPlay or speechStop can be used.
        mSpeechRecognizer.destroy();
    }

}
