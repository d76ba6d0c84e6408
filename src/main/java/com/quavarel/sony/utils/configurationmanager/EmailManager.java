/*
 * Holds a complete email account configuration given at construction and applies it with one
 * synchronous call to the Sony Configuration.addEmailAccount. Unlike the attribute-driven Email
 * feature, every value is passed exactly as given, with no normalization or thread.
 */
package com.quavarel.sony.utils.configurationmanager;

import android.content.ComponentName;

import com.android.easyapi.utils.LogUtils;
import com.sonymobile.enterprise.Configuration;

public class EmailManager {

    private String TAG = EmailManager.class.getSimpleName();
    private Configuration sonyConfiguration;
    private String displayName,emailAddress,password,serviceType, inLogin,inServer,inSecurity,outLogin,
                   outServer,outSecurity,sMimeCertificateName;
    private ComponentName admin;
    private int inPort,outPort;
    /**
     * Forwarded unchanged to addEmailAccount in the position where Email always passes false.
     */
    private boolean trustAllCerts;

    public EmailManager(ComponentName admin, Configuration sonyConfiguration, String displayName,String emailAddress,
                        String password, String serviceType, String inLogin, String inServer,int inPort,
                        String inSecurity, String outLogin, String outServer,int outPort, String outSecurity,
                        boolean trustAllCerts, String sMimeCertificateName){
        this.sonyConfiguration = sonyConfiguration;
        this.admin = admin;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.password = password;
        this.serviceType = serviceType;
        this.inLogin = inLogin;
        this.inServer = inServer;
        this.inPort = inPort;
        this.inSecurity = inSecurity;
        this.outLogin = outLogin;
        this.outServer = outServer;
        this.outPort = outPort;
        this.outSecurity = outSecurity;
        this.trustAllCerts = trustAllCerts;
        this.sMimeCertificateName = sMimeCertificateName;
    }

    /**
     * Returns true only when addEmailAccount returns without throwing. An IllegalArgumentException
     * or SecurityException is logged and gives false, while any other exception propagates to the
     * caller.
     */
    public boolean addEmailAccount(){
        try{
            sonyConfiguration.addEmailAccount(admin, displayName,
                    emailAddress, password, serviceType, inLogin, inServer,
                    inPort, inSecurity, outLogin,
                    outServer, outPort, outSecurity, trustAllCerts,
                    sMimeCertificateName);
            return true;
        } catch (IllegalArgumentException e) {
            LogUtils.e(TAG,"Mandatory parameters are wrong and/or missing: Failed to add email account!!");
            e.printStackTrace();
        } catch (SecurityException e){
            LogUtils.e(TAG,"Admin isn't allowed to add email account or Enterprise serve has been deactivated: Failed to add email account!!");
            e.printStackTrace();
        }
        return false;
    }

}
