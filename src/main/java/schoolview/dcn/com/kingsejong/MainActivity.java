/*
 * Starts the app as a chain of activities for result. When the content is not yet unpacked, the
 * intro runs first and, on OK, hands over to the upgrade step. Only an OK from the upgrade builds
 * the WebView and loads the page; any other result from either step finishes the activity. Every
 * later result comes from a screen the page opened and is passed back to the page as a JSON
 * object.
 */
package schoolview.dcn.com.kingsejong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import schoolview.dcn.com.kingsejong.AlarmManager.AlarmManagerReceiver;
import schoolview.dcn.com.kingsejong.FileManager.FileManager;
import schoolview.dcn.com.kingsejong.Game.BubbleActivity;
import schoolview.dcn.com.kingsejong.Game.WordArray;
import schoolview.dcn.com.kingsejong.Login.SejongLoginActivity;
import schoolview.dcn.com.kingsejong.SoundMeter.SoundMeterActivity;

/**
 * The launcher screen: unpacks the content (IntroActivity) unless this version already did, checks
 * for patches (UpgradeActivity), loads the word data, schedules the study alarm and shows the
 * content. The content reaches the app's other screens and settings through the JavaScript
 * interface "android" and gets their results back through its function onActivityResult.
 */
public class MainActivity extends Activity {

    /**
     * Codes 1 and 2 belong to the start-up chain; codes 3 to 5 are started only from
     * ContentInterface, and their results go back to the page.
     */
    private static final int REQUEST_INTRO = 1;
    private static final int REQUEST_UPGRADE = 2;
    private static final int REQUEST_GAME = 3;
    private static final int REQUEST_DOWNLOAD = 4;
    private static final int REQUEST_LOGIN = 5;

    /**
     * Set only once the upgrade returns OK, and the page that starts codes 3 to 5 exists only
     * after that.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings.getInstance(this);

        // A marker matching this version skips the intro, and the upgrade check starts at once.
        if (isContentUnpacked()) {
            startActivityForResult(new Intent(this, UpgradeActivity.class), REQUEST_UPGRADE);
        } else {
            startActivityForResult(new Intent(this, IntroActivity.class), REQUEST_INTRO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_INTRO && requestCode != REQUEST_UPGRADE) {
            JSONObject result = new JSONObject();
            // A result with no intent or no extras sends an empty object, "{}".
            Bundle extras = data == null ? null : data.getExtras();
            try {
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        result.put(key, JSONObject.wrap(extras.get(key)));
                    }
                }
                if (requestCode == REQUEST_LOGIN) {
                    result.put("email", ServerCommManager.getInstance().getFacebookGoogle().get("email"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Example: a game ending with RESULT_OK (-1) and one string extra score "120" loads
            // javascript:onActivityResult(3, -1, {"score":"120"}).
            webView.loadUrl("javascript:onActivityResult(" + requestCode + ", " + resultCode + ", " + result + ")");
            return;
        }
        // A non-OK result from the intro or the upgrade finishes this activity instead of showing
        // the page.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        if (requestCode == REQUEST_INTRO) {
            startActivityForResult(new Intent(this, UpgradeActivity.class), REQUEST_UPGRADE);
            return;
        }

        // Reached only after the upgrade returns OK, so these reads see the files that the intro
        // and upgrade left.
        WordArray.getInstance().readWorddatas();
        WordArray.getInstance().readInstallInfo();
        // The study alarm is set again on every launch that reaches the page.
        new AlarmManagerReceiver().setAlarm(this);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new ContentInterface(), "android");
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
            // The tab after the number keeps versions apart: with versionCode 12, a line "12\t..."
            // matches but "120\t..." does not.
            return line != null && line.startsWith(versionCode + "\t");
        } catch (Exception e) {
            // A missing or unreadable marker, or a failed package lookup, counts as not unpacked,
            // so the intro runs again.
            return false;
        }
    }

    /**
     * The object the content calls as "android". Its methods take the page's strings as they are.
     */
    public class ContentInterface {

        @JavascriptInterface
        public void playGame(String stage, String gamePoint, String language) {
            Intent intent = new Intent(MainActivity.this, BubbleActivity.class);
            intent.putExtra("stage", stage);
            intent.putExtra("gamePoint", gamePoint);
            intent.putExtra("language", language);
            startActivityForResult(intent, REQUEST_GAME);
        }

        /**
         * This is started without a request code, so the page hears nothing when the practice
         * ends.
         */
        @JavascriptInterface
        public void practice(String word, String soundFile, String langSelect) {
            Intent intent = new Intent(MainActivity.this, SoundMeterActivity.class);
            intent.putExtra("word", word);
            intent.putExtra("soundFile", soundFile);
            intent.putExtra("langSelect", langSelect);
            startActivity(intent);
        }

        /**
         * The result, with extras such as PHASE, reaches the page as keys of the JSON object.
         */
        @JavascriptInterface
        public void download(String phase, String version) {
            Intent intent = new Intent(MainActivity.this, DownloadActivity.class);
            intent.putExtra("phase", phase);
            intent.putExtra("version", version);
            startActivityForResult(intent, REQUEST_DOWNLOAD);
        }

        @JavascriptInterface
        public void login() {
            startActivityForResult(new Intent(MainActivity.this, SejongLoginActivity.class), REQUEST_LOGIN);
        }

        /**
         * The language is applied to LanguageManager for this process and also kept under "lang"
         * in the shared preferences.
         */
        @JavascriptInterface
        public void setLanguage(String language) {
            LanguageManager.getInstance().setLanguage(language);
            getSharedPreferences("schoolview.dcn.com.kingsejong", Context.MODE_PRIVATE).edit().putString("lang", language).apply();
        }

        /**
         * The value is stored as given; the push reminder skips Saturdays and Sundays when it is
         * "Y".
         */
        @JavascriptInterface
        public void setRestOnWeekend(String yn) {
            getSharedPreferences("schoolview.dcn.com.kingsejong", Context.MODE_PRIVATE).edit().putString("IS_REST_ON_WEEKEND", yn).apply();
        }
    }
}
