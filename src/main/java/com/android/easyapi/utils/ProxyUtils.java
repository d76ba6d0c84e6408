package com.android.easyapi.utils;

/** Builds the implementation a function type stands for. */
public class ProxyUtils {

    /**
     * An instance of the given class built through its constructor of those parameter types.
     */
    public static Object newProxy(Class<?> clazz, Class<?>[] parameterTypes, Object[] args) {
        return ReflectionUtils.newInstance(clazz, parameterTypes, args);
    }
}
