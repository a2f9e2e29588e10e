// Stand-in for the authorization service interface of the market app (package
// com.lanretix.market), which is not part of this build. Only the calls
// com.lanretix.market.alml.client.AuthorizeClient makes; every answer comes back through the
// callback, so the calls do not wait for it.
package com.lanretix.market.alml.service;

import com.lanretix.market.alml.service.IAppAuthorizeServiceCallback;

interface IAppAuthorizeService {
	// Authorizes the item for the app; the answer comes through callback.onAuthorized
	// (or onUpdated / onFailed). AuthorizeClient.authorize passes flags 1.
	oneway void authorize(String appKey, IAppAuthorizeServiceCallback callback,
			String authItemId, String authItemName, String extra, int flags);

	// The same with the caller's flags.
	oneway void authorizeWithFlags(String appKey, IAppAuthorizeServiceCallback callback,
			String authItemId, String authItemName, String extra, int flags);

	// Asks for the item's information; the answer comes through callback.onSessionResult.
	// AuthorizeClient.queryItem passes flags 9.
	oneway void queryItem(String appKey, IAppAuthorizeServiceCallback callback,
			String authItemId, String authItemName, String extra, int flags);
}
