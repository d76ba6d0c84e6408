/*
 * Handles the ./Ext/FCM leaves. Reading RegistrationID starts RegistrationIntentService and blocks
 * up to about 60 seconds for an ID; reading TokenStatus reports and clears a changed flag;
 * deleting RegistrationID starts DeleteTokenIntentService. The service answers through a Messenger
 * wrapping a main-looper Handler, which stores the ID in registrationID and notifies the Lock
 * monitor that waitIfNoIDReceived waits on. Default SharedPreferences supply a fallback "Token"
 * value and hold the "FCMTokenChanged" flag shared by the two reads.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.DeleteTokenIntentService;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.RegistrationIntentService;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

import java.util.concurrent.TimeoutException;

public class FCM extends OmaTreeNode
{
    private static final String TAG = "FCM";

    /**
     * Keeps its value between calls, so once a callback has filled it, later reads stop waiting at
     * once and return that ID.
     */
    private String registrationID = "";
    /**
     * Monitor shared by the Handler and waitIfNoIDReceived; it stays null until the first
     * RegistrationID read, and until then the Handler only logs.
     */
    private Object Lock;

    /**
     * Runs on the main thread, so the callback can end a wait early only when GetNode is called
     * from another thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bundle = msg.getData();
            registrationID = bundle.getString("id");

            LogUtils.d(TAG, "Handler Received ID:" + registrationID, context);

            if (Lock != null)
            {
                synchronized (Lock)
                {
                    // notify cuts the current one-second wait short, so the next check sees the
                    // new ID without waiting out the second.
                    Lock.notify();
                }
            }
            else
            {
                LogUtils.d(TAG, "Lock is null", context);
            }
        }
    };

    public FCM(final Context context, final OmaTreeEngine engine)
    {
        super(context, engine);
    }

    @Override
    public OmaTreeItem GetNode(final String path) throws Exception
    {
        LogUtils.warn(TAG, path);

        if (path.equals("./Ext/FCM/RegistrationID"))
        {
            final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);

            LogUtils.d(TAG, "Before initializing lock", context);

            LogUtils.d(TAG, "After initializing lock", context);

            LogUtils.d(TAG, "Before starting RegistrationIntentService", context);
            Intent intent = new Intent(context, RegistrationIntentService.class);
            intent.putExtra("messenger", new Messenger(handler));
            context.startService(intent);
            LogUtils.d(TAG, "After starting RegistrationIntentService", context);

            Lock = new Object();
            // Up to 60 rounds of a one-second wait; e.g. an ID arriving 2.5 s in ends the third
            // round early, and the next check returns.
            waitIfNoIDReceived(60);

            LogUtils.d(TAG, "wait released", context);

            if (!registrationID.equals(""))
            {
                //We receive the ID from the callback, we can now send a response
                LogUtils.d(TAG, "FCM already registered with ID " + registrationID, context);
                EventsBroadcaster.broadcastFCMRegistration(context, true);
                // This flag makes the first TokenStatus read after it report "1".
                SP.edit().putBoolean("FCMTokenChanged", true).apply();
                return new OmaTreeItem(path, "chr", null, registrationID);
            }
            else if (!SP.getString("Token","").equals(""))
            {
                EventsBroadcaster.broadcastFCMRegistration(context, true);
                SP.edit().putBoolean("FCMTokenChanged", true).apply();
                registrationID = SP.getString("Token", "");
                return new OmaTreeItem(path, "chr", null, registrationID);
            }
            else
            {
                //We did not receive any ID yet, sending error
                EventsBroadcaster.broadcastFCMRegistration(context, false);
                // After listeners are told registration failed, the timeout reaches the caller as
                // an exception thrown from GetNode.
                throw new TimeoutException("FCM registration timeout!");
            }
        }
        else if (path.equals("./Ext/FCM/TokenStatus"))
        {
            final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);

            // Read-and-clear: the first read after a token is returned yields "1", and later reads
            // yield "0" until the next RegistrationID read sets the flag again.
            if (SP.getBoolean("FCMTokenChanged", false))
            {
                LogUtils.f("Tracer", "Sending 1", context);
                SP.edit().putBoolean("FCMTokenChanged", false).apply();
                return new OmaTreeItem(path, "chr", null, "1");
            }
            else
            {
                LogUtils.f("Tracer", "Sending 0", context);
                return new OmaTreeItem(path, "chr", null, "0");
            }
        }

        LogUtils.f(TAG, "Invalid path " + path, context);
        return null;
    }

    @Override
    public void CommitAdd(final OmaTreeItem item)
    {
    }

    @Override
    public int AddNode(final OmaTreeItem item)
    {
        return 405;
    }

    @Override
    public int DeleteNode(final String path)
    {
        //Delete the FCM Token
        if(path.equals("./Ext/FCM/RegistrationID")){

            LogUtils.d(TAG, "Before starting DeleteTokenIntentService", context);

            Intent intent = new Intent(context, DeleteTokenIntentService.class);
            context.startService(intent);

            LogUtils.d(TAG, "After starting DeleteTokenIntentService", context);

            return 200;
        }

        return 405;
    }

    @Override
    public void ClearCache()
    {
    }

    @Override
    public int ExecuteNode(final String path)
    {
        return 405;
    }

    @Override
    public int ReplaceNode(final OmaTreeItem item)
    {
        return 405;
    }

    //Waiting token with the seconds left
    private void waitIfNoIDReceived(int secondsLeft)
    {
        // Each recursion level waits at most one second and passes one less, so depth and total
        // wait are bounded by the starting count; an interrupt ends the wait at once.
        LogUtils.f("TRACERBIND", "Seconds left waiting: " + secondsLeft, context);

        if (secondsLeft <= 0) {
            return;
        }

        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);

        // Waiting stops as soon as either the callback field or the stored Token is non-empty; the
        // else branch only logs which one ended it.
        if (registrationID.equals("") && SP.getString("Token","").equals(""))
        {
            LogUtils.f("TRACERBIND", "It is still empty", context);

            synchronized (Lock)
            {
                try
                {
                    // wait releases the Lock monitor, letting the Handler's synchronized notify
                    // run while this thread is waiting.
                    Lock.wait(1000);

                    //Wait again for the rest of the seconds
                    waitIfNoIDReceived(secondsLeft - 1);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            if (!registrationID.equals(""))
            {
                LogUtils.f("Tracer", "RegistrationID was filled, look: " + registrationID, context);
            }
            else if (!SP.getString("Token","").equals(""))
            {
                LogUtils.f("Tracer", "RegistrationID was filled in prefs: " + SP.getString("Token",""), context);
            }
        }
    }
}
