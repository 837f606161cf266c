package com.garsadex.sec.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garsadex.sec.intentcheck.ProviderSafeMode;
import com.garsadex.ssl.vpn.common.LocaleResources;

/**
 * Shown instead of a share the policy forbids: says why, and closes when the message is dismissed.
 * The extras name the reason: "extra_not_allow_external_sdcard", or "extra_safe_component_type"
 * (a ProviderSafeMode ordinal) when the safe component that would handle the intent is missing.
 */
public class DisallowShareActivity extends Activity implements DialogInterface.OnDismissListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(getMessage())
                .setPositiveButton(LocaleResources.resources.ok, null)
                .create();
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    String getMessage() {
        LocaleResources texts = LocaleResources.resources;
        if (getIntent().getBooleanExtra("extra_not_allow_external_sdcard", false)) {
            return texts.blockedOperationTip;
        }
        int type = getIntent().getIntExtra("extra_safe_component_type", ProviderSafeMode.NONE.ordinal());
        if (type == ProviderSafeMode.SAFE_MEDIA_SERVICE.ordinal()) {
            return texts.safeMediaNotInstalled;
        }
        if (type == ProviderSafeMode.SAFE_DOWNLOADS.ordinal()) {
            return texts.safeDownloadNotInstalled;
        }
        return texts.disallowShare;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }
}
