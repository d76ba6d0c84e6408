/*
 * Wraps the Knox NFC policy and global proxy: it reports and sets whether users may change NFC
 * state, and reads or sets the global proxy. Disallowing changes while NFC is running first
 * switches NFC off.
 */
package com.android.easyapi.device.functions;

import android.content.Context;

import com.android.easyapi.utils.LogUtils;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.ProxyProperties;
import com.samsung.android.knox.nfc.NfcPolicy;

public class NfcProxyController implements NfcApi {

    private NfcPolicy nfcPolicy;
    private com.samsung.android.knox.net.GlobalProxy globalProxy;
    private Context context;

    NfcProxyController(Context context) {
        this.context = context;
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        this.nfcPolicy = edm.getNfcPolicy();
        this.globalProxy = edm.getGlobalProxy();
    }

    @Override
    public ProxyProperties getProxy() {
        return globalProxy.getGlobalProxy();
    }

    @Override
    public boolean isNfcStateChangeAllowed() {
        return nfcPolicy.isNFCStateChangeAllowed();
    }

    @Override
    public boolean setNfcStateChangeAllowed(boolean enabled) {
        // Only a disallow request while NFC is running needs the turn-off step. Allowing, or
        // disallowing with NFC already off, goes straight to allowNFCStateChange.
        boolean tryDisableNFC = !enabled && nfcPolicy.isNFCStarted();
        LogUtils.debug("nfc", "allow: " + enabled + ", isNFC started: " + nfcPolicy.isNFCStarted(), context);
        if (tryDisableNFC) {
            boolean nfcTurnedOff = nfcPolicy.startNFC(false);
            LogUtils.debug("nfc", "turning off NFC: " + nfcTurnedOff, context);
            if (!nfcTurnedOff) {
                // If NFC could not be switched off, the permission is left unchanged and false is
                // returned.
                return false;
            }
        }
        return nfcPolicy.allowNFCStateChange(enabled);
    }

    @Override
    public int setProxy(ProxyProperties properties) {
        // Any exception from the proxy call becomes a return value of 0 instead of propagating.
        try {
            return globalProxy.setGlobalProxy(properties);
        } catch (Exception e) {
            return 0;
        }
    }

}
