/*
 * Tests SoundMeterActivity, which is started with a Korean word, a sound file and the language
 * CHN. It plays the sound file from the assets folder, records the microphone into mySejong.wav in
 * the obb folder and plays that file back through AudioTrack. It also checks speech with a
 * SpeechRecognizer and grades it in a popup. compareVoice taps the compare button and feeds the
 * recognizer an answer, and heard builds a result list. Offline, a network popup shows instead.
 */
package schoolview.dcn.com.kingsejong.SoundMeter;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import schoolview.dcn.com.kingsejong.R;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class SoundMeterActivityTest {

    private SoundMeterActivity meter;

    @Before
    public void setUp() {
        Device.freshProcess();
        Device.playableMedia();
        Device.obbDir().mkdirs();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SoundMeterActivity.class)
                .putExtra("word", "학교").putExtra("soundFile", "resource/sounds/word/word_0002.mp3").putExtra("langSelect", "CHN");
        meter = Robolectric.buildActivity(SoundMeterActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        // Clears the shadow's static state, including the audio-data listener added in the
        // playback test, so it stays out of later tests.
        ShadowAudioTrack.resetTest();
    }

    private String text(int id) {
        return ((TextView) meter.findViewById(id)).getText().toString();
    }

    private File recording() {
        return new File(Device.obbDir(), "mySejong.wav");
    }

    @Test
    public void textsComeInTheChosenLanguage() {
        assertEquals("학교", text(R.id.studyWord));
        assertEquals("听汉语标准发音", text(R.id.koreanVoice));
        assertEquals("发音比较", text(R.id.voiceCompare));
        assertEquals("不支持脱机语音识别", text(R.id.wifiMessage));
    }

    @Test
    public void theNativeSpeakersFilePlaysFromTheObbFolder() {
        meter.findViewById(R.id.filePlay).performClick();
        Device.idleUntil(() -> meter.bAudioPlaying);
        // The sound file's relative path is resolved under the assets folder.
        String path = new File(Device.assetsDir(), "resource/sounds/word/word_0002.mp3").getAbsolutePath();
        assertEquals(DataSource.toDataSource(path), shadowOf(meter.mMediaPlayer).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(meter.mMediaPlayer).getState());
    }

    @Test
    public void recordingWrites61ReadsAndShowsThePlayButton() {
        Device.grant(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        meter.findViewById(R.id.voiceRecStart).performClick();
        // The microphone image shows while recording runs.
        assertEquals(View.VISIBLE, meter.findViewById(R.id.voiceMic).getVisibility());
        Device.idleUntil(() -> meter.findViewById(R.id.voiceRecPlay).getVisibility() == View.VISIBLE);

        // This is the minimum buffer for 44100 Hz, mono, 16-bit input, the size the test treats as
        // one read.
        int bufferSize = android.media.AudioRecord.getMinBufferSize(44100, android.media.AudioFormat.CHANNEL_IN_MONO,
                android.media.AudioFormat.ENCODING_PCM_16BIT);
        // The file is exactly 61 buffers long, with no extra bytes.
        assertEquals(61L * bufferSize, recording().length());
        assertEquals(View.GONE, meter.findViewById(R.id.voiceMic).getVisibility());
    }

    @Test
    public void theRecordingPlaysBack() throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(recording(), "rw")) {
            // A 10000-byte file is enough for playback, whose content is never checked.
            file.setLength(10000);
        }
        AtomicInteger played = new AtomicInteger();
        // Adds up the bytes written to AudioTrack, which must reach the whole file.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        meter.findViewById(R.id.voiceRecPlay).performClick();
        Device.idleUntil(() -> played.get() == 10000);
    }

    @Test
    public void aRefusedMicrophoneDoesNothing() {
        meter.findViewById(R.id.voiceRecStart).performClick();
        // The first tap asks for the microphone permission.
        assertEquals(RECORD_AUDIO, shadowOf(meter).getLastRequestedPermission().requestedPermissions[0]);
        // After the denial, no microphone image shows and no file is written.
        meter.onRequestPermissionsResult(meter.REQUEST_MICROPHONE, new String[] {RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(View.GONE, meter.findViewById(R.id.voiceMic).getVisibility());
        assertFalse(recording().exists());
    }

    private String compareVoice(Runnable recognizerAnswer) {
        Device.grant(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        meter.findViewById(R.id.voiceCompare).performClick();
        Device.idleUntil(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
        recognizerAnswer.run();
        // Runs the posted result handling before the popup is read.
        Device.idleUntil(() -> true);
        assertEquals(View.VISIBLE, meter.findViewById(R.id.layoutNaver).getVisibility());
        return text(R.id.naverVoiceResult);
    }

    /**
     * Candidates are listed in the recognizer's order.
     */
    private static void heard(String... candidates) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(candidates)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    @Test
    public void theSameWordIsExcellent() {
        // The word matches the first candidate.
        assertEquals("Excellent", compareVoice(() -> heard("학교", "학과")));
    }

    @Test
    public void anotherWordOrATimeoutIsNotBad() {
        // Only the first candidate counts, so the word in second place still gives "Not bad...".
        assertEquals("Not bad...", compareVoice(() -> heard("학과", "학교")));
        // Closes the popup so the second round opens it anew.
        meter.findViewById(R.id.naverPopupClose).performClick();
        assertEquals("Not bad...", compareVoice(() -> shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)));
    }

    @Test
    public void offlineShowsThePopup() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With neither Wi-Fi nor mobile network info, the device counts as offline.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        meter.findViewById(R.id.voiceCompare).performClick();
        assertEquals(View.VISIBLE, meter.findViewById(R.id.layoutNetwork).getVisibility());
        // No permission was requested, so the network check comes before any request.
        assertTrue(shadowOf(meter).getLastRequestedPermission() == null);
    }
}
