package com.garsadex.classloaderhook;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void uncaughtExceptionIsRecordedAndHandedOn() throws Exception {
        final Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = (t, e) -> handedOn[0] = e;
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        PrintStream err = System.err;
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        try {
            // the app's own install step, with a handler already in place before it
            Thread.setDefaultUncaughtExceptionHandler(previous);
            HookedApplication app = (HookedApplication) RuntimeEnvironment.getApplication();
            Method install = HookedApplication.class.getDeclaredMethod("installCrashHandler", Context.class);
            install.setAccessible(true);
            install.invoke(app, app.getBaseContext());
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

            System.setErr(new PrintStream(record, true));
            IllegalStateException boom = new IllegalStateException("boom in worker");
            Thread worker = new Thread(() -> {
                throw boom;
            });
            worker.start();
            worker.join();

            assertSame(boom, handedOn[0]);
            assertTrue(record.toString().contains("boom in worker"));
        } finally {
            System.setErr(err);
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }
}
