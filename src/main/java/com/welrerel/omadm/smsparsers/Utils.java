package com.welrerel.omadm.smsparsers;

import android.util.Base64;

import com.android.easyapi.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Class Utils.
 * 
 */
public class Utils {
  /** The Constant TAG. */
  private static final String TAG = "Utils";

  /**
   * Instantiates a new utils.
   */
  private Utils() {

  }

  /**
   * Base64_encode.
   * 
   * @param data
   *          the data
   * 
   * @return the string
   */
  public static String base64_encode(final byte[] data) {
    // Base64.DEFAULT ends the output with a newline; trim drops it, but line breaks inside long
    // output stay.
    return Base64.encodeToString(data, Base64.DEFAULT).trim();
  }

  /**
   * Returns the upper case hex representation of a byte array.
   * 
   * @param data
   *          the data
   * 
   * @return the hex string, or "null" if data is null
   */
  public static String bytesToHex(final byte[] data) {
    if (data == null) {
      return "null";
    }

    final char[] toDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'A', 'B', 'C', 'D', 'E', 'F' };

    final char[] ret = new char[data.length * 2];
    for (int i = 0; i < data.length; i++) {
      // Masking first keeps negative bytes in 0..255, so 0xAB gives index 10 then 11, producing
      // "AB".
      final int j = data[i] & 0xFF; // convert byte to unsigned int.
      ret[2 * i] = toDigits[j >>> 4];
      ret[2 * i + 1] = toDigits[j & 0x0F];
    }
    return new String(ret);
  }

  // -------------------------------------------------------------------------
  /**
   * Provides HMACsha1 hash of a message.
   * 
   * @param message
   *          the message for which the hash is required
   * @param key
   *          the hash key used
   * 
   * @return the byte[]
   */
  public static byte[] computeHmac(final byte[] message, final byte[] key) {
    Mac mac;
    try {
      // Returns null on any failure, so callers must check before using the 20-byte SHA-1 result.
      mac = Mac.getInstance("HmacSHA1");
    } catch (final NoSuchAlgorithmException e) {
      LogUtils.error(TAG, "No such algorithm HMAC-SHA1", e);
      return null;
    }

    final SecretKeySpec secretKeySpec = new SecretKeySpec(key, mac.getAlgorithm());

    try {
      mac.init(secretKeySpec);
    } catch (final InvalidKeyException e) {
      LogUtils.error(TAG, "Invalid Key?", e);
      return null;
    }

    return mac.doFinal(message);
  }

  // -------------------------------------------------------------------------
  /**
   * Concatenates two byte array and returns the merged array.
   * 
   * @param firstArray
   *          the first array
   * @param secondArray
   *          the second array
   * 
   * @return the concatenated byte[].
   */
  public static byte[] concatenate(final byte[] firstArray,
      final byte[] secondArray) {

    // When either array is null the other is returned as is, not copied. When both are null, the
    // result is null.
    if (firstArray == null) {
      return secondArray;
    } else if (secondArray == null) {
      return firstArray;
    }

    final byte[] concArray = new byte[firstArray.length + secondArray.length];

    int idx = 0;
    for (int j = 0; j < firstArray.length; j++) {
      concArray[idx++] = firstArray[j];
    }

    for (int k = 0; k < secondArray.length; k++) {
      concArray[idx++] = secondArray[k];
    }
    return concArray;
  }

  // -------------------------------------------------------------------------
  /**
   * This encodes the supplied IMSI in BCD swap encoding. A leading '9' is
   * added for an odd number of digits; for an even number a leading '1' and
   * a trailing 'F' are added. Each pair of digits is then swapped.
   * 
   * 
   * @param imsi
   *          the imsi
   * 
   * @return the byte[]
   */
  public static byte[] encodeImsi(final String imsi) {

    final char[] source = imsi.toCharArray();
    // Odd lengths get one extra digit and even lengths two, so dest_size is always even: 3 digits
    // give 4, 4 digits give 6.
    final int dest_size = source.length + 2 - source.length % 2;
    final char[] dest = new char[dest_size];

    if (source.length % 2 == 1) {
      dest[0] = '9';
    } else {
      dest[0] = '1';
      dest[dest_size - 1] = 'F';
    }

    System.arraycopy(source, 0, dest, 1, source.length);

    // Swaps each nibble pair. "123" becomes "9123" then "1932", giving bytes 0x19 0x32. "1234"
    // becomes "11234F" then "1132F4".
    for (int i = 0; i < dest_size; i += 2) {
      final char t = dest[i];
      dest[i] = dest[i + 1];
      dest[i + 1] = t;
    }

    // A non-hex character in imsi makes parseInt throw NumberFormatException.
    return fromHexString(new String(dest));
  }

  // -------------------------------------------------------------------------
  /**
   * Converts String of hex representation to its original byte array.
   * 
   * @param hex
   *          the hex
   * 
   * @return the byte[]
   */
  public static byte[] fromHexString(final String hex) {

    // An odd-length string drops its last character. "0AFF" gives 0x0A and 0xFF, the cast turning
    // 255 into -1.
    final byte[] binary = new byte[hex.length() / 2];
    for (int i = 0; i < binary.length; i++) {
      binary[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return binary;
  }

  /**
   * Gets the charactestic by parm.
   * 
   * @param xmlMessage
   *          the xml message
   * @param charactersticType
   *          the character stic type
   * @param parmName
   *          the parm name
   * @param parmValue
   *          the parm value
   * 
   * @return the charactestic by parm
   */
  public static Element getCharactersticByParm(final Element xmlMessage,
      final String charactersticType, final String parmName,
      final String parmValue) {
    final NodeList charactestics = xmlMessage.getElementsByTagName("CHARACTERISTIC");
    for (int idx = 0; idx < charactestics.getLength(); idx++) {
      final Element charactestic = (Element) charactestics.item(idx);
      // TYPE is upper-cased before comparing, so charactersticType must already be in upper case
      // to match.
      if (charactersticType.equals(charactestic.getAttribute("TYPE")
          .toUpperCase())) {
        final Element parm = getParmByNameAndValue(
            charactestic,
            parmName,
            parmValue
            );
        if (parm != null) {
          // Returns the matched PARM's direct parent. With nested CHARACTERISTIC elements that is
          // the innermost one, not the element tested here.
          return(Element) parm.getParentNode();
        }
      }
    }
    return null;
  }

  // -------------------------------------------------------------------------
  /**
   * gets a client password string from trigger SMS message.
   * 
   * @param triggerSMS
   *          the trigger sms
   * 
   * @return the client password from trigger sms
   */
  static public String getClientPasswordFromTriggerSMS(final byte[] triggerSMS) {
    return getField(triggerSMS, 23, 4);

  }

  // -------------------------------------------------------------------------
  /**
   * This extracts the client username from the trigger SMS.
   * 
   * @param triggerSMS
   *          the trigger sms
   * 
   * @return the client username from trigger sms
   */
  static public String getClientUsernameFromTriggerSMS(final byte[] triggerSMS) {
    return getField(triggerSMS, 23, 3);
  }

  // -------------------------------------------------------------------------
  /**
   * Extract message content from PDU.
   * 
   * @param pdus
   *          the pdus
   * 
   * @return the data from pdus
   */
  public static final byte[] getDataFromPdus(final Object[] pdus) {
    final byte[] rawData = getRawDataFromPdus(pdus);

    // Three bytes are the minimum for transaction ID, PDU type and one header-length byte.
    if (rawData.length < 3) {
      LogUtils.info(TAG, "Received PDU. Header Length error.");
      return null;
    }

    final byte transactionId = rawData[0];
    // 0x06 is the WSP Push type and 0x07 Confirmed Push; every other type is rejected below.
    final int pduType = rawData[1] & 0x000FF;

    /** support only PUSH PDU for now. */
    if ((pduType != 0x06) && (pduType != 0x07)) {
      LogUtils.info(TAG, "Received non-PUSH WAP PDU. Type = " + pduType);
      return null;
    }

    // the header length is a variable length integer, 7 bits per byte
    long value = 0;
    int idx;
    // The header length is a uintvar. A set high bit means another byte follows, so 0x81 0x05
    // gives 1 << 7 | 5 = 133.
    for (idx = 2; (rawData[idx] & 0x80) != 0; idx++) {
      // Allows at most five length bytes and stops before reading past the data.
      if ((idx - 2 >= 4) || (idx + 1 >= rawData.length)) {
        LogUtils.info(TAG, "Received PDU. Header Length error.");
        return null;
      }
      value = value << 7 | rawData[idx] & 0x07F;
    }

    final int headerLength = (int) (value << 7 | rawData[idx] & 0x07F);

    final int contentStart = idx + 1 + headerLength;

    // Five length bytes can carry 35 bits, and the cast to int can then make headerLength
    // negative.
    if ((headerLength < 0) || (contentStart < 0)
        || (contentStart > rawData.length)) {
      LogUtils.info(TAG, "Received PDU. Header Length error.");
      return null;
    }

    final byte[] content = new byte[rawData.length - contentStart];

    System.arraycopy(rawData, contentStart, content, 0, content.length);

    return content;

  }

  // -------------------------------------------------------------------------
  /**
   * Extract the values of parameters from the trigger SMS message.
   * 
   * @param triggerSMS
   *          the trigger sms
   * @param firstFieldOffset
   *          the offset of the first length-prefixed field
   * @param fieldsToSkip
   *          the number of length-prefixed fields to skip
   * 
   * @return the field
   */
  public static String getField(final byte[] triggerSMS, final int firstFieldOffset,
      final int fieldsToSkip) {
    int countStart = firstFieldOffset;
    int i = 0;
    // Starting at offset 23, each skipped field is one length byte (0 to 255) plus that many
    // bytes. With 03 a b c at 23, skipping one field lands on the length byte at 27.
    while ((i < fieldsToSkip) && (countStart < triggerSMS.length)) {
      final int count = triggerSMS[countStart] & 0x00FF;
      countStart += count + 1;
      i += 1;
    }

    // Null if the skips run off the end of the message; a zero-length field still returns an empty
    // string.
    if (countStart >= triggerSMS.length) {
      LogUtils.info(TAG, "malformed message received");
      LogUtils.info(TAG, toHexString(triggerSMS));
      return null;
    }

    final int valueLen = triggerSMS[countStart] & 0x00FF;
    // The value must fit entirely after its length byte, or null is returned.
    if (valueLen > triggerSMS.length - (countStart + 1)) {
      LogUtils.info(TAG, "malformed message received");
      LogUtils.info(TAG, toHexString(triggerSMS));
      return null;
    }
    final byte[] fieldArray = new byte[valueLen];
    System.arraycopy(triggerSMS, countStart + 1, fieldArray, 0, valueLen);

    final String value = new String(fieldArray);
    return value;
  }

	/**
	 * Get the parm element that has the matching parm name and parm value
	 * attribute. 
	 * <PARM NAME="Name" VALUE="sample value"/> 
	 * <PARM NAME="Name2" VALUE="sample value2"/>
	 * 
	 * @param node
	 *            the node
	 * @param attributeName
	 *            the attribute name
	 * @param parmValue
	 *            the parm value
	 * 
	 * @return the parm by name by value
	 */
	public static Element getParmByNameAndValue(Element node,
			String attributeName, String parmValue) {

		// Searches descendants at any depth in document order, and the first PARM matching both
		// attributes wins.
		NodeList nodeList = node.getElementsByTagName("PARM");
		for (int idx = 0; idx < nodeList.getLength(); idx++) {
			Element nodeElem = (Element) nodeList.item(idx);
			if (attributeName.equals(nodeElem.getAttribute("NAME"))
					&& parmValue.equals(nodeElem.getAttribute("VALUE"))) {

				return nodeElem;
			}
		}
		return null;
	}

	/**
	 * Gets the value of the parameter by name, from xml parm by attribute.
	 * 
	 * @param root
	 *            the root element
	 * @param parmName
	 *            the parm name
	 * 
	 * @return the parm value by name
	 */
	public static String getParmValueByName(Element root, String parmName) {

		NodeList nList = root.getElementsByTagName("PARM");

		// The first PARM with the name wins, even when later ones share it.
		for (int idx = 0; idx < nList.getLength(); idx++) {
			Element nodeElem = (Element) nList.item(idx);
			if ("PARM".equals(nodeElem.getTagName())
					&& parmName.equals(nodeElem.getAttribute("NAME"))) {
				return nodeElem.getAttribute("VALUE");
			}
		}

		return null;
	}

	// -------------------------------------------------------------------------
	/**
	 * Extract message content from PDU, remove headers.
	 * 
	 * @param pdus
	 *            the pdus
	 * 
	 * @return the raw data from pdus
	 */
	public static final byte[] getRawDataFromPdus(final Object[] pdus) {

		final ByteArrayOutputStream bo = new ByteArrayOutputStream();

		// User data is joined in array order, so pdus must be in segment order for multipart
		// messages.
		for (final Object p : pdus) {

			final android.telephony.SmsMessage sms = android.telephony.SmsMessage
					.createFromPdu((byte[]) p);

			final byte[] data = sms.getUserData();
			bo.write(data, 0, data.length);
		}

		final byte[] rawData = bo.toByteArray();
		return rawData;
	}

  // -------------------------------------------------------------------------
  /**
   * gets the real server username from trigger sms message.
   * 
   * @param triggerSMS
   *          the trigger sms
   * 
   * @return the real server username from trigger sms
   */
  public static String getRealServerUsernameFromTriggerSMS(
      final byte[] triggerSMS) {
    return getField(triggerSMS, 23, 1);
  }

  // -------------------------------------------------------------------------
  /**
   * This extract the server password from the trigger SMS message.
   * 
   * @param triggerSMS
   *          the trigger sms
   * 
   * @return the server password from trigger sms
   */
  static public String getServerPasswordFromTriggerSMS(final byte[] triggerSMS) {
    return getField(triggerSMS, 23, 2);
  }

  // -------------------------------------------------------------------------
  /**
   * Extract server username from the trigger sms message.
   * 
   * @param triggerSMS
   *          the trigger sms
   * 
   * @return the server username from trigger sms
   */
  static public String getServerUsernameFromTriggerSMS(final byte[] triggerSMS) {
    return getField(triggerSMS, 23, 0);
  }

  // -------------------------------------------------------------------------
  /**
   * This helper method increments a byte array by number 1
   * 
   * @param b
   *          the b
   * 
   * @return the byte[]
   */
  public static final byte[] incrementByteArray(final byte[] b) {

    if (b == null) {
      return null;
    }

    // Adds one in place, big-endian, carrying leftward. {0x00, 0xFF} becomes {0x01, 0x00}, and all
    // 0xFF bytes wrap to all zeros. The same array is returned.
    for (int j = b.length - 1; j >= 0; j--) {
      if (b[j] == (byte) -1) {
        b[j] = (byte) 0;
      } else {
        b[j] += 1;
        break;
      }
    }

    return b;
  }

  // -------------------------------------------------------------------------
  /**
   * Returns a hex string. starts a new line after every 40 bytes for
   * convenience.
   * 
   * @param bytes
   *          the bytes
   * 
   * @return the hex string
   */
  public static String toHexString(final byte[] bytes) {
    // 80 hex characters is 40 bytes per line.
    return toHexString(bytes, 80);
  }

  // -------------------------------------------------------------------------
  /**
   * Returns an upper case hex string, wrapped after wrapLen characters.
   * 
   * @param b
   *          the bytes
   * @param wrapLen
   *          the wrap len
   * 
   * @return the hex string
   */
  public static String toHexString(final byte[] b, final int wrapLen) {
    final String digits[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
        "A", "B", "C", "D", "E", "F" };
    final StringBuilder out = new StringBuilder();

    int len = 0;
    for (final byte element : b) {
      final int sum = element & 0x00FF;
      final int q = sum / 16;
      final int r = sum % 16;
      out.append(digits[q]).append(digits[r]);
      len += 2;

      // A wrapLen of zero or less never wraps. A full last line still ends with a newline, so 40
      // bytes give a trailing "\n".
      if ((wrapLen > 0) && (len >= wrapLen)) {
        out.append("\n");
        len = 0;
      }
    }

    return out.toString();
  }

}
