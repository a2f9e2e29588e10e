/*
 * Starts MainActivity with a mountedMainPath extra and a fixed ANDROID_ID, then checks the order
 * and arguments of the startup calls ShadowNative recorded. It also checks that the generated UUID
 * survives a restart and is not stored as plain text. The remaining checks cover the back key
 * reaching the engine and DISP_TOAST giving both a toast and a notification. names() flattens the
 * record into call names so positions can be compared with indexOf.
 */
package jp.co.mellenex.grimms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ShadowNative;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest
{
    private Application app;

    @Before
    public void setUp()
    {
        ShadowNative.clear();
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID lets initialize's second argument be checked exactly.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-72");
    }

    private MainActivity start()
    {
        Intent intent = new Intent(app, MainActivity.class).putExtra("mountedMainPath", "/mnt/obb/main");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * indexOf gives -1 for a missing name, so the order checks only mean something when every name
     * involved was recorded.
     */
    private static List<String> names()
    {
        List<String> names = new ArrayList<String>();
        for (ShadowNative.Call call : ShadowNative.calls()) names.add(call.name);
        return names;
    }

    @Test
    public void startHandsTheEngineItsSetupAndBackKeyReachesIt()
    {
        MainActivity activity = start();

        List<String> names = names();
        // loadApplication must be the very first recorded call.
        assertEquals(0, names.indexOf("loadApplication"));
        assertTrue(names.indexOf("bindAssetManager") < names.indexOf("initialize"));
        assertTrue(names.indexOf("initialize") < names.indexOf("bindMainActivity"));
        assertTrue(names.indexOf("bindMainActivity") < names.indexOf("resolveJavaMethod"));
        Object[] assets = ShadowNative.last("bindAssetManager").args;
        // bindAssetManager gets the files dir, the cache dir and, at index 3, the mounted path;
        // index 2 is not checked.
        assertEquals(app.getFilesDir().toString(), assets[0]);
        assertEquals(app.getCacheDir().toString(), assets[1]);
        assertEquals("/mnt/obb/main", assets[3]);
        Object[] init = ShadowNative.last("initialize").args;
        // init[0] must be a lowercase 8-4-4-4-12 hex UUID string.
        assertTrue(((String) init[0]).matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals("device-72", init[1]);
        assertEquals("1.7.2", init[2]);
        assertEquals(0, init[3]);
        assertSame(activity, ShadowNative.last("bindMainActivity").args[0]);

        // onKeyDown returning true means the activity consumes the back key, and the engine must
        // get notifyBackPressed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNotNull(ShadowNative.last("notifyBackPressed"));
    }

    @Test
    public void uuidIsKeptEncryptedAcrossStarts()
    {
        start();
        String first = (String) ShadowNative.last("initialize").args[0];
        // Clearing between starts makes last("initialize") read the second start's UUID.
        ShadowNative.clear();
        start();
        assertEquals(first, ShadowNative.last("initialize").args[0]);

        // The preferences file and key names both come from string resources.
        String stored = app.getSharedPreferences(app.getString(R.string.uuid), Context.MODE_PRIVATE)
                .getString(app.getString(R.string.encrypted_key), null);
        assertNotNull(stored);
        assertNotEquals(first, stored);
        // The stored value must differ from the UUID, and its Base64-decoded bytes must not
        // contain it either.
        assertTrue(!new String(android.util.Base64.decode(stored, android.util.Base64.DEFAULT)).contains(first));
    }

    @Test
    public void dispToastShowsToastAndNotification()
    {
        MainActivity activity = start();
        activity.procNativeCommands(MainActivity.Commands.DISP_TOAST, "Title", "Body");
        // Idles the main looper so the toast and notification posted to it exist before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        // Title and body are joined with a blank line between them.
        assertEquals("Title\n\nBody", ShadowToast.getTextOfLatestToast());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Title", shadowOf(posted.get(0)).getContentTitle());
        assertEquals("Body", shadowOf(posted.get(0)).getContentText());
    }
}
