package com.garsadex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garsadex.ssl.vpn.common.VersionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImportCertActivityTest {

    /** Importing a certificate whose name is already taken asks first; "Yes" copies it over and hands its path back. */
    @Test
    public void overwriteYesCopiesTheChosenCertificate() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        write(new File(root, "user.p12"), "new");
        File existing = new File(VersionUtils.getCertDirectory(), "user.p12");
        write(existing, "old");

        ImportCertActivity activity = Robolectric.buildActivity(ImportCertActivity.class).setup().get();
        ListView list = find(activity.browser, ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("user.p12".equals(((File) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(existing.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("pathname"));
        assertEquals("new", new String(Files.readAllBytes(existing.toPath()), "UTF-8"));
    }

    /** A certificate that is gone by the time it is picked is not reported as imported. */
    @Test
    public void vanishedCertificateIsNotImported() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        File source = new File(root, "gone.p12");
        write(source, "cert");
        File dst = new File(VersionUtils.getCertDirectory(), "gone.p12");

        ImportCertActivity activity = Robolectric.buildActivity(ImportCertActivity.class).setup().get();
        ListView list = find(activity.browser, ListView.class);
        source.delete();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("gone.p12".equals(((File) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(dst.exists());
    }

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
