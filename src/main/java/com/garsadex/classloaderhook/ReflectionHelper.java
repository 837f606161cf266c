/*
 * Static reflection shortcuts; FixedClassLoader uses findField to rewrite a loader's parent field.
 * The four name-based helpers resolve the class with Class.forName and make the member accessible.
 * On any exception they print the stack trace and return null or do nothing, so callers cannot
 * tell a failure from a genuine null result. The find helpers instead walk from a class up through
 * its superclasses and return the first declared match made accessible. They throw when no class
 * in the chain declares it.
 */
package com.garsadex.classloaderhook;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public class ReflectionHelper
{
    /**
     * Zero-length parameter-type array to pass to the invoke helpers when the target method takes
     * no arguments.
     */
    public static final Class[] EMPTY_TYPES = new Class[0];

    public static Object invokeStatic( String className, String methodName, Class[] parameterTypes, Object... args )
    {
        try
        {
            // getMethod sees only public methods, inherited ones included; setAccessible then
            // lifts access checks, for example for a public method of a non-public class.
            Method m = Class.forName( className ).getMethod( methodName, parameterTypes );
            m.setAccessible( true );
            // A null receiver makes this a static call; an exception thrown inside the method
            // arrives wrapped and ends in the catch below.
            return m.invoke( null, args );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return null;
        }
    }

    public static Object invokeMethod( String className, String methodName, Class[] parameterTypes, Object object,
            Object... args )
    {
        try
        {
            Method m = Class.forName( className ).getMethod( methodName, parameterTypes );
            m.setAccessible( true );
            return m.invoke( object, args );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return null;
        }
    }

    public static Object getFieldValue( String className, String fieldName, Object object )
    {
        try
        {
            // Unlike findField, getDeclaredField searches only the named class and not its
            // superclasses.
            Field f = Class.forName( className ).getDeclaredField( fieldName );
            f.setAccessible( true );
            return f.get( object );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return null;
        }
    }

    public static void setFieldValue( String className, String fieldName, Object object, Object newValue )
    {
        try
        {
            Field f = Class.forName( className ).getDeclaredField( fieldName );
            f.setAccessible( true );
            f.set( object, newValue );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    public static Field findField(Object instance, String name) throws NoSuchFieldException {
        Class clazz = instance.getClass();

        // Example: for a field declared in the superclass, the first getDeclaredField throws and
        // clazz moves up. The next pass finds the field. Past Object, clazz becomes null and the
        // loop ends in the throw below.
        while(clazz != null) {
            try {
                Field field = clazz.getDeclaredField(name);
                if(!field.isAccessible()) {
                    field.setAccessible(true);
                }

                return field;
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }

        throw new NoSuchFieldException("Field " + name +
                " not found in " + instance.getClass());
    }

    /**
     * Same upward walk as the instance overload, but it starts from a given class, so no instance
     * is needed.
     */
    public static Field findField(Class originClazz, String name) throws NoSuchFieldException {
        Class clazz = originClazz;

        while(clazz != null) {
            try {
                Field field = clazz.getDeclaredField(name);
                if(!field.isAccessible()) {
                    field.setAccessible(true);
                }

                return field;
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }

        throw new NoSuchFieldException("Field " + name +
                " not found in " + originClazz);
    }

    public static Method findMethod(Object instance, String name, Class... parameterTypes) throws NoSuchMethodException {
        Class clazz = instance.getClass();

        while(clazz != null) {
            try {
                // Parameter types must match the declaration exactly; the first class in the chain
                // that declares a match wins, so a subclass override hides the superclass version.
                Method method = clazz.getDeclaredMethod(name, parameterTypes);
                if(!method.isAccessible()) {
                    method.setAccessible(true);
                }

                return method;
            } catch (NoSuchMethodException e) {
                clazz = clazz.getSuperclass();
            }
        }

        throw new NoSuchMethodException("Method " + name + " with parameters " +
                Arrays.asList(parameterTypes) + " not found in " + instance.getClass());
    }

}
