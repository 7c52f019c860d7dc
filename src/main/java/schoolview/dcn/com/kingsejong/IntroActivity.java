/*
 * Unpacks the app's expansion (obb) files into shared storage before the rest of the app runs.
 * onCreate starts StartAppThread, whose message to startHandler runs the storage permission check
 * on the main thread. Once permission is held, beginAppRun finds the main obb, checks its size and
 * starts ThreadRunUnzip; unzip extracts into extPath and reports percentages through unzipHandler.
 * A fully unzipped main stage posts 999, which starts beginAppPatchRun and a second ThreadRunUnzip
 * for the patch obb. The patch stage ends in writeObbFileFinished, which writes a marker file and
 * finishes with RESULT_OK, while the error dialogs finish with RESULT_CANCELED when closed.
 */
package schoolview.dcn.com.kingsejong;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import schoolview.dcn.com.kingsejong.FileManager.FileManager;

public class IntroActivity extends AppCompatActivity {

    /**
     * Both handlers are built in the constructor with no Looper argument, so they bind to the
     * constructing thread's Looper, the main thread, and background threads can safely drive UI
     * work through them.
     */
    Handler             startHandler;
    Handler             unzipHandler;
    TextView progressMessage;
    /**
     * Path of the obb currently being handled; beginAppRun or beginAppPatchRun sets it before
     * starting ThreadRunUnzip, which reads it from the worker thread.
     */
    public              String extName = "";
    /**
     * Destination folder for extracted entries, recomputed by both stages before each unzip run.
     */
    public              String extPath = "";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult to
     * pick out this app's storage request.
     */
    public final int    REQUEST_EXTERNAL_STORAGE = 100;

    /**
     * Lower-cased obb file names recorded by the two stages and later written into the marker
     * file; they stay empty if a stage never finds a file.
     */
    private String      mMainFileName       = "";
    private String      mPatchFileName      = "";


    public IntroActivity() {
        startHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                beforeStoragePermission();
            }
        };
        unzipHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Values other than 999 are percentages from unzip, for example 42 shows "Progress
                // ... 42 %"; the view is looked up again on each message.
                if(msg.what !=999) {
                    String message = "Progress ... " + msg.what + " %";
                    progressMessage = findViewById(R.id.progressMessage);
                    progressMessage.setText(message);
                    progressMessage.invalidate();
                } if (msg.what==999) {
                    // 999: 메인 obb 압축 해제 완료, 패치 obb 처리 시작
                    if (msg.what == 999) {
                        beginAppPatchRun();
                    }
                }
            }
        };
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView( R.layout.activity_intro );
        // The permission check is not run directly here; the thread posts back to startHandler so
        // it runs on the main thread after onCreate has returned.
        StartAppThread start = new StartAppThread( );
        start.start();
    }

    protected void onDestroy(){
        super.onDestroy();
    }

    public void beforeStoragePermission()
    {
        // Below Marshmallow, storage permission is granted at install time, so extraction starts
        // at once.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            //시스템 버전이 Marshmallow 이 아래일때.
            beginAppRun();
        } else {
            //마쉬멜로 버전일때...
            int permissionCheckStorage = ContextCompat.checkSelfPermission(
                    getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE );

            if( permissionCheckStorage == PackageManager.PERMISSION_DENIED ) {
                //사용자에게 권한 허용여부를 묻는다. ( 권한이 부여되지 않았을 경우 )
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // The answer arrives later in onRequestPermissionsResult; nothing else runs until
                // then.
                ActivityCompat.requestPermissions( this, permissions, REQUEST_EXTERNAL_STORAGE );
            } else {
                //권한이 이미 허용되어 있을 때.
                beginAppRun();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );

        if(requestCode == REQUEST_EXTERNAL_STORAGE) {
            // Only the WRITE_EXTERNAL_STORAGE entry decides the outcome; if the arrays hold no
            // such entry, neither branch runs and the activity stays open without extracting.
            for (int i = 0; i < permissions.length; ++i) {
                String permission = permissions[i];
                int result = grantResults[i];
                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        beginAppRun();
                        return;
                    } else {
                        // 동의거절하면 동의 받을 수 있는경로를 벗어나게 되므로 종료 시킨다.
                        setResult( RESULT_CANCELED );
                        finish();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Searches for the main obb from the installed versionCode down to 1 and takes the first file
     * that exists. For example, with versionCode 18 and only main.17 present, i steps 18 then 17
     * and the loop stops at 17.
     */
    public void beginAppRun() {
        boolean isMainObbSetup = false;
        String packageName = getPackageName();
        File esdir = FileManager.getEsdir( );
        extPath = esdir.getPath() + "/Android/obb/" + getPackageName() + "/assets";

        try{
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            int i = info.versionCode;
            // If no version from versionCode down to 1 has a file, the loop ends with
            // isMainObbSetup still false, which leads to the error dialog below.
            while( i >= 1) {
                extName = esdir.getPath() + "/Android/obb/" + getPackageName() + "/main." + i+"."+packageName+".obb";
                File oFile = new File( extName);
                if( oFile.isFile() ){
                    long fileSize = oFile.length();
                    // The name is lower-cased because it is compared against all-lowercase
                    // literals.
                    String obbFileName = ( "main." + i  + "." + packageName + ".obb"  ).toLowerCase();

                    if( obbFileName.equals("main.18.schoolview.dcn.com.kingsejong.obb"  )) {
                        String sizeCheck = "240248858";
                        // The file's length in bytes must match exactly; a shorter or longer file
                        // ends in the error dialog and no extraction.
                        if(fileSize == Long.parseLong( sizeCheck )) {
                            isMainObbSetup = true;
                        } else {
                            fileSizeError();
                            return;
                        }
                    } else if( obbFileName.equals("main.17.schoolview.dcn.com.kingsejong.obb"  )) {
                        String sizeCheck =  "240248858";
                        if(fileSize == Long.parseLong( sizeCheck )) {
                            isMainObbSetup = true;
                        } else {
                            fileSizeError();
                            return;
                        }
                    } else {
                        // A file for any version other than the two listed is treated as not set
                        // up, so it ends in the error dialog as well.
                        isMainObbSetup = false;
                    }
                    mMainFileName =  obbFileName;
                    break;
                }
                i--;
            }
        } catch( Exception ignored ) {}

        if ( isMainObbSetup == false) {
            fileSizeError();
            return;
        }

        ThreadRunUnzip threadRunUnzip = new ThreadRunUnzip();
        // The main stage runs with patchUnzip false, so on success its thread posts 999 to start
        // the patch stage.
        threadRunUnzip.patchUnzip = false;
        threadRunUnzip.start();
    }


    /**
     * Mirrors beginAppRun for the patch obb; it is reached only from unzipHandler's 999 message,
     * after the main obb has been extracted in full.
     */
    public void beginAppPatchRun() {
        boolean isPatchObbSetup = false;
        String packageName = getPackageName();
        File esdir = FileManager.getEsdir( );
        extPath = esdir.getPath() + "/Android/obb/" + getPackageName() + "/assets";


        try{
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            int i = info.versionCode;
            while( i >= 1) {
                extName = esdir.getPath() + "/Android/obb/" + getPackageName() + "/patch." + i+"."+packageName+".obb";
                File oFile = new File( extName);
                if( oFile.isFile() ){
                    long fileSize = oFile.length();

                    String obbFileName = ( "patch." + i  + "." + packageName + ".obb" ).toLowerCase();

                    if( obbFileName.equals("patch.18.schoolview.dcn.com.kingsejong.obb"  )) {
                        String sizeCheck =  "2500419";
                        // Only the version 18 patch is accepted, and only with this exact byte
                        // length.
                        if(fileSize == Long.parseLong( sizeCheck )) {
                            isPatchObbSetup = true;
                        } else {
                            fileSizeError();
                            return;
                        }
                    } else {
                        isPatchObbSetup = false;
                    }
                    mPatchFileName =  obbFileName;
                    break;
                }
                i--;
            }
        } catch( Exception ignored ) {}

        if ( isPatchObbSetup == false) {
            fileSizeError();
            return;
        }
        ThreadRunUnzip threadRunUnzip = new ThreadRunUnzip();
        // With patchUnzip true, unzip calls writeObbFileFinished itself after a full extraction.
        threadRunUnzip.patchUnzip = true;
        threadRunUnzip.start();
    }

    class ThreadRunUnzip extends Thread {
        public boolean patchUnzip = false;


        @Override
        public void run()
        {
            boolean unzipped = false;
            try {
                unzipped = unzip(extName, extPath, patchUnzip);
            } catch ( Exception ignored ) { }

            // 999 is sent only when the main stage unzipped in full, so the patch stage follows a
            // whole main stage and a failed one ends with its dialog. The patch run sends no 999;
            // it ends through writeObbFileFinished instead.
            if( !this.patchUnzip && unzipped) {
                unzipHandler.sendEmptyMessage(999);
            }
        }
    }

    /**
     * Sleeps briefly so the permission check is posted to the main thread instead of running
     * inside onCreate.
     */
    public class StartAppThread extends Thread {

        @Override
        public void run()
        {
            try {
                sleep(1);
            } catch ( Exception ignored ) { }
            startHandler.sendEmptyMessage( 0 );
        }
    }

    /**
     * Streams each zip entry of zipFileName into location, posting progress to unzipHandler, and
     * returns true only after every entry is read. IO failures show a dialog and return false; a
     * low-space check failure returns false with its own dialog already posted.
     */
    private boolean unzip(String zipFileName, String location, boolean patchUnzip) {
        // A 64 KB buffer is shared by the read loop and the output stream.
        int BUFFER = 1024 * 64;
        // 진행률 계산에 쓰는 obb 안의 파일 수
        int MAXPERCENT = 6675;
        if( patchUnzip) {
            // The patch obb holds fewer entries, so its percentages are measured against a smaller
            // total.
            MAXPERCENT = 461;
        }

        if( isAvalableDiskSize() == false) {
            return false;
        }

        try ( ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream( zipFileName ))) ) {
            ZipEntry ze = null;
            byte[] buffer = new byte[BUFFER];

            int receiveMessage = 0;
            int lastMessage =0;
            // The trailing separator keeps a sibling folder such as "assets2" from passing the
            // prefix test below.
            String basePath = new File( location ).getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null) {
                String zeFileName = ze.getName();
                File unzipFile = new File( location + File.separator + zeFileName );

                // Entries whose resolved path leaves the destination folder, for example a name
                // starting with "../", are skipped and not written.
                if( !unzipFile.getCanonicalPath().startsWith( basePath )) {
                    continue;
                }

                // Directory entries need no output; the folders they name are created from each
                // file's own parent path instead.
                if(ze.isDirectory()) {
                    continue;
                } else {
                    // An existing file is removed first, so each run replaces earlier output and
                    // does not append to it.
                    if( unzipFile.exists()) {
                        unzipFile.delete();
                    }
                    int loc = unzipFile.getPath( ).lastIndexOf( '/' );
                    if( loc > 0 ) {
                        String parentPath = unzipFile.getPath( ).substring( 0, loc );
                        File parentDir = new File( parentPath);
                        if( ! parentDir.exists()) {
                            parentDir.mkdirs();
                        }
                    }
                }

                try ( BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( unzipFile ), BUFFER ) ) {
                    int n;
                    while ((n = zis.read(buffer, 0, BUFFER)) != -1) {
                        bos.write(buffer, 0, n);
                    }
                    bos.flush();
                }

                // Worked example for the main obb: after 3337 entries, 3337 * 100 / 6675 gives 49.
                // The clamp holds values in 0 to 100 even if the obb has more entries than
                // MAXPERCENT.
                receiveMessage++;
                int percent = ( receiveMessage * 100 ) /  MAXPERCENT;
                if( percent < 0 ) {
                    percent = 0;
                }
                if( percent > 100 ) {
                    percent = 100;
                }

                // A message goes out only when the whole percent value changes, so the UI is not
                // flooded with one message per entry.
                if( lastMessage != percent) {
                    unzipHandler.sendEmptyMessage( percent );
                    lastMessage =  percent;
                }
            }
            zis.close();
            // 100 is always sent at the end, so the display reaches 100 % even when the entry
            // count is below MAXPERCENT.
            unzipHandler.sendEmptyMessage( 100 );

            if( patchUnzip) {
                // The patch stage finishes the activity from here; the main stage instead relies
                // on the 999 message sent by ThreadRunUnzip.
                writeObbFileFinished();
            }
            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, FileNotFoundException included; other exceptions pass
        // to the caller without this dialog.
        final AlertDialog.Builder unzipError = new AlertDialog.Builder(this).setMessage(
                "This is an error if the download is interrupted. You delete the app and Reinstall plz.")
                .setCancelable(false).setPositiveButton("Close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setResult( RESULT_CANCELED );
                        finish();
                    }
                } );
        // Built on the unzip thread: shown on the UI thread.
        runOnUiThread(new Runnable() { public void run() { unzipError.show(); } });
        return false;
    }

    /**
     * Reports whether free storage is at least 250 MB and, if not, posts a blocking dialog to the
     * UI thread, since unzip calls this from a worker thread.
     */
    public boolean isAvalableDiskSize()
    {
        File chkfile = FileManager.getEsdir();
        StatFs stats = new StatFs(chkfile.getPath());

        long availableSpace = 0L;
        long availableBlock = 0L;
        long blockSize      = 0;
        long totalSpace     = 0l;

        // The Long variants are used where available so that large volumes do not overflow int
        // block counts.
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            totalSpace    = stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
            availableBlock= stats.getFreeBlocksLong();
            blockSize     = stats.getBlockSizeLong();
        } else {
            totalSpace    = (long) stats.getBlockSize() *(long) stats.getAvailableBlocks();
            availableBlock= stats.getFreeBlocks();
            blockSize     = stats.getBlockSize();
        }
        // Free bytes come from free blocks times block size. Example: 50000 free blocks of 4096
        // bytes give 204800000 bytes, which is 195 MB after division by 1048576, below 250, so the
        // check fails.
        availableSpace = availableBlock * blockSize;

        // 여유 공간을 MB 단위로 확인하는 로직
        final long MAX     = 1024*1024;
        long       nTotal  = totalSpace / MAX;
        long       nFree   = availableSpace / MAX;

        String alertMessage = "";
        boolean isSuccess = true;

        long checkLimitSize = 250;
        if( nFree < checkLimitSize) {
            isSuccess = false;
            alertMessage = checkLimitSize + " MB of space is required to run the App. There is currently " + nFree + "MB of space.";
        }

        if( isSuccess== false ) {
            final AlertDialog.Builder diskError = new AlertDialog.Builder(this).setMessage(
                    alertMessage)
                    .setCancelable(false).setPositiveButton("Close",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            setResult( RESULT_CANCELED );
                            finish();
                        }
                    } );
            runOnUiThread(new Runnable() { public void run() { diskError.show(); } });
        }

        return isSuccess;
    }


    /**
     * Writes one tab-separated line to the marker file in the assets folder, for example
     * "18<TAB>main.18.schoolview.dcn.com.kingsejong.obb<TAB>18<TAB>patch.18.schoolview.dcn.com.kingsejong.obb<TAB>"
     * followed by CRLF, then ends the activity with RESULT_OK.
     */
    public void writeObbFileFinished() {
        try {
            int versionCode       = getPackageManager().getPackageInfo( getPackageName( ), 0 ).versionCode;
            File esdir            = FileManager.getEsdir( );
            String fileName       = esdir.getAbsolutePath()+"/Android/obb/"+ getPackageName()+"/assets/pasredata.bin";

            File markerFile = new File( fileName );
            String assetsPath = esdir.getAbsolutePath()+"/Android/obb/"+ getPackageName()+"/assets";
            File assetsDir = new File( assetsPath );
            // The folder is created first because the FileOutputStream below fails if its parent
            // is missing.
            assetsDir.mkdirs();

            // Both version fields carry the installed versionCode, not the version found in either
            // obb file name.
            int mainVer = versionCode;
            int patchVer=versionCode;

            String writeMessage = mainVer + "\t";
            writeMessage += mMainFileName;
            writeMessage += "\t";
            writeMessage += patchVer;
            writeMessage += "\t";

            writeMessage += mPatchFileName;

            writeMessage += "\t";
            writeMessage += "\r\n";

            FileOutputStream fos = new FileOutputStream( markerFile );
            // getBytes uses the platform default charset; the content is plain ASCII in practice.
            fos.write(writeMessage.getBytes());
            fos.flush(); fos.close();

            setResult( RESULT_OK );
            finish();


        } catch( Exception ignored ) {
            setResult( RESULT_CANCELED );
            finish();
        }
    }


    /**
     * Shows a blocking dialog whose only button ends the activity with RESULT_CANCELED. It calls
     * show directly, which works because its callers run on the main thread through startHandler,
     * unzipHandler or the permission callback.
     */
    public void fileSizeError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(
                "This is an error if the download is interrupted. You delete the app and Reinstall plz.")
                .setCancelable(false).setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setResult( RESULT_CANCELED );
                        finish();
                    }
                } );

        AlertDialog alert = builder.create();
        alert.show();
    }

}
