package com.garsadex.classloaderhook;

import android.content.Intent;

public class LaunchInfo {

    public Intent intent;
    public boolean fromLauncher;
    public boolean isTaskRoot;
    public boolean isWindowTranslucent;

    @Override
    public String toString() {
        return String.format(
                "{intent=%s, fromLauncher=%s, isTaskRoot=%s, isWindowTranslucent=%s}",
                intent, fromLauncher, isTaskRoot, isWindowTranslucent);
    }
}
