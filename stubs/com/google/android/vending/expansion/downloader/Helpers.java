// Stand-in for the Play expansion-file downloader library's Helpers (not served by any registry):
// the expansion file's name and place, the size check, and the text of each reported state.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import jp.co.mellenex.grimms.R;

import java.io.File;

/**
 * Expansion file names, places and state texts.
 */
public class Helpers {
    /**
     * The expansion file's name, for example main.72.&lt;package&gt;.obb.
     * @param c
     *      the app's context
     * @param mainFile
     *      true for the main file, false for the patch file
     * @param versionCode
     *      the version the file belongs to
     * @return the file name
     */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /**
     * Where an expansion file is kept: &lt;external storage&gt;/Android/obb/&lt;package&gt;/.
     */
    static String generateSaveFileName(Context c, String fileName) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/"
                + c.getPackageName() + File.separator + fileName;
    }

    /**
     * Whether the expansion file is there with the given size.
     * @param c
     *      the app's context
     * @param fileName
     *      the file name
     * @param fileSize
     *      the expected size in bytes
     * @param deleteFileOnMismatch
     *      true to delete a file of another size
     * @return true if the file exists with exactly that size
     */
    public static boolean doesFileExist(Context c, String fileName, long fileSize,
            boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }

    /**
     * The text resource of a download state.
     * @param state
     *      one of IDownloaderClient's STATE_ values
     * @return the string resource id
     */
    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                return R.string.state_failed_unlicensed;
            default:
                return R.string.state_unknown;
        }
    }
}
