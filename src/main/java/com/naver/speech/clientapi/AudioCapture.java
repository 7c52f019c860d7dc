package com.naver.speech.clientapi;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

class AudioCapture {

    private final static String TAG = AudioCapture.class.getSimpleName();

    // 음성인식 서비스에서 권장하는 16KHz, 1 Channel, signed 16 bit 오디오 녹음을 시도한다.
    final static int OK = 0;
    final static int ERROR = -1;
    private final static int SAMPLING_FREQ = 16000; // 16KHz 로 음성을 녹음한다.
    /**
     * 16000 samples/s × 1 channel × 2 bytes per sample = 32000 bytes, which is one second of
     * audio.
     */
    private final static int AUDIO_RECORD_BUFFER_SIZE_IN_BYTE = SAMPLING_FREQ * 1 * 2; // 버퍼 사이즈는 1 초로 설정한다.
    /**
     * This is counted in shorts, that is samples: 16000 × 2 / 10 = 3200 samples, which is 200 ms
     * at 16 kHz.
     */
    private final static int AUDIO_READ_SIZE_IN_SHORTS = SAMPLING_FREQ * 1 * 2 / 10; // audio.read 함수에서의 요청 사이즈는 200ms 로 설정한다.

    private AudioRecord mAudioRecord;
    /**
     * Every read reuses this array, so the array returned by record is overwritten on the next
     * call. A short read returns a copy of just the samples read.
     */
    private short[] mAudioBuffer = new short[AUDIO_READ_SIZE_IN_SHORTS];

    /**
     * 하이브리드 음성인식용 녹음을 시작하기 전에 호출하는 함수다.
     * @throws Exception 녹음 설정에서 오류가 나는 경우, 발생한다.
     */
    void beforeStart() throws Exception {

        // 녹음을 설정하고 시작하며, 오류 발생시 Exception 을 던진다.
        int bufferSize = Math.max(AUDIO_RECORD_BUFFER_SIZE_IN_BYTE, AudioRecord.getMinBufferSize(
                                                                        SAMPLING_FREQ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));

        // The buffer is at least one second, raised to the device minimum when that is larger,
        // since AudioRecord rejects smaller sizes.
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLING_FREQ,
                                       AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            mAudioRecord.startRecording();
        } catch (Exception e) {
            // A recorder that could not start is released here; beforeFinish is not reached.
            mAudioRecord.release();
            throw e;
        }
    }

    /**
     * 하이브리드 음성인식 녹음이 끝났을 때 호출되는 함수다.
     * @throws Exception 녹음 종료 설정에서 오류가 나는 경우, 발생한다.
     */
    void beforeFinish() throws Exception {

        // 녹음을 중지하고 종료하며, 오류 발생시 Exception 을 던진다.
        mAudioRecord.stop();
        // A released AudioRecord cannot be restarted, so beforeStart builds a new one for each
        // session.
        mAudioRecord.release();
    }

    /**
     * JNI 에서 주기적으로 호출하여 음성이 녹음되는 함수.
     * @return 오디오 샘플을 읽은 버퍼를 리턴한다.
     * @throws Exception 오디오 녹음시 문제가 생기면, 발생한다.
     */
    short[] record() throws Exception {
        int readSamples = mAudioRecord.read(mAudioBuffer, 0, AUDIO_READ_SIZE_IN_SHORTS);

        // A negative result is an error code; any other value is a sample count.
        if (readSamples < 0) {
            if (readSamples == AudioRecord.ERROR_INVALID_OPERATION) {
                throw new AudioCaptureException("AudioRecord.read didn't work : AudioRecord.ERROR_INVALID_OPERATION");
            } else if (readSamples == AudioRecord.ERROR_BAD_VALUE) {
                throw new AudioCaptureException("AudioRecord.read didn't work : AudioRecord.ERROR_BAD_VALUE");
            } else if (readSamples == AudioRecord.ERROR) {
                throw new AudioCaptureException("AudioRecord.read didn't work : AudioRecord.ERROR");
            } else {
                // Negative codes not listed above still fail, with the raw number in the message.
                throw new AudioCaptureException("AudioRecord.read didn't work : " + readSamples);
            }
        }

        if (readSamples < AUDIO_READ_SIZE_IN_SHORTS) {
            return Arrays.copyOf(mAudioBuffer, readSamples);
        }
        return mAudioBuffer;
    }
}
