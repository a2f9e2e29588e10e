package jp.co.mellenex.grimms;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that remembers the last maximum line count set on it and passes key events to a
 * listener before the IME sees them.
 */
public class EditTextEx extends EditText {

    /** 最後に設定された最大行数 */
    // No initializer: it would run after the superclass constructor and undo the value that a
    // layout's maxLines passed to setMaxLines.
    private int maxLines;
    private OnKeyPreImeListener keyPreImeListener;

    public EditTextEx(Context context) {
        super(context);
    }

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 設定されている最大行数を取得します。
     * @return 最大行数
     * @see android.widget.TextView#getMaxLines()
     */
    @Override
    public int getMaxLines() {
        // Returns the value cached by setMaxLines, which is 0 until that is called, not the
        // superclass value.
        return maxLines;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // IMEより前のキーイベントをリスナーへ渡す
        if (keyPreImeListener != null) {
            return keyPreImeListener.handleKeyPreIme(keyCode, event);
        }

        // With no listener the event is not consumed and reaches the IME as usual.
        return false;
    }

    /**
     * 最大文字数を設定します。
     * @param length 最大文字数
     */
    public void setMaxLength(int length) {
        // Replaces every filter already set on the view, not only an earlier length filter.
        setFilters(new InputFilter[] {
            // 文字数制限の設定
            new InputFilter.LengthFilter(length)
        });

    }

    /**
     * 最大行数を設定します。
     * @param maxlines 最大行数
     */
    @Override
    public void setMaxLines(int maxlines) {
        // Cached before delegating so getMaxLines reports exactly what was passed here.
        maxLines = maxlines;
        super.setMaxLines(maxlines);
    }

    /**
     * IMEより前にキーイベントを受け取るリスナーを設定します。
     * @param listener キーイベントを受け取るリスナー
     */
    public void setOnKeyPreImeListener(OnKeyPreImeListener listener) {
        keyPreImeListener = listener;
    }

    /**
     * IMEより前にキーイベントを受け取るリスナー
     */
    public interface OnKeyPreImeListener {

        boolean handleKeyPreIme(int keyCode, KeyEvent event);
    }
}
