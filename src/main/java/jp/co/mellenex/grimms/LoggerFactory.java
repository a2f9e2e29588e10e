package jp.co.mellenex.grimms;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Decides whether DebugLogger writes: only a debuggable build logs.
 */
public class LoggerFactory
{
    public static boolean isLoggingEnabled(Context context)
    {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
