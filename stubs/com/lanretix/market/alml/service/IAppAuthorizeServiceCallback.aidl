// Stand-in for the callback interface of the market app's authorization service (package
// com.lanretix.market), which is not part of this build. Only the methods
// com.lanretix.market.alml.client.AuthorizeClient implements; the service calls them without
// waiting.
package com.lanretix.market.alml.service;

oneway interface IAppAuthorizeServiceCallback {
	void onFirstResult(int errorCode, String accountId, String appPackage, in Map data);

	void onSecondResult(int errorCode, String authItemId, in Map data);

	void onSessionSuccess(int errorCode, in Map data);

	// Result of authorize.
	void onAuthorized(int errorCode, String accountId, String authItemId, in Map data);

	void onSessionError(int errorCode, in Map data);

	// Result of authorize when the authorization was renewed.
	void onUpdated(int errorCode, String accountId, String authItemId, in Map data);

	// Result of queryItem.
	void onSessionResult(int errorCode, in Map data);

	// Result of authorize when it was refused.
	void onFailed(int errorCode, String accountId, String authItemId, in Map data);

	void onThirdResult(int errorCode, String authItemId, String appPackage, in Map data);
}
