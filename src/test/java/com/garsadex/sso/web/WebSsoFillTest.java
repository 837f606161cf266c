package com.garsadex.sso.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsadex.config.SafeConfigManager;
import com.garsadex.sso.SsoHandover;
import com.garsadex.sso.SsoMonitor;

import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WebSsoFillTest {

    private static final String LOGIN_URL = "http://127.0.0.1/login.html";
    private static final int WEB_VIEW_ID = 0x7f0a0777;

    private final SsoMonitor monitor = SsoMonitor.getInstance();
    private int shippedCaptureMode;

    @Before
    public void webViewSso() throws Exception {
        // the setting webViewSsoEnabled on, as the monitor reads it when the process starts (capture mode 1)
        SafeConfigManager.getInstance().getConfig().webViewSsoEnabled = true;
        Field captureMode = SsoMonitor.class.getDeclaredField("captureMode");
        captureMode.setAccessible(true);
        shippedCaptureMode = captureMode.getInt(monitor);
        captureMode.setInt(monitor, 1);
        SsoHandover.freshMonitor(monitor);
    }

    @After
    public void cleanUp() throws Exception {
        monitor.reset();
        SafeConfigManager.getInstance().getConfig().webViewSsoEnabled = false;
        Field captureMode = SsoMonitor.class.getDeclaredField("captureMode");
        captureMode.setAccessible(true);
        captureMode.setInt(monitor, shippedCaptureMode);
    }

    private static String control(String type, String matchType, String match, String valueType, String value) {
        String extra = "{\\\"controlType\\\":\\\"webview\\\",\\\"webViewId\\\":\\\"" + WEB_VIEW_ID
                + "\\\",\\\"url\\\":\\\"" + LOGIN_URL + "\\\"}";
        return "{\"type\":\"" + type + "\",\"delay\":0,\"match\":[{\"enable\":\"1\",\"type\":\"" + matchType
                + "\",\"value\":\"" + match + "\"}],\"value_type\":\"" + valueType + "\",\"value\":\"" + value
                + "\",\"extra\":\"" + extra + "\"}";
    }

    /** The app's screen with a web view, its renderer, and the web login form that it loads. */
    private static HtmlUnitWebView loginScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HtmlUnitWebView webView = new HtmlUnitWebView(activity);
        webView.setId(WEB_VIEW_ID);
        activity.setContentView(webView);
        // what the WebView's constructor does with the provider that the hooked factory hands it
        Object provider = WebViewSSOMonitor.getInstance().wrapProvider(webView, webView.renderer());
        Class.forName("android.webkit.WebViewProvider").getMethod("init", Map.class, boolean.class)
                .invoke(provider, null, false);
        webView.server.setResponse(new URL(LOGIN_URL), "<html><body><form action='/done'>"
                + "<input id='user' name='user' type='text'><input id='pass' name='pass' type='password'>"
                + "<input id='keep' name='keep' type='checkbox'><input type='submit' value='Sign in'>"
                + "</form></body></html>");
        webView.server.setDefaultResponse("<html><body>signed in</body></html>");
        return webView;
    }

    private void ssoInfo(String... controls) {
        StringBuilder info = new StringBuilder("[{\"\":\"Activity\",\"controls\":[");
        for (int i = 0; i < controls.length; i++) {
            info.append(i == 0 ? "" : ",").append(controls[i]);
        }
        info.append("]}]");
        SsoHandover.handOver(monitor, info.toString());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** SSO info for a web login form: the injected script reports the page, and the form is filled and sent. */
    @Test
    public void ssoInfoFillsWebLoginForm() throws Exception {
        HtmlUnitWebView webView = loginScreen();
        ssoInfo(control("edittext", "", "user", "1", "garsadex"),
                control("edittext", "", "pass", "1", "s3cret'/\\\\x"),
                control("checkbox", "", "keep", "", "1"),
                control("button", "text", "Sign in", "", ""));

        webView.open(LOGIN_URL);
        waitFor(() -> webView.server.getRequestCount() == 2);

        assertEquals("http://127.0.0.1/done?user=garsadex&pass=s3cret%27%2F%5Cx&keep=on",
                webView.server.getLastWebRequest().getUrl().toString());
    }

    /**
     * A value the user enters (value type 3) is reported by the page's change listener and kept; the form is not
     * sent while it is unknown, and at the next login after the cool-down it is filled and the form sent.
     */
    @Test
    public void userEnteredWebValueIsKeptForNextLogin() throws Exception {
        HtmlUnitWebView webView = loginScreen();
        ssoInfo(control("edittext", "", "user", "1", "garsadex"),
                control("edittext", "", "pass", "3", ""),
                control("button", "text", "Sign in", "", ""));

        webView.open(LOGIN_URL);
        waitFor(() -> WebViewSSOMonitor.getInstance().getCurrentPage(webView) != null);
        assertEquals("garsadex", webView.valueOf("user"));
        assertEquals(1, webView.server.getRequestCount());

        webView.userTypes("pass", "typed-pw");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        webView.open(LOGIN_URL);
        waitFor(() -> webView.server.getRequestCount() == 3);

        assertEquals("http://127.0.0.1/done?user=garsadex&pass=typed-pw",
                webView.server.getLastWebRequest().getUrl().toString());
    }

    /**
     * Test stand-in for the WebView's renderer: an HtmlUnit browser loads the page and runs the scripts
     * handed to evaluateJavascript, and the JS bridge objects added to the renderer are called as a renderer does.
     */
    static class HtmlUnitWebView extends WebView {
        final MockWebConnection server = new MockWebConnection();
        private final WebClient browser = new WebClient();
        private final Map<String, Object> bridges = new HashMap<String, Object>();
        private WebViewClient client;

        HtmlUnitWebView(Context context) {
            super(context);
            browser.setWebConnection(server);
            browser.getOptions().setCssEnabled(false);
            // as in a browser, a script error goes to the console only
            browser.getOptions().setThrowExceptionOnScriptError(false);
        }

        Object renderer() throws ClassNotFoundException {
            Class<?> provider = Class.forName("android.webkit.WebViewProvider");
            return Proxy.newProxyInstance(provider.getClassLoader(), new Class[] {provider}, (proxy, method, args) -> {
                if (method.getName().equals("addJavascriptInterface")) {
                    bridges.put((String) args[1], args[0]);
                } else if (method.getName().equals("setWebViewClient")) {
                    client = (WebViewClient) args[0];
                }
                return null;
            });
        }

        void open(String url) throws Exception {
            browser.getPage(url);
            for (Map.Entry<String, Object> bridge : bridges.entrySet()) {
                String name = "window." + bridge.getKey();
                StringBuilder shim = new StringBuilder(name + "={calls:[]};");
                for (Method method : bridge.getValue().getClass().getMethods()) {
                    if (method.isAnnotationPresent(JavascriptInterface.class)) {
                        shim.append(name).append('.').append(method.getName()).append("=function(){").append(name)
                                .append(".calls.push(['").append(method.getName())
                                .append("'].concat(Array.prototype.slice.call(arguments)));};");
                    }
                }
                run(shim.toString());
            }
            client.onPageFinished(this, url);
        }

        @Override
        public String getUrl() {
            return page() == null ? null : page().getUrl().toString();
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            run(script);
        }

        String valueOf(String id) {
            return ((HtmlInput) page().getElementById(id)).getValue();
        }

        // the user types into a field and leaves it
        void userTypes(String id, String text) throws IOException {
            HtmlInput input = (HtmlInput) page().getElementById(id);
            input.type(text);
            input.blur();
            run("");
        }

        private HtmlPage page() {
            return (HtmlPage) browser.getCurrentWindow().getEnclosedPage();
        }

        private void run(String script) {
            page().executeJavaScript(script);
            for (Map.Entry<String, Object> bridge : bridges.entrySet()) {
                Object calls = page().executeJavaScript("window." + bridge.getKey() + " ? JSON.stringify(window."
                        + bridge.getKey() + ".calls.splice(0)) : '[]'").getJavaScriptResult();
                try {
                    JSONArray list = new JSONArray(String.valueOf(calls));
                    for (int i = 0; i < list.length(); i++) {
                        JSONArray call = list.getJSONArray(i);
                        Class<?>[] types = new Class<?>[call.length() - 1];
                        Object[] args = new Object[types.length];
                        for (int k = 0; k < types.length; k++) {
                            types[k] = String.class;
                            args[k] = call.getString(k + 1);
                        }
                        bridge.getValue().getClass().getMethod(call.getString(0), types).invoke(bridge.getValue(), args);
                    }
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
