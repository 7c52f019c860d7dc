package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import schoolview.dcn.com.kingsejong.MainActivity;

/**
 * Starts the app as the launcher does, on Robolectric as the device: the store's expansion files,
 * free storage, playable media and the patch-server stand-in (with one patch) are there, the user
 * grants what is asked and answers each dialog with its positive button. Prints what each screen
 * shows. Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launch() throws Exception {
        Device.installExpansionFiles();
        Device.freeSpace(8L << 30, 4L << 30);
        Device.playableMedia();
        StandInServer.start().addPatch(1, 0, 0, Device.zip(new File(Device.content(), "update"), ""));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        System.out.println("== MainActivity");
        Device.runStarted(main, System.out::println);

        ViewGroup content = main.findViewById(android.R.id.content);
        if (content.getChildAt(0) instanceof WebView) {
            System.out.println("== MainActivity shows the content: " + shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        } else {
            System.out.println("== MainActivity " + (main.isFinishing() ? "ended the app" : "shows nothing"));
        }
    }
}
