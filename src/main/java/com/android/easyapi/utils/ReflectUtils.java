package com.android.easyapi.utils;

/** The name License loads its implementation through; the helpers are those of {@link ReflectionUtils}. */
public class ReflectUtils extends ReflectionUtils {
}
