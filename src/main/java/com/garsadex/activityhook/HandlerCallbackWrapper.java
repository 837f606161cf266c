package com.garsadex.activityhook;

import android.os.Handler;

/**
 * Provide a customized proxy of Handler.Callback instance, for Hooking purpose.
 */
public interface HandlerCallbackWrapper
{
    /**
     * Wrap original Handler.Callback with customized implementation.
     */
    public Handler.Callback wrapCallback(Handler.Callback original);
}
