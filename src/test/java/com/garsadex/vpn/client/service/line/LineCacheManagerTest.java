package com.garsadex.vpn.client.service.line;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LineCacheManagerTest {
    @Test
    public void selectedLineIsCachedForItsNetworkAndHost() {
        LineCacheManager cache = LineCacheManager.getInstance();
        cache.initialize(RuntimeEnvironment.getApplication());
        String url = "https://127.0.0.1:8443/por/login_auth.csp";
        assertTrue(cache.isReselectRequired(url));

        NetworkState state = cache.currentNetworkState();
        cache.saveSelectResult(url, state, new LineSelectResult("https://127.0.0.2:8443", 1,
                "127.0.0.1:8443", new String[]{"https://127.0.0.2:8443", "https://127.0.0.3:8443"}));
        assertFalse(cache.isReselectRequired(url));
        assertArrayEquals(new String[]{"https://127.0.0.2:8443", "127.0.0.1:8443"}, cache.getCachedLines(state.type));
        assertArrayEquals(new String[]{"https://127.0.0.2:8443", "https://127.0.0.3:8443"}, cache.getCachedCandidates(state.type));
        assertTrue(cache.isReselectRequired("https://127.0.0.9:443/"));  // another gateway
    }
}
