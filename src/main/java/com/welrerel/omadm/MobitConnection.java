package com.welrerel.omadm;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.easyapi.device.functions.APN;
import com.android.easyapi.device.functions.PhoneInfo;
import com.android.easyapi.utils.LogUtils;
import com.android.easyapi.utils.NetworkUtils;
import com.android.easyapi.utils.ThreadUtils;
import com.welrerel.omadm.exceptions.SessionException;
import com.welrerel.omadm.exceptions.SessionMaxRetriesExceeded;
import com.welrerel.omadm.exceptions.SessionTimedOutException;
import com.welrerel.omadm.smsparsers.BootStrapApn;
import com.welrerel.omadm.util.Zlib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts SyncML DM messages over HTTPS with retries. After repeated failures on mobile data it may
 * install and prefer a bootstrap APN and force a hipri route.
 */
public class MobitConnection {

    private static final String TAG = "MobitConnection";
    private static final String TAG_UPLOAD = MobitConnection.class.getSimpleName() + ".UPLOAD";
    private static final String TAG_DOWNLOAD = MobitConnection.class.getSimpleName() + ".DOWNLOAD";

    private final long RETRIES_MAX;
    private final long RETRIES_THRESHOLD;
    private final long TIMEOUT_SESSION;
    private final int TIMEOUT_CONNECT;
    private final int TIMEOUT_READ;
    private final long WAIT_RETRY;
    private final long WAIT_APN;
    private final boolean COMPRESS_DATA;

    private Context context;
    /**
     * Holds only the connection from the most recent send. close acts on that one and needs a send
     * to have happened first.
     */
    private HttpsURLConnection conn;
    private long start_session_time;


    // operator key -> set of valid APN names for that operator
    private HashMap<String, HashSet<String>> operators;


    public MobitConnection(Context ctx) {
        context = ctx;
        operators =  new HashMap<>();


        // The session clock starts at construction, so TIMEOUT_SESSION bounds every retry made
        // through this instance, not a single request.
        start_session_time = System.currentTimeMillis();

        // each entry is "<operator>#<apn>,<apn>,..."
        for (String cur : ctx.getResources().getStringArray(R.array.operators)) {

            LogUtils.d(TAG, "cur: " + cur,ctx);
            LogUtils.d(TAG, "length: " + cur.split("#").length, ctx);
            // Entry "001,01#apnA,apnB" maps key "001,01" to {apnA, apnB}. An entry without "#"
            // fails at parts[1] and aborts construction.
            String[] parts = cur.split("#");
            String mcc_mnc = parts[0];
            LogUtils.d(TAG, "imsi: " + mcc_mnc,ctx);

             String[] apn_names = parts[1].split(",");
             // -> make them a set (removing all duplicates)
             HashSet<String> valid_apns = new HashSet<>();
             for (String m : apn_names)
                 valid_apns.add(m);

            // A later entry with the same key replaces the earlier set.
            operators.put(mcc_mnc, valid_apns);
        }



        LogUtils.d(TAG, "OPERATORS: " + operators,ctx);


        Resources r = ctx.getResources();
        RETRIES_MAX = r.getInteger(R.integer.retries_max);
        RETRIES_THRESHOLD = r.getInteger(R.integer.retries_threshold);
        // Compared with a difference of currentTimeMillis values, so this is in milliseconds, like
        // the connect and read timeouts.
        TIMEOUT_SESSION = r.getInteger(R.integer.timeout_session);
        TIMEOUT_CONNECT = r.getInteger(R.integer.timeout_connect);
        TIMEOUT_READ = r.getInteger(R.integer.timeout_read);
        WAIT_RETRY = r.getInteger(R.integer.wait_retry);
        WAIT_APN = r.getInteger(R.integer.wait_apn);
        COMPRESS_DATA = r.getBoolean(R.bool.compress_data);
    }

    public void close() {
        LogUtils.d(TAG, "shutting down the connection...", context);
        conn.disconnect();
    }

    /**
     * Send data to a URL
     *
     * @param urlAddr url to which we need to send
     * @param data data to be send
     * @return the reply of the server
     * @throws IOException
     */
    private String sendRequest(String urlAddr, String data) throws IOException {

        // broadcast it
        EventsBroadcaster.broadcastConnectionUploading(context);

        String userAgent = System.getProperty("http.agent");

        // establishing the connection
        URL url = new URL(urlAddr);
        conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setConnectTimeout(TIMEOUT_CONNECT);
        conn.setReadTimeout(TIMEOUT_READ);

        // sending the packet
        OutputStream os = null;
        byte[] message;

        // COMPRESS_DATA governs both how the request is encoded and how the reply is decoded. The
        // server must answer in the same form.
        try {
        if (COMPRESS_DATA) {
            conn.setRequestProperty("Content-Type", "application/vnd.syncml.dm+xml+zlib");

            // sending compressed data
            message = com.welrerel.omadm.util.Zlib.deflate(data.getBytes("UTF-8"));
            os = conn.getOutputStream();
            os.write(message);
        } else {
            conn.setRequestProperty("Content-Type", "application/vnd.syncml.dm+xml");

            // sending raw data
            message = data.getBytes("UTF-8");
            os = conn.getOutputStream();
            os.write(message);
        }
        } catch (IOException e) {
            conn.disconnect();
            throw e;
        } finally {
            if (os != null) os.close();
        }

        // logging
        LogUtils.info(TAG, "Connecting to " + urlAddr, context);
        LogUtils.d(TAG, "connecting!", context);
        EventsBroadcaster.broadcastConnectionStarting(context);

        // logging sent data
        LogUtils.d(TAG, "message to send:", context);
        LogUtils.d(TAG_UPLOAD, "Data size: " + data.length(), context);
        String[] data_lines = data.split("\n");
        for (String el : data_lines)
            LogUtils.d(TAG_UPLOAD, el.trim(), context);

        // read the response
        String res;
        InputStream is = null;

        LogUtils.d(TAG, "reading reply ...", context);


        // Forces the exchange to complete. For an error status, getInputStream below throws
        // IOException, which trySendRequest turns into null.
        try {
            conn.getResponseCode();

            // broadcast it
            EventsBroadcaster.broadcastConnectionDownloading(context);

            is = conn.getInputStream();
        } catch (IOException e) {
            InputStream es = conn.getErrorStream();
            if (es != null) try { es.close(); } catch (IOException ignored) { }
            conn.disconnect();
            throw e;
        }

        // A failed read gives an empty string instead of an exception, so the caller retries just
        // as it does for a failed send.
        try {
            if (!COMPRESS_DATA) {
                LogUtils.d(TAG_DOWNLOAD, "Reading raw data", context);

                BufferedReader rr = new BufferedReader( new InputStreamReader(is) );

                StringBuilder sb = new StringBuilder();
                String line = null;
                // readLine drops line breaks, so the raw reply lines are joined with nothing
                // between them.
                while ((line = rr.readLine()) != null)
                    sb.append(line);

                rr.close();

                res = sb.toString();
            }
            else {
                LogUtils.d(TAG_DOWNLOAD, "Reading compressed data", context);
                res = com.welrerel.omadm.util.Zlib.inflate(is);
            }
        }
        catch (Exception ex) {
            LogUtils.exception(ex);
            res = "";
        }
        finally {
            try { is.close(); } catch (IOException ignored) { }
        }

        // Splitting on runs of two or more spaces is only for logging. The reply returned is
        // unchanged.
        String[] dd = res.split("  +");
        for (String el : dd)
            LogUtils.d(TAG_DOWNLOAD, el.trim(), context);

        LogUtils.d(TAG, "reply read!", context);

        return res;
    }

    /**
     * This method returns null if the send fails
     * Inside it just call sendRequest and returns
     *
     * @param urlAddr
     * @param data
     * @return
     */
    private String trySendRequest(String urlAddr, String data) {
        // null means the send itself failed. An empty string means the reply could not be read.
        String response = null;

        try {
            response = sendRequest(urlAddr, data);
        }
        catch (Exception ex) {
            LogUtils.exception(ex);
        }

        return response;
    }

    /**
     * if connection of session failed for the mobile connection, make sure a
     * valid apn is preferred and force a hipri route
     *
     * @param valid_apns apns that are valid for the current operator
     * @param apn
     * @throws SecurityException
     */
    private void advancedConnection(HashSet<String> valid_apns, BootStrapApn apn) throws SecurityException {

        APN papn = new APN(context);
        APN.ApnEntry apn_entry = papn.getPreferredApn();

        Long preferred_apn_id = apn_entry == null ? null : Long.valueOf(apn_entry.getString("_id"));
        String apn_string = apn_entry == null? null : apn_entry.getString("apn");

        // debuggin
        LogUtils.d(TAG, "********", context);
        LogUtils.d(TAG, "Preferred APN = " + apn_entry, context);
        LogUtils.d(TAG, "Valid APNs = " + valid_apns, context);
        LogUtils.d(TAG, "apn_entry = " + apn_string, context);
        LogUtils.d(TAG, "preferred_apn_id == " + preferred_apn_id, context);
        LogUtils.d(TAG, "!valid_apns.contains(apn_entry) = " + !valid_apns.contains(apn_string), context);
        LogUtils.print(TAG, "NATEEJE: " + (preferred_apn_id == null || !valid_apns.contains(apn_string)));
        LogUtils.d(TAG, "********", context);


        // the preferred apn is already a valid one
        if (preferred_apn_id != null && valid_apns.contains(apn_string))
            LogUtils.d(TAG, "MA AKAL",context);
        else {
            LogUtils.d(TAG, "AKAL",context);

            Long apn_id = installApn(apn);
            boolean set_apn = false;
            try { set_apn = papn.setPreferredApn(apn_id); }
            catch (Exception e) { LogUtils.exception(e); }

            // Broadcasts failure code 3 and skips the hipri step. The caller still goes on to
            // retry.
            if (!set_apn) { // could not set default apn

                LogUtils.d(TAG, "could not change default apn", context);
                EventsBroadcaster.broadcastSendingRequestCompleted(
                        context,
                        false,
                        3
                );

                return;
            }

            // give the system time to switch the apn
            ThreadUtils.sleep(WAIT_APN);

        }

        // try to force hipri connection
        LogUtils.d(TAG, "Forcing hipri ...", context);

        // The hipri result is only logged. A failed route does not change what happens next.
        LogUtils.d(TAG, "Hipri result: "+ NetworkUtils.forceHipriRoute(context, apn.hipri_address, false), context);
    }

    /**
     * this will add apn into the phone apn list, and return its unique id
     * @param apn
     * @return
     * @throws SecurityException
     */
    private Long installApn(BootStrapApn apn) throws SecurityException {

        try {
            // get the api
            APN papn = new APN(context);

            // debug
            LogUtils.d(TAG, "=== installApn ===", context);
            LogUtils.d(TAG, "" + apn.apn, context);
            LogUtils.d(TAG, "==================", context);

            // The stored APN row is reused only when it equals the bootstrap entry exactly.
            // Otherwise a new row is added.
            String apn_id_str = apn.apn.getString("_id");
            Long apn_id = apn_id_str == null ? null : Long.parseLong(apn_id_str);

            APN.ApnEntry cached_apn = apn_id == null ? null : papn.get(apn_id);

            // print the same apn retrieved from the db
            LogUtils.d(TAG, "=== cached_apn ===", context);
            LogUtils.d(TAG, "" + cached_apn, context);
            LogUtils.d(TAG, "==================", context);

            // check if they match
            boolean matched = apn.apn.equals(cached_apn);

            // debug
            LogUtils.d(TAG, "MATCHED: " + matched, context);

            // if they match just return the apn_id
            if (matched) {
                LogUtils.d(TAG, "BootStrapApn matches the APN in DB: " + matched, context);
                return apn_id;
            }

            // if they don't match just install a new apn
            LogUtils.d(TAG, "mismatched -> installing a new apn in db", context);
            // Removing "_id" lets the database assign a new one. The entry is reloaded and saved
            // so that a later call finds it matching.
            apn.apn.setTypes("default", "hipri");
            apn.apn.remove("_id");
            apn_id = papn.add(apn.apn);

            // debug
            LogUtils.d(TAG, "ADDED_ID: " + apn_id, context);

            // reload the apn as stored in the DB under the new id
            apn.apn = papn.get(apn_id);
            // just save these information in cached file, and return the apnid
            apn.save(context);

            return apn_id;
        }
        catch (Exception ex) {
            LogUtils.exception(ex);
            // SecurityException is passed up so the caller can report an APN permission failure
            // (code 2). Any other error gives a null id.
            if (ex instanceof SecurityException)
                throw (SecurityException) ex;
            else
                return null;
        }
    }

    /**
     * Entry point of mobit connection
     *
     * @param address DM Server address
     * @param data xml message to send as payload in Http POST
     * @param apn_data hipri apn
     * @param curr_retries
     * @return  returns the string of XML which server returns
     * @throws SessionException
     */
    public String sendRequest(String address, String data, BootStrapApn apn_data,
                              int curr_retries) throws SessionException {

        // Generate an exception if the session is too long
        LogUtils.trace(TAG+".ERR", "start_session_time: " + start_session_time, context);
        LogUtils.trace(TAG+".ERR", "System.currentTimeMillis(): " + System.currentTimeMillis(), context);

        // Both limits are checked before sending, timeout first. With RETRIES_MAX 5 and a start at
        // 0, sends happen for retries 0 through 5, and the call with 6 throws.
        long session_duration = System.currentTimeMillis() - start_session_time;
        boolean session_timedout = session_duration > TIMEOUT_SESSION;
        boolean bootstrap_apn_present = apn_data != null;
        boolean mobile_connected = NetworkUtils.isNetworkInState(context, ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        boolean hipri_connected = NetworkUtils.isNetworkInState(context, ConnectivityManager.TYPE_MOBILE_HIPRI, NetworkInfo.State.CONNECTED);
        // The comparison is strict, so APN recovery starts at retry RETRIES_THRESHOLD + 1.
        boolean threshold_exceeded = curr_retries > RETRIES_THRESHOLD;

        // print everything
        LogUtils.d(TAG, "========[ NEW CONNECTION ATTEMPT ]==========", context);
        LogUtils.d(TAG, "session_timedout: " + session_timedout +
                ", session_duration: " + session_duration, context);
        LogUtils.d(TAG, "bootstrap_apn_present: " + bootstrap_apn_present, context);
        LogUtils.d(TAG, "mobile_connected: " + mobile_connected, context);
        LogUtils.d(TAG, "hipri_connected: " + hipri_connected, context);
        LogUtils.d(TAG, "threshold_exceeded: " + threshold_exceeded, context);

        //  generate session timeout, if long past
        if (session_timedout)
            throw new SessionTimedOutException();

        //  give up when there were too many retries
        if (curr_retries > RETRIES_MAX)
            throw new SessionMaxRetriesExceeded();

        // sending the packet to server and storing the response
        // with POST request

        LogUtils.trace("Base URL", "Base url is: " + address, context);
        String response = trySendRequest(address, data);

        // again check connection is failed or not from reponse
        boolean connection_failed = response==null;

        LogUtils.d(TAG, "connection_failed: " + connection_failed, context);

        // APN recovery runs only when all of these hold: the send failed, a bootstrap APN was
        // given, the threshold was passed, and neither mobile nor hipri is connected.
        if (connection_failed && bootstrap_apn_present && threshold_exceeded &&
                !mobile_connected && !hipri_connected)
        {

            // quick check whether mobile data is enabled
            boolean mobile_data_enabled =
                    NetworkUtils.getMobileDataEnabled(context,
                            -1) != 0;

            // debugging
            LogUtils.d(TAG, "mobile_data_enabled: " + mobile_data_enabled, context);

            // Any value other than 0 counts as mobile data being enabled.
            if (!mobile_data_enabled)
            {
                LogUtils.d(TAG, "cannot force hipri: mobile data is off!", context);
                EventsBroadcaster.broadcastSendingRequestCompleted(
                        context,
                        false,
                        1
                );

                // Returns null with no further retries, after broadcasting failure code 1. Callers
                // must handle null.
                return null;
            }

            PhoneInfo ps = new PhoneInfo(context);

            // The "mcc,mnc" key must match the text before "#" in the operators resource. An
            // unknown operator skips APN recovery but still retries.
            String id = ps.getMcc() + "," + ps.getMnc();

            if (operators.containsKey(id)) {
                HashSet<String> valid_apns = operators.get(id);
                try {
                    advancedConnection(valid_apns, apn_data);
                }
                catch (SecurityException e) {
                    // this if an apn permission exception
                    LogUtils.d(TAG, "Apn permission failure!", context);
                    EventsBroadcaster.broadcastSendingRequestCompleted(
                            context,
                            false,
                            2
                    );

                    return null;
                }
            }
        }

        // check the response. It contain some data or not
        // wait for the retry period

        if (response == null  ||  response.length() == 0)
        {

            // Each retry recurses one frame deeper. The depth is bounded by RETRIES_MAX and the
            // session timeout, and an empty reply counts as a failure.
            LogUtils.d(TAG, "retrying to connect: " + curr_retries,context);

            EventsBroadcaster.broadcastConnectionRetrying(
                    context,
                    curr_retries
            );

            // wait for a while and we need to send again the same data to server
            ThreadUtils.sleep(WAIT_RETRY);

            // next try
            response = sendRequest(address, data, apn_data, curr_retries+1);
        }
        else
            EventsBroadcaster.broadcastSendingRequestCompleted(context, true, -1);



        // Returns a nonempty reply, or null from the early exits. Timeout and retry exceptions
        // from deeper calls pass through unchanged.
        return response;
    }

}
