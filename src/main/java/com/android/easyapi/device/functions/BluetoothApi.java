package com.android.easyapi.device.functions;

/**
 * The Bluetooth adapter operations that Bluetooth hands on to its implementation.
 */
public interface BluetoothApi {

    boolean cancelDiscovery();

    String getName();

    int getState();

    void setName(String name);

    boolean isDiscoverable();

    boolean isDiscovering();

    int getScanMode();

    void startDiscovery();

    String getAddress();
}
