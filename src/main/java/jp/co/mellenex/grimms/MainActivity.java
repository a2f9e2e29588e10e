/*
 * Hosts the game's GL MainView and acts as the Java side of the native engine: native code calls
 * the public request and proc methods with a Commands value and arguments or JSON, and results
 * return through static Native notify methods. onCreate loads the native library, binds paths,
 * derives a UUID kept encrypted in SharedPreferences, and starts sound, store, push and game
 * services. Store callbacks funnel into returnStoreResult, which picks the notify for each
 * command. Lifecycle callbacks forward pause, resume, stop and destroy to sound, view, push
 * receiver and native code. Local push reservations live as a count plus indexed IDs in one
 * preferences file.
 */
package jp.co.mellenex.grimms;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.IntentFilter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.lanretix.market.alml.client.AuthorizeClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Implements BitmapListener so that setupMainView can register this activity with MainView and
 * receive captured frames in onBitmapReady.
 */
public class MainActivity 
	extends 
		Activity 
	implements 
		BitmapListener,
		SimpleListener
{
	/**
	 * Fixed at false, so building the history JSON in returnStoreResult never issues a consume
	 * request for each listed purchase.
	 */
	private static final Boolean consumeOnHistory = false;
	
	/**
	 * Created in onCreate and set back to null in onDestroy; every sound method checks for null
	 * first, so calls arriving after destroy fall back to defaults instead of touching a released
	 * controller.
	 */
	private SoundController soundController = null;
	/**
	 * Set by the CAPTURE command; when true, onBitmapReady also writes the captured frame to a PNG
	 * file after notifying native code.
	 */
	private boolean captureRequested = false;
	
	/**
	 * Bound to the thread that constructs the activity, which is the main thread, so posted
	 * runnables may change window flags; set to null in onDestroy, and DEVICE_SLEEP checks for
	 * that.
	 */
	private Handler handler = new Handler();
	/**
	 * Registered in onCreate for ringer-mode and headset broadcasts and unregistered in onDestroy;
	 * the pair must stay matched, because unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	private SoundStateReceiver soundReceiver = null;
	/**
	 * True from onSaveInstanceState until the next onResume.
	 */
	private boolean savingState = false;
	
	// Store API.
	private StoreManager storeManager = null;
	
	// Push Notification.
	private PushNotificationManager pushNotifier = null;
	
	/**
	 * Read by the UI-thread runnable when it runs, not when it was posted, so two quick copies can
	 * both place the later text on the clipboard.
	 */
	private String pendingCopyText = null;
	private boolean pendingFlag = false;
	/**
	 * The value -1 matches neither landscape constant used in updateOrientation, so the first call
	 * after onCreate always requests an orientation; afterwards it caches the last requested mode.
	 */
	private int orientationMode = -1;
	/**
	 * Created only in onCreate's Play Store branch; every use checks for null.
	 */
	private GameServiceManager gameCenter = null;
	
	// for AU
	private AlmlManager auBilling = null;
	/**
	 * Taken from auBilling in onCreate's AU_MARKET branch and used for the authorize,
	 * authorizeWithFlags and queryItem calls below.
	 */
	private AuthorizeClient auMarketClient = null;
	
	/**
	 * Guards the one-time sizing of MainView in onWindowFocusChanged; set after the first attempt
	 * even if the root layout is missing.
	 */
	private boolean layoutDone = false;
	/**
	 * Set in onPause so the first focus gain after a pause is not forwarded to native code;
	 * onWindowFocusChanged clears it on that gain.
	 */
	private boolean resumedFromFocusLoss = false;
	/**
	 * Used as the notification ID and incremented per DISP_TOAST, so each notification is posted
	 * as a new entry instead of replacing the previous one; it restarts at zero with each activity
	 * instance.
	 */
	private int notificationCounter = 0;
	
	/**
	 * Names the file capture_<milliseconds>.png so repeated captures get distinct names; PNG is
	 * lossless, so the quality argument 100 has no effect. A failure to open or close the file is
	 * only printed, and that capture is not saved.
	 */
	private void saveCapture(final Bitmap capture)
	{
		// キャプチャをアプリの画像フォルダにPNGで保存する。
		File file = new File(getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES),
				String.format("capture_%d.png", System.currentTimeMillis()));
		try {
			FileOutputStream out = new FileOutputStream(file);
			capture.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			DebugLogger.logDebug("MainActivity", "saveCapture(): " + file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBitmapReady(Bitmap bitmap)
	{
		// The bitmap is kept and native code told of success before the optional save, so the
		// result reaches native code whether or not the file is written.
		captureBitmap = bitmap;
		Native.notifyNativeResult(Commands.CAPTURE, true);
		if(captureRequested)
			saveCapture(captureBitmap);
	}
	
	/**
	 * Only COPY_PASTE_COPY acts; any other command is ignored. The clipboard is set inside
	 * runOnUiThread, so it happens on the UI thread whatever thread calls this, and possibly after
	 * this method returns.
	 */
	public void requestCopyPaste(Commands cmd, String payload) {
		switch (cmd) {
		case COPY_PASTE_COPY:
			// コピー実行
			pendingCopyText = payload;
			runOnUiThread(new Runnable() {
				public void run() {
					ClipData cd = ClipData.newPlainText("simple text", pendingCopyText);
					ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
					cm.setPrimaryClip(cd);
				}
			});
			break;
		}
	}

	/**
	 * Returns the text of the first descendant element named tagName, or an empty string when that
	 * element has no child; for <item_id>A1</item_id> it returns A1, for <item_id/> it returns
	 * empty. The tag must exist under parent: otherwise item(0) gives null and the next line
	 * throws NullPointerException.
	 */
	private String getChildText(Element parent, String tagName)
	{
		Node elem = parent.getElementsByTagName(tagName).item(0);
		Node firstChild = elem.getFirstChild();
		if (firstChild != null) {
			return firstChild.getNodeValue();
		} else {
			return "";
		}
	}
	
	/**
	 * Auto-rotate on (setting 1) picks SENSOR_LANDSCAPE, which follows the device between both
	 * landscape directions; any other value, including the default 0 when the setting is absent,
	 * locks to plain LANDSCAPE. Because onWindowFocusChanged calls this on every focus change, the
	 * cached orientationMode keeps it from re-requesting an unchanged orientation.
	 */
	private void updateOrientation()
	{
		int autoRotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		if (autoRotate == 1) {
			if (orientationMode != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				orientationMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			}
		} else {
			if (orientationMode != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				orientationMode = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}
	}

	/**
	 * Listener passed to authorize for purchases and to authorizeWithFlags for history checks:
	 * onAuthorized goes to handleIssueReceiptResult, onSessionResult to
	 * handleInvalidateItemResult, onFailed to handleConfirmHistoryReceipt, and onUpdated is only
	 * logged.
	 */
	private AuthorizeClient.AuthorizeListener issueReceiptListener = new AuthorizeClient.AuthorizeListener() {				
		@Override
		public void onAuthorized(int result, final String receipt, final String signature, Map<String, Object> data) {
			DebugLogger.logDebug("MainActivity", "requestStore(): onIssueReceiptResult");
			DebugLogger.logDebug("MainActivity", "result code is " + result);
			handleIssueReceiptResult(result, receipt, signature, data);
		}
		
		@Override
		public void onSessionResult(int result, Map<String, Object> data) {
			DebugLogger.logDebug("MainActivity", "requestStore(): onInvalidateItemResult");
			DebugLogger.logDebug("MainActivity", "result code is " + result);
			handleInvalidateItemResult(result, data);
		}

		@Override
		public void onUpdated(int result, String receipt, String signature, Map<String, Object> data) {
			DebugLogger.logDebug("MainActivity", "requestStore(): onUpdateReceiptResult");
		}

		@Override
		public void onFailed(int result, String receipt, String signature, Map<String, Object> data) {
			DebugLogger.logDebug("MainActivity", "requestStore(): onConfirmReceiptResult mItemReceiptCallback");
			DebugLogger.logDebug("MainActivity", "result code is " + result);
			handleConfirmHistoryReceipt(result, receipt, signature, data);
		}
	};
	
	/**
	 * Code 0 forwards the receipt and signature as p1 and p2 of STORE_BUY_PRODUCT; any other code,
	 * such as -21, is forwarded unchanged with empty strings, so native code tells failures apart
	 * by the code alone.
	 */
	private void handleIssueReceiptResult(int result, String receipt, String signature, Map<String, Object> data)
	{
		if (result == 0) {
			DebugLogger.logDebug("MainActivity", "setIssueReceiptResult(): ALML_SUCCESS");
			DebugLogger.logInfo("MainActivity", String.format("receipt: %s", receipt));
			DebugLogger.logInfo("MainActivity", String.format("signature: %s", signature));
			returnStoreResult(Commands.STORE_BUY_PRODUCT, result, receipt, signature, "", null);
		} else {
			if (result == -21) {// ALML_ITEM_ALREADY_BOUGHT
				DebugLogger.logDebug("MainActivity", "setIssueReceiptResult(): ALML_ITEM_ALREADY_BOUGHT");
			} else {// ALML_FALSE
				DebugLogger.logDebug("MainActivity", "setIssueReceiptResult(): ALML_FALSE");
			}
			returnStoreResult(Commands.STORE_BUY_PRODUCT, result, "", "", "", null);
		}
	}

	/**
	 * Listener for the item invalidation chain: onSessionResult goes to handleInvalidateTaskResult
	 * and onFailed to handleConfirmInvalidReceipt; the other two callbacks do nothing.
	 */
	private AuthorizeClient.AuthorizeListener invalidateListener = new AuthorizeClient.AuthorizeListener() {
		@Override
		public void onAuthorized(int result, String receipt, String signature, Map<String, Object> data) {
			// Nothing Todo
		}
		
		@Override
		public void onSessionResult(int result, Map<String, Object> data) {
			DebugLogger.logDebug("MainActivity", "requestStore(): onInvalidateItemResult");
			DebugLogger.logDebug("MainActivity", "result code is " + result);
			handleInvalidateTaskResult(result, data);
		}

		@Override
		public void onUpdated(int result, String receipt, String signature, Map<String, Object> data) {
			// Nothing Todo
		}

		@Override
		public void onFailed(int result, String receipt, String signature, Map<String, Object> data) {
			DebugLogger.logDebug("MainActivity", "requestStore(): onConfirmReceiptResult mInvalidITaskItemReceiptCallback");
			DebugLogger.logDebug("MainActivity", "result code is " + result);
			handleConfirmInvalidReceipt(result, receipt, signature, data);
		}
	};
	
	/**
	 * The result code is sent as STORE_CONSUME_PRODUCT for success and failure alike; msg only
	 * picks the log text.
	 */
	private void handleInvalidateItemResult(int result, Map<String, Object> data)
	{
		String msg;
		if (result == 0) {
			msg = "購入";
		} else {
			msg = "無効化に失敗";
		}
		returnStoreResult(Commands.STORE_CONSUME_PRODUCT, result, "", "", "", null);
		DebugLogger.logDebug("MainActivity", "setInvalidateItemResult(): " + msg);
	}

	/**
	 * Returns the manifest versionName, or an empty string if the package lookup throws.
	 */
	private static String getAppVersion(Context context)
	{
		String versionName = "";
		final PackageManager pm = context.getPackageManager();
		try {
			final PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	/**
	 * Each key gets its own private preferences file named after the key, holding one int under
	 * the same key. contains separates a key never saved from a stored zero: an unsaved key
	 * reports (false, key, 0), a key saved as 0 reports (true, key, 0).
	 */
	private static void loadNativeValue(final Context context, final String key)
	{
		SharedPreferences dataStore = context.getSharedPreferences(key, Context.MODE_PRIVATE);
		if (dataStore.contains(key) == true) {
			int value = dataStore.getInt(key, 0);
			Native.notifyLoadedNativeValue(true, key, value);
		} else {
			Native.notifyLoadedNativeValue(false, key, 0);
		}
	}

	/**
	 * apply updates the in-memory preferences at once and writes to disk in the background, so a
	 * loadNativeValue right after sees the value even though native code is notified before the
	 * disk write finishes.
	 */
	private static void saveNativeValue(final Context context, final String key, int value)
	{
		SharedPreferences dataStore = context.getSharedPreferences(key, Context.MODE_PRIVATE);
	    SharedPreferences.Editor e = dataStore.edit();
	    e.putInt(key, value);
	    e.apply();
		Native.notifySavedNativeValue(key);
	}

	/**
	 * Reads the access key and Base64 ciphertext from the preferences file named by R.string.uuid
	 * and decrypts with the 256-bit keychain first. If that throws, it retries with the 128-bit
	 * keychain and, on success, re-encrypts through storeToken so later loads take the 256-bit
	 * path. Returns null when either preference is missing, when a crypto object reports
	 * unavailable, or when both decrypts fail; an unavailable 256-bit crypto returns at once
	 * without trying 128-bit.
	 */
	public static String loadToken(final Context context)
	{
		DebugLogger.logDebug("MainActivity", "loadToken() start");
		SharedPreferences dataStore = context.getSharedPreferences(context.getString(R.string.uuid), Context.MODE_PRIVATE);
		String accessKey = dataStore.getString(context.getString(R.string.token_access_key), null);
		String encryptedToken = dataStore.getString(context.getString(R.string.encrypted_key), null);
		String uuid = null;
		
		DebugLogger.logDebug("MainActivity", "From : " + context.getString(R.string.uuid));
		DebugLogger.logDebug("MainActivity", context.getString(R.string.token_access_key) + " : " + accessKey);
		DebugLogger.logDebug("MainActivity", context.getString(R.string.encrypted_key) + " : " + encryptedToken);
		
		if (encryptedToken != null && accessKey != null) {
		
			// Malformed Base64 in the stored token makes Base64.decode throw
			// IllegalArgumentException, which none of the catches below covers.
			byte[] encryptedText;
				
			// Decode Base64
			encryptedText = Base64.decode(encryptedToken, Base64.DEFAULT);

			        
			DebugLogger.logDebug("MainActivity", "try to read with 256bit");
			// Get the crypto object.
			SharedPrefsBackedKeyChain keyChain = new SharedPrefsBackedKeyChain(
			        context, CryptoConfig.KEY_256);
			
			Crypto crypto = AndroidConceal.get().createDefaultCrypto(keyChain);
			if(!crypto.isAvailable()) {
				// Don't use crypto.
				DebugLogger.logDebug("MainActivity", "crypto.isAvailable() 256bit is false");
				return null;
			}else{
			    try {
				    // Decrypt Strings
				    
			        byte[] decrypted = crypto.decrypt(encryptedText, Entity.create(accessKey));
			        // Decoded with the platform default charset, matching uuid.getBytes() in
			        // storeToken; the entity built from accessKey must be the same one used when
			        // encrypting or decryption throws.
			        uuid = new String(decrypted);
			        DebugLogger.logDebug("MainActivity", "loadToken() 256bit succeeded");
			    } catch (UnsupportedEncodingException e) {
			    	DebugLogger.logDebug("MainActivity", "UnsupportedEncodingException");
			        e.printStackTrace();
			    } catch (CryptoInitializationException e) {
			    	DebugLogger.logDebug("MainActivity", "CryptoInitializationException");
			        e.printStackTrace();
			    } catch (KeyChainException e) {
			    	DebugLogger.logDebug("MainActivity", "KeyChainException");
			        e.printStackTrace();
			    } catch (IOException e){
			    	DebugLogger.logDebug("MainActivity", "IOException");
			    	e.printStackTrace();
			    }
			}
			
			// Fall back to the 128bit key chain.
			if(uuid == null) {
				// Reached only when the 256-bit decrypt threw, since a successful decrypt always
				// leaves uuid non-null.
				DebugLogger.logDebug("MainActivity", "try to read with 128bit");
				// Builds crypto from the default 128-bit keychain and the system native library;
				// unlike the 256-bit path, its Entity is made with the constructor rather than
				// Entity.create.
				Crypto crypto_128 = new Crypto(
			            new SharedPrefsBackedKeyChain(context), new SystemNativeCryptoLibrary());
				
				// Check for whether the crypto functionality is available
				if (!crypto_128.isAvailable()) {
					// Don't use crypto.
					DebugLogger.logDebug("MainActivity", "crypto.isAvailable() 128bit is false");
					return null;
				}else {
					try {
						// Decrypt Strings
					   
						byte[] decrypted = crypto_128.decrypt(encryptedText, new Entity(accessKey));
						uuid = new String(decrypted);
						DebugLogger.logDebug("MainActivity", "loadToken() 128bit succeeded");
						// Re-store the token with the 256bit key chain.
						storeToken(context, uuid, context.getString(R.string.token_access_key));
					} catch (UnsupportedEncodingException e) {
						DebugLogger.logDebug("MainActivity", "UnsupportedEncodingException");
						e.printStackTrace();
					} catch (CryptoInitializationException e) {
						DebugLogger.logDebug("MainActivity", "CryptoInitializationException");
						e.printStackTrace();
					} catch (KeyChainException e) {
						DebugLogger.logDebug("MainActivity", "KeyChainException");
						e.printStackTrace();
					} catch (IOException e){
						DebugLogger.logDebug("MainActivity", "IOException");
						e.printStackTrace();
					}
				}
			}
		} else {
			if (encryptedToken == null) {
				DebugLogger.logDebug("MainActivity", "encryptedToken is null");
			}
			if (accessKey == null) {
				DebugLogger.logDebug("MainActivity", "accessKey is null");
			}
		}
		DebugLogger.logDebug("MainActivity", "UUID : " + uuid);
		return uuid;
	}
	
	/**
	 * Encrypts the UUID with the 256-bit keychain under an entity made from accessKey and stores
	 * both the access key and the Base64 ciphertext. If crypto is unavailable it returns before
	 * writing anything, so loadToken keeps returning null and getSecureUUID creates a fresh UUID
	 * on each launch.
	 */
	private static void storeToken(final Context context, String uuid, String accessKey)
	{
		DebugLogger.logDebug("MainActivity", "storeToken() start");
		SharedPreferences dataStore = context.getSharedPreferences(context.getString(R.string.uuid), Context.MODE_PRIVATE);
		SharedPreferences.Editor e = dataStore.edit();

		
		DebugLogger.logDebug("To : " + context.getString(R.string.uuid));
		DebugLogger.logDebug("UUID : " + uuid);
			
		// getBytes uses the platform default charset; loadToken rebuilds the string with the same
		// charset.
		byte[] myInputData = uuid.getBytes();
		// Get the crypto object.
		SharedPrefsBackedKeyChain keyChain = new SharedPrefsBackedKeyChain(context, CryptoConfig.KEY_256);
		
		Crypto crypto = AndroidConceal.get().createDefaultCrypto(keyChain);
		
		// Check for whether the crypto functionality is available
		if (!crypto.isAvailable()) {
			// Don't use crypto.
			DebugLogger.logDebug("MainActivity", "crypto.isAvailable() is false");
			return;
		}
		try {
			byte[] cipherText = crypto.encrypt(myInputData, Entity.create(accessKey));
			e.putString(context.getString(R.string.token_access_key), accessKey);			
			e.putString(context.getString(R.string.encrypted_key),
					Base64.encodeToString(cipherText, Base64.DEFAULT));
			DebugLogger.logDebug("MainActivity", context.getString(R.string.token_access_key) + " : " + accessKey);
			DebugLogger.logDebug("MainActivity", context.getString(R.string.encrypted_key) + " : " + Base64.encodeToString(cipherText, Base64.DEFAULT));
			DebugLogger.logDebug("MainActivity", "storeToken() succeeded");
		}catch (UnsupportedEncodingException ue){
			DebugLogger.logDebug("MainActivity", "UnsupportedEncodingException");
			ue.printStackTrace();
		} catch (CryptoInitializationException ce) {
			DebugLogger.logDebug("MainActivity", "CryptoInitializationException");
			ce.printStackTrace();
		} catch (KeyChainException ke) {
			DebugLogger.logDebug("MainActivity", "KeyChainException");
			ke.printStackTrace();
		} catch (IOException ioe){
			DebugLogger.logDebug("MainActivity", "IOException");
			ioe.printStackTrace();
		}        
		
		// Runs even after an encryption exception; the editor then holds no puts, so the
		// previously stored values remain.
		e.apply();
	}
	
	/**
	 * Returns the stored UUID when loadToken can decrypt one; otherwise generates a random one,
	 * stores it and returns it, so the value stays the same across launches while the preferences
	 * and keychain survive. The result is the 36-character hyphenated UUID string.
	 */
	private static String getSecureUUID(final Context context)
	{
		DebugLogger.logDebug("MainActivity", "getSecureUUID() start");
		String uuid = loadToken(context);

		if (uuid == null) {
			DebugLogger.logDebug("MainActivity", "UUID is null");
			uuid = UUID.randomUUID().toString();
			DebugLogger.logDebug("MainActivity", "generated UUID : " + uuid);
			storeToken(context, uuid, context.getString(R.string.token_access_key));
		} else{
			DebugLogger.logDebug("MainActivity", "loadToken() UUID : " + uuid);
		}
		return uuid;
	}
	    
	/**
	 * Hands the URL to whatever activity handles ACTION_VIEW; if none does, startActivity throws
	 * ActivityNotFoundException, which is not caught.
	 */
	private void openUrl(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}
	
	/**
	 * Chooses by whether a launchable package appId is installed: if it is, fallBackUrl opens,
	 * which procWebCommands fills from scheme_url; if not, url opens. So with the app installed
	 * the scheme link is used, and without it the plain url.
	 */
	private void openUrlOrFallback(Context ctx, String url, String fallBackUrl, String appId)
	{
		// アプリのインストール有無を確認する。
		final PackageManager pm = ctx.getPackageManager();
		String openUrl = null;
		
		//scheme url のアプリがあるか確認する。
		if(pm.getLaunchIntentForPackage(appId)!=null) {
			openUrl = fallBackUrl;
		} else {
			openUrl = url;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
		startActivity(intent);
	}

	/**
	 * Normalizes null strings to empty so native code never receives null, then picks the notify
	 * by command: STORE_BUY_PRODUCT passes all three strings, STORE_CONSUME_PRODUCT and
	 * SOTRE_CHECK_PRODUCT_LIST pass only p1, STORE_CHECK_HISTORY builds a JSON array from items,
	 * and any other command is only logged. Callbacks may call this from store or worker threads,
	 * and the notify runs on the calling thread.
	 */
	private void returnStoreResult(final Commands command, final Integer error, String p1, String p2, String p3, ArrayList<StoreManager.StoreItem> items)
	{
		if(p1 == null)
			p1 = "";
		
		if(p2 == null)
			p2 = "";
		
		if(p3 == null)
			p3 = "";
	
		DebugLogger.logDebug("MainActivity", "returnStoreResult:" + command.ordinal() + ": code:" + error.toString() + ":" + p1 + ":" + p2 + ":" + p3);
			
		switch (command) {
		case STORE_BUY_PRODUCT:
			Native.notifyStoreBuyProductResult(error, p1, p2, p3);
			break;
		case STORE_CONSUME_PRODUCT:
			Native.notifyStoreConsumeProductResult(error, p1);
			break;
		case SOTRE_CHECK_PRODUCT_LIST:
			Native.notifyStoreCheckProductListResult(error, p1);
			break;
		case STORE_CHECK_HISTORY:
			if ("PLAY_STORE".equals("PLAY_STORE")) {
				// The JSON array is built by concatenation, each item as an object with
				// purchase_data, data_signature and purchase_token; two items give [{...},{...}]
				// and null or empty items give []. purchase_data is Base64-encoded first so quotes
				// inside it cannot end the JSON string; signature and token are inserted as they
				// are.
				String ItemString = "[";
				if (items != null) {
					final int itemsCount = items.size();
					for (int i = 0; i < itemsCount; i++) {
						StoreManager.StoreItem item = items.get(i);
						// purchase_data
						ItemString = ItemString + "{";
						ItemString = ItemString + "\"purchase_data\":";
						ItemString = ItemString + "\"" + Base64.encodeToString(item.purchaseData.getBytes(), Base64.DEFAULT) + "\",";
						// data_signature
						ItemString = ItemString + "\"data_signature\":";
						ItemString = ItemString + "\"" + item.dataSignature + "\",";
						// 購入トークン
						ItemString = ItemString + "\"purchase_token\":";
						ItemString = ItemString + "\"" + item.purchaseToken + "\"";
						// No comma after the last item, so a single item yields [{...}] with no
						// trailing comma.
						if(i == itemsCount-1) {
							ItemString = ItemString + "}";
						}else{
							ItemString = ItemString + "},";
						}

						if (consumeOnHistory) {
							requestStore(Commands.STORE_CONSUME_PRODUCT, "{\"purchase_token\":\"" + item.purchaseToken + "\"}");
						}
					}
				}
				ItemString = ItemString + "]";
				Native.notifyStoreCheckHistoryResult(error, ItemString);
			} else if ("PLAY_STORE".equals("AU_MARKET")) {
				Native.notifyAuGameCheckHistoryResult(error, p1, p2);
			}
			break;
		}
	}
	
	/**
	 * Registers this activity as MainView's capture listener and asks for a frame; the bitmap
	 * arrives later in onBitmapReady. When the view is missing, only an error is logged and native
	 * code gets no capture result.
	 */
	private void setupMainView(){
		// MainView subclasses GLSurfaceView.
		final MainView mainView = (MainView)this.findViewById(R.id.mainView1);
		if (mainView != null) {
			mainView.setCaptureListener(this);
			mainView.requestCapture();
		} else {
			DebugLogger.logError("MainActivity", "Getting MainView is failed.");
		}
	}

	/**
	 * Returns 0.0 when no controller exists or the command is not BGM, SE or VOICE.
	 */
	public float getNativeSoundVolume(Commands command)
	{
		if(soundController == null)
			return 0.0f;
		
		switch (command) {
		case BGM:
			return soundController.getBgmVolume();
		case SE:
			return soundController.getSeVolume();
		case VOICE:
			return soundController.getVoiceVolume();
		}
		
		return 0.0f;
	}
	
	/**
	 * Ignored when no controller exists or the command is not BGM, SE or VOICE.
	 */
	public void setNativeSoundVolume(Commands command, float volume)
	{
		if(soundController == null)
			return;
		
		switch (command) {
		case BGM:
			soundController.setBgmVolume(volume);
			break;
		case SE:
			soundController.setSeVolume(volume);
			break;
		case VOICE:
			soundController.setVoiceVolume(volume);
			break;
		}
	}
	
	/**
	 * id is the ordinal into AudioTrack, SoundEffect or VoiceClip, so id 2 plays values()[2]; ids
	 * at or past the enum length are logged and dropped without a native notify, and a negative id
	 * throws ArrayIndexOutOfBoundsException. Only SE notifies native code after playing; with no
	 * controller the command and id are reported straight back.
	 */
	public void playNativeSound(Commands command, int id, boolean loop)
	{
		if(soundController == null) {
			Native.notifySoundResult(command, id);
			return;
		}
		
		switch (command) {
			case BGM:
			{
				if(id >= AudioTrack.values().length) {
					DebugLogger.logDebug("MainActivity", "Specified unknown bgm id.");
					return;
				}
				soundController.playBgm(AudioTrack.values()[id], loop);
				soundController.playBgm(AudioTrack.values()[id], loop);
			}
			break;
			case SE:
			{
				if(id >= SoundEffect.values().length) {
					DebugLogger.logDebug("MainActivity", "Specified unknown se id.");
					return;
				}
				
				soundController.playSe(SoundEffect.values()[id], loop);
				Native.notifySoundResult(Commands.SE, id);
			}
			break;
			case VOICE:
			{
				if(id >= VoiceClip.values().length) {
					DebugLogger.logDebug("MainActivity", "Specified unknown voice id.");
					return;
				}
				
				soundController.playVoice(VoiceClip.values()[id]);
			}
			break;
		}
	}
	
	/**
	 * For SE a valid id stops that one effect and any other id, such as -1, stops every effect;
	 * BGM and VOICE ignore id. Without a controller, the command and id are reported straight back
	 * as in playNativeSound.
	 */
	public void stopNativeSound(Commands command, int id)
	{
		if(soundController == null) {
			Native.notifySoundResult(command, id);
			return;
		}
		
		switch (command) {
			case BGM:
			{
				soundController.stopBgm();
			}
			break;
			case SE:
			{
				if(id >= 0 && id < SoundEffect.values().length)
					soundController.stopSe(SoundEffect.values()[id]);
				else
					soundController.stopSe();
			}
			break;
			case VOICE:
			{
				soundController.stopVoice();
			}
			break;
		}
	}
	
	/**
	 * Reads url, method_type, size (a numeric string), user_agent, basic_user, basic_password and
	 * header_field from the payload, with p12_path, p12_password and self_signed optional. A
	 * missing required field throws JSONException, which stops parsing at that field and leaves
	 * later settings unset, yet the request below is still executed with whatever was read. A
	 * non-numeric size throws NumberFormatException, which this catch does not cover.
	 */
	public void requestHttpConnection(final Commands cmd, final String payload, final byte[] body)
	{
		String url = null;
		int contentLength = 0;
		String method = null;
		final AsyncUrlConnection httpConnect = new AsyncUrlConnection();
		String p12_path = null;
		String p12_password = null;
		
		try {
			JSONObject json = new JSONObject(payload);
			DebugLogger.logDebug("MainActivity", "requestHttpConnection(): json:" + json.toString());
			// Httpの移動先
			url = json.getString("url");
			method = json.getString("method_type");
			contentLength = Integer.parseInt(json.getString("size"));
			
			if(json.has("p12_path")){
				p12_path = json.getString("p12_path");
				DebugLogger.logDebug("MainActivity", "p12_path:"+ p12_path);
			}
			if(json.has("p12_password")){
				p12_password = json.getString("p12_password");
				DebugLogger.logDebug("MainActivity", "p12_password: set");
			}
			// UserAgent
			httpConnect.setUserAgent(json.getString("user_agent"));
			if(json.has("self_signed")){
				httpConnect.setTrustAllHosts(json.getBoolean("self_signed"));
			}
			
			// BasicアクセスID/Pass
			httpConnect.setCredentials(json.getString("basic_user"),
										json.getString("basic_password"));
			
			// ヘッダフィールドの設定
			JSONArray json_header_field = json.getJSONArray("header_field");
			int loopCount = json_header_field.length();
			for (int i = 0; i < loopCount; ++i) {
				String msgHeader = json_header_field.getString(i);
				// The limit of 2 splits only at the first colon, so "X-Key: a:b" yields name X-Key
				// and value " a:b" with its leading space kept; entries without a colon are
				// skipped.
				String[] headerString = msgHeader.split(":", 2);
				if(headerString.length == 2){
					httpConnect.addHeader(headerString[0], headerString[1]);
				}
			}
		} catch(JSONException e) {
			e.printStackTrace();
			DebugLogger.logDebug("MainActivity", "requestHttpConnection(): json error");
		}
		
		// The certificate is read from the APK assets; if the file is missing, open throws
		// IOException, which is printed, and the request still goes out without a client
		// certificate.
		if(p12_path != null && !p12_path.equals("")) {
			try {
				DebugLogger.logDebug("MainActivity", "set p12");
				AssetManager an = getAssets();
				InputStream iStream = an.open(p12_path);
				if(iStream == null){
					DebugLogger.logDebug("MainActivity", "p12 stream is null");
				}else{
					httpConnect.setClientCertificate(iStream, p12_password);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The native callback is queued onto MainView's GL thread through queueEvent rather than
		// run on the callback thread; if the view is gone, the response is dropped without
		// notifying native code.
		httpConnect.setResultListener(new AsyncUrlConnection.ResultListener() {		
			@Override
			public void onResult(final HttpResponse response) {
				DebugLogger.logDebug("MainActivity", String.format("Connection responce StatusCode:%d", response.statusCode));
				final MainView mainView = (MainView) findViewById(R.id.mainView1);
				if (mainView == null) return;
				
				mainView.queueEvent(new Runnable() {
				    @Override
					public void run()
				    {
						Native.notifyHttpConnectionResult(response.statusCode, response.receivedBytes, response.body);
				    }
				});
			}		
		});
		
		// Cancellation is reported to native code as status 0 with 0 bytes and a null body.
		httpConnect.setCancelListener(new AsyncUrlConnection.CancelListener() {
			
			@Override
			public void onCancel() {
				DebugLogger.logDebug("MainActivity", "Connection cancelled");
				final MainView mainView = (MainView) findViewById(R.id.mainView1);
				if (mainView == null) return;
				
				mainView.queueEvent(new Runnable() {
				    @Override
					public void run()
				    {
						Native.notifyHttpConnectionResult(0, 0, null);
				    }
				});
			}
		});
		
		// Only HTTP_CONNECTION starts a request. The body is attached only when size is positive,
		// so size 0 sends no body even when bytes were passed.
		switch (cmd) {
		case HTTP_CONNECTION:
		{
			// リクエスト作成
			HttpRequest request = new HttpRequest();
			request.method = method;
			request.url = url;
			request.contentLength = contentLength;
			if(contentLength > 0){
				request.body = body;
			}else{
				request.body = null;
			}
			httpConnect.execute(new HttpRequest[] { request });
		}
			break;
		default:
			DebugLogger.logError("MainActivity", "requestHttpConnection() No such cmd");
			break;
		}
	}
	
	/**
	 * Posts to the main looper and clears every cookie asynchronously; the callback receives a
	 * Boolean telling whether any cookies were removed.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void clearCookiesModern() {
		
		// remove all cookie info
		Handler handlerSelf = new Handler(Looper.getMainLooper());
	 	handlerSelf.post(new Runnable() {
	 		@Override
	 		public void run() 
	 		{
	 			//すべてのCookie情報削除
	 			CookieManager mgr = CookieManager.getInstance();
	 			mgr.removeAllCookies(new ValueCallback() {				
					@Override
					public void onReceiveValue(Object value) {
						logResult((Boolean) value);
					}
					public void logResult(Boolean result) {
						DebugLogger.logDebug("MainActivity", "removeAllCookies::onReceiveValue " + result);
					}
				});				
	 		}
	 	});
	}
	
	/**
	 * Before Lollipop the cookie store works through a CookieSyncManager instance, so one is
	 * created and synced around removeAllCookie.
	 */
	@SuppressWarnings("deprecation")
	private void clearCookiesLegacy() {
		// remove all cookie info
		CookieSyncManager csm = android.webkit.CookieSyncManager.createInstance(this);
		// 同期開始
		csm.startSync();
		CookieManager.getInstance().removeAllCookie();
		// 同期終了
		csm.stopSync();
	}
	
	/**
	 * url and has_scheme_url are read before the switch, so all three commands need them,
	 * DELETE_COOKIE included; a JSONException at any field is printed and the command is dropped.
	 * WEB_VIEW shows a dialog with method_type, send_data and url, WEB_BROWSE opens a URL, and
	 * DELETE_COOKIE removes every cookie, not only some domains, unless domain_list_empty is true.
	 */
	public void procWebCommands(Commands cmd, String payload)
	{
		try {
			JSONObject json = new JSONObject(payload);
			DebugLogger.logDebug("MainActivity", "procWebCommands(): json:" + json.toString());
			String url = json.getString("url");
			boolean has_scheme_url = json.getBoolean("has_scheme_url");
			switch (cmd) {
			case WEB_VIEW:
			{
				final FragmentManager fm = getFragmentManager();
				if (fm == null) return;
				// Create and show the dialog.
				WebViewDialogFragment newFragment = WebViewDialogFragment.newInstance(json.getString("method_type"), json.getString("send_data"), url);
				newFragment.show(fm, "webview_dialog");
			}
			break;
			case WEB_BROWSE:
			{
				if(has_scheme_url){
					openUrlOrFallback(getApplicationContext(), url, json.getString("scheme_url"), json.getString("package_name"));
				}else{
					openUrl(url);
				}
			}
			break;
			case DELETE_COOKIE:
			{
				if (json.getBoolean("domain_list_empty")){
					DebugLogger.logDebug("MainActivity", "Domain List is Empty");
					break;
				}
				// removeAllCookies with a callback needs API 21, so older devices take the
				// CookieSyncManager path.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					clearCookiesModern();
				}else{
					clearCookiesLegacy();
				}
			}
			break;
			}
			
		} catch(JSONException e) {
			e.printStackTrace();
			DebugLogger.logDebug("MainActivity", "procWebCommands(): json error");
		}
		
	}
	
	/**
	 * LOAD_NATIVE_INTEGER reads native_key and SAVE_NATIVE_INTEGER reads native_key and
	 * native_value; other commands are ignored, and bad JSON is printed without notifying native
	 * code.
	 */
	public void procNativeCommands(Commands cmd, String payload)
	{
		try {
			JSONObject json;
			switch (cmd) {
			case LOAD_NATIVE_INTEGER:
				json = new JSONObject(payload);
				loadNativeValue(getApplicationContext(), json.getString("native_key"));
				break;
			case SAVE_NATIVE_INTEGER:
				json = new JSONObject(payload);
				saveNativeValue(getApplicationContext(), json.getString("native_key"), json.getInt("native_value"));
				break;
			}
			
		} catch(JSONException e) {
			e.printStackTrace();
			DebugLogger.logDebug("MainActivity", "procNativeCommands(): json error");
		}
		
	}
	
	public void procNativeCommands(Commands cmd)
	{
		
		SharedPreferences pref;
		switch (cmd) {
		// finish followed by killProcess ends this process, native code and all its threads
		// included, rather than leaving it cached.
		case FINISH_APP:
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					finish();
					Process.killProcess(Process.myPid());
				}
			});
			
			break;
		// Rebuilds the reserved ID list from local_push_schedlue_count and keys
		// local_push_schedlue_id_0 up to count-1; with count 2 the array holds the values at _0
		// and _1, and a missing key reads 0. These key spellings must match the ones
		// RESERVE_LOCAL_PUSH writes.
		case REQUEST_LOCAL_PUSH_SCHEDULE:
			pref = getApplicationContext().getSharedPreferences("local_push_schedlue_save_data", Context.MODE_PRIVATE);
			int localPushCount = pref.getInt("local_push_schedlue_count", 0);
			int[] localPushSecduleIDList = new int[localPushCount];
			for(int i = 0 ; i < localPushCount ; ++i){
				localPushSecduleIDList[i] = pref.getInt("local_push_schedlue_id_" + i, 0);
			}
			Native.notifyLocalPushScheduledIDList(localPushSecduleIDList);
			break;
		}
	}
	
	public void procNativeCommands(Commands cmd, int payload)
	{
		MainView mainView;
		final AlarmManager alarmManager;
		final PendingIntent pendingIntent;
		final Intent intent;
		
		switch (cmd) {
		// payload is the frame rate handed to MainView; with no view only an error is logged.
		case CHANGE_FPS:
			mainView = (MainView)this.findViewById(R.id.mainView1);
			if (mainView != null) {
				mainView.setFrameRate(payload);
			} else {
				DebugLogger.logError("MainActivity", "Getting MainView is failed.");
			}
			
			break;
		case CANCEL_LOCAL_PUSH:
			DebugLogger.logDebug("MainActivity", "cancelLocalNotification: " + "");
			// The PendingIntent must match the reserved one to be cancelled: same receiver class
			// and same request code, the schedule ID; extras do not affect the match.
			// removeSchedule then updates the stored list.
			intent = new Intent(getApplicationContext(), LocalNotificationReceiver.class);
			pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), payload,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			
			alarmManager.cancel(pendingIntent);
			LocalPushScheduler.removeSchedule(getApplicationContext(), payload);
			
			break;
		}
	}
	
	/**
	 * CAPTURE stores flag as captureRequested before asking for a frame. DEVICE_SLEEP inverts
	 * flag: true lets the screen sleep by clearing FLAG_KEEP_SCREEN_ON, false keeps it on; the
	 * change is posted to the main-thread handler and skipped after onDestroy nulls it.
	 * MULTI_TOUCH passes flag to the view.
	 */
	public void procNativeCommands(Commands cmd, boolean flag)
	{
		switch(cmd)
		{
			case CAPTURE:
			{
				captureRequested = flag;
				setupMainView();
			}
			break;
			
			case DEVICE_SLEEP:
			{
				if(handler == null) break;
				final boolean keepOn = !flag;
			 	handler.post(new Runnable() {
			 		@Override
			 		public void run() {
			 			if(keepOn == true)
			 				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			 			else
			 				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});
			}
			break;
				
			case MULTI_TOUCH:
			{
				final MainView mainView = (MainView)this.findViewById(R.id.mainView1);
				if (mainView != null) {
					mainView.setEnabledMultiTouch(flag);
				} else {
					DebugLogger.logError("MainActivity", "Getting MainView is failed.");
				}
			}
			break;
		}
	}
	
	/**
	 * DISP_TOAST shows title, a blank line and message as a long toast on the main looper, then
	 * posts a notification with the same title and text under notificationCounter from the calling
	 * thread.
	 */
	public void procNativeCommands(Commands cmd, String title, String message)
	{
		switch(cmd)
		{
		case DISP_TOAST:
		final String noteText = title + "\n\n" + message;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), noteText, Toast.LENGTH_LONG).show();
				}
			});
		// Build the notification.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		builder.setSmallIcon(R.mipmap.ic_launcher);
		// Set notification title
		builder.setContentTitle(title);
		// Set notification message
		builder.setContentText(message);
		NotificationManagerCompat.from(getApplicationContext()).notify(notificationCounter, builder.build());
		++notificationCounter;
		break;
		}
	}
	
	/**
	 * Handles RESERVE_LOCAL_PUSH: builds the alarm time from year, month, day, hour, minute and
	 * second, schedules a broadcast to LocalNotificationReceiver carrying the ID, title_text and
	 * time_text, then appends the ID to the stored list unless already present. A JSON error at
	 * any field is printed and nothing after it runs.
	 */
	public void procNativeCommands(final Commands cmd, int notificationId, String payload)
	{
		AlarmManager alarmManager;
		PendingIntent pendingIntent;
		Intent intent;
		int count;
		
		switch(cmd)
		{
		case RESERVE_LOCAL_PUSH:
		{
			Calendar cal = Calendar.getInstance();
		    try {
		        JSONObject json = new JSONObject(payload);

			    // JSON months are 1-based and Calendar months 0-based, so month 12 becomes 11.
			    // Calendar.set leaves the current millisecond field unchanged, and the default
			    // time zone applies.
			    cal.set(json.getInt("year"), json.getInt("month")-1, json.getInt("day"), json.getInt("hour"), json.getInt("minute"), json.getInt("second"));

			    intent = new Intent(getApplicationContext(), LocalNotificationReceiver.class);
			    intent.putExtra("scheduleID", notificationId);
			    intent.putExtra("scheduleTitleText", json.getString("title_text"));
			    intent.putExtra("scheduleTimeText", json.getString("time_text"));
			    // The request code is the schedule ID, and FLAG_UPDATE_CURRENT replaces the extras
			    // of an existing intent with that ID, so reserving an ID again reschedules it with
			    // the new texts.
			    pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), notificationId,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				// From KitKat set is inexact, so setExact keeps the alarm at the requested time
				// there.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
				} else {
					alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
				}
				
				// 既にローカルプッシュが同一IDでスケジュール登録済みの場合は何もせずリターン
				SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("local_push_schedlue_save_data", Context.MODE_PRIVATE).edit();
				// The alarm is already scheduled before this bookkeeping, so a duplicate ID still
				// updates its alarm but is not appended twice. Example: count 2 with IDs 5 and 9;
				// reserving 7 writes count 3 and local_push_schedlue_id_2 = 7, while reserving 9
				// changes nothing here.
				SharedPreferences pref= getApplicationContext().getSharedPreferences("local_push_schedlue_save_data", Context.MODE_PRIVATE);
				count = pref.getInt("local_push_schedlue_count", 0);
				// A negative count is logged and nothing is written, though the alarm stays set.
				if (count >= 0) {
					if (count > 0) {
						// 既にスケジュール登録済味かチェック
						for(int i = 0 ; i < count ; ++i){
							if (notificationId == pref.getInt("local_push_schedlue_id_" + i, 0)){
								DebugLogger.logDebug("MainActivity", "local_push_schedlue_id_: is already reserved. ID:" + notificationId);
								return;
							}
						}
					}
					// The new ID goes at index count, the first free slot; commit then writes
					// synchronously, so the read-back log below sees the new count.
					editor.putInt("local_push_schedlue_count", count+1);
					editor.putInt("local_push_schedlue_id_"+count, notificationId);
					// 変更を適応
					editor.commit();
					DebugLogger.logDebug("MainActivity", "local_push_schedlue_count: " + pref.getInt("local_push_schedlue_count", 0));
					for(int i = 0 ; i < pref.getInt("local_push_schedlue_count", 0) ; ++i){
						DebugLogger.logDebug("MainActivity", "local_push_schedlue_id_: " + pref.getInt("local_push_schedlue_id_"+i, 0));
					}
				} else {
					DebugLogger.logDebug("MainActivity", "local_push_schedlue_count is wrong value[" + count + "]");
					return;
				}
		        DebugLogger.logDebug("MainActivity", String.format("time: y:%d m:%d d:%d h:%d m:%d s:%d]", json.getInt("year"), json.getInt("month"), json.getInt("day"), json.getInt("hour"), json.getInt("minute"), json.getInt("second")));
	    	} catch(JSONException e) {
	    		e.printStackTrace();
	    		DebugLogger.logDebug("MainActivity", "procNativeCommands(): json error");
	        }
		
		}
		break;
		}
	}
	
	/**
	 * Accepts the four-argument form and performs no action for any command.
	 */
	public void procNativeCommands(final Commands cmd, String p1, String p2, boolean p3)
	{
	}
	
	/**
	 * LOGIN and SHOW_ACHIEVEMENT report to native code whether or not a game service exists;
	 * REPORT_ACHIEVEMENT unlocks when percent is exactly 100.0 and otherwise increments by
	 * percent, for example 50.0, with no native notify; RESET_ACHIEVEMENT does nothing.
	 */
	public void requestGameCenter(Commands cmd, String achievementId, boolean p2, float percent)
	{
		DebugLogger.logError("MainActivity", "requestGameCenter:" + cmd);
		switch(cmd) {
		case GAME_CENTER_LOGIN:
			Native.notifyGameCenterLoginResult();
			break;
			
		case GAME_CENTER_SHOW_ACHIEVEMENT:
			if (gameCenter != null) {
				gameCenter.showAchievements();
			}
			Native.notifyGameCenterShowAchievementResult();
			break;
		case GAME_CENTER_REPORT_ACHIEVEMENT:
			if (gameCenter != null) {
				if(percent != 100.0f){
					gameCenter.incrementAchievement(achievementId, percent);
				}else{
					gameCenter.unlockAchievement(achievementId);
				}
			}
			break;
		case GAME_CENTER_RESET_ACHIEVEMENT:
			break;
		}
	}

	/**
	 * Only PUSH_NOTIFY_REGIST_TOKEN reports success, with the current token or an empty string
	 * when none exists; every other command reports false with an empty token and takes no action.
	 */
	public void requestPushNotify(Commands cmd)
	{
		DebugLogger.logDebug("MainActivity", "requestPushNotify():" + cmd.ordinal());
		boolean resultFlag = false;
		String token = "";
		
		switch (cmd) {
		case PUSH_NOTIFY_REGIST_TOKEN:
			resultFlag = true;
			if (pushNotifier != null) {
				token = pushNotifier.getToken();
				if (token == null) token = "";
			}
			break;
		case PUSH_NOTIFY_UNREGIST_TOKEN:
			break;
		}
		
		Native.notifyPushNotifyResult(resultFlag, token);
	}

	/**
	 * Every command first needs a store manager; without one it gets RESULT_MANAGER_NULL. Buy
	 * needs item_id and developer_payload, consume needs purchase_token, the product list takes
	 * the raw payload without parsing it, and history takes nothing. Each failure returns through
	 * returnStoreResult with a code, and each async outcome, cancel included, arrives through a
	 * callback that calls returnStoreResult with the matching command.
	 */
	public void requestStore(Commands cmd, String payload)
	{
		JSONObject json;
		if (storeManager == null){
			returnStoreResult(cmd, StoreManager.RESULT_MANAGER_NULL, "manager is null.", "", "", null);
			return;
		}
		switch (cmd) {
		case STORE_BUY_PRODUCT:
		{
			try {
				json = new JSONObject(payload);
				DebugLogger.logDebug("MainActivity", "requestStore(): json:" + json.toString());
			} catch (JSONException e) {
				// もし、JSONObjectへの変換でエラーが出たら
				e.printStackTrace();
				DebugLogger.logDebug("MainActivity", "requestStore(): json error");
				returnStoreResult(cmd, StoreManager.RESULT_JSON_ERROR, "json error.", "", "", null);
				return;
			}
			String itemId;
			try {
				itemId = json.getString("item_id");
			} catch (JSONException e) {
				e.printStackTrace();
				DebugLogger.logDebug("MainActivity", "requestStore(): item_id json error");
				returnStoreResult(cmd, StoreManager.RESULT_JSON_ERROR, "json error.", "", "", null);
				return;
			}
			if (itemId == null){
				returnStoreResult(cmd, StoreManager.RESULT_INVALID_PARAMETER, "not find item_id from json.", "", "", null);
				return;
			}
			
			if ("PLAY_STORE".equals("PLAY_STORE")) {
				String payLoad;
				try {
					payLoad = json.getString("developer_payload");
				} catch (JSONException e) {
					e.printStackTrace();
					DebugLogger.logDebug("MainActivity", "requestStore(): developer_payload json error");
					returnStoreResult(cmd, StoreManager.RESULT_JSON_ERROR, "json error.", "", "", null);
					return;
				}
				StoreManager.CancelCallback cancelCallback = new StoreManager.CancelCallback() {

					@Override
					public void onCancel() {
						returnStoreResult(Commands.STORE_BUY_PRODUCT, StoreManager.RESULT_CANCELLED, "cancelled.", "", "", null);
					}
				};

				// On success the purchase data is Base64-encoded and returned with signature and
				// token as p1 to p3; a null item returns the code with empty strings.
				StoreManager.BuyCallback buyCallback = new StoreManager.BuyCallback() {
					@Override
					public void onResult(Integer error, StoreManager.StoreItem item) {
						if(item != null)
							returnStoreResult(Commands.STORE_BUY_PRODUCT, error, Base64.encodeToString(item.purchaseData.getBytes(), Base64.DEFAULT),
									item.dataSignature, item.purchaseToken, null);
						else
							returnStoreResult(Commands.STORE_BUY_PRODUCT, error, "", "", "", null);
					}
				};
				storeManager.buyProduct(itemId, payLoad, buyCallback, cancelCallback);
			} else if ("PLAY_STORE".equals("AU_MARKET")) {
				String commodity_id;
				try {
					commodity_id = json.getString("commodity_id");
				} catch (JSONException e) {
					e.printStackTrace();
					DebugLogger.logDebug("MainActivity", "requestStore(): commodity_id json error");
					returnStoreResult(cmd, StoreManager.RESULT_JSON_ERROR, "json error.", "", "", null);
					return;
				}
				String sessionInfo;
				try {
					sessionInfo = json.getString("summary");
				} catch (JSONException e) {
					e.printStackTrace();
					DebugLogger.logDebug("MainActivity", "requestStore(): summary json error");
					returnStoreResult(cmd, StoreManager.RESULT_JSON_ERROR, "json error.", "", "", null);
					return;
				}

				if (auBilling.bind() == false) {
					DebugLogger.logDebug("MainActivity", "requestStore(): unbind");
					returnStoreResult(Commands.STORE_BUY_PRODUCT, -111, "", "", "", null);
					return;
				}
				
				auMarketClient.authorize(this.getPackageName(), issueReceiptListener,
						itemId, commodity_id, sessionInfo);
			}
		}
			break;
		case STORE_CONSUME_PRODUCT:
			try {
				json = new JSONObject(payload);
				DebugLogger.logDebug("MainActivity", "requestStore(): json:" + json.toString());
				if ("PLAY_STORE".equals("PLAY_STORE")) {
					String consumeToken = json.getString("purchase_token");
					// 消費トークンがnullだったら、終了
					if (consumeToken == null) {
						returnStoreResult(cmd, StoreManager.RESULT_INVALID_PARAMETER, "not find purchase_token from json.", "", "", null);
						return;
					}
					
					StoreManager.CancelCallback cancelCallback = new StoreManager.CancelCallback() {
						@Override
						public void onCancel() {
							returnStoreResult(Commands.STORE_CONSUME_PRODUCT, StoreManager.RESULT_CANCELLED, "cancelled.", "", "", null);
						}
					};
	
					StoreManager.ConsumeCallback consumeCallback = new StoreManager.ConsumeCallback() {
						@Override
						public void onResult(Integer error, String p1) {
							// The consumed token is not echoed back: native code gets the code and
							// a fixed message.
							returnStoreResult(Commands.STORE_CONSUME_PRODUCT, error, "consume product finished", "", "", null);
						}
					};				
	
					// トークンがnullじゃなかったら処理
					storeManager.consumeProduct(consumeToken, consumeCallback, cancelCallback);
				} else if ("PLAY_STORE".equals("AU_MARKET")) {
					DebugLogger.logDebug("MainActivity", "STORE_CONSUME_PRODUCT");
					invalidateAuGameItems();
				}
			} catch (JSONException e) {
				// もし、JSONObjectへの変換でエラーが出たら
				e.printStackTrace();
				DebugLogger.logDebug("MainActivity", "requestStore(): json error");
				returnStoreResult(cmd, StoreManager.RESULT_JSON_ERROR, "json error.", "", "", null);
			}
			break;
		case SOTRE_CHECK_PRODUCT_LIST:
			// 商品一覧取得
			DebugLogger.logDebug("MainActivity", "requestStore(): SOTRE_CHECK_PRODUCT_LIST");
			if (payload == null) {
				returnStoreResult(cmd, StoreManager.RESULT_INVALID_PARAMETER, "request string is null.", "", "", null);
				return;
			}
			
			StoreManager.CancelCallback listCancelCallback = new StoreManager.CancelCallback() {
				public void onCancel() {
					returnStoreResult(Commands.SOTRE_CHECK_PRODUCT_LIST, StoreManager.RESULT_CANCELLED, "cancelled.", "", "", null);
				}
			};
			StoreManager.ConsumeCallback listCallback = new StoreManager.ConsumeCallback() {
				public void onResult(Integer error, String result) {
					returnStoreResult(Commands.SOTRE_CHECK_PRODUCT_LIST, error, result, "", "", null);
				}
			};
			// The payload string goes to checkProductList unparsed, and the callback's result
			// string becomes p1.
			storeManager.checkProductList(payload, listCallback, listCancelCallback);
			break;
		case STORE_CHECK_HISTORY:
			DebugLogger.logDebug("MainActivity", "requestStore(): STORE_CHECK_HISTORY");
			if ("PLAY_STORE".equals("PLAY_STORE")) {	
				StoreManager.CancelCallback cancelCallback = new StoreManager.CancelCallback() {
					public void onCancel() {
						returnStoreResult(Commands.STORE_CHECK_HISTORY, StoreManager.RESULT_CANCELLED, "cancelled.", "", "", null);
					}		
				};
		
				StoreManager.HistoryCallback historyCallback = new StoreManager.HistoryCallback() {
					@Override
					public void onResult(Integer error, ArrayList<StoreManager.StoreItem> items) {
						// Items go to returnStoreResult, which turns them into the JSON array.
						returnStoreResult(Commands.STORE_CHECK_HISTORY, error, "", "", "", items);
					}
				};
				storeManager.checkHistory(historyCallback, cancelCallback);
			} else if ("PLAY_STORE".equals("AU_MARKET")) {
				checkAuGameHistory();
			}
			break;
		default:
			returnStoreResult(cmd, StoreManager.RESULT_INVALID_PARAMETER, "not support cmd.", "", "", null);
			break;
		}
	}
	
	/**
	 * Binds the billing service, reporting -111 as STORE_CHECK_HISTORY if binding fails, then
	 * requests receipts with empty IDs and flag 1; replies come through issueReceiptListener.
	 */
	private void checkAuGameHistory()
	{
		DebugLogger.logDebug("MainActivity", "AuGameCheckHistory()");
		if (auBilling.bind() == false) {
			DebugLogger.logDebug("MainActivity", "requestStore(): unbind");
			returnStoreResult(Commands.STORE_CHECK_HISTORY, -111, "", "", "", null);
			return;
		}
                
		auMarketClient.authorizeWithFlags(this.getPackageName(), issueReceiptListener,
                "", "", "", 1);
	}

	/**
	 * For code 0 it parses the receipt XML, then on a new thread counts receipt elements with a
	 * non-empty item_id, unbinds, and reports the full receipt and signature if any exist or empty
	 * strings if none. -24 is reported as success code 0 with empty data, and other codes pass
	 * through with empty strings. An XML parse failure reports the code, then rethrows as
	 * RuntimeException on the caller's thread.
	 */
	private void handleConfirmHistoryReceipt(final int result, final String receipt, final String signature, Map<String, Object> data) {
		switch (result) {
		case 0:
			DebugLogger.logDebug("MainActivity", "setConfirmReceiptResult(): ALML_SUCCESS");
			DebugLogger.logInfo("MainActivity", String.format("receipt: %s", receipt));
			DebugLogger.logInfo("MainActivity", String.format("signature: %s", signature));
			final NodeList receipts;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Entity references are left unexpanded while parsing the receipt.
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();	
				Document inDoc = null;
				inDoc = builder.parse(new InputSource(new StringReader(receipt)));
				receipts = inDoc.getElementsByTagName("receipt");
				
			} catch (Exception e) {	
				returnStoreResult(Commands.STORE_CHECK_HISTORY, result, "", "", "", null);
				System.err.println(e);
				throw new RuntimeException(e);
			}

			// Synchronized list, filled by the worker thread started below.
			final List<String> itemIdList = Collections.synchronizedList(new ArrayList<String>());	
			Thread th = new Thread(new Runnable() {
				public void run() {
					int recepit_cnt = receipts.getLength();
					String[] array_item_id = new String[recepit_cnt];
					for(int i = 0; i < recepit_cnt; i++){
						Element element = (Element) receipts.item(i);
						String itemId = getChildText(element,  "item_id");
						String payDate = getChildText(element, "pay_date");
						Log.d("String itemId = ", itemId);
						Log.d("String payDate = ", payDate);
						if(!itemId.isEmpty()){
							itemIdList.add(itemId);
						}
					}
					
					for (String item_id_list : itemIdList) {
						DebugLogger.logDebug("MainActivity", "item_id_list: " + item_id_list);
					}
				
					if(itemIdList.isEmpty()){
						DebugLogger.logDebug("MainActivity", "confirmReceiptCheckHistory All Invalid");
						if(auBilling != null)	auBilling.unbind();
						returnStoreResult(Commands.STORE_CHECK_HISTORY, result, "", "", "", null);
					}else{
						// unbind処理
						if(auBilling != null)	auBilling.unbind();
						
						DebugLogger.logDebug("MainActivity", "confirmReceiptCheckHistory in thread");
						returnStoreResult(Commands.STORE_CHECK_HISTORY, result, receipt, signature, "", null);
					}
				}
			});
			// The notify happens from the worker thread, after this method has returned.
			th.start();
			return;
		case -24:
			// unbind処理
			if(auBilling != null)	auBilling.unbind();
			returnStoreResult(Commands.STORE_CHECK_HISTORY, 0, "", "", "", null);
			return;
		default:
			returnStoreResult(Commands.STORE_CHECK_HISTORY, result, "", "", "", null);
			break;
		}
	}

	/**
	 * Binds, reporting -111 if binding fails, then asks for the receipts through
	 * invalidateListener, whose onFailed goes to handleConfirmInvalidReceipt.
	 */
	private void invalidateAuGameItems() {
		DebugLogger.logDebug("MainActivity", "AuGameInvalidItems()");
		if (auBilling.bind() == false) {
			DebugLogger.logDebug("MainActivity", "requestStore(): unbind");
			returnStoreResult(Commands.STORE_CHECK_HISTORY, -111, "", "", "", null);
			return;
		}
		auMarketClient.authorizeWithFlags(this.getPackageName(), invalidateListener,
                "", "", "", 1);
	}
	
	/**
	 * Always unbinds first. Code 0 starts another round through invalidateAuGameItems, so items
	 * are invalidated one per round until handleConfirmInvalidReceipt finds no item IDs and
	 * reports; any other code ends the chain with that code as STORE_CONSUME_PRODUCT.
	 */
	private void handleInvalidateTaskResult(int result, Map<String, Object> data)
	{
		String msg;
		// unbind処理
		if(auBilling != null)	auBilling.unbind();
		
		if (result == 0) {
			msg = "購入";
			invalidateAuGameItems();
		} else {
			msg = "無効化に失敗";
			returnStoreResult(Commands.STORE_CONSUME_PRODUCT, result, "", "", "", null);
		}
		DebugLogger.logDebug("MainActivity", "invalidateItemInvalidTask(): " + msg);
	}
	
	/**
	 * Parses the receipts as handleConfirmHistoryReceipt does. With no item IDs it unbinds and
	 * reports the code; otherwise it rebinds and queries only the first item ID, whose session
	 * result continues the chain in handleInvalidateTaskResult. -24 is reported as 0, other codes
	 * pass through, and a parse failure reports then throws.
	 */
	private void handleConfirmInvalidReceipt(final int result, String receipt, String signature, Map<String, Object> data) {
		switch (result) {
		case 0:
			DebugLogger.logDebug("MainActivity", "confirmReceiptInvalidTask(): ALML_SUCCESS");
			DebugLogger.logInfo("MainActivity", String.format("receipt: %s", receipt));
			DebugLogger.logInfo("MainActivity", String.format("signature: %s", signature));
			final NodeList receipts;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				// get Receipts
				Document inDoc = null;
				inDoc = builder.parse(new InputSource(new StringReader(receipt)));
				receipts = inDoc.getElementsByTagName("receipt");
			} catch (Exception e) {
				returnStoreResult(Commands.STORE_CONSUME_PRODUCT, result, "", "", "", null);
				System.err.println(e);
				throw new RuntimeException(e);
			}
			final List<String> itemIdList = Collections.synchronizedList(new ArrayList<String>());
			// Read on the calling thread and captured for the worker's queryItem call.
			final String pkg = getPackageName();
			Thread th = new Thread(new Runnable() {
				public void run() {
					int recepit_cnt = receipts.getLength();
					String[] array_item_id = new String[recepit_cnt];
					for(int i = 0; i < recepit_cnt; i++){
						Element element = (Element) receipts.item(i);
						String itemId = getChildText(element,  "item_id");
						String payDate = getChildText(element, "pay_date");
						Log.d("String itemId = ", itemId);
						Log.d("String payDate = ", payDate);
						if(!itemId.isEmpty()){
							itemIdList.add(itemId);
						}
					}
					for (String item_id_list : itemIdList) {
						DebugLogger.logDebug("MainActivity", "item_id_list: " + item_id_list);
					}
					
					if(itemIdList.isEmpty()){
						DebugLogger.logDebug("MainActivity", "confirmReceiptInvalidTask All Invalid");
						// unbind処理
						if(auBilling != null)	auBilling.unbind();
						returnStoreResult(Commands.STORE_CONSUME_PRODUCT, result, "", "", "", null);
					}else{
						DebugLogger.logDebug("MainActivity", "confirmReceiptInvalidTask in thread");
						if (auBilling.bind() == false) {
							DebugLogger.logDebug("MainActivity", "requestStore(): unbind");
							returnStoreResult(Commands.STORE_CONSUME_PRODUCT, -111, "", "", "", null);
							return;
						}
						auMarketClient.queryItem(pkg, invalidateListener, itemIdList.get(0), "", "");
					}
				}
			});
			th.start();
			return;
		case -24:
			// unbind処理
			if(auBilling != null)	auBilling.unbind();
			returnStoreResult(Commands.STORE_CONSUME_PRODUCT, 0, "", "", "", null);
			return;
		default:
			returnStoreResult(Commands.STORE_CONSUME_PRODUCT, result, "", "", "", null);
			break;
		}
	}
	
	/**
	 * Forwards every result to both the store manager and the game service, when each exists.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (storeManager != null) {
			storeManager.handleActivityResult(requestCode, resultCode, data);
		}
		if (gameCenter != null) {
			gameCenter.onActivityResult(requestCode, resultCode);
		}
	}
	
	/**
	 * Pops one fragment from the back stack when there is one and otherwise does nothing, so this
	 * method never finishes the activity.
	 */
	@Override
	public void onBackPressed()
	{
		DebugLogger.logInfo("MainActivity", "onBackPressed()");
		
		final FragmentManager fm = getFragmentManager();
		if(fm == null) return;
		
		DebugLogger.logInfo("MainActivity", "  BackStackCount: " + fm.getBackStackEntryCount());
		if(fm.getBackStackEntryCount() > 0)
			fm.popBackStack();
	}

	/**
	 * Logging is enabled before the first log line. The native library is loaded before any other
	 * Native call here, then paths are bound and Native.initialize gets the UUID, ANDROID_ID,
	 * version and store type before this activity is bound and Java methods are resolved. Sound,
	 * store, push, game service and the cookie handler follow.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		DebugLogger.enabled = LoggerFactory.isLoggingEnabled(this);
		
		DebugLogger.logInfo("MainActivity", "onCreate()");
		
		super.onCreate(savedInstanceState);
		
		// アプリ起動時の回転可能状態設定
		this.orientationMode = -1;
		// orientationMode was just reset to -1, so this always requests an orientation for the
		// fresh instance.
		updateOrientation();		
		
		// requestWindowFeature must precede setContentView, or Android throws, so the window setup
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		setContentView(R.layout.activity_main);
		
		// Stays null if the package lookup throws, and loadApplication then receives null.
		String nativeLibraryDir = null;
		try {
	        nativeLibraryDir = getApplicationContext().
	                                getPackageManager().
	                                getApplicationInfo(this.getPackageName(), PackageManager.GET_SHARED_LIBRARY_FILES).
	                                    nativeLibraryDir;
	    } catch (NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    Native.loadApplication(nativeLibraryDir);
		
	    // ネイティブコードのために、ファイルのパスを登録する。
	    final String mountedMainPath = getIntent().getStringExtra("mountedMainPath");
		File directory = getFilesDir();
		File cacheDir = getCacheDir();
		// Paths are bound only when both directories resolve; mountedMainPath may be null if the
		// launching intent lacked the extra.
		if(directory != null && cacheDir != null)
			Native.bindAssetManager(directory.toString(), cacheDir.toString(), getAssets(), mountedMainPath);
		
		final String uuid = getSecureUUID(getApplicationContext());
		final String version = getAppVersion(getApplicationContext());
		final String deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		// Both operands are string literals that differ, so storeTypeId is 0 here.
		int storeTypeId = "PLAY_STORE".equals("AU_MARKET") ? 1 : 0; 
        Native.initialize(uuid, deviceId, version, storeTypeId);
        
		// Nativeコードのイベント通知用にこのActivityを登録。
		Native.bindMainActivity(this);
		
		Native.resolveJavaMethod();
		
		// サウンド（マウントしたメインOBBのdata/sound以下）と、マナーモード・ヘッドセットの通知。
		soundController = new SoundController();
		// The sound controller loads from the mounted path; the receiver gets its back reference
		// before registration so onReceive can reach soundController.
		soundController.initialize(getApplicationContext(), mountedMainPath);
		soundReceiver = new SoundStateReceiver();
		soundReceiver.activity = this;
		IntentFilter soundFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
		soundFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(soundReceiver, soundFilter);
		
		// 諸フラグの初期化
		layoutDone = false;
		resumedFromFocusLoss = false;
		
		DebugLogger.logDebug("MainActivity", "Market Type is PLAY_STORE");
		if ("PLAY_STORE".equals("PLAY_STORE")) {
			storeManager = new StoreManager();
			if (storeManager != null) {
				storeManager.initialize(this);
			}
		} else if ("PLAY_STORE".equals("AU_MARKET")) {
			auBilling = AlmlManager.getInstance();
			if (auBilling != null) auBilling.setContext(this);
			
			auMarketClient = auBilling.getAlmlClient();
			
			storeManager = new StoreManager();
			if (storeManager != null) {
				storeManager.initialize(this);
			}
		}	
		pushNotifier = new PushNotificationManager();
		if(pushNotifier != null)
			pushNotifier.initialize(this, getApplicationContext());
		
		// GameCenter
		if ("PLAY_STORE".equals("PLAY_STORE")) {
			gameCenter = new GameServiceManager();
			if (gameCenter != null) {
				gameCenter.connect(this);
			}
		}
		
		// Cookie
		java.net.CookieManager manager = new java.net.CookieManager();
		// A process-wide java.net.CookieManager becomes the default handler, so HttpURLConnection
		// keeps and sends cookies in memory for this process.
		CookieHandler.setDefault(manager);
		
		// getAdvertisingIdInfo blocks and must not run on the main thread, so a worker thread is
		// used; model and OS version are sent only after the advertising ID succeeds, since both
		// sit in the same try. Failures are only logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String errorMessage = "";
				
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
					Native.notifyAdvertisingID(adInfo.isLimitAdTrackingEnabled(), adInfo.getId());
					DebugLogger.logInfo("MainActivity", String.format("isLimitAdTrackingEnabled:%b", adInfo.isLimitAdTrackingEnabled()));
					DebugLogger.logInfo("MainActivity", String.format("AdvertisingID: %s", adInfo.getId()));
					String osVersion = String.format("%s(%d)", android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.SDK_INT);
					Native.notifyDeviceInfo(android.os.Build.MODEL, osVersion);
					DebugLogger.logInfo("MainActivity", "MODEL: " + android.os.Build.MODEL);
					DebugLogger.logInfo("MainActivity", "OS_VER: " + osVersion);
				} catch (IOException e) {
					errorMessage = "IOException : AdvertisingIdClient";
				} catch (IllegalStateException e) {
					errorMessage = "IllegalStateException : AdvertisingIdClient";
				} catch (GooglePlayServicesNotAvailableException e) {
					errorMessage = "GooglePlayServicesNotAvailableException : AdvertisingIdClient";
				} catch (GooglePlayServicesRepairableException e) {
					errorMessage = "GooglePlayServicesRepairableException : AdvertisingIdClient";
				} catch (NoClassDefFoundError e) {
					errorMessage =  "NoClassDefFoundError : AdvertisingIdClient";
				} finally {
					if (!errorMessage.isEmpty()) {
						DebugLogger.logInfo("MainActivity", errorMessage);
					}
				}
			}
		}).start();
	}
	
	/**
	 * Latest frame from onBitmapReady; cleared in onDestroy.
	 */
	private Bitmap captureBitmap = null;
	
	/**
	 * Tears down in order: sound receiver, sound, store, billing binding, handler (so later
	 * DEVICE_SLEEP posts are skipped), the view's scheduler thread, and finally native code before
	 * super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		DebugLogger.logInfo("MainActivity", "========================================");
		DebugLogger.logInfo("MainActivity", "========================================");
		DebugLogger.logInfo("MainActivity", "Info: MainActivity onDestroy()");
		DebugLogger.logInfo("MainActivity", "========================================");
		DebugLogger.logInfo("MainActivity", "========================================");
		
		if(soundReceiver != null)
			unregisterReceiver(soundReceiver);

		// release subclasses
		if(soundController != null) {
			soundController.release();
			soundController = null;
		}

		
		if(storeManager != null) {
			storeManager.release();
			storeManager = null;
		}
		if (auBilling != null) {
			auBilling.unbind();
			auBilling = null;
		}
		
		captureBitmap = null;
		handler = null;
		// The view's frame scheduler thread ends with the activity.
		MainView mainView = (MainView) findViewById(R.id.mainView1);
		if (mainView != null) mainView.scheduler.shutdownNow();
		
		Native.terminate();
		
		super.onDestroy();
		
		DebugLogger.logInfo("MainActivity", "  -> Destroyed!");
		
	}
	
	/**
	 * The back key is consumed and forwarded to native code; other keys get default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		DebugLogger.logInfo("MainActivity", "onKeyDown()");
		
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Native.notifyBackPressed();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLowMemory() {
		DebugLogger.logInfo("MainActivity", "onLowMemory()");
		super.onLowMemory();
		
		Native.notifyLowMemory();
	}

	/**
	 * setIntent makes later getIntent calls see this intent; mountedMainPath was read only in
	 * onCreate and is not reread.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		DebugLogger.logInfo("MainActivity", "onNewIntent()");
		super.onNewIntent(intent);
		setIntent(intent);
	}

	/**
	 * Sets resumedFromFocusLoss before anything else, stops the push receiver, then after super
	 * pauses sound and MainView, which pauses its GL rendering.
	 */
	@Override
	protected void onPause() {
		DebugLogger.logInfo("MainActivity", "onPause()");
		
		// resumedFromFocusLossフラグを設定しておく。
		// onWindowFocusChangedでポーズからの再開であることを確認するため。
		resumedFromFocusLoss = true;
		
		if (pushNotifier != null) {
			pushNotifier.unregisterReceiver();
		}
	
		super.onPause();
	
		// Stop all sounds to prevent these goes to background.
		if (soundController != null) {
			soundController.pause();
		}
		
		MainView mainView;
		mainView = (MainView)findViewById(R.id.mainView1);
		if (mainView != null) {
			mainView.onPause();
		}
		
		DebugLogger.logInfo("MainActivity", "   -> Paused!!!");
	}

	@Override
	protected void onRestart() {
		DebugLogger.logInfo("MainActivity", "onRestart()");
		super.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		DebugLogger.logInfo("MainActivity", "onRestoreInstanceState()");
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Mirrors onPause: sound and view resume, native code is told the app is active, and the push
	 * receiver is registered again.
	 */
	@Override
	protected void onResume() {
		DebugLogger.logInfo("MainActivity", "onResume()");
		savingState = false;
		super.onResume();
		// Resume sounds after restoring from background.
		if (soundController != null) {
			soundController.resume();
		}
		
		
		MainView mainView;
		mainView = (MainView)findViewById(R.id.mainView1);
		if (mainView != null) {
			mainView.onResume();
		}
		
		Native.notifyActiveApp();
		
		if (pushNotifier != null) {
			pushNotifier.registerReceiver();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		DebugLogger.logInfo("MainActivity", "onSaveInstanceState()");
		savingState = true;
		super.onSaveInstanceState(outState);
	}

	/**
	 * The game service follows the visible lifetime: started here and stopped in onStop, after
	 * which native code is told the app stopped.
	 */
	@Override
	protected void onStart() {
		DebugLogger.logInfo("MainActivity", "onStart()");
		super.onStart();
		if (gameCenter != null) {
			gameCenter.onStart();
		}
	}

	@Override
	protected void onStop() {
		DebugLogger.logInfo("MainActivity", "onStop()");
		super.onStop();
		if (gameCenter != null) {
			gameCenter.onStop();
		}
		Native.notifyStopApp();
	}
	
	/**
	 * Re-checks orientation on every focus change, since auto-rotate may have changed meanwhile.
	 * The first call sizes MainView once; focus gains are forwarded to native code except the
	 * first one after onPause.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		DebugLogger.logInfo("MainActivity", String.format("onWindowFocusChanged(%b)", hasFocus));
		
		super.onWindowFocusChanged(hasFocus);
		
		updateOrientation();
		
		MainView mainView;
		mainView = (MainView)findViewById(R.id.mainView1);
		
		if(mainView != null)
		{
			// レイアウトの調整処理（一回のみ）。
			if(!layoutDone)
			{
				RelativeLayout rootLayout = (RelativeLayout)findViewById(R.id.relativelayout1);
				if(rootLayout != null)
				{
					final int rootWidth = rootLayout.getWidth();
					final int rootHeight = rootLayout.getHeight();
					RelativeLayout.LayoutParams mainViewLayout = new RelativeLayout.LayoutParams(
							rootWidth, rootHeight);
					mainViewLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					mainViewLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					// Margins center the fitted size: if the root is 1920x1080 and fitSizeToAspect
					// returns 1776x999, the margins are 72 horizontally and 40 vertically, integer
					// division dropping the half pixel.
					Point size = MainView.fitSizeToAspect(rootWidth, rootHeight);
					final int paddingHorizontal = (rootWidth - size.x) / 2;
					final int paddingVertical = (rootHeight - size.y) / 2;
					mainViewLayout.setMargins(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
					mainView.setLayoutParams(mainViewLayout);
					mainView.bringToFront();
					mainView.setZOrderOnTop(false);
					mainView.setVisibility(View.VISIBLE);
					mainView.setBackgroundColor(Color.TRANSPARENT);
				}
				
				layoutDone = true;
			}
			
			if(hasFocus)
			{
				final int viewWidth = mainView.getWidth();
				final int viewHeight = mainView.getHeight();
				DebugLogger.logInfo("MainActivity", String.format("View: [width:%d height:%d]", viewWidth, viewHeight));
				
				// Any focus gain not following onPause, such as a dialog closing, is forwarded to
				// native code.
				if(!resumedFromFocusLoss)
				{
					Native.notifyWindowFocusChanged();
				}
				else
				{
					resumedFromFocusLoss = false;
				}
			}
		}
	}
	
	/**
	 * Only EDIT_TEXT acts; while a fragment tagged input_edit_text exists, further requests are
	 * ignored so only one input dialog shows.
	 */
	public void showEditText(Commands cmd, String str, int max, int max_line, int option)
	{
		switch(cmd)
		{
			case EDIT_TEXT:
			{
				final FragmentManager fm = getFragmentManager();
				if(fm == null) return;
				
				// Create and show the dialog.
				Fragment prev = fm.findFragmentByTag("input_edit_text");
				if (prev == null) {
					InputEditTextDialog newFragment = InputEditTextDialog.newInstance(str, max, max_line, option);
					newFragment.show(fm, "input_edit_text");
				}
			}
			break;
		}
	}
	
	/**
	 * Vibrate and silent ringer modes mute the controller and any other mode unmutes; headset
	 * state 0 or 1 sets the plug flag, while other states or other actions return without logging.
	 * activity must be set before registration, as onCreate does.
	 */
	private class SoundStateReceiver extends BroadcastReceiver {

		MainActivity activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			String tag = "";
			
			if(action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
				int ringerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1);
				
				if(ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
					tag = "VIBRATE";
					if(activity.soundController != null)
						activity.soundController.setMuted(true);
				} else if(ringerMode == AudioManager.RINGER_MODE_SILENT) {
					tag = "SILENT";
					if(activity.soundController != null)
						activity.soundController.setMuted(true);
				} else {
					tag = "ACTIVE";
					if(activity.soundController != null)
						activity.soundController.setMuted(false);
				}
			} else if(action.equals(Intent.ACTION_HEADSET_PLUG)) {
				int state = intent.getIntExtra("state", -1);
				
				if(state == 0) {
					tag = "HEADSET UNPLUGGED";
					if(activity.soundController != null)
						activity.soundController.setHeadsetPlugged(false);
				} else if(state == 1) {
					tag = "HEADSET PLUGGED";
					if(activity.soundController != null)
						activity.soundController.setHeadsetPlugged(true);
				} else {
					return;
				}
			} else {
				return;
			}
			
			DebugLogger.logError("MainActivity", tag);
		}
	}
	
	/**
	 * Commands exchanged between native code and this activity; values are passed to Native notify
	 * methods and their ordinals are logged, so inserting or reordering entries changes those
	 * ordinals.
	 */
	public enum Commands
	{
		INVALID,
		
		// Sounds
        BGM, SE, VOICE,
        
        // Web
        WEB_BROWSE, WEB_VIEW, DELETE_COOKIE,
        
        // FPS
        CHANGE_FPS,
        
        // Capture
        CAPTURE, CAPTURE_RESET,
        
        // Multi Touch
        MULTI_TOUCH,
        
        // DeviceSleep
        DEVICE_SLEEP,
        
        // SimpleTextInfo
        EDIT_TEXT,
        
        // HttpConnection
        HTTP_CONNECTION,

        // ストアAPI
        STORE_BUY_PRODUCT, //商品購入コマンド
        SOTRE_CHECK_PRODUCT_LIST, //商品一覧取得コマンド
        STORE_CONSUME_PRODUCT,//購入済商品の消費コマンド
        STORE_CHECK_HISTORY,//購入済情報取得コマンド
        
        // GameCenter
        GAME_CENTER_SHOW_ACHIEVEMENT,
        GAME_CENTER_REPORT_ACHIEVEMENT,
        GAME_CENTER_RESET_ACHIEVEMENT,

        // Push通知
        PUSH_NOTIFY_REGIST_TOKEN,
        PUSH_NOTIFY_UNREGIST_TOKEN,
        
        // EffectMeasurement
        EFFECT_MEASUREMENT_SEND_LTV,
        
        // Copy
        COPY_PASTE_COPY,
        
        // Sound State
        SILENT_MODE,

        // GameCenter
        GAME_CENTER_LOGIN,
		FINISH_APP,
		DISP_TOAST,
		RESERVE_LOCAL_PUSH,
		CANCEL_LOCAL_PUSH,
		REQUEST_LOCAL_PUSH_SCHEDULE,
		
		LOAD_NATIVE_INTEGER,
		SAVE_NATIVE_INTEGER
	}
}
