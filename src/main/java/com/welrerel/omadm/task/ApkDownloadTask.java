package com.welrerel.omadm.task;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.db.ApplicationInfoDB;
import com.welrerel.omadm.db.InstallAppInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Downloads an APK the server named by URL (./Ext/Apps/Installed/<id>/Download) into the file
 * made for it, then records and announces it as Apps does for an APK sent inline: a row in
 * ApplicationInfoDB and broadcastApplicationDownloaded.
 */
public class ApkDownloadTask extends AsyncTask<Void, Void, Boolean>
{
    private static final String TAG = ApkDownloadTask.class.getSimpleName();

    private final Context context;
    private final String url;
    private final File apkFile;

    public ApkDownloadTask(Context context, String url, File apkFile)
    {
        this.context = context;
        this.url = url;
        this.apkFile = apkFile;
    }

    @Override
    protected void onPreExecute()
    {
        // OmadmReceiver shows the "downloading" notice.
        context.sendBroadcast(new Intent("apk_download"));
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                LogUtils.info(TAG, "Download refused: " + conn.getResponseCode(), context);
                return false;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(apkFile);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
            {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
            return true;
        }
        catch (Exception e)
        {
            LogUtils.logException(e);
            return false;
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean downloaded)
    {
        if (!downloaded)
        {
            return;
        }
        InstallAppInfo app = new InstallAppInfo();
        app.file_path = apkFile.getAbsolutePath();
        app.file_lastmodified = apkFile.lastModified();
        app.file_size = apkFile.length();
        app.notification_id = new Random().nextInt(Integer.MAX_VALUE);
        // Same tag as Apps gives (the receivers' package), so ApplicationsReceiver can cancel it.
        app.notification_tag = "com.welrerel.omadm.receivers." + apkFile.getName();
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(app.file_path, 0);
        app.packageName = packageInfo == null ? "" : packageInfo.packageName;
        if (app.packageName.equals(""))
        {
            EventsBroadcaster.broadcastApplicationDownloaded(context, app, false);
            return;
        }
        ApplicationInfoDB db = ApplicationInfoDB.open(context);
        try
        {
            db.add(app);
        }
        finally
        {
            db.close();
        }
        EventsBroadcaster.broadcastApplicationDownloaded(context, app, true);
    }
}
