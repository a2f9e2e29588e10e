/*
 * Tests the launch path from ExpansionFileDownloaderActivity and InstallActivity: the storage
 * permission, starting the download service, installing assets, mounting the OBB files, and
 * handing the mount paths to MainActivity. It also tests how AssetInstaller extracts zip assets.
 * ShadowObbStorageManager keeps the mounts, and setUp resets it for each test. obb() writes
 * expansion files of a given size where the app looks for them. launch() plays the system's part
 * in binding and starting the download service, then brings the launcher to the screen. AsyncTasks
 * run on the calling thread, and idle() runs whatever they and the activities post to the main
 * looper.
 */
package jp.co.mellenex.grimms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.storage.StorageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.ShadowObbStorageManager;

@RunWith(RobolectricTestRunner.class)
public class ExpansionInstallTest
{
    private Application app;
    private Intent startedService;

    @Before
    public void setUp()
    {
        ShadowObbStorageManager.reset();
        // A task's background work now runs inside execute itself; results posted back to the main
        // looper still need idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File obb(String name, long size) throws IOException
    {
        // Expansion files live under Android/obb/<package>/ and are named <name>.<package>.obb, so
        // "main.72" gives main.72.<package>.obb.
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
        dir.mkdirs();
        File file = new File(dir, name + "." + app.getPackageName() + ".obb");
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            // setLength gives the file its size without writing any content.
            f.setLength(size);
        }
        return file;
    }

    /** Launches the launcher as Start does, playing the system's part for the download service. */
    private ExpansionFileDownloaderActivity launch()
    {
        Intent service = new Intent(app, ExpansionFileDownloaderService.class);
        ServiceController<ExpansionFileDownloaderService> downloader =
                Robolectric.buildService(ExpansionFileDownloaderService.class, service).create();
        // Binding this intent now connects to the service instance built here, whose binder is
        // registered for it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
                downloader.get().onBind(service));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, ExpansionFileDownloaderActivity.class.getName());
        ActivityController<ExpansionFileDownloaderActivity> controller =
                Robolectric.buildActivity(ExpansionFileDownloaderActivity.class, launch).create();
        // null when the launcher did not start the download service; the start command goes to the
        // service only when it was started.
        startedService = shadowOf(app).getNextStartedService();
        if (startedService != null) {
            downloader.startCommand(0, 1);
        }
        ExpansionFileDownloaderActivity activity = controller.start().postCreate(null).resume().visible().get();
        // Runs the work posted during the lifecycle calls, such as the install result and the
        // dialogs.
        idle();
        return activity;
    }

    private String mounted(File file)
    {
        // Returns null for a file that is not mounted, so tests can compare it with the paths
        // passed in extras.
        return ((StorageManager) app.getSystemService(Application.STORAGE_SERVICE)).getMountedObbPath(file.getPath());
    }

    private void clickOk()
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void launcherWithoutObbStartsTheDownloadAndShowsTheLicenceRefusal()
    {
        // Granting the permission and providing no OBB leads the launcher to start the download
        // service; its progress dialog then shows the unlicensed failure.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();

        assertEquals(ExpansionFileDownloaderService.class.getName(), startedService.getComponent().getClassName());
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        assertEquals(app.getString(R.string.state_failed_unlicensed), shadowOf(progress).getMessage());
    }

    @Test
    public void launcherWithObbInstallsAssetsMountsAndOpensMain() throws Exception
    {
        // When the main OBB is present, no download starts: the assets are installed, the file is
        // mounted and its path reaches MainActivity, and the launcher finishes.
        File obb = obb("main.72", 1868759102L);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ExpansionFileDownloaderActivity activity = launch();

        assertNull(startedService);
        assertEquals("version=72\nlanguage=ja\n",
                new String(Files.readAllBytes(new File(app.getFilesDir(), "bundle/data/config.txt").toPath()), "UTF-8"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(mounted(obb));
        assertEquals(mounted(obb), next.getStringExtra("mountedMainPath"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherDenialInstallFailureAndMountFailureEndTheScreen() throws Exception
    {
        ExpansionFileDownloaderActivity denied = launch();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        // Consumes the permission prompt, so that later checks of started activities see only what
        // came after it.
        shadowOf(denied).getNextStartedActivity(); // the permission prompt
        // Request code 1000 with a denial: the screen stays open until the dialog is confirmed,
        // and then it finishes and kills the process.
        denied.onRequestPermissionsResult(1000, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(denied.isFinishing());
        clickOk();
        assertTrue(denied.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // A plain file where the asset folder goes: the copy cannot write.
        obb("main.72", 1868759102L);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File bundle = new File(app.getFilesDir(), "bundle");
        // A file named bundle blocks the asset folder, so the install fails with the storage error
        // and MainActivity is never started.
        bundle.createNewFile();
        ExpansionFileDownloaderActivity failed = launch();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.install_error_title), shadowOf(error).getTitle());
        assertEquals(app.getString(R.string.install_error_storage), shadowOf(error).getMessage());
        assertNull(shadowOf(failed).getNextStartedActivity());
        clickOk();
        assertTrue(failed.isFinishing());

        // A plain file where the mount folders go: the mount fails.
        bundle.delete();
        // A plain file at cache/obb blocks the mount folders, so the mount fails; the screen then
        // finishes and kills the process without starting MainActivity.
        new File(app.getCacheDir(), "obb").createNewFile();
        // Clearing the kill record makes the check below prove that this launch killed the
        // process.
        ShadowProcess.clearKilledProcesses();
        ExpansionFileDownloaderActivity unmounted = launch();
        assertNull(shadowOf(unmounted).getNextStartedActivity());
        assertTrue(unmounted.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void installActivityMountsMainThenPatchAndEndsOnAMissingFile() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File main = obb("main.72", 1);
        // Only the main file is present, so InstallActivity finishes without starting
        // MainActivity.
        InstallActivity missing = Robolectric.buildActivity(InstallActivity.class).setup().get();
        idle();
        assertTrue(missing.isFinishing());
        assertNull(shadowOf(missing).getNextStartedActivity());

        // Resetting clears the mount made by the first activity, so both mounts checked below come
        // from the second one.
        ShadowObbStorageManager.reset();
        File patch = obb("patch.72", 1);
        InstallActivity activity = Robolectric.buildActivity(InstallActivity.class).setup().get();
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(mounted(main));
        assertEquals(mounted(main), next.getStringExtra("mountedMainPath"));
        assertNotNull(mounted(patch));
        assertEquals(mounted(patch), next.getStringExtra("mountedPatchPath"));
    }

    @Test
    public void zipInstallExtractsChangedEntriesOnlyWhenTheVersionDiffers() throws Exception
    {
        // An asset-only package holding a zip asset and its version file, read through an
        // AssetManager as the app's own assets are.
        File dir = app.getCacheDir();
        File apk = new File(dir, "assets.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // The package holds two zip assets and a version file; data.zip also has an entry
            // named ../evil.txt, which points outside the target folder.
            out.write(zip("assets/z/data.zip", zip("a.txt", "AAA".getBytes(), "d/b.txt", "BB".getBytes(),
                    "../evil.txt", "E".getBytes()), "assets/z/more.zip", zip("c.txt", "CCC".getBytes()),
                    "assets/z/version.txt", "3\n".getBytes()));
        }
        // addAssetPath is called by reflection to load the package's assets into a new
        // AssetManager.
        AssetManager assets = AssetManager.class.newInstance();
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ClassParameter.from(String.class, apk.getPath()));
        final Resources resources = new Resources(assets, app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration());
        Activity host = new Activity() {
            @Override
            public Resources getResources()
            {
                return resources;
            }
        };
        File target = new File(dir, "t");
        File a = new File(target, "a.txt");
        File b = new File(target, "d/b.txt");
        File c = new File(target, "c.txt");
        File version = new File(target, "z/version.txt");

        // 0 is the result sent on success; the entry that points outside the target is not written
        // there, and the version "3\n" is stored as "3".
        assertEquals(0, install(host, target));
        assertEquals("AAA", read(a));
        assertEquals("BB", read(b));
        assertFalse(new File(dir, "evil.txt").exists());
        assertEquals("3", read(version));

        // Same version: nothing is extracted.
        long time = b.lastModified();
        // a gets new content, and b gets new content of the same size with its old modification
        // time restored.
        Files.write(a.toPath(), "changed".getBytes());
        Files.write(b.toPath(), "XX".getBytes());
        b.setLastModified(time);
        assertEquals(0, install(host, target));
        assertEquals("changed", read(a));

        // Another version: only the changed entry is extracted, and the version is rewritten.
        Files.write(version.toPath(), "2".getBytes());
        // With a different version, a is restored but b keeps "XX", so an entry whose size and
        // modification time match is not extracted again.
        assertEquals(0, install(host, target));
        assertEquals("AAA", read(a));
        assertEquals("XX", read(b));
        assertEquals("3", read(version));

        // Another version where only the later zip changed: it is extracted all the same.
        Files.write(c.toPath(), "changed".getBytes());
        Files.write(version.toPath(), "2".getBytes());
        assertEquals(0, install(host, target));
        assertEquals("CCC", read(c));
        assertEquals("3", read(version));

        // A cancelled install keeps the old version, so the next run installs again.
        Files.write(version.toPath(), "2".getBytes());
        AssetInstaller cancelled = installer(host, target, new int[1]);
        // The task is cancelled before doInBackground runs, and the version file keeps 2.
        cancelled.cancel(false);
        cancelled.doInBackground();
        assertEquals("2", read(version));

        // With the activity gone the install ends with the storage error, not a crash.
        assertEquals(2, install(null, target));
    }

    private int install(Activity host, File target)
    {
        // -1 stays only if no message arrives.
        final int[] result = {-1};
        installer(host, target, result).execute();
        idle();
        return result[0];
    }

    private static AssetInstaller installer(Activity host, File target, final int[] result)
    {
        return new AssetInstaller(host, new ArrayList<String>(Arrays.asList("z/data.zip", "z/more.zip")), false,
                "z/version.txt", target.getPath(), new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        // Only the message's what field is kept; it is the installer's result
                        // code.
                        result[0] = msg.what;
                    }
                }, false, "", "", "");
    }

    private static String read(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** A zip of stored entries (name, bytes, ...), whose headers carry their sizes. */
    private static byte[] zip(Object... entries) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = (byte[]) entries[i + 1];
                ZipEntry entry = new ZipEntry((String) entries[i]);
                CRC32 crc = new CRC32();
                crc.update(data);
                // STORED entries must have their size and CRC set before putNextEntry; the local
                // headers then carry the sizes.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
            }
        }
        return bytes.toByteArray();
    }
}
