/*
 * Mounts two expansion files one after the other, then starts MainActivity with both mount points.
 * onCreate builds the main and patch OBB paths under the external obb directory and checks read
 * access, asking under request code 1000 when it is missing; with access, mountObb mounts the main
 * file first. The listener counts MOUNTED callbacks in mountCount: the first stores the main mount
 * point and mounts the patch file, and the second stores the patch mount point and launches
 * MainActivity. A missing file or a denied permission finishes the activity and kills the process.
 */
package jp.co.mellenex.grimms;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;


import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class InstallActivity extends Activity {

    /** 展開されたファイルのパス */
    private String dataDir = null;
    /** メインObbのパス */
    private String mountedMainPath = null;
    /** パッチObbのパス */
    private String mountedPatchPath = null;
    /** Obbのマウント数 */
    private int mountCount = 0;
    /** Obbのステート変更リスナー */
    private OnObbStateChangeListener obbStateListener = null;
    /** メインOBBファイルのパス */
    private String mainObbPath = null;
    /** パッチOBBファイルのパス */
    private String patchObbPath = null;
    /** ストレージのパーミッション */
    private static final String[] requiredPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    /**
     * アセットからファイルを収集
     * @param assetManager
     *      アセットマネージャ
     * @param outCopyFileList
     *      ファイルを収集するリスト
     * @param dirUri
     *      URI
     */
    private void collectAssetFiles(AssetManager assetManager, ArrayList<String> outCopyFileList,
        String dirUri) {
        // Same walk as in ExpansionFileDownloaderActivity: .zip, .txt and .bin names are collected
        // with File.separator, any other name is listed as a subdirectory, and an IOException ends
        // only the current level.
        try {
            String[] fileList = assetManager.list(dirUri);
            for (int i = 0; i < fileList.length; i++) {
                if (!fileList[i].endsWith(".zip") && !fileList[i].endsWith(".txt")
                    && !fileList[i].endsWith(".bin") ) {
                    collectAssetFiles(assetManager, outCopyFileList,
                        dirUri + File.separator + fileList[i]);
                }
                else {
                    outCopyFileList.add(dirUri + File.separator + fileList[i]);
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Obbファイルをマウントする
     * @param obbFilePath
     *      OBBファイルのパス
     */
    private void mountObb(final String obbFilePath) {
        final StorageManager sm = (StorageManager)getSystemService(STORAGE_SERVICE);
        // OBBファイルがあるか確認、あればマウント開始
        if (new File(obbFilePath).exists()) {
            // Each call installs a new listener, but all of them share mountCount, so the patch
            // mount's callback sees 1 and takes the launch branch.
            obbStateListener = new OnObbStateChangeListener() {
                @Override
                public void onObbStateChange(String path, int state) {
                    String logStr = "";
                    switch (state) {
                        case OnObbStateChangeListener.MOUNTED: {
                            logStr = "Obb Mounted successful";
                            DebugLogger.logDebug("InstallActivity", logStr);
                            // With mountCount at 0 the path belongs to the main file, and any
                            // later MOUNTED callback stores the patch mount point.
                            if (mountCount == 0) {
                                // メインのマウントポイント
                                mountedMainPath = sm.getMountedObbPath(path);
                            } else {
                                // パッチのマウントポイント
                                mountedPatchPath = sm.getMountedObbPath(path);
                            }
                            // マウント数カウントアップ
                            mountCount++;
                            // The count goes from 0 to 1 after the main mount, which starts the
                            // patch mount, and from 1 to 2 after the patch mount, which launches
                            // MainActivity.
                            if (mountCount == 1) {
                                // パッチ
                                mountObb(patchObbPath);
                            } else {
                                DebugLogger.logDebug("InstallActivity", "Mounted finish!!!!!!!!");
                                // メイン画面を起動後、自分を破棄
                                launchMainActivity();
                            }
                            // Returning skips the shared log line below, since this case has
                            // already logged.
                            return;
                        }
                        case OnObbStateChangeListener.UNMOUNTED: {
                            logStr = "Obb Unmounted";
                            break;
                        }
                        // An already-mounted file is only logged, so mountCount does not advance
                        // and this listener does not start MainActivity.
                        case OnObbStateChangeListener.ERROR_ALREADY_MOUNTED: {
                            logStr = "Obb Already Mounted";
                            break;
                        }
                        // Failures fall through to the log line without finishing the activity.
                        default: {
                            logStr = "Obb Mounted Failure";
                        }
                    }
                    DebugLogger.logDebug("InstallActivity", logStr);
                }
            };
            sm.mountObb(obbFilePath, null, obbStateListener);
            DebugLogger.logDebug("InstallActivity", "mountObb start");
        }
        else {
            // A missing main file and a missing patch file both end here.
            String msg = String.format("not found file = %s", obbFilePath);
            DebugLogger.logDebug("InstallActivity", msg);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * 展開されたファイルを利用する画面へ遷移
     */
    private void launchMainActivity () {
        DebugLogger.logDebug("InstallActivity","installFinishCallback");
        // Intentの作成
        Intent intent = new Intent(this, MainActivity.class);
        // メインObbマウントパスの指定
        intent.putExtra("mountedMainPath", mountedMainPath);
        // パッチObbマウントパスの指定
        intent.putExtra("mountedPatchPath", mountedPatchPath);
        // Activityの切替、自分の破棄
        startActivity(intent);
        // Both extras are set, and mountedPatchPath is only written on the second MOUNTED
        // callback.
        finish();
    }

    /**
     * ストレージのパーミッションの要求
     */
    public void checkStoragePermission() {
        // OBBを扱うパーミッションが許可されているか確認、されてなければ要求
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            // パーミッションの要求。結果はonRequestPermissionsResultで受け取る
            ActivityCompat.requestPermissions(this, requiredPermissions, 1000);
        } else {
            // Obbマウント
            mountObb(mainObbPath);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトルバーなし
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // ステータスバーなし
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 音量コントロールでメディア音量を設定する
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ログの有効化
        DebugLogger.enabled = LoggerFactory.isLoggingEnabled(this);

        // OBBのパスの取得
        String obbfileBaseDir = Environment.getExternalStorageDirectory()
                + "/Android/obb/"
                + getPackageName();
        // The names embed the package jp.co.mellenex.grimms and version 72; for an external root
        // of /sdcard the main path becomes
        // /sdcard/Android/obb/jp.co.mellenex.grimms/main.72.jp.co.mellenex.grimms.obb.
        String mainObbFileName = "/main." + 72
                + ".jp.co.mellenex.grimms.obb";
        String patchObbFileName = "/patch." + 72
                + ".jp.co.mellenex.grimms.obb";
        mainObbPath = obbfileBaseDir + mainObbFileName;
        patchObbPath = obbfileBaseDir + patchObbFileName;
        // マウント回数を0に設定
        mountCount = 0;

        // The permission request may return before access is decided; onCreate then goes on to
        // collect assets, and mounting starts either here or from onRequestPermissionsResult.
        checkStoragePermission();

        // アセットファイルの収集
        AssetManager assetManager = getResources().getAssets();
        ArrayList<String> copyFileList = new ArrayList<String>();
        collectAssetFiles(assetManager, copyFileList, getString(R.string.bundle_asset_dir));
    }

    /**
     * パーミッションの許可/拒否の確認を受け取る
     * @param requestCode
     *     ダイアログ表示時に指定したリクエスト番号
     * @param permissions
     *     許可/拒否を問い合わせたパーミッション
     * @param grantResults
     *     許可/拒否を取得できたかどうか
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1000 is handled and only the first result is read; an empty array counts as a
        // denial, which ends the process without a dialog.
        switch (requestCode) {
            // ストレージのアクセス許可
            case 1000:
                // requestCodeが1000で、パーミッションの結果が1つ以上あり、結果の1番目を比較
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 成功
                    DebugLogger.logInfo("InstallActivity", "Storage Permission");

                    // Obb拡張ファイルのマウント
                    mountObb(mainObbPath);
                } else {
                    // 失敗
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        DebugLogger.logInfo("InstallActivity","onResume()");
    }
}
