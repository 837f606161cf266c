package com.garsadex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.common.UiStrings;
import com.garsadex.ssl.vpn.common.VersionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CertManageTest {

    /** The screen lists the certificates kept, asks the chosen one's password, and a long-press deletes one. */
    @Test
    public void listsChoosesAndDeletesCertificates() throws Exception {
        File a = new File(VersionUtils.getCertDirectory(), "a.p12");
        File b = new File(VersionUtils.getCertDirectory(), "b.pfx");
        write(a);
        write(b);
        write(new File(VersionUtils.getCertDirectory(), "note.txt"));

        CertManageActivity activity = Robolectric.buildActivity(CertManageActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        ListView list = find(root, ListView.class, null);
        assertEquals(2, list.getAdapter().getCount());
        int posA = position(list, "a.p12");

        list.performItemClick(null, posA, posA);
        find(root, Button.class, UiStrings.strings.ADD).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(LocaleResources.resources.CERT_PASS_DLG_TITLE, shadowOf(dialog).getTitle().toString());
        dialog.dismiss();

        int posB = position(list, "b.pfx");
        View row = list.getChildAt(posB - list.getFirstVisiblePosition());
        list.getOnItemLongClickListener().onItemLongClick(list, row, posB, posB);
        shadowOf(Looper.getMainLooper()).idle();
        View delete = ((ViewGroup) row).getChildAt(1);
        assertTrue(delete.isClickable());
        delete.performClick();

        assertFalse(b.exists());
        assertTrue(a.exists());
        assertEquals(1, list.getAdapter().getCount());
    }

    static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Pair<?, ?>) list.getAdapter().getItem(i)).first)) {
                return i;
            }
        }
        return -1;
    }

    private static void write(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
    }

    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
