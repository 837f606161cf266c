/*
 * Thread that prepares its own Looper so a Toast can be shown off the main thread. It shows a long
 * toast with the crash handler's context, then stays in Looper.loop.
 */
package com.garsadex.classloaderhook;

import android.os.Looper;
import android.widget.Toast;

import com.garsadex.ssl.vpn.common.LocaleResources;

class ToastThread extends Thread
{
    final CrashHandler hook;

    ToastThread(CrashHandler crashHandler)
    {
        hook = crashHandler;
    }

    @Override
    public void run()
    {
        Looper.prepare();
        Toast.makeText(hook.context, LocaleResources.CommonStrings.hookToastText, Toast.LENGTH_LONG).show();
        Looper.loop();

    }
}
