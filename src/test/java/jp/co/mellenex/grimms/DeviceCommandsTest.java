/*
 * Drives MainActivity's native commands and MainView's touch handling under Robolectric and checks
 * what they change: renderer fields, window flags, the clipboard, activity and process state, and
 * the native calls that ShadowNative records. setUp builds a fully set-up activity and reads the
 * view's renderer by reflection, so tests can inspect its private fields. Touch tests read the
 * engine's calls only after a marker queued on the view's GL queue has run, so every touch queued
 * before it has been delivered.
 */
package jp.co.mellenex.grimms;

import static jp.co.mellenex.grimms.MainActivity.Commands.CAPTURE;
import static jp.co.mellenex.grimms.MainActivity.Commands.CHANGE_FPS;
import static jp.co.mellenex.grimms.MainActivity.Commands.COPY_PASTE_COPY;
import static jp.co.mellenex.grimms.MainActivity.Commands.DEVICE_SLEEP;
import static jp.co.mellenex.grimms.MainActivity.Commands.FINISH_APP;
import static jp.co.mellenex.grimms.MainActivity.Commands.MULTI_TOUCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShadowNative;

@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest
{
    private MainActivity activity;
    private MainView view;
    private Object renderer;

    @Before
    public void setUp()
    {
        // Calls are cleared before the activity is built, so calls made during setup stay
        // recorded; the tests filter by name or clear again in engineTouches.
        ShadowNative.clear();
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        view = (MainView) activity.findViewById(R.id.mainView1);
        // Typed as Object because the renderer is only read through reflection here.
        renderer = ReflectionHelpers.getField(view, "renderer");
    }

    private boolean keepsScreenOn()
    {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** Pointers get ids 0, 1, ... at the x, y pairs; index is the acting pointer. */
    private void touch(int action, int index, int... xy)
    {
        // Coordinates come in x, y pairs, so (10, 20, 30, 40) gives two pointers, with ids 0 and
        // 1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The acting pointer's index is shifted into the action's index bits, so
        // ACTION_POINTER_DOWN with index 1 means pointer 1 went down.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Touch calls the engine got, once the GL thread has run what was queued before. */
    private List<String> engineTouches() throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        // The GL thread runs queued events in order, so when this countdown runs, the touches
        // queued before it have reached the engine; the assertion fails the test if that takes
        // longer than 10 seconds.
        view.queueEvent(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        List<String> found = new ArrayList<String>();
        for (ShadowNative.Call call : ShadowNative.calls()) {
            if (call.name.endsWith("Touches")) found.add(call.toString());
        }
        // Clearing here means the next engineTouches sees only calls made after this one.
        ShadowNative.clear();
        return found;
    }

    @Test
    public void captureAsksTheRendererAndSavesPngOnlyWhenRequested() throws Exception
    {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);

        // With false, the renderer is told to capture and gets the activity as its listener, but
        // the bitmap it hands back is not saved.
        activity.procNativeCommands(CAPTURE, false);
        assertSame(activity, ReflectionHelpers.getField(renderer, "captureListener"));
        assertTrue((Boolean) ReflectionHelpers.getField(renderer, "captureRequested"));
        activity.onBitmapReady(bitmap);
        assertEquals(0, dir.listFiles().length);

        activity.procNativeCommands(CAPTURE, true);
        activity.onBitmapReady(bitmap);
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        // Bytes 1 to 3 of a PNG file's signature read "PNG", which shows that the saved file is a
        // PNG.
        assertEquals("PNG", new String(Files.readAllBytes(saved[0].toPath()), 1, 3, "US-ASCII"));
        // Both captures report true to the engine, whether or not the bitmap was saved.
        assertEquals("[notifyNativeResult(CAPTURE, true), notifyNativeResult(CAPTURE, true)]",
                ShadowNative.calls("notifyNativeResult").toString());
    }

    @Test
    public void frameRateScreenSleepCopyAndFinish()
    {
        activity.procNativeCommands(CHANGE_FPS, 30);
        // 30 frames per second gives 1,000,000 / 30 = 33333 microseconds by integer division.
        assertEquals(33333L, (long) ReflectionHelpers.<Long>getField(renderer, "frameIntervalMicros"));

        // false (no sleep) sets the keep-screen-on flag; the window change is posted, so the
        // looper must idle before the check.
        activity.procNativeCommands(DEVICE_SLEEP, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keepsScreenOn());
        activity.procNativeCommands(DEVICE_SLEEP, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!keepsScreenOn());

        activity.requestCopyPaste(COPY_PASTE_COPY, "code:72-ab");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code:72-ab", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Finishing both ends the activity and kills the app's own process.
        activity.procNativeCommands(FINISH_APP);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void singleTouchFollowsOnePointerMultiTouchForwardsAllAndSwitchingCancels() throws Exception
    {
        // In single-touch mode only pointer 0 reaches the engine: the second pointer's down and up
        // are dropped, and the move carries only pointer 0.
        touch(MotionEvent.ACTION_DOWN, 0, 10, 20);
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, 10, 20, 30, 40);
        touch(MotionEvent.ACTION_MOVE, 0, 11, 21, 31, 41);
        touch(MotionEvent.ACTION_POINTER_UP, 1, 11, 21, 31, 41);
        touch(MotionEvent.ACTION_UP, 0, 12, 22);
        assertEquals(Arrays.asList("beginTouches(0, 10, 20)", "moveTouches(0, 11, 21)", "endTouches(0, 12, 22)"),
                engineTouches());

        // The first switch cancels the touches in progress; the repeated switch to the same mode
        // adds no second cancelTouches.
        activity.procNativeCommands(MULTI_TOUCH, true);
        activity.procNativeCommands(MULTI_TOUCH, true);
        touch(MotionEvent.ACTION_DOWN, 0, 10, 20);
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, 10, 20, 30, 40);
        touch(MotionEvent.ACTION_MOVE, 0, 11, 21, 31, 41);
        touch(MotionEvent.ACTION_POINTER_UP, 1, 11, 21, 31, 41);
        // Switching back cancels again, and the following move is not forwarded, because no touch
        // began in the new mode.
        activity.procNativeCommands(MULTI_TOUCH, false);
        touch(MotionEvent.ACTION_MOVE, 0, 12, 22);
        assertEquals(Arrays.asList("cancelTouches()", "beginTouches(0, 10, 20)", "beginTouches(1, 30, 40)",
                "moveTouches(0, 11, 21)", "moveTouches(1, 31, 41)", "endTouches(1, 31, 41)", "cancelTouches()"),
                engineTouches());
    }
}
