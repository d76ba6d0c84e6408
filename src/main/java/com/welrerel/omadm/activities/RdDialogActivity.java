package com.welrerel.omadm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.libvncserver.samsung.RemoteDesktop;
import com.welrerel.libvncserver.samsung.server.ClientSocketVNCTask;
import com.welrerel.omadm.R;

/**
 * Asks the user to accept a remote desktop session (extras action=1, ID, IP, Port,
 * PreferredDivisions). On yes the VNC server starts: the device connects out to IP:Port, sends the
 * ID and serves the screen once the gateway accepts it.
 */
public class RdDialogActivity extends Activity {

    private static final String TAG = RdDialogActivity.class.getSimpleName();
    private static final int SOCKET_TIMEOUT = 60000;

    private static ClientSocketVNCTask session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (intent.getIntExtra("action", 0) != 1) {
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.rd_dialog_title)
                .setMessage(R.string.rd_dialog_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startSession(getApplicationContext(), intent);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtils.d(TAG, "Remote desktop refused", RdDialogActivity.this);
                        finish();
                    }
                })
                .show();
    }

    private static void startSession(final Context context, Intent intent) {
        final String id = intent.getStringExtra("ID");
        final String ip = intent.getStringExtra("IP");
        final int port = intent.getIntExtra("Port", 0);
        final int divisions = intent.getIntExtra("PreferredDivisions", 0);
        LogUtils.d(TAG, "Remote desktop accepted: " + ip + ":" + port, context);

        final RemoteDesktop[] rd = new RemoteDesktop[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == RemoteDesktop.MSG_REMOTESCREEN_READY) {
                    connect(rd[0], id, ip, port, divisions);
                }
            }
        };
        rd[0] = RemoteDesktop.getInstance(context, handler);
        // Already bound by an earlier session: the service will not report ready again.
        if (rd[0].getState() != 0) {
            connect(rd[0], id, ip, port, divisions);
        }
    }

    private static void connect(RemoteDesktop rd, String id, String ip, int port, int divisions) {
        rd.start();
        session = ClientSocketVNCTask.getInstance(rd, id, ip, port, divisions, SOCKET_TIMEOUT);
        if (session.getStatus() == AsyncTask.Status.PENDING) {
            session.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /** Ends the running remote desktop session (remote_desktop_end). */
    public static void endSession() {
        if (session != null) {
            session.endSession();
            session = null;
        }
    }
}
