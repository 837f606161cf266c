package com.garsadex.vpn.client.service.https;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Requests go through the HTTPS core's natives (libsauth_forward, loaded by the app's start) to a server here. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private HttpServer server;

    @After
    public void tearDown() {
        worker.shutdownNow();
        if (server != null) {
            server.stop(0);
        }
    }

    /** answers "method|X-Token|Cookie|body", sets a cookie; /moved redirects to /echo, /slow answers late */
    private String serve(HttpServer s) throws Exception {
        server = s;
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Set-Cookie", "session=abc");
            answer(exchange, 200, exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("X-Token")
                    + "|" + exchange.getRequestHeaders().getFirst("Cookie") + "|" + body);
        });
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/echo");
            answer(exchange, 302, "");
        });
        server.createContext("/slow", exchange -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
            answer(exchange, 200, "late");
        });
        server.start();
        return "://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange, int code, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        } catch (java.io.IOException ignored) {
        }
    }

    private <T> T offMain(Callable<T> call) throws Exception {
        return worker.submit(call).get();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[3];
        for (int n; (n = in.read(buffer, 0, buffer.length)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void getAndPostCarryHeadersCookiesBodyAndFiles() throws Exception {
        String base = "http" + serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        offMain(() -> {
            try (HttpRequest get = HttpRequest.get(base + "/echo", Collections.singletonMap("X-Token", "t1"))) {
                get.setCookies("a=1");
                assertEquals(200, get.getResponseCode());
                assertEquals("GET|t1|a=1|", read(get.getInputStream()));
                assertEquals("session=abc", get.getCookies());
                assertEquals(Collections.singletonList("session=abc"), get.getHeaderList().get("Set-cookie"));
                assertTrue(get.getHeaders().startsWith("HTTP/1.1 200"));
            }
            try (HttpRequest post = HttpRequest.post(base + "/echo")) {
                post.setRequestHeader("X-Token", "t2").setPostBody("name=ö");
                assertEquals("POST|t2|null|name=ö", post.getResponse());
            }
            try (HttpRequest post = HttpRequest.post(base + "/echo")) {
                assertEquals("POST|null|null|raw", post.setPostData("raw".getBytes()).getResponse());
            }
            File upload = File.createTempFile("upload", ".txt");
            upload.deleteOnExit();
            Files.write(upload.toPath(), "file body".getBytes());
            try (HttpRequest post = HttpRequest.post(base + "/echo")) {
                String echoed = post.setPostFile(new FileInfo(Collections.singletonMap("doc", upload.getPath()))).getResponse();
                assertTrue(echoed, echoed.contains("name=\"doc\"; filename=\"" + upload.getName() + "\"")
                        && echoed.contains("file body"));
            }
            return null;
        });
    }

    @Test
    public void bodyStreamsFromDataSourceIntoDataTargetWithProgress() throws Exception {
        String base = "http" + serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        byte[] sent = "streamed".getBytes();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        List<Long> sizes = new ArrayList<>();
        List<long[]> progress = new ArrayList<>();
        offMain(() -> {
            try (HttpRequest post = HttpRequest.post(base + "/echo")) {
                post.setDataSource(new DataSource() {
                    private int offset;

                    @Override
                    public int getSize() {
                        return sent.length;
                    }

                    @Override
                    public int read(ByteBuffer buffer) {
                        int n = Math.min(buffer.remaining(), sent.length - offset);
                        buffer.put(sent, offset, n);
                        offset += n;
                        return n;
                    }
                }).setDataTarget(new DataTarget() {
                    @Override
                    public void setSize(int size) {
                        sizes.add((long) size);
                    }

                    @Override
                    public void reset() {
                        received.reset();
                    }

                    @Override
                    public int write(ByteBuffer buffer) {
                        int n = buffer.remaining();
                        byte[] bytes = new byte[n];
                        buffer.get(bytes);
                        received.write(bytes, 0, n);
                        return n;
                    }
                }).setDownloadProgressListener((current, max) -> {
                    progress.add(new long[]{current, max});
                    return 0;
                });
                assertEquals(200, post.getResponseCode());
            }
            return null;
        });
        assertEquals("POST|null|null|streamed", received.toString());
        assertEquals(Collections.singletonList((long) received.size()), sizes);
        assertArrayEquals(new long[]{received.size(), received.size()}, progress.get(progress.size() - 1));
    }

    @Test
    public void redirectsTimeoutsAndRefusedConnections() throws Exception {
        String base = "http" + serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        offMain(() -> {
            try (HttpRequest moved = HttpRequest.get(base + "/moved")) {
                assertEquals(302, moved.getResponseCode());
            }
            try (HttpRequest moved = HttpRequest.get(base + "/moved").setFollowRedirects(true)) {
                assertEquals("GET|null|null|", moved.getResponse());
            }
            try (HttpRequest slow = HttpRequest.get(base + "/slow").setReadTimeout(1)) {
                assertEquals(0, slow.getResponseCode());
                assertNull(slow.getResponse());
            }
            try (HttpRequest refused = HttpRequest.get("http://127.0.0.1:" + closed.getLocalPort() + "/")) {
                refused.getInputStream();
                fail("a refused connection gives no stream");
            } catch (SFException expected) {
                // getInputStreamNative failed
            }
            return null;
        });
    }

    @Test
    public void selfSignedServerPassesOnlyThroughTheVerifier() throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("localhost.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        String url = "https" + serve(https) + "/echo";
        List<String> seen = new ArrayList<>();
        offMain(() -> {
            try (HttpRequest unchecked = HttpRequest.post(url)) {
                assertEquals("curl refuses an unknown issuer", 0, unchecked.getResponseCode());
            }
            try (HttpRequest trusted = HttpRequest.post(url).setPostBody("secret")) {
                trusted.setCertificateVerifier(session -> {
                    X509Certificate cert = session.getX509Certificate();
                    seen.add(cert.getSubjectX500Principal().getName());
                    return cert.getSubjectX500Principal().getName().equals("CN=localhost");
                });
                assertEquals("POST|null|null|secret", trusted.getResponse());
            }
            try (HttpRequest refused = HttpRequest.post(url).setCertificateVerifier(session -> false)) {
                assertEquals(0, refused.getResponseCode());
            }
            return null;
        });
        assertEquals(Collections.singletonList("CN=localhost"), seen);
    }

    @Test
    public void multiRequestHandsEachResultToItsCallback() throws Exception {
        String base = "http" + serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        List<String> results = new ArrayList<>();
        int code = offMain(() -> {
            try (MultiHttpRequest batch = MultiHttpRequest.createRequests(
                    Arrays.asList(base + "/echo", refused, base + "/moved"), Arrays.asList("put", "GET", "GET"))) {
                batch.setResultCallback((url, errorCode, response) -> {
                    results.add(url + " " + errorCode + " " + (response == null ? null
                            : response.getResponseCode() + " " + response.getResponse()));
                    return 0;
                });
                return batch.execute();
            }
        });
        assertEquals(Arrays.asList(base + "/echo 0 200 PUT|null|null|", refused + " 7 null", base + "/moved 0 302 "),
                results);
        assertEquals("the connect error is the batch's result", 7, code);
    }
}
