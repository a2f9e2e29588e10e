// Stand-in for the device's OBB mounting (StorageManager.mountObb and the storage service behind
// it), which Robolectric leaves silent: a Robolectric shadow of android.os.storage.StorageManager
// that mounts an existing OBB file onto a folder. Register it in robolectric.properties.
package stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mounts OBB files. A mounted file is given a folder under the app's cache folder, named after
 * the file; the listener hears the result later on the main looper, as it does from the system.
 */
@Implements(StorageManager.class)
public class ShadowObbStorageManager extends ShadowStorageManager {
    /** Mounted files: raw path to mount folder. Mounts belong to the system, so every
     *  StorageManager sees them. */
    private static final Map<String, String> mounts = new ConcurrentHashMap<>();

    /**
     * Unmounts everything. Robolectric does not call this for a custom shadow: tests call it
     * before each test.
     */
    @Resetter
    public static void reset() {
        mounts.clear();
    }

    @Implementation
    protected boolean mountObb(final String rawPath, String key,
            final OnObbStateChangeListener listener) {
        File file = new File(rawPath);
        if (!file.exists()) {
            throw new IllegalArgumentException("Failed to resolve path: " + rawPath);
        }
        final int state;
        if (mounts.containsKey(rawPath)) {
            state = OnObbStateChangeListener.ERROR_ALREADY_MOUNTED;
        }
        else {
            File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(),
                    "obb" + File.separator + file.getName());
            if (dir.isDirectory() || dir.mkdirs()) {
                mounts.put(rawPath, dir.getAbsolutePath());
                state = OnObbStateChangeListener.MOUNTED;
            }
            else {
                state = OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT;
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onObbStateChange(rawPath, state);
            }
        });
        return true;
    }

    @Implementation
    protected String getMountedObbPath(String rawPath) {
        return mounts.get(rawPath);
    }

    @Implementation
    protected boolean isObbMounted(String rawPath) {
        return mounts.containsKey(rawPath);
    }
}
