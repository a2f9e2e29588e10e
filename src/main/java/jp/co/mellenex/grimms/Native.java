/*
 * Declares the JNI bridge to the native engine. A static initializer loads the shared C++ runtime
 * and the jniproxy library when the class is first used, and every method is a static native entry
 * point. In this code, MainView and its renderer call the surface, paint and touch methods, always
 * from the GL thread. Touch coordinates are whole view pixels, and paintWindow receives the frame
 * interval in microseconds, such as 16666 at 60 fps.
 */
package jp.co.mellenex.grimms;

import android.content.res.AssetManager;

public class Native
{
    static {
        // Load the C++ runtime before the JNI library that depends on it.
        System.loadLibrary("c++_shared");
        // If either load fails, the Error ends class initialization, and any later use of Native
        // fails as well.
        System.loadLibrary("jniproxy");
    }

    /**
     * Prepares this library.
     */
    public static native void initialize(String uuid, String deviceId, String version, int storeType);

    public static native void notifyNativeResult(Object command, boolean successful);

    public static native void notifyLocalPushScheduledIDList(int[] values);

    public static native void notifySoundResult(Object command, int id);

    public static native void notifyStoreCheckProductListResult(int error, String json);

    public static native void notifyStoreCheckHistoryResult(int error, String jsonList);

    public static native void notifyStoreBuyProductResult(int error, String product, String receipt, String signature);

    public static native void notifyStoreConsumeProductResult(int error, String product);

    public static native void notifyAuGameCheckHistoryResult(int error, String receipt, String signature);

    public static native void notifyEditTextResult(String text);

    public static native void notifyWebViewResult(boolean completed, String url);

    public static native void notifyGameCenterLoginResult();

    public static native void notifyGameCenterShowAchievementResult();

    public static native void bindMainActivity(Object instance);

    public static native void bindAssetManager(String filesDir, String cacheDir, AssetManager assets, String mountedMainPath);

    public static native void resolveJavaMethod();

    public static native void loadApplication(String nativeLibraryDir);

    // MainView.onPause()
    public static native void resetWindow();

    public static native void terminate();

    public static native void notifyActiveApp();

    public static native void notifyStopApp();

    public static native void notifyWindowFocusChanged();

    public static native void notifyLowMemory();

    public static native void notifyLoadedNativeValue(boolean exist, String key, int value);

    public static native void notifyBackPressed();

    /**
     * Called from MainRenderer.onSurfaceChanged, once after each onSurfaceCreated and before
     * surfaceChanged; depth is the depth size of the EGL config that ConfigChooser picked.
     */
    public static native void surfaceCreated(int width, int height, int depth);

    // GLSurfaceView.onSurfaceChanged()
    public static native void surfaceChanged(int width, int height);

    // GLSurfaceView.onDrawFrame()
    public static native void paintWindow(long interval);

    // MainView.onTouchEvent()
    public static native void beginTouches(int id, int x, int y);

    // MainView.onTouchEvent()
    public static native void endTouches(int id, int x, int y);

    // MainView.onTouchEvent(ACTION_MOVE)
    public static native void moveTouches(int id, int x, int y);

    // MainView.onTouchEvent()
    public static native void cancelTouches();

    public static native void notifyPushNotifyResult(boolean accepted, String token);

    public static native void notifyDeviceInfo(String model, String osVersion);

    public static native void notifyAdvertisingID(boolean isLimitAdTrackingEnabled, String id);

    public static native void notifyHttpConnectionResult(int statusCode, int receivedBytes, byte[] body);

    public static native void notifySavedNativeValue(String key);
}
