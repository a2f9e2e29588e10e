/*
 * Copies application assets into a target directory on a background thread and reports the outcome
 * to a Handler: 0 when nothing failed, 2 after an IOException and 1 on cancel. In plain mode every
 * listed asset is copied whole on each run. In zip mode a version number read from a version asset
 * is compared with the copy in the target directory. When they differ, each zip is scanned for
 * entries whose size or time differ from the files on disk, only those entries are extracted, and
 * the version file is written last. The worker publishes progress that onProgressUpdate turns into
 * a spinner while checking and a bar while copying, chosen by the checking and copying flags.
 */
package jp.co.mellenex.grimms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Runs once with no input and no result value. The outcome travels through resultCode and the
 * Handler, and progress values are byte or file increments.
 */
public class AssetInstaller extends AsyncTask<Void, Integer, Void> {
    /**
     * Sent to the Handler by onPostExecute; stays 0 unless an IOException sets it to 2.
     */
    private int resultCode = 0;
    /**
     * Held weakly so a running install does not keep the Activity alive; every asset open and
     * every dialog needs it.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Zip asset names used in zip mode; the constructor fills either this or plainFiles, never
     * both.
     */
    private ArrayList<String> assetFiles = null;
    private boolean plainMode = false;
    private ArrayList<String> plainFiles = null;
    private String versionFileName;
    private String targetDir;
    private boolean showProgress;
    private String progressTitle;
    private String checkMessage;
    private String copyMessage;
    private Handler handler;
    private boolean checking;
    private boolean copying;
    private ProgressDialog checkDialog;
    private ProgressDialog copyDialog;
    /**
     * Names of the changed entries in the current zip. collectChangedEntries rebuilds it,
     * extractZipEntries reads it, and onProgressUpdate uses its size for the bar's maximum.
     */
    private ArrayList<String> pendingEntries;
    /**
     * Sum of the known sizes of the pending entries of the current zip, used as the bar's maximum
     * in byte mode.
     */
    private long totalBytes = 0;
    /**
     * Set once any entry has an unknown size and never cleared during the task. From then on
     * progress is counted in files rather than bytes, including for later zips.
     */
    private boolean hasUnknownSizes = false;
    /**
     * Running total shown by the copy bar; publishProgress sends increments that updateProgress
     * adds here.
     */
    private int progress = 0;
    
    public ArrayList<String> reservedListA = null;
    public ArrayList<String> reservedListB = null;
    public ArrayList<String> reservedListC = null;
    public ArrayList<String> reservedListD = null;
    
    public AssetInstaller(
        Activity activity,
        ArrayList<String> files,
        boolean plainMode,
        String versionFileName,
        String targetDir,
        Handler handler,
        boolean showProgress,
        String progressTitle,
        String checkMessage,
        String copyMessage) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.handler = handler;
        if (plainMode) {
            this.plainFiles = files;
        } else {
            this.assetFiles = files;
        }
        this.plainMode = plainMode;
        this.versionFileName = versionFileName;
        this.targetDir = targetDir;
        this.showProgress = showProgress;
        this.progressTitle = progressTitle;
        this.checkMessage = checkMessage;
        this.copyMessage = copyMessage;
        this.checking = false;
        this.copying = false;
        this.checkDialog = null;
        this.copyDialog = null;
        this.progress = 0;
        
        this.reservedListA = new ArrayList<String>();
        this.reservedListB = new ArrayList<String>();
        this.reservedListC = new ArrayList<String>();
        this.reservedListD = new ArrayList<String>();
    }
    
    private BufferedInputStream openAssetStream(final String name)
            throws IOException {
        Activity activity = activityRef.get();
        // Once the activity is gone its assets cannot be read, which ends the install as a failure.
        if (activity == null) throw new IOException("activity is gone");
        AssetManager assetMgr = activity.getResources().getAssets();
        InputStream in = assetMgr.open(name, AssetManager.ACCESS_STREAMING);
        return new BufferedInputStream(in, 4096);
    }
    
    /**
     * Decodes with the platform default charset; needsUpdate and writeVersionFile read only its
     * first line.
     */
    private BufferedReader openAssetReader(final String name)
            throws IOException {
        Activity activity = activityRef.get();
        if (activity == null) throw new IOException("activity is gone");
        AssetManager assetMgr = activity.getResources().getAssets();
        InputStream in = assetMgr.open(name, AssetManager.ACCESS_STREAMING);
        return new BufferedReader(new InputStreamReader(in));
    }
    
    /**
     * A streaming reader, so entries arrive only in order. collectChangedEntries and
     * extractZipEntries each open the zip afresh and walk it from the start.
     */
    private ZipInputStream openZipAsset(final String name) 
            throws IOException {
        Activity activity = activityRef.get();
        if (activity == null) throw new IOException("activity is gone");
        AssetManager assetMgr = activity.getResources().getAssets();
        InputStream in = assetMgr.open(name, AssetManager.ACCESS_STREAMING);
        return new ZipInputStream(in);
    }
    
    /**
     * Does nothing when the activity is gone or finishing, leaving checkDialog null so a later
     * progress update may try again.
     */
    private void showCheckDialog() {
        Activity activity = activityRef.get();
        if (activity == null) return;
        if (!activity.isFinishing()) {
            this.checkDialog = new ProgressDialog(activity);
            this.checkDialog.setTitle(this.progressTitle);
            this.checkDialog.setMessage(this.checkMessage);
            this.checkDialog.setIndeterminate(false);
            this.checkDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the back key cannot close it while the worker runs.
            this.checkDialog.setCancelable(false);
            this.checkDialog.show();
        }
    }
    
    private void dismissCheckDialog() {
        if (this.checkDialog != null) {
            this.checkDialog.dismiss();
            this.checkDialog = null;
        }
    }
    
    /**
     * max is the byte total of the pending entries, or their count when any size is unknown; the
     * bar starts at 0.
     */
    private void showCopyDialog(int max) {
        Activity activity = activityRef.get();
        if (activity == null) return;
        if (!activity.isFinishing()) {
            this.copyDialog = new ProgressDialog(activity);
            this.copyDialog.setTitle(this.progressTitle);
            this.copyDialog.setMessage(this.copyMessage);
            this.copyDialog.setIndeterminate(false);
            this.copyDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.copyDialog.setCancelable(false);
            this.copyDialog.setMax(max);
            this.copyDialog.incrementProgressBy(0);
            this.copyDialog.show();
        }
    }
    
    private void dismissCopyDialog() {
        if (this.copyDialog != null) {
            this.copyDialog.dismiss();
            this.copyDialog = null;
        }
    }
    
    /**
     * Adds the delta to the running total instead of setting it, since the worker sends bytes
     * since its last publish or 1 per finished file. For example, publishes of 33792 and then 6208
     * leave the bar at 40000.
     */
    private void updateProgress(int progress) {
        this.progress += progress;
        if (this.copyDialog != null) {
            this.copyDialog.setProgress(this.progress);
        }
    }
    
    @Override
    protected void onCancelled() {
        DebugLogger.logDebug("AssetInstaller", "onCancelled");
        dismissCheckDialog();
        if (this.copyDialog != null) {
            dismissCopyDialog();
        }
        // AsyncTask calls this instead of onPostExecute after a cancel, so the Handler gets 1
        // rather than resultCode. Clearing handler stops any later callback from sending again.
        if (this.handler != null) {
            this.handler.sendEmptyMessage(1);
        }
        this.handler = null;
        this.assetFiles = null;
        this.targetDir = null;
    }
    
    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the UI thread. With showProgress false no dialog is ever created, and the
        // dismiss calls elsewhere find null and do nothing.
        if (this.showProgress) {
            // The flags are read when this runs, not when the update was published, so an update
            // may arrive after the phase it was sent for.
            if (this.checking) {
                if (this.checkDialog == null) {
                    showCheckDialog();
                }
            } else if (this.copying) {
                // A spinner that the UI thread opened after the check ended is closed here.
                dismissCheckDialog();
                if (this.copyDialog == null) {
                    // An empty publish marks the start of copying and opens the bar. For example,
                    // changed entries of 1000 and 3000 bytes give a maximum of 4000, while five
                    // pending entries with an unknown size among them give 5.
                    if (values == null || 0 == values.length) {
                        int max;
                        if (hasUnknownSizes) {
                            DebugLogger.logDebug(
                                "AssetInstaller",
                                String.format("showProgress :%d", pendingEntries.size()));
                            max = pendingEntries.size();
                        } else {
                            max = (int)this.totalBytes;
                        }
                        showCopyDialog(max);
                    } else {
                        // Increments that arrive before the bar exists are dropped.
                        return;
                    }
                } else if (values != null && 0 < values.length) {
                    updateProgress(values[0]);
                }
            }
        }
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        DebugLogger.logDebug("AssetInstaller", "doInBackground");
        // Plain mode skips the version check and copies every listed file each time.
        if (this.plainMode) {
            copyPlainAssets();
        } else {
            installZipAssets();
        }
        return null;
    }
    
    @Override
    protected void onPostExecute(Void arg) {
        DebugLogger.logDebug("AssetInstaller", "onPostExecute");
        dismissCheckDialog();
        if (this.copyDialog != null) {
            dismissCopyDialog();
        }
        if (this.handler != null) {
            // Sends 0 if nothing failed, including when the version check found nothing to do, or
            // 2 after an IOException.
            this.handler.sendEmptyMessage(resultCode);
        }
        // Cleared so the task sends at most one message and drops its references.
        this.handler = null;
        this.assetFiles = null;
        this.targetDir = null;
    }
    
    private void copyPlainAssets() {
        try {
            File destDir = new File(this.targetDir);
            copyPlainFiles(destDir);
        } catch (IOException e) {
            e.printStackTrace();
            // Any failed file ends the plain copy; files copied before it stay in place.
            resultCode = 2;
        }
    }
    
    private void installZipAssets() {
        try {
            File destDir = new File(this.targetDir);
            // Returns with resultCode 0 and nothing copied when the stored version matches or the
            // version asset has no first line.
            if (!needsUpdate(destDir)) {
                return;
            }
            for (int index = 0; index < this.assetFiles.size(); index++) {
                // Each zip starts with a checking phase, shown as a spinner when showProgress is
                // set, while its entries are compared with disk.
                this.checking = true;
                if (this.checking) {
                    publishProgress();
                }
                DebugLogger.logDebug("AssetInstaller", "==CheckCopyFile: " + this.assetFiles.get(index));
                boolean changed = collectChangedEntries(destDir, this.assetFiles.get(index));
                
                if (this.checking) {
                    dismissCheckDialog();
                }
                this.checking = false;
                // A zip with no changed entries is skipped; later zips are still checked.
                if (!changed) continue;
                
                this.copying = true;
                // This empty publish opens the copy bar, sized from the pendingEntries and
                // totalBytes just collected.
                publishProgress();
                DebugLogger.logDebug("AssetInstaller", "==StartCopyFile: " + this.assetFiles.get(index));
                extractZipEntries(destDir, this.assetFiles.get(index));
                dismissCopyDialog();
                this.copying = false;
            }
            // Written after the loop, so an IOException in any zip or a cancel leaves the old
            // version file and the next run checks again.
            if (isCancelled()) return;
            writeVersionFile(destDir);
        } catch (IOException e) {
            e.printStackTrace();
            resultCode = 2;
        }
    }
    
    /**
     * Returns true when files must be installed: the target has no version file, that file has no
     * first line, or its number differs from the asset's (for example, asset 12 against stored
     * 11). Returns false when both match or the asset has no first line.
     */
    private boolean needsUpdate(File destDir) throws IOException {
        assert(destDir != null);
        BufferedReader reader = null;
        try {
            reader = openAssetReader(this.versionFileName);
            String assetVersionStr =
                    reader.readLine();
            if (assetVersionStr == null) {
                DebugLogger.logError("AssetInstaller","******************************");
                DebugLogger.logError("AssetInstaller",
                    "FATAL ERRLR: Assets Version File is wrong.");
                DebugLogger.logError("AssetInstaller","******************************");
                return false;
            }
            int assetVersion = Integer.valueOf(assetVersionStr);
            DebugLogger.logInfo("AssetInstaller","******************************");
            DebugLogger.logInfo("AssetInstaller",
                String.format("Assets Version: %d", assetVersion));
            DebugLogger.logInfo("AssetInstaller","******************************");
            File file = new File(destDir, this.versionFileName);
            // With no stored version, everything is installed.
            if (!file.exists()) {
                return true;
            }
            // The asset reader is closed before reader is reused for the stored file, so the
            // finally block closes only the second one.
            reader.close();
            FileInputStream in = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(in));
            String storageVersionStr = reader.readLine();
            if (storageVersionStr == null) {
                DebugLogger.logError("AssetInstaller","******************************");
                DebugLogger.logError("AssetInstaller",
                    "FATAL ERRLR: Storage Version File is wrong.");
                DebugLogger.logError("AssetInstaller","******************************");
                return true;
            }
            int storageVersion = Integer.valueOf(storageVersionStr);
            DebugLogger.logInfo("AssetInstaller","******************************");
            DebugLogger.logInfo("AssetInstaller",
                String.format("Storage Version: %d", storageVersion));
            DebugLogger.logInfo("AssetInstaller","******************************");
            if (assetVersion != storageVersion) {
                return true;
            }
            return false;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
    
    /**
     * Copies the first line of the version asset, without a line break, into the target directory;
     * needsUpdate reads it back with readLine, so the missing newline does not matter.
     * installZipAssets calls this only after needsUpdate has read a first line from the same
     * asset.
     */
    private void writeVersionFile(File destDir) throws IOException {
        assert(destDir != null);
        BufferedReader reader = null;
        try {
            reader = openAssetReader(this.versionFileName);
            String versionStr =
                    reader.readLine();
            File file = new File(destDir, this.versionFileName);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (file.exists()) {
                file.delete();
            }
            DebugLogger.logDebug("AssetInstaller", String.format("copy start:%s", file.getName()));
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                // getBytes uses the platform default charset, matching the default-charset reader
                // in needsUpdate.
                byte[] buf = versionStr.getBytes();
                out.write(buf, 0, buf.length);
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
    
        /**
         * Rebuilds pendingEntries and totalBytes for one zip and returns whether anything needs
         * copying. A file entry counts as changed when its size is unknown, its size differs from
         * the file on disk, or its time differs from the file's last-modified time. A missing file
         * reports length 0 and time 0, so it counts for any entry larger than 0. Directories are
         * ignored.
         */
        private boolean collectChangedEntries(File destDir, String asset)
                throws IOException {
            assert(destDir != null);
            this.pendingEntries = new ArrayList<String>();
            this.totalBytes = 0;
            ZipInputStream in = null;
            try {
                in = openZipAsset(asset);
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    // On cancel the scan stops with what has been collected so far;
                    // extractZipEntries then stops at its own cancel check.
                    if (isCancelled()) {
                        in.closeEntry();
                        break;
                    }
                    if (!entry.isDirectory()) {
                        long length = entry.getSize();
                        String entryname = entry.getName();
                        // 要対応ファイルでサイズが未確定(-1)のケースもある.
                        if (length == -1) {
                            DebugLogger.logDebug(
                                "AssetInstaller", String.format("zip:%s", entryname));
                            // Such entries are queued without comparing them to disk, so they are
                            // rewritten on every update.
                            this.pendingEntries.add(entryname);
                            hasUnknownSizes = true;
                        } else {
                            File file = new File(destDir, entryname);
                            if (length != file.length()) {
                                this.pendingEntries.add(entryname);
                                this.totalBytes += length;
                            } else if (entry.getTime()
                                    != file.lastModified()) {
                                // extractZipEntries sets each written file's time to the entry's
                                // time, so an unchanged file matches here on the next run.
                                this.pendingEntries.add(entryname);
                                this.totalBytes += length;
                                DebugLogger.logDebug(
                                    "AssetInstaller",
                                    "name: " + entryname +
                                    " [" + new java.util.Date(entry.getTime()).toString() + "]" +
                                    " [" + new java.util.Date(file.lastModified()).toString() + "]");
                            }
                        }
                    }
                    in.closeEntry();
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            if (!pendingEntries.isEmpty()) {
                return true;
            }
            return false;
        }
    
        /**
         * Walks the zip again and writes only the entries named in pendingEntries, replacing any
         * existing file. In byte mode readBytes carries across entries and is published each time
         * it passes 32768; for example, 1024-byte reads publish 33792 after 33 reads. In file mode
         * each finished file publishes 1.
         */
        private void extractZipEntries(File destDir, String asset)
                throws IOException {
            assert(destDir != null);
            assert(pendingEntries != null);
            assert(!pendingEntries.isEmpty());
            this.progress = 0;
            ZipInputStream in = null;
            try {
                in = openZipAsset(asset);
                final int bufferSize = 1024;
                ZipEntry entry;
                int readBytes = 0;
                while (true) {
                    entry = in.getNextEntry();
                    if (entry == null) break;
                    if (isCancelled()) {
                        in.closeEntry();
                        break;
                    }
                    if (!entry.isDirectory()) {
                        String entryname = entry.getName();
                        if (pendingEntries.contains(entryname)) {
                            File file = new File(destDir, entryname);
                            // Entries whose canonical path does not begin with the target
                            // directory's canonical path, such as names containing .. that resolve
                            // elsewhere, are skipped without writing.
                            if (file.getCanonicalPath()
                                    .startsWith(destDir.getCanonicalPath())) {
                                if (!file.getParentFile().exists()) {
                                    file.getParentFile().mkdirs();
                                }
                                if (file.exists()) {
                                    file.delete();
                                }
                                DebugLogger.logDebug(
                                    "AssetInstaller", String.format("copy start:%s", file.getName()));
                                FileOutputStream out = null;
                                try {
                                    out = new FileOutputStream(file);
                                    byte[] buf = new byte[bufferSize];
                                    int len;
                                    // read returns -1 at the end of the current entry, not at the
                                    // end of the whole zip.
                                    while ((len = in.read(buf, 0, buf.length)) != -1) {
                                        out.write(buf, 0, len);
                                        if (!hasUnknownSizes) {
                                            readBytes += len;
                                            if (32768 < readBytes) {
                                                publishProgress(readBytes);
                                                readBytes = 0;
                                            }
                                        }
                                    }
                                    // 転送終了したのでファイルサイズカウンタをインクリメント.
                                    // 要対応ファイルでサイズが未確定のケースのために実装.
                                    out.close();
                                    if (hasUnknownSizes) {
                                        publishProgress(1);
                                    }
                                } finally {
                                    if (out != null) {
                                        // Closes the stream when writing threw before the close
                                        // above; after a normal close, closing a FileOutputStream
                                        // again has no effect.
                                        out.close();
                                    }
                                }
                                DebugLogger.logDebug(
                                    "AssetInstaller", String.format("copy complete:%s", file.getName()));
                                // Read and write permissions are opened to all users, not just the
                                // owner.
                                file.setReadable(true, false);
                                file.setWritable(true, false);
                                // Stores the entry time that collectChangedEntries compares on the
                                // next run.
                                file.setLastModified(entry.getTime());
                            }
                        }
                    }
                    in.closeEntry();
                }
                // Sends the remainder below the threshold. For example, a 4000-byte zip never
                // passes 32768 and is reported once here as 4000.
                if (!hasUnknownSizes && 0 < readBytes) {
                    publishProgress(readBytes);
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }
    
    /**
     * Copies each named asset to the same relative path under destDir, creating parent directories
     * and replacing any existing file. There is no version, size or cancel check, and no progress
     * is published.
     */
    private void copyPlainFiles(File destDir) throws IOException {
        assert(destDir != null);
        BufferedInputStream in = null;
        try {
            for (int index = 0; index < this.plainFiles.size(); index++) {
                in = openAssetStream(this.plainFiles.get(index));
                String name = this.plainFiles.get(index);
                File file = new File(destDir, name);
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                if (file.exists()) {
                    file.delete();
                }
                DebugLogger.logDebug(
                    "AssetInstaller", String.format("copy start:%s", file.getName()));
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    byte[] buf = new byte[4096];
                    int len;
                    // With a non-empty buffer, read returns at least one byte or -1, so the > 0
                    // test ends the loop only at the end of the asset.
                    while ((len = in.read(buf, 0, buf.length)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
                // The input is closed and set to null after each file, so the finally block closes
                // only a stream left open by an exception.
                if (in != null) {
                    in.close();
                    in = null;
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
}
