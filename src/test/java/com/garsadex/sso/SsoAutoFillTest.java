package com.garsadex.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.belvirex.hdcity.R;
import com.garsadex.sso.test.NormalLoginIdActivity;
import com.garsadex.sso.test.SuccessActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SsoAutoFillTest {

    private final SsoMonitor monitor = SsoMonitor.getInstance();

    @Before
    public void freshMonitor() throws Exception {
        SsoHandover.freshMonitor(monitor);
    }

    @After
    public void cleanUp() {
        monitor.reset();
    }

    private static String control(String type, int id, String valueType, String value) {
        return "{\"type\":\"" + type + "\",\"delay\":0,\"match\":[{\"enable\":\"1\",\"type\":\"\",\"value\":\""
                + id + "\"}],\"value_type\":\"" + valueType + "\",\"value\":\"" + value + "\"}";
    }

    /** SSO info handed over at login fills the test login form by its recorded controls and presses login. */
    @Test
    public void ssoInfoFillsLoginForm() {
        NormalLoginIdActivity activity = Robolectric.buildActivity(NormalLoginIdActivity.class).setup().get();

        String info = "[{\"\":\"NormalLoginIdActivity\",\"controls\":["
                + control("edittext", R.id.id_edittext, "1", "garsadex") + ","
                + control("radiobutton", R.id.id_agree_checkbox, "", "1") + ","
                + control("checkbox", R.id.id_remember_id_checkbox, "", "1") + ","
                + control("listview", R.id.id_region_spinner, "", "2") + ","
                + control("button", R.id.id_login_btn, "", "") + "]}]";
        SsoHandover.handOver(monitor, info);

        assertEquals("garsadex", ((EditText) activity.findViewById(R.id.id_edittext)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.id_remember_id_checkbox)).isChecked());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.id_region_spinner)).getSelectedItemPosition());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SuccessActivity.class.getName(), started.getComponent().getClassName());
    }

    /** A control's coded id lists its child indices from the content down, also indices past nine. */
    @Test
    public void codedIdKeepsMultiDigitIndices() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        for (int i = 0; i < 13; i++) {
            layout.addView(new View(activity));
        }
        activity.setContentView(layout);

        assertEquals("0-0-3", ViewHierarchy.getCodedIdOfView(layout.getChildAt(3)));
        assertEquals("0-0-12", ViewHierarchy.getCodedIdOfView(layout.getChildAt(12)));
    }
}
