package com.welrerel.omadm.omatree.nodes.ext.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.License;
import com.welrerel.omadm.MobitSync;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.protocol.commands.Status;
import com.welrerel.omadm.protocol.util.MobitUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class SamsungPolicyTest {

    @Test
    public void policyReplaceIsRefusedAndNotAppliedWhenTheLicenceWasRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("samsung");
        // the licence manager is kept for the process: this test's Application gets its own
        ReflectionHelpers.setStaticField(License.class, "first_run", true);
        // activateSamsungLicense waits for the status broadcast, which the main looper delivers
        Thread activation = new Thread(() -> ActivationUtils.activateSamsungLicense(app, "ANY-KEY-1234"));
        activation.start();
        for (int i = 0; i < 500 && activation.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            activation.join(10);
        }
        assertFalse(activation.isAlive());
        assertEquals(EnterpriseLicenseManager.ERROR_INVALID_LICENSE, new ActivationPreferences(app).getSamsungLicenseStatus());

        PackageInfo mail = new PackageInfo();
        mail.packageName = "org.example.mail";
        shadowOf(app.getPackageManager()).installPackage(mail);
        String uri = "./Ext/Samsung/Policy/ApplicationControl/Packages/org.example.mail/Allow";
        Element replace = MobitUtils.XmlDecode("<Replace><CmdID>2</CmdID><Item><Target><LocURI>" + uri
                + "</LocURI></Target><Data>0</Data></Item></Replace>").getDocumentElement();
        MobitSync sync = new MobitSync(app, null);
        MobitUtils.ParseServerCommand(sync.getOmaEngine(), replace, 1).executeCommandOnClient(sync);

        Status status = (Status) sync.ClientCommandList.getLast();
        assertEquals(uri, status.TargetRef);
        assertEquals(500, status.Data);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app.getPackageManager().getApplicationEnabledSetting("org.example.mail"));
    }
}
