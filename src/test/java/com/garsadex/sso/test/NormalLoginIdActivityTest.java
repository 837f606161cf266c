package com.garsadex.sso.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.belvirex.hdcity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NormalLoginIdActivityTest {

    /** The test login screen opens SuccessActivity only once the whole form is filled as expected. */
    @Test
    public void filledFormOpensSuccessScreen() {
        NormalLoginIdActivity activity = Robolectric.buildActivity(NormalLoginIdActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.id_edittext)).setText("garsadex");
        ((RadioButton) activity.findViewById(R.id.id_agree_checkbox)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.id_remember_id_checkbox)).setChecked(true);
        activity.findViewById(R.id.id_login_btn).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((Spinner) activity.findViewById(R.id.id_region_spinner)).setSelection(2);
        activity.findViewById(R.id.id_login_btn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SuccessActivity.class.getName(), started.getComponent().getClassName());
    }
}
