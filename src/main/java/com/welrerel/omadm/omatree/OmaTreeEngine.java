package com.welrerel.omadm.omatree;

import com.android.easyapi.device.functions.DeviceFunction;

import android.content.Context;
import android.os.Looper;

import com.android.easyapi.utils.LogUtils;
import com.android.easyapi.utils.ReflectionUtils;
import com.android.easyapi.utils.StartupSignal;
import com.welrerel.omadm.MobitSync;

import java.util.HashMap;

/**
 * Routes DM commands to node classes found by reflection from the URI. Every command creates a new
 * node instance.
 */
public class OmaTreeEngine {
    private static final String TAG = OmaTreeEngine.class.getSimpleName();
    /**
     * Instances of functions that can be used from within {@link OmaTreeNode}s.
     */
    private HashMap<Class<? extends DeviceFunction>, DeviceFunction> map;

    private Context context;
    private MobitSync sync;
    public OmaTreeEngine(Context context, MobitSync sync) {
        this.context = context;
        this.map = new HashMap<Class<? extends DeviceFunction>, DeviceFunction>();
        this.sync = sync;
    }

    /**
     * Maps a URI to a handler class name. For example, "./DevInfo/Mod" maps to nodes.DevInfo. A
     * URI under "./Ext/Samsung" (any case) uses parts[3]: "./Ext/Samsung/Foo" maps to
     * ext.samsung.Foo. A URI under "./Ext/Samsung/Policy/" uses parts[4]: "./Ext/Samsung/Policy/Bar"
     * maps to ext.samsung.policy.Bar, and "./Ext/Samsung/Policy" itself to ext.samsung.Policy. The
     * policy check must come after the samsung check so that it overrides it.
     */
    private static String getClassName(String LocUri) {
        // URIs are expected to have the format ./<class name>/...
        String[] parts = LocUri.split("/");
        if (parts.length < 2)
            return null;
        // get the name of the class that handles the first part after the root
        String className = "com.welrerel.omadm.omatree.nodes." + parts[1];

        if(parts.length > 2 && parts[1].equals("Ext") && parts[2].equalsIgnoreCase("samsung")) {
            if (parts.length < 4)
                return null;
            className = "com.welrerel.omadm.omatree.nodes.ext.samsung." + parts[3];
        }

        if(parts.length > 4 && parts[1].equals("Ext") && parts[2].equalsIgnoreCase("samsung") && parts[3].equalsIgnoreCase("policy")) {
            className = "com.welrerel.omadm.omatree.nodes.ext.samsung.policy." + parts[4];
        }

        @SuppressWarnings("unchecked")
        Class<OmaTreeNode> cl = (Class<OmaTreeNode>) ReflectionUtils.forName(className);
        // Returns null if the class does not exist or is not an OmaTreeNode. Callers turn null
        // into 405, or into null for GetNode.
        if (cl == null || !OmaTreeNode.class.isAssignableFrom(cl))
            return null;

        return className;
    }

    /**
     * Adds a node, when the <Add> command is received.
     *
     * @param item
     *            indicates which node should be added
     * @return the status code for the result of the operation
     */
    public int AddNode(OmaTreeItem item) {
        String className = getClassName(item.LocURI);
        if (className != null) {
            @SuppressWarnings("unchecked")
            Class<OmaTreeNode> cl = (Class<OmaTreeNode>) ReflectionUtils.forName(className);
            // Every node class needs a constructor taking (Context, OmaTreeEngine).
            OmaTreeNode node = (OmaTreeNode) ReflectionUtils.newInstance(cl, new Class<?>[] { Context.class, OmaTreeEngine.class }, new Object[] { context, this });
            return node.AddNode(item);
        }
        // 405 is returned when no handler class exists for the URI.
        return 405;
    }

    public void ClearAllCache() {
        OmaTreeNode.ClearAllCache(context);
    }

    /**
     * Completes an Add command
     *
     * @param node
     *            node that was specified with AddNode
     */
    public void CommitAdd(OmaTreeItem node) {
        String className = getClassName(node.LocURI);
        if (className != null) {
            @SuppressWarnings("unchecked")
            Class<OmaTreeNode> cl = (Class<OmaTreeNode>) ReflectionUtils.forName(className);
            OmaTreeNode addNode = (OmaTreeNode) ReflectionUtils.newInstance(cl, new Class<?>[] { Context.class, OmaTreeEngine.class }, new Object[] { context, this });
            addNode.CommitAdd(node);
        }
    }

    /**
     * Deletes a node from the DM tree.
     *
     * @param LocURI
     *            indicates which node should be deleted
     * @return the status code for the result of the operation
     */
    public int DeleteNode(String LocURI) {
        String className = getClassName(LocURI);
        if (className != null) {
            @SuppressWarnings("unchecked")
            Class<OmaTreeNode> cl = (Class<OmaTreeNode>) ReflectionUtils.forName(className);
            OmaTreeNode node = (OmaTreeNode) ReflectionUtils.newInstance(cl, new Class<?>[] { Context.class, OmaTreeEngine.class }, new Object[] { context, this });
            return node.DeleteNode(LocURI);
        }
        return 405;
    }

    /**
     * Executes a node.
     *
     * @param LocURI
     *            indicates which node to execute
     * @return the status code for the result of the operation
     */
    public int ExecuteNode(String LocURI) {
        // Only the exact URI "./ClearCache" is handled here, before any class lookup.
        if (LocURI.equals("./ClearCache")) {
            ClearAllCache();
            return 200;
        }
        String className = getClassName(LocURI);
        if (className != null) {
            @SuppressWarnings("unchecked")
            Class<OmaTreeNode> cl = (Class<OmaTreeNode>) ReflectionUtils.forName(className);
            OmaTreeNode node = (OmaTreeNode) ReflectionUtils.newInstance(cl, new Class<?>[] { Context.class, OmaTreeEngine.class }, new Object[] { context, this });
            return node.ExecuteNode(LocURI);
        }
        return 405;
    }

    /**
     * Gets a node from the DM tree.
     *
     * @param LocURI
     *            indicates which node to get
     * @return the node, or null if no class handles the URI
     * @throws Exception
     */
    public OmaTreeItem GetNode(String LocURI) throws Exception {
        // The root node returns a fixed list of child names without any class lookup.
        if (LocURI.equals("."))
            return new OmaTreeItem(".", "node", null, "AP/CrashReport/DevDetail/DevInfo/Ext/TerminalSecurity");
        String className = getClassName(LocURI);
        if (className != null) {
            LogUtils.logger.log(className);
            @SuppressWarnings("unchecked")
            Class<OmaTreeNode> cl = (Class<OmaTreeNode>) ReflectionUtils.forName(className);
            OmaTreeNode node = (OmaTreeNode) ReflectionUtils.newInstance(cl, new Class<?>[] { Context.class, OmaTreeEngine.class }, new Object[] { context, this });
            return node.GetNode(LocURI);
        }
        return null;
    }

    /**
     * Replaces a node.
     *
     * @param item
     *            indicates with which node should be replaced
     * @return the status code for the operation
     */
    public int ReplaceNode(OmaTreeItem item) {
        String className = getClassName(item.LocURI);
        if (className != null) {
            @SuppressWarnings("unchecked")
            Class<OmaTreeNode> cl = (Class<OmaTreeNode>) ReflectionUtils.forName(className);
            OmaTreeNode replaceNode = (OmaTreeNode) ReflectionUtils.newInstance(cl, new Class<?>[] { Context.class, OmaTreeEngine.class }, new Object[] { context, this });
            return replaceNode.ReplaceNode(item);
        }
        return 405;
    }

    /**
     * Gets a utility {@link DeviceFunction} or creates it if not found,
     * so they can be used from {@link OmaTreeNode} instances.
     *
     * @param clazz class of the object that should be obtained
     * @return the instance, or null if obtaining fails
     */
    public <E extends DeviceFunction> E getFunction(final Class<E> clazz) {
        // A missing instance is built on a new thread that prepares a Looper and then loops, so
        // the instance gets a Looper-backed thread that keeps running. The caller waits at most
        // 8000 ms. If creation fails or takes longer, the map has no entry and null is returned.
        // The next call then starts another thread.
        boolean missing;
        synchronized (map) {
            missing = !map.containsKey(clazz);
        }
        if (missing) {
            final StartupSignal controller = new StartupSignal();

            Thread worker = new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    try {
                        DeviceFunction function = (DeviceFunction) ReflectionUtils.newInstance(clazz, new Class<?>[] { Context.class }, new Object[] { context });
                        synchronized (map) {
                            map.put(clazz, function);
                        }
                    } catch (Exception ex) {
                        LogUtils.warn(TAG, "Couldn't instantiate " + clazz);
                    }
                    // Release must come before Looper.loop, because loop does not return while the
                    // looper runs.
                    controller.release();
                    Looper.loop();
                }
            };
            worker.start();
            controller.await(8000L); // 8 seconds timeout
        }
        synchronized (map) {
            @SuppressWarnings("unchecked")
            E result = (E) map.get(clazz);
            return result;
        }
    }

    public MobitSync getMobitSync() {
        return sync;
    }

    /**
     * After removal, the next getFunction creates a fresh instance on a new thread.
     */
    public boolean removeFunction(Class<?> clazz) {
        synchronized (map) {
            return map.remove(clazz) != null;
        }
    }
}
