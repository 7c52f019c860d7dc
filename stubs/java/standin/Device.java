package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import schoolview.dcn.com.kingsejong.FileManager.FileManager;

/**
 * Stand-in for what a device, its user and the store supply to the app under Robolectric (the
 * host): the expansion files (made from a content folder in stubs/content, padded to the exact
 * sizes IntroActivity checks), free storage, playable media, granted permissions, and the host's
 * part in starting an activity for result and handing its result back.
 */
public final class Device {

    public static final String PACKAGE = "schoolview.dcn.com.kingsejong";
    public static final long MAIN_OBB_SIZE = 240248858L;
    public static final long PATCH_OBB_SIZE = 2500419L;

    private Device() {
    }

    /**
     * Each test is a new process of the app: FileManager's root is set again for this test's app
     * data, as KingSejongApplication does when a process starts.
     */
    public static void freshProcess() {
        FileManager.android11Root = null;
        FileManager.init(RuntimeEnvironment.getApplication());
    }

    public static File content() {
        return new File(System.getProperty("stubs.dir", "stubs"), "content");
    }

    public static File obbDir() {
        return new File(FileManager.getEsdir(), "Android/obb/" + PACKAGE);
    }

    public static File assetsDir() {
        return new File(obbDir(), "assets");
    }

    /** What the store downloads: main and patch expansion files of version 18. */
    public static void installExpansionFiles() throws IOException {
        obbDir().mkdirs();
        writePadded(new File(obbDir(), "main.18." + PACKAGE + ".obb"), zip(new File(content(), "main"), ""), MAIN_OBB_SIZE);
        writePadded(new File(obbDir(), "patch.18." + PACKAGE + ".obb"), zip(new File(content(), "patch"), ""), PATCH_OBB_SIZE);
    }

    /** The zip's own bytes, then zeros up to size (a sparse file: ZipInputStream stops before them). */
    public static void writePadded(File file, byte[] zip, long size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(zip);
        }
        try (RandomAccessFile padded = new RandomAccessFile(file, "rw")) {
            padded.setLength(size);
        }
    }

    /** Zips every file under dir, each entry named prefix + its path in dir. */
    public static byte[] zip(File dir, String prefix) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addTree(zip, dir, prefix);
        }
        return bytes.toByteArray();
    }

    /** A zip cut off inside its one entry, as an interrupted download leaves it. */
    public static byte[] cutZip() throws IOException {
        byte[] words = new byte[20000];
        new Random(1).nextBytes(words);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("worddatas.txt"));
            zip.write(words);
        }
        return Arrays.copyOf(bytes.toByteArray(), 10000);
    }

    private static void addTree(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addTree(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    /** Mounted storage of 4096-byte blocks with this much free. */
    public static void freeSpace(long totalBytes, long freeBytes) {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(FileManager.getEsdir(), (int) (totalBytes / 4096), (int) (freeBytes / 4096), (int) (freeBytes / 4096));
    }

    /** Every media file plays for 1.5 s. */
    public static void playableMedia() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    public static void grant(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
    }

    /** Runs the main looper, with the app's worker threads going on, until done says so (10 s at most). */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("the app did not get there in 10 s");
    }

    /**
     * The host starting the next activity asked for with startActivityForResult, or null. The
     * permission dialogs that requestPermissions starts are the host's own and are passed over.
     */
    public static ActivityController<? extends Activity> startNext(Activity caller) throws ClassNotFoundException {
        Intent intent;
        do {
            if (shadowOf(caller).peekNextStartedActivityForResult() == null) {
                return null;
            }
            intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        } while (intent.getComponent() == null);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The host handing a finished activity's result back to the one that started it. */
    public static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /**
     * The host and its user going through what the caller starts for result, one after another:
     * each started, run to its end (runToEnd) and its result handed back.
     */
    public static void runStarted(Activity caller, Consumer<String> log) throws ClassNotFoundException {
        ActivityController<? extends Activity> started;
        while ((started = startNext(caller)) != null) {
            Activity activity = started.get();
            log.accept("== " + activity.getClass().getSimpleName());
            runToEnd(activity, log);
            log.accept("result: " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
            returnResult(caller, activity);
        }
    }

    /**
     * The user going through one activity until it finishes: its screen texts and dialogs logged
     * as they change, a permission request granted, each dialog answered with its positive button.
     */
    public static void runToEnd(Activity activity, Consumer<String> log) {
        String[] shown = {""};
        boolean[] asked = {false};
        idleUntil(() -> {
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && !asked[0]) {
                asked[0] = true;
                log.accept("permission asked: " + String.join(", ", request.requestedPermissions));
                grant(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
            String texts = texts(activity.getWindow().getDecorView());
            if (!texts.equals(shown[0])) {
                log.accept("screen:" + texts);
                shown[0] = texts;
            }
            Dialog dialog = dialog();
            if (dialog != null) {
                log.accept("dialog: " + dialogMessage(dialog));
                tap(dialog, android.R.id.button1);
            }
            return activity.isFinishing();
        });
    }

    /** The dialog on top, if one is showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static String dialogMessage(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Taps a dialog's button: android.R.id.button1 (positive) or button2 (negative). */
    public static void tap(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text the screen shows, in layout order. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
