package com.welrerel.omadm.smsparsers;

import android.content.Context;

import com.android.easyapi.device.functions.APN;
import com.android.easyapi.device.functions.PhoneInfo;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.localization.Localization;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Used to parse the bootstrap sms message. The only public methods any user of this
 * class should need are the constructor, isValid(), getParsedProfile(), getInit(), getDigest(),
 * getTypeOfMessage().
 */
public class BootstrapParser3 {

	private final String SERVER_ACTIVATION_URL;
	public static final String DEFAULT_PIN = "1234";
	
	// TAG used for log messages
	private static final String TAG = BootstrapParser3.class.getSimpleName();
	// TLV tags, the length is one byte
	private static final char TAG_USER_NAME = 'F'; // 0x46;
	private static final char TAG_USER_PASSWORD = 'G'; // 0x47;
	private static final char TAG_SERVER_URL = 'H'; // 0x48;
	private static final char TAG_SERVER_NAME = 'I'; // 0x49;
	private static final char TAG_SERVER_PASSWORD = 'J'; // 0x4A;
	private static final char TAG_TCP_APN = 'K'; // 0x4b;
	private static final char TAG_TCP_USER = 'L'; // 0x4c;
	private static final char TAG_TCP_PASS = 'M'; // 0x4d;
	private static final char TAG_INIT = 'O'; // 0x4f;
	private static final char TAG_APN_PROXY_ADDR = 'P'; // 0x50;
	private static final char TAG_APN_PROXY_PORT = 'Q'; // 0x51;
	private static final char TAG_APN_DISPLAY_NAME = 'R'; // 0x52;
	private static final char TAG_APN_AUTH_TYPE = 'U'; // 0x55;
	private static final char TAG_IP_HIPRI = 'V'; // 0x56;

	private static final byte TAG_EMPTY_DIGEST = 0x00;

	// type of the message
	public static final char MDM_ACTIVATION_SMS = 'A'; // 0x41;
	public static final char IMSI_AUTHENTICATED = 'A'; // 0x41;
	public static final char PIN_AUTHENTICATED = 'B'; // 0x42;
	
	// message received wrapped in byte[]
	private byte[] message;
	// digest of the message
	private byte[] digest;
	// type of the message
	private char type;
	// residue of the message
	private byte[] residue;
	// the actual parsed profile
	private Profile profile;
	// holds all the information needed to construct an APN
	private BootStrapApn apn;
	private String httpData;
	//APN init (delete apn)
	private boolean _init = false;
	
	private Context context;
	
	// Parameters used to contact the server when bootstrap is sent remotly
	private String username;
	private String password;
	
	/**
	 * Checks if a message is an activation message.
	 * 
	 * @param msg
	 *            a message wrapped in a byte array
	 * @return a boolean indicating if the message is an activation sms. Returns true if valid
	 */
	public static boolean checkIsActivation(byte[] msg) {
		
		if(msg == null) return false;
		if(msg.length < 17) 
			return false;

		// extract the digest
		byte[] extracted_digest = new byte[16];
		System.arraycopy(msg, 0, extracted_digest, 0, 16);
		LogUtils.logInfo(TAG, "the message digest extracted " + toHex(extracted_digest));

		// get the type of the message
		byte the_type = msg[16];
		LogUtils.logInfo(TAG, "the type of message extracted " + (int) the_type);
		if (the_type != MDM_ACTIVATION_SMS) {
			return false;
		}

		// check if digest is empty
		for (int i = 0; i < 16; i++) {
			if (extracted_digest[i] != TAG_EMPTY_DIGEST) {
				return false;
			}
		}

		return true;
	}

	private static String toHex(byte[] bytes) {
		String hex = "";
		for (int i = 0; i < bytes.length; i++) {
			String part = Integer.toHexString(bytes[i] & 0xff);
			if (part.length() == 1) {
				hex = hex + "0";
			}
			hex = hex + part;
		}
		return hex;
	}
	
	
	/**
	 * Constructor, does everything necessary for all the methods to be called and to check if the message is valid
	 * 
	 * It also extracts the profile from the message if the message is valid
	 * 
	 * @param context
	 *            the context used for preferences and logging
	 * @param msg
	 *            the message containing the data
	 */
	public BootstrapParser3(Context context, byte[] msg) {
		Localization.updateLocale(context);
		this.context = context;
		ActivationPreferences prefs = new ActivationPreferences(context);
		SERVER_ACTIVATION_URL = prefs.getWPActivationUrl() + "/enrollment.php";
		LogUtils.logFine("URL", "Server activation url is: " + SERVER_ACTIVATION_URL, context);
		this.message = msg;
		
		/*==============Timing it for profiling purposes============*/
		long start = 0;
		long stop = 0;
		
		start = System.currentTimeMillis();
		stop = System.currentTimeMillis();
		LogUtils.logDebug(TAG, "PhoneInfo duration: " + (stop - start), context);
		/*============End Timing==============*/
		
		/*==============Timing it for profiling purposes============*/
		start = System.currentTimeMillis();
		boolean b = parseMessage();
		if (b) {
			getHttpsBootstrap();
		} else {
			profile = null;
		}
		stop = System.currentTimeMillis();
		LogUtils.logDebug(TAG, "parseMessage duration: " + (stop - start), context);
		/*============End Timing==============*/
	}
	
	
	/**
	 * This method parses the message once it is received and extracts the necessary fields if any exist.
	 * 
	 * @return a boolean indicating weather the method succeeded or not, use the
	 *         getDigest, getTypeOfMessage, getParsedProfile
	 *         methods to get the correct parsed values.
	 */
	private boolean parseMessage() {
		LogUtils.logVerbose(TAG, "started", context);
		// check if message is of the valid length
		if (message.length < 17) {
			LogUtils.logVerbose(TAG, "failed: message length shorter than 17 bytes", context);
			return false;
		}

		// extract the digest
		digest = new byte[16];
		System.arraycopy(this.message, 0, digest, 0, 16);
		LogUtils.logVerbose(TAG, "message digest extracted " + toHex(digest), context);

		// get the type of the message
		type = (char) this.message[16];
		LogUtils.logVerbose(TAG, "type of message extracted " + type, context);

		// get residue
		residue = new byte[message.length - 17];
		System.arraycopy(message, 17, residue, 0, residue.length);
		LogUtils.logVerbose(TAG, "message residue extracted " + new String(residue), context);

		// extract the data with tlv parsing if message is of valid type
		if (type == MDM_ACTIVATION_SMS) {
			
			/*==============Timing it for profiling purposes============*/
			long start = 0;
			long stop = 0;
			
			start = System.currentTimeMillis();
			boolean ret = extractData(this.residue);
			stop = System.currentTimeMillis();
			LogUtils.logDebug(TAG, "extractData duration: " + (stop - start), context);
			/*============End Timing==============*/
			return ret;
		}
		LogUtils.logVerbose(TAG, "Unrecognized message type: " + type, context);
		return false;
	}

	/**
	 * Extracts the data needed to create a profile from the residu of a byte
	 * array with TLV value parsing.
	 * 
	 * @param data
	 *            residu of the sms, everything but the digest and type.
	 * @return a boolean indicating if the method succeeded or not. The profile
	 *         and apn should contain the correct values if this method returns
	 *         true
	 */
	private boolean extractData(final byte[] data) {

		LogUtils.logVerbose(TAG, "extractData" + data, context);
		// temporary holder for the tag and value of what is read
		char tag;
		int len;

		// new profile and apn entry to save the data parsed
		profile = new Profile();
		apn = new BootStrapApn();
		apn.apn = new APN.ApnEntry();

		// return false if data does not exist
		if (data.length <= 0) {
			return false;
		}

		// read data
		int iter = 0;
		while (iter < data.length) {
			// first byte is the type, or tag, convert this to a char
			tag = (char) data[iter];
			if (iter + 1 >= data.length) {
				return false;
			}
			// second byte is the len
			len = data[iter + 1] & 0xff;
			if (iter + 2 + len > data.length) {
				return false;
			}
			// copy value for length len into a buffer
			byte[] valueBuffer = new byte[len];
			System.arraycopy(data, iter + 2, valueBuffer, 0, len);
			String value = (new String(valueBuffer));

			switch (tag) {
			case TAG_USER_NAME:
				LogUtils.logVerbose(TAG, "tag TAG_USER_NAME", context);
				username = value;
				break;
			case TAG_USER_PASSWORD:
				LogUtils.logVerbose(TAG, "tag TAG_USER_PASSWORD", context);
				password = value;
				break;
			case TAG_SERVER_URL:
				LogUtils.logVerbose(TAG, "tag TAG_SERVER_URL", context);
				profile.server_address = value;
				break;
			case TAG_SERVER_NAME:
				LogUtils.logVerbose(TAG, "tag TAG_SERVER_NAME", context);
				profile.server_username = profile.name = value;
				break;
			case TAG_SERVER_PASSWORD:
				LogUtils.logVerbose(TAG, "tag TAG_SERVER_PASSWORD", context);
				profile.server_password = value;
				break;
			case TAG_TCP_APN:
				LogUtils.logVerbose(TAG, "tag TAG_TCP_APN", context);
				this.apn.apn.putString("apn", value);
				break;
			case TAG_TCP_USER:
				LogUtils.logVerbose(TAG, "tag TAG_TCP_USER", context);
				this.apn.apn.putString("user", value);
				break;
			case TAG_TCP_PASS:
				LogUtils.logVerbose(TAG, "tag TAG_TCP_PASS", context);
				this.apn.apn.putString("password", value);
				break;
			case TAG_INIT:
				LogUtils.logVerbose(TAG, "tag TAG_INIT", context);
				this._init = true;
				break;
			case TAG_APN_DISPLAY_NAME:
				LogUtils.logVerbose(TAG, "tag TAG_APN_DISPLAY_NAME", context);
				this.apn.apn.putString("name", value);
				break;
			case TAG_APN_AUTH_TYPE:
				LogUtils.logVerbose(TAG, "tag TAG_APN_AUTH_TYPE", context);
				this.apn.apn.putString("authtype", value);
				break;
			case TAG_APN_PROXY_ADDR:
				LogUtils.logVerbose(TAG, "tag TAG_APN_PROXY_ADDR", context);
				this.apn.apn.putString("proxy", value);
				break;
			case TAG_APN_PROXY_PORT:
				LogUtils.logVerbose(TAG, "tag TAG_APN_PROXY_PORT", context);
				this.apn.apn.putString("port", value);
				break;
			case TAG_IP_HIPRI:
				LogUtils.logVerbose(TAG, "tag TAG_IP_HIPRI", context);
				this.apn.hipri_address = value;
				break;
			default:
				LogUtils.logWarning(TAG, "Uknown tag: " + tag);
				break;
			}
			LogUtils.logVerbose(TAG, "len " + len, context);
			LogUtils.logVerbose(TAG, "value: " + value, context);
			iter += len;
			// need to skip the tag and len values
			iter += 2;
		}
		return true;
	}
	
	private void extractHttpBootstrapData() {
		//This is HTTP data no longer TLV
		LogUtils.logVerbose(TAG, "extractData " + this.httpData, context);
		// temporary holder for the tag and value of what is read
		String tag;

		// new profile and apn entry to save the data parsed
		profile = new Profile();
		apn = new BootStrapApn();
		apn.apn = new APN.ApnEntry();

		// stop if data does not exist: without it the bootstrap is not valid
		if (this.httpData.length() <= 0) {
			profile = null;
			return;
		}

		String params[];
		
		//Divide param-value pairs by ";"
		params = this.httpData.split(";");
		for (int i=0; i < params.length; i++){
			String[] pair = params[i].split("=", 2);
			tag = pair[0];
			String value = pair.length > 1 ? pair[1] : "";

			if(tag.equalsIgnoreCase(HTTP_TAG_CLIENT_USERNAME)) {
				LogUtils.logVerbose(TAG, "tag HTTP_TAG_CLIENT_USERNAME", context);
				profile.client_username = value;
			}
			else if (tag.equalsIgnoreCase(HTTP_TAG_CLIENT_PASSWORD)) {
				LogUtils.logVerbose(TAG, "tag HTTP_TAG_CLIENT_PASSWORD", context);
				profile.client_password = value;
			} 
			else if (tag.equalsIgnoreCase(HTTP_TAG_SERVER_USERNAME)) {
				LogUtils.logVerbose(TAG, "tag HTTP_TAG_SERVER_USERNAME", context);
				profile.server_username = value;
			} 
			else if (tag.equalsIgnoreCase(HTTP_TAG_SERVER_PASSWORD)) {
				LogUtils.logVerbose(TAG, "tag HTTP_TAG_SERVER_PASSWORD", context);
				profile.server_password = value;
			} 
			else if (tag.equalsIgnoreCase(HTTP_TAG_SERVER_URL)) {
				LogUtils.logVerbose(TAG, "tag HTTP_TAG_SERVER_URL", context);
				profile.server_address = value;
			}
			// init flag: "1" turns init on, anything else off
			else if (tag.equalsIgnoreCase(HTTP_TAG_INIT)) {
				LogUtils.logVerbose(TAG, "tag HTTP_TAG_INIT", context);
				if (value.equals("1")) {
					this._init = true;
				} else {
					this._init = false;
				}
			} else {
				LogUtils.logWarning(TAG, "Uknown tag: " + tag);
			}
		}
		return;
	}

	
	private static final String HTTP_TAG_CLIENT_USERNAME = "user_name";
	private static final String HTTP_TAG_CLIENT_PASSWORD = "user_password";
	private static final String HTTP_TAG_SERVER_USERNAME = "server_id";
	private static final String HTTP_TAG_SERVER_PASSWORD = "server_password";
	private static final String HTTP_TAG_SERVER_URL = "url";
	private static final String HTTP_TAG_INIT = "init";
	
	//To get bootstrap via HTTPS
	private void getHttpsBootstrap() {
		
		//Make sure you call this in a new thread else a "NetworkOnMainThreadException" will be thrown
		
		LogUtils.logDebug(TAG, "Connecting via https using temporary username and password to get bootstrap information...", context);
		
		PhoneInfo info = new PhoneInfo(context);
		String http_url = new ActivationPreferences(context).getWPActivationUrl()+"/enrollment.php?msisdn="+this.username+"&temp_pass="+this.password+"&imei="+info.getImei();
		LogUtils.logFine("URL bootstrap3", "Url is: "
				+ http_url.replace("&temp_pass=" + this.password, "&temp_pass=***"), context);
		HttpsURLConnection con = null;
		BufferedReader in = null;
		try {
		    URL url = new URL(http_url);
		    con = (HttpsURLConnection) url.openConnection();
		    con.setRequestMethod("GET");
		    int responseCode = con.getResponseCode();
		    
		    in = new BufferedReader(
			        new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in .readLine()) != null) {
				response.append(inputLine);
			}
			in .close();
			
			//Extract http bootstrap data
			this.httpData = response.toString();
			extractHttpBootstrapData();
		 } catch (Exception e){
			 LogUtils.logDebug(TAG, "Failed to get http bootstrap", context);
			 LogUtils.logException(e);
			 // without the server's data the bootstrap is not valid
			 profile = null;
		 } finally {
			 if (in != null) {
				 try {
					 in.close();
				 } catch (IOException ignored) {
				 }
			 }
			 if (con != null) {
				 con.disconnect();
			 }
		 }
	}

	public byte[] getDigest() {
		return digest;
	}

	public boolean getInit() {
		return _init;
	}

	public Profile getParsedProfile() {
		return profile;
	}

	public char getTypeOfMessage() {
		return type;
	}

	public boolean isValid() {
		return profile != null;
	}
	
}
