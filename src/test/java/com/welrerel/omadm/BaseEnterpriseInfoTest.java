package com.welrerel.omadm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class BaseEnterpriseInfoTest {

    @Test
    public void samsungEnterpriseInfoIsLoadedWithTheKnoxVersionAndItsLicenceScheme() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("samsung");
        assertTrue(BaseEnterpriseInfo.isImplementedInBinary(context));
        assertTrue(BaseEnterpriseInfo.isSupportedByOS(context));

        BaseEnterpriseInfo info = BaseEnterpriseInfo.getInstance(context);
        assertEquals("com.welrerel.mdm.EnterpriseInfo", info.getClass().getName());
        assertEquals("ENTERPRISE_SDK_VERSION_5_5", info.getVersion());
        assertTrue(info.isElmSupported());
    }
}
