package com.garsadex.activitylock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garsadex.activitylock.model.LocalLockModel;
import com.garsadex.config.SafeConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LockConfigStoreTest {

    /** A wrong pattern's count is written encrypted; a new process reads the password and count back. */
    @Test
    public void configSavedEncryptedIsReadBackAfterRestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LockConfigManager store = new LockConfigManager();
        store.init(app, "storetest", false, false, true, null);
        store.put("LockPassword", "0125");
        store.saveConfig();
        assertFalse(new LocalLockModel(SafeConfigManager.getInstance().getConfig(), store).unlock("0367"));

        File dir = new File(app.getFilesDir(), ".easyapp_directory");
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        String raw = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(raw.contains("0125"));
        assertFalse(raw.contains("LockConfig"));

        // a restart: a fresh manager with the same name
        LockConfigManager restarted = new LockConfigManager();
        restarted.init(app, "storetest", false, false, true, null);
        restarted.loadConfig();
        assertEquals("0125", restarted.get("LockPassword", null));
        assertEquals("1", restarted.get("AuthFailedTimes", "0"));
        assertTrue(restarted.isPasswordLocked());
    }

    /** A lock password holding markup characters is read back as saved. */
    @Test
    public void passwordWithMarkupCharactersIsReadBack() {
        Application app = RuntimeEnvironment.getApplication();
        LockConfigManager store = new LockConfigManager();
        store.init(app, "storetest", false, false, true, null);
        store.put("LockPassword", "1&2<3>");
        store.saveConfig();

        LockConfigManager restarted = new LockConfigManager();
        restarted.init(app, "storetest", false, false, true, null);
        restarted.loadConfig();
        assertEquals("1&2<3>", restarted.get("LockPassword", null));
    }
}
