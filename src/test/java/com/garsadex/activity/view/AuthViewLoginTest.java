package com.garsadex.activity.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garsadex.activity.LoginScreenHost;
import com.garsadex.config.SafeConfig;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.common.UiStrings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthViewLoginTest {

    /** The login form as EasyappUtil shows it: name and password go to the login listener; the certificate tab asks for a certificate. */
    @Test
    public void passwordLoginAndCertificateTab() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SafeConfig config = new SafeConfig();
        config.savedUser = true;
        AuthView authView = new AuthView(activity, config);
        activity.setContentView(authView);
        List<String> calls = new ArrayList<String>();
        authView.setOnLoginListener((user, pwd, remember, auto, reset) -> calls.add(user + "/" + pwd + "/" + remember + "/" + auto + "/" + reset));
        authView.setOnLoginLongClickListener(new LongClickListener() {
            public void onCertLogin() { calls.add("certLogin"); }
            public void onChooseCert() { calls.add("chooseCert"); }
        });
        authView.showLogin();
        shadowOf(Looper.getMainLooper()).idle();

        List<EditText> edits = new ArrayList<EditText>();
        LoginScreenHost.collect(authView, EditText.class, edits);
        edits.get(0).setText("alice");
        edits.get(1).setText("secret");
        button(authView, LocaleResources.resources.loginText).performClick();
        assertEquals("alice/secret/false/false/true", calls.get(0));

        button(authView, LocaleResources.resources.certAuth).performClick();
        button(authView, LocaleResources.resources.loginText).performClick();
        assertEquals("certLogin", calls.get(1));
        // the certificate button carries the same text as the tab above it, so it is the last one
        List<Button> buttons = new ArrayList<Button>();
        LoginScreenHost.collect(authView, Button.class, buttons);
        Button certButton = null;
        for (Button b : buttons) {
            if (b.isShown() && UiStrings.strings.CERT.equals(b.getText().toString())) {
                certButton = b;
            }
        }
        certButton.performClick();
        assertEquals("chooseCert", calls.get(2));
    }

    private static Button button(View root, String text) {
        List<Button> buttons = new ArrayList<Button>();
        LoginScreenHost.collect(root, Button.class, buttons);
        for (Button b : buttons) {
            if (b.isShown() && text.equals(b.getText().toString())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }
}
