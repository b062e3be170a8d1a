/*
 * Stand-in for the shop's server, which can't be had here. It listens on loopback and serves the
 * widget's dashboard call: a form POST to /main/exec.php with action=dashboard and hash=<session>.
 * For the session it was started with it answers the figures it was given; for any other session
 * or action it answers {"status":"N"}, as for a visitor who is not logged in.
 */
package shopserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopServer {
    private final HttpServer server;

    /** Starts serving on a free loopback port. */
    public ShopServer(String session, String todayPrc, String todayCnt, String todayJoin, String todayVisit) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/main/exec.php", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
            JSONObject answer = new JSONObject();
            try {
                if ("dashboard".equals(form.get("action")) && session.equals(form.get("hash"))) {
                    answer.put("status", "Y").put("today_prc", todayPrc).put("today_cnt", todayCnt)
                            .put("today_join", todayJoin).put("today_visit", todayVisit);
                } else {
                    answer.put("status", "N");
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The shop's URL, as the web layer stores it under wisa-admin-shopId. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
