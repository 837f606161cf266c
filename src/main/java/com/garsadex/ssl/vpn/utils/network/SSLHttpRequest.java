package com.garsadex.ssl.vpn.utils.network;

import android.text.TextUtils;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.safeapp.GarsadexAuthForward;
import com.garsadex.ssl.vpn.common.ValueStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Requests to the VPN server the app is logged in to, sent with the session's TWFID.
 */
public class SSLHttpRequest {

    private static final String TAG = "SSLHttpRequest";

    /** method codes of sendRequest */
    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;

    private static final int DEFAULT_TIMEOUT_SECONDS = 15;

    /** What a request gave back: the HTTP status and the body text. */
    public static class HttpRequestResult {
        public int mCode;
        public String mResponse;

        public HttpRequestResult(int code, String response) {
            this.mCode = code;
            this.mResponse = response;
        }
    }

    /**
     * The VPN server's base URL, https://host:port, from the line selected at login; null
     * before one is selected.
     */
    public static String getVpnUrl() {
        ValueStore store = ValueStore.getInstance();
        String host = (String) store.getOrDefault("Settings_SelectedVpnAddr", null);
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        int port = (Integer) store.getOrDefault("Settings_SelectedVpnPort", Integer.valueOf(-1));
        if (port <= 0) {
            port = 443;
        }
        return "https://" + host + ":" + port;
    }

    /** The session id (TWFID) of the VPN login, from the shared session. */
    public static String getTwfId() {
        return GarsadexAuthForward.vpnSessionCallback(0, null);
    }

    /**
     * Sends a request for path to the VPN server.
     *
     * @param path path and query on the VPN server
     * @param headers extra request headers, or null
     * @param method METHOD_GET or METHOD_POST
     * @param body form body of a POST, or null
     * @param timeoutSeconds connect and read timeout, or a value &lt;= 0 for the default
     * @return the result, or null when the request could not be made
     */
    public static HttpRequestResult sendRequest(String path, Map<String, String> headers, int method,
            String body, int timeoutSeconds) {
        String baseUrl = getVpnUrl();
        if (TextUtils.isEmpty(baseUrl)) {
            Log.error(TAG, "no vpn url, request not sent");
            return null;
        }
        byte[] data = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        return execute(baseUrl + path, headers, method == METHOD_POST, data,
                "application/x-www-form-urlencoded", timeoutSeconds);
    }

    /**
     * POSTs JSON text (or, when data is given, those bytes) to url and returns the answer text,
     * or null on failure.
     */
    public static String sendRequestForJson(String url, Map<String, String> headers, String json, byte[] data,
            int type) {
        byte[] payload = data != null ? data : (json == null ? null : json.getBytes(StandardCharsets.UTF_8));
        HttpRequestResult result = execute(url, headers, true, payload, "application/json", -1);
        return result == null ? null : result.mResponse;
    }

    private static HttpRequestResult execute(String url, Map<String, String> headers, boolean post, byte[] data,
            String contentType, int timeoutSeconds) {
        HttpURLConnection conn = null;
        try {
            int timeout = (timeoutSeconds > 0 ? timeoutSeconds : DEFAULT_TIMEOUT_SECONDS) * 1000;
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod(post ? "POST" : "GET");
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            if (headers == null || !headers.containsKey("TWFID")) {
                String twfId = getTwfId();
                if (!TextUtils.isEmpty(twfId)) {
                    conn.setRequestProperty("TWFID", twfId);
                }
            }
            if (post && data != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                out.write(data);
                out.close();
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return new HttpRequestResult(code, readAll(in, "UTF-8"));
        } catch (IOException e) {
            Log.error(TAG, "request " + url + " failed", e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    static String readAll(InputStream in, String charset) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return new String(out.toByteArray(), charset);
        } finally {
            in.close();
        }
    }
}
