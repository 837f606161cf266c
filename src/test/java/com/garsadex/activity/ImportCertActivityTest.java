package com.garsadex.activity;

import static org.junit.Assert.assertEquals;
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
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(existing.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("pathname"));
        assertEquals("new", new String(Files.readAllBytes(existing.toPath()), "UTF-8"));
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
