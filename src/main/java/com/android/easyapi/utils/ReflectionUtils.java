package com.android.easyapi.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection helpers: class lookup by name (null when absent), construction through any declared
 * constructor (protected ones too) and method calls by name.
 */
public class ReflectionUtils {

    private static final String TAG = "ReflectionUtils";

    /** Returns the class of that name, or null when it does not exist. */
    public static Class<?> forName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            LogUtils.log(TAG, "Class not found: " + className);
            return null;
        }
    }

    public static Class<?> loadClass(String className) {
        return forName(className);
    }

    /**
     * Builds an instance through the declared constructor of the given parameter types (null = no
     * arguments), whatever its visibility.
     *
     * @throws RuntimeException when there is no such constructor or it fails
     */
    public static Object newInstance(Class<?> clazz, Class<?>[] parameterTypes, Object[] args) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor(parameterTypes == null ? new Class<?>[0] : parameterTypes);
            constructor.setAccessible(true);
            return constructor.newInstance(args == null ? new Object[0] : args);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls the named method (searched in the class and its superclasses, any visibility) and
     * returns its result.
     *
     * @throws RuntimeException when there is no such method or it fails
     */
    public static Object invoke(Object target, String methodName, Class<?>[] parameterTypes, Object[] args) {
        Class<?>[] types = parameterTypes == null ? new Class<?>[0] : parameterTypes;
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(methodName, types);
                method.setAccessible(true);
                return method.invoke(target, args == null ? new Object[0] : args);
            } catch (NoSuchMethodException e) {
                // look further up
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException(new NoSuchMethodException(target.getClass().getName() + "." + methodName));
    }
}
