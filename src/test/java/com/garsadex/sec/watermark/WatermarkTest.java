package com.garsadex.sec.watermark;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.garsadex.awork.WorkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.lang.reflect.Field;

import stubs.AworkAuthInfoProvider;

/**
 * After login the app starts the watermark with the config aWork hands out (EasyappUtil): each window added
 * from then on carries the watermark view over its content, and that view tiles the watermark.
 */
@RunWith(RobolectricTestRunner.class)
public class WatermarkTest {

    @Test
    public void windowsAddedAfterStartCarryTheConfiguredWatermark() throws Exception {
        Bundle config = new Bundle();
        config.putInt("flags", WatermarkConfig.WATERMARK_FOREGROUND);
        config.putString("text", "Confidential");
        config.putInt("textSize", 12);
        config.putInt("horizontalSpacing", 60);
        config.putInt("lineSpacing", 60);
        AworkAuthInfoProvider.answers.put("get_watermark_config", config);
        Robolectric.setupContentProvider(AworkAuthInfoProvider.class, AworkAuthInfoProvider.AUTHORITY);

        WatermarkManager.getInstance().init(RuntimeEnvironment.getApplication(), WorkConfig.getInstance());
        useDevicesWindowSession();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View top = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(String.valueOf(top), top instanceof WatermarkView);

        // it tiles the watermark (the configured text rendered to a bitmap) over the window; the host's
        // graphics record the tiles drawn but not the text inside them
        Canvas drawn = new Canvas();
        top.draw(drawn);
        assertTrue(shadowOf(drawn).getDescription(), shadowOf(drawn).getDescription().startsWith("Bitmap ("));
    }

    /** A policy's watermark switch that reaches the manager before its init is kept for the init. */
    @Test
    public void watermarkSwitchBeforeInitIsNoCrash() {
        Message msg = Message.obtain();
        msg.what = 1;
        msg.getData().putBoolean("waterMarkEnable", true);
        new WatermarkManager().handleWatermarkMessage(msg);
    }

    /**
     * New windows get their session as a device's WindowManagerGlobal.getWindowSession gives it: its
     * sWindowSession (the host's getWindowSession keeps a session of its own).
     */
    public static void useDevicesWindowSession() throws Exception {
        Field device = Class.forName("android.view.WindowManagerGlobal").getDeclaredField("sWindowSession");
        device.setAccessible(true);
        Field host = ShadowWindowManagerGlobal.class.getDeclaredField("windowSession");
        host.setAccessible(true);
        host.set(null, device.get(null));
    }
}
