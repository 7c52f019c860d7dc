/*
 * Checks NewAppWidget under Robolectric: the word it shows, paging with its arrows, the sound it
 * plays and the day it counts. setUp writes an install record dated today and a word list into the
 * obb assets folder, and sets the language preference to CHN. It also records each media source
 * the app opens, then enables the widget and creates one instance whose inflated views the tests
 * read back. Arrow and voice taps are passed straight to onReceive as explicit intents.
 */
package schoolview.dcn.com.kingsejong.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import schoolview.dcn.com.kingsejong.Game.WordArray;
import schoolview.dcn.com.kingsejong.R;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class NewAppWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NewAppWidget widget = new NewAppWidget();
    /**
     * Each source the app sets on a MediaPlayer, added by the provider set in setUp.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * The id Robolectric's AppWidgetManager gives the one widget; shown() reads its views.
     */
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        Device.freshProcess();
        // Cleared before the word file is rewritten, so no words from an earlier test remain.
        WordArray.getInstance().deleteAll();
        Device.assetsDir().mkdirs();
        // Today's date in the default zone, written below as the third tab-separated field. The
        // words are tagged day 1 and are expected on screen, so an install dated today makes today
        // day 1.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        try (PrintWriter out = new PrintWriter(new File(Device.assetsDir(), "instinfo.bin"), "UTF-8")) {
            out.print("2\t20200101\t" + today + "\t20200101\tY\tPM\t7\t30\n");
        }
        // The first line differs from the next five, which all carry "2|1". The tests expect only
        // those five, ids 2 to 6, paged as 1/5 to 5/5.
        try (PrintWriter out = new PrintWriter(new File(Device.assetsDir(), "worddatas.txt"), "UTF-8")) {
            out.print("1|1|1|가방|bag|包|bolso\n");
            for (int i = 2; i <= 6; i++) {
                out.print(i + "|2|1|단어" + i + "|word " + i + "|词" + i + "|palabra " + i + "\n");
            }
        }
        // With CHN the widget shows the Chinese column, so word 2 reads 词2.
        app.getSharedPreferences("schoolview.dcn.com.kingsejong", Context.MODE_PRIVATE).edit().putString("lang", "CHN").commit();
        // Every source gets a 1500 ms duration and no preparation delay, and is recorded for the
        // voice test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1500, 0);
        });

        // ENABLED comes before createWidget, as Android sends it when a provider's first instance
        // is added.
        widget.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(NewAppWidget.class, R.layout.activity_widget);
    }

    private String shown(int id) {
        // The view the widget's latest RemoteViews were applied to, so each read reflects the last
        // update.
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void tap(String action) {
        // Passed straight to onReceive, with the class set so the intent is explicit, not sent as
        // a broadcast.
        widget.onReceive(app, new Intent(action).setClass(app, NewAppWidget.class));
    }

    @Test
    public void showsTodaysFirstWordOfTheLevelInTheChosenLanguage() {
        assertEquals("词2", shown(R.id.widget_word));
        assertEquals("단어2", shown(R.id.widget_korean));
        assertEquals("1/5", shown(R.id.widget_page));
    }

    @Test
    public void theArrowsPageThroughTheFiveAndWrap() {
        // Trace: right gives page 2 (단어3). Left twice gives 1/5, then wraps to 5/5 (단어6). Right
        // from page 5 wraps back to 1/5.
        tap("schoolview.dcn.com.kingsejong.RIGHT_CLICK");
        assertEquals("단어3", shown(R.id.widget_korean));
        assertEquals("2/5", shown(R.id.widget_page));
        tap("schoolview.dcn.com.kingsejong.LEFT_CLICK");
        tap("schoolview.dcn.com.kingsejong.LEFT_CLICK");
        assertEquals("단어6", shown(R.id.widget_korean));
        assertEquals("5/5", shown(R.id.widget_page));
        tap("schoolview.dcn.com.kingsejong.RIGHT_CLICK");
        assertEquals("1/5", shown(R.id.widget_page));
    }

    @Test
    public void voicePlaysTheWordsFileFromTheObbFolder() {
        tap("schoolview.dcn.com.kingsejong.RIGHT_CLICK");
        tap("schoolview.dcn.com.kingsejong.VOICE");
        // Page 2 is word id 3, so the file is word_0003.mp3: the id padded to four digits, under
        // resource/sounds/word in the assets folder.
        File file = new File(Device.assetsDir(), "resource/sounds/word/word_0003.mp3");
        // ShadowMediaPlayer keys a path given to setDataSource by DataSource.toDataSource of that
        // path, so an equal value means this file was opened.
        assertTrue(played.toString(), played.contains(DataSource.toDataSource(file.getAbsolutePath())));
    }

    @Test
    public void theDayNumberHoldsAcrossADaylightSavingChange() throws Exception {
        TimeZone before = TimeZone.getDefault();
        // Chooses a zone that is in daylight time now: New York in the northern summer, else
        // Sydney for the southern one. Without that, the loop below would stop after one step and
        // cross no change.
        boolean northInSummer = TimeZone.getTimeZone("America/New_York").inDaylightTime(new Date());
        TimeZone.setDefault(TimeZone.getTimeZone(northInSummer ? "America/New_York" : "Australia/Sydney"));
        try {
            Calendar install = Calendar.getInstance();
            // Noon keeps each one-day step far from midnight, so the hour a change adds or removes
            // never moves the date.
            install.set(Calendar.HOUR_OF_DAY, 12);
            int daysBack = 0;
            // Steps back a day at a time until the install day is out of daylight time. Example:
            // if the clocks changed early on the day three days ago, noon that day is already
            // daylight time, so the loop stops four days back and the word's day is 5.
            do {
                install.add(Calendar.DATE, -1);
                daysBack++;
            } while (TimeZone.getDefault().inDaylightTime(install.getTime()));
            String installDate = new SimpleDateFormat("yyyyMMdd").format(install.getTime());
            try (PrintWriter out = new PrintWriter(new File(Device.assetsDir(), "instinfo.bin"), "UTF-8")) {
                out.print("2\t20200101\t" + installDate + "\t20200101\tY\tPM\t7\t30\n");
            }
            try (PrintWriter out = new PrintWriter(new File(Device.assetsDir(), "worddatas.txt"), "UTF-8")) {
                // The day field is daysBack + 1, counting the install day as day 1 as setUp does
                // with today. The 23- or 25-hour day in between must not change the count.
                out.print("7|2|" + (daysBack + 1) + "|오늘|today|今天|hoy\n");
            }
            // Cleared again so onUpdate reads the rewritten files, not the words loaded in setUp.
            WordArray.getInstance().deleteAll();
            // Calls onUpdate directly for the one widget id instead of waiting for a broadcast.
            widget.onUpdate(app, AppWidgetManager.getInstance(app), new int[] {widgetId});
            assertEquals("오늘", shown(R.id.widget_korean));
        } finally {
            // The default zone is shared by the whole JVM, so it is restored even when the
            // assertion fails.
            TimeZone.setDefault(before);
        }
    }
}
