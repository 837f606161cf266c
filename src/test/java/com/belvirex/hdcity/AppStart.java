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
            AppHost.await(() -> AppHost.loadedUrl(activity) != null, 20);
            String url = AppHost.loadedUrl(activity);
            System.out.println("launched: " + activity.getClass().getName());
            System.out.println("URL loaded: " + url);
            if (url != null && url.startsWith("http")) {
                String html = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
                System.out.println("page title: " + html.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
            }
        } finally {
            server.stop();
        }
    }
}
