/*
 * Checks how AlarmManagerReceiver and BootReceiver turn instinfo.bin into an AlarmManager schedule
 * and how the alarm picks the words it shows. Each test starts from a fresh device state with no
 * words and an existing assets folder. It then writes the files it needs there, calls a receiver
 * directly, and compares the next scheduled alarm with next().
 */
package schoolview.dcn.com.kingsejong.AlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import schoolview.dcn.com.kingsejong.Game.WordArray;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class AlarmManagerReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Device.freshProcess();
        WordArray.getInstance().deleteAll();
        Device.assetsDir().mkdirs();
    }

    private static void writeAsset(String name, String text) throws Exception {
        try (PrintWriter out = new PrintWriter(new File(Device.assetsDir(), name), "UTF-8")) {
            out.print(text);
        }
    }

    private static String daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -days);
        // Eight digits, year, month, day, matching the dates in instinfo.bin.
        return new SimpleDateFormat("yyyyMMdd").format(day.getTime());
    }

    private static void alarmAt(String onOff, String amPm, int hour, int minute) throws Exception {
        String date = daysAgo(2);
        // One tab-separated line: 1, the same date three times, the on/off flag, AM or PM, the
        // hour and the minute.
        writeAsset("instinfo.bin", "1\t" + date + "\t" + date + "\t" + date + "\t" + onOff + "\t" + amPm + "\t" + hour + "\t" + minute + "\n");
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Today at that time, or tomorrow when it has passed. */
    private static long next(int hour24, int minute) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour24);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // Uses <=, so a time equal to the present moves to tomorrow.
        if (at.getTimeInMillis() <= System.currentTimeMillis()) {
            at.add(Calendar.DATE, 1);
        }
        return at.getTimeInMillis();
    }

    private long scheduled() {
        // Cut to whole seconds; next() zeroes seconds and milliseconds, so leftover milliseconds
        // cannot break the equality.
        return alarms().getNextScheduledAlarm().getTriggerAtMs() / 1000 * 1000;
    }

    @Test
    public void setAlarmSchedulesTheUsersTime() throws Exception {
        // The 12-hour input maps to 24-hour time: PM 11:59 becomes 23:59, and AM 12:00 below
        // becomes midnight, 00:00.
        alarmAt("Y", "PM", 11, 59);
        new AlarmManagerReceiver().setAlarm(app);
        assertEquals(next(23, 59), scheduled());

        alarmAt("Y", "AM", 12, 0);
        new AlarmManagerReceiver().setAlarm(app);
        assertEquals(next(0, 0), scheduled());
    }

    @Test
    public void turnedOffTheAlarmIsCancelled() throws Exception {
        alarmAt("Y", "PM", 7, 30);
        new AlarmManagerReceiver().setAlarm(app);
        // Calling setAlarm again with "N" removes the alarm that the first call set.
        alarmAt("N", "PM", 7, 30);
        new AlarmManagerReceiver().setAlarm(app);
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void theAlarmShowsTodaysWordsOfTheLevelAndReschedules() throws Exception {
        alarmAt("Y", "PM", 7, 30);
        // Of the four pipe-separated rows, the expected picks are the first and fourth, the only
        // ones whose second and third fields are 1 and 3.
        writeAsset("worddatas.txt", "1|1|3|가방|bag|包|bolso\n2|1|2|학교|school|学校|escuela\n3|2|3|경제|economy|经济|economía\n4|1|3|물|water|水|agua\n");
        new AlarmManagerReceiver().onReceive(app, new Intent(app, AlarmManagerReceiver.class));

        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(2, screen.getIntExtra("COUNT", 0));
        assertEquals("가방", screen.getStringExtra("STUDY0"));
        assertEquals("물", screen.getStringExtra("STUDY1"));
        // Showing the words also schedules the next alarm at 19:30.
        assertEquals(next(19, 30), scheduled());
    }

    @Test
    public void aBootSchedulesTheAlarmAgain() throws Exception {
        alarmAt("Y", "PM", 12, 15);
        // A boot broadcast reads the same file and schedules the alarm again.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(next(12, 15), scheduled());
    }
}
