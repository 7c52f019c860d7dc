/*
 * Tests MainActivity's launch path. Without a marker for this version it starts IntroActivity to
 * unpack the expansion files, then UpgradeActivity. It then loads index.html into its WebView,
 * fills the word list and sets a daily alarm. The page reaches the activity through the "android"
 * JavaScript interface: playGame starts BubbleActivity, and its result goes back into the page as
 * a javascript: URL. A matching marker skips the unpacking, and a refused unpack ends the app.
 */
package schoolview.dcn.com.kingsejong;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import schoolview.dcn.com.kingsejong.Game.BubbleActivity;
import schoolview.dcn.com.kingsejong.Game.WordArray;
import standin.Device;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Device.freshProcess();
        Device.freeSpace(8L << 30, 4L << 30);
        Device.playableMedia();
        StandInServer.start();
    }

    private static MainActivity launch() {
        // Built as the launcher would send it, with ACTION_MAIN and CATEGORY_LAUNCHER.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void launcherUnpacksUpdatesAndShowsTheContent() throws Exception {
        Device.installExpansionFiles();
        MainActivity main = launch();
        List<String> log = new ArrayList<>();
        // runStarted runs the activities that main starts and feeds their log lines to the list;
        // IntroActivity's line must come before UpgradeActivity's.
        Device.runStarted(main, log::add);

        assertTrue(log.toString(), log.indexOf("== IntroActivity") < log.indexOf("== UpgradeActivity"));
        assertTrue(new File(Device.assetsDir(), "index.html").isFile());
        assertTrue(new File(Device.assetsDir(), "pasredata.bin").isFile());
        WebView webView = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Settings.webviewurl + "/index.html", shadowOf(webView).getLastLoadedUrl());
        // The word list unpacked from the expansion files holds 8 words.
        assertEquals(8, WordArray.getInstance().getSize());

        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        Calendar at = Calendar.getInstance();
        // The next alarm falls at 19:30 in local time.
        at.setTimeInMillis(shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
    }

    @Test
    public void theContentStartsTheGameGetsItsResultAndSetsTheLanguage() throws Exception {
        Device.installExpansionFiles();
        MainActivity main = launch();
        Device.runStarted(main, line -> { });
        WebView webView = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // The page object is the one the WebView exposes to JavaScript as "android".
        MainActivity.ContentInterface page = (MainActivity.ContentInterface) shadowOf(webView).getJavascriptInterface("android");

        page.playGame("2", "500", "ENG");
        // startNext starts the activity that main launched, so its intent carries what playGame
        // passed.
        BubbleActivity game = (BubbleActivity) Device.startNext(main).get();
        assertEquals("2", game.getIntent().getStringExtra("stage"));
        assertEquals("500", game.getIntent().getStringExtra("gamePoint"));
        assertEquals("ENG", game.getIntent().getStringExtra("language"));
        game.gameExit();
        // returnResult hands the game's result back to main's onActivityResult.
        Device.returnResult(main, game);
        String callback = shadowOf(webView).getLastLoadedUrl();
        // The callback carries the request code 3, -1 for RESULT_OK, and the result extras as
        // JSON, where stage and gamePoint appear as numbers.
        assertTrue(callback, callback.startsWith("javascript:onActivityResult(3, -1, {"));
        assertTrue(callback, callback.contains("\"stage\":2") && callback.contains("\"gamePoint\":500") && callback.contains("\"gameMissionComplete\""));
        assertFalse(main.isFinishing());

        page.setLanguage("ENG");
        assertEquals("ENG", LanguageManager.getInstance().getLanguage());
        // The choice is also saved in the app's shared preferences under "lang".
        assertEquals("ENG", main.getSharedPreferences("schoolview.dcn.com.kingsejong", Context.MODE_PRIVATE).getString("lang", ""));
        page.setLanguage("KOR"); // the language is static, and the other tests read Korean
    }

    @Test
    public void contentOfThisVersionGoesStraightToTheUpdateCheck() throws Exception {
        Device.assetsDir().mkdirs();
        try (FileWriter marker = new FileWriter(new File(Device.assetsDir(), "pasredata.bin"))) {
            // Same content as the marker IntroActivity writes for version 18, so unpacking counts
            // as done.
            marker.write("18\tmain.18.schoolview.dcn.com.kingsejong.obb\t18\tpatch.18.schoolview.dcn.com.kingsejong.obb\t\r\n");
        }
        MainActivity main = launch();
        // With the marker in place, the first activity started is UpgradeActivity, not
        // IntroActivity.
        assertEquals(UpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aRefusedUnpackEndsTheApp() throws Exception {
        MainActivity main = launch();
        Activity intro = Device.startNext(main).get();
        Device.idleUntil(() -> shadowOf(intro).getLastRequestedPermission() != null);
        // 100 is passed as IntroActivity's request code, and the storage request is denied.
        intro.onRequestPermissionsResult(100, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        Device.returnResult(main, intro);
        // A cancelled IntroActivity makes main finish as well.
        assertTrue(main.isFinishing());
    }
}
