// Stand-in for the interface of Google Play's in-app billing service (version 3), a host service
// in the Play Store app (package com.android.vending) that is not part of this build. Only the
// calls jp.co.mellenex.grimms.StoreManager makes, in the service's order.
package com.android.vending.billing;

import android.os.Bundle;

interface IInAppBillingService {
	// Response code: 0 when this API version and item type ("inapp") are supported.
	int isBillingSupported(int apiVersion, String packageName, String type);

	// skusBundle: ITEM_ID_LIST (String list). Answer: RESPONSE_CODE, DETAILS_LIST (JSON strings).
	Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

	// Answer: RESPONSE_CODE, BUY_INTENT (a PendingIntent for the buy screen).
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

	// Answer: RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST,
	// INAPP_DATA_SIGNATURE_LIST and INAPP_CONTINUATION_TOKEN when more follow.
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

	// Response code: 0 when the purchase was consumed.
	int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
