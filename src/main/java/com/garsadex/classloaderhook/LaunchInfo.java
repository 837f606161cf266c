package com.garsadex.classloaderhook;

import android.content.Intent;

public class LaunchInfo {

    public Intent intent;
    public boolean fromLauncher;
    public boolean isTaskRoot;
    public boolean isWindowTranslucent;
    /**
     * True when the instrumentation fallback turned the launch of another activity into
     * HookedActivity; targetIntent is then that launch's intent, to be started once auth is done.
     */
    public boolean hooked;
    public Intent targetIntent;
    /**
     * No theme is applied by the trampoline, so this stays false and the auth activity applies its
     * own.
     */
    public boolean themeApplied;

    @Override
    public String toString() {
        return String.format(
                "{intent=%s, fromLauncher=%s, isTaskRoot=%s, isWindowTranslucent=%s, hooked=%s}",
                intent, fromLauncher, isTaskRoot, isWindowTranslucent, hooked);
    }
}
