package com.garsadex.dex.proxy;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * Builds a proxy of a class whose calls go to an {@link InvocationHandler}. Interfaces are proxied
 * with java.lang.reflect.Proxy; a proxy subclass of a class needs generated dex code written to the
 * dex cache, and this runtime carries no dex generator, so build() fails for classes.
 */
public final class DexProxyBuilder {

    private final Class<?> baseClass;
    private File dexCache;
    private InvocationHandler handler;

    private DexProxyBuilder(Class<?> baseClass) {
        this.baseClass = baseClass;
    }

    public static DexProxyBuilder forClass(Class<?> clazz) {
        return new DexProxyBuilder(clazz);
    }

    public DexProxyBuilder dexCache(File dir) {
        this.dexCache = dir;
        return this;
    }

    public DexProxyBuilder handler(InvocationHandler handler) {
        this.handler = handler;
        return this;
    }

    public Object build() throws IOException {
        if (handler == null) {
            throw new IllegalArgumentException("handler == null");
        }
        if (baseClass.isInterface()) {
            return Proxy.newProxyInstance(baseClass.getClassLoader(), new Class[]{baseClass}, handler);
        }
        throw new IOException("cannot generate a proxy subclass of " + baseClass.getName()
                + " in " + dexCache + ": no dex generator");
    }
}
