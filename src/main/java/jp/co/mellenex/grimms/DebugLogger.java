/*
 * Wraps android.util.Log so that debug, info, warning and error messages are written only while
 * the static enabled flag is set. The flag starts false, so nothing is logged until some code sets
 * it. The one-argument logDebug uses a fixed tag.
 */
package jp.co.mellenex.grimms;

import android.util.Log;

//=====================================================================================================================
//    class DebugLogger
//=====================================================================================================================
public class DebugLogger 
{
    /**
     * Public and mutable, so any caller can switch logging on or off for the whole process at
     * once.
     */
    public static boolean enabled = false;
   
    public static final void logDebug(String msg)
    {
        if (enabled) {
            Log.d("MyApplication", msg);
        }
    }

    public static final void logDebug(String tag, String msg)
    {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static final void logWarning(String tag, String msg)
    {
        if (enabled) {
            Log.w(tag, msg);
        }
    }

    public static final void logError(String tag, String msg)
    {
        if (enabled) {
            Log.e(tag, msg);
        }
    }

    public static final void logInfo(String tag, String msg)
    {
        if (enabled) {
            Log.i(tag, msg);
        }
    }
}
