/*
 * Login screen that checks an id and password against a web API and reports back to the activity
 * that started it. Enter on the id field moves focus to the password. Enter there, or a tap on
 * loginDo, calls doLogin, which starts ThreadSejongLogin when both fields are non-empty. The
 * thread reads the reply, turns its resultCode into a message code and posts it to loginHandler,
 * which runs recvSucess or recvError on the main thread. On success the id is stored as the email
 * in the shared login info map, and two seconds later the activity finishes with RESULT_OK.
 */
package schoolview.dcn.com.kingsejong.Login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

import schoolview.dcn.com.kingsejong.R;
import schoolview.dcn.com.kingsejong.ServerCommManager;

//클래스 선언
public class SejongLoginActivity extends Activity implements OnClickListener, OnKeyListener {

    EditText loginId;
    EditText loginPw;
    TextView resultMessgae;
    TextView goHomePage;
    TextView loginDo;

    @Override //액티비티 생성 되었을때
    protected void onCreate(Bundle savedInstanceState) {//앱을 실행하면 코드 수행
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_sejong_login);//보여줄 레이아웃 설정

        loginId = findViewById(R.id.loginId);//EditText 위젯,XML를 가져옴
        loginPw = findViewById(R.id.loginPw);//EditText 위젯,XML를 가져옴
        resultMessgae = findViewById(R.id.resultMessgae);//TextView 위젯,XML를 가져옴
        goHomePage = findViewById(R.id.goHomePage);//TextView 위젯,XML를 가져옴
        loginDo = findViewById(R.id.loginDo);//TextView 위젯,XML를 가져옴

        goHomePage.setOnClickListener(this);
        loginDo.setOnClickListener(this);
        loginId.setOnKeyListener(this);
        loginPw.setOnKeyListener(this);

        // 로그인 아이디 여러줄 입력 안되게 설정
        loginId.addTextChangedListener(new TextWatcher() {
            // beforeTextChanged keeps the text from before each edit. If the edit wraps the field
            // onto a second line, afterTextChanged puts that text back. The setText call fires
            // this watcher again, but the restored text is one line, so it stops there.
            String previousString = "";
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                previousString = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {
                if(loginId.getLineCount() > 1)
                    loginId.setText(previousString);
            }
        });

        // 로그인 패스워드 여러줄 입력 안되게 설정
        loginPw.addTextChangedListener(new TextWatcher() {
            // Same single-line guard as on the id field.
            String previousString = "";
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                previousString = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {
                if(loginPw.getLineCount() > 1)
                    loginPw.setText(previousString);
            }
        });
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter is consumed for both fields: from the id field it only moves focus, and from the
        // password field it submits.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (v.getId() == R.id.loginId) {
                loginPw.requestFocus();
                return true;
            }

            loginDo.requestFocus();
            doLogin();

            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goHomePage:
                gotoHomePage();
                break;
            case R.id.loginDo:
                // The old message is cleared only on this path; after Enter it stays until a reply
                // replaces it.
                resultMessgae.setText("");
                doLogin();
                break;

        }
    }

    public void gotoHomePage() {
        // Opens the home page and closes the login screen without calling setResult, so the caller
        // receives RESULT_CANCELED.
        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.learning-portal.example/"));
        startActivity(mIntent);
        finish();
    }

    public void doLogin() {
        // Trimming is done only for the emptiness check; the thread reads the fields again as
        // typed.
        String id = loginId.getText().toString().trim();
        String pwd = loginPw.getText().toString().trim();
        if (id.length() > 0 && pwd.length() > 0) {
            ThreadSejongLogin t = new ThreadSejongLogin();
            t.start();
        }
    }

    class ThreadSejongLogin extends Thread {

        @Override
        public void run() {
            super.run();

            BufferedReader br = null;
            // URLEncoder encodes a space as '+', which is a literal plus in a path, so it is
            // rewritten to %20; for example "a b" becomes "a%20b".
            try {
                // 아이디와 비밀번호는 URL 경로에 들어가므로 인코딩한다
                String targetURL = "https://www.learning-portal.example/api/member/security/"
                        + URLEncoder.encode(loginId.getText().toString(), "UTF-8").replace("+", "%20") + "/"
                        + URLEncoder.encode(loginPw.getText().toString(), "UTF-8").replace("+", "%20") + "/json";
                URL url = new URL(targetURL);
                URLConnection conn = url.openConnection();
                conn.setDoOutput(true);
                InputStreamReader isr = new InputStreamReader(conn.getInputStream(), "UTF-8");
                br = new BufferedReader(isr);
                String str;
                while((str=br.readLine())!=null){
                    // The reply is scanned line by line, and each line that contains resultCode is
                    // parsed.
                    if (str.indexOf("resultCode") >= 0) {
                        // 발견 하면
                        String[] orgArr = str.replace("\"","").replace("{","").replace("}","").replace(" ","").split(":");
                        // With quotes, braces and spaces removed, {"resultCode": "0"} becomes
                        // resultCode:0 and splits into [resultCode, 0]. If other fields share the
                        // line, they are carried along in orgArr[1], no code matches and nothing
                        // is posted.
                        if (orgArr.length >= 2) {
                            if ("0".equals(orgArr[1])) {
                                // 정회원
                                loginHandler.sendEmptyMessage(0);
                                // The pause runs on this worker thread, so the success text stays
                                // visible for two seconds before 9999 closes the screen.
                                sleep(2000);
                                loginHandler.sendEmptyMessage(9999);
                            }else if ("5000".equals(orgArr[1])) {
                                loginHandler.sendEmptyMessage(5000);
                            }else if ("1102".equals(orgArr[1])) {
                                // 로그인 할 수 없습니다.
                                loginHandler.sendEmptyMessage(1102);
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // Any failure, whether from the network or from parsing, is shown as the 1102
                // message.
                loginHandler.sendEmptyMessage(1102);
            }
            finally {
                try { if (br != null) br.close(); } catch (Exception ignored) { }
            }


        }

    }

    /**
     * Created as a field of the activity, so it is bound to the main thread's looper and its
     * callbacks may touch views. Codes other than the four below are ignored.
     */
    Handler loginHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    recvSucess(0);
                    break;
                case 1102:
                    recvError(1102);
                    break;
                case 5000:
                    recvError(5000);
                    break;
                case 9999:
                    recvSucess(9999);
                    break;
            }

        }
    };

    public void recvSucess(int status) {
        // Code 0 writes the login id as the email and an empty name into the map held by
        // ServerCommManager and stores the map back; 9999 ends the screen with RESULT_OK.
        if (status == 0) {
            HashMap<String, Object> loginInfo = ServerCommManager.getInstance().getFacebookGoogle();
            loginInfo.remove("name");
            loginInfo.remove("email");
            loginInfo.put("name", "");
            loginInfo.put("email", loginId.getText().toString());
            ServerCommManager.getInstance().setFacebookGoogle(loginInfo);
            resultMessgae.setText("인증되었습니다.");
        }else if (status == 9999) {
            setResult(RESULT_OK); // 결과 처리 됨을 설정
            finish();

        }
    }

    public void recvError(int status) {
        // Codes other than 1102 and 5000 leave the message unchanged.
        if (status == 1102) {
            // 로그인 할 수 없습니다.
            resultMessgae.setText("로그인 할 수 없습니다.");
        }else if (status == 5000) {
            resultMessgae.setText("아이디 또는 비밀번호가 틀립니다.");
        }
    }

}
