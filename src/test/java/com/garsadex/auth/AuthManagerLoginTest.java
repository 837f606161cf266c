package com.garsadex.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvirex.hdcity.AppHost;
import com.garsadex.ssl.vpn.AuthKeys;
import com.garsadex.ssl.vpn.VpnAuthenticator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** VPN login through AuthManager against the gateway stand-in (stubs/native/sauth_forward.c). */
@RunWith(RobolectricTestRunner.class)
public class AuthManagerLoginTest {

    @Test
    public void configuredCredentialsPassAndAWrongPasswordFails() throws Exception {
        Properties gateway = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("sauth-forward.properties")) {
            gateway.load(in);
        }
        final List<String> events = new ArrayList<String>();
        AuthManager manager = AuthManager.getInstance();
        manager.addListener(new AuthCallback() {
            @Override
            public boolean onInitSuccess(AuthManager m) {
                return events.add("init");
            }

            @Override
            public boolean onAuthFailed(int errorCode, String errorMessage, AuthManager m) {
                return events.add("failed:" + errorMessage);
            }

            @Override
            public boolean onAuthSuccess(int authType, String message, AuthManager m) {
                return events.add("passed:" + authType);
            }
        });

        assertFalse(manager.startVpnInit("127.0.0.2", 443));
        assertTrue(manager.startVpnInit(gateway.getProperty("gateway-address"),
                Integer.parseInt(gateway.getProperty("gateway-port"))));
        assertTrue(AppHost.await(() -> events.size() == 1, 5));

        VpnAuthenticator vpn = manager.getVpnSession();
        vpn.setLoginParam(AuthKeys.USER_NAME, gateway.getProperty("user"));
        vpn.setLoginParam(AuthKeys.PASSWORD, "not-" + gateway.getProperty("password"));
        assertTrue(vpn.vpnLogin(1));
        assertTrue(AppHost.await(() -> events.size() == 2, 5));
        assertFalse(manager.isLoggedIn());

        vpn.setLoginParam(AuthKeys.USER_NAME, gateway.getProperty("user"));
        vpn.setLoginParam(AuthKeys.PASSWORD, gateway.getProperty("password"));
        assertTrue(vpn.vpnLogin(1));
        assertTrue(AppHost.await(() -> events.size() == 3, 5));

        assertEquals("init", events.get(0));
        assertTrue(events.get(1).startsWith("failed:user name or password"));
        assertEquals("passed:20", events.get(2));
        assertTrue(manager.isLoggedIn());
    }
}
