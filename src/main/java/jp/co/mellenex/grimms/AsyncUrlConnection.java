/*
 * Runs one HTTP or HTTPS request on an AsyncTask worker thread and returns an HttpResponse with
 * status code, byte count and body. Setters store the user agent, extra headers, credentials,
 * client certificate and trust option in fields before execute. doInBackground passes the request
 * array to executeRequest, which picks the plain or TLS path from the URL scheme and reads the
 * whole reply into memory. onPostExecute then calls deliverResult, which hands the response to the
 * result listener on the main thread. Failures are logged rather than thrown, and a failure before
 * any body is read gives statusCode 0.
 */
package jp.co.mellenex.grimms;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AsyncUrlConnection extends AsyncTask {

	/**
	 * Called on the main thread from onPreExecute, before the worker thread starts the request.
	 */
	public interface PreExecuteListener {
		public void onPreExecute();
	}

	/**
	 * Receives the finished response on the main thread; AsyncTask calls onCancelled instead of
	 * onPostExecute for a cancelled task, so this is then skipped.
	 */
	public interface ResultListener {
		public void onResult(HttpResponse response);
	}

	/**
	 * Receives only the first value of each progress update.
	 */
	public interface ProgressListener {
		public void onProgress(int progress);
	}

	/**
	 * Called from onCancelled, in place of the result listener, when the task was cancelled.
	 */
	public interface CancelListener {
		public void onCancel();
	}

	private String userAgent = null;
	/**
	 * When true and no CA stream is set, an HTTPS request falls back to the platform trust
	 * managers and sets the default hostname verifier on the connection.
	 */
	private boolean trustAllHosts = false;
	/**
	 * Parsed as a single X.509 certificate that becomes the only trust entry for HTTPS requests.
	 */
	private InputStream caCertStream = null;
	/**
	 * Loaded as a PKCS12 keystore during each HTTPS request on the worker thread, so the stream
	 * must still be open and unread at that point.
	 */
	private InputStream clientCertStream = null;
	private String clientCertPassword = null;
	private String username = null;
	private String password = null;
	/**
	 * Applied after User-Agent and Authorization, so an entry with either name replaces the value
	 * those settings produced.
	 */
	private Map<String,String> headers = new HashMap<>();
	private PreExecuteListener preExecuteListener = null;
	private ResultListener resultListener = null;
	private ProgressListener progressListener = null;
	private CancelListener cancelListener = null;

	/**
	 * Uses only the first HttpRequest and ignores any others. Always returns a response object: an
	 * empty argument array or a malformed URL returns statusCode 0, receivedBytes 0 and a null
	 * body.
	 */
	private HttpResponse executeRequest(HttpRequest... arguments) {
		HttpResponse response = new HttpResponse();
		response.statusCode = 0;
		response.receivedBytes = 0;
		response.body = null;
		try {
			//check parameters
			if (arguments.length == 0) {
				DebugLogger.logInfo("AsyncUrlConnection", "Too few arguments to execute(...)");
				return response;
			}
			String method = arguments[0].method;
			String url = arguments[0].url;
			HttpRequest request = arguments[0];
			URL requestUrl = new URL(url);
			try {
				//設定
				configureKeepAlive();	//Keepaliveの設定
				//開始
				DebugLogger.logInfo("AsyncUrlConnection", String.format("Sending '%s' request to URL:%s", method, url));
				InputStream is = null;
				if (url.startsWith("http:")) {
					is = openHttpConnection(method, requestUrl, request, response);
				} else if (url.startsWith("https:")) {
					is = openHttpsConnection(method, requestUrl, request, response);
				}

				//返信
				DebugLogger.logInfo("AsyncUrlConnection", String.format("Response status code : %d",response.statusCode));

				if (is != null) {
					ByteArrayOutputStream result = new ByteArrayOutputStream();
					byte[] b = new byte[1024];
					int count;

					// Reads in 1024-byte chunks until read returns -1; a 2500-byte body takes at
					// least three reads and ends with receivedBytes 2500.
					while (true) {
						count = is.read(b);
						if (count < 0) {
							break;
						}
						result.write(b,0, count);
						response.receivedBytes += count;
					}
					response.body = result.toByteArray();
					is.close();
				} else {
					DebugLogger.logInfo("AsyncUrlConnection","Responce is null");
				}
			} catch (SocketException e) {
				DebugLogger.logDebug("AsyncUrlConnection", "doInBackground SocketException");
				e.printStackTrace();
				// The body is still null when the failure came before or during reading, so the
				// status and any partial byte count are reset to 0. Only a failure after the body
				// was fully stored, such as in close, keeps the real status.
				if (response.body == null) {
					response.statusCode = 0;
					response.receivedBytes = 0;
				}
			} catch (IOException e) {
				DebugLogger.logDebug("AsyncUrlConnection", "doInBackground IOException");
				e.printStackTrace();
				if (response.body == null) {
					response.statusCode = 0;
					response.receivedBytes = 0;
				}
			}
		} catch (MalformedURLException e) {
			DebugLogger.logDebug("AsyncUrlConnection", "doInBackground MalformedURLException");
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Sets a process-wide system property, and only below API level 8, so connection reuse is
	 * turned off for every later connection in the process, not just this one.
	 */
	private void configureKeepAlive() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * Returns the body stream, or the error stream when getInputStream throws
	 * FileNotFoundException for an error status. Returns null on any other IOException, including
	 * a method rejected in configureConnection; statusCode may already hold the server's code by
	 * then.
	 */
	private InputStream openHttpConnection(String method, URL url, HttpRequest request, HttpResponse response) {
		InputStream stream = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Headers and method must be set before writeRequestBody opens the output stream,
			// because the connection is established at that point.
			configureConnection(connection, method);
			writeRequestBody(connection, request);
			response.statusCode = connection.getResponseCode();
			try {
				stream = connection.getInputStream();
			}catch (FileNotFoundException e) {
				// HTTP 400 とか 404 とか
				DebugLogger.logDebug("AsyncUrlConnection", "getHttpResponce FileNotFoundException");
				e.printStackTrace();
				stream = connection.getErrorStream();
			}
		} catch (IOException e) {
			DebugLogger.logDebug("AsyncUrlConnection", "getHttpResponce IOException");
			e.printStackTrace();
		}
		return stream;
	}

	/**
	 * Works like openHttpConnection but builds a fresh TLS context for each call. The socket
	 * factory and hostname verifier are set before writeRequestBody and getResponseCode, because
	 * those calls open the connection. Key-management and algorithm errors are logged and give a
	 * null stream.
	 */
	private InputStream openHttpsConnection(final String method, final URL url, final HttpRequest request, final HttpResponse response) {
		InputStream stream = null;
		try {
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			configureConnection(connection, method);
			// Both arrays are null when no client certificate or CA stream is set, and
			// SSLContext.init then uses the platform's default key and trust managers.
			KeyManager[] keyManagers = createClientKeyManagers(clientCertStream, clientCertPassword);
			TrustManager[] trustManagers =  createCaTrustManagers(caCertStream);
			// With trustAllHosts set and no CA certificate, the trust managers come from
			// createDefaultTrustManagers instead of staying null.
			if (trustAllHosts) {
				if (trustManagers==null) {
					trustManagers = createDefaultTrustManagers();
				}
				// Applies the platform's default hostname verifier to this connection.
				connection.setHostnameVerifier(createDefaultHostnameVerifier());
			}
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManagers, trustManagers, null);
			SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
			// A socket factory is set only when the context returns one; otherwise the connection
			// keeps its default.
			if (sslSocketFactory != null) {
				connection.setSSLSocketFactory(sslSocketFactory);
			}
			writeRequestBody(connection, request);
			response.statusCode = connection.getResponseCode();
			try {
				stream = connection.getInputStream();
			} catch (FileNotFoundException e) {
				// HTTP 400 とか 404 とか
				DebugLogger.logDebug("AsyncUrlConnection", "getHttpsResponce FileNotFoundException");
				e.printStackTrace();
				stream = connection.getErrorStream();
			}
		} catch (NoSuchAlgorithmException e) {
			DebugLogger.logDebug("AsyncUrlConnection", "getHttpsResponce NoSuchAlgorithmException");
			e.printStackTrace();
		} catch (KeyManagementException e) {
			DebugLogger.logDebug("AsyncUrlConnection", "getHttpsResponce KeyManagementException");
			e.printStackTrace();
		} catch (IOException e) {
			DebugLogger.logDebug("AsyncUrlConnection", "getHttpsResponce IOException");
			e.printStackTrace();
		}
		return stream;
	}

	/**
	 * Uses 60-second connect and read timeouts. Redirects are not followed, so a 302 reply comes
	 * back with statusCode 302 and its own body. The ProtocolException for a rejected method
	 * propagates to the caller's IOException handler.
	 */
	private void configureConnection(HttpURLConnection connection, String method) throws ProtocolException {
		connection.setConnectTimeout(60*1000);
		connection.setReadTimeout(60*1000);
		connection.setInstanceFollowRedirects(false);
		//ユーザアカウント設定
		if (username != null && username.length() > 0) {
			// The default Authenticator is process-wide. It replaces any earlier one and stays in
			// place after this request, so it answers only the host this request goes to.
			final String host = connection.getURL().getHost();
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					// The host is compared case-insensitively, and any other host receives null,
					// meaning no credentials.
					if (!host.equalsIgnoreCase(getRequestingHost())) {
						return null;
					}
					return new PasswordAuthentication(username, password.toCharArray());
				}
			});
			// From API 16 on, the Basic header is also sent with the first request. With username
			// "a" and password "b" it is "Basic " followed by the Base64 of "a:b"; NO_WRAP keeps
			// the value on one line with no trailing newline. getBytes uses the platform default
			// charset.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				final String basicAuthn = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
				connection.setRequestProperty("Authorization", basicAuthn);
			}
		}
		//Methodを設定
		try {
			// A rejected method fails the request, so it is not sent as the default GET.
			connection.setRequestMethod(method);
		} catch (ProtocolException e) {
			e.printStackTrace();
			throw e;
		}
		//User-Agent を設定
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		//その他のヘッダを設定
		for (String name : headers.keySet()) {
			connection.setRequestProperty(name, headers.get(name));
		}
	}

	/**
	 * Writes only when contentLength is non-zero and body is non-null and non-empty; otherwise no
	 * output stream is opened. The Content-Length header carries request.contentLength as given,
	 * not body.length. Write errors are printed and swallowed, so the caller still asks for the
	 * response code.
	 */
	private void writeRequestBody(HttpURLConnection connection, HttpRequest request) {
		if (request.contentLength != 0 && request.body != null && request.body.length != 0) {
			try {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Length", Integer.toString(request.contentLength));
				OutputStream out = connection.getOutputStream();
				try {
					out.write(request.body);
					out.flush();
				} finally {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null for a null stream or on any certificate or keystore error, and the caller
	 * treats that the same as having no CA. The single certificate is stored under the alias "ca".
	 */
	private TrustManager[] createCaTrustManagers(InputStream caCert) {
		TrustManager[] trustManagers = null;
		try {
			//get the root ca certificate.
			//build trustmanagers
			TrustManagerFactory tmf = null;
			if (caCert != null) {
				BufferedInputStream bis = new BufferedInputStream(caCert);
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				Certificate cert = cf.generateCertificate(bis);
				String keyStoreType = KeyStore.getDefaultType();
				KeyStore keyStore = KeyStore.getInstance(keyStoreType);
				keyStore.setCertificateEntry("ca", cert);
				String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
				tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
				tmf.init(keyStore);
				trustManagers = tmf.getTrustManagers();
			}
		} catch (CertificateException e) {
			DebugLogger.logDebug("AsyncUrlConnection", "getCaTrustManagers CertificateException");
			e.printStackTrace();
		} catch (KeyStoreException e) {
			DebugLogger.logDebug("AsyncUrlConnection", "getCaTrustManagers KeyStoreException");
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			DebugLogger.logDebug("AsyncUrlConnection", "getCaTrustManagers NoSuchAlgorithmException");
			e.printStackTrace();
		}
		return trustManagers;
	}

	/**
	 * Initialising the factory with a null KeyStore selects the platform's system trust store.
	 * Returns null on failure, which makes SSLContext.init fall back to its own defaults.
	 */
	private TrustManager[] createDefaultTrustManagers() {
		TrustManager[] trustManagers = null;
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			trustManagers = tmf.getTrustManagers();
		} catch (KeyStoreException e) {
			DebugLogger.logDebug("AsyncUrlConnection", "createDefaultTrustManagers KeyStoreException");
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			DebugLogger.logDebug("AsyncUrlConnection", "createDefaultTrustManagers NoSuchAlgorithmException");
			e.printStackTrace();
		}
		return trustManagers;
	}

	private HostnameVerifier createDefaultHostnameVerifier() {
		return HttpsURLConnection.getDefaultHostnameVerifier();
	}

	/**
	 * Returns null when no certificate stream is set or when loading fails. A null password is
	 * treated as the empty password, and the same characters unlock both the PKCS12 file and its
	 * key.
	 */
	private KeyManager[] createClientKeyManagers(InputStream p12Cert, String password) {
		KeyManager[] keyManagers = null;
		if (p12Cert !=null) {
			try {
				if (password == null) password = "";
				char p12Password[] = password.toCharArray();
				KeyStore ks = KeyStore.getInstance("PKCS12");
				ks.load(p12Cert, p12Password);
				//get the default x509 key manager.
				KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
				kmf.init(ks, p12Password);
				keyManagers = kmf.getKeyManagers();
			} catch (KeyStoreException e) {
				DebugLogger.logDebug("AsyncUrlConnection", "getP12KeyManager KeyStoreException");
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				DebugLogger.logDebug("AsyncUrlConnection", "getP12KeyManager NoSuchAlgorithmException");
				e.printStackTrace();
			} catch (CertificateException e) {
				DebugLogger.logDebug("AsyncUrlConnection", "getP12KeyManager CertificateException");
				e.printStackTrace();
			} catch (UnrecoverableKeyException e) {
				DebugLogger.logDebug("AsyncUrlConnection", "getP12KeyManager UnrecoverableKeyException");
				e.printStackTrace();
			} catch (IOException e) {
				DebugLogger.logDebug("AsyncUrlConnection", "getP12KeyManager IOException");
				e.printStackTrace();
			}
		}
		return keyManagers;
	}

	// AsyncTask Overrides.
	protected void onPreExecute() {
		super.onPreExecute();
		if (preExecuteListener!=null) {
			preExecuteListener.onPreExecute();
		}
	}
	/**
	 * The cast requires execute to receive an array whose runtime type is HttpRequest[]. A plain
	 * varargs call such as execute(request) builds an Object[], and the cast then throws
	 * ClassCastException.
	 */
	protected Object doInBackground(Object[] request) {
		return executeRequest((HttpRequest[]) request);
	}
	/**
	 * Requires the progress values to arrive as an Integer[] array.
	 */
	protected void onProgressUpdate(Object[] progress) {
		deliverProgress((Integer[]) progress);
	}
	/**
	 * Runs on the main thread with the value returned from doInBackground.
	 */
	protected void onPostExecute(Object result) {
		deliverResult((HttpResponse) result);
	}
	/**
	 * Runs instead of onPostExecute when the task was cancelled.
	 */
	protected void onCancelled() {
		super.onCancelled();
		if (cancelListener!=null) {
			cancelListener.onCancel();
		}
	}

	// AsyncUrlConnection interfaces.

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setTrustAllHosts(boolean trust) {
		trustAllHosts = trust;
	}

	/**
	 * The stream is consumed later, during the HTTPS request on the worker thread, so it must not
	 * be closed or read before then.
	 */
	public void setClientCertificate(InputStream cert, String password) {
		clientCertStream = cert;
		clientCertPassword = password;
	}

	public void setCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * A second call with the same key replaces the earlier value, because headers is a HashMap.
	 */
	public void addHeader(String key, String value) {
		headers.put(key, value);
	}

	public void setResultListener(ResultListener listener) {
		resultListener = listener;
	}

	public void setCancelListener(CancelListener listener) {
		cancelListener = listener;
	}

	/**
	 * Reached from onPostExecute on the main thread; it also calls the superclass onPostExecute.
	 */
	protected void deliverResult(HttpResponse result) {
		super.onPostExecute(result);
		if (resultListener != null) {
			resultListener.onResult(result);
		}
	}

	/**
	 * Only progress[0] is forwarded to the listener.
	 */
	protected void deliverProgress(Integer... progress) {
		super.onProgressUpdate(progress);
		if (progressListener!=null) {
			progressListener.onProgress(progress[0]);
		}
	}

}
