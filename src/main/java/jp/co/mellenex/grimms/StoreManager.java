package jp.co.mellenex.grimms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play in-app billing (version 3) for the engine. initialize binds the billing service of
 * the Play Store app; buy, consume, product list and history are calls on that service, run one
 * after another on AsyncTask's background thread. The buy screen is started from the activity,
 * and its answer comes back through the activity's onActivityResult to handleActivityResult.
 * Every callback is called on the main thread. Requests made before the service is connected
 * wait for it; without a service they are answered with RESULT_SERVICE_UNAVAILABLE. release
 * answers every request still waiting through its CancelCallback.
 */
public class StoreManager
{
	private static final String TAG = "StoreManager";

	// Response codes of the billing service (RESPONSE_CODE).
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_SERVICE_UNAVAILABLE = 2;
	public static final int RESULT_ERROR = 6;

	// Codes of this manager and its caller.
	public static final int RESULT_MANAGER_NULL = -1001;
	public static final int RESULT_JSON_ERROR = -1002;
	public static final int RESULT_INVALID_PARAMETER = -1003;
	public static final int RESULT_CANCELLED = -1004;

	// Request code of the buy screen, seen again in handleActivityResult.
	public static final int REQUEST_CODE_BUY = 1001;

	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String BILLING_PACKAGE = "com.android.vending";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	// getSkuDetails takes at most this many ids in one call.
	private static final int SKU_DETAILS_MAX = 20;

	public interface BuyCallback
	{
		void onResult(Integer error, StoreItem item);
	}

	public interface ConsumeCallback
	{
		void onResult(Integer error, String result);
	}

	public interface HistoryCallback
	{
		void onResult(Integer error, ArrayList<StoreItem> items);
	}

	public interface CancelCallback
	{
		void onCancel();
	}

	/**
	 * One purchase: the purchase data JSON as the service gave it, its signature, and the
	 * purchaseToken read from the data.
	 */
	public static class StoreItem
	{
		public String purchaseData;
		public String dataSignature;
		public String purchaseToken;

		StoreItem(String purchaseData, String dataSignature) throws JSONException
		{
			this.purchaseData = purchaseData;
			this.dataSignature = dataSignature;
			this.purchaseToken = new JSONObject(purchaseData).getString("purchaseToken");
		}
	}

	private Activity activity = null;
	private String packageName = null;
	private Handler mainHandler = null;
	private ServiceConnection connection = null;
	private IInAppBillingService service = null;
	// null until the service has answered isBillingSupported (or is known to be missing).
	private Integer setupResult = null;
	private boolean released = false;

	// Requests waiting for the service, and requests running on it.
	private ArrayList<Request> waiting = new ArrayList<Request>();
	private ArrayList<Request> running = new ArrayList<Request>();

	// The buy whose screen is showing.
	private BuyCallback buyCallback = null;
	private CancelCallback buyCancelCallback = null;

	/**
	 * A call on the service. call runs on the background thread and returns a result code;
	 * answer runs on the main thread with it.
	 */
	private abstract class Request extends AsyncTask<Void, Void, Integer>
	{
		private final CancelCallback cancelCallback;
		private IInAppBillingService target = null;

		Request(CancelCallback cancelCallback)
		{
			this.cancelCallback = cancelCallback;
		}

		protected abstract int call(IInAppBillingService service) throws RemoteException, JSONException;

		protected abstract void answer(int result);

		@Override
		protected Integer doInBackground(Void... params)
		{
			try {
				return call(target);
			} catch (RemoteException e) {
				DebugLogger.logError(TAG, "billing service call failed: " + e);
				return RESULT_SERVICE_UNAVAILABLE;
			} catch (JSONException e) {
				DebugLogger.logError(TAG, "billing service answer is not JSON: " + e);
				return RESULT_JSON_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			// Not running any more: release() has answered it as cancelled.
			if (!running.remove(this))
				return;
			DebugLogger.logDebug(TAG, "request finished: " + result);
			answer(result);
		}
	}

	public void initialize(Activity activity)
	{
		this.activity = activity;
		this.packageName = activity.getPackageName();
		this.mainHandler = new Handler(Looper.getMainLooper());

		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				if (released)
					return;
				if (binder == null) {
					DebugLogger.logError(TAG, "billing service gave no binder");
					finishSetup(RESULT_SERVICE_UNAVAILABLE);
					return;
				}
				DebugLogger.logInfo(TAG, "billing service connected");
				service = IInAppBillingService.Stub.asInterface(binder);
				checkBillingSupported(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				DebugLogger.logInfo(TAG, "billing service disconnected");
				service = null;
				setupResult = RESULT_SERVICE_UNAVAILABLE;
			}
		};

		boolean bound = false;
		try {
			Intent intent = new Intent(BIND_ACTION).setPackage(BILLING_PACKAGE);
			bound = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			DebugLogger.logError(TAG, "bindService: " + e);
		}
		if (!bound) {
			DebugLogger.logError(TAG, "billing service is not available");
			finishSetup(RESULT_SERVICE_UNAVAILABLE);
		}
	}

	public void release()
	{
		DebugLogger.logInfo(TAG, "release()");
		released = true;

		ArrayList<Request> unanswered = new ArrayList<Request>(waiting);
		unanswered.addAll(running);
		waiting.clear();
		running.clear();
		for (Request request : unanswered)
			request.cancelCallback.onCancel();

		if (buyCancelCallback != null) {
			CancelCallback cancelCallback = buyCancelCallback;
			buyCallback = null;
			buyCancelCallback = null;
			cancelCallback.onCancel();
		}

		if (connection != null && activity != null) {
			try {
				activity.unbindService(connection);
			} catch (IllegalArgumentException e) {
				DebugLogger.logDebug(TAG, "unbindService: " + e);
			}
		}
		connection = null;
		service = null;
		activity = null;
	}

	/**
	 * The buy screen's answer: RESPONSE_CODE, INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != REQUEST_CODE_BUY || buyCallback == null)
			return;
		BuyCallback callback = buyCallback;
		CancelCallback cancelCallback = buyCancelCallback;
		buyCallback = null;
		buyCancelCallback = null;

		int response = data != null ? responseCode(data.getExtras()) : RESULT_ERROR;
		DebugLogger.logDebug(TAG, "handleActivityResult(): resultCode:" + resultCode + " response:" + response);
		if (resultCode == Activity.RESULT_CANCELED || response == RESULT_USER_CANCELED) {
			cancelCallback.onCancel();
			return;
		}
		if (resultCode != Activity.RESULT_OK || response != RESULT_OK) {
			callback.onResult(response != RESULT_OK ? response : RESULT_ERROR, null);
			return;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (purchaseData == null || dataSignature == null) {
			DebugLogger.logError(TAG, "buy answer without purchase data or signature");
			callback.onResult(RESULT_ERROR, null);
			return;
		}
		StoreItem item;
		try {
			item = new StoreItem(purchaseData, dataSignature);
		} catch (JSONException e) {
			DebugLogger.logError(TAG, "purchase data is not JSON with a purchaseToken: " + e);
			callback.onResult(RESULT_JSON_ERROR, null);
			return;
		}
		callback.onResult(RESULT_OK, item);
	}

	public void buyProduct(final String itemId, final String developerPayload, final BuyCallback callback, final CancelCallback cancelCallback)
	{
		DebugLogger.logDebug(TAG, "buyProduct(): " + itemId);
		start(new Request(cancelCallback) {
			private PendingIntent buyIntent = null;

			@Override
			protected int call(IInAppBillingService service) throws RemoteException
			{
				Bundle answer = service.getBuyIntent(API_VERSION, packageName, itemId, ITEM_TYPE_INAPP, developerPayload);
				int result = responseCode(answer);
				if (result == RESULT_OK)
					buyIntent = (PendingIntent)answer.getParcelable("BUY_INTENT");
				return result;
			}

			@Override
			protected void answer(int result)
			{
				if (result == RESULT_OK && buyIntent == null)
					result = RESULT_ERROR;
				if (result != RESULT_OK) {
					callback.onResult(result, null);
					return;
				}
				// One buy screen at a time: an earlier one left unanswered is cancelled.
				if (buyCancelCallback != null)
					buyCancelCallback.onCancel();
				buyCallback = callback;
				buyCancelCallback = cancelCallback;
				try {
					activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE_BUY, new Intent(), 0, 0, 0);
				} catch (IntentSender.SendIntentException e) {
					DebugLogger.logError(TAG, "buy screen: " + e);
					buyCallback = null;
					buyCancelCallback = null;
					callback.onResult(RESULT_ERROR, null);
				}
			}
		});
	}

	/**
	 * The callback gets the service's response code and the token.
	 */
	public void consumeProduct(final String purchaseToken, final ConsumeCallback callback, CancelCallback cancelCallback)
	{
		DebugLogger.logDebug(TAG, "consumeProduct(): " + purchaseToken);
		start(new Request(cancelCallback) {
			@Override
			protected int call(IInAppBillingService service) throws RemoteException
			{
				return service.consumePurchase(API_VERSION, packageName, purchaseToken);
			}

			@Override
			protected void answer(int result)
			{
				callback.onResult(result, purchaseToken);
			}
		});
	}

	/**
	 * json: {"item_id_list":["id", ...]}. The callback gets a JSON array of the details the
	 * service has for those ids (its DETAILS_LIST objects: productId, price, title, ...), or ""
	 * with an error code.
	 */
	public void checkProductList(String json, final ConsumeCallback callback, CancelCallback cancelCallback)
	{
		DebugLogger.logDebug(TAG, "checkProductList(): " + json);
		final ArrayList<String> itemIds = new ArrayList<String>();
		try {
			JSONArray list = new JSONObject(json).optJSONArray("item_id_list");
			if (list == null) {
				post(callback, RESULT_INVALID_PARAMETER, "not find item_id_list from json.");
				return;
			}
			for (int i = 0; i < list.length(); i++)
				itemIds.add(list.getString(i));
		} catch (JSONException e) {
			DebugLogger.logError(TAG, "checkProductList(): json error: " + e);
			post(callback, RESULT_JSON_ERROR, "json error.");
			return;
		}

		start(new Request(cancelCallback) {
			private JSONArray details = new JSONArray();

			@Override
			protected int call(IInAppBillingService service) throws RemoteException, JSONException
			{
				for (int from = 0; from < itemIds.size(); from += SKU_DETAILS_MAX) {
					Bundle request = new Bundle();
					request.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(itemIds.subList(from, Math.min(from + SKU_DETAILS_MAX, itemIds.size()))));
					Bundle answer = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, request);
					int result = responseCode(answer);
					if (result != RESULT_OK)
						return result;
					ArrayList<String> list = answer.getStringArrayList("DETAILS_LIST");
					if (list == null)
						return RESULT_ERROR;
					for (String detail : list)
						details.put(new JSONObject(detail));
				}
				return RESULT_OK;
			}

			@Override
			protected void answer(int result)
			{
				callback.onResult(result, result == RESULT_OK ? details.toString() : "");
			}
		});
	}

	/**
	 * The callback gets the owned purchases (all pages of getPurchases), or null with an error code.
	 */
	public void checkHistory(final HistoryCallback callback, CancelCallback cancelCallback)
	{
		DebugLogger.logDebug(TAG, "checkHistory()");
		start(new Request(cancelCallback) {
			private ArrayList<StoreItem> items = new ArrayList<StoreItem>();

			@Override
			protected int call(IInAppBillingService service) throws RemoteException, JSONException
			{
				String continuationToken = null;
				do {
					Bundle answer = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continuationToken);
					int result = responseCode(answer);
					if (result != RESULT_OK)
						return result;
					ArrayList<String> dataList = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatureList = answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					if (dataList == null || signatureList == null || dataList.size() != signatureList.size())
						return RESULT_ERROR;
					for (int i = 0; i < dataList.size(); i++)
						items.add(new StoreItem(dataList.get(i), signatureList.get(i)));
					continuationToken = answer.getString("INAPP_CONTINUATION_TOKEN");
				} while (continuationToken != null && !continuationToken.isEmpty());
				return RESULT_OK;
			}

			@Override
			protected void answer(int result)
			{
				callback.onResult(result, result == RESULT_OK ? items : null);
			}
		});
	}

	// The service leaves RESPONSE_CODE out of some answers that are OK; it is an Integer or a Long.
	private static int responseCode(Bundle bundle)
	{
		if (bundle == null)
			return RESULT_ERROR;
		Object code = bundle.get("RESPONSE_CODE");
		if (code == null)
			return RESULT_OK;
		if (code instanceof Number)
			return ((Number)code).intValue();
		return RESULT_ERROR;
	}

	// Requests arrive on the engine's thread: they are handled on the main thread.
	private void start(final Request request)
	{
		mainHandler.post(new Runnable() {
			@Override
			public void run()
			{
				if (released) {
					request.cancelCallback.onCancel();
					return;
				}
				if (setupResult == null) {
					waiting.add(request);
					return;
				}
				startNow(request);
			}
		});
	}

	private void post(final ConsumeCallback callback, final int error, final String result)
	{
		mainHandler.post(new Runnable() {
			@Override
			public void run()
			{
				callback.onResult(error, result);
			}
		});
	}

	private void startNow(Request request)
	{
		if (setupResult != RESULT_OK || service == null) {
			request.answer(setupResult != RESULT_OK ? setupResult : RESULT_SERVICE_UNAVAILABLE);
			return;
		}
		request.target = service;
		running.add(request);
		request.execute();
	}

	private void checkBillingSupported(final IInAppBillingService connected)
	{
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params)
			{
				try {
					return connected.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					DebugLogger.logError(TAG, "isBillingSupported: " + e);
					return RESULT_SERVICE_UNAVAILABLE;
				}
			}

			@Override
			protected void onPostExecute(Integer result)
			{
				if (released || connected != service)
					return;
				DebugLogger.logInfo(TAG, "isBillingSupported: " + result);
				finishSetup(result);
			}
		}.execute();
	}

	private void finishSetup(int result)
	{
		setupResult = result;
		ArrayList<Request> requests = new ArrayList<Request>(waiting);
		waiting.clear();
		for (Request request : requests)
			startNow(request);
	}
}
