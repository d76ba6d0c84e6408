package com.android.easyapi.database;

import android.content.ContentValues;

/**
 * A Wi-Fi network kept in ConfigDatabase until Wi-Fi is on. Text fields default to "", the EAP
 * method to -1 (none).
 */
public class NetworkEntry extends DbRecord<NetworkEntry.Columns> {

    public interface Columns extends DbRecord.IdColumns {
        String SSID = "ssid";
        String AUTH_ALGORITHM = "allowed_auth_algorithm";
        String KEY_MANAGEMENT = "allowed_key_management";
        String PRE_SHARED_KEY = "pre_shared_key";
        String WEP_TX_KEY_INDEX = "wep_tx_key_index";
        String WEP_KEY = "wep_key_1";
        String EAP_METHOD = "enterprise_config_eap_method";
        String IDENTITY = "enterprise_config_identity";
        String PASSWORD = "enterprise_config_password";
        String CA_CERT = "enterprise_configca_certificate";
        String PRIVATE_KEY = "enterprise_config_private_key";
        String PRIVATE_KEY_ALGORITHM = "enterprise_config_private_key_algorithm";
        String CLIENT_CERT = "enterprise_config_client_certificate";
    }

    public String ssid = "";
    public int authAlgorithm;
    public int keyManagement;
    public String preSharedKey = "";
    public int wepTxKeyIndex;
    public String wepKey = "";
    public int eapMethod = -1;
    public String identity = "";
    public String password = "";
    public String caCert = "";
    public String privateKeyString = "";
    public String privateKeyAlgorithm = "";
    public String clientCert = "";

    public NetworkEntry() {
    }

    public NetworkEntry(ContentValues values) {
        super(values);
        fromValues(values);
    }

    @Override
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(Columns.SSID, ssid);
        values.put(Columns.AUTH_ALGORITHM, authAlgorithm);
        values.put(Columns.KEY_MANAGEMENT, keyManagement);
        values.put(Columns.PRE_SHARED_KEY, preSharedKey);
        values.put(Columns.WEP_TX_KEY_INDEX, wepTxKeyIndex);
        values.put(Columns.WEP_KEY, wepKey);
        values.put(Columns.EAP_METHOD, eapMethod);
        values.put(Columns.IDENTITY, identity);
        values.put(Columns.PASSWORD, password);
        values.put(Columns.CA_CERT, caCert);
        values.put(Columns.PRIVATE_KEY, privateKeyString);
        values.put(Columns.PRIVATE_KEY_ALGORITHM, privateKeyAlgorithm);
        values.put(Columns.CLIENT_CERT, clientCert);
        return values;
    }

    @Override
    public void fromValues(ContentValues values) {
        rowId = values.getAsLong(Columns.idColumn);
        ssid = values.getAsString(Columns.SSID);
        authAlgorithm = values.getAsInteger(Columns.AUTH_ALGORITHM);
        keyManagement = values.getAsInteger(Columns.KEY_MANAGEMENT);
        preSharedKey = values.getAsString(Columns.PRE_SHARED_KEY);
        wepTxKeyIndex = values.getAsInteger(Columns.WEP_TX_KEY_INDEX);
        wepKey = values.getAsString(Columns.WEP_KEY);
        eapMethod = values.getAsInteger(Columns.EAP_METHOD);
        identity = values.getAsString(Columns.IDENTITY);
        password = values.getAsString(Columns.PASSWORD);
        caCert = values.getAsString(Columns.CA_CERT);
        privateKeyString = values.getAsString(Columns.PRIVATE_KEY);
        privateKeyAlgorithm = values.getAsString(Columns.PRIVATE_KEY_ALGORITHM);
        clientCert = values.getAsString(Columns.CLIENT_CERT);
    }
}
