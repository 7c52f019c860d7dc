/*
 * Tests SejongLoginActivity against the local server run by StandInServer. signIn fills the id and
 * password, taps the login button and waits for the result message. The other tests cover a blank
 * field, moving focus with Enter, removing a newline from the id and the home-page link.
 */
package schoolview.dcn.com.kingsejong.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schoolview.dcn.com.kingsejong.R;
import schoolview.dcn.com.kingsejong.ServerCommManager;
import standin.Device;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SejongLoginActivityTest {

    private SejongLoginActivity login;

    @Before
    public void setUp() throws Exception {
        // The server is started before the activity is built and stopped after each test.
        StandInServer.start();
        login = Robolectric.buildActivity(SejongLoginActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        StandInServer.stop();
    }

    private String signIn(String id, String password) {
        ((EditText) login.findViewById(R.id.loginId)).setText(id);
        ((EditText) login.findViewById(R.id.loginPw)).setText(password);
        login.findViewById(R.id.loginDo).performClick();
        TextView result = login.findViewById(R.id.resultMessgae);
        // The reply comes after the click returns, so the message is awaited rather than read at
        // once.
        Device.idleUntil(() -> result.getText().length() > 0);
        return result.getText().toString();
    }

    @Test
    public void aMemberIsSignedInAndTheScreenClosesAfterThePause() {
        assertEquals("인증되었습니다.", signIn("student@example.org", "sejong123"));
        // After a sign-in, the member's email is kept in ServerCommManager's map under "email".
        assertEquals("student@example.org", ServerCommManager.getInstance().getFacebookGoogle().get("email"));
        // The screen does not close right away but only after a delay, and then with RESULT_OK.
        assertFalse(login.isFinishing());
        Device.idleUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void aWrongPasswordOrABlockedMemberGetsItsMessage() {
        assertEquals("아이디 또는 비밀번호가 틀립니다.", signIn("student@example.org", "wrong"));
        // The same screen is used twice, and the second message replaces the first.
        assertEquals("로그인 할 수 없습니다.", signIn("blocked@example.org", "sejong123"));
    }

    @Test
    public void aBlankFieldSendsNothing() throws Exception {
        ((EditText) login.findViewById(R.id.loginId)).setText("student@example.org");
        login.findViewById(R.id.loginDo).performClick();
        // Sleeping and then idling gives a request time to answer, so the empty message shows that
        // none was sent.
        Thread.sleep(500);
        Device.idleUntil(() -> true);
        assertEquals("", ((TextView) login.findViewById(R.id.resultMessgae)).getText().toString());
    }

    @Test
    public void enterOnTheIdMovesToThePassword() {
        EditText id = login.findViewById(R.id.loginId);
        id.requestFocus();
        id.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(login.findViewById(R.id.loginPw).isFocused());
    }

    @Test
    public void aSecondLineInTheIdIsTakenBack() {
        EditText id = login.findViewById(R.id.loginId);
        id.setText("student");
        // The appended line break is removed again, which keeps the id on one line.
        id.append("\n");
        assertEquals("student", id.getText().toString());
    }

    @Test
    public void theHomePageLinkOpensTheBrowser() {
        login.findViewById(R.id.goHomePage).performClick();
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.learning-portal.example/", browser.getDataString());
    }
}
