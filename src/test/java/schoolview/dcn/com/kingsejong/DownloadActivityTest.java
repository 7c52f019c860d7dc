/*
 * Runs DownloadActivity for level 1, phase "1_2" with version "NEW", against a local
 * StandInServer. It checks what gets downloaded and unzipped into assets, what the shared
 * preferences record, and what result the activity returns. setUp resets the device state with
 * ample free space and playable media, and tearDown stops the server. Each test drives the
 * activity until it finishes or shows a dialog.
 */
package schoolview.dcn.com.kingsejong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

import standin.Device;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    @Before
    public void setUp() {
        Device.freshProcess();
        // 8L << 30 is 8 GiB and 4L << 30 is 4 GiB.
        Device.freeSpace(8L << 30, 4L << 30);
        Device.playableMedia();
    }

    @After
    public void tearDown() throws Exception {
        StandInServer.stop();
    }

    private static DownloadActivity startLevel1() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class)
                .putExtra("phase", "1_2").putExtra("version", "NEW");
        return Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("schoolview.dcn.com.kingsejong", Context.MODE_PRIVATE);
    }

    @Test
    public void aLevelOfTwoPatchesSentWithoutTheirLengthIsDownloadedAndUnzipped() throws Exception {
        StandInServer server = StandInServer.start();
        // Bodies are sent without their length, as the test name says.
        server.chunked = true;
        // The first zip unpacks at the assets root (prefix ""), and the second under level1, as
        // the two file checks below expect.
        server.addPatch(4, 1, 2, Device.zip(new File(Device.content(), "update"), ""));
        server.addPatch(5, 1, 2, Device.zip(new File(Device.content(), "main"), "assets/level1/"));
        server.addPatch(6, 1, 1, new byte[10]);
        DownloadActivity download = startLevel1();
        Device.runToEnd(download, line -> { });

        assertTrue(new File(Device.assetsDir(), "notice.html").isFile());
        assertTrue(new File(Device.assetsDir(), "level1/worddatas.txt").isFile());
        // The recorded index is 5, the later of the two patches added with 1, 2; patch 6, added
        // with 1, 1, is not the one recorded.
        assertEquals("5", prefs().getString("MEMORY_PATCH_IDX_1", ""));
        assertEquals("2", prefs().getString("MEMORY_QUALITY_1", ""));
        assertEquals("Y", prefs().getString("MEMORY_DOWNLOAD_YN_1", ""));
        // Back to the default 0 once the download is complete.
        assertEquals(0, prefs().getInt("DOWNLOAD_IDX_4", 0));
        // Phase "1_2" comes back as PHASE "1".
        assertEquals("1", shadowOf(download).getResultIntent().getStringExtra("PHASE"));
    }

    @Test
    public void aPatchThatDoesNotUnzipIsNotRecordedAndCancels() throws Exception {
        // A cut archive leaves no patch index recorded and ends RESULT_CANCELED.
        StandInServer.start().addPatch(4, 1, 2, Device.cutZip());
        DownloadActivity download = startLevel1();
        Device.runToEnd(download, line -> { });
        assertEquals("", prefs().getString("MEMORY_PATCH_IDX_1", ""));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(download).getResultCode());
    }

    @Test
    public void aLevelAlreadyLatestEndsOkAtOnce() throws Exception {
        // With no patches on the server, the activity finishes OK without downloading.
        StandInServer.start();
        DownloadActivity download = startLevel1();
        Device.idleUntil(download::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
        assertEquals("1", shadowOf(download).getResultIntent().getStringExtra("PHASE"));
    }

    @Test
    public void offlineAsksAgainOnRetryAndCancelsOnClose() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the activity show the internet-connection message.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        DownloadActivity download = startLevel1();
        Dialog first = Device.dialog();
        assertEquals(LanguageManager.getInstance().getString(LanguageManager.nInternetConnMsg), Device.dialogMessage(first));

        // button2 retries and, while still offline, brings up a new dialog; button1 closes and
        // cancels.
        Device.tap(first, android.R.id.button2);
        Dialog second = Device.dialog();
        assertNotSame(first, second);
        Device.tap(second, android.R.id.button1);
        assertTrue(download.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(download).getResultCode());
    }

    @Test
    public void aPackageTwiceTheFreeSpaceShowsTheDiskDialog() throws Exception {
        StandInServer.start().addPatch(4, 1, 2, new byte[6000]);
        // The 11 KB expected below matches twice the 6000-byte patch in whole kilobytes, 12000 /
        // 1024 = 11.7, cut to 11. That is more than the 8192 bytes given as the second free-space
        // figure.
        Device.freeSpace(8L << 30, 8192);
        DownloadActivity download = startLevel1();
        Device.idleUntil(() -> Device.dialog() != null);
        assertEquals(LanguageManager.getInstance().getString(LanguageManager.nDiskFullMsg) + " (Total : 11 KB)",
                Device.dialogMessage(Device.dialog()));
        // In the disk dialog, button2 ends the activity with RESULT_CANCELED.
        Device.tap(Device.dialog(), android.R.id.button2);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(download).getResultCode());
    }
}
