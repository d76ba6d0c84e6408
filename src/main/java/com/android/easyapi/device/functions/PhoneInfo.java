package com.android.easyapi.device.functions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Phone identity and build facts. Operator codes come from TelephonyManager: "Sim" ones from the
 * SIM, "Registered" ones from the network the phone is on; each is "" when unknown.
 */
public class PhoneInfo implements DeviceFunction {

	private final Context context;
	private final TelephonyManager telephony;

	public PhoneInfo(Context context) {
		this.context = context;
		this.telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** The device IMEI. Throws SecurityException where the app may not read it. */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public String getImei() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			return telephony.getImei();
		return telephony.getDeviceId();
	}

	/** First three digits of an operator code, or "". */
	private static String mcc(String operator) {
		return operator != null && operator.length() >= 5 ? operator.substring(0, 3) : "";
	}

	/** The digits after the MCC of an operator code, or "". */
	private static String mnc(String operator) {
		return operator != null && operator.length() >= 5 ? operator.substring(3) : "";
	}

	public String getMcc() {
		return getSimMcc();
	}

	public String getMnc() {
		return getSimMnc();
	}

	public String getSimMcc() {
		return mcc(telephony.getSimOperator());
	}

	public String getSimMnc() {
		return mnc(telephony.getSimOperator());
	}

	public String getRegisteredMcc() {
		return mcc(telephony.getNetworkOperator());
	}

	public String getRegisteredMnc() {
		return mnc(telephony.getNetworkOperator());
	}

	/** The service provider name on the SIM. */
	public String getSpn() {
		return telephony.getSimOperatorName();
	}

	public int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public String getBasebandVersion() {
		return Build.getRadioVersion();
	}

	public String getDeviceDate() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	public String getDeviceTime() {
		return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
	}

	public String getBuild() {
		return Build.DISPLAY;
	}

	public String getRelease() {
		return Build.VERSION.RELEASE;
	}
}
