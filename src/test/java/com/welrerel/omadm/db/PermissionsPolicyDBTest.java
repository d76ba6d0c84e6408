package com.welrerel.omadm.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsPolicyDBTest {

    @Test
    public void storesAPermissionPolicyPerPackage() {
        PermissionsPolicyDB db = PermissionsPolicyDB.open(RuntimeEnvironment.getApplication());
        PermissionsPolicy policy = new PermissionsPolicy();
        policy.package_name = "org.example.app";
        policy.permission = "android.permission.CAMERA";
        policy.policy = PermissionsPolicy.AUTO_DENY;
        db.add(policy);
        List<PermissionsPolicy> found = db.get("org.example.app");
        assertEquals(1, found.size());
        assertEquals(PermissionsPolicy.AUTO_DENY, found.get(0).policy);
        assertEquals(1, db.delete("org.example.app", "android.permission.CAMERA"));
        assertTrue(db.get("org.example.app").isEmpty());
        db.close();
    }
}
