package com.garsadex.sso.test;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.belvirex.hdcity.R;

public class NormalLoginIdActivity extends Activity {
    private Spinner regionSpinner;
    private RadioButton radioButton;
    private CheckBox checkBox;
    private EditText editText;
    private Button loginButton;
    private int selectedIndex;
    private String expectedText;

    private static final String TAG = "NormalLoginIdActivity";

    public NormalLoginIdActivity(){
        expectedText = "garsadex";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sso_normal_login_id);
        regionSpinner = (Spinner) findViewById(R.id.id_region_spinner);
        radioButton = (RadioButton) findViewById(R.id.id_agree_checkbox);
        checkBox = (CheckBox) findViewById(R.id.id_remember_id_checkbox);
        editText = (EditText) findViewById(R.id.id_edittext);
        loginButton = (Button) findViewById(R.id.id_login_btn);
        setupSpinner();
        loginButton.setOnClickListener(new LoginClickListener(this));
    }

    final boolean isFormValid() {
        if (regionSpinner.getSelectedItemPosition() != selectedIndex) {
            return false;
        }
        if (!radioButton.isChecked()) {
            return false;
        }
        if (!checkBox.isChecked()) {
            return false;
        }
        if (!editText.getText().toString().equals(expectedText)) {
            return false;
        }

        return true;
    }

    private void setupSpinner() {
        String[] provinces = {"广东", "湖南", "湖北"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,  android.R.layout.simple_spinner_item, provinces);
        regionSpinner.setAdapter(adapter);
        selectedIndex = 2; // 湖北
    }


}
