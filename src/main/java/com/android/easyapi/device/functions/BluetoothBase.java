/*
 * Shared base for Bluetooth access. It caches Bluetooth.DeviceInfo values keyed by Integer through
 * RefreshableDataCacher, and it turns the raw scan-mode and state codes that a subclass reports
 * into a discoverable flag and readable names. Subclasses supply onLoad and the accessors; the
 * final methods here only read them, so toString shows whatever those accessors return at the
 * moment it is called.
 */
package com.android.easyapi.device.functions;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.android.easyapi.device.utils.RefreshableDataCacher;
import com.android.easyapi.device.utils.Switchable;

abstract class BluetoothBase extends RefreshableDataCacher<Integer, Bluetooth.DeviceInfo>
        implements Switchable, BluetoothApi {

    protected BluetoothBase(Context context) {
        super(context);
    }

    @Override
    public final boolean isDiscoverable() {
        // True only for SCAN_MODE_CONNECTABLE_DISCOVERABLE; plain SCAN_MODE_CONNECTABLE counts as
        // not discoverable.
        return this.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
    }

    @Override
    protected abstract void onLoad();

    @Override
    public String toString() {
        return "Address: " + this.getAddress() + "\nName: " + this.getName()
                + "\nScanMode: " + this.getScanModeName() + "\nState: "
                + this.getStateName() + "\nisDiscovering: "
                + this.isDiscovering() + "\nisEnabled: " + this.isEnabled()
                + "\n";
    }

    @Override
    protected final Class<Integer> getKeyClass() {
        return Integer.class;
    }

    public final String getScanModeName() {
        switch (this.getScanMode()) {
            case BluetoothAdapter.SCAN_MODE_NONE:
                return "none";
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                return "Connectable";
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                return "Connectable and discoverable";
        }
        // Any code other than the three BluetoothAdapter scan modes gives null, which toString
        // prints as the text "null".
        return null;
    }

    public final String getStateName() {
        switch (this.getState()) {
            case BluetoothAdapter.STATE_OFF:
                return "Off";
            case BluetoothAdapter.STATE_ON:
                return "On";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "Turning on";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "Turning off";
        }
        // Only the four listed adapter states are named; any other state code falls through to
        // null.
        return null;
    }
}
