/*
 * Drives MainActivity.requestHttpConnection against a local HttpServer on an ephemeral port of
 * 127.0.0.1. Each test checks two things: what the server received, and what the engine is handed
 * through the recorded notifyHttpConnectionResult call. The handler flattens each request into the
 * seen string. request() builds the JSON spec, fires the request, then alternates idling the main
 * looper with short sleeps until the result call is recorded. setUp clears the ShadowNative record
 * before building the activity, so last() sees only this test's calls.
 */
package jp.co.mellenex.grimms;

import static jp.co.mellenex.grimms.MainActivity.Commands.HTTP_CONNECTION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ShadowNative;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest
{
    /** What the server got: method, X-Game, Authorization, User-Agent and body. */
    private volatile String seen;
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException
    {
        ShadowNative.clear();
        // Port 0 lets the system pick any free port; request() reads the chosen one back through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
    }

    @After
    public void tearDown()
    {
        // stop(0) closes the server without waiting for open exchanges, so every test starts
        // against a fresh server.
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException
    {
        String got = exchange.getRequestMethod();
        // getFirst returns null for a header that wasn't sent, so a missing Authorization appears
        // as the text "null" between the bars.
        for (String name : new String[] {"X-Game", "Authorization", "User-Agent"})
            got += "|" + exchange.getRequestHeaders().getFirst(name);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        // Copies the body one byte at a time until read returns -1; an empty body leaves nothing
        // after the last bar.
        for (int b; (b = in.read()) >= 0; ) body.write(b);
        seen = got + "|" + body.toString("UTF-8");
        // Only /save answers 200 with "saved"; any other path gets 404 with "no such page", which
        // is 12 UTF-8 bytes.
        boolean found = exchange.getRequestURI().getPath().equals("/save");
        byte[] out = (found ? "saved" : "no such page").getBytes("UTF-8");
        exchange.sendResponseHeaders(found ? 200 : 404, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /**
     * Returns the args of the recorded result call: status code, body length and body bytes.
     * header_field holds one "name:value" entry and one entry without a colon, and only X-Game is
     * expected to reach the server.
     */
    private Object[] request(String path, String method, String size, String user, String body) throws InterruptedException
    {
        String json = "{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + path + "\",\"method_type\":\"" + method
                + "\",\"size\":\"" + size + "\",\"user_agent\":\"GrimmsAgent/1\",\"basic_user\":\"" + user
                + "\",\"basic_password\":\"pw\",\"header_field\":[\"X-Game:grimms\",\"broken\"]}";
        activity.requestHttpConnection(HTTP_CONNECTION, json, body.getBytes());
        // Up to 1000 rounds of 10 ms, about ten seconds, before the assertNotNull below fails.
        for (int i = 0; i < 1000 && ShadowNative.last("notifyHttpConnectionResult") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(ShadowNative.last("notifyHttpConnectionResult"));
        return ShadowNative.last("notifyHttpConnectionResult").args;
    }

    @Test
    public void requestCarriesMethodHeadersAuthAgentAndBodyAndTheEngineGetsTheResponse() throws Exception
    {
        Object[] result = request("/save", "POST", "5", "user", "hello");

        // In order: method, the X-Game value from header_field, the Basic Authorization header,
        // the user agent and the raw body.
        assertEquals("POST|grimms|Basic dXNlcjpwdw==|GrimmsAgent/1|hello", seen);
        assertEquals(200, result[0]);
        // result[1] is the body's byte count, 5 for "saved".
        assertEquals(5, result[1]);
        assertEquals("saved", new String((byte[]) result[2], "UTF-8"));
        // The credentials answer only the host they were given for.
        assertEquals("user", Authenticator.requestPasswordAuthentication("127.0.0.1", null, 80, "http", "", "basic").getUserName());
        assertNull(Authenticator.requestPasswordAuthentication("other.example", null, 80, "http", "", "basic"));
    }

    @Test
    public void errorStatusBringsItsErrorBodyAndNoCredentialsOrBodyAreSentWhenEmpty() throws Exception
    {
        // An empty basic_user means no Authorization header. With size "0" the bytes "ignored" are
        // not sent either, so seen ends in an empty body.
        Object[] result = request("/missing", "GET", "0", "", "ignored");

        assertEquals("GET|grimms|null|GrimmsAgent/1|", seen);
        assertEquals(404, result[0]);
        // 12 is the length of "no such page"; an error status still brings its body in result[2].
        assertEquals(12, result[1]);
        assertEquals("no such page", new String((byte[]) result[2], "UTF-8"));
    }
}
