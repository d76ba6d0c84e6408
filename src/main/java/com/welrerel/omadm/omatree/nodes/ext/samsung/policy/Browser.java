/*
 * Exposes five Samsung browser policy switches, JavaScript, auto-fill, forced fraud warning,
 * pop-ups and cookies, as tree leaves whose value is 1 for enabled and 0 otherwise. GetNode reads
 * the current state from the browser policy controller and ReplaceNode writes it, with paths
 * matched ignoring case. Add, Delete and Execute are refused with 405 for every path.
 */
package com.welrerel.omadm.omatree.nodes.ext.samsung.policy;

import android.content.Context;

import com.android.easyapi.device.functions.BrowserPolicyController;
import com.android.easyapi.device.functions.SamsungPolicyManager;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class Browser extends OmaTreeNode
{

    private BrowserPolicyController mBrowserPolicyManager;

    private static final String Path_AllowJavascript = "./Ext/Samsung/Policy/Browser/AllowJavascript";
    private static final String Path_AllowAutoFill = "./Ext/Samsung/Policy/Browser/AllowAutoFill";
    private static final String Path_AllowForceFraudWarning = "./Ext/Samsung/Policy/Browser/AllowForceFraudWarning";
    private static final String Path_AllowPopups = "./Ext/Samsung/Policy/Browser/AllowPopups";
    private static final String Path_AcceptCookies = "./Ext/Samsung/Policy/Browser/AcceptCookies";

    public Browser(Context context, OmaTreeEngine engine)
    {
        super(context, engine);
        // The controller is taken from SamsungPolicyManager.getInstance once, when the node is
        // built.
        mBrowserPolicyManager = SamsungPolicyManager.getInstance(context).getBrowserPolicy();
    }

    @Override
    public int AddNode(OmaTreeItem item)
    {
        return 405;
    }

    @Override
    public void CommitAdd(OmaTreeItem item)
    {
        return;
    }

    @Override
    public int DeleteNode(String LocURI)
    {
        return 405;
    }

    @Override
    public int ExecuteNode(String LocURI)
    {
        return 405;
    }

    @Override
    public OmaTreeItem GetNode(String LocURI)
    {

        // Unknown paths return null instead of an item; known ones report "1" or "0" with format
        // "node".
        boolean node;

        if (Path_AllowJavascript.equalsIgnoreCase(LocURI))
        {
            node = mBrowserPolicyManager.isJavaScriptEnabled();
        }
        else if (Path_AllowAutoFill.equalsIgnoreCase(LocURI))
        {
            node = mBrowserPolicyManager.isAutoFillEnabled();
        }
        else if (Path_AllowForceFraudWarning.equalsIgnoreCase(LocURI))
        {
            node = mBrowserPolicyManager.isForceFraudWarningEnabled();
        }
        else if (Path_AllowPopups.equalsIgnoreCase(LocURI))
        {
            node = mBrowserPolicyManager.isPopupsEnabled();
        }
        else if (Path_AcceptCookies.equalsIgnoreCase(LocURI))
        {
            node = mBrowserPolicyManager.isCookiesEnabled();
        }
        else
        {
            return null;
        }
        return new OmaTreeItem(LocURI, "node", null, "" + (node ? 1 : 0));
    }

    @Override
    public void ClearCache()
    {

    }

    @Override
    public int ReplaceNode(OmaTreeItem item)
    {
        String LocURI = item.LocURI;

        // Data "1" enables and any other integer disables; non-numeric data throws
        // NumberFormatException before the path check, so an unknown path with such data throws
        // instead of getting 405.
        boolean allowed = Integer.parseInt(item.Data) == 1;
        boolean succesful = false;

        if (Path_AllowJavascript.equalsIgnoreCase(LocURI))
        {
            succesful = mBrowserPolicyManager.setJavaScriptEnabled(allowed);
        }
        else if (Path_AllowAutoFill.equalsIgnoreCase(LocURI))
        {
            succesful = mBrowserPolicyManager.setAutoFillEnabled(allowed);
        }
        else if (Path_AllowForceFraudWarning.equalsIgnoreCase(LocURI))
        {
            succesful = mBrowserPolicyManager.setForceFraudWarningEnabled(allowed);
        }
        else if (Path_AllowPopups.equalsIgnoreCase(LocURI))
        {
            succesful = mBrowserPolicyManager.setPopupsEnabled(allowed);
        }
        else if (Path_AcceptCookies.equalsIgnoreCase(LocURI))
        {
            succesful = mBrowserPolicyManager.setCookiesEnabled(allowed);
        }
        else
        {
            return 405;
        }

        // A false result from the controller gives 401 and true gives 200.
        return succesful ? 200 : 401;
    }

}
