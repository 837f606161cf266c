package com.garsadex.ssl.vpn.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PasswordStorageTest {
    /** "Remember me": the login saved at sign-in is what the login view reads back, until logout clears it. */
    @Test
    public void rememberedLoginIsReadBackUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(PasswordStorage.save(context, true, "alice", "s3cret"));

        Map<?, ?> login = PasswordStorage.loadPassword(context);
        assertEquals("1", login.get("private_autologin"));
        assertEquals("alice", login.get("private_username"));
        assertEquals("s3cret", login.get("private_password"));

        SessionUtils.clearLoginState(context);
        assertNull(PasswordStorage.loadPassword(context));
    }

    /** A login whose name and password hold markup characters is read back as saved. */
    @Test
    public void loginWithMarkupCharactersIsReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(PasswordStorage.save(context, false, "a&b<c>", "p<&>w"));

        Map<?, ?> login = PasswordStorage.loadPassword(context);
        assertEquals("a&b<c>", login.get("private_username"));
        assertEquals("p<&>w", login.get("private_password"));
    }
}
