package com.garsadex.sso.web;

import android.webkit.ConsoleMessage;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.util.Locale;

class ConsoleLogListener implements ConsoleListener {
    final WebViewProxyHandler monitor;

    ConsoleLogListener(WebViewProxyHandler monitor) {
        this.monitor = monitor;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        logMessage(consoleMessage.messageLevel(), consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
        return false;
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        logMessage(ConsoleMessage.MessageLevel.DEBUG, message, lineNumber, sourceID);
    }

    private void logMessage(ConsoleMessage.MessageLevel level, String message, int lineNumber, String sourceID) {
        final String text = String.format(Locale.getDefault(), "[JS][%d](%d)-(%s);msg:%s\n", level.ordinal(), lineNumber, sourceID, message);
        if (level == ConsoleMessage.MessageLevel.DEBUG) {
            Log.debug("SSO-WebViewSSOMonitor", text);
            return;
        }

        if (level == ConsoleMessage.MessageLevel.WARNING) {
            Log.warn("SSO-WebViewSSOMonitor", text);
            return;
        }

        if (level == ConsoleMessage.MessageLevel.TIP || level == ConsoleMessage.MessageLevel.LOG) {
            Log.info("SSO-WebViewSSOMonitor", text);
            return;
        }

        if (level == ConsoleMessage.MessageLevel.ERROR) {
            Log.error("SSO-WebViewSSOMonitor", text);
        }
    }

}
