/*
 * Shows a text-entry dialog fragment pinned near the top of the screen, with an EditTextEx and a
 * button. newInstance packs the initial text, length limit, line count and mode ordinal into the
 * fragment arguments. onCreateDialog reads them, sets up the field and stores the limit in
 * maxLength. Enter, IME Done or Search, and the button each call submitText and then cancelDialog,
 * while Home or Back before the IME only closes the dialog. submitText trims the text, cuts it to
 * maxLength and passes it to Native.notifyEditTextResult.
 */
package jp.co.mellenex.grimms;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;


import java.lang.ref.WeakReference;
import java.util.Locale;

public class InputEditTextDialog extends DialogFragment {

    /**
     * newInstance receives the mode as this enum's ordinal, so the order is fixed: 0 NORMAL, 1
     * NUMBER, 2 PASSWORD.
     */
    public enum InputMode {
        NORMAL,
        NUMBER,
        PASSWORD
    };

    private WeakReference<EditTextEx> editTextRef = null;
    private WeakReference<Button> buttonRef = null;

    /**
     * NORMAL gives plain text with suggestions. NUMBER gives the number class plus the
     * no-suggestions flag. PASSWORD gives text with the password variation and no suggestions. A
     * result of 0 makes onCreateDialog skip setInputType.
     */
    private int toInputFlags(InputMode mode) {
        int suggestionFlag = EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        int inputClass = EditorInfo.TYPE_CLASS_TEXT;
        int variation = 0;
        switch(mode) {
            case NORMAL:
            suggestionFlag = 0;
            break;
            case NUMBER:
            inputClass = EditorInfo.TYPE_CLASS_NUMBER;
            break;
            case PASSWORD:
            variation = EditorInfo.TYPE_TEXT_VARIATION_PASSWORD;
            break;
            default:
            suggestionFlag = 0;
            inputClass = 0;
            break;
        }
        return suggestionFlag | inputClass | variation;
    }

    public static InputEditTextDialog newInstance(String text, int length, int lines, int mode) {
        InputEditTextDialog dialog = new InputEditTextDialog();
        Bundle args = new Bundle();
        args.putString("text", text);
        args.putInt("length", length);
        args.putInt("lines", lines);
        args.putInt("mode", mode);
        dialog.setArguments(args);
        DebugLogger.logInfo("InputEditTextFragment", String.format(Locale.getDefault(),"text:%s length:%d lines:%d mode:%d", text, length, lines, mode));
        return dialog;
    }

    /**
     * Set in onCreateDialog and read by submitText; it stays 0 until the dialog has been created.
     */
    private int maxLength;

    /**
     * Acts only while the dialog is showing. With length 10, the input "  abcdefghijkl " is
     * trimmed to 12 characters and then cut to "abcdefghij".
     */
    public void submitText() {
        Dialog d = getDialog();
        if (d != null && d.isShowing()) {
            EditTextEx editText = editTextRef.get();
            if (editText != null) {
                String value = editText.getText().toString().trim();
                if (value.length() > maxLength) {
                    DebugLogger.logInfo("InputEditTextFragment", "input length over(" + maxLength + ")");
                    value = value.substring(0, maxLength);
                }
                DebugLogger.logInfo("InputEditTextFragment", "decide() input(" + value.length() + ")");
                Native.notifyEditTextResult(value);
            }
        }
    }

    /**
     * Both hides and dismisses the dialog; it does nothing when the fragment has no dialog.
     */
    public void cancelDialog() {
        Dialog d = getDialog();
        if (d != null) {
            DebugLogger.logInfo("InputEditTextFragment", "close()");
            d.hide();
            d.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // get arguments
        String text = getArguments().getString("text");
        int length = getArguments().getInt("length");
        int lines = getArguments().getInt("lines");
        // A mode outside 0 to 2 throws ArrayIndexOutOfBoundsException here.
        InputMode mode = InputMode.values()[getArguments().getInt("mode")];

        int flags = toInputFlags(mode);

        // setup layout; the edit box allows 8 characters more than the submitted text
        int editLength = length + 8;
        maxLength = length;
        // Enforces at least one line per 32 characters of the limit. Length 100 gives 100 / 32 + 1
        // = 4, so a requested 1 line becomes 4; length 0 still gives at least 1.
        if (lines < maxLength / 32 + 1) {
            lines = maxLength / 32 + 1;
        }

        Dialog d = super.onCreateDialog(savedInstanceState);
        // The window feature must be requested before setContentView, or the platform rejects it.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.input_edittext);
        d.setCanceledOnTouchOutside(false);
        // layoutParams
        d.getWindow().setGravity(Gravity.TOP);
        WindowManager.LayoutParams lp = d.getWindow().getAttributes();
        // With TOP gravity, y is an offset down from the top edge.
        lp.y = 30;	//pixel
        d.getWindow().setAttributes(lp);
        d.getWindow().setLayout( android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT );
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // retrieve views
        View editTextView = d.findViewById(R.id.editText1);
        if (editTextView != null) {
            if (editTextView instanceof EditTextEx) {
                editTextRef = new WeakReference<>((EditTextEx) editTextView);
            }
        }
        View buttonView = d.findViewById(R.id.button1);
        if (buttonView != null) {
            if (buttonView instanceof Button) {
                buttonRef = new WeakReference<>((Button) buttonView);
            }
        }

        // update edit text information

        EditTextEx editText = editTextRef.get();
        if (editText != null) {
            if (editLength > 0) {
                editText.setMaxLength(editLength);
            }
            // Single-line mode is used only when exactly one line is requested.
            editText.setSingleLine(lines == 1);
            if (lines > 0) {
                editText.setMaxLines(lines);
            }
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN);
            if (flags != 0) {
                editText.setInputType(flags);
            }
            editText.setText(text);
            assert text != null;
            // Puts the cursor after the initial text.
            editText.setSelection(text.length());
            editText.requestFocus();

            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Reacts only to the key-down of Enter, so a single press submits once.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            // hide edit text
                            submitText();
                            cancelDialog();
                            return true;
                        }
                    }
                    return false;
                }
            });
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Handles IME Done or Search, or an Enter key-down event delivered through the
                    // editor action.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
                            || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        // hide edit text
                        submitText();
                        cancelDialog();
                        return true;
                    }
                    return false;
                }
            });
            editText.setOnKeyPreImeListener(new EditTextEx.OnKeyPreImeListener() {
                @Override
                public boolean handleKeyPreIme(int keyCode, KeyEvent event) {
                    // Catches Home or Back on key-up before the IME consumes them, and closes
                    // without submitting.
                    if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK)) {
                        // close dialog
                        cancelDialog();
                        return true;
                    }
                    return false;
                }
            });
        }

        Button button = buttonRef.get();
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // submit text
                    submitText();
                    // closeEditText
                    cancelDialog();
                }
            });
        }

        return d;
    }
}
