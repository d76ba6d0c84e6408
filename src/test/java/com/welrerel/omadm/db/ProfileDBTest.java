package com.welrerel.omadm.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileDBTest {

    @Test
    public void storesAServerProfileAndFindsItByServerUser() {
        ProfileDB db = ProfileDB.open(RuntimeEnvironment.getApplication());
        Profile profile = new Profile();
        profile.name = "main";
        profile.client_username = "client";
        profile.client_password = "cpass";
        profile.server_username = "server";
        profile.server_password = "spass";
        profile.server_address = "https://127.0.0.1:8443/dm";
        Long id = db.add(profile);
        assertEquals(id, profile.id);

        Profile found = db.fetchProfile("server");
        assertEquals(id, found.id);
        assertEquals("spass", found.server_password);
        assertEquals("https://127.0.0.1:8443/dm", found.server_address);
        assertEquals(profile, db.get(id));

        db.delete(id);
        assertNull(db.fetchProfile("server"));
        db.close();
    }
}
