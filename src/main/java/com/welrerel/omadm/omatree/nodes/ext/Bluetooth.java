/*
 * Serves the ./Ext/Bluetooth subtree of the OMA DM tree. Reads report whether the adapter is
 * enabled and whether it is discoverable, as "1" or "0" strings, and a Replace on Status turns the
 * adapter on or off. The constructor fetches a Bluetooth helper from the engine and tries to grant
 * this package the connect and scan runtime permissions through a device policy wrapper. When the
 * helper is null, each read or write falls back to the system BluetoothManager adapter. Add,
 * Delete and Execute return 405, and ClearCache drops the helper from the engine.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class Bluetooth extends OmaTreeNode {

    /**
     * Helper taken from the engine once, in the constructor; it may be null, and the methods below
     * then use the platform adapter instead. ClearCache does not reset this field.
     */
    private com.android.easyapi.device.functions.Bluetooth BluetoothObject;

    public Bluetooth(Context context, OmaTreeEngine engine) {
        super(context, engine);
        BluetoothObject = engine.getFunction(com.android.easyapi.device.functions.Bluetooth.class);
        try {
            // Each permission is checked and granted on its own, so the scan grant is still
            // attempted when connect was already held. An exception from either grant is only
            // logged, and the node is still built.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                LogUtils.info("Bluetooth", "enabling BT permission", context);
                new DevicePolicyManager(context).setPermissionGrantState(context.getPackageName(), Manifest.permission.BLUETOOTH_CONNECT, android.app.admin.DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            }

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                LogUtils.info("Bluetooth", "enabling BT scan permission", context);
                new DevicePolicyManager(context).setPermissionGrantState(context.getPackageName(), Manifest.permission.BLUETOOTH_SCAN, android.app.admin.DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            }
        }
        catch (Exception ex){
            LogUtils.error("Bluetooth", "Exception while granting permission: " + ex.getMessage());
        }

    }

    @Override
    public int AddNode(OmaTreeItem omaTreeItem) {
        return 405;
    }

    @Override
    public void ClearCache() {
        this.engine.removeFunction(com.android.easyapi.device.functions.Bluetooth.class);
    }

    @Override
    public void CommitAdd(OmaTreeItem omaTreeItem) {

    }

    @Override
    public int DeleteNode(String str) {
        return 405;
    }

    @Override
    public int ExecuteNode(String str) {
        return 405;
    }

    @Override
    public OmaTreeItem GetNode(String uri) {
        // Only exact string matches are answered; a URI with a trailing slash or different case
        // falls through to null.
        if(uri.equals("./Ext/Bluetooth")) {
            return new OmaTreeItem(uri, "node", null, "Discoverable/Status");
        }
        else if(uri.equals("./Ext/Bluetooth/Discoverable")) {
            // Only SCAN_MODE_CONNECTABLE_DISCOVERABLE maps to "1"; the connectable-only and
            // no-scan modes both give "0".
            if(BluetoothObject == null) {
                LogUtils.info("Bluetooth", "BluetoothObject is null", context);
                BluetoothManager mgr  = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                int scanMode = mgr.getAdapter().getScanMode();
                return new OmaTreeItem(uri, "chr", "text/plain", scanMode != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE ? "0" : "1");
            }
            return new OmaTreeItem(uri, "chr", "text/plain", !BluetoothObject.isDiscoverable() ? "0" : "1");
        }
        else if(uri.equals("./Ext/Bluetooth/Status")) {
            LogUtils.info("Bluetooth", "path ./Ext/Bluetooth/Status", context);
            if(BluetoothObject == null) {
                LogUtils.info("Bluetooth", "BluetoothObject is null", context);
                BluetoothManager mgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                boolean enabled = mgr.getAdapter().isEnabled();
                return new OmaTreeItem(uri, "chr", "text/plain", !enabled ? "0" : "1");
            }
            return new OmaTreeItem(uri, "chr", "text/plain", !BluetoothObject.isEnabled() ? "0" : "1");
        }
        return null;
    }

    @Override
    public int ReplaceNode(OmaTreeItem item) {
        // Only Status is writable; a Replace on Discoverable, the root or any other path gets 405.
        if(item.LocURI.equals("./Ext/Bluetooth/Status")) {
            if(BluetoothObject == null) {
                LogUtils.info("Bluetooth", "BluetoothObject is null", context);
                BluetoothManager mgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter adapter = mgr.getAdapter();
                // Data of 1 asks for on, and any other integer asks for off. Non-numeric Data
                // makes parseInt throw NumberFormatException, which this method does not catch.
                // The state checks mean nothing is called while the adapter is turning on or off.
                if(Integer.parseInt(item.Data) == 1) {
                    if (adapter.getState() == BluetoothAdapter.STATE_OFF) adapter.enable();
                }
                else if (adapter.getState() == BluetoothAdapter.STATE_ON) adapter.disable();
                return 200;
            }
            if(Integer.parseInt(item.Data) == 1) {
                LogUtils.info("Bluetooth", "Bluetooth must be enabled", context);
                if (BluetoothObject.getState() == BluetoothAdapter.STATE_OFF){
                    LogUtils.info("Bluetooth", "Enabling bluetooth", context);
                    BluetoothObject.start();
                }
            }
            else {
                LogUtils.info("Bluetooth", "Bluetooth must be disabled", context);
                if (BluetoothObject.getState() == BluetoothAdapter.STATE_ON){
                    LogUtils.info("Bluetooth", "Disabling bluetooth", context);
                    BluetoothObject.stop();
                }
            }
            // 200 is returned even when start or stop was skipped because the adapter was not in
            // the OFF or ON state the check expects.
            return 200;
        }
        return 405;
    }

}
