package com.belvirex.hdcity;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Scanner;

import stubs.AppServer;

/** The start command's launcher (README): starts the app under Robolectric against the server stand-in and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppServer server = new AppServer();
        try {
            Activity activity = AppHost.launch().get();
            AppHost.await(() -> false, 3);
            // the launcher is the SDK's gate: it shows its login screen unless the user activity was reached
            System.out.println("launched: " + activity.getClass().getName());
            android.content.Intent next = org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity();
            System.out.println("started next: " + (next == null ? null : next.getComponent()));
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            System.out.println("dialog showing: " + (dialog != null && dialog.isShowing()));
            if (activity.findViewById(R.id.webView1) != null) {
                String url = AppHost.loadedUrl(activity);
                System.out.println("URL loaded: " + url);
                if (url != null && url.startsWith("http")) {
                    String html = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
                    System.out.println("page title: " + html.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
                }
            }
        } finally {
            server.stop();
        }
    }
}
