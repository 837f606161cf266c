package com.garsadex.activityhook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.IBinder;

import com.garsadex.classloaderhook.ReflectionHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Installs dynamic proxies in front of framework service objects: the activity manager, the
 * package manager, the window session, binder services looked up through ServiceManager, and the
 * ActivityThread handler callback. Each proxy's InvocationHandler comes from the caller's factory,
 * which receives the object being replaced.
 */
@SuppressLint("PrivateApi")
public class HookInstaller
{
    /**
     * Calls {@code method} on {@code target}, rethrowing what the method itself threw instead of
     * the reflective wrapper.
     */
    public static Object invokeUnwrapped(Object target, Method method, Object[] args) throws Throwable
    {
        try
        {
            method.setAccessible(true);
            return method.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause() != null ? e.getCause() : e;
        }
    }

    /**
     * True when IPackageManager's intent queries return ParceledListSlice rather than List.
     */
    public static boolean isIntentQueryReturnCompatible()
    {
        try
        {
            Class<?> ipm = Class.forName("android.content.pm.IPackageManager");
            for (Method m : ipm.getMethods())
            {
                if (m.getName().equals("queryIntentActivities"))
                {
                    return m.getReturnType().getName().equals("android.content.pm.ParceledListSlice");
                }
            }
        }
        catch (ClassNotFoundException e)
        {
            // no IPackageManager: plain List
        }
        return false;
    }

    /**
     * Replaces the process-wide IActivityManager with a proxy.
     */
    public static void hookActivityManager(InvocationHandlerFactory factory) throws HookException
    {
        try
        {
            Object singleton;
            try
            {
                singleton = staticField("android.app.ActivityManager", "IActivityManagerSingleton");
            }
            catch (NoSuchFieldException e)
            {
                singleton = staticField("android.app.ActivityManagerNative", "gDefault");
            }
            Class<?> singletonClass = Class.forName("android.util.Singleton");
            Method get = singletonClass.getDeclaredMethod("get");
            get.setAccessible(true);
            Object real = get.invoke(singleton);
            if (real == null)
            {
                // the singleton may not create it itself; the public getter gives the one in use
                real = ReflectionHelper.invokeStatic("android.app.ActivityManager", "getService",
                        ReflectionHelper.EMPTY_TYPES);
            }
            Field instanceField = singletonClass.getDeclaredField("mInstance");
            instanceField.setAccessible(true);
            instanceField.set(singleton, createProxy(real, factory));
        }
        catch (Exception e)
        {
            throw new HookException("hook ActivityManager failed.", e);
        }
    }

    /**
     * Replaces ActivityThread's IPackageManager with a proxy and returns the proxy, so callers can
     * also put it into PackageManager instances that already hold the old one.
     */
    public static Object hookPackageManager(InvocationHandlerFactory factory) throws HookException
    {
        try
        {
            return proxyStatic("android.app.ActivityThread", "getPackageManager", "sPackageManager", factory);
        }
        catch (Exception e)
        {
            throw new HookException("hook PackageManager failed.", e);
        }
    }

    /**
     * Replaces the window session shared by the process's windows with a proxy.
     */
    public static void hookWindowSession(Context context, InvocationHandlerFactory factory) throws HookException
    {
        try
        {
            proxyStatic("android.view.WindowManagerGlobal", "getWindowSession", "sWindowSession", factory);
        }
        catch (Exception e)
        {
            throw new HookException("hook WindowSession failed.", e);
        }
    }

    /**
     * Hooks the clipboard service binder.
     */
    public static void hookClipboard(InvocationHandlerFactory factory) throws HookException
    {
        hookServiceBinder(Context.CLIPBOARD_SERVICE, "android.content.IClipboard$Stub", factory);
    }

    /**
     * Looks up the binder service {@code name}, turns it into its interface through the
     * {@code stubClassName} Stub, proxies that interface and puts a binder answering
     * queryLocalInterface with the proxy into ServiceManager's cache, so later lookups get the
     * proxy.
     */
    public static void hookServiceBinder(String name, String stubClassName, InvocationHandlerFactory factory)
            throws HookException
    {
        try
        {
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            Method getService = serviceManager.getDeclaredMethod("getService", String.class);
            final IBinder binder = (IBinder) getService.invoke(null, name);
            if (binder == null)
            {
                throw new HookException("service " + name + " not found");
            }
            Method asInterface = Class.forName(stubClassName).getDeclaredMethod("asInterface", IBinder.class);
            Object real = asInterface.invoke(null, binder);
            final Object serviceProxy = createProxy(real, factory);
            Object binderProxy = Proxy.newProxyInstance(HookInstaller.class.getClassLoader(),
                    new Class[]{IBinder.class}, new InvocationHandler()
                    {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                        {
                            if (method.getName().equals("queryLocalInterface"))
                            {
                                return serviceProxy;
                            }
                            return invokeUnwrapped(binder, method, args);
                        }
                    });
            Field cacheField = serviceManager.getDeclaredField("sCache");
            cacheField.setAccessible(true);
            //noinspection unchecked
            ((Map<String, IBinder>) cacheField.get(null)).put(name, (IBinder) binderProxy);
        }
        catch (HookException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new HookException("hook service " + name + " failed.", e);
        }
    }

    /**
     * Sets ActivityThread.mH's callback to what the wrapper makes of the current one.
     */
    public static void hookActivityThreadHandler(HandlerCallbackWrapper wrapper) throws HookException
    {
        try
        {
            Object activityThread = ReflectionHelper.invokeStatic("android.app.ActivityThread",
                    "currentActivityThread", ReflectionHelper.EMPTY_TYPES);
            Field mH = ReflectionHelper.findField(activityThread, "mH");
            Handler handler = (Handler) mH.get(activityThread);
            Field mCallback = ReflectionHelper.findField(Handler.class, "mCallback");
            mCallback.set(handler, wrapper.wrapCallback((Handler.Callback) mCallback.get(handler)));
        }
        catch (Exception e)
        {
            throw new HookException("hook ActivityThread handler failed.", e);
        }
    }

    /**
     * Gets the object a static getter of the class returns, and puts a proxy of it into the static
     * field the getter reads; returns the proxy.
     */
    private static Object proxyStatic(String className, String getterName, String fieldName,
            InvocationHandlerFactory factory) throws Exception
    {
        Class<?> clazz = Class.forName(className);
        Method getter = clazz.getDeclaredMethod(getterName);
        getter.setAccessible(true);
        Object proxy = createProxy(getter.invoke(null), factory);
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, proxy);
        return proxy;
    }

    private static Object staticField(String className, String fieldName) throws Exception
    {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * A proxy implementing every interface of {@code real}, handled by the factory's handler.
     */
    private static Object createProxy(Object real, InvocationHandlerFactory factory) throws HookException
    {
        if (real == null)
        {
            throw new HookException("nothing to hook");
        }
        List<Class<?>> interfaces = new ArrayList<Class<?>>();
        for (Class<?> c = real.getClass(); c != null; c = c.getSuperclass())
        {
            for (Class<?> i : c.getInterfaces())
            {
                if (!interfaces.contains(i))
                {
                    interfaces.add(i);
                }
            }
        }
        return Proxy.newProxyInstance(real.getClass().getClassLoader() != null
                        ? real.getClass().getClassLoader() : HookInstaller.class.getClassLoader(),
                interfaces.toArray(new Class[0]), factory.createHandler(real));
    }
}
