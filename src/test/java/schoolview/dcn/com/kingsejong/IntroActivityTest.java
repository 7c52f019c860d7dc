/*
 * Tests IntroActivity, which asks for storage access, checks the expansion files' presence and
 * size and the free space, and unpacks the main file and then the patch into the assets folder.
 * After that it writes the pasredata.bin marker and finishes with RESULT_OK. Each failure shows a
 * dialog whose positive button finishes the activity with RESULT_CANCELED. startAndAnswer plays
 * the permission exchange, and assertDialogEndsCanceled checks a failure's dialog and its end.
 */
package schoolview.dcn.com.kingsejong;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Before
    public void setUp() {
        Device.freshProcess();
        // 8L << 30 is 8 GiB and 4L << 30 is 4 GiB, well above the 250 MB the activity asks for.
        Device.freeSpace(8L << 30, 4L << 30);
    }

    private static IntroActivity startAndAnswer(boolean granted) {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Waits until the activity has asked for the permission, so the answer below reaches a
        // pending request.
        Device.idleUntil(() -> shadowOf(intro).getLastRequestedPermission() != null);
        if (granted) {
            // Granted before the callback, so the activity's own permission checks agree with the
            // answer.
            Device.grant(WRITE_EXTERNAL_STORAGE);
        }
        intro.onRequestPermissionsResult(intro.REQUEST_EXTERNAL_STORAGE, new String[] {WRITE_EXTERNAL_STORAGE},
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return intro;
    }

    private static void assertDialogEndsCanceled(IntroActivity intro, String message) {
        Device.idleUntil(() -> Device.dialog() != null);
        Dialog dialog = Device.dialog();
        // The real message is the assertion text, so a failure shows what the dialog said.
        assertTrue(Device.dialogMessage(dialog), Device.dialogMessage(dialog).startsWith(message));
        // button1 is the dialog's positive button.
        Device.tap(dialog, android.R.id.button1);
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(intro).getResultCode());
    }

    @Test
    public void grantedStorageUnpacksMainThenPatch() throws Exception {
        Device.installExpansionFiles();
        IntroActivity intro = startAndAnswer(true);
        // The progress text changes while unpacking, so every polled value is kept, separated by
        // '|', to prove that 100 % was shown at some point.
        StringBuilder progress = new StringBuilder();
        Device.idleUntil(() -> {
            progress.append(((TextView) intro.findViewById(R.id.progressMessage)).getText()).append('|');
            return intro.isFinishing();
        });

        assertTrue(progress.toString(), progress.toString().contains("Progress ... 100 %"));
        assertTrue(new File(Device.assetsDir(), "worddatas.txt").isFile());
        assertTrue(new File(Device.assetsDir(), "style.css").isFile());
        // The marker holds, tab-separated, the version and file name of the main and the patch
        // file, and ends in CRLF.
        assertEquals("18\tmain.18.schoolview.dcn.com.kingsejong.obb\t18\tpatch.18.schoolview.dcn.com.kingsejong.obb\t\r\n",
                new String(Files.readAllBytes(new File(Device.assetsDir(), "pasredata.bin").toPath()), StandardCharsets.UTF_8));
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
    }

    @Test
    public void refusedStorageCancels() {
        IntroActivity intro = startAndAnswer(false);
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(intro).getResultCode());
    }

    @Test
    public void noObbOrOneOfTheWrongSizeShowsTheInterruptedDialog() throws Exception {
        // No expansion file exists at this point.
        assertDialogEndsCanceled(startAndAnswer(true), "This is an error if the download is interrupted.");

        Device.obbDir().mkdirs();
        // The main file is 1000 bytes, not the size the activity expects.
        Device.writePadded(new File(Device.obbDir(), "main.18.schoolview.dcn.com.kingsejong.obb"), new byte[0], 1000);
        // The first run granted the permission, so it is denied again to make the new activity ask
        // once more, which startAndAnswer waits for.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        assertDialogEndsCanceled(startAndAnswer(true), "This is an error if the download is interrupted.");
    }

    @Test
    public void under250MbFreeShowsTheSpaceDialog() throws Exception {
        Device.installExpansionFiles();
        // 100L << 20 is 100 MiB, below 250 MB, and the message reports that amount.
        Device.freeSpace(8L << 30, 100L << 20);
        assertDialogEndsCanceled(startAndAnswer(true), "250 MB of space is required to run the App. There is currently 100MB");
    }

    @Test
    public void aMainObbCutOffInsideAnEntryStopsBeforeThePatch() throws Exception {
        Device.installExpansionFiles();
        // Padding to MAIN_OBB_SIZE passes the size check, so the failure comes from the broken
        // entry inside the zip.
        Device.writePadded(new File(Device.obbDir(), "main.18.schoolview.dcn.com.kingsejong.obb"), Device.cutZip(), Device.MAIN_OBB_SIZE);
        assertDialogEndsCanceled(startAndAnswer(true), "This is an error if the download is interrupted.");
        // Gives any background unpacking time to go on. style.css and the marker must still be
        // missing, so the patch was never unpacked.
        Thread.sleep(300);
        Device.idleUntil(() -> true);
        assertFalse(new File(Device.assetsDir(), "style.css").exists());
        assertFalse(new File(Device.assetsDir(), "pasredata.bin").exists());
    }

    @Test
    public void anEntryLeadingOutOfAssetsIsNotWritten() throws Exception {
        Device.installExpansionFiles();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // A "../" entry would land one folder above assets, in the obb folder checked below.
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
            zip.write("outside".getBytes(StandardCharsets.UTF_8));
            // An empty entry after it must still be written, so unpacking goes on past the refused
            // one.
            zip.putNextEntry(new ZipEntry("index.html"));
        }
        Device.writePadded(new File(Device.obbDir(), "main.18.schoolview.dcn.com.kingsejong.obb"), bytes.toByteArray(), Device.MAIN_OBB_SIZE);
        IntroActivity intro = startAndAnswer(true);
        Device.idleUntil(intro::isFinishing);

        assertFalse(new File(Device.obbDir(), "escaped.txt").exists());
        assertTrue(new File(Device.assetsDir(), "index.html").isFile());
    }
}
