package com.garsadex.sso.test;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.belvirex.hdcity.R;

public class SuccessActivity extends Activity {

    private static final String TAG = "SuccessActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.color.abc_btn_colored_borderless_text_material);

        Button verifyCodeButton = (Button) findViewById(R.bool.abc_action_bar_embed_tabs);
        Button okButton = (Button) findViewById(R.id.id_login_again_btn);

        verifyCodeButton.setOnClickListener(new VerifyCodeClickListener(this));
        okButton.setOnClickListener(new EmptyClickListener(this));
    }

}
