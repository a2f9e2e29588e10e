/*
 * Binds to the market app's authorization service over AIDL and turns its callbacks into listener
 * calls. A caller first runs connect, which starts and binds the service, and the binding
 * callbacks in AuthServiceConnection then set service and state. Each request method stores its
 * listener in a static field and goes through runOnConnection. That method posts to the handler
 * and, under the shared lock, calls the service at once, parks the request until binding
 * completes, or fails it with -99. Results come back through one callback stub, which forwards
 * each result to whichever static listener is set.
 */
package com.lanretix.market.alml.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.lanretix.market.alml.service.IAppAuthorizeService;
import com.lanretix.market.alml.service.IAppAuthorizeServiceCallback;

import java.util.Map;

/**
 * マーケットアプリの認証サービスに接続する認証Client
 * @see BaseClient
 */
public class AuthorizeClient extends BaseClient {

    /**
     * 認証サービスとの接続状態
     * @see AuthorizeClient#connect
     */
    public enum ConnectionState {
        /**
         * 未接続
         */
        DISCONNECT,
        /**
         * 接続処理中
         */
        CONNECTING,
        /**
         * 接続済
         */
        CONNECTED
    }

    /**
     * 非同期認証結果のリスナー
     */
    public interface AuthorizeListener {
        /**
         * 認証結果
         *
         * @param errorCode エラーコード
         * @param accountId ユーザID
         * @param authItemId 作品ID
         * @param data 認証レスポンスデータ
         */
        void onAuthorized(int errorCode, String accountId, String authItemId, Map<String, Object> data);

        /**
         * 更新結果
         *
         * @param errorCode エラーコード
         * @param accountId ユーザID
         * @param authItemId 作品ID
         * @param data 認証レスポンスデータ
         */
        void onUpdated(int errorCode, String accountId, String authItemId, Map<String, Object> data);

        /**
         * 認証失敗
         *
         * @param errorCode エラーコード
         * @param accountId ユーザID
         * @param authItemId 作品ID
         * @param data 認証レスポンスデータ
         */
        void onFailed(int errorCode, String accountId, String authItemId, Map<String, Object> data);

        /**
         * セッション結果
         *
         * @param errorCode エラーコード
         * @param data 認証レスポンスデータ
         */
        void onSessionResult(int errorCode, Map<String, Object> data);
    }

    /**
     * 認証結果のリスナー
     */
    public interface FirstListener {
        /**
         * 認証結果
         *
         * @param errorCode エラーコード
         * @param authItemId 作品ID
         * @param url URL
         * @param data 認証レスポンスデータ
         */
        void onResult(int errorCode, String authItemId, String url, Map<String, Object> data);
    }

    /**
     * 認証結果のリスナー
     */
    public interface SecondListener {
        /**
         * 認証結果
         *
         * @param errorCode エラーコード
         * @param accountId ユーザID
         * @param data 認証レスポンスデータ
         */
        void onResult(int errorCode, String accountId, Map<String, Object> data);
    }

    /**
     * セッション認証結果のコールバックリスナー
     */
    public interface SessionListener {

        /**
         * セッション情報取得の成功通知
         *
         * @param errorCode エラーコード
         * @param data 認証レスポンスデータ
         */
        void onSuccess(int errorCode, Map<String, Object> data);

        /**
         * セッション情報取得の失敗通知
         *
         * @param errorCode エラーコード
         * @param data 認証レスポンスデータ
         */
        void onError(int errorCode, Map<String, Object> data);
    }

    /**
     * 認証結果のリスナー
     */
    public interface ThirdListener {
        /**
         * 認証結果
         *
         * @param errorCode エラーコード
         * @param applicationPackage アプリケーションパッケージ
         * @param authenticationToken 認証トークン
         * @param data 認証レスポンスデータ
         */
        void onResult(int errorCode, String applicationPackage, String authenticationToken, Map<String, Object> data);
    }
    
    /**
     * 認証AIDLインターフェース
     * @see IAppAuthorizeService
     */
    private IAppAuthorizeService service;

    /**
     * 認証AIDLコールバック
     * @see IAppAuthorizeServiceCallback
     */
    private IAppAuthorizeServiceCallback.Stub callback = new IAppAuthorizeServiceCallback.Stub(){

        // Each callback passes its arguments in order to the matching static listener and is
        // dropped when that listener is null. Because the listeners are static, all
        // AuthorizeClient instances share them and the most recently registered one gets results.
        // For calls from the service process these methods run on a binder thread, not the
        // handler's thread.
        @Override
        public void onFirstResult(int errorCode, String accountId, String appPackage, Map data) {
            if (AuthorizeClient.firstListener != null) {
                AuthorizeClient.firstListener.onResult(errorCode, accountId,appPackage,data);
            }
        }

        @Override
        public void onSecondResult(int errorCode, String authItemId, Map data) {
            if (AuthorizeClient.secondListener != null) {
                AuthorizeClient.secondListener.onResult(errorCode, authItemId, data);
            }
        }

        // Session outcomes are split: success goes to SessionListener.onSuccess here and errors to
        // onError below.
        @Override
        public void onSessionSuccess(int errorCode, Map data) {
            if (AuthorizeClient.sessionListener != null) {
                AuthorizeClient.sessionListener.onSuccess(errorCode, data);
            }
        }

        @Override
        public void onAuthorized(int errorCode, String accountId, String authItemId, Map data) {
            if (AuthorizeClient.authorizeListener != null) {
                AuthorizeClient.authorizeListener.onAuthorized(errorCode, accountId, authItemId, data);
            }
        }

        @Override
        public void onSessionError(int errorCode, Map data) {
            if (AuthorizeClient.sessionListener != null) {
                AuthorizeClient.sessionListener.onError(errorCode, data);
            }
        }

        @Override
        public void onUpdated(int errorCode, String accountId, String authItemId, Map data) {
            if (AuthorizeClient.authorizeListener != null) {
                AuthorizeClient.authorizeListener.onUpdated(errorCode, accountId, authItemId, data);
            }
        }

        // Unlike onSessionSuccess and onSessionError, this result goes to the AuthorizeListener.
        // This is the same listener method queryItem uses to report its own failures.
        @Override
        public void onSessionResult(int errorCode, Map data) {
            if (AuthorizeClient.authorizeListener != null) {
                AuthorizeClient.authorizeListener.onSessionResult(errorCode, data);
            }
        }

        @Override
        public void onFailed(int errorCode, String accountId, String authItemId, Map data) {
            if (AuthorizeClient.authorizeListener != null) {
                AuthorizeClient.authorizeListener.onFailed(errorCode, accountId, authItemId, data);
            }
        }

        @Override
        public void onThirdResult(int errorCode, String authItemId, String appPackage, Map data) {
            if (AuthorizeClient.thirdListener != null) {
                AuthorizeClient.thirdListener.onResult(errorCode, authItemId, appPackage, data);
            }
        }
    };

    /**
     * サービスにバインド済みかどうか
     */
    private boolean bound = false;

    /**
     * 認証サービスとの接続状態
     */
    private ConnectionState state = ConnectionState.DISCONNECT;

    @SuppressWarnings("unused")
	private boolean initialized = false;



    /**
     * connect時に渡されたコンテキスト
     */
    private Context context;

    /**
     * AIDLサービスコネクション
     */
    private ServiceConnection connection = new AuthServiceConnection();

    /**
     * マルチスレッドで連携した際の認証リクエスト同期用ロック
     */
    private static final Object lock = new Object();

    /**
     * スレッド間実行用ハンドラ
     */
    private Handler handler = new Handler();

    /**
     * 認証リクエストリスナーインスタンス
     */
    private static AuthorizeListener authorizeListener;

    /**
     * FirstListenerインスタンス
     */
    private static FirstListener firstListener;

    /**
     * SecondListenerインスタンス
     */
    private static SecondListener secondListener;

    /**
     * セッションリクエストリスナーインスタンス
     */
    private static SessionListener sessionListener;

    /**
     * ThirdListenerインスタンス
     */
    private static ThirdListener thirdListener;


    /**
     * マルチスレッド認証処理のペンディングを抽象化するインタフェース
     */
    protected interface PendingCall {

        /**
         * 実行前の準備処理
         */
        void onPrepare();

        /**
         * 認証処理の失敗処理
         *
         * @param errorCode エラーコード
         */
        void onFailure(int errorCode);

        /**
         * 認証処理の実行処理
         */
        void onConnected();

    }

    /**
     * 認証サービス接続用クラス
     */
    protected class AuthServiceConnection implements ServiceConnection {

        /**
         * ペンディング認証処理インスタンス
         */
        private PendingCall pendingCall;

        /**
         * ペンディング認証処理のセッター
         *
         * @param pendingCall ペンディング処理
         */
        public void setPendingCall(PendingCall pendingCall) {
            // Only one request can wait at a time. A second request made while connecting replaces
            // the first here, and null clears the slot.
            this.pendingCall = pendingCall;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Holding lock keeps runOnConnection from reading service and state midway. A request
            // either sees CONNECTING and parks itself before this block runs, or sees the final
            // state after it.
            synchronized (lock) {
                state = ConnectionState.CONNECTING;
                // asInterface wraps the binder in a proxy, or returns the local object when the
                // service is in the same process.
                AuthorizeClient.this.service = IAppAuthorizeService.Stub.asInterface(service);
                if (AuthorizeClient.this.service == null) {
                    if (pendingCall != null) {
                        // Uses the same -99 code that connect and the requests use for a failed
                        // binding or remote call.
                        pendingCall.onFailure(-99);
                    }
                    state = ConnectionState.DISCONNECT;
                }else{
                    // The parked request stays stored after it runs, so a later
                    // onServiceDisconnected still reports -98 to it.
                    state = ConnectionState.CONNECTED;
                    if (pendingCall != null) {
                        pendingCall.onConnected();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Unlike onServiceConnected, this runs without the lock. The system calls it when the
            // service process goes away, not on unbindService. The -98 code tells a lost
            // connection apart from a failed binding.
            if (pendingCall != null) {
                pendingCall.onFailure(-98);
            }
            AuthorizeClient.this.service = null;
            state = ConnectionState.DISCONNECT;
        }

    }

    /**
     * サービス接続済みなら処理を実行し、接続中なら接続完了まで保留する
     *
     * @param pendingCall ペンディング認証処理
     */
    private void runOnConnection(final PendingCall pendingCall) {
        // Posting runs the work later on the thread whose Looper the Handler was built with, never
        // inside the caller's stack. The no-argument Handler needs a Looper on the constructing
        // thread, so the client must be created on such a thread.
        handler.post(new Runnable(){
            @Override
            public void run() {
                synchronized (lock) {
                    // onPrepare runs first so the static listener is in place before any remote
                    // call can answer or any failure is reported.
                    pendingCall.onPrepare();
                    // A set service means the binding has completed, so the request runs at once
                    // on this thread.
                    if (service != null) {
                        pendingCall.onConnected();
                    } else if (service == null && ConnectionState.CONNECTING == state) {
                        ((AuthServiceConnection) connection).setPendingCall(pendingCall);
                    } else {
                        // Reached with no service while not connecting, for example before connect
                        // or after disconnect.
                        pendingCall.onFailure(-99);
                        state = ConnectionState.DISCONNECT;
                    }
                }
            }
        });
    }


    /**
     * サービス起動＆バインド用のIntentを作成する
     * @return バインドIntent
     */
    private Intent createServiceIntent(){
        // The service is resolved by action, which is the AIDL interface's fully qualified class
        // name.
        Intent serviceIntent = new Intent(IAppAuthorizeService.class.getName());
        // Android 5.0以降はパッケージ名を指定する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 on, bindService throws for implicit service intents, so the target
            // package is fixed.
            serviceIntent.setPackage("com.lanretix.market");
        }
        return serviceIntent;
    }

    /**
     * 認証Clientのコネクション
     *
     * @param context コンテキスト
     * @return 正常接続時=0,マーケットアプリ未インストール=-1,権限エラー=-2,バインド失敗=-99
     */
    public int connect(Context context) {
        // Kept for disconnect, which needs it to unbind. Calling connect again replaces it.
        this.context = context;
        boolean succ = false;

        try {
            // マーケットアプリがインストールされていない場合は-1を返す(ステートは変更しない)
            if (!isAppInstalled(context)) {
                return -1;
            }

            // 事前にサービスを起動しておく。
            // ここでは結果を判定しない。
            context.startService(createServiceIntent());

            // Only DISCONNECT moves to CONNECTING. An already CONNECTED client keeps its state
            // while binding again, so requests still run directly.
            if (ConnectionState.DISCONNECT == state) {
                state = ConnectionState.CONNECTING;
            }
            // 認証サービスAIDLのバインド
            succ = context.bindService(createServiceIntent(), connection, Context.BIND_AUTO_CREATE);
            // bound is set once bindService returns, whatever it returned, so disconnect will
            // unbind after any bind attempt that did not throw.
            bound = true;
            
        } catch (SecurityException e) {
        	// startService or bindService may throw SecurityException when the caller lacks
        	// permission for the service. Falling back to DISCONNECT makes later requests without
        	// a service fail with -99.
        	state = ConnectionState.DISCONNECT;
            return -2;
        }
        // バインドに失敗した時はステータスを未接続に戻す。
        if (!succ) {
            state = ConnectionState.DISCONNECT;
        }

        // For example, an installed app whose bind is accepted gives 0, with state CONNECTING
        // until onServiceConnected. A refused bind gives -99 with state DISCONNECT.
        return succ ? 0 : -99;
    }

    /**
     * 認証サービスとのコネクションの強制切断
     */
    public void disconnect() {
        // Does nothing unless connect reached bindService, so a second call returns at once.
        if (bound) {
            context.unbindService(connection);
            // unbindService does not trigger onServiceDisconnected, so service and state are reset
            // here by hand.
            this.service = null;
            // リスナーを解除する。
            AuthorizeClient.firstListener = null;
            AuthorizeClient.sessionListener = null;
            AuthorizeClient.authorizeListener = null;
            AuthorizeClient.secondListener = null;
            ((AuthServiceConnection)connection).setPendingCall(null);
            this.bound = false;
            state = ConnectionState.DISCONNECT;
        }
    }

    /**
     * [作品認証]非同期リクエスト
     *
     * @param appKey アプリキー
     * @param listener 作品認証リクエストリスナー
     * @param authItemId 作品ID
     * @param authItemName 作品名
     * @param extra 追加情報
     */
    public void authorize(final String appKey,
                          final AuthorizeListener listener,
                          final String authItemId,
                          final String authItemName,
                          final String extra) {
        // A null listener throws here on the caller's thread, before anything is posted, because
        // every path of the request calls it.
        if (listener == null) {
            throw new NullPointerException();
        }
        runOnConnection(new PendingCall() {
            @Override
            public void onPrepare() {
                authorizeListener = listener;
            }

            @Override
            public void onFailure(int errorCode) {
                // Failures reach the caller as onAuthorized with null ids and data, so listeners
                // must check errorCode before using them.
                listener.onAuthorized(errorCode, null, null, null);
            }

            @Override
            public void onConnected() {
                try {
                    // callback goes with every request. The trailing 1 is sent in the same
                    // position where authorizeWithFlags sends its flags.
                    service.authorize(appKey, callback ,
                            authItemId, authItemName , extra, 1);
                } catch (DeadObjectException e) {
                    // DeadObjectException extends RemoteException, so it must be caught first. It
                    // also sets DISCONNECT, while other remote errors leave state unchanged.
                    onFailure(-99);
                    state = ConnectionState.DISCONNECT;
                } catch (RemoteException e) {
                    onFailure(-99);
                }
            }
        });
    }

    /**
     * [作品認証]フラグ指定の非同期リクエスト
     *
     * @param appKey アプリキー
     * @param listener 作品認証リクエストリスナー
     * @param authItemId 作品ID
     * @param authItemName 作品名
     * @param extra 追加情報
     * @param flags フラグ
     */
    public void authorizeWithFlags(final String appKey,
                                    final AuthorizeListener listener,
                                    final String authItemId,
                                    final String authItemName,
                                    final String extra,
                                    final int flags) {
        if (listener == null) {
            throw new NullPointerException();
        }

        runOnConnection(new PendingCall() {
            @Override
            public void onPrepare() {
                AuthorizeClient.authorizeListener = listener;
            }

            @Override
            public void onFailure(int errorCode) {
                // Here failures go to onFailed, not onAuthorized, so one listener gets different
                // methods depending on the request.
                listener.onFailed(errorCode, null, null, null);
            }

            @Override
            public void onConnected() {
                try {
                    service.authorizeWithFlags(appKey, callback ,
                            authItemId, authItemName, extra, flags);
                } catch (DeadObjectException e) {
                    onFailure(-99);
                    state = ConnectionState.DISCONNECT;
                } catch (RemoteException e) {
                    onFailure(-99);
                }
            }
        });
    }

    /**
     * [作品情報]非同期リクエスト
     *
     * @param appKey アプリキー
     * @param listener 作品認証リクエストリスナー
     * @param authItemId 作品ID
     * @param authItemName 作品名
     * @param extra 追加情報
     */
    public void queryItem( final String appKey,
                                 final AuthorizeListener listener,
                                 final String authItemId,
                                 final String authItemName,
                                 final String extra) {
        if (listener == null) {
            throw new NullPointerException();
        }

        runOnConnection(new PendingCall() {
            @Override
            public void onPrepare() {
                AuthorizeClient.authorizeListener = listener;
            }

            @Override
            public void onFailure(int errorCode) {
                // Failures arrive as onSessionResult with null data.
                listener.onSessionResult(errorCode, null);
            }

            @Override
            public void onConnected() {
                try {
                    service.queryItem(appKey, callback ,
                            authItemId, authItemName, extra, 9);
                } catch (RemoteException e) {
                    // Only RemoteException is caught, so a dead service fails this request with
                    // -99 but leaves state as it was, unlike the two authorize methods.
                    onFailure(-99);
                }
            }
        });
    }
}
