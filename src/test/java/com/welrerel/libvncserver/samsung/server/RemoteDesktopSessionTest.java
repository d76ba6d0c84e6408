package com.welrerel.libvncserver.samsung.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.welrerel.libvncserver.samsung.RemoteDesktopService;
import com.welrerel.mobileit.R;
import com.welrerel.mobileit.services.BackgroundBroadcastService;
import com.welrerel.omadm.activities.RdDialogActivity;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ThreadPoolExecutor;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A remote desktop session started and ended by the server through ./Ext/RemoteDesktop, with this
 * test as the gateway on 127.0.0.1 and as the VNC viewer behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDesktopSessionTest {

    private static final String PASSWORD = "VNC_PASSWORD_PLACEHOLDER";

    private Application app;
    private ServiceController<BackgroundBroadcastService> broadcastService;
    private OmaTreeEngine engine;
    private ServerSocket gateway;
    private Socket viewer;
    private DataInputStream in;
    private DataOutputStream out;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RemoteDesktopService service = Robolectric.setupService(RemoteDesktopService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, RemoteDesktopService.class),
                new ComponentName(app, RemoteDesktopService.class), service.onBind(null));
        broadcastService = Robolectric.buildService(BackgroundBroadcastService.class).create();
        engine = new OmaTreeEngine(app, null);
        gateway = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        gateway.setSoTimeout(10000);
    }

    @After
    public void tearDown() throws Exception {
        RdDialogActivity.endSession();
        if (viewer != null) {
            viewer.close();
        }
        gateway.close();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 500 && pool.getActiveCount() > 0; i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        broadcastService.destroy();
    }

    private NotificationManager notices() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The server asks for a session; the user taps the notice and says yes. */
    private void acceptSessionAndShakeHands(String password) throws Exception {
        engine.ReplaceNode(new OmaTreeItem("./Ext/RemoteDesktop/ID", "chr", null, "dev-42"));
        engine.ReplaceNode(new OmaTreeItem("./Ext/RemoteDesktop/ServerAddr", "chr", null, "127.0.0.1"));
        engine.ReplaceNode(new OmaTreeItem("./Ext/RemoteDesktop/Port", "int", null, String.valueOf(gateway.getLocalPort())));
        engine.ReplaceNode(new OmaTreeItem("./Ext/RemoteDesktop/Divisions", "int", null, "2"));
        assertEquals(200, engine.ExecuteNode("./Ext/RemoteDesktop/Start"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notice = shadowOf(notices()).getNotification("Dpc_Notification", 6325);
        Robolectric.buildActivity(RdDialogActivity.class, shadowOf(notice.contentIntent).getSavedIntent()).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The device dials the gateway and sends its ID; the gateway accepts it.
        viewer = gateway.accept();
        viewer.setSoTimeout(10000);
        in = new DataInputStream(viewer.getInputStream());
        out = new DataOutputStream(viewer.getOutputStream());
        byte[] id = new byte[6];
        in.readFully(id);
        assertEquals("dev-42", new String(id));
        out.write(1);

        byte[] version = new byte[12];
        in.readFully(version);
        assertEquals("RFB 003.008\n", new String(version));
        out.write(version);
        int n = in.readUnsignedByte();
        byte[] types = new byte[n];
        in.readFully(types);
        assertEquals(2, types[1]);
        out.write(2);
        byte[] challenge = new byte[16];
        in.readFully(challenge);
        out.write(vncResponse(challenge, password));
    }

    /** VNC authentication: DES of the challenge, keyed by the password with each byte's bits reversed. */
    private static byte[] vncResponse(byte[] challenge, String password) throws Exception {
        byte[] key = new byte[8];
        for (int i = 0; i < 8 && i < password.length(); i++) {
            for (int bit = 0; bit < 8; bit++) {
                if ((password.charAt(i) & (1 << bit)) != 0) {
                    key[i] |= (byte) (0x80 >> bit);
                }
            }
        }
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return des.doFinal(challenge);
    }

    /** Asks for the whole screen and reads the one raw rectangle of the answer. */
    private byte[] fullUpdate(int width, int height) throws Exception {
        out.write(new byte[] {3, 0, 0, 0, 0, 0, (byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height});
        assertEquals(0, in.readUnsignedByte());
        in.readUnsignedByte();
        assertEquals(1, in.readUnsignedShort());
        assertEquals(0, in.readInt()); // x, y
        assertEquals(width, in.readUnsignedShort());
        assertEquals(height, in.readUnsignedShort());
        assertEquals(0, in.readInt()); // Raw
        byte[] pixels = new byte[width * height * 4];
        in.readFully(pixels);
        return pixels;
    }

    @Test
    public void serverStartsASessionTheViewerGetsTheScreenAndTheServerEndsIt() throws Exception {
        acceptSessionAndShakeHands(PASSWORD);
        assertEquals(0, in.readInt());
        out.write(1); // ClientInit, shared
        int width = in.readUnsignedShort();
        int height = in.readUnsignedShort();
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        assertEquals(dm.widthPixels, width);
        assertEquals(dm.heightPixels, height);
        assertEquals(32, in.readUnsignedByte());
        in.skipBytes(15);
        in.skipBytes(in.readInt()); // name

        // The capture draws its frame number as a grey level.
        byte[] first = fullUpdate(width, height);
        int last = first.length - 4;
        assertEquals(first[last], first[last + 1]);
        assertEquals(first[last], first[last + 2]);
        // ClientCutText "hi": type, padding, length, text; the next request is still answered.
        out.write(new byte[] {6, 0, 0, 0, 0, 0, 0, 2, 'h', 'i'});
        byte[] second = fullUpdate(width, height);
        assertEquals(second[last], second[last + 2]);
        assertNotEquals(first[last], second[last]);

        assertEquals(200, engine.ExecuteNode("./Ext/RemoteDesktop/End"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(-1, in.read());
        Notification ended = shadowOf(notices()).getNotification("Dpc_Notification", 6325);
        assertEquals(app.getString(R.string.rd_end_notif_message), ended.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void viewerWithAWrongPasswordIsRefused() throws Exception {
        acceptSessionAndShakeHands("not-the-password");
        assertEquals(1, in.readInt());
        in.skipBytes(in.readInt());
        out.write(1); // ClientInit anyway
        assertEquals(-1, in.read());
    }
}
