/*
 * Keeps one shared connection to the ALML service through an AuthorizeClient, along with an RSA
 * public key that is parsed from Base64 X.509 text when the instance is built. Callers set an
 * application Context first, then call bind, which connects the client and records success in the
 * bound flag. unbind disconnects only while that flag is set. bind on an instance that is already
 * bound disconnects before it reconnects, so it never connects twice without a disconnect in
 * between.
 */
package jp.co.mellenex.grimms;

import android.content.Context;
import android.util.Log;

import com.lanretix.market.alml.client.AuthorizeClient;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * ALMLのマネージャクラスです。
 *
 */
public class AlmlManager {
    
    /** instance */
    private static AlmlManager instance = new AlmlManager();
    
    /** context */
    private Context context;
    
    /** alml client */
    private AuthorizeClient almlClient;
    
    /** signature check public key */
    private PublicKey publicKey;
    /**
     * Base64 text of the X.509 public key that the constructor hands to loadPublicKey. Instance
     * field initializers run before the constructor body, so this value is already set there.
     */
    final String publicKeyText = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCHBVA7m66ak/M9xGoG21pl4RMYC"
            + "FO8Dsu "
            + "JAJp4gOHlZ+YIgEkNkYTb+r+llDUD1jjizWq1OLTYaQ1Yj04tQ71neQ1wdwvduSP+CJDPjtSpwJFtCxcQ "
            + "SleXMdMB5BJHeVtjtUnBYmKE34bP35NVEgs5LAFAIO9s6iuV/i7qkM+zTwIDAQAB";
    
    /** bound status */
    private boolean bound;
    
    /**
     * コンストラクタ
     */
    private AlmlManager(){
        //公開鍵の設定
        loadPublicKey(publicKeyText);
        this.almlClient = new AuthorizeClient();
        bound = false;
    }
    
    /**
     * インスタンスを取得します。
     * @return インスタンス
     */
    public static AlmlManager getInstance() {
        if (instance == null) {
            synchronized (AlmlManager.class) {
                if (instance == null) {
                    instance = new AlmlManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * アプリケーションのコンテキストを設定します。
     * @param context アプリケーションのコンテキスト
     */
    public void setContext(Context context) {
        // bind passes this stored context to connect, so it must be set before the first bind.
        this.context = context;
    }
    
    /**
     * 公開鍵を文字列から読み込みます。
     * @param publicKeyText 公開鍵文字列
     */
    public void loadPublicKey(final String publicKeyText) {
        // Base64エンコードされた公開鍵をデコードする
        byte[] decodedKey = android.util.Base64.decode(publicKeyText, android.util.Base64.NO_WRAP);
        // 公開鍵をPublicKeyオブジェクトに変換する
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // generatePublic parses the decoded bytes as a SubjectPublicKeyInfo structure. If RSA
            // is unavailable or the bytes do not form a valid key, publicKey is left null and the
            // exception does not reach the constructor.
            this.publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
                this.publicKey = null;
        } catch (InvalidKeySpecException e) {
                this.publicKey = null;
        }
    }
    
    /**
     * ALMLクライアントを取得します。
     * @return ALMLクライアント
     */
    public AuthorizeClient getAlmlClient() {
        return almlClient;
    }
    
    /**
     * ALMLに接続します。
     * @return 結果（true:成功、false:失敗）
     */
    public boolean bind() {
        Log.d("ALMLManager","bind start");
        // Rebinding while connected first disconnects and clears bound, so a failed reconnect
        // below returns false.
        if (bound) {
            Log.d("ALMLManager","already bind");
            unbind();
        }
        int result = almlClient.connect(context);
        String result_ = "";
        // Only 0 sets bound. Each known failure code gets a label; for example, -2 logs
        // ALML_PERMISSION_ERROR(-2) and the method returns false.
        switch (result) {
        case -99:
            // アプリケーションエラー
            result_ = "ALML_APPLICATION_ERROR(" + result + ")";
            break;
        case -2:
            // パーミッションエラー
            result_ = "ALML_PERMISSION_ERROR(" + result + ")";
            break;
        case -1:
            // marketアプリがインストールされていない
            result_ = "ALML_MARKET_APP_NOTHING(" + result + ")";
            break;
        case 0:
            // 正常
            bound = true;
            break;
        default:
            result_ = "unknown result(" + result + ")";
            break;
        }
        // result_ stays empty only on success, so nothing is logged then.
        if (result_.length() > 0) {
            Log.v("ALMLManager",result_);
        }
        return bound;
    }
    
    /**
     * ALMLの接続を解除します。
     */
    public void unbind() {
        // Guarded by bound, so a second unbind, or one before any successful bind, does not call
        // disconnect.
        if (bound) {
            almlClient.disconnect();
            bound = false;
        }
    }
    
}
