package com.garsadex.ssl.vpn.utils.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One POST to a URL; disconnect() closes the connection afterwards.
 */
public class HttpsPostClient {

    private static final int TIMEOUT_MILLIS = 15 * 1000;

    private HttpURLConnection connection;

    /**
     * @param url where to post
     * @param requestProperties request headers, or null
     * @param params body text, or null for an empty body
     * @param charset charset of the body and of the answer
     * @param data body bytes, used instead of params when given
     * @return the answer text
     */
    public String post(String url, Map<String, String> requestProperties, String params, String charset,
            byte[] data) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (requestProperties != null) {
            for (Map.Entry<String, String> entry : requestProperties.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        byte[] body = data != null ? data : (params == null ? new byte[0] : params.getBytes(charset));
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();

        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        return SSLHttpRequest.readAll(in, charset);
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
