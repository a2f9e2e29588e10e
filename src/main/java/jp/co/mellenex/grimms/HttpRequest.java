/*
 * Holds the method, URL, declared content length and body bytes of one request.
 */
package jp.co.mellenex.grimms;

public class HttpRequest {
	String method;
	String url;
	int contentLength;
	byte body[];
}
