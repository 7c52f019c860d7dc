/*
 * Opens AlarmActivity with three study words and checks what it shows and what a tap on the word
 * list does. show builds the intent in the form the receiver uses, COUNT followed by STUDY0 up to
 * STUDY(COUNT-1).
 */
package schoolview.dcn.com.kingsejong.AlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        // The words are joined with ", " in index order.
        assertEquals("가방, 학교, 친구", ((TextView) alarm.findViewById(R.id.alarmWords)).getText().toString());
        // The pattern accepts a 24-hour HH:mm time, 00:00 through 23:59.
        assertTrue(((TextView) alarm.findViewById(R.id.alarmTime)).getText().toString().matches("([01][0-9]|2[0-3]):[0-5][0-9]"));
    }

    @Test
    public void tappingTheWordsOpensTheAppOnlyWhenItIsNotRunning() {
        // By default the activity is its task's root, so the tap finishes it and starts
        // MainActivity.
        AlarmActivity alone = show();
        alone.findViewById(R.id.alarmWords).performClick();
        assertTrue(alone.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(alone).getNextStartedActivity().getComponent().getClassName());

        AlarmActivity overTheApp = show();
        // As a non-root, the activity sits over a running task, and the tap only finishes it.
        shadowOf(overTheApp).setIsTaskRoot(false);
        overTheApp.findViewById(R.id.alarmWords).performClick();
        assertTrue(overTheApp.isFinishing());
        assertNull(shadowOf(overTheApp).getNextStartedActivity());
    }
}
