package com.garsadex.sso.web;

import android.webkit.ConsoleMessage;

interface ConsoleListener {
    boolean onConsoleMessage(ConsoleMessage message);

    void onConsoleMessage(String message, int lineNumber, String sourceId);
}
