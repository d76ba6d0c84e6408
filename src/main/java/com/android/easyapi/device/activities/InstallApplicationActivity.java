package com.android.easyapi.device.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.android.easyapi.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs an APK file through a PackageInstaller session. The session reports its status to a
 * new instance of this screen, which starts the system confirmation when the user must confirm,
 * and hands the final status back to the waiting thread.
 */
public class InstallApplicationActivity extends WaitingActivity {

    private static final String TAG = "InstallApplication";
    private static final String EXTRA_FILE = "com.android.easyapi.APK_FILE";
    private static final String ACTION_STATUS = "com.android.easyapi.INSTALL_STATUS";

    /**
     * @return TRUE when the package was installed, FALSE when not, null on timeout
     */
    public static Boolean installAndWait(Context context, File apkFile, long timeoutMillis) {
        return startAndWait(context, new Intent(context, InstallApplicationActivity.class).putExtra(EXTRA_FILE, apkFile.getPath()), timeoutMillis);
    }

    @Override
    protected void onRequest() {
        Intent intent = getIntent();
        if (!ACTION_STATUS.equals(intent.getAction())) {
            commitSession();
        } else if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            startActivity((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
            finish();
        } else {
            finishWith(intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_SUCCESS);
        }
    }

    private void commitSession() {
        try {
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            File apk = new File(getIntent().getStringExtra(EXTRA_FILE));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                    session.fsync(out);
                }
                Intent status = new Intent(this, InstallApplicationActivity.class).setAction(ACTION_STATUS)
                        .putExtra(EXTRA_REQUEST_ID, getIntent().getIntExtra(EXTRA_REQUEST_ID, -1));
                session.commit(PendingIntent.getActivity(this, sessionId, status,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            } catch (Exception e) {
                installer.abandonSession(sessionId);
                throw e;
            }
            finish();
        } catch (Exception e) {
            LogUtils.error(TAG, "Install failed", e);
            finishWith(false);
        }
    }
}
