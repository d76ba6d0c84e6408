package com.quavarel.sony.utils.configurationmanager;

import android.content.ComponentName;
import android.content.Context;

import com.android.easyapi.utils.LogUtils;
import com.quavarel.sony.utils.SubFeature;
import com.sonymobile.enterprise.Configuration;
import com.sonymobile.enterprise.support.EnterpriseSupport;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the Sony configuration sub-features (Email, Exchange, Vpn, Apn, Application).
 * Attributes are staged one by one (addAttribute), applied by add() and then cleared
 * (clearAttributes); remove() reads the object to delete from the "idObjectToBeDeleted" attribute.
 */
public abstract class ConfigurationSubFeature extends SubFeature {

    private String TAG = ConfigurationSubFeature.class.getSimpleName();

    protected ComponentName admin;
    protected Configuration sonyConfiguration;
    protected Context context;
    protected Map<String, String> attributes;
    protected EnterpriseSupport.Feature feature;

    public ConfigurationSubFeature(ComponentName admin, Configuration sonyConfiguration, Context context) {
        this.admin = admin;
        this.sonyConfiguration = sonyConfiguration;
        this.context = context;
        this.attributes = new HashMap<String, String>();
        setFeature();
    }

    // Sets the Sony feature this sub-feature needs
    public abstract void setFeature();

    public abstract boolean add();

    public abstract boolean remove();

    public abstract String get(String information, String format);

    public abstract String getInstalledList();

    @Override
    public boolean isFeatureSupported() {
        return feature != null && new EnterpriseSupport(context).isFeatureSupported(feature);
    }

    public void addAttribute(String key, String value) {
        attributes.put(key, value);
    }

    // A new map, so a thread started by add() keeps the map it captured.
    public void clearAttributes() {
        attributes = new HashMap<String, String>();
    }

    protected void printAttributes() {
        LogUtils.log(TAG, getClass().getSimpleName() + " attributes: " + attributes.keySet(), context);
    }
}
