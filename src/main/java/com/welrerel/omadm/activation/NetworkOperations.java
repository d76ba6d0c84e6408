/*
 * Sends activation requests to a server as HTTPS GET calls. The constructor reads the base URL,
 * timeouts, stored number, activation code and device IMEI. It uses a fixed marker in place of the
 * IMEI when reading it throws. Each request adds these values and an action name as query
 * parameters. getResponseHttps returns the body as a string, or "402" when the body is empty or
 * anything fails, and the int wrappers parse that string. The license flow fetches a key,
 * activates it through ActivationUtils, and then reads the outcome from ActivationPreferences.
 */
package com.welrerel.omadm.activation;

import android.content.Context;
import android.os.Build;

import com.android.easyapi.device.functions.PhoneInfo;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.BaseEnterpriseInfo;
import com.welrerel.omadm.R;
import com.welrerel.omadm.security.UserPermission;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class NetworkOperations {

    private final static String TAG = NetworkOperations.class.getSimpleName();

    /**
     * These fields are filled from resources in the constructor, and the read timeout is doubled
     * there. For example, a resource value of 15000 becomes 30000 ms.
     */
    private int TIMEOUT_CONNECT = 0;
    private int TIMEOUT_READ = 0;
    private String USER_AGENT = "";

    private Context context = null;
    private final String MSISDN_ACTIVATION_URL;

    private String IMEI = null;
    private String msisdn = null;
    private String code = null;
    
    public NetworkOperations(Context context) {
        this.context = context;
        ActivationPreferences activationPrefs = new ActivationPreferences(context);
        // The URL is fixed at construction, so a later change to the stored activation URL needs a
        // new instance.
        this.MSISDN_ACTIVATION_URL = activationPrefs.getWPActivationUrl() +"/activate.php";
        this.TIMEOUT_CONNECT = context.getResources().getInteger(R.integer.timeout_connect);
        this.TIMEOUT_READ = context.getResources().getInteger(R.integer.timeout_read);
        this.TIMEOUT_READ = this.TIMEOUT_READ *2;
        this.USER_AGENT = System.getProperty("http.agent");

        LogUtils.info(TAG, "msisdn_activation_url: " + MSISDN_ACTIVATION_URL, context);

        PhoneInfo info = new PhoneInfo(context);
        try {
          this.IMEI = info.getImei();
        }catch (Exception e){
            LogUtils.warn("Exception caught", "Message: "+ e.getMessage() +" Caused: " + (e.getCause() != null ?  e.getCause().toString() : "Cause is null"), context);
            // When getImei throws, the imei parameter becomes "ANDROID10+" on API 29 and later, or
            // "FAILED" before that, so requests still go out.
            this.IMEI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "ANDROID10+" : "FAILED";
        }
        // The number and code are read once here, and every URL this instance builds uses them.
        this.msisdn = activationPrefs.getMsisdn();
        this.code = activationPrefs.getActivationCode();

        LogUtils.info(TAG, "Processing network requests with MSISDN: "+msisdn+", code: ***", context);
    }

    /**
     * Returns 402 if the key fetch gives "402" or activation throws. It returns 200 when the
     * stored license status is 200, granting runtime permissions first if
     * UserPermission.canMakeSmores is true. A stored status of -1 gives 512, and any other stored
     * status is returned as is.
     */
    public int enableSamsungLicenseManagement(ActivationPreferences activationPref){
        int status = 0;

        String samsung_elm = getSamsungLicenseKeyHttps();
        
        if(samsung_elm.equals((402+""))){
            return 402;
        }
        
        if (samsung_elm.length() > 0) {
            try {
                status = ActivationUtils.activateSamsungLicense(context, samsung_elm);
                LogUtils.info(TAG, "ELM: Status Received", context);

                int samsung_status = activationPref
                        .getSamsungLicenseStatus();
                if (samsung_status == 200) {
                    // grant runtime permissions for samsung devices
                    if (UserPermission.canMakeSmores()) {
                        BaseEnterpriseInfo.getInstance(context).grantRuntimePermissions(context.getPackageName());
                        LogUtils.info(TAG, "Samsung: All Runtime Permissions are Granted", context);
                    }
                    return samsung_status;
                } else if(samsung_status == -1){
                    return 512;
                } else {
                    status = samsung_status;
                    LogUtils.info(TAG, "ELM FAIL ERROR: "+status, context);
                }
            } catch (Exception e) {
                LogUtils.logException(e);
                return 402;
            }
            
        }
        
        return status;
        
    }

    public int getIfSamsungSafeHttps(){
        // Only 404 and 201 count as success. 404 also stores a false safe status, while 201 leaves
        // it untouched. Anything else, including the "402" failure string, gives 402. A
        // non-numeric body makes parseInt throw NumberFormatException to the caller.
        int response = Integer.parseInt(getResponseHttps("whitelist"));
        LogUtils.print("Device is: "+response);
        if(response == 404) {
            LogUtils.warn(TAG, "Device is a SAMSUNG EXCEPTION, ELM to be omitted!", this.context);
            new ActivationPreferences(this.context).setSamsungSafeStatus(false);
            return 200;
        }else if(response == 201){
            return 200;
        }

        return 402;
    }
    public int isManagedHttps() {
        // parseInt applies here as well: a network failure gives 402, but a non-numeric reply
        // throws.
        return Integer.parseInt(getResponseHttps("check_android_for_work_status"));
    }

    public String getManagedAccountTokenHttps() {
        return getResponseHttps("get_android_for_work_activation_token");
    }

    private String getSamsungLicenseKeyHttps(){
        return getResponseHttps("license");
    }

    public int activateMsisdnHttps(){
        // Same parsing as isManagedHttps, so a failed request returns 402 rather than throwing.
        return Integer.parseInt(getResponseHttps("verify"));
    }

    public String getResponseHttps(final String action) {

        String finalUrl = MSISDN_ACTIVATION_URL +"?msisdn="
                + msisdn
                + "&activation_code="
                + code
                + "&imei="
                + IMEI
                + "&action="+action;

        // Only the activation_code parameter text is masked in this trace line.
        LogUtils.trace(TAG, "getResponseHttps Url: " + finalUrl.replace("&activation_code=" + code, "&activation_code=***"));

        String response = "";
        HttpsURLConnection con = null;
        try {
            con = (HttpsURLConnection) new URL(finalUrl)
                    .openConnection();

            // optional default is GET
            con.setRequestMethod("GET");

            // add request header
            con.setRequestProperty("User-Agent", USER_AGENT);

            // added for quick response
            con.setConnectTimeout(TIMEOUT_CONNECT);
            con.setReadTimeout(TIMEOUT_READ);

            // getResponseCode sends the request. For HTTP statuses of 400 and above,
            // getInputStream then throws, so such replies end in the catch and return "402".
            int responseCode = con.getResponseCode();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine = "";
            StringBuilder pageSV = new StringBuilder();

            // readLine drops line breaks, so a multi-line body is joined into one string; for
            // example, "a\nb" becomes "ab".
            while ((inputLine = in.readLine()) != null) {
                pageSV.append(inputLine);
            }
            in.close();
            response = pageSV.toString();

            LogUtils.info(TAG, "getResponseHttps: Resp Code: " + responseCode, context);
            LogUtils.info(TAG, "getResponseHttps: Resp: " + response, context);

            // An empty body maps to the same "402" as a network failure, so callers cannot tell
            // the two apart.
            if (response.equals("")) {
                response = 402 + "";
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.info(TAG, "getResponseHttps: Network failed", context);
            response = 402 + "";
            LogUtils.logException(e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return response;
    }
    
    public String getResponseHttpsWithData(final String action, final String dataExtra) {

        // With an empty dataExtra this is exactly getResponseHttps. Otherwise activation_code is
        // left out and dataExtra is appended raw after "&", so it must already be in key=value
        // form, such as "a=1&b=2".
        if (dataExtra.equals("")) {
            return getResponseHttps(action);
        }

        String finalUrl = MSISDN_ACTIVATION_URL +"?msisdn="
                + msisdn
                + "&imei="
                + IMEI
                + "&action="+action+"&"+dataExtra;

        LogUtils.info(TAG, "getResponseHttpsWithData Url: " + finalUrl, context);

        String response = "";
        HttpsURLConnection con = null;
        try {
            con = (HttpsURLConnection) new URL(finalUrl)
                    .openConnection();

            // optional default is GET
            con.setRequestMethod("GET");

            // add request header
            con.setRequestProperty("User-Agent", USER_AGENT);

            // added for quick response
            con.setConnectTimeout(TIMEOUT_CONNECT);
            con.setReadTimeout(TIMEOUT_READ);

            int responseCode = con.getResponseCode();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine = "";
            StringBuilder pageSV = new StringBuilder();

            while ((inputLine = in.readLine()) != null) {
                pageSV.append(inputLine);
            }
            in.close();
            response = pageSV.toString();

            LogUtils.info(TAG, "getResponseHttpsWithData: Resp Code: " + responseCode, context);
            LogUtils.info(TAG, "getResponseHttpsWithData: Resp: " + response, context);

            // Handling here mirrors getResponseHttps: an empty body or any exception gives "402".
            if (response.equals("")) {
                response = 402 + "";
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.info(TAG, "getResponseHttpsWithData: Network failed", context);
            response = 402 + "";
            LogUtils.logException(e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return response;
    }
    
    public String getResponseURL(final String action) {

        // Builds the same URL as getResponseHttps, including the unmasked activation code, without
        // opening a connection.
        String finalUrl = MSISDN_ACTIVATION_URL +"?msisdn="
                + msisdn
                + "&activation_code="
                + code
                + "&imei="
                + IMEI
                + "&action="+action;

        return finalUrl;
    }
}
