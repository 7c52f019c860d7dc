/*
 * Lets a learner hear a reference clip for a study word, record and replay their own voice, and
 * have speech recognition compare what they said with the word. Taps go through onClick, which
 * hides every popup and then dispatches. Recording and recognition first pass a
 * microphone-then-storage permission chain that resumes in onRequestPermissionsResult.
 * RecordingThread writes raw PCM to a file that PlayRecordingThread later streams into an
 * AudioTrack. Clip playback, replay and recognition each start a TimeProgressBar that drives
 * idProgress through main-thread handlers. Shared flags keep threads from starting twice and keep
 * the buttons in step.
 */
package schoolview.dcn.com.kingsejong.SoundMeter;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.naver.speech.clientapi.SpeechRecognitionResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import schoolview.dcn.com.kingsejong.FileManager.FileManager;
import schoolview.dcn.com.kingsejong.R;
import schoolview.dcn.com.kingsejong.Settings;
import schoolview.dcn.com.kingsejong.SoundMeter.utils.AudioWriterPCM;
import schoolview.dcn.com.kingsejong.SpeechUtil;

public class SoundMeterActivity extends AppCompatActivity implements View.OnClickListener {


  private static final String TAG = SoundMeterActivity.class.getSimpleName();

  /**
   * Filled from the intent extras in onCreate; mStudyWord is the exact string the recognition
   * result must equal for "Excellent".
   */
  String  mStudyWord  = "";
  String  mSoundFile  = "";
  /**
   * Must not be null, because onCreate calls equals on it to pick the UI language.
   */
  String  langSelect  = "";
  short[] waveformLong = null;
  int waveformLongCount = 0;
  ImageView voiceRecStart;
  ImageView voiceRecPlay;
  ImageView filePlay;
  /**
   * Holds only the most recent timer; each playback or recognition start replaces it with a new
   * thread.
   */
  TimeProgressBar timeProgressBar;
  /**
   * Shared progress bar: recording sets its max to 60 read counts, and timeProgressHandler
   * switches it to 100 on its first tick.
   */
  ProgressBar idProgress = null;
  TextView studyWord;
  MediaPlayer mMediaPlayer;

  // Audio
  private static final int SAMPLING_RATE = 44100;
  /**
   * callType values passed to beforeMicPermission are compared only against REQUEST_MICROPHONE;
   * any other value, such as RUN_NAVERI, takes the recognition path.
   */
  public final int REQUEST_MICROPHONE = 100;
  public final int REQUEST_EXTERNAL_STORAGE = 101;
  public final int REQUEST_NAVER_MICROPHONE = 110;
  public final int REQUEST_NAVER_EXTERNAL_STORAGE = 111;

  /**
   * mBufferSize is in bytes; mAudioBuffer holds one short per 16-bit sample, so it is half as long
   * and matches one full read.
   */
  private short[] mAudioBuffer;
  private int mBufferSize;

  // Sound meter
  private String mDecibelFormat;
  private TextView mDecibelView;

  boolean bAudioPlaying  = false;
  boolean bRecordPlaying = false;
  boolean bTimerProgressStop     = false;

  private RecordingThread mRecordingThread = null;

  public final int RUN_RECORD    = 100;
  public final int RUN_NAVERI    = 101;

  /**
   * Keeps a second RecordingThread from starting; cleared by doVoiceRecStop and when the recording
   * handler receives 0.
   */
  private boolean runningThread = false;

  /**
   * Set after the first chunk is written; only then is the replay button shown.
   */
  private boolean isInVoiceFile   = false;

  LinearLayout layoutNaver;
  ImageView naverPopupClose;
  TextView messageRecord;
  TextView messageAudioPlay;
  TextView naverVoiceResult;
  TextView voiceCompare;
  LinearLayout layoutNetwork;
  ImageView wifiPopupClose;
  TextView wifiMessage;
  TextView naverResultMessage;

  /**
   * True while a recognition session is open; doVoiceTran starts a session only when it is false,
   * and textData clears it.
   */
  boolean speechCheck;

  private boolean isResultDisplay = false;
  ImageView voiceMic;
  ImageView voiceClose;
  TextView koreanVoice;
  /**
   * Created on clientReady, fed audio chunks, and closed on recognitionError or clientInactive.
   */
  private AudioWriterPCM writer;

  SpeechUtil speechUtil;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setContentView(R.layout.activity_sound_meter);
    Intent oIntent = getIntent();
    mStudyWord = oIntent.getStringExtra("word");
    mSoundFile = oIntent.getStringExtra("soundFile");
    langSelect = oIntent.getStringExtra("langSelect");

    studyWord = findViewById(R.id.studyWord);
    voiceRecStart = findViewById(R.id.voiceRecStart);
    voiceRecPlay = findViewById(R.id.voiceRecPlay);
    filePlay = findViewById(R.id.filePlay);
    voiceMic = findViewById(R.id.voiceMic);

    voiceClose = findViewById(R.id.voiceClose);
    idProgress = findViewById(R.id.idProgress);

    messageRecord = findViewById(R.id.messageRecord);
    koreanVoice = findViewById(R.id.koreanVoice);
    messageAudioPlay = findViewById(R.id.messageAudioPlay);

    voiceRecStart.setOnClickListener(this);
    voiceRecPlay.setOnClickListener(this);
    filePlay.setOnClickListener(this);
    voiceMic.setOnClickListener(this);
    voiceClose.setOnClickListener(this);

    voiceMic.setVisibility(View.GONE);
    voiceRecPlay.setVisibility(View.GONE);

    // For 16-bit mono at 44100 Hz each sample takes two bytes; if this returned 3584 bytes,
    // mAudioBuffer would hold 1792 shorts.
    mBufferSize = AudioRecord.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    mAudioBuffer = new short[mBufferSize / 2];

    studyWord.setText(mStudyWord);

    layoutNaver      = findViewById(R.id.layoutNaver);
    naverPopupClose  = findViewById(R.id.naverPopupClose);
    naverVoiceResult = findViewById(R.id.naverVoiceResult);
    voiceCompare     = findViewById(R.id.voiceCompare);
    naverPopupClose.setOnClickListener(this);
    voiceCompare.setOnClickListener(this);
    layoutNaver.setVisibility(View.GONE);

    layoutNetwork    = findViewById(R.id.layoutNetwork);
    wifiPopupClose   = findViewById(R.id.wifiPopupClose);
    wifiMessage      = findViewById(R.id.wifiMessage);
    naverResultMessage = findViewById(R.id.naverResultMessage);
    wifiPopupClose.setOnClickListener(this);
    layoutNetwork.setVisibility(View.GONE);

    // Any code other than the five listed falls through to the Korean strings.
    if( langSelect.equals("ENG") ) {
      koreanVoice.setText("Native speaker");
      messageRecord.setText("Record and listen");
      voiceCompare.setText("Check your performance");
      wifiMessage.setText("Voice Recognition is not supported offline.");
      naverResultMessage.setText("Speech recognition result.");
      messageAudioPlay.setText("Click on the Listen to Native speaker  with speaker-shaped button.                    ");
    }else if( langSelect.equals("CHN") ) {
      koreanVoice.setText("听汉语标准发音");
      messageRecord.setText("听自己的发音");
      voiceCompare.setText("发音比较");
      wifiMessage.setText("不支持脱机语音识别");
      naverResultMessage.setText("语音识别的结果.");
      messageAudioPlay.setText("单击“以扬声器形状收听本地扬声器”按钮。                    ");
    }else if( langSelect.equals("SPN") ) {
      koreanVoice.setText("oído nativo");
      messageRecord.setText("Escuchar después de grabar");
      voiceCompare.setText("Comparación de reconocimiento de voz");
      wifiMessage.setText("La función de reconocimiento de voz solo está disponible en modo en línea.");
      naverResultMessage.setText("El resultado del reconocimiento de voz.");
      messageAudioPlay.setText("Haga clic en el botón Escuchar al hablante nativo con el botón en forma de altavoz.                    ");
    }else if( langSelect.equals("VET") ) {
      koreanVoice.setText("Nghe người bản ngữ");
      messageRecord.setText("Nghe sau khi ghi âm");
      voiceCompare.setText("So sánh nhận dạng giọng nói");
      wifiMessage.setText("Chức năng nhận dạng giọng nói chỉ khả dụng trong chế độ trực tuyến.");
      naverResultMessage.setText("kết quả của nhận dạng giọng nói.");
      messageAudioPlay.setText("Nhấp vào nút Nghe người bản xứ với nút hình loa.                    ");
    }else if( langSelect.equals("IND") ) {
      koreanVoice.setText("Mendengar reduktif");
      messageRecord.setText("Mendengarkan setelah merekam");
      voiceCompare.setText("Perbandingan pengenalan suara");
      wifiMessage.setText("Fungsi pengenalan suara hanya tersedia dalam mode online.");
      naverResultMessage.setText("hasil pengenalan suara.");
      messageAudioPlay.setText("Klik pada speaker Listen to Native dengan tombol berbentuk speaker.                    ");
    }else {
      koreanVoice.setText("원어민 발음듣기");
      messageRecord.setText("녹음후 들어보기");
      voiceCompare.setText("음성인식비교");
      wifiMessage.setText("음성인식기능은 온라인 모드에서만 가능합니다.");
      naverResultMessage.setText("음성인식 결과 입니다.");
      messageAudioPlay.setText("스피커 모양의 원어민 발음듣기 버튼을 눌러서 들어보세요.                    ");
    }

    // speechCheck starts false so the first compare tap opens a session; speechUtil is released in
    // onDestroy.
    speechUtil = new SpeechUtil();
    speechUtil.setSpeech(this,null);
    speechCheck = false;

  }

  protected void onStart() {

    super.onStart();

  }

  public void onResume() {

    super.onResume();


  }

  protected void onStop() {

    super.onStop();

  }

  public void onPause() {

    super.onPause();


  }

  protected void onDestroy() {

    super.onDestroy();
    speechUtil.speechDestroy();

  }

  public void onClick(View v) {

    // Every tap first hides the result popup, mic indicator and network popup, so only the chosen
    // branch's own UI shows afterwards.
    layoutNaver.setVisibility(View.GONE);
    voiceMic.setVisibility(View.GONE);
    layoutNetwork.setVisibility(View.GONE);

    switch (v.getId()) {

      case R.id.voiceClose :
        doVoiceClose();
        break;

      case R.id.voiceRecStart :
        // A max of 60 matches RecordingThread, which stops after its 61st read and posts each read
        // count as progress.
        idProgress.setMax(60);
        idProgress.setProgress(0);
        beforeMicPermission(REQUEST_MICROPHONE);
        break;

      case R.id.voiceRecPlay :
        idProgress.setMax(60);
        idProgress.setProgress(0);
        doRecPlay();
        break;

      case R.id.filePlay :
        doPlaySoundFile();
        break;

      case R.id.voiceCompare :
        // Without a connection, wifiNetworkCheck shows the offline popup itself and recognition is
        // not started.
        if (wifiNetworkCheck()) {
          beforeMicPermission(RUN_NAVERI);
        }
        break;

    }

  }

  public void doVoiceClose() {

    finish();

  }

  /**
   * Below Android M, permissions are granted at install, so the action runs at once. Otherwise a
   * denied RECORD_AUDIO is requested with a code that records which flow asked; a granted one
   * moves on to the storage check.
   */
  public void beforeMicPermission(int callType) {


    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      if( callType == REQUEST_MICROPHONE ) {
        doVoiceRecStart();
      }else {
        doVoiceTran();
      }
      return;
    }

    // audio 권한 체크
    if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_DENIED) {

      if( callType == REQUEST_MICROPHONE ) {
        ActivityCompat.requestPermissions(SoundMeterActivity.this, new String[]{"android.permission.RECORD_AUDIO"}, REQUEST_MICROPHONE);
      }else {
        ActivityCompat.requestPermissions(SoundMeterActivity.this, new String[]{"android.permission.RECORD_AUDIO"}, REQUEST_NAVER_MICROPHONE);
      }

    } else {
      // 쓰기 권한 체크
      beforeStoragePermission(callType);

    }

    return;

  }

  /**
   * Same pattern for WRITE_EXTERNAL_STORAGE, which both flows need: recording writes its file to
   * external storage and the recognition writer does too.
   */
  public void beforeStoragePermission(int callType) {

    if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED) {

      if( callType == REQUEST_MICROPHONE ) {
        ActivityCompat.requestPermissions(SoundMeterActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, REQUEST_EXTERNAL_STORAGE);
      }else {
        ActivityCompat.requestPermissions(SoundMeterActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, REQUEST_NAVER_EXTERNAL_STORAGE);
      }

    } else {

      if( callType == REQUEST_MICROPHONE ) {
        doVoiceRecStart();
      }else {
        doVoiceTran();
      }

    }

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    switch (requestCode) {
      case REQUEST_NAVER_MICROPHONE :
        for (int i = 0; i < permissions.length; i++) {
          String permission = permissions[i];
          int grantResult = grantResults[i];

          if (permission.equals("android.permission.RECORD_AUDIO")) { //오디오 권한.

            if (grantResult == PackageManager.PERMISSION_GRANTED) { // 권한 승인.
              beforeStoragePermission(RUN_NAVERI);

            }
            return;

          }
        }
        break;

      case REQUEST_MICROPHONE :
        for (int i = 0; i < permissions.length; i++) {
          String permission = permissions[i];
          int grantResult = grantResults[i];

          if (permission.equals("android.permission.RECORD_AUDIO")) { //오디오 권한.

            if (grantResult == PackageManager.PERMISSION_GRANTED) { // 권한 승인.
              beforeStoragePermission(REQUEST_MICROPHONE);

            }
            return;

          }
        }
        break;

      case REQUEST_EXTERNAL_STORAGE :
        for (int i = 0; i < permissions.length; i++) {
          String permission = permissions[i];
          int grantResult = grantResults[i];

          if (permission.equals("android.permission.WRITE_EXTERNAL_STORAGE")) { // 쓰기 권한.
            if (grantResult == PackageManager.PERMISSION_GRANTED) { // 권한 승인.
              doVoiceRecStart();

            }
            return;
          }

        }
        break;

      case REQUEST_NAVER_EXTERNAL_STORAGE :
        for (int i = 0; i < permissions.length; i++) {
          String permission = permissions[i];
          int grantResult = grantResults[i];

          if (permission.equals("android.permission.WRITE_EXTERNAL_STORAGE")) { // 쓰기 권한.
            if (grantResult == PackageManager.PERMISSION_GRANTED) { // 권한 승인.
              doVoiceTran();

            }
            return;
          }

        }
        break;


    }

  }

  /**
   * Shows the mic indicator in place of the record button while the thread runs.
   */
  public void doVoiceRecStart() {

    if( runningThread ) {
      return;
    }

    runningThread = true;
    voiceMic.setVisibility(View.VISIBLE);
    voiceRecStart.setVisibility(View.GONE);

    mRecordingThread = new RecordingThread();
    mRecordingThread.start();

  }

  /**
   * The thread notices the flag after its current read, closes the file and posts 0, which resets
   * the UI again.
   */
  public void doVoiceRecStop() {

    runningThread = false;
    voiceMic.setVisibility(View.GONE);
    voiceRecStart.setVisibility(View.VISIBLE);

    if( mRecordingThread != null ) {
      mRecordingThread.stopRunning();
    }

  }

  public void doRecPlay() {

    playRecording();

  }

  /**
   * In release mode the clip is read from the package's obb directory on external storage;
   * otherwise from the bundled assets. If setting the source throws, the flag stays false so the
   * next tap retries.
   */
  public void doPlaySoundFile() {

    // bAudioPlaying becomes true once preparation starts and false again in onCompletion.
    if( bAudioPlaying ) {
      return;
    }

    try {

      if( Settings.RELEASE_MODE ) {

        String soundFile = FileManager.getEsdir().getAbsolutePath()+"/Android/obb/"+getPackageName()+"/assets/"+mSoundFile;

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setDataSource (soundFile);

      }else{
        AssetFileDescriptor descriptor = getAssets().openFd( mSoundFile );
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        descriptor.close();
      }

      // prepareAsync returns at once; this listener starts playback and a timer spanning the
      // clip's duration in milliseconds.
      mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer player) {

          bAudioPlaying = true;
          player.start();
          timeProgressBar = new TimeProgressBar();
          timeProgressBar.duration =  player.getDuration();
          timeProgressBar.start();

        }
      });

      mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

        // Clearing the flag lets the next tap play again; each tap builds a new MediaPlayer, so
        // releasing this one here is enough.
        public void onCompletion(MediaPlayer player) {
          try {
            bAudioPlaying =false;
            player.release();

          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });

      mMediaPlayer.prepareAsync ();
      bAudioPlaying = true;

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  private void playRecording() {

    if( bRecordPlaying ) {
      return;
    }
    // Set here as well as in the thread, so a second tap before the thread runs is ignored.
    bRecordPlaying = true;

    PlayRecordingThread playRecordingThread = new PlayRecordingThread();
    playRecordingThread.start();

  }

  /**
   * Captures microphone audio at 44100 Hz mono 16-bit and writes it to a file, posting each read
   * count to recWaveHandler. The handler is built with the thread object in doVoiceRecStart on the
   * main thread, so its messages run on the main looper.
   */
  private class RecordingThread extends Thread {

    private boolean mShouldContinue = true;

    public double mDb;
    public double mRms;

    Handler recWaveHandler = new Handler() {

      @Override
      public void handleMessage(Message msg) {

        // Non-zero values are read counts from 1 to 61; 0 means recording has ended.
        if( msg.what != 0 ) {
          idProgress.setProgress(msg.what);

        }else {
          // 녹음이 끝난 경우.
          idProgress.setProgress(0);
          try {
            // Clearing these lets the next record tap start a new thread.
            runningThread = false;
            mRecordingThread = null;
            voiceMic.setVisibility(View.GONE);
            voiceRecStart.setVisibility(View.VISIBLE);
            if( isInVoiceFile ) {
              voiceRecPlay.setVisibility(View.VISIBLE);
            }
          }catch(Exception e) {
            e.printStackTrace();
          }

        }

      }

    };

    @Override
    public void run() {
      // Audio priority helps keep reads on time so that samples are not dropped.
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
      AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
      record.startRecording();

      // Recording writes raw PCM bytes with no header to this path, overwriting any earlier take.
      // PlayRecordingThread reads the same path back.
      File file = new File(FileManager.getEsdir().getAbsolutePath()+"/Android/obb/"+getPackageName()+"/mySejong.wav");
      int msgCount = 0;
      byte data[] = new byte[mBufferSize];
      int read;

      try {
        OutputStream os = new FileOutputStream(file);
        while (shouldContinue()) {
          read = record.read(data, 0, mBufferSize);
          // Decodes the bytes as little-endian 16-bit samples into mAudioBuffer before the read
          // result is checked.
          ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(mAudioBuffer);

          // A failed read is not written, but it still counts toward the 61-read limit.
          if(read != AudioRecord.ERROR_INVALID_OPERATION){

            try {
              os.write(data);
              isInVoiceFile = true;
            } catch (IOException e) {
              e.printStackTrace();
            }

          }
          // Each read covers mBufferSize / 88200 seconds; with 3584 bytes that is about 0.04 s, so
          // 61 reads last about 2.5 s.
          msgCount++;
          recWaveHandler.sendEmptyMessage(msgCount);

          if( msgCount > 60 ) {
            stopRunning();
          }

        }
        os.flush();
        os.close();
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }

      // Runs even after an IO exception, so the recorder is freed and the 0 message always resets
      // the UI.
      record.stop();
      record.release();
      recWaveHandler.sendEmptyMessage(0);
    }

    /**
     * Synchronized so that stopRunning, called from the UI thread, is seen by the recording loop.
     */
    private synchronized boolean shouldContinue() {
      return mShouldContinue;
    }

    public synchronized void stopRunning() {
      mShouldContinue = false;
    }

  }

  /**
   * Streams the headerless PCM file in mBufferSize chunks into an AudioTrack with the same rate
   * and format. In stream mode each write waits for room in the track, which paces the loop to
   * playback speed.
   */
  public class PlayRecordingThread extends Thread {

    public void run() {

      String filePath =  FileManager.getEsdir().getAbsolutePath()+"/Android/obb/"+getPackageName()+"/mySejong.wav";

      File file = new File(filePath);
      byte[] byteData = new byte[mBufferSize];
      FileInputStream in;
      try {
        in = new FileInputStream(file);
        int nRead = -1;
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLING_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                mBufferSize,
                AudioTrack.MODE_STREAM);

        audioTrack.play();

        bRecordPlaying = true;
        timeProgressBar = new TimeProgressBar();
        // Fixed at 3000 ms, or 30 ms per step, whatever the recording's length.
        timeProgressBar.duration = 1000 * 3;
        timeProgressBar.start();

        while( (nRead = in.read(byteData)) != -1 ) {
          audioTrack.write(byteData,0,nRead);
        }
        // stop lets the written data play out; release frees the track.
        audioTrack.stop();
        audioTrack.release();
        in.close();

      } catch (FileNotFoundException e) {
        Log.e("playRecording", "File not found");
      } catch (IOException e) {
        Log.e("playRecording", "IO Exception");
      } finally {
        // Runs even when the file is missing, so the flag is cleared and a later tap can play
        // again.
        idProgress.setProgress(0);
        bRecordPlaying = false;
      }

    }

  }

  /**
   * Splits duration into 100 equal sleeps and posts the step index after each. For 10000 ms that
   * is 100 ms per step. bTimerProgressStop is shared; when set, the bar is finished with 99 then
   * 100. Exceptions, including interruption, end the thread silently.
   */
  public class TimeProgressBar extends Thread {

    public int duration = 0;

    public void run() {

      // Reset at start so a stop left over from an earlier session does not end this run at once.
      bTimerProgressStop = false;
      try {

        int count = duration / 100;
        for( int idx = 1; idx <= 100; idx++ ) {

          Log.e("bTimerProgressStop","bTimerProgressStop :::"+bTimerProgressStop);
          if( bTimerProgressStop ) {
            timeProgressHandler.sendEmptyMessage(99);
            Thread.sleep(50);
            timeProgressHandler.sendEmptyMessage(100);
            return;
          }
          Thread.sleep(count);
          timeProgressHandler.sendEmptyMessage(idx);

        }

      } catch (Exception e) {

      }

    }
  }

  /**
   * Created with the activity on the main thread, so it updates the bar there. Message 1 switches
   * the max to 100; other values show what+1, so 99 fills the bar and 100 overshoots, then resets
   * to 0.
   */
  Handler timeProgressHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {

      if( msg.what != 1 ) {
        idProgress.setProgress( msg.what+1 );
        if( msg.what == 100 ) {
          idProgress.setProgress(0);
        }
      }else {
        idProgress.setMax(100);
        idProgress.setProgress(1);
      }

    }

  };

  /**
   * Opens a recognition session with a 10-second timer bar. If one is already open, it only
   * re-shows the mic indicator, which onClick has just hidden.
   */
  public void doVoiceTran() {
    Log.e("doVoiceTran","doVoiceTran :::: "+speechCheck);
    if( !speechCheck ) {
      speechCheck = true;
      speechUtil.speechPlay(this);
      layoutNaver.setVisibility(View.GONE);
      naverVoiceResult.setText("");

      timeProgressBar = new TimeProgressBar();
      timeProgressBar.duration =  1000 * 10;
      timeProgressBar.start();
      voiceMic.setVisibility(View.VISIBLE);

    }else{

      voiceMic.setVisibility(View.VISIBLE);

    }

  }

  /**
   * Holds the activity weakly so queued messages do not keep a destroyed activity alive; messages
   * arriving after it is collected are dropped.
   */
  static class RecognitionHandler extends Handler {

    private final WeakReference<SoundMeterActivity> mActivity;

    RecognitionHandler(SoundMeterActivity activity) {

      mActivity = new WeakReference<SoundMeterActivity>(activity);

    }

    @Override
    public void handleMessage(Message msg) {

      SoundMeterActivity activity = mActivity.get();
      if (activity != null) {

        activity.naverHandleMessage(msg);
      }

    }

  }

  /**
   * Receives recognized text: stops the timer bar through the shared flag, shows the popup and
   * grades by exact string match, so any difference in spacing or punctuation reads as "Not
   * bad...". It then clears speechCheck and stops the recognizer so the next tap starts fresh.
   */
  public void textData(String str){      // 텍스트값 처리할 메소드
    bTimerProgressStop = true;
    idProgress.setProgress(0);
      layoutNaver.setVisibility(View.VISIBLE);
    Log.e("mStudyWord","mStudyWord ::::"+mStudyWord);
    if( mStudyWord.equals(str) ) {
      naverVoiceResult.setText("Excellent");
    }else{
      naverVoiceResult.setText("Not bad...");
    }
      voiceMic.setVisibility(View.GONE);
    speechCheck = false;
    speechUtil.speechStop(this);
  }

  /**
   * Handles recognizer events on the main thread. audioRecording writes through the writer opened
   * on clientReady. finalResult grades only the first candidate and, unlike textData, leaves
   * speechCheck set.
   */
  private void naverHandleMessage(Message msg) {

    switch (msg.what) {
      case R.id.clientReady:
        // Now an user can speak.
        voiceMic.setVisibility(View.VISIBLE);
        layoutNaver.setVisibility(View.GONE);
        writer = new AudioWriterPCM(FileManager.getEsdir().getAbsolutePath()+"/NaverSpeechTest");
        writer.open("Test");
        break;

      case R.id.audioRecording:

        writer.write((short[]) msg.obj);
        break;

      case R.id.partialResult:
        // Extract obj property typed with String.
        naverVoiceResult.setText((String) msg.obj);
        break;

      case R.id.finalResult:

        SpeechRecognitionResult speechRecognitionResult = (SpeechRecognitionResult) msg.obj;
        List<String> results = speechRecognitionResult.getResults();
        bTimerProgressStop = true;
        layoutNaver.setVisibility(View.VISIBLE);
        if( mStudyWord.equals(results.get(0)) ) {
          naverVoiceResult.setText("Excellent");
        }else{
          naverVoiceResult.setText("Not bad...");
        }
        voiceMic.setVisibility(View.GONE);
        isResultDisplay = true;

        break;

      case R.id.recognitionError:
        if (writer != null) {
          writer.close();
        }

        voiceMic.setVisibility(View.GONE);
        break;

      case R.id.clientInactive:
        if (writer != null) {
          writer.close();
        }
        break;

    }

  }

  /**
   * Returns true if Wi-Fi or mobile data is connected; getNetworkInfo may return null, hence the
   * checks. On false it also shows the offline popup.
   */
  public boolean wifiNetworkCheck() {

    ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

    if (mWifi != null && mWifi.isConnected()) {
      return true;
    }

    if (mobile != null && mobile.isConnected()) {
      return true;
    }

    layoutNetwork.setVisibility(View.VISIBLE);
    return false;

  }
}
