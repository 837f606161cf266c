package com.garsadex.activityhook;

import java.lang.reflect.InvocationHandler;

/**
 * A factory which create {@link InvocationHandler}
 * which follow a specified delegated instance.
 */
public interface InvocationHandlerFactory
{
    /**
     * Create an {@link InvocationHandler} for the delegated instance {@code obj}.
     */
    InvocationHandler createHandler(Object obj);
}
