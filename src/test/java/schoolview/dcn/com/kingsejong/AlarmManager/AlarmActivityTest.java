package schoolview.dcn.com.kingsejong.AlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import schoolview.dcn.com.kingsejong.MainActivity;
import schoolview.dcn.com.kingsejong.R;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    private static AlarmActivity show() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmActivity.class)
                .putExtra("COUNT", 3).putExtra("STUDY0", "가방").putExtra("STUDY1", "학교").putExtra("STUDY2", "친구");
        return Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheWordsAndTheTime() {
        AlarmActivity alarm = show();
        assertEquals("가방, 학교, 친구", ((TextView) alarm.findViewById(R.id.alarmWords)).getText().toString());
        assertTrue(((TextView) alarm.findViewById(R.id.alarmTime)).getText().toString().matches("([01][0-9]|2[0-3]):[0-5][0-9]"));
    }

    @Test
    public void tappingTheWordsOpensTheAppOnlyWhenItIsNotRunning() {
        AlarmActivity alarm = show();
        alarm.findViewById(R.id.alarmWords).performClick();
        assertTrue(alarm.isFinishing());
        assertNull(shadowOf(alarm).getNextStartedActivity());

        ActivityManager activities = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
        other.processName = "com.android.launcher";
        shadowOf(activities).setProcesses(Collections.singletonList(other));
        AlarmActivity second = show();
        second.findViewById(R.id.alarmWords).performClick();
        assertTrue(second.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }
}
