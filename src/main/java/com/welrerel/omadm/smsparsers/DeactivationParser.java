package com.welrerel.omadm.smsparsers;

import android.content.Context;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.db.Profile;

/**
 * The Class DeactivationParser.
 * 
 */
public class DeactivationParser {

	/** The Constant TAG. */
	public static final String TAG = "DeactivationParser";

	/** deactivation SMS type identifier. */
	public static final char DEACTIVATION_SMS = 'D';

	/** The message. */
	private byte[] message = null;

	/**
	 * This is an empty digest. A deactivation SMS carries a digest made up
	 * only of this value.
	 * */
	private static final byte TAG_EMPTY_DIGEST = 0x00;

	/** The type. */
	private char type;

	/** The digest. */
	private byte[] digest;

	/** The residue. */
	private byte[] residue;

	/** tag User name len 00, ascii string. */
	private static final char TAG_USER_NAME = 'F';

	/** tag User password len 00, ascii string. */
	private static final char TAG_USER_PASSWORD = 'G';

	private String user_name = "";

	private String user_password = "";

	private Context context;

	/**
	 * Constructor for DeactivationParser.
	 * 
	 * @param ctx
	 *            the context used for logging
	 * @param message
	 *            The message to parse
	 */
	public DeactivationParser(Context ctx, byte[] message) {
		this.context = ctx;
		LogUtils.verbose(TAG, "started deactivation parser...");

		// message must not be null, since parseMessage reads its length; only checkIsDeactivation
		// accepts null.
		this.message = message;

		// A parse failure is only logged. The object still exists with empty credentials, so
		// isAuthenticated returns false for it.
		if (!parseMessage()) {
			LogUtils.verbose(TAG, "failed to parse deactivation message...");
		}
	}

	// -------------------------------------------------------------------------
	/**
	 * If the digest is all 0, then it's a deactivation SMS.
	 * 
	 * 
	 * @param message
	 *            the byte[] message
	 * @return true, if successful
	 */
	public static boolean checkIsDeactivation(byte[] message) {

		if (message == null) {
			return false;
		}

		// 17 bytes is the 16-byte digest plus the type byte; anything shorter cannot be a
		// deactivation message.
		if (message.length < 17) {
			return false;
		}

		byte[] digest = new byte[16];
		System.arraycopy(message, 0, digest, 0, 16);
		LogUtils.info(TAG, "the message digest extracted " + toHex(digest));

		int type = message[16];
		LogUtils.info(TAG, "the type of message extracted " + type);

		if (type != DEACTIVATION_SMS) {
			return false;
		}

		// Every digest byte must be 0x00; one nonzero byte marks another kind of message.
		for (int i = 0; i < 16; i++) {

			if (digest[i] != TAG_EMPTY_DIGEST) {
				return false;
			}
		}

		return true;
	}

	// -------------------------------------------------------------------------
	/**
	 * Extract the data that is delivered in residue.
	 */
	private boolean extractData(byte[] data) {

		LogUtils.trace(TAG, "extractData" + data, context);
		// An empty residue fails, so a bare 17-byte message does not parse.
		if (data.length <= 0) {
			return false;
		}
		int len = 0;
		// Each field is a tag byte, a length byte, then the value, so the next tag starts len + 2
		// further on. For F 03 a b c G 02 x y the tags sit at index 0 and 5.
		for (int index = 0; index < data.length; index += (len + 2)) {
			if (index + 1 >= data.length) {
				LogUtils.warn(TAG, "Truncated tag at index " + index);
				return false;
			}
			char tag = (char) data[index];
			// The char cast widens a negative byte to a value near 65535, so length bytes of 0x80
			// and above always fail the check below.
			len = (char) data[index + 1];
			// Rejects a value that would run past the end of the residue.
			if (len > data.length - (index + 2)) {
				LogUtils.warn(TAG, "Tag length exceeds message: " + len);
				return false;
			}

			byte[] val = new byte[len];
			System.arraycopy(data, index + 2, val, 0, len);
			String value = new String(val);

			// A repeated tag overwrites the earlier value. Unknown tags are skipped and do not
			// fail the parse.
			switch (tag) {
			case TAG_USER_NAME:
				LogUtils.trace(TAG, "tag TAG_USER_NAME: " + value, context);
				user_name = value;
				break;
			case TAG_USER_PASSWORD:
				LogUtils.trace(TAG, "tag TAG_USER_PASSWORD: ***", context);
				user_password = value;
				break;
			default:
				LogUtils.warn(TAG, "Uknown tag: " + tag);
				break;
			}
			LogUtils.trace(TAG, "len " + len, context);
			LogUtils.trace(TAG, "value: "
					+ (tag == TAG_USER_PASSWORD ? "***" : value), context);
		}

		return true;
	}

	// -------------------------------------------------------------------------
	/**
	 * Parses the message and extracts the fields from it.
	 * 
	 * @return boolean, success or failure
	 */
	private boolean parseMessage() {

		LogUtils.trace(TAG, "started", context);
		if (message.length < 17) {
			LogUtils.trace(TAG, "failed: message length shorter than 17 bytes",
					context);
			return false;
		}

		digest = new byte[16];
		System.arraycopy(message, 0, digest, 0, 16);
		LogUtils.trace(TAG, "message digest extracted " + toHex(digest), context);

		type = (char) message[16];
		LogUtils.trace(TAG, "type of message extracted " + type, context);

		// Never negative, because the length check above guarantees at least 17 bytes.
		residue = new byte[message.length - 17];
		System.arraycopy(message, 17, residue, 0, residue.length);
		// the residue carries credentials, so only its size is logged
		LogUtils.trace(TAG, "message residue extracted " + residue.length
				+ " bytes", context);

		boolean result = true;
		// Only type 'D' has a residue format; any other type fails the parse.
		switch (type) {
		case DEACTIVATION_SMS:
			long startMs = System.currentTimeMillis();
			result = extractData(residue);
			long endMs = System.currentTimeMillis();

			LogUtils.debug(TAG, "extractData duration: " + (endMs - startMs),
					context);

			break;
		default:
			LogUtils.trace(TAG, "Unrecognized message type: " + type, context);
			result = false;
		}

		return result;
	}

	// -------------------------------------------------------------------------
	/**
	 * Returns the hex string value of a byte array
	 * 
	 * @param barray
	 *            byte arra to convert to hex
	 * 
	 * @return the hex string in lower case
	 */
	private static String toHex(byte[] barray) {

		String result = "";
		for (int i = 0; i < barray.length; i++) {
			int val = barray[i];
			// Byte -1 becomes 255 and prints as ff; 0x0A prints as 0a after the padding below.
			val = val & 0xff; // remove higher bits, sign
			String s = Integer.toHexString(val);
			if (s.length() == 1) {
				result += "0";
			}
			result += s;
		}

		return result;
	}

	// -------------------------------------------------------------------------
	/**
	 * Compares the client username and password decoded from the message with
	 * the ones of the given profile.
	 * 
	 * @param profile
	 *            the profile holding the client username and password
	 * 
	 * @return true, if is authenticated
	 */
	public boolean isAuthenticated(Profile profile) {

		// An empty value on either side rejects, so a message lacking either tag never matches,
		// not even an empty profile.
		if (user_name.equals("") || user_password.equals("")
				|| profile.client_username.equals("")
				|| profile.client_password.equals("")) {
			return false;
		}

		LogUtils.debug(TAG, "Profile username: " + profile.client_username,
				context);
		LogUtils.debug(TAG, "Profile password: ***", context);
		LogUtils.debug(TAG, "Received profile username: " + user_name, context);
		LogUtils.debug(TAG, "Received profile password: ***", context);

		return (profile.client_username.equals(user_name) && profile.client_password
				.equals(user_password));
	}

}
