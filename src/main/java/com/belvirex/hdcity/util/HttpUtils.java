/*
 * HTTP GET helpers that turn a relative path into a full URL on the app's server and return the
 * body as a UTF-8 string, or null on any failure. The blocking request does the network work, and
 * the callback variants run it on a new thread with optional retries before calling back on that
 * same thread. A separate helper installs an SSL socket factory built from the platform's default
 * trust managers as the process-wide HTTPS default.
 */
package com.belvirex.hdcity.util;

import android.os.SystemClock;
import android.util.Log;

import com.belvirex.hdcity.service.MessageService;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class HttpUtils {

    public static String request(String urlStr) {
        return request(urlStr, 5000);
    }

    /**
     * Paths not starting with http: or https: are prefixed with the server URL; returns the body
     * only for status 200 and null for other statuses or any exception.
     */
    public static String request(String urlStr, int nTimeOut) {
        if (!urlStr.startsWith("http:") && !urlStr.startsWith("https:")) {
            urlStr = AppUtils.getServerUrl() + urlStr;  // full path
        }
        Log.d("acme", "send request: " + urlStr);

        try {
            StringBuilder buff = new StringBuilder();
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            // A timeout of zero or less leaves the connection's own default timeouts in place; a
            // positive value applies to both connecting and each read.
            if (nTimeOut > 0) {
                conn.setConnectTimeout(nTimeOut);  // 设置连接超时
                conn.setReadTimeout(nTimeOut);  // 设置读取超时
            }
            Log.d("acme", "ResponseCode = " + conn.getResponseCode());
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Reader reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
                try {
                    char[] buffer = new char[1024];
                    int len;
                    while ((len = reader.read(buffer)) != -1) {
                        buff.append(buffer, 0, len);
                    }
                } finally {
                    reader.close();
                    conn.disconnect();
                }
                return buff.toString();
            }
            conn.disconnect();
        } catch (ConnectException ex) {
            Log.d("acme", "connect exception: " + ex.getMessage());
        } catch (SocketTimeoutException ex) {
            Log.d("acme", "socket timeout exception");
        } catch (SocketException ex) {
            Log.d("acme", "socket exception: " + ex.getMessage());
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }

        return null;
    }

    public static void request(String urlStr, Callback callback) {
        request(urlStr, 0, callback);
    }

    /**
     * Makes up to retryCount + 1 attempts with the 5000 ms timeout, e.g. retryCount 2 allows
     * three; the callback runs on this worker thread with null when every attempt fails.
     */
    public static void request(final String urlStr, final int retryCount, final Callback callback) {
        new Thread() {
            @Override
            public void run() {
                int errorCount = 0;
                String result;
                while (true) {
                    // 服务异常时等待，不计入重试次数
                    if (MessageService.isInError()) {
                        SystemClock.sleep(500);
                        continue;
                    }
                    result = HttpUtils.request(urlStr);
                    if (result != null) break;
                    errorCount++;
                    if (errorCount > retryCount) break;
                }

                if (callback != null) callback.run(result);
            }
        }.start();
    }

    /**
     * A single attempt with no timeout set, for requests expected to take long; the callback runs
     * on the worker thread.
     */
    public static void longRequest(final String urlStr, final Callback callback) {
        new Thread() {
            @Override
            public void run() {
                String result = request(urlStr, 0);
                if (callback != null) callback.run(result);
            }
        }.start();
    }

    /**
     * Form-encodes the value as UTF-8, turning null into an empty string and spaces into plus
     * signs.
     */
    public static String encodeParam(String param) {
        if (param == null) param = "";
        try {
            return URLEncoder.encode(param, "utf-8");
        } catch (Exception ex) {
            AppUtils.logException(ex);
            return null;
        }
    }

    /**
     * Builds a TLS context from the default trust managers of the platform key store and makes its
     * socket factory the default for every later HttpsURLConnection; any exception is discarded
     * and the previous default stays.
     */
    public static void ignoreSSLHandshake () {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());  // Install the platform trust manager
    }catch(Exception e){

    }}

    /**
     * Receives the response body, or null when the request failed.
     */
    public interface Callback {
        void run(String result);
    }
}
