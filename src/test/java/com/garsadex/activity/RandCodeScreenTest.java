package com.garsadex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.ssl.vpn.common.LocaleResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The random-code screen the login screen opens (request code 2) when the gateway asks for a captcha. */
@RunWith(RobolectricTestRunner.class)
public class RandCodeScreenTest {

    @Test
    public void refreshWaitsFiveSecondsAndTheEnteredCodeGoesBack() {
        ActivityController<RandCodeActivity> controller = Robolectric.buildActivity(RandCodeActivity.class).setup();
        RandCodeActivity screen = controller.get();
        View root = screen.findViewById(android.R.id.content);

        // refresh asks the gateway for a new picture and is off until five seconds pass
        TextView refresh = text(root, LocaleResources.resources.randCodeRefreshText);
        refresh.performClick();
        assertFalse(refresh.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(refresh.isEnabled());

        LoginScreenHost.first(root, EditText.class).setText("7f3k");
        text(root, LocaleResources.resources.randCodeSubmitText).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("7f3k", result.getExtras().getString("randcode"));
        controller.destroy();
    }

    private static TextView text(View v, String caption) {
        if (v instanceof TextView && !(v instanceof EditText) && caption.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = text(((ViewGroup) v).getChildAt(i), caption);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
