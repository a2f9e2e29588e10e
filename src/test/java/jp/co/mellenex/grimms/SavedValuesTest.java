/*
 * Round-trips an integer through SAVE_NATIVE_INTEGER and LOAD_NATIVE_INTEGER, both taking JSON
 * with native_key. Results are read from the notifyLoadedNativeValue and notifySavedNativeValue
 * calls.
 */
package jp.co.mellenex.grimms;

import static org.junit.Assert.assertArrayEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ShadowNative;

@RunWith(RobolectricTestRunner.class)
public class SavedValuesTest
{
    @Test
    public void savedIntegerLoadsBackAndMissingKeyLoadsFalse()
    {
        ShadowNative.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        activity.procNativeCommands(MainActivity.Commands.LOAD_NATIVE_INTEGER, "{\"native_key\":\"tutorial\"}");
        // A never-saved key loads as false, the key and 0; only the flag tells it apart from a
        // saved zero.
        assertArrayEquals(new Object[] {false, "tutorial", 0}, ShadowNative.last("notifyLoadedNativeValue").args);

        activity.procNativeCommands(MainActivity.Commands.SAVE_NATIVE_INTEGER, "{\"native_key\":\"tutorial\",\"native_value\":42}");
        // Saving hands back just the key.
        assertArrayEquals(new Object[] {"tutorial"}, ShadowNative.last("notifySavedNativeValue").args);
        activity.procNativeCommands(MainActivity.Commands.LOAD_NATIVE_INTEGER, "{\"native_key\":\"tutorial\"}");
        // After the save, the flag is true and the value 42.
        assertArrayEquals(new Object[] {true, "tutorial", 42}, ShadowNative.last("notifyLoadedNativeValue").args);
    }
}
