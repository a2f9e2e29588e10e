/*
 * Holds a fixed list of six host names as a public static string array.
 */
package jp.co.mellenex.grimms;

public class AllowedHosts {
	public static final String[] hosts = {
		"cache.game-title.example",
		"cache.account-service.example",
		"short-link.example",
		"publisher.example",
		"www.game-title.example",
		"portal.game-title.example"
	};
}
