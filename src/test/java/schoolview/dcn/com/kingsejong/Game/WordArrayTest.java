/*
 * Checks how WordArray parses two assets from the assets folder: the word list, whose lines may be
 * split by bars or tabs, and the install-info line of tab-separated settings.
 */
package schoolview.dcn.com.kingsejong.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.PrintWriter;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class WordArrayTest {

    /**
     * WordArray is a singleton, so every test reads into the same instance.
     */
    private final WordArray words = WordArray.getInstance();

    @Before
    public void setUp() {
        Device.freshProcess();
        Device.assetsDir().mkdirs();
    }

    private static void writeAsset(String name, String text) throws Exception {
        // print adds no line ending, so the file holds exactly the given text in UTF-8.
        try (PrintWriter out = new PrintWriter(new File(Device.assetsDir(), name), "UTF-8")) {
            out.print(text);
        }
    }

    @Test
    public void wordLinesSplitOnBarOrTabAndAMalformedLineIsSkipped() throws Exception {
        // The first line uses bars and CRLF and the second uses tabs and LF. The third has only
        // two fields and is dropped, which leaves a size of 2.
        writeAsset("worddatas.txt", "12|1|4|가방|bag|包|bolso\r\n13\t2\t5\t학교\tschool\t学校\tescuela\nbroken|line\n");
        words.readWorddatas();
        assertEquals(2, words.getSize());
        WordInfo second = words.getItem(1);
        assertEquals(13, second.getIndex());
        assertEquals(2, second.getLevel());
        assertEquals(5, second.getToday());
        assertEquals("school", second.getWordEng());
        assertEquals("escuela", second.getWordSpn());
        // The sound file name is the index padded to four digits: 12 gives "0012".
        assertEquals("0012", words.getItem(0).getSoundFile());
    }

    @Test
    public void installInfoIsRead() throws Exception {
        // Fields: memory level, three install dates, the alarm flag, AM or PM, hour and minute.
        writeAsset("instinfo.bin", "2\t20260101\t20260301\t20260501\tY\tPM\t8\t45\n");
        words.readInstallInfo();
        assertEquals(2, words.getMemoryLevel());
        // Key "2" gives the third field and key "3" the fourth.
        assertEquals("20260301", words.getInstallDate("2"));
        assertEquals("20260501", words.getInstallDate("3"));
        assertTrue(words.getUseAlarmYn());
        // "PM" in the sixth field makes the alarm not AM.
        assertFalse(words.getUseAlarmAm());
        assertEquals(8, words.getUseAlarmHour());
        assertEquals(45, words.getUseAlarmMinute());
    }
}
