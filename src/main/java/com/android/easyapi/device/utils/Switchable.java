/*
 * Something that can be started, stopped and asked whether it is enabled.
 */
package com.android.easyapi.device.utils;

public interface Switchable {

    void start();

    void stop();

    boolean isEnabled();
}
