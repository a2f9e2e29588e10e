/*
 * Holds a reply's status code, number of bytes read and body bytes.
 */
package jp.co.mellenex.grimms;

public class HttpResponse {
	int statusCode;
	int receivedBytes;
	byte body[];
}
