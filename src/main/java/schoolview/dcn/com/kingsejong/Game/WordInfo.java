/*
 * Holds one word entry with no setters: an index, a level, a today value and four strings, as
 * readWorddatas builds it from one line of the word file.
 */
package schoolview.dcn.com.kingsejong.Game;

public class WordInfo {
    private int index;
    private int nLevel = 0;
    private int nToday = 0;
    private String wordHan;
    private String wordEng;
    private String wordChn;
    private String wordSpn;

    public WordInfo(int index, int nLevel,int nToday, String wordHan, String wordEng, String wordChn, String wordSpn) {
        this.index = index;
        this.wordHan = wordHan;
        this.wordEng = wordEng;
        this.wordChn = wordChn;
        this.wordSpn = wordSpn;
        this.nToday = nToday;
        this.nLevel = nLevel;
    }

    public int getIndex() { return this.index; }

    public String getWordHan() {
        return wordHan;
    }

    public String getWordEng() {
        return wordEng;
    }

    public String getWordChn() { return wordChn; }

    public String getWordSpn() { return wordSpn;    }

    /**
     * Left-pads the index with zeros to four digits: 7 gives "0007", 42 gives "0042", and 1234 or
     * more is used as is.
     */
    public String getSoundFile() {
        String soundIndex = "" + index;
        if (index < 10) {
            soundIndex = "000" + index;
        }else if (index < 100) {
            soundIndex = "00" + index;
        }else if (index < 1000) {
            soundIndex = "0" + index;
        }

        return soundIndex;
    }

    public int getToday() { return nToday; }

    public int getLevel() { return nLevel; }
}
