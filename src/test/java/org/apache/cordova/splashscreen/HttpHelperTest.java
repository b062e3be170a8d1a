/*
 * Tests HttpHelper.httpReq against a one-shot loopback socket server that records the raw request
 * it receives and answers with a canned HTTP reply. httpReq is called the way a plugin's execute
 * would call it, and a CallbackContext captures the PluginResult while await runs the looper until
 * the result arrives. The tests cover cookie sharing with the WebView's CookieManager, POST
 * bodies, error statuses, the 9999 status for a failed connection, and trustAllHosts replacing the
 * default HTTPS socket factory.
 */
package org.apache.cordova.splashscreen;

import static org.apache.cordova.widget.WidgetHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    /**
     * Set on the server thread and read by the test after httpReq returns; volatile makes that
     * write visible across threads.
     */
    private volatile String request;
    /**
     * Reset to null before each further call, so await waits for the new callback instead of
     * seeing the last one.
     */
    private volatile PluginResult result;

    /** Serves one request on loopback with the given raw reply, keeping what it was sent. */
    private String serve(String reply) throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 suffices because exactly one
        // connection is accepted.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Try-with-resources closes both the socket and the listener after the one reply, so
            // any later connection is refused.
            try (ServerSocket listening = server; Socket socket = listening.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder got = new StringBuilder();
                int length = 0;
                // readLine strips CRLF, so the header block ends at the first empty line; each
                // header is kept with a plain newline.
                for (String line; !(line = in.readLine()).isEmpty(); got.append(line).append('\n')) {
                    // "content-length:" is 15 characters long, so substring(15) leaves just the
                    // number, for example 7 for "a=1&b=2".
                    if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                }
                char[] body = new char[length];
                // read may return fewer characters than asked for, so the loop keeps reading until
                // the whole declared body has arrived.
                for (int read = 0; read < length; read += in.read(body, read, length - read)) { }
                // The stored request is headers, a blank line, then the body, which is why
                // postSendsItsData checks for the suffix "\n\na=1&b=2".
                request = got.append('\n').append(body).toString();
                OutputStream out = socket.getOutputStream();
                out.write(reply.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        // The /api path reappears in the request line, as in "POST /api ".
        return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/api";
    }

    /** Calls httpReq as a plugin's execute would and waits for its callback. */
    private JSONObject httpReq(JSONObject options) throws Exception {
        // Every call adds a 5000 ms timeout. The context has no web view because only the
        // overridden sendPluginResult is used.
        HttpHelper.httpReq(new JSONArray().put(options.put("timeout", 5000)), new CallbackContext("HttpHelper1", null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult;
            }
        });
        await(() -> result != null);
        // Success and error results both carry a JSON message with status, message and data.
        return new JSONObject(result.getMessage());
    }

    @Test
    public void getSharesCookiesWithTheWebView() throws Exception {
        String url = serve("HTTP/1.1 200 OK\r\nSet-Cookie: token=t0k3n; Path=/\r\nContent-Length: 5\r\n\r\nhello");
        // Preloading the WebView's cookie store for this URL checks that httpReq sends those
        // cookies along.
        CookieManager.getInstance().setCookie(url, "sid=s3ss10n");

        JSONObject reply = httpReq(new JSONObject().put("url", url).put("method", "GET"));
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals(200, reply.getInt("status"));
        assertEquals("OK", reply.getString("message"));
        assertEquals("hello", reply.getString("data"));
        assertTrue(request, request.contains("Cookie: sid=s3ss10n"));
        // The reply's Set-Cookie must be written back into the same CookieManager.
        assertTrue(CookieManager.getInstance().getCookie(url).contains("token=t0k3n"));
    }

    @Test
    public void postSendsItsData() throws Exception {
        String url = serve("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok");
        JSONObject reply = httpReq(new JSONObject().put("url", url).put("method", "POST").put("data", "a=1&b=2"));
        assertEquals(200, reply.getInt("status"));
        assertTrue(request, request.startsWith("POST /api ") && request.endsWith("\n\na=1&b=2"));
    }

    @Test
    public void failuresReachTheErrorCallback() throws Exception {
        // A 404 still yields the status, reason phrase and body, but through an ERROR result.
        String url = serve("HTTP/1.1 404 Not Found\r\nContent-Length: 7\r\n\r\nmissing");
        JSONObject reply = httpReq(new JSONObject().put("url", url).put("method", "GET"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(404, reply.getInt("status"));
        assertEquals("Not Found", reply.getString("message"));
        assertEquals("missing", reply.getString("data"));

        result = null;
        reply = httpReq(new JSONObject().put("url", serve("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\n\r\n")));
        assertEquals(401, reply.getInt("status"));

        // Binding and then closing a socket yields a loopback port with no listener, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        result = null;
        reply = httpReq(new JSONObject().put("url", "http://127.0.0.1:" + closed.getLocalPort() + "/api"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // With no HTTP reply to report, the error carries status 9999.
        assertEquals(9999, reply.getInt("status"));
    }

    @Test
    public void trustAllHostsInstallsANewDefaultSocketFactory() throws Exception {
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpHelper.trustAllHosts();
        SSLSocketFactory installed = HttpsURLConnection.getDefaultSSLSocketFactory();
        assertNotSame(before, installed);
        // The installed factory is the process-wide default, so a newly opened HttpsURLConnection
        // picks it up.
        assertSame(installed, ((HttpsURLConnection) new URL("https://localhost/").openConnection()).getSSLSocketFactory());
    }
}
