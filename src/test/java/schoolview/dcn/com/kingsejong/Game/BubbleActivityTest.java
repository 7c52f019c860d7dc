/*
 * Robolectric tests for BubbleActivity, a game in which balloons rise carrying Korean words and
 * the player taps the one that matches an English prompt. Each test first writes a large word list
 * into the assets folder and loads it into the WordArray singleton. It then turns sound on and
 * starts a focused activity at stage 3 with 1000 points in English. The balloon helper waits until
 * the game has chosen a prompt and shows a balloon that does or does not carry it. The tests then
 * tap it and read the score, the mission count, the hearts, the dialogs and the returned result,
 * and tearDown destroys the activity.
 */
package schoolview.dcn.com.kingsejong.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.PrintWriter;

import schoolview.dcn.com.kingsejong.R;
import schoolview.dcn.com.kingsejong.Settings;
import standin.Device;

/** A short screen, so balloons come often and the rounds take seconds. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h240dp")
public class BubbleActivityTest {

    /**
     * Kept beside the activity so that tearDown and the pause tests can drive its lifecycle.
     */
    private ActivityController<BubbleActivity> controller;
    private BubbleActivity bubble;

    @Before
    public void setUp() throws Exception {
        Device.freshProcess();
        Device.playableMedia();
        Device.assetsDir().mkdirs();
        try (PrintWriter words = new PrintWriter(new File(Device.assetsDir(), "worddatas.txt"), "UTF-8")) {
            // Each line is index|level|today|Korean|English|Chinese|Spanish, and the third field
            // cycles from 1 to 30. For example, i = 29 gives 30 and i = 30 gives 1.
            for (int i = 1; i <= 1702; i++) {
                // The English field carries a part after ';', which the first test expects to be
                // cut from the prompt.
                words.println(i + "|1|" + (i % 30 + 1) + "|단어" + i + "|word " + i + "; meaning|词" + i + "|palabra " + i);
            }
        }
        // Must run after the file above is closed, because the word list is read from that asset.
        WordArray.getInstance().readWorddatas();
        // Sound starts on, so the first press of the sound button in the toggle tests turns it
        // off.
        Settings.getInstance(null).setSoundOn(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BubbleActivity.class)
                .putExtra("stage", "3").putExtra("gamePoint", "1000").putExtra("language", "ENG");
        // setup() runs create, start and resume, and windowFocusChanged(true) then reports the
        // window as focused, as a real screen would.
        controller = Robolectric.buildActivity(BubbleActivity.class, intent).setup().windowFocusChanged(true);
        bubble = controller.get();
    }

    /** Ends the game thread, so it posts nothing into later tests. */
    @After
    public void tearDown() {
        // The calls follow the real lifecycle order.
        controller.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) bubble.findViewById(id)).getText().toString();
    }

    /** A balloon on screen that carries the prompt's word, or (answer false) one that does not. */
    private TextViewEx balloon(boolean answer) {
        // A one-element array lets the lambda hand the label out, since a lambda may only capture
        // effectively final locals.
        TextViewEx[] found = {null};
        Device.idleUntil(() -> {
            // There is no prompt yet before the game picks one, so there is nothing to match.
            if (bubble.questWordInfo == null) {
                return false;
            }
            for (android.widget.LinearLayout layout : bubble.pungsunList) {
                // Each balloon is a LinearLayout whose first child is the word label.
                TextViewEx label = (TextViewEx) layout.getChildAt(0);
                // Comparing the match with answer serves both cases: true wants the prompt's
                // Korean word and false wants any other.
                if (label.getWordInfo().getWordHan().equals(bubble.questWordInfo.getWordHan()) == answer) {
                    found[0] = label;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void balloonsRiseWithKoreanWordsAndARightTapScores() {
        TextViewEx right = balloon(true);
        assertTrue(right.getText().toString().startsWith("단어"));
        // The prompt shows the English text up to ';', so "word 7; meaning" appears as "word 7".
        assertEquals(right.getWordInfo().getWordEng().split(";")[0], text(R.id.txtQuestion));
        right.performClick();
        // A right tap adds 10, so 1000 becomes 1010.
        assertEquals("1010", text(R.id.txtScore));
        assertEquals("1/10", text(R.id.missionCount));
    }

    @Test
    public void aWrongTapCostsFivePointsAndAHeart() {
        balloon(false).performClick();
        // A wrong tap takes 5, so 1000 becomes 995.
        assertEquals("995", text(R.id.txtScore));
        // Hearts go from the highest number down: losing one hides heart 5 and leaves heart 4.
        assertEquals(View.GONE, bubble.findViewById(R.id.bubbleHeart5).getVisibility());
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.bubbleHeart4).getVisibility());
    }

    @Test
    public void tenRightTapsWinTheBonusAndTheDialog() {
        for (int i = 0; i < 10; i++) {
            balloon(true).performClick();
        }
        // gameFalseCount holds the hearts still left, so this is the number lost during the round.
        int missed = 5 - bubble.gameFalseCount;
        // Ten right taps at 10 each plus a 100 bonus, minus 5 per lost heart. With none lost this
        // is 1000 + 100 + 100 = 1200.
        assertEquals(String.valueOf(1000 + 10 * 10 + 100 - 5 * missed), text(R.id.txtScore));
        assertEquals("10/10", text(R.id.missionCount));
        assertEquals("You have finished the game.", Device.dialogMessage(Device.dialog()));
    }

    @Test
    public void leavingAndComingBackKeepsTheFinishedRoundPaused() {
        // Ends the round directly, and the pause and resume after it must not restart the play.
        bubble.gameComplete();
        controller.pause().resume();
        assertTrue(bubble.mGamePause);
    }

    @Test
    public void fiveWrongTapsShowTheFailDialogInTheChosenLanguage() {
        // Stops early if the hearts run out first, so there are at most five wrong taps.
        for (int i = 0; i < 5 && bubble.gameFalseCount > 0; i++) {
            balloon(false).performClick();
        }
        assertEquals("This game failed. Would you like do it again?", Device.dialogMessage(Device.dialog()));
    }

    @Test
    public void pauseStopsTheBalloons() throws Exception {
        // Waiting for a balloon makes sure pungsunList has an entry to measure.
        balloon(true);
        bubble.findViewById(R.id.btnPlay).performClick();
        float y = bubble.pungsunList.get(0).getY();
        // The real sleep gives the game thread time to move balloons if it were still running, and
        // idling then runs anything it posted.
        Thread.sleep(200);
        Device.idleUntil(() -> true);
        assertEquals(y, bubble.pungsunList.get(0).getY(), 0);
        // The play button's image switches to the pause picture.
        assertEquals(R.drawable.bubble_pause_btn, shadowOf(((ImageView) bubble.findViewById(R.id.btnPlay)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void exitReturnsStageScoreAndMission() {
        bubble.findViewById(R.id.btnExit).performClick();
        assertEquals("Quit Game?", Device.dialogMessage(Device.dialog()));
        // button2 is the dialog's negative button, and tapping it ends the game with a result.
        Device.tap(Device.dialog(), android.R.id.button2);
        Intent result = shadowOf(bubble).getResultIntent();
        // The extras went in as the strings "3" and "1000" but come back as ints.
        assertEquals(3, result.getIntExtra("stage", 0));
        assertEquals(1000, result.getIntExtra("gamePoint", 0));
        assertEquals(false, result.getBooleanExtra("gameMissionComplete", true));
    }

    @Test
    public void theSoundButtonTogglesTheSoundAndItsImage() {
        bubble.findViewById(R.id.btnSoundCtrl).performClick();
        assertEquals(false, Settings.getInstance(null).getSoundOn());
        assertEquals(R.drawable.bubble_sound_off, shadowOf(((ImageView) bubble.findViewById(R.id.btnSoundCtrl)).getDrawable()).getCreatedFromResId());
        bubble.findViewById(R.id.btnSoundCtrl).performClick();
        assertEquals(true, Settings.getInstance(null).getSoundOn());
    }

    @Test
    public void theMusicStaysOffAfterPauseAndResumeWhenMuted() {
        bubble.findViewById(R.id.btnSoundCtrl).performClick();
        controller.pause().resume();
        // Muted sound means no background player is created on resume, and the button keeps its
        // off image.
        assertNull(bubble.backgroundMediaPlayer);
        assertEquals(R.drawable.bubble_sound_off, shadowOf(((ImageView) bubble.findViewById(R.id.btnSoundCtrl)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aGameStartedWithoutALanguageShowsKorean() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BubbleActivity.class)
                .putExtra("stage", "2").putExtra("gamePoint", "500");
        BubbleActivity korean = Robolectric.buildActivity(BubbleActivity.class, intent).setup().get();
        korean.findViewById(R.id.btnExit).performClick();
        assertEquals("게임을 종료 하겠습니까?", Device.dialogMessage(Device.dialog()));
    }
}
