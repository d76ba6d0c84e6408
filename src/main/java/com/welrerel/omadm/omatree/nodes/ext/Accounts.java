/*
 * Serves the ./Ext/Accounts subtree. An Add of ManagedAccount/ActivationToken passes a non-empty
 * token to EventsBroadcaster and returns 200. A Get of ManagedAccount/PlayServices/UpdateStatus
 * reports the int stored under AddManagedAccountTask in the default shared preferences. Nothing
 * here writes that preference, so the Get only reads it and falls back to 0. Replace, Execute and
 * Delete return 0, and the cache hooks do nothing.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class Accounts extends OmaTreeNode {
    private final static String TAG = "Accounts";
    private final static String PATH = "./Ext/Accounts";
    private final static String MANAGED_ACCOUNT_PATH = PATH + "/ManagedAccount";


    private static final String PLAY_SERVICES = "PlayServices";
    private static final String ACTIVATION_TOKEN = "ActivationToken";
    private static final String UPDATE_STATUS = "UpdateStatus";

    public Accounts(Context context, OmaTreeEngine engine) {
        super(context, engine);
    }

    @Override
    public int AddNode(OmaTreeItem item) {
        String locURI = item.LocURI;
        if (locURI.startsWith(MANAGED_ACCOUNT_PATH)) {
            // Splitting ./Ext/Accounts/ManagedAccount/ActivationToken on "/" keeps the leading
            // ".", giving five parts with the leaf name at index 4.
            String[] path = locURI.split("/");
            if (path.length == 5 && path[4].equals(ACTIVATION_TOKEN)) {
                String activationToken = item.Data;
                if (activationToken != null && !activationToken.equals("")) {
                    LogUtils.debug(TAG, "Broadcast <START AddManagedAccountTask>", this.context);
                    EventsBroadcaster.broadcastAddManagedAccount(context, activationToken);
                    return 200;
                }
                // A null or empty token is logged and rejected, and control falls through to 405.
                LogUtils.info(TAG, "Could not add a managed Account. Token is empty!", this.context);
            }
        }
        // Any other URI or depth under ManagedAccount also returns 405.
        return 405;
    }

    @Override
    public void ClearCache() {

    }

    @Override
    public void CommitAdd(OmaTreeItem item) {

    }

    @Override
    public int ReplaceNode(OmaTreeItem item) {
        return 0;
    }

    @Override
    public int ExecuteNode(String uri) {
        return 0;
    }

    @Override
    public int DeleteNode(String uri) {
        return 0;
    }

    @Override
    public OmaTreeItem GetNode(String uri) throws Exception {
        if (uri.startsWith(MANAGED_ACCOUNT_PATH)) {
            String[] path = uri.split("/");
            // The status leaf is six parts deep, with PlayServices at index 4 and UpdateStatus at
            // index 5.
            if (path.length == 6 && path[4].equals(PLAY_SERVICES) && path[5].equals(UPDATE_STATUS)) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                int status = sharedPreferences.getInt("AddManagedAccountTask", 0);
                LogUtils.debug(TAG, "Status of AddManagedAccountTask: " + status, this.context);

                // The status goes out as decimal text with format int, so a stored 2 becomes "2".
                // A key that was never stored reports "0".
                return new OmaTreeItem(uri, "int", null, status + "");
            }
        }
        // Unmatched URIs return null rather than an error code.
        return null;
    }
}
