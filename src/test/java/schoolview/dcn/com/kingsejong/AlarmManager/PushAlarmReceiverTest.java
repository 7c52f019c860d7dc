/*
 * Checks the two steps of the push reminder. PushAlarmReceiver hands the broadcast to
 * PushIntentService, and the service posts a notification whose tap opens MainActivity. The
 * IS_REST_ON_WEEKEND preference, which MainActivity's page writes, decides whether the receiver
 * passes the broadcast on during a weekend.
 */
package schoolview.dcn.com.kingsejong.AlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import schoolview.dcn.com.kingsejong.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PushAlarmReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theNotificationIsPostedAndOpensTheApp() {
        new PushAlarmReceiver().onReceive(app, new Intent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushIntentService.class.getName(), started.getComponent().getClassName());

        // The service is only created, not started, so the test calls onHandleIntent itself and
        // runs the work on this thread.
        PushIntentService service = Robolectric.buildService(PushIntentService.class, started).create().get();
        service.onHandleIntent(started);
        // The notification is expected under id 1234.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1234);
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void restOnWeekendsSkipsSaturdayAndSunday() {
        // commit writes the value synchronously, before the receiver runs.
        app.getSharedPreferences("schoolview.dcn.com.kingsejong", Context.MODE_PRIVATE).edit().putString("IS_REST_ON_WEEKEND", "Y").commit();
        new PushAlarmReceiver().onReceive(app, new Intent());
        // The expected outcome depends on the day the test runs: on Saturday or Sunday no service
        // starts, and on other days it does.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        Intent started = shadowOf(app).getNextStartedService();
        if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
            assertNull(started);
        } else {
            assertEquals(PushIntentService.class.getName(), started.getComponent().getClassName());
        }
    }
}
