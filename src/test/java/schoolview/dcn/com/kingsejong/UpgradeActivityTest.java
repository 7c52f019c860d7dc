/*
 * Runs UpgradeActivity under Robolectric through seven outcomes of an update check: a patch that
 * downloads and unzips, one sent without a length, one cut short, one too large for the free
 * storage, nothing newer, no network and no server. Each test begins a new app process with 4 GiB
 * free, optionally starts StandInServer with patches, and runs the activity until it finishes
 * while Device.runToEnd logs and confirms each dialog. The tests then check files under the obb
 * assets folder, the app's preferences and the result code. tearDown stops the server, so a later
 * test that never starts one finds nothing listening.
 */
package schoolview.dcn.com.kingsejong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.Device;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    /**
     * Filled by Device.runToEnd with "screen:", "dialog: " and "permission asked: " lines. The
     * assertions count or search the dialog lines and print the whole log when they fail.
     */
    private final List<String> log = new ArrayList<>();

    @Before
    public void setUp() {
        Device.freshProcess();
        // 8L << 30 is 8 GiB total and 4L << 30 is 4 GiB free, registered as 2,097,152 and
        // 1,048,576 blocks of 4096 bytes. The disk-full test registers less.
        Device.freeSpace(8L << 30, 4L << 30);
        Device.playableMedia();
    }

    @After
    public void tearDown() throws Exception {
        StandInServer.stop();
    }

    private UpgradeActivity runUpgrade() {
        // setup() takes the activity through create, start and resume. runToEnd then idles the
        // main looper, pressing each dialog's positive button, until the activity is finishing,
        // and fails after 10 s.
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        Device.runToEnd(upgrade, log::add);
        return upgrade;
    }

    private static SharedPreferences prefs() {
        // The preferences file named after the package, where the keys checked below are read.
        return RuntimeEnvironment.getApplication().getSharedPreferences("schoolview.dcn.com.kingsejong", Context.MODE_PRIVATE);
    }

    @Test
    public void aNewerPatchIsDownloadedAndUnzippedIntoTheObbFolder() throws Exception {
        // Zips every file under the content folder's update tree with no name prefix; notice.html
        // is expected from it below.
        byte[] zip = Device.zip(new File(Device.content(), "update"), "");
        // Patch index 7 at level 0, quality 0.
        StandInServer.start().addPatch(7, 0, 0, zip);
        UpgradeActivity upgrade = runUpgrade();

        // Exactly two dialogs, each confirmed by runToEnd; the log is the failure message.
        assertEquals(log.toString(), 2, log.stream().filter(line -> line.startsWith("dialog: ")).count());
        assertTrue(new File(Device.assetsDir(), "notice.html").isFile());
        // The int stored under DOWNLOAD_IDX_7 must equal the zip's full length.
        assertEquals(zip.length, prefs().getInt("DOWNLOAD_IDX_7", 0));
        // Level 0 must now hold "7" as its patch index.
        assertEquals("7", prefs().getString("MEMORY_PATCH_IDX_0", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
    }

    @Test
    public void aPatchSentWithoutItsLengthIsUnzippedToo() throws Exception {
        StandInServer server = StandInServer.start();
        // fileDownload.do is then answered with Transfer-Encoding chunked and no Content-Length,
        // so the size can't be read from the headers.
        server.chunked = true;
        server.addPatch(7, 0, 0, Device.zip(new File(Device.content(), "update"), ""));
        UpgradeActivity upgrade = runUpgrade();
        assertTrue(new File(Device.assetsDir(), "notice.html").isFile());
        assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
    }

    @Test
    public void aPatchThatDoesNotUnzipIsNotRecordedAndCancels() throws Exception {
        // cutZip keeps the first 10000 bytes of a zip whose one entry holds 20000 random bytes,
        // which deflate can't shrink below the cut. The entry therefore ends partway.
        StandInServer.start().addPatch(7, 0, 0, Device.cutZip());
        UpgradeActivity upgrade = runUpgrade();
        assertTrue(log.toString(), log.contains("dialog: " + LanguageManager.getInstance().getString(LanguageManager.nRestartApp)));
        // The defaults 0 and "" are what a missing key reads as, so nothing may be stored for this
        // patch.
        assertEquals(0, prefs().getInt("DOWNLOAD_IDX_7", 0));
        assertEquals("", prefs().getString("MEMORY_PATCH_IDX_0", ""));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upgrade).getResultCode());
    }

    @Test
    public void aPatchTwiceTheFreeSpaceShowsTheDiskDialog() throws Exception {
        // Only the 6000-byte length matters here, not the contents.
        StandInServer.start().addPatch(7, 0, 0, new byte[6000]);
        // Overrides setUp's figure: 8192 free bytes, two blocks, which is less than twice 6000, or
        // 12000.
        Device.freeSpace(8L << 30, 8192);
        // Not runUpgrade: runToEnd would press the positive button, and this test presses the
        // negative one.
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        Device.idleUntil(() -> Device.dialog() != null);
        // 11 KB is consistent with 12000 bytes counted in whole units of 1024, 11.7 rounded down.
        assertEquals(LanguageManager.getInstance().getString(LanguageManager.nDiskFullMsg) + " (Total : 11 KB)",
                Device.dialogMessage(Device.dialog()));
        // button2 is the negative button; pressing it must end the activity with RESULT_CANCELED.
        Device.tap(Device.dialog(), android.R.id.button2);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upgrade).getResultCode());
    }

    @Test
    public void allLatestEndsOkWithoutDownloading() throws Exception {
        // The server is running with no patches, so versionCheck answers LATEST for each level
        // sent, an empty totalIdx and a totalSize of 0.
        StandInServer.start();
        UpgradeActivity upgrade = runUpgrade();
        assertTrue(log.toString(), log.stream().noneMatch(line -> line.startsWith("dialog: ")));
        assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
    }

    @Test
    public void offlineEndsOkAtOnce() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        // Checked straight after setup, without runToEnd: the activity must already be finishing.
        assertTrue(upgrade.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
    }

    @Test
    public void anUnreachableServerShowsTheErrorDialogAndCancels() {
        // No server is started in this test, and tearDown closed any earlier one, so the update
        // request can't connect.
        UpgradeActivity upgrade = runUpgrade();
        assertTrue(log.toString(), log.contains("dialog: " + LanguageManager.getInstance().getString(LanguageManager.nRestartApp)));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upgrade).getResultCode());
    }
}
