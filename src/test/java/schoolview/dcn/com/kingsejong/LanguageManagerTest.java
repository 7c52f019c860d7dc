/*
 * Checks the LanguageManager singleton: a three-letter code selects the message column, and
 * getString maps a message number to its text in that column.
 */
package schoolview.dcn.com.kingsejong;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {

    private final LanguageManager strings = LanguageManager.getInstance();

    @After
    public void tearDown() {
        // The language lives in a shared singleton, so Korean is restored for the tests that
        // follow.
        strings.setLanguage("KOR");
    }

    @Test
    public void aLanguageSwitchChangesEveryMessage() {
        strings.setLanguage("KOR");
        assertEquals("닫기", strings.getString(LanguageManager.nClose));
        strings.setLanguage("SPN");
        assertEquals("Cerca", strings.getString(LanguageManager.nClose));
        assertEquals("Error de descarga", strings.getString(LanguageManager.nDownError));
        strings.setLanguage("IND");
        assertEquals("Game gagal.", strings.getString(LanguageManager.nGameFailure));
    }

    @Test
    public void anUnknownCodeKeepsTheColumnButIsReported() {
        strings.setLanguage("ENG");
        // FRA is not known: getLanguage reports it, yet lookups keep the English column set just
        // before.
        strings.setLanguage("FRA");
        assertEquals("FRA", strings.getLanguage());
        assertEquals("Retry", strings.getString(LanguageManager.nRetry));
    }

    @Test
    public void anUnknownNumberGivesNothing() {
        // Numbers without a message give an empty string, not null or an exception.
        assertEquals("", strings.getString(11));
        assertEquals("", strings.getString(57));
    }
}
