/*
 * Opens MainActivity's text-input dialog through showEditText and checks what reaches the engine
 * through notifyEditTextResult. OK sends the trimmed text cut to the maximum length, exactly once.
 * Back closes the dialog without sending anything. The option argument selects the input type.
 * show idles the main looper because the dialog fragment is shown there, then finds it by the tag
 * "input_edit_text".
 */
package jp.co.mellenex.grimms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ShadowNative;

@RunWith(RobolectricTestRunner.class)
public class TextInputTest
{
    private MainActivity activity;

    @Before
    public void setUp()
    {
        ShadowNative.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private Dialog show(String text, int max, int option)
    {
        activity.showEditText(MainActivity.Commands.EDIT_TEXT, text, max, 1, option);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("input_edit_text")).getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static EditTextEx edit(Dialog dialog)
    {
        return (EditTextEx) dialog.findViewById(R.id.editText1);
    }

    private static void back(Dialog dialog)
    {
        // Back arrives through dispatchKeyEventPreIme, the path a hardware Back takes before the
        // input method sees it. Only an ACTION_UP event is sent.
        edit(dialog).dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void okHandsTheEngineTrimmedTextCutToLength()
    {
        Dialog dialog = show("preset", 5, 0);
        assertEquals("preset", edit(dialog).getText().toString());
        // "  abcdefg  " trims to "abcdefg", then the cut to 5 gives "abcde". Cutting first would
        // give "  abc" and then "abc".
        edit(dialog).setText("  abcdefg  ");
        dialog.findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(1, ShadowNative.calls("notifyEditTextResult").size());
        assertEquals("abcde", ShadowNative.last("notifyEditTextResult").args[0]);
    }

    @Test
    public void backClosesWithoutTextAndModesSetInputType()
    {
        int text = InputType.TYPE_CLASS_TEXT;
        int noSuggest = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // Option 0 is plain text, 1 is a number without suggestions, and 2 is a password without
        // suggestions. The index into this array is the option passed.
        int[] expected = {text, InputType.TYPE_CLASS_NUMBER | noSuggest,
                text | InputType.TYPE_TEXT_VARIATION_PASSWORD | noSuggest};
        for (int option = 0; option < expected.length; option++) {
            Dialog dialog = show("", 10, option);
            assertEquals(expected[option], edit(dialog).getInputType());
            back(dialog);
        }
        assertTrue(ShadowNative.calls("notifyEditTextResult").isEmpty());
    }

    @Test
    public void maxLinesFromTheLayoutIsKept()
    {
        // Built straight from an attribute set, this checks that EditTextEx keeps the layout's
        // maxLines value of 3.
        EditTextEx edit = new EditTextEx(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.maxLines, "3").build());
        assertEquals(3, edit.getMaxLines());
    }
}
