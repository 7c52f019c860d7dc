/*
 * Wraps one TextView cell of a letter grid. It keeps the cell's word, status, quest number,
 * visibility and grid position, and it shows each status change as the view's background.
 * setTextView must be called first, because each setter that touches the view (visibility, word,
 * status, hint) dereferences it. ptInRect lets touch handling ask whether a screen point falls on
 * the cell's inner area.
 */
package schoolview.dcn.com.kingsejong.FindWord;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

public class TextViewElement {
    public static final int statusNone = 0;
    /**
     * Statuses 1 to 5 sit between these two values. setStatus gives 0, each of 1 to 5, and 999
     * their own background; any other value is stored without changing the view.
     */
    public static final int statusSelecting = 999;

    private TextView textView = null;
    private String word = "";
    private int status = statusNone;
    private int questNo = -1;
    private boolean visibility = true;
    private int currRow = -1;
    private int currCol = -1;
    private Rect rect = new Rect(-1,-1,-1,-1);

    /**
     * GONE also takes the cell out of layout, and the view is disabled whenever it is hidden.
     */
    public void setVisiblity(boolean visibility){
        this.visibility = visibility;
        if (this.visibility) {
            this.textView.setVisibility(View.VISIBLE);
        }else{
            this.textView.setVisibility(View.GONE);
        }
        this.textView.setEnabled(this.visibility);
    }

    public boolean isVisiblity(){
        return this.visibility;
    }

    public void setTextView(TextView textView,int currRow,int currCol){
        this.currRow = currRow;
        this.currCol = currCol;
        this.textView = textView;

    }

    public TextView getTextView(){
        return this.textView;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
        textView.setText(this.word);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
        switch (this.status){
            case statusNone:
                //기본
                this.textView.setBackgroundColor(0xFF9C8290);
                break;
            case 1:
                this.textView.setBackgroundColor(0xFFE2A800);
                break;
            case 2:
                this.textView.setBackgroundColor(0xFF8168E2);
                break;
            case 3:
                this.textView.setBackgroundColor(0xFFF36A9D);
                break;
            case 4:
                this.textView.setBackgroundColor(0xFF47C48B);
                break;
            case 5:
                this.textView.setBackgroundColor(0xFF48C0C0);
                break;
            case statusSelecting:
                this.textView.setBackgroundColor(0xFFFA541A);
                break;
        }
    }

    public boolean ptInRect(int x, int y) {
        // A top or bottom still at the -1 from the field initializer means the cell has not been
        // measured yet. After the first measurement the rectangle is cached, so later moves of the
        // view are not picked up.
        if (this.rect.top == -1 ||this.rect.bottom == -1) {
            int[] xy = new int[2];
            textView.getLocationOnScreen(xy);
            this.rect.left = xy[0];
            this.rect.right = xy[0] + textView.getWidth();
            this.rect.top = xy[1];
            this.rect.bottom = xy[1] + textView.getHeight();
            // Each side is pulled in by a quarter of the size. A 100x80 cell at (200,300) becomes
            // 225..275 by 320..360, and the strict tests below accept only x 226..274 and y
            // 321..359.
            int rectHGap = textView.getHeight() / 4;
            int rectWGap = textView.getWidth() / 4;
            rect.left += rectWGap;
            rect.right -= rectWGap;
            rect.top += rectHGap;
            rect.bottom -= rectHGap;
        }

        if(rect.left < x && x < rect.right && rect.top < y && y< rect.bottom){
            return true;
        }else{
            return false;
        }
    }

    public void setQuestNo(int questNo) {
        this.questNo = questNo;
    }

    public int getQuestNo() {
        return questNo;
    }

    public void SetHint(){
        this.textView.setBackgroundColor(0xFFFA0000);
    }

    /**
     * Re-applies the colour of the current status, which undoes the background set by SetHint.
     */
    public void ResetHint() {
        this.setStatus(this.status);
    }
}
