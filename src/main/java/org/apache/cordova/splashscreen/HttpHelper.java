/*
 * Performs an HTTP request described by a JSON options object on a background thread and reports
 * the outcome to a Cordova callback as a JSON object with status, message and data. makeRequest
 * opens the connection, attaches the cookies the WebView holds for the URL and, for any method but
 * GET, writes the body. httpReq then reads the reply and, on status 200, copies the reply's
 * Set-Cookie values back into the WebView cookie store, so native requests and the WebView share
 * one cookie session. trustAllHosts separately replaces the process-wide default TLS socket
 * factory.
 */
package org.apache.cordova.splashscreen;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {
    private static final String TAG = "HttpHelper";

    /**
     * Returns at once: the request runs in an AsyncTask, and the callback fires later on the main
     * thread. Only a status of exactly 200 reaches callback.success, so 201, 304 or 500 all go to
     * callback.error with the same fields. Any exception becomes status 9999 with the exception
     * message.
     */
    public static void httpReq(final JSONArray params, final CallbackContext callback) throws JSONException {
        new AsyncTask<JSONArray, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected JSONObject doInBackground(JSONArray... jsonArrays) {
                JSONObject rto = new JSONObject();
                // The options come from the captured params, the same array passed to execute, so
                // the varargs argument is never read.
                JSONObject options = params.optJSONObject(0);
                try {
                    URLConnection connection = makeRequest(options);
                    HttpURLConnection urlConnection = (HttpURLConnection) connection;
                    // The timeout option is in milliseconds and defaults to 5000. It serves as
                    // both the connect limit and the read limit.
                    urlConnection.setConnectTimeout(params.optJSONObject(0).optInt("timeout",5000));
                    urlConnection.setReadTimeout(params.optJSONObject(0).optInt("timeout", 5000));

                    // getInputStream throws for a status of 400 and over; such a reply's body is
                    // in the error stream, which is null when the reply has no body.
                    InputStream in = urlConnection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST ? urlConnection.getErrorStream() : urlConnection.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024 * 16];
                    int len;
                    // Copies the body in 16 KiB chunks. A null error stream leaves the result as
                    // an empty string.
                    while (in != null && (len = in.read(buf)) != -1) {
                        baos.write(buf, 0, len);
                    }
                    if (in != null) in.close();
                    baos.flush();
                    // Decoded with the platform default charset, which on Android is UTF-8.
                    String result = new String(baos.toByteArray());
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            CookieManager cookieManager = CookieManager.getInstance();
                            Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
                            List<String> cookiesHeader = headerFields.get("Set-Cookie");
                            // Each Set-Cookie header is parsed separately, and only its first
                            // cookie's name and value are stored. Attributes such as path or
                            // expiry are dropped, so the WebView keeps these as session cookies
                            // for this URL. A header that fails to parse is logged and skipped
                            // without affecting the others.
                            if (cookiesHeader != null) {
                                for (String cookie : cookiesHeader) {
                                    try {
                                        Log.d(TAG, "doInBackground: cookie received");
                                        String nativeName = HttpCookie.parse(cookie).get(0).getName();
                                        String nativeValue = HttpCookie.parse(cookie).get(0).getValue();
                                        cookieManager.setCookie(urlConnection.getURL().toString(), nativeName + "=" + nativeValue);
                                    } catch (Exception e) {
                                        Log.d(TAG, "doInBackground: fail");
                                        e.printStackTrace();
                                    }
                                }
                            }
                        rto.put("status", urlConnection.getResponseCode());
                        rto.put("message", urlConnection.getResponseMessage());
                        rto.put("data", result);
                        Log.d("TAG", "httpReq: " + rto);
                    } else {

                        rto.put("status", urlConnection.getResponseCode());
                        rto.put("message", urlConnection.getResponseMessage());
                        rto.put("data", result);
                        Log.d(TAG, "httpReq: " + rto);

                    }
                } catch (Exception e) {
                    try {
                        // 9999 lies outside the HTTP status range, so onPostExecute always sends
                        // it to the error callback. Here data is an empty object rather than a
                        // string.
                        rto.put("status", 9999);
                        rto.put("message", e.getMessage());
                        rto.put("data", new JSONObject());
                        Log.d(TAG, "innnerHttpReq: " + "error " + e.getMessage());
                    } catch (JSONException ignored) {
                    }
                    e.printStackTrace();
                }
                return rto;
            }

            @Override
            protected void onPostExecute(JSONObject o) {
                super.onPostExecute(o);
                if (o.optInt("status") != HttpURLConnection.HTTP_OK) {
                    callback.error(o);
                } else {
                    callback.success(o);
                }
            }
        }.execute(params);
    }

    /**
     * For a non-GET method the returned connection is already open, because writing the body
     * connects it; for GET nothing is sent until the caller asks for the response. The options
     * read are method (default GET), url (default empty, which makes new URL throw) and data, the
     * request body sent as UTF-8.
     */
    public static URLConnection makeRequest(JSONObject options) throws Exception {
        HttpURLConnection urlConnection;
        String method = options.optString("method", "GET");
        boolean cache = options.optBoolean("cache", false);
        String requestUrl = options.optString("url", "");
        String data = options.optString("data", "");
        boolean isHttps = false;
        boolean isGet = method.equals("GET");
        Log.d(TAG, "makeRequest: " + requestUrl);
        URL url = new URL(requestUrl);
        // Both branches yield an HttpURLConnection; the https branch only casts to the HTTPS
        // subtype.
        if (url.toString().startsWith("https")) {
            urlConnection = (HttpsURLConnection) url.openConnection();
        }
        else {
            urlConnection = (HttpURLConnection) url.openConnection();
        }

        String nativeCookie = CookieManager.getInstance().getCookie(urlConnection.getURL().toString());
        // Forwards the cookies the WebView holds for this URL, so a session set up in the web page
        // is reused by native calls.
        if(nativeCookie!=null && !nativeCookie.isEmpty()){
            urlConnection.setRequestProperty("Cookie", nativeCookie);
        }

        urlConnection.setRequestMethod(method);
        // GET sends the form content type but no body, and the data option is ignored.
        if ((urlConnection.getRequestMethod()).equals("GET")) {
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        } else {
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setDoOutput(true);
            OutputStream os = urlConnection.getOutputStream();
            os.write(data.getBytes("utf-8"));
            os.flush();
            os.close();
        }
        return urlConnection;
    }

    /**
     * Replaces the default SSL socket factory for every HttpsURLConnection opened afterwards in
     * the process. A failure is only printed, and the previous default stays in place.
     */
    public static void trustAllHosts() {
        // Use the platform's default trust managers to validate certificate chains
        SSLContext sc;
        try {
            sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc
                    .getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
