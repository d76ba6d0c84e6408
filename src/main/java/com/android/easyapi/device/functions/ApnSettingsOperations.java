package com.android.easyapi.device.functions;

import com.samsung.android.knox.net.apn.ApnSettings;
import java.util.List;

/**
 * The calls ApnSettingsAdapter makes available.
 */
public interface ApnSettingsOperations {

    ApnSettings getApnSettings(long id);

    long createApnSettings(ApnSettings settings);

    List<ApnSettings> getApnList();

    boolean deleteApn(long id);

    ApnSettings getPreferredApnSettings();

    boolean setPreferredApn(long id);
}
