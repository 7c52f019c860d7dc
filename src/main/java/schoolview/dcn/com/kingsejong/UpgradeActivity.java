/*
 * Checks a patch server for content updates, asks the user about free space and network type, then
 * downloads each pending package as an .obb archive under external storage, unpacks it there and
 * returns a result to the calling activity. onCreate starts ThreadCheckVersion, which fills
 * mLevelIdx0–3, mTotalSize and mIDXs and reports through idxhandler. The main thread then runs the
 * dialog chain fileDowloadQuestion, fileDowloadWifi and fileDowloadStart, which launches
 * ThreadFileDownload and background music. The download thread writes the shared counters
 * mDownLoadBytes and mPercent, which downloadhandler reads on the main thread to draw progress.
 * programExit ends every path and stores the server's level indexes in SharedPreferences only when
 * called with true.
 */
package schoolview.dcn.com.kingsejong;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import schoolview.dcn.com.kingsejong.FileManager.FileManager;

/**
 * Result codes seen by the caller: RESULT_OK when there is no network, when the user declines, or
 * when the update completes; RESULT_CANCELED when the user cancels for lack of space or after an
 * error.
 */
public class UpgradeActivity extends AppCompatActivity {

    // 파일다운로드 관련
    private boolean networkStatus = false;
    /**
     * Set only when a network is active, and decides whether fileDowloadWifi shows the mobile-data
     * warning.
     */
    private boolean wifiStatus = false;
    /**
     * Total bytes of all pending packages, from the server's totalSize field. It stays 0 if that
     * value does not parse, and it serves as both the space check input and the progress
     * denominator.
     */
    private int mTotalSize = 0;
    public  String mDeviceId = "";
    public  int mPercent = 0;                                // 퍼센트
    public  int mTotalMegaBytes = 0;                         // 현재 파일 전체 바이트 크기
    public  int mDownLoadBytes = 0;                          // 다운로드 바이트
    public  int mDownFileCount = 0;                          // 다운로드 파일 카운트
    public  int mAllFileCount = 0;                              // 전체 파일 카운트

    /**
     * Stays null until the version check parses the package list. The order of the server's array
     * is the download order.
     */
    private ArrayList<String> mIDXs = null;
    /**
     * A value of "LATEST" means that level needs no update. Any other value is stored as the new
     * patch index once the update succeeds; programExit stores only levels 0 to 2.
     */
    private String mLevelIdx0 = "";
    private String mLevelIdx1 = "";
    private String mLevelIdx2 = "";
    private String mLevelIdx3 = "";

    // 화면 뷰 관련
    private TextView   idMegaBytes;
    private TextView   idFileCount;
    private TextView   idProgressMessage;
    private ProgressBar idProgress;

    // 음악재생관련
    MediaPlayer backgroundMediaPlayer = null;                // 배경음악 소리 파일

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  // 세로모드 고정
        setContentView(R.layout.activity_upgrade);

        // 디바이스아이디 셋팅
        mDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // 화면 뷰 가져오기
        idMegaBytes  = findViewById(R.id.idMegaBytes);
        idFileCount  = findViewById(R.id.idFileCount);
        idProgress   = findViewById(R.id.idProgress);
        idProgressMessage = findViewById(R.id.idProgressMessage);

        // 네트워크 상태확인 하기
        checkWifiConntected();

        // 네트워크 연결이 없으면 종료하기
        if(networkStatus == false) {
            // With no active network the activity returns RESULT_OK at once, without contacting
            // the server.
            setResult(RESULT_OK);    // 결과값 리턴하기
            finish();
        } else {
            // The version check does network I/O, so it runs on its own thread and reports back
            // through idxhandler.
            new ThreadCheckVersion().start();      // 버전체크 하기
        }
    }

    // 네트워크 상태확인 하기
    private void checkWifiConntected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // isConnectedOrConnecting also treats a connection that is still being set up as
        // available.
        if (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting()) {
            networkStatus = true;
            wifiStatus = activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
    }


    // 파일 다운로드 받을 수 있는지 여부체크 하기
    public void fileDowloadQuestion() {

        // Sizes of 1024 bytes or less show only the word "Bytes", with no number.
        String mbSize = "Bytes";
        // Integer division drops the remainder: 5,242,880 bytes gives "5 MB", and 3,000 bytes
        // gives "2 KB".
        if(mTotalSize > 1048576) {
            mbSize = (mTotalSize / 1048576) + " MB";
        } else if(mTotalSize > 1024) {
            mbSize = (mTotalSize / 1024) + " KB";
        } else {
            mbSize = "Bytes";
        }

        // 확인 메시지 보여주기
        if((mTotalSize * 2) >= checkExternalStorageAllMemory()) {

            // Twice the download size must be free, because each archive stays on disk until its
            // contents are unpacked. For example, 5,242,880 bytes needs 10,485,760, shown as "10
            // MB".
            int needSize = mTotalSize * 2;

            if(needSize > 1048576) {
                mbSize = (needSize / 1048576) + " MB";
            } else if(needSize > 1024) {
                mbSize = (needSize / 1024) + " KB";
            }

            new AlertDialog.Builder(this)
                    .setTitle(LanguageManager.getInstance().getString(LanguageManager.nDiskFullTitle))
                    .setMessage(LanguageManager.getInstance().getString(LanguageManager.nDiskFullMsg) + " (Total : " + mbSize + ")")
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton(LanguageManager.getInstance().getString(LanguageManager.nGameContinue), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                             // "Continue" re-runs the whole check, so this dialog comes back until
                             // enough space is free or the user cancels.
                             fileDowloadQuestion();
                        }
                    }).setNegativeButton(LanguageManager.getInstance().getString(LanguageManager.nCancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // 결과값 리턴하기
                            setResult(RESULT_CANCELED);    // 결과값 리턴하기
                            // Cancelling here returns RESULT_CANCELED, unlike the decline paths,
                            // which return RESULT_OK.
                            finish();
                        }
                    }).show();
            return;
        }

        // Enough space is free, so the user confirms the download, shown with the total size label
        // built above.
        new AlertDialog.Builder(this)
                .setTitle(LanguageManager.getInstance().getString(LanguageManager.nUpdate))
                .setMessage(LanguageManager.getInstance().getString(LanguageManager.nUpdateTotalBytes) + " (Total : " + mbSize + ")")
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(LanguageManager.getInstance().getString(LanguageManager.nOk), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        fileDowloadWifi();
                    }
                }).setNegativeButton(LanguageManager.getInstance().getString(LanguageManager.nCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // 결과값 리턴하기
                setResult(RESULT_OK);    // 결과값 리턴하기
                // Declining the update returns RESULT_OK, the same as the no-network case.
                finish();
            }
        }).show();
    }

    /**
     * 외부 저장소에서 지금 사용가능한 크기
     */
    private long checkExternalStorageAllMemory() {

        // 외부메모리 사용가능한지 체크하기
        if(isExternalMemoryAvailable()) {
            // Measures the volume returned by FileManager.getEsdir, which is where the archives
            // and unpacked files are written.
            File path = FileManager.getEsdir();

            // 블록크기 가져오기
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            // Free bytes equal block size times available blocks, e.g. 4,096 × 250,000 =
            // 1,024,000,000. When storage is not mounted this returns 0, so the space check fails
            // for any non-negative size.
            return blockSize * availableBlocks;
        } else {
            return 0;
        }
    }


    /**
     * external 메모리 사용여부 확인하기
     */
    private boolean isExternalMemoryAvailable() {
        // External Write Memory Check
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as available. A read-only mount reports a different state and
        // is treated as unavailable.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }


    // 와이파이 연결 여부 확인 후 다운로드 하기
    public void fileDowloadWifi() {

        // On Wi-Fi the download starts directly. On any other network the user must first confirm
        // the warning dialog.
        if(wifiStatus == true) {
            fileDowloadStart();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(LanguageManager.getInstance().getString(LanguageManager.nWifiRecommend))
                    .setMessage(LanguageManager.getInstance().getString(LanguageManager.nWifiNoPay))
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton(LanguageManager.getInstance().getString(LanguageManager.nOk), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                             fileDowloadStart();
                        }
                    }).setNegativeButton(LanguageManager.getInstance().getString(LanguageManager.nCancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // 결과값 리턴하기
                        setResult(RESULT_OK);    // 결과값 리턴하기
                        finish();
                    }
                }).show();
        }
    }

    /**
     * 스레드 실행하기
     */
    public void fileDowloadStart() {
        // 다운로드 쓰레드 실행하기
        new ThreadFileDownload().start();
        // Music is started on the main thread while the download thread runs alongside it.
        backgroundAudioPlay();
    }

    /**
     * Converts bytes to whole kilobytes with grouping separators, e.g. 1,536,000 → 1500 → "1,500
     * KB". Any remainder below 1 KB is dropped.
     */
    private String getBytes(Integer mBytes) {
        Integer kiloBytes = mBytes / 1024;
        DecimalFormat formatter = new DecimalFormat("#,##0");
        return formatter.format(kiloBytes) + " KB";
    }

    // 버젼체크 결과 핸들러
    Handler idxhandler = new Handler() {

        // Codes come from ThreadCheckVersion: 0 means the list was parsed, 1 means the request or
        // parsing failed, and 3 means every checked level is LATEST. Code 2 is handled the same
        // way as 1.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // A successful check that yields an empty list still ends through the failure
                    // path, programExit(false).
                    if ((mIDXs != null) && (mIDXs.size() > 0)) {
                        // 파일 다운로드 여부 확인하기
                        fileDowloadQuestion();
                    } else {
                        // 프로그램 종료하기
                        programExit(false);
                    }
                    break;

                case 1:
                    // 프로그램 종료하기
                    programExit(false);
                    break;

                case 2:
                    // 프로그램 종료하기
                    programExit(false);
                    break;

                case 3:
                    // 프로그램 종료하기
                    programExit(true);
                    break;
            }
        }
    };


    // 다운로드 진행 핸들러
    Handler downloadhandler = new Handler() {

        // Codes come from ThreadFileDownload and doUnzipOBB: -1 is an error, 1 is all done, 2 is
        // progress, and 3 is unpacking. The handler runs on the main thread, so the views can be
        // updated here.
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case -1:  // 다운로드 오류
                    // 프로그램 종료하기
                    programExit(false);
                    break;

                case 0 :  // 다운로드 중
                    Toast.makeText(UpgradeActivity.this, "Downloading ...", Toast.LENGTH_LONG).show();
                    break;

                case 1:  // 다운로드 모두완료
                    // 프로그램 종료하기
                    programExit(true);
                    break;

                case 2:  // 진행상태 표시
                    // Shows downloaded kilobytes against the server total, e.g. "2,560 KB / 5,120
                    // KB".
                    idMegaBytes.setText(getBytes(mDownLoadBytes) + " / " + getBytes(mTotalSize));
                    idFileCount.setText("");
                    idProgress.setProgress(mPercent);
                    idProgressMessage.setText("Downloading ...");
                    break;

                case 3:  // 압축풀기 시작
                    idProgressMessage.setText("Decompressing ...");
                    break;
            }
        }
    };

    // 프로그램 종료하기
    private void programExit(boolean isUpdate) {
        // Levels still marked "LATEST" keep their stored index, so the next check sends the same
        // value for them.
        if(isUpdate == true) {
            SharedPreferences preferences = getSharedPreferences("schoolview.dcn.com.kingsejong", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // mLevelIdx3 is never stored, so the check thread's request never includes level 3.
            if(!(mLevelIdx0.equals("LATEST"))) editor.putString("MEMORY_PATCH_IDX_0", mLevelIdx0);
            if(!(mLevelIdx1.equals("LATEST"))) editor.putString("MEMORY_PATCH_IDX_1", mLevelIdx1);
            if(!(mLevelIdx2.equals("LATEST"))) editor.putString("MEMORY_PATCH_IDX_2", mLevelIdx2);
            editor.commit();

            // 결과값 리턴하기
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);    // 결과값 리턴하기
            finish();

        } else {

            // 이전버젼 존재여부 확인하기
            SharedPreferences preferences = getSharedPreferences("schoolview.dcn.com.kingsejong", Context.MODE_PRIVATE);
            String preVersion1 = preferences.getString("MEMORY_PATCH_IDX_0" , "0");
            String preVersion2 = preferences.getString("MEMORY_PATCH_IDX_1" , "0");

            // If level 0 was never stored but level 1 was, the failure ends silently with
            // RESULT_CANCELED. In every other case the user sees an error dialog before the
            // cancel.
            if(("0".equals(preVersion1)) && (!("0".equals(preVersion2)))) {
                setResult(RESULT_CANCELED);    // 결과값 리턴하기
                finish();

            } else {
                new AlertDialog.Builder(this)
                        .setTitle(LanguageManager.getInstance().getString(LanguageManager.nDownError))
                        .setMessage(LanguageManager.getInstance().getString(LanguageManager.nRestartApp))
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton(LanguageManager.getInstance().getString(LanguageManager.nOk), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                setResult(RESULT_CANCELED);    // 결과값 리턴하기
                                finish();
                            }
                        }).show();
            }
        }
    }

    /**
     * 압축풀기 처리하기
     */
    private boolean doUnzipOBB(String obbPath, int totalMegaBytes) {
        // 임시 메모리
        byte[] mEntryBuf = new byte[65536];
        // Entries are unpacked relative to the app's obb folder on external storage, the same
        // folder the download thread saves archives into.
        String esdir =	FileManager.getEsdir().getPath() + "/Android/obb/schoolview.dcn.com.kingsejong/";

        ZipInputStream obbZip = null;
        ZipEntry obbEntry = null;

        String obbFile = null;
        boolean obbEntryDir = false;
        BufferedOutputStream obbEntryOut = null;
        FileOutputStream obbEntryFos = null;
        int obbTempLen = 0;

        try
        {
            // The canonical base keeps a trailing separator, so a sibling folder whose name merely
            // starts with the same text fails the prefix test below.
            String obbBasePath = new File(esdir).getCanonicalPath() + File.separator;
            obbZip = new ZipInputStream(new BufferedInputStream(new FileInputStream(obbPath)));
            // ZipInputStream walks the entries in order. Each inner read loop stops at the end of
            // the current entry.
            while ((obbEntry = obbZip.getNextEntry()) != null)
            {
                obbFile = obbEntry.getName();
                // 폴더와 파일을 구분하기
                obbEntryDir = obbEntry.isDirectory();
                // Directory entries are skipped because parent folders are created from each
                // file's own path.
                if(obbEntryDir == true) {
                    continue;
                }
                // 다압축 할 파일명 만들기
                File entryFile = new File(esdir + File.separator + obbFile);
                // An entry whose resolved path falls outside the base folder, for example through
                // "../", is skipped and not written.
                if(!entryFile.getCanonicalPath().startsWith(obbBasePath)) {
                    continue;
                }
                // An existing file with the same name is deleted and then written again from the
                // archive.
                if(entryFile.exists()) {
                    entryFile.delete();
                }
                // 경로를 포함해서 파일 쓰기
                String f = entryFile.getPath();
                // Everything before the last '/' is the entry's folder, which is created with all
                // missing parents.
                int dirNum = f.lastIndexOf('/');
                if (dirNum > 0) {
                    String dirs = f.substring(0, dirNum);    // 디렉토리 만들기
                    File dir = new File(dirs);
                    if (!dir.exists()) dir.mkdirs();
                }
                // 압축풀기 
                obbEntryFos = new FileOutputStream(entryFile);
                obbEntryOut = new BufferedOutputStream(obbEntryFos, 65536);
                // read returns -1 at the end of the current entry, not at the end of the archive.
                while ((obbTempLen = obbZip.read(mEntryBuf, 0, 65536)) != -1) {
                    obbEntryOut.write(mEntryBuf, 0, obbTempLen);
                }
                obbEntryOut.flush();
                obbEntryOut.close();
                // Sent after each file is unpacked, which switches the progress label to
                // "Decompressing ...".
                downloadhandler.sendEmptyMessage(3);
            }
            obbZip.close();
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The finally block closes the entry stream and the archive whether the unpack
            // succeeded or threw.
            try {
                if (obbEntryOut != null) obbEntryOut.close();
                if (obbZip != null) obbZip.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * 파일다운로드 스레드 실행
     */
    class ThreadFileDownload extends Thread {
        public Context mContext = null;
        public String  httpAddr = "";
        public String  fileName = "";

        public void run() {
            super.run();

            // 변수 선언해서 사용하기
            URL u = null;
            InputStream is = null;
            InputStreamReader isr = null;
            OutputStream ostream = null;
            HttpURLConnection conn = null;
            boolean bret = false;
            byte [] mbuf = new byte [65536];
            // The file counters are reset for each run. mDownLoadBytes is not reset here and keeps
            // adding to its current value.
            mDownFileCount = 0 ;
            mAllFileCount = mIDXs.size();

            try
            {
                // IDX 파라미터 갯수만큼 다운로드 받기
                for(int i = 0 ; i < mIDXs.size() ; i ++) {

                    String strIdx = mIDXs.get(i);
                    SharedPreferences preferences = getSharedPreferences("schoolview.dcn.com.kingsejong", Context.MODE_PRIVATE);
                    // A nonzero DOWNLOAD_IDX_<idx> means the package was already downloaded and
                    // unpacked. Its recorded size is added to the progress and the package is
                    // skipped.
                    int savedSize = preferences.getInt("DOWNLOAD_IDX_" + strIdx, 0);
                    if(savedSize > 0) {
                        mDownLoadBytes = mDownLoadBytes + savedSize;
                        continue;
                    }

                    // Builds a form-encoded body with version, device id and type A. Because
                    // setDoOutput is true, the body is sent with POST.
                    String parameter = new String();
                    parameter += "version="   + strIdx;
                    parameter += "&unique_no=" + mDeviceId;
                    parameter += "&type=" + "A";

                    u = new URL("http://app.patchserver.example/admin/fileDownload.do");
                    conn = (HttpURLConnection) u.openConnection();
                    conn.setDoOutput(true);
                    OutputStream o = conn.getOutputStream();
                    DataOutputStream writer = new DataOutputStream(o);
                    writer.write(parameter.getBytes("UTF-8"));
                    writer.flush();

                    // 결과값 읽어오기
                    isr = new InputStreamReader(conn.getInputStream(), "UTF-8");
                    is = conn.getInputStream();

                    // content-length 가 없는 응답(chunked)이면 -1
                    mTotalMegaBytes = conn.getContentLength();

                    // 응답값을 다운로드 받기
                    int readLen = 0;

                    // Archives are saved in the same folder that doUnzipOBB unpacks into, and the
                    // folder is created if missing.
                    File esdir =	FileManager.getEsdir();
                    String obbpath = esdir.getPath() + "/Android/obb/schoolview.dcn.com.kingsejong";

                    // 저장할곳 폴더 지정하기
                    File obbdir = new File(obbpath);
                    if (!obbdir.exists()) {
                        obbdir.mkdirs();
                    }

                    // 파일명을 현재시각(밀리초) 형태로 저장한다
                    Calendar ca = Calendar.getInstance();
                    // The archive is named after the current time in milliseconds, as
                    // "<millis>.obb".
                    String fileName = esdir.getPath() + "/Android/obb/schoolview.dcn.com.kingsejong/" + ca.getTimeInMillis() + ".obb";
                    File file = new File(fileName);

                    // createNewFile returns false when the name already exists. That case is
                    // treated as a write error, and the thread ends with code -1.
                    bret = file.createNewFile();
                    if(bret == false) {
                        downloadhandler.sendEmptyMessage(-1); // 파일쓰기 오류발생
                        return;
                    }

                    ostream = new FileOutputStream(fileName);
                    mDownFileCount += 1;

                    // Reads into the buffer until the stream returns -1 or 0, and sends a progress
                    // message after each chunk.
                    while ((readLen = is.read(mbuf, 0, 65535)) > 0) {

                        mDownLoadBytes += readLen;
                        ostream.write(mbuf, 0, readLen);

                        // The percentage covers the whole update, not this file alone. For
                        // example, 2,621,440 of 5,242,880 bytes gives 0.5, so the bar shows 50.
                        mPercent = (int)(((float)mDownLoadBytes/(float)mTotalSize) * 100.0f);
                        downloadhandler.sendEmptyMessage(2);
                    }

                    ostream.close();
                    writer.close();
                    isr.close();
                    conn.disconnect();

                    // 압축풀기가 성공이면 파일삭제, 실패하면 오류로 끝내기
                    bret = doUnzipOBB(fileName , mTotalMegaBytes);
                    // The archive is deleted only after it unpacks successfully. On failure the
                    // archive stays, and the thread stops with code -1.
                    if(bret == true){
                        file.delete();
                    } else {
                        downloadhandler.sendEmptyMessage(-1); // 압축풀기 오류발생
                        return;
                    }

                    // 다운로드 받은 크기 저장하기
                    SharedPreferences.Editor editor = preferences.edit();
                    // The content length is recorded for resuming. If the server sent no length
                    // the value is -1, which is not above 0, so the package is fetched again on
                    // the next run.
                    editor.putInt("DOWNLOAD_IDX_" + strIdx, mTotalMegaBytes);
                    editor.commit();

                    downloadhandler.sendEmptyMessage(2); // 진행상태 갱신
                }

                // Code 1 is sent only after every index has been processed without an early
                // return.
                downloadhandler.sendEmptyMessage(1); // 다운로드 모두 완료 되었음

            } catch (MalformedURLException e) {
                downloadhandler.sendEmptyMessage(-1); // 다운로드 오류발생
                e.printStackTrace();
            } catch (IOException e) {
                downloadhandler.sendEmptyMessage(-1); // 다운로드 오류발생
                e.printStackTrace();
            } finally {
                // 오류로 끝났을 때도 파일과 연결 닫기
                try { if (ostream != null) ostream.close(); } catch (IOException e) { }
                // Closes the last file stream and connection even when an error ended the loop.
                if (conn != null) conn.disconnect();
            }
        }
    }

    // 버젼체크 쓰레드 실행하기
    class ThreadCheckVersion extends Thread {
        public void run() {
            super.run();

            // The query carries each level's stored patch index and quality. Levels with nothing
            // stored send "0".
            String parameter = new String();

            // 저장된 패치버젼 정보 가져오기
            SharedPreferences preferences = getSharedPreferences("schoolview.dcn.com.kingsejong", Context.MODE_PRIVATE);

            // 패치버젼과 화질정보 저장하기 
            parameter += "idx0=" + preferences.getString("MEMORY_PATCH_IDX_0" , "0");
            parameter += "&quality0=0";
            parameter += "&idx1=" + preferences.getString("MEMORY_PATCH_IDX_1" , "0");
            parameter += "&quality1=" + preferences.getString("MEMORY_QUALITY_1" , "1");

            // Level 2 is included only when MEMORY_DOWNLOAD_YN_2 is "Y".
            String strDownloadType = preferences.getString("MEMORY_DOWNLOAD_YN_2" , "N");
            if(strDownloadType.equals("Y")) {
                parameter += "&idx2=" + preferences.getString("MEMORY_PATCH_IDX_2" , "0");
                parameter += "&quality2=" + preferences.getString("MEMORY_QUALITY_2" , "1");
            }

            DataOutputStream writer = null;
            BufferedReader reader = null;
            try {
                URL url = new URL("http://app.patchserver.example/admin/selectTotalVersionCheck.do");
                URLConnection conn = url.openConnection();
                conn.setDoOutput(true);

                OutputStream o = conn.getOutputStream();
                writer = new DataOutputStream(o);
                writer.write(parameter.getBytes("UTF-8"));
                writer.flush();

                // 결과값 읽어오기
                String aux = "";
                String result = "";
                InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
                reader = new BufferedReader(in);
                // Response lines are joined without separators before being parsed as one JSON
                // object.
                while ((aux = reader.readLine()) != null) {
                    result += aux;
                }

                // 스트림 닫기
                writer.close();
                reader.close();

                // A missing key throws JSONException, which the catch below turns into code 1.
                JSONObject jsonObj = new JSONObject(result);
                mLevelIdx0       = jsonObj.getString("level0");
                mLevelIdx1       = jsonObj.getString("level1");
                mLevelIdx2       = jsonObj.getString("level2");
                mLevelIdx3       = jsonObj.getString("level3");
                String sIdx      = jsonObj.getString("totalIdx");
                String strTotalSize = jsonObj.getString("totalSize");

                try {
                    // A totalSize that does not parse leaves mTotalSize at 0.
                    mTotalSize = Integer.parseInt(strTotalSize);
                } catch (Exception e) {
                }

                // 업데이트 버젼이 모두 최신버젼 인경우
                if((mLevelIdx0.equals("LATEST")) && (mLevelIdx1.equals("LATEST")) && (mLevelIdx2.equals("LATEST"))) {
                    // When levels 0 to 2 are all LATEST, code 3 leads to programExit(true) without
                    // any download. Level 3 is not part of this test.
                    idxhandler.sendEmptyMessage(3);
                    return;
                }

                // 업데이트 파일 리스트 정보를 가져온다
                mIDXs = new ArrayList<String>();
                // totalIdx holds a string that is itself a JSON array of objects, each with an
                // "idx" field.
                JSONArray sIdxArray = new JSONArray(sIdx);
                for(int i = 0 ; i < sIdxArray.length(); i++){
                    JSONObject item = sIdxArray.getJSONObject(i);
                    String idx  = item.getString ("idx");
                    mIDXs.add(idx);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure in the request, reading or parsing is reported as code 1.
                idxhandler.sendEmptyMessage(1);
                return;
            } finally {
                // 오류로 끝났을 때도 스트림 닫기
                try { if (writer != null) writer.close(); } catch (IOException e) { }
                try { if (reader != null) reader.close(); } catch (IOException e) { }
            }

            // 파일 다운로드 여부 확인하기
            idxhandler.sendEmptyMessage(0);
        }
    }


    public void backgroundAudioPlay() {

        // 초기 배경음악 파일 셋팅하기 
        int ranNum = new Random().nextInt(3) + 1;
        // The random number from 1 to 3 picks one of three intro tracks.
        try {
            switch(ranNum) {
                case 1:
                    this.backgroundMediaPlayer = MediaPlayer.create(this, R.raw.intro1);
                    break;
                case 2:
                    this.backgroundMediaPlayer = MediaPlayer.create(this, R.raw.intro2);
                    break;
                case 3:
                    this.backgroundMediaPlayer = MediaPlayer.create(this, R.raw.intro3);
                    break;
            }

            // Looping keeps the chosen track playing for the whole download.
            backgroundMediaPlayer.setLooping(true);
            backgroundMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }
            });

            // 파일 재생 완료되었음을 이벤트를 받게 된다
            backgroundMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                // Releases the player when playback reports completion.
                public void onCompletion(MediaPlayer player) {
                    try {
                        player.release();
                    } catch(Exception errr) {
                        errr.printStackTrace();
                    }
                }
            });

            // create 가 이미 준비를 마쳤으므로 바로 재생하기
            backgroundMediaPlayer.start();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // 배경음 정지하기    
    public void backgroundAudioStop() {
        try {
            // The null check and the reset to null make repeated calls harmless, including the
            // call from onDestroy.
            if(backgroundMediaPlayer != null)  {
                backgroundMediaPlayer.stop();
                backgroundMediaPlayer.release();
                backgroundMediaPlayer = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // 창닫기 할때 오디오 종료하기
    @Override
    protected void onDestroy() {
        // Stops and releases the music when the activity is destroyed.
        super.onDestroy();
        backgroundAudioStop();
    }

    /**
     * The empty body makes the back key do nothing, so the screen closes only through the dialogs
     * and result paths.
     */
    @Override
    public void onBackPressed() {
    }
}
