package com.welrerel.omadm.smsparsers;

import android.content.Context;

import com.android.easyapi.device.functions.PhoneInfo;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.R;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.db.ProfileDB;
import com.welrerel.omadm.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class BootstrapHttps {
	final private static String TAG = BootstrapHttps.class.getSimpleName();
	Context context;

	public BootstrapHttps(Context context) {
		this.context = context;
	}

	private static Long addProfile(Context context, Profile profile) {
		ProfileDB db = null;
		try {
			db = ProfileDB.open(context);

			// Delete an existing profile with the same server username so the
			// new one replaces it
			Profile old = db.fetchProfile(profile.server_username);
			if (old != null)
				db.delete(old.id);

			return db.add(profile);
		} catch (Exception ex) {
			LogUtils.logException(ex);
		} finally {
			if (db != null)
				db.close();
		}
		return null;
	}

	private String getResponseHttps(String msisdn, String activation,
			String action) {
		// Get activation url from settings
		ActivationPreferences prefs = new ActivationPreferences(context);
		String server = prefs.getWPActivationUrl() + "/activate.php";
		LogUtils.logError("MSISDN ACTIVATION", "URL: " + server);
		// Get http/https timeout values from resources
		int http_timeout_connect = context.getResources().getInteger(
				R.integer.timeout_connect);
		int http_timeout_read = context.getResources().getInteger(
				R.integer.timeout_read) * 2;
		// get User-Agent
		String ua = System.getProperty("http.agent");

		PhoneInfo info = new PhoneInfo(context);
		String imei = info.getImei();
		// Build url
		String url = server + "?msisdn=" + msisdn + "&" + "activation_code="
				+ activation + "&" + "imei=" + imei + "&" + "action=" + action;
		LogUtils.logDebug(TAG, "getResponseHttps Url: "
				+ url.replace("activation_code=" + activation, "activation_code=***"), context);

		boolean error = false;
		String result = "";
		String resCode = "";
		int responseCode = 0;
		HttpsURLConnection conn = null;
		try {
			conn = (HttpsURLConnection) (new URL(url))
					.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("User-Agent", ua);
			conn.setConnectTimeout(http_timeout_connect);
			conn.setReadTimeout(http_timeout_read);
			// Get the Response Code
			responseCode = conn.getResponseCode();
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			StringBuilder response = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null) {
				response.append(line);
			}
			rd.close();

			result = response.toString();
			resCode = String.valueOf(responseCode);
			LogUtils.logDebug(TAG, "getResponseHttps: Resp Code: " + resCode,
					context);
			LogUtils.logDebug(TAG, "getResponseHttps: Resp: " + result, context);
			error = result.equals("");
		} catch (Exception ex) {
			ex.printStackTrace();
			LogUtils.logDebug(TAG, "getResponseHttps: Network failed", context);
			LogUtils.logException(ex);
			error = true;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// If any error occurs, handle that here
		if (error) {
			return "402";
		} else {
			return result;
		}
	}

	private boolean onBootstrapReceived(Context context, byte[] msg) {
		// Check if the message is a valid bootstrap signal
		if (BootstrapParser3.checkIsActivation(msg)) {
			LogUtils.logDebug(TAG, "ACTIVATION (BOOTSTRAPv2) MESSAGE RECEIVED!",
					context);

			BootstrapParser3 parser = new BootstrapParser3(context, msg);
			if (parser.isValid()) {
				LogUtils.logDebug(TAG, "IS VALID", context);
				this.processBootsrap(context, parser.getParsedProfile(), true,
						null, true, parser.getInit());

				return true;
			}
		} else {
			LogUtils.logDebug(TAG, "Is NOT activation message", context);
		}

		return false;
	}

	/**
	 * Adds the bootstrap profile and saves the bootstrap apn settings,
	 * broadcasting the result of each step and whether the bootstrap was
	 * accepted.
	 * 
	 * @param profile
	 *            The profile to be added
	 * @param isUrlVerify
	 *            whether the server url is verified and the profile added
	 * @param apn
	 *            the bootstrap apn settings to be saved, may be null
	 * @param authenticated
	 *            whether the bootstrap is authenticated; if not, all steps
	 *            are skipped and the bootstrap is rejected
	 * @param isTrigger
	 *            whether the trigger is broadcast when all steps succeed
	 */
	private void processBootsrap(Context context, Profile profile,
			boolean isUrlVerify, BootStrapApn apn, boolean authenticated,
			boolean isTrigger) {

		EventsBroadcaster.broadcastConfigAuthenticated(context, authenticated);

		LogUtils.logDebug(TAG, "====USED PROFILE====", context);
		LogUtils.logDebug(TAG, String.valueOf(profile), context);
		LogUtils.logDebug(TAG, "====================", context);
		LogUtils.logDebug(TAG, "authenticated: " + authenticated, context);

		if (authenticated) {
			boolean verified = true;
			if (isUrlVerify) {
				verified = verifyUrl(context, profile.server_address);
				LogUtils.logDebug(TAG, "VERIFIED: " + verified, context);
				authenticated &= verified;
				EventsBroadcaster.broadcastConfigUrlVerified(context, verified);
			}

			if (verified) {
				if (isUrlVerify) {
					Long id = addProfile(context, profile);
					boolean added = id != null;
					LogUtils.logDebug(TAG, "added: " + added, context);
					authenticated &= added;
					EventsBroadcaster.broadcastConfigProfileAdded(context,
							added);
				}
				if (apn != null) {
					boolean saved = apn.save(context);
					LogUtils.logDebug(TAG, "saved: " + saved, context);
					authenticated &= saved;
					EventsBroadcaster.broadcastConfigApnAdded(context, saved);
				}
			}

			if (authenticated && isTrigger) {
				EventsBroadcaster.broadcastTriggerAccepted(context, profile);
				EventsBroadcaster.broadcastBootstrapAccepted(context, true);
				return;
			}
		} else {
			LogUtils.logDebug(TAG, "Bootstrap not authenticated", context);
		}

		EventsBroadcaster.broadcastBootstrapAccepted(context, false);
	}

	// verify full URL also with regex
	private static boolean verifyUrl(Context context, String url) {

		final String regex = "(\\w+://)(www\\.)?(([\\w+\\d+_-]+\\.)*)([\\w+\\d+_-]+\\.\\w+)(/.*)";
		Pattern DOMAIN_NAME_PATTERN = Pattern.compile(regex);

		Matcher matcher = DOMAIN_NAME_PATTERN.matcher(url);
		if (!matcher.matches()) {
			// no match
			return false;
		}
		String protocol = matcher.group(1); // protocol
		String www = matcher.group(2) == null ? "" : matcher.group(2); // www.
		String subdomain = matcher.group(3);
		String domainName = matcher.group(5);
		@SuppressWarnings("unused")
		String uri = matcher.group(6);

		LogUtils.logVerbose(TAG, "============================", context);
		LogUtils.logVerbose(TAG, "www: " + www, context);
		LogUtils.logVerbose(TAG, "subdomain: " + subdomain, context);
		LogUtils.logVerbose(TAG, "domain: " + domainName, context);
		LogUtils.logVerbose(TAG, "protocol: " + protocol, context);
		LogUtils.logVerbose(TAG, "============================", context);

		// TODO: verify the whole url including query parameters
		return true;
	}

	public int getBootstrap(String msisdn, String activation) {
		String encoded_msg = getResponseHttps(msisdn, activation,
				"get_bootstrap");
		LogUtils.logDebug(TAG, "data received: " + encoded_msg, context);

		// decode the message
		byte[] msg = Base64.decode(encoded_msg.getBytes(), 0);

		if (onBootstrapReceived(context, msg))
			return 200;
		else // invalid bootstrap
			return 705;
	}
}
