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
        setContentView(R.layout.sso_success);

        Button verifyCodeButton = (Button) findViewById(R.id.id_verify_code_btn);
        Button okButton = (Button) findViewById(R.id.id_login_again_btn);

        verifyCodeButton.setOnClickListener(new VerifyCodeClickListener(this));
        okButton.setOnClickListener(new EmptyClickListener(this));
    }

}
