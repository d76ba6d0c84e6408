/*
 * Maps one NAPDef subtree onto either mobile-data APN settings (AP.apnSettings) or a Wi-Fi
 * configuration (AP.wifiConfiguration), using the slash-separated LocURI of each request to pick
 * the leaf. AddNode and ReplaceNode write request data into whichever of the two objects is still
 * non-null. GetNode builds OmaTreeItem replies from the same objects, preferring the Wi-Fi values
 * where both exist. A BearerL add clears the object for the other bearer, so it has to come before
 * the leaves it should affect. EAP certificate entries are decoded from Base64 and parsed into
 * X.509 or PKCS#12 objects, and the client keystore is unlocked with the EAP password cached from
 * an earlier add.
 */
package com.welrerel.omadm.omatree.nodes;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiEnterpriseConfig.Eap;
import android.net.wifi.WifiManager;
import android.util.Pair;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;
import com.welrerel.omadm.protocol.util.MobitUtils;
import com.welrerel.omadm.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class APNAPDef extends OmaTreeNode
{

    private static final String TAG = APNAPDef.class.getSimpleName();
    /**
     * Holds the last value added under EAP/Password. It is static, so every instance shares it
     * until ClearCache sets it back to null. AddNode uses it as the PKCS#12 keystore password when
     * a UserCert Data entry arrives.
     */
    private static String password;

    /**
     * Compared with BearerL data in AddNode and returned by GetNode. A BearerL value matching
     * neither name clears both AP.apnSettings and AP.wifiConfiguration.
     */
    private static final String BEARER_GPRS         = "GSM-GPRS";
    private static final String BEARER_WLAN         = "WLAN";

    /**
     * Matched with startsWith against SecurityMode data, so a value such as "WPA2" selects the WPA
     * entry. The WPA_EAP prefix is tested before WPA because "WPA_EAP" also starts with "WPA".
     */
    private static final String SECURITY_MODE_NONE      = "allow unsecure";
    private static final String SECURITY_MODE_WEP       = "WEP";
    private static final String SECURITY_MODE_WPA       = "WPA";
    private static final String SECURITY_MODE_WPA_EAP   = "WPA_EAP";
    private static final String SECURITY_MODE_IEEE8021X = "IEEE8021X";



    /**
     * Builds a new WifiConfiguration holding only the SSID, the given EAP method and the WPA_EAP
     * and IEEE8021X key-management bits. It adds the configuration to the system through
     * WifiManager, saves it and enables it, logging the ID returned by addNetwork and whether
     * enabling succeeded.
     */
    private static WifiConfiguration createTempEapConfiguration(Context context, String SSID, int EapMethod)
    {
        WifiConfiguration wifiConfig = new WifiConfiguration();

        /* Common Fields */
        wifiConfig.SSID = SSID;

        /* Security Type */
        wifiConfig.enterpriseConfig.setEapMethod(EapMethod);

        /* Key Management */
        wifiConfig.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
        wifiConfig.allowedKeyManagement.set(KeyMgmt.IEEE8021X);

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        int tempConnectionId = wifiManager.addNetwork(wifiConfig);
        wifiManager.saveConfiguration();
        LogUtils.d(TAG, "Created Temporary Configuration with ID: " + tempConnectionId, context);

        // Passing false to enableNetwork leaves the other configured networks enabled instead of
        // disabling them.
        boolean success = wifiManager.enableNetwork(tempConnectionId, false);
        LogUtils.d(TAG, "Enabling Temporary Network: " + success, context);

        return wifiConfig;
    }

    /**
     * Parses DER or PEM bytes with the platform X.509 CertificateFactory. On a
     * CertificateException it prints the trace and returns null, and AddNode turns that into 504.
     */
    private X509Certificate processCaCertificate(byte[] data)
    {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate)cf.generateCertificate(bis);

        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads the bytes as a PKCS#12 keystore and returns the certificate and private key found
     * under its aliases. It returns null if either is missing or if loading or key recovery throws
     * any of the caught checked exceptions.
     */
    private Pair<X509Certificate, PrivateKey> processClientCertificate(byte[] data, String keyStorePassword )
    {
        KeyStore p12;
        try {
            p12 = KeyStore.getInstance("pkcs12");
            // The same password unlocks the store here and each key entry below.
            p12.load(new BufferedInputStream(new ByteArrayInputStream(data)), keyStorePassword.toCharArray());

            X509Certificate userCert = null;
            PrivateKey key = null;

            // Every alias overwrites userCert and key, so with several aliases the last one
            // enumerated supplies both values. An empty store leaves both null, and the method
            // then returns null.
            Enumeration<String> e = p12.aliases();
            while (e.hasMoreElements())
            {
                String alias = e.nextElement();
                LogUtils.d(TAG, "Processing alias", context);
                userCert = (X509Certificate)p12.getCertificate(alias);
                LogUtils.d(TAG, "Obtained user cert", context);
                key = (PrivateKey)p12.getKey(alias, keyStorePassword.toCharArray());
                LogUtils.d(TAG, "Found Key", context);
            }

            if(userCert != null && key != null)
            {
                return new Pair<X509Certificate, PrivateKey>(userCert, key);
            } else {
                return null;
            }

        } catch (KeyStoreException e1) {
            e1.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        }
        return null;
    }

    public APNAPDef(Context context, OmaTreeEngine engine)
    {
        super(context, engine);
    }

    /**
     * Applies one Add request. The LocURI is split on "/" and the segment at index 3 must be
     * NAPDef; the segments at indexes 5, 7, 9 and 11 then select deeper leaves. Most leaves write
     * entry.Data into AP.apnSettings or AP.wifiConfiguration only when that object is non-null.
     * Unknown or partial paths still return 200.
     */
    @Override
    public int AddNode(OmaTreeItem entry)
    {
        // For example "a/b/c/NAPDef/n/Name" splits into six parts, with "NAPDef" at index 3 and
        // "Name" at index 5. Index 3 is read without a length check, so the URI must have at least
        // four segments.
        String[] sElements = entry.LocURI.split("/");
        if (sElements.length == 4) {
            return 200;
        }

        // If index 3 is not NAPDef, nothing is stored and the final return gives 200.
        if (sElements[3].equals("NAPDef")) {
            if (sElements.length == 5) {
                return 200;
            }

            if (sElements[5].equals("Name")) {
                if (AP.apnSettings != null) {
                    AP.apnSettings.putString("name",  entry.Data);
                }
                return 200;
            } else if (sElements[5].equals("NAPID")) {
                return 200;
            } else if (sElements[5].equals("NAPAddr")) {
                if (AP.apnSettings != null) {
                    AP.apnSettings.putString("apn", entry.Data);
                }
                return 200;
            } else if (sElements[5].equals("NAPType")) {
                if (AP.apnSettings != null) {
                    AP.apnSettings.putString("type", entry.Data);
                }
                return 200;
            } else if (sElements[5].equals("NAPAddrTy")) {
                return 200;
            } else if (sElements[5].equals("DefGW")) {
                return 200;
            } else if (sElements[5].equals("Bearer")) {
                if (sElements.length == 6) {
                    return 200;
                }

                if (sElements.length == 7) {
                    return 200;
                } else if (sElements[7].equals("Direction")) {
                    return 200;
                } else if (sElements[7].equals("BearerL")) {
                    // Keep only the settings that match the chosen bearer
                    if (!entry.Data.equals(BEARER_GPRS)) {
                        // With data "WLAN" only apnSettings is cleared. With "GSM-GPRS" only
                        // wifiConfiguration is cleared. With any other value both are cleared, and
                        // later APN or WLAN leaves are accepted without being stored.
                        AP.apnSettings = null;
                    }
                    if (!entry.Data.equals(BEARER_WLAN)) {
                        AP.wifiConfiguration = null;
                    }
                    return 200;
                }
            } else if (sElements[5].equals("NAPAuthInf")) {
                if (sElements.length == 6) {
                    return 200;
                }

                if (sElements.length == 7) {
                    return 200;
                } else if (sElements[7].equals("AuthName")) {
                    if (AP.apnSettings != null) {
                        AP.apnSettings.putString("user", entry.Data);
                    }
                    return 200;
                } else if (sElements[7].equals("AuthSecr")) {
                    if (AP.apnSettings != null) {
                        AP.apnSettings.putString("password", entry.Data);
                    }
                    return 200;
                }
            } else if (sElements[5].equals("WLAN")) {
                if (sElements.length == 6) {
                    return 200;
                }

                if (sElements.length == 7) {
                    return 200;
                } else if(sElements[7].equals("SSID")) {
                    if(AP.wifiConfiguration != null) {
                        AP.wifiConfiguration.SSID = MobitUtils.quote(entry.Data);
                    }
                    return 200;
                } else if(sElements[7].equals("WPAVersion")) {
                    // Stored even when wifiConfiguration is null. Integer.parseInt throws
                    // NumberFormatException on non-numeric data, and that exception is not caught
                    // here. The same holds for WEPKeyIndex, Hidden and EAP Type.
                    AP.WPAVersion = Integer.parseInt(entry.Data);
                    return 200;
                } else if(sElements[7].equals("NetworkMode")) {
                    return 200;
                } else if(sElements[7].equals("SecurityMode")) {
                    if(AP.wifiConfiguration != null) {
                        // Defaults to NONE, so WEP data sets only the SHARED auth algorithm and
                        // leaves key management at NONE. Data that matches no prefix also sets the
                        // NONE bit.
                        int keyManagementConst = KeyMgmt.NONE;
                        if (entry.Data.startsWith(SECURITY_MODE_WEP)) {
                            AP.wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                        } else if (entry.Data.startsWith(SECURITY_MODE_WPA_EAP)) {
                            keyManagementConst = KeyMgmt.WPA_EAP;
                        } else if (entry.Data.startsWith(SECURITY_MODE_WPA)) {
                            keyManagementConst = KeyMgmt.WPA_PSK;
                        } else if (entry.Data.startsWith(SECURITY_MODE_IEEE8021X)) {
                            keyManagementConst = KeyMgmt.IEEE8021X;
                        } else if (entry.Data.startsWith(SECURITY_MODE_NONE)) {
                            keyManagementConst = KeyMgmt.NONE;
                        }
                        // Add does not clear earlier bits, so two SecurityMode adds accumulate
                        // both key-management bits. ReplaceNode clears both bit sets first.
                        AP.wifiConfiguration.allowedKeyManagement.set(keyManagementConst);
                    }
                    return 200;
                } else if(sElements[7].equals("UseWPAPSK")) {
                    return 200;
                } else if(sElements[7].equals("WPAPreSharedKey")) {
                    if(AP.wifiConfiguration != null) {
                        // Stored quoted here, as Replace also does.
                        AP.wifiConfiguration.preSharedKey = MobitUtils.quote(entry.Data);
                    }
                    return 200;
                } else if(sElements[7].equals("WEPKeyIndex")) {
                    if(AP.wifiConfiguration != null) {
                        AP.wifiConfiguration.wepTxKeyIndex = Integer.parseInt(entry.Data);
                    }
                    return 200;
                } else if(sElements[7].equals("Hidden")) {
                    if(AP.wifiConfiguration != null) {
                        // Only the integer 1 makes the SSID hidden. Any other integer, such as 0
                        // or 2, clears the flag.
                        AP.wifiConfiguration.hiddenSSID = (Integer.parseInt(entry.Data) == 1);
                    }
                    return 200;
                } else if(sElements[7].equals("WEPKey")) {
                    if(sElements.length == 8) {
                        return 200;
                    } else if(sElements.length == 9) {
                        return 200;
                    } else if(sElements[9].equals("Data")) {
                        if(AP.wifiConfiguration != null) {
                            // Only slot 0 of wepKeys is written, after MobitUtils.processWepKey.
                            // GetNode reads the key back from the same slot.
                            AP.wifiConfiguration.wepKeys[0] = MobitUtils.processWepKey(entry.Data);
                        }
                        return 200;
                    }
                } else if(sElements[7].equals("EAP")) {
                    if(sElements.length == 8) {
                        return 200;
                    } else if(sElements.length == 9) {
                        return 200;
                    } else if(sElements[9].equals("Type")) {
                        // The EAP leaves dereference wifiConfiguration directly. ReplaceNode only
                        // delegates here when that object exists.
                        AP.wifiConfiguration.enterpriseConfig.setEapMethod( Integer.parseInt(entry.Data));
                        return 200;
                    } else if(sElements[9].equals("Identity")) {
                        AP.wifiConfiguration.enterpriseConfig.setIdentity(entry.Data);
                        return 200;
                    } else if(sElements[9].equals("Password")) {
                        password = new String(entry.Data);
                        // An empty password is still cached in the static field but is not passed
                        // to setPassword. A later UserCert entry then uses "" as the keystore
                        // password.
                        if(!password.equals("")) {
                            AP.wifiConfiguration.enterpriseConfig.setPassword( password );
                        }
                        return 200;
                    } else if(sElements[9].equals("CaCert")) {
                        // Certificate leaves need exactly twelve segments, as in
                        // "a/b/c/NAPDef/n/WLAN/w/EAP/e/CaCert/k/Data", with Name or Data at index
                        // 11. Other shapes fall through to the final 200.
                        if(sElements.length == 12) {
                            if(sElements[11].equals("Name")) {
                                return 200;
                            } else if(sElements[11].equals("Data")) {
                                // Decoded with flag value 0. A parse failure returns 504 and
                                // leaves the enterprise config unchanged.
                                byte[] caCert =  Base64.decode(entry.Data, 0);
                                LogUtils.d(TAG, "Processing CA", context);
                                X509Certificate cert = processCaCertificate(caCert);
                                if(cert == null) {
                                    return 504;
                                }
                                // A successful set has no return of its own and reaches the final
                                // 200.
                                AP.wifiConfiguration.enterpriseConfig.setCaCertificate( cert );
                            }
                        }
                    } else if(sElements[9].equals("UserCert")) {
                        if(sElements.length == 12) {
                            if(sElements[11].equals("Name")) {
                                return 200;
                            } else if(sElements[11].equals("Data")) {

                                byte[] userCert =  Base64.decode(entry.Data, 0);
                                LogUtils.d(TAG, "Processing User Cert", context);
                                // The keystore password is the value last stored under
                                // EAP/Password, so Password must be added before UserCert in the
                                // same session. If it is still null here, the entry fails with 504.
                                if(password == null) {
                                    return 504;
                                }
                                // Any keystore load failure, wrong password, or missing
                                // certificate or key gives null and 504.
                                Pair<X509Certificate, PrivateKey> certificateKeyPair = processClientCertificate(userCert, password);
                                if(certificateKeyPair == null) {
                                    return 504;
                                }

                                X509Certificate cert = certificateKeyPair.first;
                                PrivateKey key = certificateKeyPair.second;

                                AP.wifiConfiguration.enterpriseConfig.setClientKeyEntry(key, cert);
                            }
                        }
                    } else if(sElements[9].equals("Hack")) {
                        if(AP.wifiConfiguration != null) {
                            createTempEapConfiguration(context, AP.wifiConfiguration.SSID, Eap.TTLS);
                        }
                    }
                }
            }
        }

        // Reached by unmatched segments and by branches that end without their own return, so
        // unknown leaves are accepted silently.
        return 200;
    }

    /**
     * Clears only the cached EAP password. A UserCert entry added after this returns 504 until
     * Password is added again.
     */
    @Override
    public void ClearCache()
    {
        password = null;
    }

    /**
     * Left empty: AddNode already writes into the shared objects as each entry arrives.
     */
    @Override
    public void CommitAdd(OmaTreeItem entry)
    {
    }

    /**
     * Accepts every delete without changing either settings object.
     */
    @Override
    public int DeleteNode(String locUri)
    {
        return 200;
    }

    @Override
    public int ExecuteNode(String sLocUri)
    {
        return 405; // CommandNotAllowed
    }

    /**
     * Answers a Get with an OmaTreeItem. Interior paths return format "node" with a
     * slash-separated child list or "1" as data, and leaves return their current value. It returns
     * null for a path it does not recognise.
     */
    @Override
    public OmaTreeItem GetNode(String locUri)
    {
        String[] sElements = locUri.split("/");
        if (sElements.length == 4) {
            return new OmaTreeItem(locUri, "node", null, "1");
        }

        if (sElements[3].equals("NAPDef")) {
            if (sElements.length == 5) {
                return new OmaTreeItem(locUri, "node", null, "Name/NAPID/NAPAddr/NAPAddrTy/DefGW/Bearer/NAPAuthInf/WLAN");
            }

            // When both objects exist, the unquoted SSID replaces the APN name, because the Wi-Fi
            // check runs second.
            if (sElements[5].equals("Name")) {
                String value = null;
                if (AP.apnSettings != null) {
                    value = AP.apnSettings.getString("name");
                }

                if (AP.wifiConfiguration != null) {
                    value = MobitUtils.unquote(AP.wifiConfiguration.SSID);
                }

                return new OmaTreeItem(locUri, "chr", null, value);
            } else if (sElements[5].equals("NAPID")) {
                // The prefix shows the source: "g_" plus the APN row's _id, or "w_" plus the Wi-Fi
                // networkId. As with Name, Wi-Fi wins when both are set.
                String sResult = null;
                if (AP.apnSettings != null) {
                    sResult = "g_" + AP.apnSettings.getString("_id");
                }
                if (AP.wifiConfiguration != null) {
                    sResult = "w_" + AP.wifiConfiguration.networkId;
                }

                return new OmaTreeItem(locUri, "chr", null, sResult);
            } else if (sElements[5].equals("NAPAddr")) {
                String sResult = null;
                if (AP.apnSettings != null) {
                    sResult = AP.apnSettings.getString("apn");
                }

                return new OmaTreeItem(locUri, "chr", null, sResult);
            } else if (sElements[5].equals("NAPType")) {
                String sResult = null;
                if (AP.apnSettings != null) {
                    sResult = AP.apnSettings.getString("type");
                }

                // NAPType never returns null. A missing type or a missing apnSettings gives "".
                if (sResult == null) {
                    sResult = "";
                }

                return new OmaTreeItem(locUri, "chr", null, sResult);
            } else if (sElements[5].equals("NAPAddrTy")) {
                String sResult = null;
                // "APN" is reported only when there is no Wi-Fi configuration. Otherwise the value
                // is null.
                if (AP.wifiConfiguration == null) {
                    sResult = "APN";
                }

                return new OmaTreeItem(locUri, "chr", null, sResult);
            } else if (sElements[5].equals("DefGW")) {
                String sResult = "0.0.0.0";
                return new OmaTreeItem(locUri, "chr", null, sResult);
            } else if (sElements[5].equals("Bearer")) {
                if (sElements.length == 6) {
                    return new OmaTreeItem(locUri, "node", null, "1");
                }

                if (sElements.length == 7) {
                    return new OmaTreeItem(locUri, "node", null, "Direction/BearerL");
                } else if (sElements[7].equals("Direction")) {
                    return new OmaTreeItem(locUri, "chr", null, "Outgoing");
                } else if (sElements[7].equals("BearerL")) {
                    // The initial value is always overwritten. The answer depends only on whether
                    // wifiConfiguration is null, not on which BearerL value was added.
                    String sResult = BEARER_GPRS;
                    if (AP.wifiConfiguration == null) {
                        sResult = BEARER_GPRS;
                    } else {
                        sResult = BEARER_WLAN;
                    }

                    return new OmaTreeItem(locUri, "chr", null, sResult);
                }
            } else if (sElements[5].equals("NAPAuthInf")) {
                if (sElements.length == 6) {
                    return new OmaTreeItem(locUri, "node", null, "1");
                }

                if (sElements.length == 7) {
                    return new OmaTreeItem(locUri, "node", null, "AuthName/AuthSecr");
                } else if (sElements[7].equals("AuthName")) {
                    String sResult = null;
                    if (AP.apnSettings != null) {
                        sResult = AP.apnSettings.getString("user");
                    }

                    return new OmaTreeItem(locUri, "chr", null, sResult);
                } else if (sElements[7].equals("AuthSecr")) {
                    String sResult = null;
                    if (AP.apnSettings != null) {
                        sResult = AP.apnSettings.getString("password");
                    }

                    return new OmaTreeItem(locUri, "chr", null, sResult);
                }
            } else if (sElements[5].equals("WLAN")) {
                if (sElements.length == 6) {
                    return new OmaTreeItem(locUri, "node", null, "1");
                }
                if (sElements.length == 7) {
                    return new OmaTreeItem(locUri, "node", null, "SSID/NetworkMode/SecurityMode/UseWPAPSK/WPAPreSharedKey/WEPKey");
                } else if(sElements[7].equals("SSID")) {
                    String sResult = null;
                    if (AP.wifiConfiguration != null) {
                        sResult = MobitUtils.unquote(AP.wifiConfiguration.SSID);
                    }
                    return new OmaTreeItem(locUri, "chr", null, sResult);
                } else if(sElements[7].equals("NetworkMode")) {
                    String sResult = "Infrastructure";
                    return new OmaTreeItem(locUri, "chr", null, sResult);
                } else if(sElements[7].equals("SecurityMode")) {
                    // The default reported when there is no Wi-Fi configuration, or when none of
                    // the checked bits is set.
                    String sResult = "allow unsecure";
                    if(AP.wifiConfiguration != null) {
                            // WEP is detected only by the SHARED auth bit, WPA_EAP by the WPA_EAP
                            // bit alone. Anything else reads back as "allow unsecure".
                            if ( AP.wifiConfiguration.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED)) {
                                sResult = SECURITY_MODE_WEP;
                            } else if(AP.wifiConfiguration.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
                                sResult = SECURITY_MODE_WPA;
                            } else if(AP.wifiConfiguration.allowedKeyManagement.get(KeyMgmt.WPA_EAP)) {
                                sResult = SECURITY_MODE_WPA_EAP;
                            }
                    }
                    return new OmaTreeItem(locUri, "chr", null, sResult);

                } else if(sElements[7].equals("UseWPAPSK")) {
                    return new OmaTreeItem(locUri, "chr", null, null);
                } else if(sElements[7].equals("WPAPreSharedKey")) {
                    String sResult = null;
                    if(AP.wifiConfiguration != null) {
                        // Returned as stored, so a key written by AddNode or ReplaceNode comes
                        // back in the form MobitUtils.quote produced. SSID, by contrast, is
                        // unquoted on read.
                        sResult = AP.wifiConfiguration.preSharedKey;
                    }
                    return new OmaTreeItem(locUri, "chr", null, sResult);
                } else if(sElements[7].equals("WEPKeyIndex")) {
                    String sResult = null;
                    if(AP.wifiConfiguration != null) {
                        sResult = (AP.wifiConfiguration.wepTxKeyIndex + "");
                    }
                    return new OmaTreeItem(locUri, "chr", null, sResult);
                } else if(sElements[7].equals("Hidden")) {
                    String sResult = null;
                    if(AP.wifiConfiguration != null) {
                        // Read back as "true" or "false", while writes expect an integer where 1
                        // means hidden.
                        sResult = (AP.wifiConfiguration.hiddenSSID + "");
                    }
                    return new OmaTreeItem(locUri, "chr", null, sResult);
                } else if(sElements[7].equals("WEPKey")) {
                    if(sElements.length == 8) {
                        return new OmaTreeItem(locUri, "node", null, "1");
                    } else if(sElements.length == 9) {
                        return new OmaTreeItem(locUri, "node", null, "Data");
                    } else if(sElements[9].equals("Data")) {
                        String sResult = null;
                        // The guard stops the array access when the configuration or its key array
                        // is missing or empty. Slot 0 is then passed through
                        // MobitUtils.unprocessWepKey only if it holds a key.
                        if(AP.wifiConfiguration != null && AP.wifiConfiguration.wepKeys != null && AP.wifiConfiguration.wepKeys.length >= 1) {
                            sResult = AP.wifiConfiguration.wepKeys[0];
                        }
                        if(sResult != null) {
                            sResult = MobitUtils.unprocessWepKey(AP.wifiConfiguration.wepKeys[0]);
                        }

                        return new OmaTreeItem(locUri, "chr", null, sResult);
                    }
                } else if(sElements[7].equals("EAP")) {
                    if(sElements.length == 8) {
                        return new OmaTreeItem(locUri, "node", null, "1");
                    } else if(sElements.length == 9) {
                        return new OmaTreeItem(locUri, "node", null, "Type/Identity/Password/CaCert/UserCert");
                    } else if(sElements[9].equals("Type")) {
                        String sResult = "";
                        if(AP.wifiConfiguration != null && AP.wifiConfiguration.enterpriseConfig != null) {
                            // The EAP leaves reply with format "str", unlike the "chr" used by the
                            // other leaves, and with "" when there is no enterprise config.
                            sResult = "" + AP.wifiConfiguration.enterpriseConfig.getEapMethod();
                        }
                        return new OmaTreeItem(locUri, "str", null, sResult);
                    } else if(sElements[9].equals("Identity")) {
                        String sResult = "";
                        if(AP.wifiConfiguration != null && AP.wifiConfiguration.enterpriseConfig != null) {
                            sResult = "" + AP.wifiConfiguration.enterpriseConfig.getIdentity();
                        }
                        return new OmaTreeItem(locUri, "str", null, sResult);
                    } else if(sElements[9].equals("Password")) {
                        String sResult = "";
                        if(AP.wifiConfiguration != null && AP.wifiConfiguration.enterpriseConfig != null) {
                            sResult = "" + AP.wifiConfiguration.enterpriseConfig.getPassword();
                        }
                        return new OmaTreeItem(locUri, "str", null, sResult);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Applies one Replace request with the same path dispatch as AddNode, but with different rules
     * in three places. BearerL is refused with 405, SecurityMode clears old bits first, and EAP
     * leaves are delegated to AddNode. Unmatched paths return 200 without effect.
     */
    @Override
    public int ReplaceNode(OmaTreeItem entry)
    {
        String[] sElements = entry.LocURI.split("/");
        if (sElements.length == 4) {
            return 200;
        }

        if (sElements[3].equals("NAPDef")) {
            if (sElements.length == 5) {
                return 200;
            }

            if (sElements[5].equals("Name")) {
                if (AP.apnSettings != null) {
                    AP.apnSettings.putString("name", entry.Data);
                }
                return 200;
            } else if (sElements[5].equals("NAPID")) {
                return 200;
            } else if (sElements[5].equals("NAPAddr")) {
                if (AP.apnSettings != null) {
                    AP.apnSettings.putString("apn", entry.Data);
                }
                return 200;
            } else if (sElements[5].equals("NAPType")) {
                if (AP.apnSettings != null) {
                    AP.apnSettings.putString("type", entry.Data);
                }

                return 200;
            } else if (sElements[5].equals("NAPAddrTy")) {
                return 200;
            } else if (sElements[5].equals("DefGW")) {
                return 200;
            } else if (sElements[5].equals("Bearer")) {
                if (sElements.length == 6) {
                    return 200;
                }

                if (sElements.length == 7) {
                    return 200;
                } else if (sElements[7].equals("Direction")) {
                    return 200;
                } else if (sElements[7].equals("BearerL")) {
                    // The bearer can only be chosen through AddNode, because that is where the
                    // other bearer's settings are discarded.
                    return 405;
                }
            } else if (sElements[5].equals("NAPAuthInf")) {
                if (sElements.length == 6) {
                    return 200;
                }

                if (sElements.length == 7) {
                    return 200;
                } else if (sElements[7].equals("AuthName")) {
                    if (AP.apnSettings != null) {
                        AP.apnSettings.putString("user", entry.Data);
                    }

                    return 200;
                } else if (sElements[7].equals("AuthSecr")) {
                    if (AP.apnSettings != null) {
                        AP.apnSettings.putString("password", entry.Data);
                    }

                    return 200;
                }
            } else if (sElements[5].equals("WLAN")) {
                if (sElements.length == 6) {
                    return 200;
                }

                if (sElements.length == 7) {
                    return 200;
                } else if(sElements[7].equals("SSID")) {
                    if(AP.wifiConfiguration != null) {
                        AP.wifiConfiguration.SSID = MobitUtils.quote(entry.Data);
                    }
                    return 200;
                } else if(sElements[7].equals("NetworkMode")) {
                    return 200;
                } else if(sElements[7].equals("SecurityMode")) {
                    if(AP.wifiConfiguration != null) {
                        int keyManagementConst = KeyMgmt.NONE;
                        // Both bit sets are emptied first, so replacing "WPA" with "WEP" leaves
                        // only the SHARED auth bit plus key-management NONE, with no leftover
                        // WPA_PSK.
                        AP.wifiConfiguration.allowedAuthAlgorithms.clear();
                        AP.wifiConfiguration.allowedKeyManagement.clear();
                        if (entry.Data.startsWith(SECURITY_MODE_WEP)) {
                            AP.wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                        } else if (entry.Data.startsWith(SECURITY_MODE_WPA_EAP)) {
                            keyManagementConst = KeyMgmt.WPA_EAP;
                        } else if (entry.Data.startsWith(SECURITY_MODE_WPA)) {
                            keyManagementConst = KeyMgmt.WPA_PSK;
                        } else if (entry.Data.startsWith(SECURITY_MODE_IEEE8021X)) {
                            keyManagementConst = KeyMgmt.IEEE8021X;
                        } else if (entry.Data.startsWith(SECURITY_MODE_NONE)) {
                            keyManagementConst = KeyMgmt.NONE;
                        }
                        AP.wifiConfiguration.allowedKeyManagement.set(keyManagementConst);
                    }
                    return 200;
                } else if(sElements[7].equals("UseWPAPSK")) {
                    return 200;
                } else if(sElements[7].equals("WPAPreSharedKey")) {
                    if(AP.wifiConfiguration != null) {
                        // Stored quoted, as in the Add path.
                        AP.wifiConfiguration.preSharedKey = MobitUtils.quote(entry.Data);
                    }
                    return 200;
                } else if(sElements[7].equals("WEPKeyIndex")) {
                    if(AP.wifiConfiguration != null) {
                        AP.wifiConfiguration.wepTxKeyIndex = Integer.parseInt(entry.Data);
                    }
                    return 200;
                } else if(sElements[7].equals("Hidden")) {
                    if(AP.wifiConfiguration != null) {
                        AP.wifiConfiguration.hiddenSSID = (Integer.parseInt(entry.Data) == 1);
                    }
                    return 200;
                } else if(sElements[7].equals("EAP")) {
                    // A Replace under EAP reuses the AddNode branches, which need
                    // wifiConfiguration to be non-null. A Hack segment is skipped here, so Replace
                    // never creates the temporary configuration.
                    if(AP.wifiConfiguration == null || (sElements.length > 9 && sElements[9].equals("Hack"))) {
                        return 200;
                    }
                    return AddNode(entry);
                } else if(sElements[7].equals("WEPKey")) {
                    if(sElements.length == 8) {
                        return 200;
                    } else if(sElements.length == 9) {
                        return 200;
                    } else if(sElements[9].equals("Data")) {
                        if(AP.wifiConfiguration != null) {
                            // Same slot-0 storage as AddNode. A successful write falls through to
                            // the final 200.
                            AP.wifiConfiguration.wepKeys[0] = MobitUtils.processWepKey(entry.Data);
                        }
                    }
                }
            }
        }

        return 200;
    }
}
