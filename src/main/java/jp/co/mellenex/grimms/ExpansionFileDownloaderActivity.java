/*
 * Takes the first launch through the expansion file check before handing over to MainActivity.
 * onCreate builds the main OBB path and checks external storage write access, asking under request
 * code 1000 when it is missing. With access, ensureObbFiles either starts the downloader service,
 * whose state and progress callbacks drive one shared ProgressDialog, or, when the file already
 * has the expected size, runs verifyObbFilesAsync, which a finished download also triggers.
 * Verification ends in installAssets, whose AssetInstaller reports back through ActivityHandler
 * messages that either mount the OBB or show an error dialog. A successful mount starts
 * MainActivity with the mounted path and finishes this activity.
 */
package jp.co.mellenex.grimms;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ExpansionFileDownloaderActivity extends Activity implements IDownloaderClient {
    /** サービス */
    private IDownloaderService downloaderService;
    /** クライアント */
    private IStub downloaderClient;
    /** ダウンロード状態 */
    private int lastState;
    /** プログレスダイアログ */
    private ProgressDialog progressDialog;
    /** 展開されたファイルのパス */
    private String dataDir = null;
    /** メインObbのパス */
    private String mainObbPath = null;
    /** パッチObbのパス */
    private String patchObbPath = null;
    /** Obbのマウント数 */
    private int mountCount = 0;
    /** Obbのステート変更リスナー */
    private OnObbStateChangeListener obbStateListener = null;
    /** ストレージのパーミッション */
    private static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };
    /** メインOBBファイルのパス */
    private String obbFilePath = null;
    private String obbDirPath = null;

    /**
     * Obbファイル参照用クラス
     */
    private static class ObbFileSpec {
        // true for main file, false for patch file
        public final boolean isMainFile;
        // version number associated with this expansion file
        public final int version;
        // file size in bytes
        public final long fileSize;

        /**
         * Describes one expected expansion file; verifyObbFiles compares the file on disk against
         * its version and fileSize.
         */
        ObbFileSpec(boolean isMainFile, int version, long fileSize) {
            this.isMainFile = isMainFile;
            this.version = version;
            this.fileSize = fileSize;
        }
    }

    /** Obbの設定 */
    private static final ObbFileSpec[] obbFiles = new ObbFileSpec[]{
            new ObbFileSpec(true, 72, 1868759102L)};

    /**
     * アセットファイルの収集
     */
    private void collectAssetFiles(AssetManager assetManager, ArrayList<String> copyFileList,
            String dirUri) {
        // Walks the asset tree depth first: names ending in .zip, .txt or .bin are added as paths
        // joined with File.separator, and every other name is listed again as a directory, so an
        // entry with another extension and no children adds nothing. For a root of data holding
        // a/b.zip, the list gains data/a/b.zip. An IOException ends only the listing of the
        // current directory, and paths already gathered stay in copyFileList.
        try {
            String[] fileList = assetManager.list(dirUri);
            for (int i = 0; i < fileList.length; i++) {
                if (!fileList[i].endsWith(".zip") && !fileList[i].endsWith(".txt")
                    && !fileList[i].endsWith(".bin") ) {
                    collectAssetFiles(assetManager, copyFileList,
                            dirUri + File.separator + fileList[i]);
                }
                else {
                    copyFileList.add(dirUri + File.separator + fileList[i]);
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Obbのマウント
     * @param obbPath
     *      マウントするObbファイルのパス
     */
    private void mountObb(final String obbPath) {
        // The StorageManager is final so the listener below can turn the raw path it is given into
        // the mount point.
        final StorageManager sm = (StorageManager)getSystemService(STORAGE_SERVICE);
        // A missing file finishes the activity and kills the process instead of mounting.
        if (new File(obbPath).exists()) {
            // Obbのステート変更リスナーの設定
            obbStateListener = new OnObbStateChangeListener() {
                @Override
                public void onObbStateChange(String path, int state) {
                    switch (state) {
                        case OnObbStateChangeListener.MOUNTED: {
                            DebugLogger.logDebug("LVLDownloader", "Obb Mounted successful");
                            // Only the first MOUNTED callback, while mountCount is still 0, pauses
                            // and stores the mount point in mainObbPath; later ones only raise the
                            // count.
                            if (mountCount == 0) {
                                // 0.5秒待ち合わせる
                                try {
                                    // The pause runs on the thread that delivers the callback, and
                                    // an interrupt just cuts it short.
                                    Thread.sleep(500L);
                                }
                                catch (InterruptedException e) {
                                    // 特に処理は行わない
                                }
                                // メインのマウントポイント
                                mainObbPath = sm.getMountedObbPath(path);
                            }
                            // マウント数カウントアップ
                            mountCount++;
                            // launchMainActivity runs only when the count reaches exactly 1, so a
                            // repeated MOUNTED callback does not start MainActivity a second time.
                            if (mountCount == 1) {
                                DebugLogger.logDebug("LVLDownloader", "Mounted finish!!!!!!!!");
                                // メイン画面を起動後、自分を破棄
                                launchMainActivity();
                            }
                            break;
                        }
                        case OnObbStateChangeListener.UNMOUNTED: {
                            DebugLogger.logDebug("LVLDownloader", "Obb Unmounted");
                            break;
                        }
                        case OnObbStateChangeListener.ERROR_ALREADY_MOUNTED: {
                            DebugLogger.logDebug("LVLDownloader", "Obb Already Mounted");
                            // すでにマウント済みの場合はメイン画面を起動
                            mainObbPath = sm.getMountedObbPath(path);
                            // An OBB mounted earlier is reused: its current mount point is read
                            // and MainActivity starts without touching mountCount.
                            launchMainActivity();
                            break;
                        }
                        default: {
                            DebugLogger.logDebug("LVLDownloader", "Obb Mounted Failure");
                            // エラーが起こったらとりあえずアプリは落とす
                            finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                            break;
                        }
                    }
                }
            };
            // マウント開始(結果はリスナーへ通知される)
            sm.mountObb(obbPath, null, obbStateListener);
            DebugLogger.logDebug("LVLDownloader", "mountObb start");
        }
        else {
            DebugLogger.logDebug("LVLDownloader", "not found file: " + obbPath);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * エラーのダイアログ表示
     * @param title
     *      タイトル
     * @param message
     *      メッセージ
     */
    private void showErrorDialog(String title, String message) {
        // タイトルの作成
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // ダイアログ・タイトルの設定
        builder.setTitle(title);
        // ダイアログ・メッセージの設定
        builder.setMessage(message);
        // ボタンの設定
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK only finishes the activity, and because the dialog is not cancelable, this
                // button is the only way to close it.
                finish();
            }
        });
        // キャンセル禁止
        builder.setCancelable(false);
        // ダイアログ作成
        AlertDialog dialog = builder.create();
        // ダイアログ表示
        dialog.show();
    }

    /**
     * ステートの変更
     * @param newState
     *      新しいステート
     */
    private void updateStatus(int newState) {
        // lastState starts at 0, so the first nonzero state updates the message and repeats of the
        // same state are ignored.
        if (lastState != newState) {
            lastState = newState;
            // Helpers maps the downloader state to a string resource that becomes both the dialog
            // message and a log line; progressDialog must exist by now, and startDownloadService
            // creates it together with the stub that receives these callbacks.
            String stringVal = getString(Helpers.getDownloaderStringResourceIDFromState(newState));
            progressDialog.setMessage(stringVal);
            Log.d("LVLDownloader", stringVal);
        }
    }

    /**
     * Obbのダウンロード
     * */
    private void startDownloadService() {
        // ダウンロードクライアントの設定
        downloaderClient = DownloaderClientMarshaller.CreateStub(this, ExpansionFileDownloaderService.class);

        //プログレスダイアログ未表示の場合は作成します。
        if(progressDialog == null) {
            // The dialog is built once per activity instance: onCreate resets progressDialog to
            // null, and a later call keeps the existing dialog while still replacing the stub.
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("グリムノーツ Repage");
            progressDialog.setMessage("Wait while downloading...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.incrementProgressBy(0);
            progressDialog.show();
        }
    }

    /**
     * パーミッションの拒否が行われた場合のダイアログ表示
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder  = new AlertDialog.Builder(this);
        builder.setMessage("ファイルへのアクセスを許可してください。");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface v, int id) {
                // Unlike the error dialog, confirming here also kills the process.
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        builder.show();
    }

    /**
     * ストレージのパーミッションの要求
     */
    private void requestStoragePermission() {
        // Only write access is checked; request code 1000 is the value onRequestPermissionsResult
        // matches.
        final int writeGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeGranted != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous: this method returns, and ensureObbFiles runs later from
            // onRequestPermissionsResult if the user grants access.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
            return;
        }
        ensureObbFiles();
    }


    /**
     * アセットファイルのコピー
     */
    private void installAssets() {
        DebugLogger.logDebug("LVLDownloader", "AssetInstall");
        AssetManager assetManager = getResources().getAssets();
        ArrayList<String> copyFileList = new ArrayList<String>();
        // The asset root comes from the bundle_asset_dir string resource, so every collected path
        // starts with it.
        collectAssetFiles(assetManager, copyFileList, getString(R.string.bundle_asset_dir));
        File appDir = getFilesDir();
        // Without an internal files directory nothing is installed and no mount is started from
        // here.
        if (appDir != null) {
            dataDir = appDir.toString();
            //ダイアログを表示アセットファイルの展開と移動をします。
            AssetInstaller installer = new AssetInstaller(this, copyFileList, true, getString(R.string.data_version_file), dataDir, new ActivityHandler(this), true,
                    getString(R.string.install_dialog_title), getString(R.string.install_dialog_msg_check),
                    getString(R.string.install_dialog_msg_install));
            // AssetInstaller gets an ActivityHandler for this activity, and the messages it sends
            // decide what happens next.
            installer.execute();
        }
    }

    /**
     * OBBファイルの検証完了処理（非同期）
     */
    void verifyObbFilesAsync() {
        // Runs verification as an AsyncTask whose hooks run on the UI thread around the background
        // step: onPreExecute switches the dialog to a verifying message, onProgressUpdate forwards
        // the first progress item to onDownloadProgress, and onPostExecute passes the result to
        // finishVerify.
        AsyncTask<Object, DownloadProgressInfo, Boolean> verifyTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

            @Override
            protected Boolean doInBackground(Object... params) {
                // The background step returns true unconditionally, so finishVerify shows
                // succeeded.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                finishVerify(result);
                super.onPostExecute(result);
            }

            /**
             * 検証終了
             * @param result
             *      検証結果
             */
            protected void finishVerify(Boolean result) {
                // The progress dialog is dismissed but not set to null before asset installation
                // starts.
                progressDialog.setMessage(result ? "succeeded" : "failed");
                progressDialog.dismiss();

                //アセット解凍
                installAssets();
            }

            @Override
            protected void onPreExecute() {
                progressDialog.setMessage("verifying...");
                progressDialog.setMax(100);
                progressDialog.incrementProgressBy(0);
                super.onPreExecute();
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {
                updateVerifyProgress(values);
                super.onProgressUpdate(values);
            }

            /**
             * 検証進捗時の更新
             * @param values
             *      ダウンロード進捗情報の配列
             */
            protected void updateVerifyProgress(DownloadProgressInfo... values) {
                // ダウンロードの進捗表示
                onDownloadProgress(values[0]);
            }
        };
        // The Object argument reaches doInBackground, which does not read it.
        verifyTask.execute(new Object());
    }


    /**
     * OBBファイルの検証
     */
    boolean verifyObbFiles() {
        // obbFiles holds one main file of version 72 with an expected size of 1868759102 bytes;
        // the first file that is missing or has another size makes the method return false.
        for (ObbFileSpec ofs : obbFiles) {
            // Helpers builds the expansion file name from the main flag, the version and the
            // package, for example main.72.<package>.obb.
            final String obbFileName = Helpers.getExpansionAPKFileName(
                    this, ofs.isMainFile, ofs.version);
            boolean verify = Helpers.doesFileExist(this, obbFileName, ofs.fileSize, false);
            if (!verify) {
                return false;
            }
        }
        return true;
    }

    /**
     * Obbファイルの確認
     *  不足しているファイルがあれば、ダウンロードの開始
     */
    public void ensureObbFiles() {
        // A failed check starts the download; a passing one skips it and goes straight to
        // verification, but still calls startDownloadService first because the verify task writes
        // to progressDialog.
        if (!verifyObbFiles()) {
            try {
                // Build the intent that launches this activity.
                Intent intent = getIntent();
                // The relaunch intent copies this activity's action and categories so that the
                // PendingIntent passed to the download service reopens it the way it was started;
                // CLEAR_TOP reuses an instance already in the task by clearing what sits above it.
                Intent bootIntent = new Intent(this, getClass());
                bootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                bootIntent.setAction(intent.getAction());
                // getCategories returns null when no category is set, which this check guards
                // against.
                if (intent.getCategories() != null) {
                    for (String category : intent.getCategories()) {
                        bootIntent.addCategory(category);
                    }
                }
                // 起動Intentのセット
                PendingIntent pending = PendingIntent.getActivity(
                        this, 0, bootIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // 起動Intentのセット、ダウンロードの開始
                if (0 != DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pending, ExpansionFileDownloaderService.class)) {
                    // start downloads
                    startDownloadService();
                }
            } catch (PackageManager.NameNotFoundException e) {
                // The failure is only logged, so no download starts and no progress dialog
                // appears.
                Log.e("LVLDownloader", "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        }
        else {
            startDownloadService();
            verifyObbFilesAsync();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトルバーなし
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // ステータスバーなし
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 音量コントロールでメディア音量を設定する
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // レイアウトの設定
        setContentView(R.layout.activity_main);
        // ロガーの有効化
        DebugLogger.enabled = LoggerFactory.isLoggingEnabled(this);
        //プログレスダイアログを毎回作り直し
        progressDialog = null;

        String expPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String packageName = getPackageName();
        // File drops the trailing slash, so adding obbName, which starts with a slash, yields a
        // single separator.
        File obbDir = new File(
                expPath + "/Android/obb/" + packageName + "/");
        String obbName = "/main." + 72 + "." + getPackageName() + ".obb";
        // For an external storage root of /sdcard the result is
        // /sdcard/Android/obb/<package>/main.72.<package>.obb, and the 72 matches the version in
        // obbFiles, so the file that is verified is the file that gets mounted.
        obbFilePath = obbDir + obbName;

        // マウント回数を0に設定
        mountCount = 0;
        // ストレージのパーミッションの要求(OBBファイルを取り扱う)
        requestStoragePermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * パーミッションの許可/拒否の確認を受け取る
     * @param requestCode
     *     ダイアログ表示時に指定したリクエスト番号
     * @param permissions
     *     許可/拒否を問い合わせたパーミッション
     * @param grantResults
     *     許可/拒否を取得した結果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1000 is handled and only the first result is read, matching the single
        // permission requested; an empty result array, as when the request is interrupted, counts
        // as a denial.
        if (requestCode == 1000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 成功
                DebugLogger.logInfo("LVLDownloader", "Storage Permission");
                ensureObbFiles();
            }
            else {
                // 失敗
                showPermissionDeniedDialog();
            }
        }
    }

    /* 画面復帰時に、クライアントの接続要求を行う */
    @Override
    protected void onResume() {
        // The stub exists only after startDownloadService, so nothing connects until the
        // permission and file checks have run; onStop disconnects the same stub.
        if (null != downloaderClient) {
            downloaderClient.connect(this);
        }
        super.onResume();
    }

    /** 停止時に、クライアントの切断要求を行う */
    @Override
    protected void onStop() {
        if (null != downloaderClient) {
            downloaderClient.disconnect(this);
        }
        super.onStop();
    }



    /* クライアントの接続完了 */
    @Override
    public void onServiceConnected(Messenger m) {
        // Wraps the service Messenger in a proxy and registers the stub's own Messenger with it,
        // which is how state and progress callbacks reach this activity; downloaderClient is set
        // by then because this callback follows its connect call.
        downloaderService = DownloaderServiceMarshaller.CreateProxy(m);

        downloaderService.onClientUpdated(downloaderClient.getMessenger());
    }

    /* ダウンロードステート変換通知 */
    @Override
    public void onDownloadStateChanged(int newState) {
        updateStatus(newState);

        boolean indeterminate = false;
        // The listed states keep a determinate bar, the case that follows them starts verification
        // and returns before setIndeterminate, and every unlisted state switches the bar to
        // indeterminate.
        switch (newState) {
            // 進捗が確定しているステート
            case 4:
            case 7:
            case 8:
            case 9:
            case 12:
            case 14:
            case STATE_FAILED_UNLICENSED:
            case 16:
            case 18:
            case 19:
                break;
            // ダウンロード完了
            case 5:
                // Returning here leaves the indeterminate flag as the previous state set it.
                verifyObbFilesAsync();
                return;
            default:
                indeterminate = true;
                break;
        }

        progressDialog.setIndeterminate(indeterminate);
    }

    /* ダウンロードの進捗状況通知 */
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // mOverallTotal becomes the bar's maximum after an int cast. The 1868759102-byte main file
        // still fits below Integer.MAX_VALUE.
        progressDialog.setMax((int)(progress.mOverallTotal));
        // Moves the bar by the difference to mOverallProgress, for example from 30 to 45 by adding
        // 15.
        progressDialog.incrementProgressBy((int) progress.mOverallProgress - progressDialog.getProgress());
    }


    /**
     * 展開されたファイルを利用する画面へ遷移
     */
    private void launchMainActivity () {
        DebugLogger.logDebug("LVLDownloader","installFinishCallback");
        Intent intent = new Intent(this, MainActivity.class);
        // mountedMainPath is the same extra key that InstallActivity passes to MainActivity.
        intent.putExtra("mountedMainPath", mainObbPath);
        startActivity(intent);

        // Finishing removes this activity, so Back from MainActivity does not return here.
        finish();
    }

    /**
     * ハンドラ用基礎静的クラス
     */
    private static class ActivityHandler extends Handler {
        /**
         * Holds the activity weakly so a pending message does not keep a finished activity alive;
         * a message that arrives after the activity is collected is dropped.
         */
        private ActivityHandler(ExpansionFileDownloaderActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        private WeakReference<ExpansionFileDownloaderActivity> activityRef;

        @Override
        public void handleMessage(Message msg) {
            ExpansionFileDownloaderActivity activity = activityRef.get();
            if (activity != null) {
                DebugLogger.logDebug("debug", "TalkHandler:handleMessage:" + msg.what);
                // Message 0 mounts the path built in onCreate; 1 shows the cancel error and any
                // other value shows the storage error, both in the dialog that finishes the
                // activity on OK.
                if (msg.what == 0) {
                    // Obbファイルのマウント
                    activity.mountObb(activity.obbFilePath);
                }
                else {
                    String title = "";
                    String message = "";
                    if (msg.what == 1) {
                        title = activity.getString(R.string.install_error_title);
                        message = activity.getString(R.string.install_error_cancel);
                    }
                    else {
                        title = activity.getString(R.string.install_error_title);
                        message = activity.getString(R.string.install_error_storage);
                    }
                    activity.showErrorDialog(title, message);
                }

            }
        }
    };
}
