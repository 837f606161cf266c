/*
 * Checked exception that ClientTransactionHooker throws, with the reflective failure as its cause,
 * when a hook step fails.
 */
package com.garsadex.activityhook;

public class HookException extends Exception
{
    public HookException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public HookException(String message)
    {
        super(message);
    }

    public HookException(Throwable cause)
    {
        super(cause);
    }
}
