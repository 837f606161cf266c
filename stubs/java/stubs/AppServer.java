// Stand-in for the app's server (not to be had): a small working HTTP server on this machine that answers
// the app's requests under url-base from what it is sent. Started by the start command and the tests.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppServer {
    public static final int PORT = 18080;
    public volatile String jsVersion = "1";
    public volatile String sysParams = "{\"video-quality\":\"high\",\"pick-video-max-duration\":\"15\"}";
    public volatile byte[] apk = new byte[64 * 1024];
    /** Files received by upload, by their multipart file name. */
    public final Map<String, byte[]> uploads = new HashMap<>();
    private final List<String[]> messages = new ArrayList<>();  // token, message json, time
    private final HttpServer server;

    public AppServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/hdcity/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Queues a message for a user; it is handed out by the message poll (msg?token=..&since=..). */
    public synchronized void addMessage(String token, long time, String title, String content) {
        messages.add(new String[]{token, "{\"title\":\"" + title + "\",\"content\":\"" + content
                + "\",\"time\":" + time + ",\"type\":\"notice\",\"objectId\":" + (messages.size() + 1) + "}", String.valueOf(time)});
    }

    private synchronized String messagesFor(String token, long since) {
        StringBuilder sb = new StringBuilder("[");
        for (String[] m : messages) {
            if (m[0].equals(token) && Long.parseLong(m[2]) > since) sb.append(sb.length() > 1 ? "," : "").append(m[1]);
        }
        return sb.append("]").toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/hdcity/".length());
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        int code = 200;
        String text;
        switch (path) {
            case "app/js-version": text = jsVersion; break;
            case "app/sys-params": text = sysParams; break;
            case "app/server-time": text = String.valueOf(System.currentTimeMillis()); break;
            case "mobile": text = page("花都城市"); break;
            case "bind": text = page("绑定服务器"); break;
            case "error": text = page("出错了: " + q.get("err")); break;
            case "msg": text = messagesFor(q.get("token"), Long.parseLong(q.getOrDefault("since", "0"))); break;
            case "upload": text = upload(ex, q, body); code = text.startsWith("{") ? 200 : 400; break;
            case "app/hdcity.apk":
                ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                send(ex, 200, apk);
                return;
            default: code = 404; text = "not found: " + path;
        }
        send(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private String upload(HttpExchange ex, Map<String, String> q, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (q.get("token") == null || q.get("token").isEmpty() || type == null || !type.contains("boundary=")) {
            return "no user or no file";
        }
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        int head = s.indexOf("\r\n\r\n"), end = s.lastIndexOf("\r\n" + boundary);
        int nameAt = s.indexOf("filename=\"");
        if (head < 0 || end < head || nameAt < 0) return "bad multipart body";
        String name = s.substring(nameAt + 10, s.indexOf('"', nameAt + 10));
        byte[] data = s.substring(head + 4, end).getBytes(StandardCharsets.ISO_8859_1);
        synchronized (uploads) {
            uploads.put(name, data);
        }
        return "{\"name\":\"" + name + "\",\"size\":" + data.length + ",\"type\":\"" + q.get("type") + "\"}";
    }

    private static String page(String title) {
        return "<html><head><title>" + title + "</title></head><body>" + title + "</body></html>";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) map.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws Exception {
        new AppServer();
        System.out.println("app server stand-in on 127.0.0.1:" + PORT);
    }
}
