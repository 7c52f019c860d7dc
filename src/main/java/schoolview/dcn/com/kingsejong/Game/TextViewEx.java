package schoolview.dcn.com.kingsejong.Game;

import android.content.Context;
import android.widget.TextView;

/**
 * A balloon's label: the word it shows, with the balloon's item id and its WordInfo.
 */
public class TextViewEx extends TextView {

    private int itemId;
    private WordInfo wordInfo;

    public TextViewEx(Context context) {
        super(context);
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getItemId() {
        return itemId;
    }

    public void setWordInfo(WordInfo wordInfo) {
        this.wordInfo = wordInfo;
    }

    public WordInfo getWordInfo() {
        return wordInfo;
    }
}
