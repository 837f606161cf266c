package com.garsadex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garsadex.sso.test.NormalLoginIdActivity;
import com.garsadex.ssl.vpn.common.LocaleResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The SSO verify-code screen: back is held during SSO, a submitted code leads back to the login-id screen. */
@RunWith(RobolectricTestRunner.class)
public class SsoVerifyCodeScreenTest {

    @Test
    public void submittedCodeReturnsToTheLoginIdScreen() {
        ActivityController<SSOVerifyCodeActivity> controller = Robolectric.buildActivity(SSOVerifyCodeActivity.class).setup();
        SSOVerifyCodeActivity screen = controller.get();
        View root = screen.findViewById(android.R.id.content);

        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        EditText code = LoginScreenHost.first(root, EditText.class);
        code.setText("123456");
        assertEquals("1234", code.getText().toString()); // four digits at most
        Button submit = LoginScreenHost.first(root, Button.class);
        assertEquals(LocaleResources.resources.verifyCodeSubmitText, submit.getText().toString());
        submit.performClick();

        assertEquals("test done", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(NormalLoginIdActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        controller.destroy();
    }
}
