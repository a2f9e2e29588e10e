/*
 * Stand-in for Google Play's in-app billing service (version 3): the service the Play Store app
 * (package com.android.vending) serves for the action
 * "com.android.vending.billing.InAppBillingService.BIND", a host service that is not part of
 * this build. It answers unpaid: nothing is owned, the buy screen it hands out is never answered
 * (whoever starts it feeds RESULT_CANCELED back), and consuming an item not owned fails with
 * ITEM_NOT_OWNED. Product details are only those a test gave with addProduct, and only a test's
 * own recordPurchase makes an item owned. reset() clears both.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStandInService extends Service
{
	// Action of the buy screen's intent; no activity answers it.
	public static final String ACTION_BUY_SCREEN = "com.android.vending.billing.standin.BUY_SCREEN";

	private static final int OK = 0;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_UNAVAILABLE = 4;
	private static final int DEVELOPER_ERROR = 5;
	private static final int ITEM_ALREADY_OWNED = 7;
	private static final int ITEM_NOT_OWNED = 8;

	// productId -> details JSON.
	private static final Map<String, String> products = new LinkedHashMap<String, String>();
	// purchaseToken -> purchase.
	private static final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();
	private static int orderCount = 0;

	private static class Purchase
	{
		final String productId;
		final String data;
		final String signature;

		Purchase(String productId, String data, String signature)
		{
			this.productId = productId;
			this.data = data;
			this.signature = signature;
		}
	}

	/**
	 * Makes a product known: getSkuDetails answers it, getBuyIntent sells it.
	 */
	public static synchronized void addProduct(String productId, String title, String price)
	{
		try {
			JSONObject details = new JSONObject();
			details.put("productId", productId);
			details.put("type", "inapp");
			details.put("title", title);
			details.put("price", price);
			products.put(productId, details.toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Records a completed purchase, as the buy screen would after payment, and returns that
	 * screen's result data: RESPONSE_CODE 0, INAPP_PURCHASE_DATA (JSON with a new purchaseToken)
	 * and INAPP_DATA_SIGNATURE, to be given to onActivityResult with RESULT_OK.
	 */
	public static synchronized Intent recordPurchase(String productId, String developerPayload)
	{
		String token = UUID.randomUUID().toString();
		String data;
		try {
			JSONObject json = new JSONObject();
			json.put("orderId", String.format("STANDIN.%04d", ++orderCount));
			json.put("productId", productId);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseState", 0);
			json.put("developerPayload", developerPayload);
			json.put("purchaseToken", token);
			data = json.toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		String signature = sign(data);
		purchases.put(token, new Purchase(productId, data, signature));
		return new Intent()
			.putExtra("RESPONSE_CODE", OK)
			.putExtra("INAPP_PURCHASE_DATA", data)
			.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	public static synchronized void reset()
	{
		products.clear();
		purchases.clear();
		orderCount = 0;
	}

	// Not Play's RSA signature (its key is Google's): the Base64 SHA-256 digest of the data.
	private static String sign(String data)
	{
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean supported(int apiVersion, String type)
	{
		return apiVersion >= 3 && "inapp".equals(type);
	}

	private static boolean owned(String productId)
	{
		for (Purchase purchase : purchases.values()) {
			if (purchase.productId.equals(productId))
				return true;
		}
		return false;
	}

	private static Bundle answer(int responseCode)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", responseCode);
		return bundle;
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type)
		{
			return supported(apiVersion, type) ? OK : BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
		{
			synchronized (BillingStandInService.class) {
				if (!supported(apiVersion, type))
					return answer(BILLING_UNAVAILABLE);
				ArrayList<String> ids = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
				if (ids == null)
					return answer(DEVELOPER_ERROR);
				ArrayList<String> details = new ArrayList<String>();
				for (String id : ids) {
					if (products.containsKey(id))
						details.add(products.get(id));
				}
				Bundle bundle = answer(OK);
				bundle.putStringArrayList("DETAILS_LIST", details);
				return bundle;
			}
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			synchronized (BillingStandInService.class) {
				if (!supported(apiVersion, type))
					return answer(BILLING_UNAVAILABLE);
				if (!products.containsKey(sku))
					return answer(ITEM_UNAVAILABLE);
				if (owned(sku))
					return answer(ITEM_ALREADY_OWNED);
			}
			Intent screen = new Intent(ACTION_BUY_SCREEN)
				.putExtra("packageName", packageName)
				.putExtra("productId", sku)
				.putExtra("developerPayload", developerPayload);
			Bundle bundle = answer(OK);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingStandInService.this, 0, screen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			synchronized (BillingStandInService.class) {
				if (!supported(apiVersion, type))
					return answer(BILLING_UNAVAILABLE);
				ArrayList<String> items = new ArrayList<String>();
				ArrayList<String> data = new ArrayList<String>();
				ArrayList<String> signatures = new ArrayList<String>();
				for (Purchase purchase : purchases.values()) {
					items.add(purchase.productId);
					data.add(purchase.data);
					signatures.add(purchase.signature);
				}
				Bundle bundle = answer(OK);
				bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
				bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
				return bundle;
			}
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			synchronized (BillingStandInService.class) {
				if (apiVersion < 3)
					return BILLING_UNAVAILABLE;
				return purchases.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
}
