package com.android.easyapi.utils;

/** Log tags of the library's areas. */
public class LogLevel {

    public static final String STORAGE = "Storage";
}
