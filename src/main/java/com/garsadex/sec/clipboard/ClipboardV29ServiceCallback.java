/*
 * Builds a SecureClipboardService around the clipboard service delegate and stores it in a
 * one-element array, so the caller that passed the array can read it back after installation.
 */
package com.garsadex.sec.clipboard;

import android.content.Context;
import android.content.IClipboard;

import com.garsadex.activityhook.InvocationHandlerFactory;

import java.lang.reflect.InvocationHandler;

final class ClipboardV29ServiceCallback implements InvocationHandlerFactory {

    final SecureClipboardService[] handlers;
    final Context context;
    final int mode;

    ClipboardV29ServiceCallback(SecureClipboardService[] handlers, Context context, int mode) {
        this.handlers = handlers;
        this.context = context;
        this.mode = mode;
    }

    @Override
    public InvocationHandler createHandler(Object delegate) {
        // The delegate must implement IClipboard or the cast throws; each call overwrites slot 0.
        handlers[0] = new SecureClipboardService(context, (IClipboard) delegate, mode);
        return handlers[0];
    }

}
