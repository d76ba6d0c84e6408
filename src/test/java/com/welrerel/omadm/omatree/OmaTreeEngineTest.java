package com.welrerel.omadm.omatree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.welrerel.omadm.omatree.nodes.AP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OmaTreeEngineTest {

    private final OmaTreeEngine engine = new OmaTreeEngine(RuntimeEnvironment.getApplication(), null);

    @Test
    public void clearCacheResetsWhatTheNodesKeep() throws Exception {
        assertEquals(200, engine.AddNode(new OmaTreeItem("./AP/new", null, null, null)));
        assertNotNull(AP.apnSettings);
        engine.GetNode("./Ext/Bluetooth/Status");

        assertEquals(200, engine.ExecuteNode("./ClearCache"));

        assertNull(AP.apnSettings);
        assertNull(AP.wifiConfiguration);
        assertFalse(engine.removeFunction(com.android.easyapi.device.functions.Bluetooth.class));
    }

    @Test
    public void unknownUriIsNotAllowed() throws Exception {
        OmaTreeItem item = new OmaTreeItem("./Nothing/Here", "chr", null, "1");
        assertEquals(405, engine.ReplaceNode(item));
        assertEquals(405, engine.AddNode(item));
        assertEquals(405, engine.DeleteNode(item.LocURI));
        assertEquals(405, engine.ExecuteNode("./Ext/Nothing"));
        assertNull(engine.GetNode("./Ext/Nothing/Here"));
    }
}
