/*
 * Helps proxy invocation handlers answer hashCode, equals and toString using the proxy's own
 * identity rather than any delegate. handleObjectMethod accepts only those three names and throws
 * InternalError for any other Object method, so callers test isObjectMethod before routing a call
 * to it.
 */
package com.garsadex.activityhook;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * An abstract class which helps hook object to deal with methods declared by Object,
 * they are: hashCode, equals, toString
 */
public abstract class ObjectMethodHandler implements InvocationHandler
{
    protected boolean isObjectMethod(final Method m)
    {
        return m.getDeclaringClass() == Object.class;
    }

    protected Object handleObjectMethod(final Object proxy, final Method m, final Object[] args)
    {
        final String methodName = m.getName();

        if (methodName.equals("hashCode"))
        {
            return identityHash(proxy);
        }
        else if (methodName.equals("equals"))
        {
            // Equality is reference identity, so a proxy equals only itself, even when two proxies
            // wrap the same delegate.
            return identityEquals(proxy, args[0]);
        }
        else if (methodName.equals("toString"))
        {
            return describeObject(proxy);
        }
        else
        {
            // Reached for Object methods other than the three above, even though isObjectMethod
            // returns true for them.
            throw new InternalError("unexpected Object method dispatched: " + m);
        }

    }

    private static Integer identityHash(final Object proxy)
    {
        return System.identityHashCode(proxy);
    }

    private static Boolean identityEquals(final Object proxy, final Object other)
    {
        return (proxy == other ? Boolean.TRUE : Boolean.FALSE);
    }

    private static String describeObject(final Object proxy)
    {
        // proxy.hashCode() goes back through the proxy's handler; when that handler routes
        // hashCode here, the text ends with the identity hash in hexadecimal.
        return proxy.getClass().getName() + '@' + Integer.toHexString(proxy.hashCode());
    }

}
