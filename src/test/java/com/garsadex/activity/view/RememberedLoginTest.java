package com.garsadex.activity.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.garsadex.config.SafeConfig;
import com.garsadex.ssl.vpn.common.PasswordStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RememberedLoginTest {

    /** Credentials saved after a login with auto-login ticked fill the next login form, which logs in by itself. */
    @Test
    public void rememberedCredentialsLogInAutomatically() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // what EasyappUtil.onAuthPassed stores when the user ticked remember and auto-login
        PasswordStorage.save(activity, true, "demo", "demo123");

        SafeConfig config = new SafeConfig();
        config.savedUser = true;
        config.savedPassword = true;
        AuthView authView = new AuthView(activity, config);
        activity.setContentView(authView);
        List<String> calls = new ArrayList<String>();
        authView.setOnLoginListener((user, pwd, remember, auto, reset) -> calls.add(user + "/" + pwd + "/" + remember + "/" + auto));
        authView.showLogin();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, calls.size());
        assertEquals("demo/demo123/true/true", calls.get(0));
    }
}
