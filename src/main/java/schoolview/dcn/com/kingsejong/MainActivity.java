package schoolview.dcn.com.kingsejong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import schoolview.dcn.com.kingsejong.AlarmManager.AlarmManagerReceiver;
import schoolview.dcn.com.kingsejong.FileManager.FileManager;
import schoolview.dcn.com.kingsejong.Game.WordArray;

/**
 * The launcher screen: unpacks the content (IntroActivity) unless this version already did, checks
 * for patches (UpgradeActivity), loads the word data, schedules the study alarm and shows the
 * content.
 */
public class MainActivity extends Activity {

    private static final int REQUEST_INTRO = 1;
    private static final int REQUEST_UPGRADE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings.getInstance(this);

        if (isContentUnpacked()) {
            startActivityForResult(new Intent(this, UpgradeActivity.class), REQUEST_UPGRADE);
        } else {
            startActivityForResult(new Intent(this, IntroActivity.class), REQUEST_INTRO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        if (requestCode == REQUEST_INTRO) {
            startActivityForResult(new Intent(this, UpgradeActivity.class), REQUEST_UPGRADE);
            return;
        }

        WordArray.getInstance().readWorddatas();
        WordArray.getInstance().readInstallInfo();
        new AlarmManagerReceiver().setAlarm(this);

        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(Settings.webviewurl + "/index.html");
    }

    /**
     * True when IntroActivity's marker (pasredata.bin) starts with the installed versionCode.
     */
    private boolean isContentUnpacked() {
        File marker = new File(FileManager.getEsdir(), Settings.assetsslash + "pasredata.bin");
        try (BufferedReader reader = new BufferedReader(new FileReader(marker))) {
            String line = reader.readLine();
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            return line != null && line.startsWith(versionCode + "\t");
        } catch (Exception e) {
            return false;
        }
    }
}
