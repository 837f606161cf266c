/*
 * Swaps the transaction handler held by the process's current ActivityThread for a generated
 * proxy, so every call the transaction executor makes on it goes through an InvocationHandler from
 * the caller's factory. The chain runs from ActivityThread to its transaction executor to the
 * executor's mTransactionHandler field, all read by reflection. The field write is the last step,
 * so a failure at any earlier point leaves the real handler in place; every exception is rethrown
 * as HookException.
 */
package com.garsadex.activityhook;

import android.annotation.SuppressLint;
import android.content.Context;

import com.garsadex.classloaderhook.HookedApplication;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * A util class to hook ClientTransactionHandler.
 */
public class ClientTransactionHooker
{
    /**
     * Hook ClientTransactionHandler with specified InvocationHandlerFactory.
     */
    @SuppressLint("PrivateApi")
    public static void hookClientTransactionHandler(InvocationHandlerFactory factory) throws HookException
    {
        try
        {
            Class ActivityThread = Class.forName("android.app.ActivityThread");

            // A null parameter-type array selects the no-argument method; because it is static, it
            // is invoked with a null receiver.
            Method currentActivityThreadMethod = ActivityThread.getDeclaredMethod(
                    "currentActivityThread",
                    (Class<?>[])null);
            currentActivityThreadMethod.setAccessible(true);
            Object activityThread = currentActivityThreadMethod.invoke(null);

            Method getTransactionExecutorMethod = com.garsadex.classloaderhook.ReflectionHelper.findMethod(
                    activityThread,
                    "getTransactionExecutor",
                    (Class<?>[])null);
            getTransactionExecutorMethod.setAccessible(true);
            Object transactionExecutor = getTransactionExecutorMethod.invoke(activityThread);

            // The value read here is the live handler the executor uses; the same Field object is
            // reused below to write the proxy back.
            Field transactionHandlerField = com.garsadex.classloaderhook.ReflectionHelper.findField(transactionExecutor, "mTransactionHandler");
            Object clientTransactionHandler = transactionHandlerField.get(transactionExecutor);

            // The factory is given the real handler before the proxy exists, so the
            // InvocationHandler it returns can forward calls to it.
            InvocationHandler handler = factory.createHandler(clientTransactionHandler);
            // The generated proxy class is cached in the app's private "dx" directory, which
            // getDir creates when it is absent.
            Object dxProxy = com.garsadex.dex.proxy.DexProxyBuilder
                    .forClass(Class.forName("android.app.ClientTransactionHandler"))
                    .dexCache(HookedApplication.getInstance().getDir("dx", Context.MODE_PRIVATE))
                    .handler(handler)
                    .build();
            transactionHandlerField.set(transactionExecutor, dxProxy);
        }
        catch (Exception e)
        {
            throw new HookException("hook ClientTransactionHandler failed.", e);
        }
    }
}
