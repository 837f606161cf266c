package com.garsadex.sso.test;

import android.content.Context;
import android.content.Intent;

public class SuccessLauncher {
    public static void launchSuccess(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, SuccessActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
