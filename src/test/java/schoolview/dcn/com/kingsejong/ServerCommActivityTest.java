/*
 * Checks that ServerCommActivity starts and puts a view into its content area.
 */
package schoolview.dcn.com.kingsejong;

import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerCommActivityTest {

    @Test
    public void opensWithItsLayout() {
        ServerCommActivity activity = Robolectric.buildActivity(ServerCommActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // A child under the content view shows that the layout was set.
        assertNotNull(content.getChildAt(0));
    }
}
