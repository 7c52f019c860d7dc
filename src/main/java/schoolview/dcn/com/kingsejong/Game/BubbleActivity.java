/*
 * Runs a portrait balloon word game. Balloons showing a word's getWordHan text rise from the
 * bottom of absLayout, and the player taps the one that matches the prompt in txtQuestion, which
 * shows the word's getWordEng text, or getWordChn for CHN. A RunThread ticks every 30 ms and only
 * posts messages to pungsunHandler, so makeBubble, pungsunControl and every change to pungsunList
 * run on the main thread. pungsunFire scores each tapped or escaped balloon, updates points, lives
 * and the mission count, and ends a round with a completion or failure dialog. Music and effects
 * use MediaPlayer instances read from a path under FileManager.getEsdir() or from APK assets,
 * depending on Settings.RELEASE_MODE.
 */
package schoolview.dcn.com.kingsejong.Game;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

import schoolview.dcn.com.kingsejong.FileManager.FileManager;
import schoolview.dcn.com.kingsejong.R;
import schoolview.dcn.com.kingsejong.Settings;

/**
 * Game state lives in plain fields shared by the main thread and RunThread. The thread only reads
 * gameFalseCount, mGamePause and boolRunThread and never touches a view.
 */
public class BubbleActivity extends AppCompatActivity implements View.OnClickListener{

    TextView btnExit;
    TextView txtScore;
    TextView txtStage;
    TextView missionCount;
    TextView txtQuestion;
    ImageView btnPlay;
    ImageView btnSoundCtrl;

    int bubbleHeight = 300;
    int bubbleWidth = 600;
    /**
     * These are placeholders until onWindowFocusChanged reads absLayout's measured size.
     * layoutHeight becomes the Y at which balloons spawn, and layoutWidth sets the column X
     * positions.
     */
    int layoutHeight = 1280;
    int layoutWidth = 800;

    /**
     * minimunHeight is the rise distance between spawns, a fifth of the layout height, and it
     * stays -1 until the first focus change. countNextBubble grows by bubbleUploadPixels every
     * tick and is reset at each spawn. bubbleUploadPixels is the per-tick rise of every balloon.
     */
    int minimunHeight = -1;
    int countNextBubble = 0;
    int bubbleUploadPixels = 2;

    /**
     * When true, a balloon spawns once the previous one has risen minimunHeight. When false,
     * RunThread spawns one every maxProcessCount ticks instead.
     */
    boolean spawnByDistance = true;
    /**
     * Holds each live balloon layout in spawn order. All balloons rise at the same speed, so index
     * 0 is the highest one on screen.
     */
    ArrayList<LinearLayout> pungsunList = new ArrayList<LinearLayout>();

    AbsoluteLayout absLayout;
    boolean boolRunThread = false;
    RunThread runThread = null;
    Random mRandom = new Random();
    /**
     * One flag per column. True marks a column already used in the current cycle, and makeBubble
     * clears all four once every column has been used.
     */
    boolean lineMatrix[] = new boolean[4];
    MediaPlayer backgroundMediaPlayer = null;
    /**
     * Reaching 0 makes RunThread skip its ticks and makes onClick ignore taps on balloons.
     */
    int gameFalseCount = 5; 	//5개의 생명
    Integer mStage = 1;
    /**
     * Kept when the gamePoint extra is missing or cannot be parsed.
     */
    Integer mGamePoint = 1000;
    /**
     * RunThread reads this on every tick. While it is true, no balloon spawns or moves and taps on
     * balloons are ignored; the three buttons still work.
     */
    boolean mGamePause = false;
    /** True while the pause was set by onPause, which onResume then undoes. */
    boolean pausedByOnPause = false;
    String mLanguage = "KOR";
    /**
     * The word currently asked for, or null when there is no prompt. A tapped balloon is correct
     * only if its text equals this word's getWordHan.
     */
    WordInfo questWordInfo = null;
    /**
     * Counts correct taps in the current round. gameMissionComplete turns true when the count
     * reaches the Settings target, and it is reported by gameExit.
     */
    int gameMissionCount = 0;
    boolean gameMissionComplete = false;
    /**
     * Type codes passed to doPlayWordAudio.
     */
    private final int SOUND_EFFECT_OK = 1;
    private final int SOUND_EFFECT_NO = 2;
    private final int SOUND_EFFECT_TO = 3;
    private final int SOUND_EFFECT_SUCCESS = 4;
    private final int SOUND_EFFECT_FAILURE = 5;
    /**
     * Loaded from preferences by getUseSoundOption. mUseSoundBgm gates only background music. The
     * Settings sound toggle is a separate switch that music and every effect also require.
     */
    private boolean mUseSoundBgm = true;
    private boolean mUseSoundEffect = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_bubble);

        Intent inputIntent = getIntent() ;

        // A missing or non-numeric stage or gamePoint extra makes parseInt throw, so the defaults
        // of 1 and 1000 are kept. Language is read after both parses, so such a failure also
        // leaves mLanguage at KOR. A stage that parsed before a failing gamePoint is still kept.
        try{
            String tempStage = inputIntent.getStringExtra("stage");
            String gamePoint = inputIntent.getStringExtra("gamePoint");
            mStage = Integer.parseInt(tempStage);
            mGamePoint = Integer.parseInt(gamePoint);
            String language = inputIntent.getStringExtra("language");
            // A missing language extra keeps the default.
            if (language != null) mLanguage = language;
        }catch (Exception e){

        }

        btnExit = findViewById(R.id.btnExit);
        txtScore = findViewById(R.id.txtScore);
        txtStage = findViewById(R.id.txtStage);
        txtQuestion = findViewById(R.id.txtQuestion);
        btnPlay = findViewById(R.id.btnPlay);
        btnSoundCtrl = findViewById(R.id.btnSoundCtrl);
        missionCount = findViewById(R.id.missionCount);

        btnExit.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnSoundCtrl.setOnClickListener(this);

        txtScore.setText(mGamePoint.toString());
        txtStage.setText(mStage.toString());
        // Shows progress as correct over required. For example, it shows 0/10 when Settings
        // reports a mission count of 10.
        missionCount.setText(gameMissionCount+"/"+Settings.getInstance(null).getGameMissionCount());

        // 레이아웃을 신규 설정한다.
        absLayout = findViewById(R.id.absLayout);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenHeight = metrics.heightPixels;
        bubbleWidth = (int)(((metrics.widthPixels/10)*3.6));
        bubbleHeight = bubbleWidth * 2;

        //액쥬얼 실행 알림 문구 표시하기
        if ( mLanguage.equals("ENG") || mLanguage.equals("SPN") )
        {
            // ENG and SPN share the English text. Any code not matched below, including the
            // default KOR, gets the Korean text. The same language choice is repeated in each
            // dialog.
            Toast.makeText(this, "Look at the words and hit the balloons", Toast.LENGTH_LONG).show();
        }
        else if ( mLanguage.equals("CHN") )
        {
            Toast.makeText(this, "看看字,打气球", Toast.LENGTH_LONG).show();
        }
        else if ( mLanguage.equals("VET") )
        {
            Toast.makeText(this, "Ghép bóng bay với từ được đưa ra", Toast.LENGTH_LONG).show();
        }
        else if ( mLanguage.equals("IND") )
        {
            Toast.makeText(this, "Silakan melihat contoh kosakata dan pilih balon yang benar.", Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, "제시어를 보고 풍선을 맞추세요", Toast.LENGTH_LONG).show();
        }

        // Must run before the music choice below, because it can clear mUseSoundBgm.
        getUseSoundOption();

        //배경음 설정하기
        if ( mUseSoundBgm )
        {
            // backgroundAudioPlay also returns without a player when the Settings sound toggle is
            // off.
            backgroundAudioPlay();
        }
        else
        {
            // Does nothing when no player exists, so it is harmless on a first start.
            backgroundAudioStop();
        }
        // The icon follows the Settings toggle, not the BGM preference.
        if ( Settings.getInstance(null).getSoundOn() )
        {
            btnSoundCtrl.setImageResource(R.drawable.bubble_sound_on);
        }
        else
        {
            btnSoundCtrl.setImageResource(R.drawable.bubble_sound_off);
        }
    }


    /**
     * preference에서 사운드 설정을 읽어들인다.
     */
    public void getUseSoundOption()
    {
        // 현재 실행되고 있는 activity 안에서 사용
        SharedPreferences pref = getSharedPreferences("schoolview.dcn.com.kingsejong", Activity.MODE_PRIVATE);

        // Only the exact value N turns an option off, and a missing key reads as Y. Nothing here
        // turns an option back on, so calling this again cannot re-enable one.
        if ( pref.getString("USE_SOUND_BGM", "Y").equals("N") )
        {
            mUseSoundBgm = false;
        }

        if ( pref.getString("USE_SOUND_EFFECT", "Y").equals("N") )
        {
            mUseSoundEffect = false;
        }
    }

    /**
     * Runs on every focus gain and loss, so the layout size is read again each time. It is read
     * here rather than in onCreate, where the view has not been laid out yet and getHeight would
     * still be 0.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        View rootLayout = findViewById(R.id.absLayout);
        layoutHeight = rootLayout.getHeight();
        layoutWidth = rootLayout.getWidth();

        if(spawnByDistance) {

            // Example: a 1500-pixel layout gives minimunHeight 300 and a rise of 5 pixels per
            // tick, so a balloon spawns every 60 ticks, about 1.8 s at 30 ms. A 450-pixel layout
            // gives 90 and 2 pixels, so a balloon spawns every 45 ticks.
            minimunHeight = rootLayout.getHeight() / 5;

            if (minimunHeight < 100)
                bubbleUploadPixels = 2;
            else if (minimunHeight < 200)
                bubbleUploadPixels = 3;
            else if (minimunHeight < 300)
                bubbleUploadPixels = 4;
            else
                bubbleUploadPixels = 5;
        }

        // runThread stays non-null after this, so later focus changes do not start a second
        // thread.
        if(runThread == null){
            runThread = new RunThread();
            runThread.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same pause-and-confirm dialog as the exit button instead of
        // closing at once.
        programExit();
    }//종료 함수

    @Override
    public void onClick(View v) {
        // The three control buttons return before the pause check, so they work while the game is
        // paused. Any other view that reaches here is a balloon's TextViewEx, which is handled
        // only while the game is running and lives remain.
        switch (v.getId()) {
            case R.id.btnExit:
                programExit();
                return;
            case R.id.btnPlay:
                gamePause();
                return;
            case R.id.btnSoundCtrl:
                if(Settings.getInstance(null).getSoundOn()){
                    Settings.getInstance(null).setSoundOn(false);
                    btnSoundCtrl.setImageResource(R.drawable.bubble_sound_off);
                    backgroundAudioStop();
                }else{
                    Settings.getInstance(null).setSoundOn(true);
                    btnSoundCtrl.setImageResource(R.drawable.bubble_sound_on);
                    backgroundAudioPlay();
                }
                return;
        }
        if (mGamePause) return;

        if(v instanceof TextViewEx){
            if (gameFalseCount <= 0) return;

            pungsunFire((TextViewEx)v, true);
        }
    }

    /**
     * Shared by taps, where clickButton is true, and by balloons that rise off the top, where it
     * is false. Scoring runs first, so nextQuestWordInfo sees pungsunList without this balloon. If
     * the removed balloon carried the prompt word and no other balloon shows the same text, a new
     * prompt is chosen or the prompt is cleared.
     */
    public void pungsunFire(TextViewEx textView, boolean clickButton){

        pungsunFireEx(textView, clickButton);
        questWordInfo = nextQuestWordInfo(questWordInfo);
    }

    /**
     * Removes the balloon with a matching item id and keeps its text in hanStr, then decides the
     * result. With no prompt, an escaped balloon is ignored and a tap counts as wrong. With a
     * prompt, a tap is right only when the text equals getWordHan, and an escaped balloon costs a
     * life only when it carried that word.
     */
    public void pungsunFireEx(TextViewEx textView, boolean clickButton){

        boolean answerResult = false;
        int tempItemId = textView.getItemId();
        String hanStr = "";
        for(int i = 0 ; i < pungsunList.size() ; i++){
            LinearLayout tempLayout = pungsunList.get(i);
            TextViewEx bubbleTextView = (TextViewEx) tempLayout.getChildAt(0);

            // Matching by item id lets one call serve both a tapped view and a view found by
            // pungsunControl. If no id matches, nothing is removed and hanStr stays empty.
            if (bubbleTextView.getItemId() == tempItemId) {
                hanStr = bubbleTextView.getText().toString();
                tempLayout.removeAllViews();
                absLayout.removeView(tempLayout);
                // The loop breaks right after the removal, so the shifted indices are never
                // walked.
                pungsunList.remove(i);
                break;
            }
        }

        if(questWordInfo == null) {
            // 제시어가 없을 때 화면 밖으로 나간 풍선은 무시한다.
            if(!clickButton) {
                return;
            }
            answerResult = false;
        }
        else{
            if(clickButton) {
                if (questWordInfo != null && questWordInfo.getWordHan().equals(hanStr))
                    answerResult = true;
                else
                    answerResult = false;
            }
            else{
                // 정답 풍선을 놓친 경우에만 감점한다.
                if(questWordInfo.getWordHan().equals(hanStr)){
                    answerResult = false;
                }
                else{
                    return;
                }
            }
        }



        if (answerResult && clickButton) {
            if (Settings.getInstance(null).getSoundOn()) {
                doPlayWordAudio(SOUND_EFFECT_OK);
            }
            // Worked example, assuming Settings gives 10 plus points and a mission count of 10:
            // the tenth correct tap adds 10 points and shows 10/10. It then adds the completion
            // bonus and opens the completion dialog.
            mGamePoint += Settings.getInstance(null).getPlusGamePoint();
            txtScore.setText(mGamePoint.toString());
            gameMissionCount++;
            missionCount.setText(gameMissionCount+"/"+Settings.getInstance(null).getGameMissionCount());

            // Using >= still ends the round if the count has already passed the target.
            if (gameMissionCount >= Settings.getInstance(null).getGameMissionCount()) {
                mGamePoint += Settings.getInstance(null).getCompleteGamePoint();
                txtScore.setText(mGamePoint.toString());
                gameMissionComplete = true;
                gameComplete();
            }
        } else {
            if (Settings.getInstance(null).getSoundOn()) {
                doPlayWordAudio(SOUND_EFFECT_NO);
            }
            // Each miss subtracts points with no floor, so the score can drop below zero.
            mGamePoint -= Settings.getInstance(null).getMinusGamePoint();
            txtScore.setText(mGamePoint.toString());
            gameFalseCount--;
            // Hearts vanish from the fifth downward: 4 lives left hides bubbleHeart5, 3 hides
            // bubbleHeart4, and so on. At 0 or fewer, the default case hides bubbleHeart1.
            switch(gameFalseCount){
                case 1:
                    goneImageView(R.id.bubbleHeart2);
                    break;
                case 2:
                    goneImageView(R.id.bubbleHeart3);
                    break;
                case 3:
                    goneImageView(R.id.bubbleHeart4);
                    break;
                case 4:
                    goneImageView(R.id.bubbleHeart5);
                    break;
                default:
                    goneImageView(R.id.bubbleHeart1);
                    break;
            }
            // At zero lives, RunThread stops moving balloons and onClick ignores taps. The dialog
            // cannot be cancelled, so it leaves only restart or exit.
            if(gameFalseCount <= 0) {
                backgroundAudioStop();
                if (Settings.getInstance(null).getSoundOn()) {
                    doPlayWordAudio(SOUND_EFFECT_FAILURE);
                }
                String dialogTitle = "";
                String dialogPositiveBtn = "";
                String dialogNegativeBtn = "";

                if ( mLanguage.equals("ENG") || mLanguage.equals("SPN") )
                {
                    dialogTitle = "This game failed. Would you like do it again?";
                    dialogPositiveBtn = "Try Again";
                    dialogNegativeBtn = "Quit";
                }
                else if ( mLanguage.equals("CHN") )
                {
                    dialogTitle = "这个游戏失败了。 你想再做一次吗?";
                    dialogPositiveBtn = "再试一次";
                    dialogNegativeBtn = "退出";
                }
                else if ( mLanguage.equals("VET") )
                {
                    dialogTitle = "Bạn đã thua. Bạn có muốn thử lại không?";
                    dialogPositiveBtn = "Chơi lại";
                    dialogNegativeBtn = "Thoát";
                }
                else if ( mLanguage.equals("IND") )
                {
                    dialogTitle = "Permainan gagal. Apakah ingin mengulanginya?";
                    dialogPositiveBtn = "Mengulang";
                    dialogNegativeBtn = "Keluar";
                }
                else
                {
                    dialogTitle = "게임에 실패하였습니다. 다시하겠습니까?";
                    dialogPositiveBtn = "다시하기";
                    dialogNegativeBtn = "나가기";
                }

                AlertDialog.Builder gameFailDialog = new AlertDialog.Builder(this);
                gameFailDialog.setMessage(dialogTitle)
                        .setCancelable(false)
                        .setPositiveButton(dialogPositiveBtn , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                gameNewStart();
                            }
                        })
                        .setNegativeButton(dialogNegativeBtn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                gameExit();
                            }
                        });
                AlertDialog alert = gameFailDialog.create();
                alert.show();
            }
        }

    }

    /**
     * Keeps the current prompt while any balloon still shows its getWordHan text. The check
     * compares text, so a second balloon with the same word keeps the prompt alive. With fewer
     * than five balloons, the prompt is cleared and null is returned, and makeBubble sets a new
     * one once more than three balloons exist.
     */
    private WordInfo nextQuestWordInfo(WordInfo beforeWord){
        int listSize = pungsunList.size();
        WordInfo returnWordInfo = null;

        //현재 화면에 있는 풍선이 기존 단어이면 통과
        for(int i = 0 ; i < pungsunList.size() ; i++){
            TextViewEx bubbleTextView = (TextViewEx) pungsunList.get(i).getChildAt(0);
            if(beforeWord != null && beforeWord.getWordHan().equals(bubbleTextView.getText().toString())) {
                return beforeWord;
            }
        }

        if(pungsunList.size() < 5){
            txtQuestion.setText("");
            return null;
        }
        // nextInt(3) + 2 gives index 2, 3 or 4. Because the list is in spawn order, this skips the
        // two highest balloons and picks one lower down, which leaves the player time to find it.
        int randomValue = mRandom.nextInt(3) + 2;

        if(randomValue >= pungsunList.size())
            randomValue = pungsunList.size() -1;

        TextViewEx nextAnswerTextView = (TextViewEx)pungsunList.get(randomValue).getChildAt(0);
        returnWordInfo = nextAnswerTextView.getWordInfo();
        try{
            if ( mLanguage.equals("CHN") )
            {
                txtQuestion.setText(returnWordInfo.getWordChn());
            }
            else
            {
                // Only the part before the first ';' is shown, or else the part before the first
                // '/'. For example, a getWordEng of eat;dine shows eat. A ';' wins when both
                // characters appear.
                String wordStr = returnWordInfo.getWordEng();
                if(wordStr.indexOf(";") >= 0){
                    String[] tempStrMa = wordStr.split(";");
                    txtQuestion.setText(tempStrMa[0]);
                }
                else if(wordStr.indexOf("/") >= 0){
                    String[] tempStrMa = wordStr.split("/");
                    txtQuestion.setText(tempStrMa[0]);
                }
                else{
                    txtQuestion.setText(wordStr);
                }
            }
        }catch (Exception e){}

        // Any exception while setting the text is swallowed. The chosen word is still returned and
        // becomes the prompt.
        return returnWordInfo;
    }

    private void goneImageView(int id){
        ImageView tempImg = findViewById(id);
        // GONE rather than INVISIBLE also frees the heart's space in its layout.
        tempImg.setVisibility(View.GONE);

    }


    @Override
    protected void onDestroy() {
        // Clearing the flag ends RunThread's loop after its current sleep. The thread is not
        // joined.
        boolRunThread = false;
        backgroundAudioStop();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // A resume before the first focus change finds runThread null and changes nothing.
        super.onResume();
        // Coming back to the activity unpauses only what onPause paused. A game paused by hand or
        // by a dialog (round complete, exit) stays paused.
        if(runThread != null && mGamePause == true && pausedByOnPause){
            pausedByOnPause = false;
            gamePause();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here stops spawning and releases the background player. A game that was already
        // paused is left as it is, and its flag stays false, so onResume does not unpause it.
        if(mGamePause == false){
            pausedByOnPause = true;
            gamePause();
        }
    }


    /**
     * Ticks every delayTime milliseconds and only posts messages. Views and pungsunList are
     * touched only by pungsunHandler on the main thread.
     */
    class RunThread extends Thread{

        /**
         * Each tick lasts 30 ms. In timed mode, a spawn comes every 60 ticks, about 1.8 s.
         * processCount starts at the maximum, so the first tick spawns at once.
         */
        int delayTime = 30;
        int processCount = 60;
        int maxProcessCount = 60;

        public RunThread() {
            // Set before start so the loop condition holds on its first check. onDestroy clears
            // it.
            boolRunThread = true;
        }

        @Override
        public void run() {
            super.run();
            while (boolRunThread){
                try {
                    Thread.sleep(delayTime);
                    // A lost game or a pause skips the tick but keeps looping, so the thread idles
                    // until a restart or an unpause. The flag is checked again here because
                    // onDestroy may have cleared it during the sleep.
                    if(gameFalseCount <=0) continue;
                    if(mGamePause == true) continue;
                    if(!boolRunThread) continue;
                    if(spawnByDistance){
                        // In distance mode, a spawn is requested on every tick and makeBubble
                        // decides whether to act. The spawn message is posted before the move
                        // message, and the handler runs them in that order.
                        pungsunHandler.sendEmptyMessage(1);
                        pungsunHandler.sendEmptyMessage(0);
                    }
                    else {
                        processCount++;
                        if(processCount >= maxProcessCount){
                            pungsunHandler.sendEmptyMessage(1);
                            processCount = 0;
                            Thread.sleep(1);
                        }
                        if(gameFalseCount > 0)
                            pungsunHandler.sendEmptyMessage(0);
                    }
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Created while the activity is built on the main thread, so it binds to the main looper.
     * Message 0 moves the balloons and message 1 spawns one.
     */
    Handler pungsunHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    pungsunControl();
                    break;
                case 1:
                    makeBubble();
                    break;
            }
        }
    };


    private void pungsunControl(){
        // The spawn counter advances by the same number of pixels the balloons rise. In distance
        // mode, consecutive balloons therefore end up about minimunHeight apart.
        countNextBubble += bubbleUploadPixels;

        try{
            for(int i = 0 ; i < pungsunList.size() ; i++){
                LinearLayout tempLayout = pungsunList.get(i);
                TextViewEx bubbleTextView = (TextViewEx) tempLayout.getChildAt(0);
                int top = (int) tempLayout.getY()  - bubbleUploadPixels;
                tempLayout.setY(top);
                // A balloon counts as escaped once it is more than 100 pixels above the top edge.
                if(top < -100){
                    // pungsunFire removes this balloon from the list, so the next one moves into i.
                    pungsunFire(bubbleTextView, false);
                    // Stepping i back keeps the loop from skipping the balloon that moved into the
                    // removed slot.
                    i--;
                }
            }


        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * lastMatrixIndex remembers the previous balloon's column, so a fresh cycle does not reuse it.
     * matrixFalseCount is the number of free columns read for the current spawn.
     */
    int matrixFalseCount = 0;
    int lastMatrixIndex = -1;
    private void makeBubble(){
        // In distance mode, nothing spawns until countNextBubble reaches minimunHeight.
        if(spawnByDistance && countNextBubble < minimunHeight)
            return;
        else if(spawnByDistance)
            countNextBubble = 0;

        try{
            // Clearing a full matrix first leaves at least one free column, so the
            // nextInt(matrixFalseCount) call below never gets 0.
            if(getMatrixTrueCount() == lineMatrix.length)
                clearMatrixTrue();

            matrixFalseCount = getMatrixFalseCount();

            LinearLayout lin = new LinearLayout(BubbleActivity.this);
            lin.setOrientation(LinearLayout.VERTICAL);
            lin.setGravity(Gravity.CENTER_HORIZONTAL);

            LinearLayout.LayoutParams linSizeImg = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linSizeImg.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics());
            linSizeImg.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
            lin.setLayoutParams(linSizeImg);

            // nextInt(6) gives 0 to 5, one value per drawable, and 5 falls to the default case.
            int pungsunRes = mRandom.nextInt(6);
            switch (pungsunRes){
                case 0:
                    lin.setBackgroundResource(R.drawable.bubble_01);
                    break;
                case 1:
                    lin.setBackgroundResource(R.drawable.bubble_02);
                    break;
                case 2:
                    lin.setBackgroundResource(R.drawable.bubble_03);
                    break;
                case 3:
                    lin.setBackgroundResource(R.drawable.bubble_04);
                    break;
                case 4:
                    lin.setBackgroundResource(R.drawable.bubble_05);
                    break;
                default:
                    lin.setBackgroundResource(R.drawable.bubble_06);
                    break;
            }
            // xIndex picks the n-th free column, counting from 1. Example: with lineMatrix [true,
            // false, true, false], matrixFalseCount is 2, and xIndex 2 is reached at i = 3, so
            // column 3 is used.
            int xIndex = mRandom.nextInt(matrixFalseCount)+1;
            int top = 0;
            int tempCount = 0;

            for(int i = 0 ; i < lineMatrix.length ; i++){

                if(lineMatrix[i] == false) tempCount++;

                if(xIndex == tempCount){

                    // This applies only at the start of a cycle, when every column is free. A pick
                    // equal to the previous column moves to the next one, wrapping from 3 to 0, so
                    // consecutive balloons do not share a column across a reset.
                    if(getMatrixFalseCount() == lineMatrix.length){
                        if(lastMatrixIndex == i){
                            i = i + 1;
                            if(i >= lineMatrix.length) i = 0;
                        }
                    }

                    lastMatrixIndex = i;

                    lineMatrix[i] = true;
                    // The variable named top holds the X position. layoutWidth / 10 is integer
                    // division done before the * 2.3. Example: a width of 1080 gives 108 * 2.3 =
                    // 248.4, so column 2 starts at 496 plus 0 to 29 pixels of jitter. Column 3 is
                    // pulled left by 1080 / 30 = 36.
                    top = (int)(i*(layoutWidth/10*2.3)) + mRandom.nextInt(30);
                    if(i + 1 == lineMatrix.length)
                        top -= (layoutWidth/30);
                    break;
                }
            }

            lin.setX(top);
            // Starting at layoutHeight places the balloon just below the visible area, and
            // pungsunControl lifts it from there.
            lin.setY(layoutHeight);

            TextViewEx txtView = new TextViewEx(BubbleActivity.this);
            LinearLayout.LayoutParams sizeImg = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            sizeImg.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            sizeImg.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());
            sizeImg.setMargins(0,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()),0,0);
            txtView.setLayoutParams(sizeImg);
            txtView.setTextColor(Color.parseColor("#FFFFFF"));
            txtView.setTypeface(null, Typeface.BOLD);

            // Balloon text is 1.2 times the score text size, given in pixels.
            txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtScore.getTextSize() * 1.2f);
            txtView.setGravity(Gravity.CENTER);

            txtView.setOnClickListener(this);

            // Ids start at 1 and only grow, so each live balloon has its own id for pungsunFireEx
            // to find.
            txtView.setItemId(++pungsunItemId);

            lin.addView(txtView);
            WordInfo tempWord;
            // Draws random indices below 1702 until a word with a non-blank getWordEng appears.
            // The loop has no cap, so it relies on WordArray holding such words.
            while(true) {
                int lineIndex = mRandom.nextInt(1702);
                tempWord = WordArray.getInstance().getItem(lineIndex);
                if(tempWord.getWordEng().trim().length() > 0)
                    break;
            }
            txtView.setText(tempWord.getWordHan());
            txtView.setWordInfo(tempWord);

            absLayout.addView(lin);
            pungsunList.add(lin);


            // When no prompt exists and more than three balloons are up, the balloon at index 2 or
            // 3 becomes the prompt. This is how the first prompt of a round appears, and how one
            // returns after nextQuestWordInfo cleared it. The text is shown with the same rule as
            // there.
            if(questWordInfo == null && pungsunList.size() > 3){
                int randomValue = mRandom.nextInt(2) + 2;

                if(randomValue >= pungsunList.size())
                    randomValue = pungsunList.size() -1;

                TextViewEx nextAnswerTextView = (TextViewEx)pungsunList.get(randomValue).getChildAt(0);
                try{
                    questWordInfo = nextAnswerTextView.getWordInfo();
                    if ( mLanguage.equals("CHN") )
                    {
                        txtQuestion.setText(questWordInfo.getWordChn());
                    }
                    else
                    {
                        String wordStr = questWordInfo.getWordEng();
                        if(wordStr.indexOf(";") >= 0){
                            String[] tempStrMa = wordStr.split(";");
                            txtQuestion.setText(tempStrMa[0]);
                        }
                        else if(wordStr.indexOf("/") >= 0){
                            String[] tempStrMa = wordStr.split("/");
                            txtQuestion.setText(tempStrMa[0]);
                        }
                        else{
                            txtQuestion.setText(wordStr);
                        }
                    }

                }catch (Exception e){}
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    int pungsunItemId = 0;

    /**
     * Counts used columns. makeBubble compares the count with the array length to detect a
     * finished cycle.
     */
    private int getMatrixTrueCount(){
        int count = 0;

        for(int i=0 ; i < lineMatrix.length ; i++){
            if(lineMatrix[i]) count++;
        }

        return count;
    }
    /**
     * Counts free columns, from 0 to 4.
     */
    private int getMatrixFalseCount(){
        int count = 0;

        for(int i=0 ; i < lineMatrix.length ; i++){
            if(!lineMatrix[i]) count++;
        }

        return count;
    }

    private void clearMatrixTrue(){
        for(int i=0 ; i < lineMatrix.length ; i++){
            if(lineMatrix[i]) lineMatrix[i] = false;
        }
    }

    /**
     * Only one BGM player exists at a time: any previous one is stopped and released first. A
     * player is created only when the BGM preference allows it and the sound button is on.
     */
    public void backgroundAudioPlay(){
        backgroundAudioStop();

        if ( !mUseSoundBgm || !Settings.getInstance(null).getSoundOn() )
        {
            return;
        }

        // Picks track 1 or 2 at random on every call, so unpausing or restarting can switch
        // tracks.
        Random mRandom = new Random();
        int backgroundIndex = mRandom.nextInt(2)+1;

        try {
            String strPath = FileManager.getEsdir().getAbsolutePath() + "/Android/obb/" + getPackageName() + "/assets/";
            String filePath = strPath + "resource/sounds/game/basic_bubble" + backgroundIndex + ".mp3";
            // In RELEASE_MODE, the file is read from a path under FileManager.getEsdir().
            // Otherwise the same relative path is opened from the APK assets, passing the offset
            // and length because the asset is a slice of the APK file.
            if(Settings.RELEASE_MODE) {
                backgroundMediaPlayer = new MediaPlayer();
                backgroundMediaPlayer.setDataSource(filePath);
                backgroundMediaPlayer.setLooping(true);
            }
            else {
                AssetFileDescriptor assetFileDescriptor = getAssets().openFd("resource/sounds/game/basic_bubble" + backgroundIndex + ".mp3");
                backgroundMediaPlayer = new MediaPlayer();
                backgroundMediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                backgroundMediaPlayer.setLooping(true);
                assetFileDescriptor.close();
            }

            // prepareAsync returns at once and playback begins in onPrepared. The sound icon below
            // is set before playback has actually started.
            backgroundMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });

            backgroundMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    try{
                        mediaPlayer.release();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            backgroundMediaPlayer.prepareAsync();
            btnSoundCtrl.setImageResource(R.drawable.bubble_sound_on);
        }
        catch (Exception e){
            e.printStackTrace();
            // A player that failed to open is released here: stop would throw on it later.
            if (backgroundMediaPlayer != null) {
                backgroundMediaPlayer.release();
                backgroundMediaPlayer = null;
            }
        }
    }
    public void backgroundAudioStop(){
        try{

            // Nulling the field lets gamePause and later calls see that no player exists. Calling
            // this with no player does nothing.
            if(backgroundMediaPlayer != null){
                backgroundMediaPlayer.stop();
                backgroundMediaPlayer.release();
                backgroundMediaPlayer = null;
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Each effect gets its own player, released when it completes, so effects can overlap with
     * each other and with the music. SOUND_EFFECT_TO returns before any player is created.
     */
    public void doPlayWordAudio(int type){
        MediaPlayer m = null;
        try {

            String filePath = "";
            String strPath = FileManager.getEsdir().getAbsolutePath() + "/Android/obb/" + getPackageName() + "/assets/";

            if(Settings.RELEASE_MODE){
                switch (type){
                    //정답 사운드
                    case SOUND_EFFECT_OK:
                        filePath = strPath + "resource/sounds/game/basic_bubble_correct.mp3";
                        break;
                    //오답 사운드
                    case SOUND_EFFECT_NO:
                        filePath = strPath + "resource/sounds/game/basic_bubble_wrong.mp3";
                        break;
                    //현재는 사용하지 않음
                    case SOUND_EFFECT_TO:
                        return;
                    //완료 사운드
                    case SOUND_EFFECT_SUCCESS:
                        filePath = strPath + "resource/sounds/game/stage_complete.mp3";
                        break;
                    //실패 사운드
                    case SOUND_EFFECT_FAILURE:
                        filePath = strPath + "resource/sounds/game/stage_failure.mp3";
                        break;
                };
            }
            else{

                switch (type){
                    //정답 사운드
                    case SOUND_EFFECT_OK:
                        filePath = "resource/sounds/game/basic_bubble_correct.mp3";
                        break;
                    //오답 사운드
                    case SOUND_EFFECT_NO:
                        filePath = "resource/sounds/game/basic_bubble_wrong.mp3";
                        break;
                    //현재는 사용하지 않음
                    case SOUND_EFFECT_TO:
                        return;
                    //완료 사운드
                    case SOUND_EFFECT_SUCCESS:
                        filePath = "resource/sounds/game/stage_complete.mp3";
                        break;
                    //실패 사운드
                    case SOUND_EFFECT_FAILURE:
                        filePath = "resource/sounds/game/stage_failure.mp3";
                        break;
                };
            }

            m = new MediaPlayer();


            if(Settings.RELEASE_MODE){
                m.setDataSource(filePath);
            }
            else{
                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
                m.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                // A new MediaPlayer does not loop by default, so only this branch sets looping
                // explicitly.
                m.setLooping(false);
                assetFileDescriptor.close();
            }

            m.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });

            m.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    try{
                        mediaPlayer.release();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            m.prepareAsync();
        }
        catch (Exception e){
            e.printStackTrace();
            // A player that failed to open is released here, since its completion listener will
            // not run.
            if (m != null) m.release();
        }
    }

    /**
     * Restarts a round in place. It removes every balloon, shows all five hearts, and resets
     * lives, the mission count, the pause flag and the prompt. mGamePoint, mStage,
     * gameMissionComplete, lineMatrix and the spawn counters are not reset, so the score carries
     * into the new round.
     */
    public void gameNewStart(){

        for(int i = 0 ; i < pungsunList.size() ; i++){
            LinearLayout tempLayout = pungsunList.get(i);
            tempLayout.removeAllViews();
            absLayout.removeView(tempLayout);
        }

        for(int i = pungsunList.size() - 1 ; i >= 0 ; i--){
            pungsunList.remove(i);
        }

        pungsunList = new ArrayList<LinearLayout>();

        ImageView tempImg = null;
        tempImg = findViewById(R.id.bubbleHeart1);
        tempImg.setVisibility(View.VISIBLE);
        tempImg = findViewById(R.id.bubbleHeart2);
        tempImg.setVisibility(View.VISIBLE);
        tempImg = findViewById(R.id.bubbleHeart3);
        tempImg.setVisibility(View.VISIBLE);
        tempImg = findViewById(R.id.bubbleHeart4);
        tempImg.setVisibility(View.VISIBLE);
        tempImg = findViewById(R.id.bubbleHeart5);
        tempImg.setVisibility(View.VISIBLE);

        gameMissionCount = 0;
        gameFalseCount = 5;
        // Setting the flag directly leaves btnPlay's icon as it was.
        mGamePause = false;
        questWordInfo = null;
        txtQuestion.setText("");

        // backgroundAudioPlay also checks the Settings toggle before creating a player.
        if ( mUseSoundBgm )
            backgroundAudioPlay();
    }
    public void gamePause(){
        // Toggles the pause. Pausing releases the player entirely rather than holding it paused,
        // so unpausing usually goes through backgroundAudioPlay and starts a fresh, randomly
        // chosen track. A player that still exists is resumed with start instead.
        mGamePause = !mGamePause;
        if(mGamePause){
            btnPlay.setImageResource(R.drawable.bubble_pause_btn);
            if(backgroundMediaPlayer != null){
                backgroundMediaPlayer.pause();
                backgroundMediaPlayer.release();
                backgroundMediaPlayer = null;
            }
        }
        else{
            btnPlay.setImageResource(R.drawable.bubble_play_btn);
            if(backgroundMediaPlayer != null){
                backgroundMediaPlayer.start();
            }else if ( mUseSoundBgm ){
                backgroundAudioPlay();
            }
        }
    }
    public void programExit(){
        // Pauses the music and, unless it is already paused, the game, then asks for confirmation.
        // The positive button is the stay choice: it resumes a remaining player, but the game
        // stays paused until btnPlay is pressed. The negative button quits through gameExit.
        if(backgroundMediaPlayer != null)
            backgroundMediaPlayer.pause();

        if(mGamePause == false)
            gamePause();

        String dialogTitle = "";
        String dialogPositiveBtn = "";
        String dialogNegativeBtn = "";

        if ( mLanguage.equals("ENG") || mLanguage.equals("SPN") )
        {
            dialogTitle = "Quit Game?";
            dialogPositiveBtn = "No";
            dialogNegativeBtn = "Yes";
        }
        else if ( mLanguage.equals("CHN") )
        {
            dialogTitle = "退出游戏?";
            dialogPositiveBtn = "没有";
            dialogNegativeBtn = "是";
        }
        else if ( mLanguage.equals("VET") )
        {
            dialogTitle = "Bạn có muốn thoát khỏi trò chơi?";
            dialogPositiveBtn = "Không";
            dialogNegativeBtn = "Thoát";
        }
        else if ( mLanguage.equals("IND") )
        {
            dialogTitle = "Ingin mengakhiri permainan?";
            dialogPositiveBtn = "Tidak";
            dialogNegativeBtn = "Mengakhiri";
        }
        else
        {
            dialogTitle = "게임을 종료 하겠습니까?";
            dialogPositiveBtn = "아니요";
            dialogNegativeBtn = "종료하기";
        }

        AlertDialog.Builder exitDialog = new AlertDialog.Builder(this);
        exitDialog.setMessage(dialogTitle)
                .setCancelable(false)
                .setPositiveButton(dialogPositiveBtn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(backgroundMediaPlayer != null)
                            backgroundMediaPlayer.start();
                    }
                })
                .setNegativeButton(dialogNegativeBtn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        gameExit();
                    }
                });
        AlertDialog alert = exitDialog.create();
        alert.show();
    }
    public void gameComplete(){

        // Set directly rather than through gamePause, so RunThread stops at once and the button
        // icon is left alone. gameNewStart clears it if the player restarts.
        mGamePause = true;

        // The music is stopped before the success sound so the two do not overlap.
        backgroundAudioStop();

        if(Settings.getInstance(null).getSoundOn()){
            doPlayWordAudio(SOUND_EFFECT_SUCCESS);
        }

        String dialogTitle = "";
        String dialogPositiveBtn = "";
        String dialogNegativeBtn = "";

        if ( mLanguage.equals("ENG") || mLanguage.equals("SPN") )
        {
            dialogTitle = "You have finished the game.";
            dialogPositiveBtn = "Again";
            dialogNegativeBtn = "Quit";
        }
        else if ( mLanguage.equals("CHN") )
        {
            dialogTitle = "你已经完成了游戏.";
            dialogPositiveBtn = "再试一次";
            dialogNegativeBtn = "退出";
        }
        else if ( mLanguage.equals("VET") )
        {
            dialogTitle = "Bạn đã hoàn thành trò chơi.";
            dialogPositiveBtn = "Chơi lại";
            dialogNegativeBtn = "Thoát";
        }
        else if ( mLanguage.equals("IND") )
        {
            dialogTitle = "Permainan telah selesai.";
            dialogPositiveBtn = "Mengulang";
            dialogNegativeBtn = "Berhenti";
        }
        else
        {
            dialogTitle = "게임을 완료하였습니다.";
            dialogPositiveBtn = "다시하기";
            dialogNegativeBtn = "끝내기";
        }

        AlertDialog.Builder completeDialog = new AlertDialog.Builder(this);
        completeDialog.setMessage(dialogTitle)
                .setCancelable(false)
                .setPositiveButton(dialogPositiveBtn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        gameNewStart();
                    }
                })
                .setNegativeButton(dialogNegativeBtn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        gameExit();
                    }
                });
        AlertDialog alert = completeDialog.create();
        alert.show();
    }
    public void gameExit(){
        // Hands the stage, the running score and the completion flag back to the caller with
        // RESULT_OK, whether the player quit, failed or completed. finish then leads to onDestroy,
        // which ends RunThread.
        Intent outputIntent = new Intent() ;

        outputIntent.putExtra("stage", mStage ) ;
        outputIntent.putExtra("gamePoint", mGamePoint) ;
        outputIntent.putExtra("gameMissionComplete", gameMissionComplete ) ;
        setResult(RESULT_OK,outputIntent);
        finish();

    }
}
