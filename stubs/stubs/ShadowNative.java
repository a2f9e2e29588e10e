/*
 * Stand-in for the native engine (libjniproxy.so with libc++_shared.so), which is not rebuilt:
 * a Robolectric shadow of jp.co.mellenex.grimms.Native. The static initializer skips
 * System.loadLibrary, and each native method records its call (name and arguments) so that a run
 * or a test can read and print what the app handed the engine.
 */
package stubs;

import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.mellenex.grimms.Native;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Replaces the engine's static entry points with a log: each shadowed method hands its name and
 * arguments to record, which appends a Call to one static list guarded by the class lock, and
 * nothing is forwarded or returned. Readers get copies through calls, calls by name or last, so
 * later recording leaves a list already returned unchanged. Only clear empties the list.
 */
@Implements(Native.class)
public class ShadowNative
{
    /** One call into the engine. */
    public static class Call
    {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args)
        {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                Object a = args[i];
                if (i > 0) sb.append(", ");
                if (a instanceof byte[]) sb.append("byte[").append(((byte[]) a).length).append(']');
                else if (a instanceof int[]) sb.append(Arrays.toString((int[]) a));
                else if (a instanceof String) sb.append('"').append(a).append('"');
                else if (a instanceof AssetManager) sb.append("AssetManager");
                else if (a != null && a.getClass().getName().endsWith("MainActivity")) sb.append("MainActivity");
                else sb.append(a);
            }
            return sb.append(')').toString();
        }
    }

    private static final List<Call> calls = new ArrayList<Call>();

    /** Every call so far, in order. */
    public static synchronized List<Call> calls()
    {
        return new ArrayList<Call>(calls);
    }

    /** The calls of one method, in order. */
    public static synchronized List<Call> calls(String name)
    {
        List<Call> found = new ArrayList<Call>();
        for (Call c : calls) {
            if (c.name.equals(name)) found.add(c);
        }
        return found;
    }

    /** The last call of one method, or null. */
    public static Call last(String name)
    {
        List<Call> found = calls(name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    public static synchronized void clear()
    {
        calls.clear();
    }

    /**
     * The argument array is kept as passed, not copied, so a caller that changes an int[] or
     * byte[] afterwards changes the recorded call too.
     */
    private static synchronized void record(String name, Object... args)
    {
        calls.add(new Call(name, args));
    }

    /**
     * Empty, so under Robolectric whatever the class's own static initializer does is skipped
     * here.
     */
    @Implementation
    protected static void __staticInitializer__()
    {
    }

    @Implementation
    protected static void initialize(String uuid, String deviceId, String version, int storeType)
    {
        record("initialize", uuid, deviceId, version, storeType);
    }

    @Implementation
    protected static void notifyNativeResult(Object command, boolean successful)
    {
        record("notifyNativeResult", command, successful);
    }

    @Implementation
    protected static void notifyLocalPushScheduledIDList(int[] values)
    {
        record("notifyLocalPushScheduledIDList", values);
    }

    @Implementation
    protected static void notifySoundResult(Object command, int id)
    {
        record("notifySoundResult", command, id);
    }

    @Implementation
    protected static void notifyStoreCheckProductListResult(int error, String json)
    {
        record("notifyStoreCheckProductListResult", error, json);
    }

    @Implementation
    protected static void notifyStoreCheckHistoryResult(int error, String jsonList)
    {
        record("notifyStoreCheckHistoryResult", error, jsonList);
    }

    @Implementation
    protected static void notifyStoreBuyProductResult(int error, String product, String receipt, String signature)
    {
        record("notifyStoreBuyProductResult", error, product, receipt, signature);
    }

    @Implementation
    protected static void notifyStoreConsumeProductResult(int error, String product)
    {
        record("notifyStoreConsumeProductResult", error, product);
    }

    @Implementation
    protected static void notifyAuGameCheckHistoryResult(int error, String receipt, String signature)
    {
        record("notifyAuGameCheckHistoryResult", error, receipt, signature);
    }

    @Implementation
    protected static void notifyEditTextResult(String text)
    {
        record("notifyEditTextResult", text);
    }

    @Implementation
    protected static void notifyWebViewResult(boolean completed, String url)
    {
        record("notifyWebViewResult", completed, url);
    }

    @Implementation
    protected static void notifyGameCenterLoginResult()
    {
        record("notifyGameCenterLoginResult");
    }

    @Implementation
    protected static void notifyGameCenterShowAchievementResult()
    {
        record("notifyGameCenterShowAchievementResult");
    }

    @Implementation
    protected static void bindMainActivity(Object instance)
    {
        record("bindMainActivity", instance);
    }

    @Implementation
    protected static void bindAssetManager(String filesDir, String cacheDir, AssetManager assets, String mountedMainPath)
    {
        record("bindAssetManager", filesDir, cacheDir, assets, mountedMainPath);
    }

    @Implementation
    protected static void resolveJavaMethod()
    {
        record("resolveJavaMethod");
    }

    @Implementation
    protected static void loadApplication(String nativeLibraryDir)
    {
        record("loadApplication", nativeLibraryDir);
    }

    @Implementation
    protected static void resetWindow()
    {
        record("resetWindow");
    }

    @Implementation
    protected static void terminate()
    {
        record("terminate");
    }

    @Implementation
    protected static void notifyActiveApp()
    {
        record("notifyActiveApp");
    }

    @Implementation
    protected static void notifyStopApp()
    {
        record("notifyStopApp");
    }

    @Implementation
    protected static void notifyWindowFocusChanged()
    {
        record("notifyWindowFocusChanged");
    }

    @Implementation
    protected static void notifyLowMemory()
    {
        record("notifyLowMemory");
    }

    @Implementation
    protected static void notifyLoadedNativeValue(boolean exist, String key, int value)
    {
        record("notifyLoadedNativeValue", exist, key, value);
    }

    @Implementation
    protected static void notifyBackPressed()
    {
        record("notifyBackPressed");
    }

    @Implementation
    protected static void surfaceCreated(int width, int height, int depth)
    {
        record("surfaceCreated", width, height, depth);
    }

    @Implementation
    protected static void surfaceChanged(int width, int height)
    {
        record("surfaceChanged", width, height);
    }

    @Implementation
    protected static void paintWindow(long interval)
    {
        record("paintWindow", interval);
    }

    @Implementation
    protected static void beginTouches(int id, int x, int y)
    {
        record("beginTouches", id, x, y);
    }

    @Implementation
    protected static void endTouches(int id, int x, int y)
    {
        record("endTouches", id, x, y);
    }

    @Implementation
    protected static void moveTouches(int id, int x, int y)
    {
        record("moveTouches", id, x, y);
    }

    @Implementation
    protected static void cancelTouches()
    {
        record("cancelTouches");
    }

    @Implementation
    protected static void notifyPushNotifyResult(boolean accepted, String token)
    {
        record("notifyPushNotifyResult", accepted, token);
    }

    @Implementation
    protected static void notifyDeviceInfo(String model, String osVersion)
    {
        record("notifyDeviceInfo", model, osVersion);
    }

    @Implementation
    protected static void notifyAdvertisingID(boolean isLimitAdTrackingEnabled, String id)
    {
        record("notifyAdvertisingID", isLimitAdTrackingEnabled, id);
    }

    @Implementation
    protected static void notifyHttpConnectionResult(int statusCode, int receivedBytes, byte[] body)
    {
        record("notifyHttpConnectionResult", statusCode, receivedBytes, body);
    }

    @Implementation
    protected static void notifySavedNativeValue(String key)
    {
        record("notifySavedNativeValue", key);
    }
}
