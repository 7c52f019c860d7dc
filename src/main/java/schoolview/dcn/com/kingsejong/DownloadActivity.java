/*
 * Checks a server for newer content packages for the requested level and quality, then downloads
 * each package, unzips it into the app's obb folder on external storage and returns the level to
 * the caller through setResult. onCreate parses the request and checks the network.
 * ThreadCheckVersion posts the stored patch index and parses the JSON reply into level indexes, a
 * total size and a list of package idx values, then signals idxhandler. On the UI thread, dialogs
 * ask about free space and mobile data before ThreadFileDownload fetches each idx. Background
 * threads reach the views only through the two handlers, which read the shared progress fields
 * those threads write.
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

public class DownloadActivity extends AppCompatActivity {

    private TextView idMegaBytes;
    private TextView idFileCount;
    private TextView idProgressMessage;
    private ProgressBar idProgress;
    /**
     * Both flags are only ever set to true by checkWifiConntected, so after one successful check
     * they stay true across later retries.
     */
    private boolean networkStatus = false;
    private boolean wifiStatus = false;
    /**
     * Total bytes of all packages from the server's totalSize field; stays 0 if that value is not
     * numeric. It drives the size dialog, the free-space check and the progress percentage.
     */
    private int mTotalSize = 0;
    /**
     * Sent as unique_no with every download request.
     */
    public String mDeviceId = "";
    /**
     * Progress fields written by the download thread and read by downloadhandler when it refreshes
     * the screen.
     */
    public int mPercent = 0;
    public int mTotalMegaBytes = 0;
    public int mDownLoadBytes = 0;
    public int mDownFileCount = 0;
    public int mAllFileCount = 0;

    /**
     * Stays null until ThreadCheckVersion parses the package list; the download thread relies on
     * it being filled first.
     */
    private ArrayList<String> mIDXs = null;
    /**
     * "1" or "2" decides which idx and quality parameters the version check sends and which level
     * index is compared with LATEST.
     */
    private String mLevel = "1";
    private String mQuality = "1";
    private  String mVersion = "NEW";

    /**
     * Level indexes from the version reply; the value LATEST means that level is already current,
     * any other value is stored as MEMORY_PATCH_IDX_n after a full download.
     */
    private String mLevelIdx0 = "";
    private String mLevelIdx1 = "";
    private String mLevelIdx2 = "";
    private String mLevelIdx3 = "";
    MediaPlayer backgroundMediaPlayer = null;


    /**
     * The phase extra must be non-null and hold an underscore: "2_1" gives level 2 and quality 1,
     * while a phase without "_" makes parser[1] throw.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_download);

        // 디바이스 아이디 확인
        mDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        Intent intent = getIntent();

        // 맵버 요청사항 설정
        String phase = intent.getStringExtra("phase");
        String version = intent.getStringExtra("version");

        // The first part is the level and the second part is the quality; any further parts are
        // ignored.
        String [] parser = phase.split("_");
        mLevel = parser[0];
        mQuality = parser[1];
        mVersion = version;

        // View 연결
        idMegaBytes = findViewById(R.id.idMegaBytes);
        idFileCount = findViewById(R.id.idFileCount);
        idProgress = findViewById(R.id.idProgress);
        idProgressMessage = findViewById(R.id.idProgressMessage);

        // 네트워크 상태 파악하기
        networkComfirmMessage();

    }


    /**
     * 와이파이 연결 확인 메소드
     */
    private void checkWifiConntected(){

        // Only the active network is checked; a network that is still connecting counts as
        // connected.
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();

        if( (netInfo!=null) && (netInfo.isConnectedOrConnecting())) {

            //기본 네트워크 연결
            networkStatus = true;

            //와이파이 연결여부
            wifiStatus = (netInfo.getType() == ConnectivityManager.TYPE_WIFI);
        }
    }


    /**
     * 네트워크 사용 유무에 따른 확인창
     */
    private void networkComfirmMessage() {

        // 네트워크 상태 신규로 재확인
        checkWifiConntected();

        // With a network the version check runs off the UI thread; without one, Close cancels the
        // activity and Retry runs this method again from the dialog callback.
        if(networkStatus) {
            // 서버와 연동 시도
            new ThreadCheckVersion().start();
        }
        else {
            new AlertDialog.Builder(this)
                    .setTitle(LanguageManager.getInstance().getString(LanguageManager.nInternetConn))
                    .setMessage(LanguageManager.getInstance().getString(LanguageManager.nInternetConnMsg))
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton(LanguageManager.getInstance().getString(LanguageManager.nClose), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    })
                    .setNegativeButton(LanguageManager.getInstance().getString(LanguageManager.nRetry), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            networkComfirmMessage();
                        }
                    })
                    .show();
        }
    }


    /**
     * 파일을 다운로드 받을 것인지 확인하는 창
     */
    public void fileDowloadQuestion() {

        // Integer division truncates the label: 5,500,000 bytes gives "5 MB", 2,048 gives "2 KB",
        // and 1,024 or less shows just "Bytes" with no number.
        String totalMegaByte = "Bytes";
        if(mTotalSize > 1024*1024) {
            totalMegaByte = (mTotalSize/(1024*1024) ) + " MB";
        }
        else if(mTotalSize > 1024) {
            totalMegaByte = (mTotalSize/(1024) ) + " KB";
        }

        // 압축을 풀기 때문에 추가 2배 필요함 ( 용량 체크 )
        if( ( (mTotalSize * 2)) >= checkExternalStorageAllMemory())  {

            // The label is rebuilt from the doubled size so the dialog shows the space actually
            // needed.
            int needSize = (mTotalSize * 2);

            if(needSize > 1024*1024) {
                totalMegaByte = (needSize/(1024*1024) ) + " MB";
            }
            else if(needSize > 1024) {
                totalMegaByte = (needSize/(1024) ) + " KB";
            }

            new AlertDialog.Builder(this)
                    .setTitle(LanguageManager.getInstance().getString(LanguageManager.nDiskFullTitle))
                    .setMessage(LanguageManager.getInstance().getString(LanguageManager.nDiskFullMsg) + " (Total : " + totalMegaByte +")")
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton(LanguageManager.getInstance().getString(LanguageManager.nGameContinue), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Continue runs the whole check again, so the user can free space and
                            // retry; the dialog keeps coming back while space is short.
                            fileDowloadQuestion();
                        }
                    })
                    .setNegativeButton(LanguageManager.getInstance().getString(LanguageManager.nCancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {


                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    })
                    .show();
        }
        else {

            new AlertDialog.Builder(this)
                    .setTitle(LanguageManager.getInstance().getString(LanguageManager.nDownload))
                    .setMessage(LanguageManager.getInstance().getString(LanguageManager.nDownTotalBytes) + " (Total : " + totalMegaByte +")")
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton(LanguageManager.getInstance().getString(LanguageManager.nOk), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Confirming the size moves on to the Wi-Fi check, which starts the
                            // download.
                            fileDowloadWifi();
                        }
                    })
                    .setNegativeButton(LanguageManager.getInstance().getString(LanguageManager.nCancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {


                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * External 저장 공간에서 지금 사용 가능한 용량을 Get 한다.
     * @return 저장 공간이 없으면 0 전달
     */
    private long checkExternalStorageAllMemory()
    {
        // Free bytes are block size times available blocks, e.g. 4,096 * 250,000 = 1,024,000,000.
        if(isExternalMemoryAvailable()) {
            // get the path to sdcard
            File path = FileManager.getEsdir();
            // StatFs measures the filesystem of the same root under which the obb folder is
            // created.
            StatFs stat = new StatFs(path.getPath());
            // block size and available blocks count
            long blockSize = stat.getBlockSizeLong();
            long blockCount = stat.getAvailableBlocksLong();
            return blockSize * blockCount;
        }
        return 0;
    }


    /**
     * External 저장 공간이 있는지 확인해준다.
     * @return true / false
     */
    private boolean isExternalMemoryAvailable()
    {
        // Only the mounted state counts; read-only or removed storage gives false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 와이파이에 따른 다운로드 메시지창
     */
    public void fileDowloadWifi() {

        // On Wi-Fi the download starts at once; on any other network the user must first accept a
        // mobile-data warning.
        if(wifiStatus) {

            fileDowloadStart();

        }
        else {

            new AlertDialog.Builder(this)
                    .setTitle(LanguageManager.getInstance().getString(LanguageManager.nWifiRecommend))
                    .setMessage(LanguageManager.getInstance().getString(LanguageManager.nWifiNoPay))
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton(LanguageManager.getInstance().getString(LanguageManager.nOk), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            fileDowloadStart();
                        }
                    })
                    .setNegativeButton(LanguageManager.getInstance().getString(LanguageManager.nCancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {


                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    })
                    .show();
        }

    }


    /**
     * File 다운로드 시작
     */
    public void fileDowloadStart() {

        // The download runs on its own thread while the music below starts on the UI thread.
        ThreadFileDownload threadfileDownload = new ThreadFileDownload();
        threadfileDownload.start();


        // Background Music Start
        backgroundAudioPlay();
    }

    /**
     * 용량을 표시해주는 메소드
     * @param mBytes 전송받은 총 용량 , 실시간 다운로드 용량
     * @return 해당 크기
     */
    private String getBytes(Integer mBytes) {

        // Bytes are converted to whole KB with grouping, e.g. 1,536,000 becomes 1,500 and "1,500
        // KB".
        Integer value = mBytes/ 1024;
        DecimalFormat dformat = new DecimalFormat("#,##0");
        return dformat.format(value) + " KB";
    }


    /**
     * 작업을 완료하고 이전 페이지로 되돌아 감
     */
    private void programExit(boolean isSuccess) {

        // On success the caller gets RESULT_OK with PHASE set to mLevel whether or not mIDXs has
        // entries.
        if(isSuccess) {

            if(mIDXs == null || mIDXs.size() == 0) {

                Intent returnIntent = new Intent();
                returnIntent.putExtra("PHASE", mLevel);
                setResult(RESULT_OK, returnIntent);
                finish();

            }

            if(mIDXs != null && mIDXs.size() > 0) {

                Intent returnIntent = new Intent();
                returnIntent.putExtra("PHASE", mLevel);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
        else {

            // Failure shows one dialog whose OK button finishes with RESULT_CANCELED.
            new AlertDialog.Builder(this)
                    .setTitle(LanguageManager.getInstance().getString(LanguageManager.nDownError))
                    .setMessage(LanguageManager.getInstance().getString(LanguageManager.nRestartApp))
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton(LanguageManager.getInstance().getString(LanguageManager.nOk), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {


                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    })
                    .show();
        }
    }


    /**
     * 파일 압축 풀기
     * @param zipFile 압축파일 전체 경로
     * @return 압축 풀기 성공 여부
     */
    private boolean doUnzipOBB(String zipFile, int mTotalSize) {

        // Extracts every entry under the package's obb folder. It returns false on any
        // IOException, and files already written stay in place.
        byte []buffer = new byte[64 * 1024];
        String location = FileManager.getEsdir().getPath() + "/Android/obb/schoolview.dcn.com.kingsejong/";
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {

            // The canonical base ends with a separator, so the prefix test below cannot match a
            // sibling folder whose name merely starts with the same text.
            String basePath = new File(location).getCanonicalPath() + File.separator;
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {

                // 파일명 가져오기
                String entry_name = ze.getName();


                // An entry such as "img/a.png" becomes location/img/a.png.
                File file = new File(location + File.separator + entry_name);

                // 압축 해제 경로 밖을 가리키는 항목은 건너뜀
                if(!file.getCanonicalPath().startsWith(basePath)) {
                    continue;
                }

                // Nothing is created for directory entries; the parent folders are made when a
                // file inside them is written.
                if(ze.isDirectory()) {
                    // 디렉토리는 파일 생성 시 함께 만들어짐
                }
                else {

                    // 기존 파일 삭제
                    if(file.exists()) {
                        // Any old copy is removed first, so the extracted content fully replaces
                        // it.
                        file.delete();
                    }

                    // 디렉토리 생성 - 이름의 마지막 / 기준으로
                    String path = file.getPath();
                    // The parent folder is everything before the last '/', which is created if
                    // missing.
                    int mark = path.lastIndexOf('/');

                    if(mark > 0) {
                        String subPath = path.substring(0, mark);
                        File unzipFile = new File(subPath);
                        if(!unzipFile.exists()){
                            unzipFile.mkdirs();
                        }
                    }
                    // 파일 생성
                    try (BufferedOutputStream bufs = new BufferedOutputStream(new FileOutputStream(file), 64 * 1024)) {
                        int size;

                        // On a ZipInputStream, read returns -1 at the end of the current entry
                        // rather than the whole archive, so this loop copies exactly one file.
                        while ( (size = zin.read(buffer, 0, buffer.length)) != -1 )
                        {

                            bufs.write(buffer, 0, size);
                        }

                        bufs.flush();
                    }

                    // 압축 풀기 완료
                    downloadhandler.sendEmptyMessage(3);
                }
            }
            zin.close();
            return true;

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 실제 파일을 다운로드 받는 Thread
     */
    class ThreadFileDownload extends Thread {

        public Context mContext = null;
        public String httpAddr = "";
        public String fileName = "";

        @Override
        public void run() {
            super.run();

            byte[] buf = new byte[64*1024];
            FileOutputStream outfileStream = null;
            HttpURLConnection urlConnection = null;

            // The counters are reset for this run. mIDXs is non-null here because the download is
            // only offered after idxhandler saw a non-empty list.
            mDownFileCount = 0;
            mDownLoadBytes = 0;
            mAllFileCount = mIDXs.size();

            try {

                for(int i=0; i < mIDXs.size(); i++) {
                    String strIdx = mIDXs.get(i);

                    // A stored value above 0 means this idx was downloaded and extracted in an
                    // earlier run, so it is skipped and only its size is counted.
                    int memory = getSharedPreferences("schoolview.dcn.com.kingsejong", Context.MODE_PRIVATE).getInt("DOWNLOAD_IDX_" + strIdx, 0);
                    if(memory <= 0) {

                        // 서버와 보내는 데이터 ( Get/Pos 쌍으로 주소 뒤에 붙일 데이터 )
                        String strData = new String();
                        // Form-encoded body, e.g. version=12&unique_no=<device id>&type=A.
                        strData += "version=" + strIdx;
                        strData += "&unique_no=" + mDeviceId;
                        strData += "&type=A";

                        // 다운로드를 받을 서버 경로
                        URL url = new URL("http://app.download-server.example/admin/fileDownload.do");

                        urlConnection = (HttpURLConnection) url.openConnection();
                        // setDoOutput makes HttpURLConnection send the request as a POST with the
                        // body written below.
                        urlConnection.setDoOutput(true);

                        // 실질적인 데이터 쓰기를 위한 OutputStream 객체 선언
                        DataOutputStream stream = new DataOutputStream(urlConnection.getOutputStream());

                        // 파라메터 전송
                        stream.write(strData.getBytes("UTF-8"));

                        // 전송하기
                        stream.flush();

                        InputStreamReader tmp = new InputStreamReader(urlConnection.getInputStream(),"UTF-8");
                        InputStream is = urlConnection.getInputStream();

                        // content-length 가 없는 응답(chunked)이면 -1
                        int resp_length = urlConnection.getContentLength();
                        // Holds the response length in bytes and becomes this idx's done marker. A
                        // response without a length stores -1, which the check above treats as not
                        // yet downloaded.
                        mTotalMegaBytes = resp_length;


                        File dir = FileManager.getEsdir();

                        String dirDownfile = dir.getPath() + "/Android/obb/schoolview.dcn.com.kingsejong";
                        File f = new File(dirDownfile);
                        if(!f.exists()){
                            f.mkdirs();
                        }

                        Calendar cal = Calendar.getInstance();
                        // A time-based name keeps a new archive from clashing with one left by an
                        // earlier run.
                        String saveFileName = dir.getPath() + "/Android/obb/schoolview.dcn.com.kingsejong/" + cal.getTimeInMillis() + ".obb";

                        // 결과 파일 객체 확인
                        File file = new File(saveFileName);
                        // createNewFile returns false when the file already exists, so only a file
                        // that could be neither created nor found counts as an error.
                        if (!file.createNewFile() && !file.exists()) {
                            downloadhandler.sendEmptyMessage(-1);
                            return;
                        }

                        // 파일 생성
                        outfileStream = new FileOutputStream(saveFileName);

                        int read = 0;
                        mDownFileCount++;


                        // Each read takes up to buf.length-1 bytes, and the loop stops when read
                        // returns -1 at the end of the response.
                        while((read = is.read(buf, 0, buf.length-1)) > 0){
                            mDownLoadBytes += read;
                            outfileStream.write(buf, 0, read);

                            // 다운로드 진행률
                            mPercent = (int)((((float)mDownLoadBytes/mTotalSize )) * 100);

                            // 다운로드 진행 갱신
                            downloadhandler.sendEmptyMessage(2);
                        }


                        outfileStream.close();
                        tmp.close();
                        urlConnection.disconnect();


                        // The archive is deleted only after a successful extraction; on failure it
                        // is kept and the error dialog is shown.
                        boolean isResult = doUnzipOBB(saveFileName, mTotalMegaBytes);
                        if(isResult) {
                            file.delete();
                        }
                        else {
                            // 압축 풀기 실패
                            downloadhandler.sendEmptyMessage(-1);
                            return;
                        }


                        // 파일 사용증량 넣기 해당 파일을 다운로드 완료
                        SharedPreferences mSharedPref = getSharedPreferences("schoolview.dcn.com.kingsejong", Context.MODE_PRIVATE);
                        SharedPreferences.Editor mEditor = mSharedPref.edit();
                        // The marker is written only after extraction, so a run cut short earlier
                        // repeats this idx next time.
                        mEditor.putInt("DOWNLOAD_IDX_" + strIdx, mTotalMegaBytes);
                        mEditor.commit();


                        downloadhandler.sendEmptyMessage(2);
                    }
                    else {

                        // A skipped idx adds its earlier length so the KB counter still includes
                        // it.
                        mDownLoadBytes += memory;
                    }
                }

                // SharedPreferences 해당 패치된 level 및 level ID 정보 저장
                SharedPreferences pref = getSharedPreferences("schoolview.dcn.com.kingsejong", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Each level that is not LATEST gets its patch index recorded and its download
                // flag set to Y; levels 1 and 2 also store the quality, level 0 does not.
                if(!mLevelIdx0.equals("LATEST")) {
                    editor.putString("MEMORY_PATCH_IDX_0", mLevelIdx0);
                    editor.putString("MEMORY_DOWNLOAD_YN_0", "Y");
                }
                if(!mLevelIdx1.equals("LATEST")) {
                    editor.putString("MEMORY_QUALITY_1", mQuality);
                    editor.putString("MEMORY_PATCH_IDX_1", mLevelIdx1);
                    editor.putString("MEMORY_DOWNLOAD_YN_1", "Y");
                }
                if(!mLevelIdx2.equals("LATEST")) {
                    editor.putString("MEMORY_QUALITY_2", mQuality);
                    editor.putString("MEMORY_PATCH_IDX_2", mLevelIdx2);
                    editor.putString("MEMORY_DOWNLOAD_YN_2", "Y");
                }

                // After all packages succeed the per-idx markers are cleared, because the
                // MEMORY_PATCH_IDX keys now record the state.
                for(int j=0; j < mIDXs.size(); j++) {

                    editor.remove("DOWNLOAD_IDX_" + mIDXs.get(j));
                }

                editor.commit();

                // Code 1 ends the activity with RESULT_OK; the early returns above send -1 instead
                // and still pass through finally.
                downloadhandler.sendEmptyMessage(1);
            }
            catch(MalformedURLException e) {
                // Any network or file error shows the failure dialog; finally closes the current
                // output file and connection.
                downloadhandler.sendEmptyMessage(-1);
                e.printStackTrace();
            }
            catch(IOException e) {

                downloadhandler.sendEmptyMessage(-1);
                e.printStackTrace();
            }
            finally {
                // 오류로 끝났을 때도 파일과 연결을 닫는다
                try { if (outfileStream != null) outfileStream.close(); } catch (IOException e) { }
                if (urlConnection != null) urlConnection.disconnect();
            }

        }
    }

    //* 서버에 최신 버전이 있는지 확인 ( 파일 다운로드 전 )
    class ThreadCheckVersion extends Thread {

        @Override
        public void run() {
            super.run();

            String strUrl = "http://app.download-server.example/admin/selectTotalVersionCheck.do";

            String totalString = "";

            // 서버와 보내는 데이터 ( Get/Pos 쌍으로 주소 뒤에 붙일 데이터 )
            String strData = new String();
            // 이전 버전 정보 가져오기
            String cur_idx0 = getSharedPreferences("schoolview.dcn.com.kingsejong", Context.MODE_PRIVATE).getString("MEMORY_PATCH_IDX_0","0");
            // For level 1 with quality 2 and nothing stored, the body is
            // idx0=0&quality0=0&idx1=0&quality1=2; any other level sends only the idx0 and
            // quality0 pair.
            strData += "idx0=" + cur_idx0;
            strData += "&quality0=0";
            if(mLevel.equals("1")) {
                strData += "&idx1=0";
                strData += "&quality1=" + mQuality;
            }
            else if(mLevel.equals("2")) {
                strData += "&idx2=0";
                strData += "&quality2=" + mQuality;
            }

            DataOutputStream stream = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(strUrl);
                URLConnection urlConnection = url.openConnection();

                urlConnection.setDoOutput(true);

                // 실질적인 데이터 쓰기를 위한 OutputStream 객체 선언
                stream = new DataOutputStream(urlConnection.getOutputStream());

                // 파라메터 전송
                stream.write(strData.getBytes("UTF-8"));

                // 전송하기
                stream.flush();

                InputStreamReader tmp = new InputStreamReader(urlConnection.getInputStream(),"UTF-8");

                reader = new BufferedReader(tmp);

                // The whole reply is read into one string, with lines joined without separators
                // before JSON parsing.
                while (true) {
                    String line = reader.readLine();
                    if (line == null)
                        break;
                    totalString += line;
                }

                stream.close();
                reader.close();

                // JSON 처리를 위한 전송 코드
                JSONObject json = new JSONObject(totalString);

                // 결과 수신
                mLevelIdx0 = json.getString("level0");
                mLevelIdx1 = json.getString("level1");
                mLevelIdx2 = json.getString("level2");
                mLevelIdx3 = json.getString("level3");
                String strIdx = json.getString("totalIdx");
                String strSize = json.getString("totalSize");

                try {
                    // A size that is not a number leaves mTotalSize at 0.
                    mTotalSize = Integer.parseInt(strSize);
                }
                catch (Exception e) {

                }



                // If the requested level is already LATEST, code 3 ends with success and no
                // download, and the return skips code 0.
                if(mLevel.equals("1") && mLevelIdx1.equals("LATEST")) {
                    idxhandler.sendEmptyMessage(3);
                    return;
                }
                else if(mLevel.equals("2") && mLevelIdx2.equals("LATEST")) {
                    idxhandler.sendEmptyMessage(3);
                    return;
                }
                else {

                    // 리스트 뽑아내기.
                    mIDXs = new ArrayList<String>();
                    // totalIdx is a string holding its own JSON array, e.g.
                    // [{"idx":"12"},{"idx":"13"}] yields 12 and 13 in that order.
                    JSONArray jArray = new JSONArray(strIdx);
                    for (int i = 0; i < jArray.length(); i++) {

                        JSONObject obj = jArray.getJSONObject(i);
                        String oid = obj.getString("idx");

                        mIDXs.add(oid);
                    }
                }



            }
            catch(Exception e) {
                e.printStackTrace();

                // Any failure in the request or the parsing ends with code 1, the failure dialog.
                idxhandler.sendEmptyMessage(1);
                return;
            }
            finally {
                // 오류로 끝났을 때도 스트림을 닫는다
                try { if (stream != null) stream.close(); } catch (IOException e) { }
                try { if (reader != null) reader.close(); } catch (IOException e) { }
            }

            // Code 0 lets the UI thread offer the download if the list has entries.
            idxhandler.sendEmptyMessage(0);

        }
    }



    /**
     * 핸들러 ( 핸들러는 메인에서만 작동 )
     */
    Handler idxhandler = new Handler( ) {
        public void handleMessage(Message msg) {

            switch(msg.what) {
                case 2:
                    programExit(false);
                    break;
                case 1:
                    programExit(false);
                    break;

                case 0:

                    // An empty or missing list is treated as a failure, not as up to date.
                    if(mIDXs !=null && mIDXs.size() > 0) {
                        fileDowloadQuestion();
                    }
                    else {
                        programExit(false);
                    }
                    break;

                case 3:
                    programExit(true);
                    break;
            }
        }
    } ;

    /**
     * 핸들러 ( 핸들러는 메인에서만 작동 )
     */
    Handler downloadhandler = new Handler( ) {
        public void handleMessage(Message msg) {

            switch(msg.what) {
                case 2: // 파일 다운로드 중

                    // Both the bytes done and the batch total are shown in whole KB.
                    idMegaBytes.setText(getBytes(mDownLoadBytes) + " / " + getBytes(mTotalSize));
                    idFileCount.setText("");
                    idProgress.setProgress(mPercent);
                    idProgressMessage.setText("Downloading ...");
                    break;
                case 1:
                    programExit(true);
                    break;

                case 0:
                    Toast.makeText(DownloadActivity.this, "Downloading ...", Toast.LENGTH_LONG).show();
                    break;

                case -1:
                    programExit(false);
                    break;

                case 3: // 파일 압축풀기 중
                    idProgressMessage.setText("Decompressing ...");
                    break;
            }
        }
    } ;


    /**
     * Background music is skipped only when USE_SOUND_BGM is "N"; a missing setting counts as Y.
     */
    public void backgroundAudioPlay() {

        SharedPreferences pref = getSharedPreferences("schoolview.dcn.com.kingsejong", Context.MODE_PRIVATE);

        // 소리 사용에 따른 처리
        if(pref.getString("USE_SOUND_BGM", "Y").equals("N")) return;

        Random rand = new Random();
        // nextInt(3)+1 gives 1, 2 or 3, choosing one of three intro tracks with equal chance.
        int random = rand.nextInt(3) + 1;

        try {

            if(random == 2) {
                backgroundMediaPlayer = MediaPlayer.create(this, R.raw.intro2);
            }
            else if(random == 3) {
                backgroundMediaPlayer = MediaPlayer.create(this, R.raw.intro3);
            }
            else {
                backgroundMediaPlayer = MediaPlayer.create(this, R.raw.intro1);
            }

            backgroundMediaPlayer.setLooping(true);
            backgroundMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {

                    mp.start();
                }
            });
            // The completion listener releases the player once playback ends.
            backgroundMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mediaplayer) {

                    try {
                        mediaplayer.release();

                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // create 가 이미 준비를 마친 상태로 돌려주므로 onPrepared 는 오지 않는다: 바로 재생
            backgroundMediaPlayer.start();




        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting the field to null makes a second call a no-op; errors from stop or release are only
     * printed.
     */
    public void backgroundAudioStop() {

        try {

            if(backgroundMediaPlayer != null) {

                backgroundMediaPlayer.stop();
                backgroundMediaPlayer.release();
                backgroundMediaPlayer = null;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The music stops with the activity so the player is released.
        backgroundAudioStop();
    }

    /**
     * The empty body ignores Back, so the activity closes only through its dialogs or when the
     * download ends.
     */
    @Override
    public void onBackPressed() {
    }
}
