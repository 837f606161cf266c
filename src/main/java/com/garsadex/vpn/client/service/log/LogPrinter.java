package com.garsadex.vpn.client.service.log;

/**
 * Where SafeLog hands its lines: the host app's logger (see ssl.vpn.common.LogAdapter).
 */
public interface LogPrinter {
    void println(int priority, String tag, String message);

    String format(String message, StackTraceElement element);
}
