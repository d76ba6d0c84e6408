/*
 * Reads battery data from the sticky ACTION_BATTERY_CHANGED broadcast. onLoad stores that Intent
 * as a snapshot, and each getter reads one extra from it, so values stay fixed until the next
 * reload. onReset swaps in an empty Intent, which makes every getter return its default: 0, false,
 * or null.
 */
package com.android.easyapi.device.functions;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.android.easyapi.device.utils.ReloadableBase;

public class Battery extends ReloadableBase implements DeviceFunction {
	/**
	 * Key strings match the BatteryManager EXTRA_* names for the broadcast extras.
	 */
	private static final String KEY_HEALTH = "health";
	private static final String KEY_ICON_SMALL = "icon-small";
	private static final String KEY_LEVEL = "level";
	private static final String KEY_PLUGGED = "plugged";
	private static final String KEY_PRESENT = "present";
	private static final String KEY_SCALE = "scale";
	private static final String KEY_STATUS = "status";
	private static final String KEY_TECHNOLOGY = "technology";
	private static final String KEY_TEMPERATURE = "temperature";
	private static final String KEY_VOLTAGE = "voltage";
	private Intent batteryIntent;

	public Battery(Context context) {
		super(context);
		reload();
	}

	/**
	 * Unmatched codes, including the default 0 that getHealth uses when the extra is missing, map
	 * to null.
	 */
	private static String healthToString(int health) {
		switch (health) {
		case BatteryManager.BATTERY_HEALTH_DEAD:
			return "DEAD";
		case BatteryManager.BATTERY_HEALTH_GOOD:
			return "GOOD";
		case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
			return "OVER VOLTAGE";
		case BatteryManager.BATTERY_HEALTH_OVERHEAT:
			return "OVERHEAT";
		case BatteryManager.BATTERY_HEALTH_UNKNOWN:
			return "UNKNOWN";
		case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
			return "UNSPECIFIED FAILURE";
		}
		return null;
	}

	public static String statusToString(int status) {
		switch (status) {
		case BatteryManager.BATTERY_STATUS_CHARGING:
			return "CHARGING";
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
			return "DISCHARGING";
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			return "NOT CHARGING";
		case BatteryManager.BATTERY_STATUS_FULL:
			return "FULL";
		case BatteryManager.BATTERY_STATUS_UNKNOWN:
			return "UNKNOWN";
		}
		return null;
	}

	/**
	 * Plugged value 0, meaning on battery, and any other source such as wireless map to null.
	 */
	private static String pluggedToString(int plugged) {
		switch (plugged) {
		case BatteryManager.BATTERY_PLUGGED_AC:
			return "AC";
		case BatteryManager.BATTERY_PLUGGED_USB:
			return "USB";
		}
		return null;
	}

	public String getTechnology() {
		return batteryIntent.getStringExtra(KEY_TECHNOLOGY);
	}

	/**
	 * BatteryManager reports temperature in tenths of a degree Celsius, so 315 means 31.5 °C.
	 */
	public int getTemperature() {
		return batteryIntent.getIntExtra(KEY_TEMPERATURE, 0);
	}

	public int getVoltage() {
		return batteryIntent.getIntExtra(KEY_VOLTAGE, 0);
	}

	public boolean isPresent() {
		return batteryIntent.getBooleanExtra(KEY_PRESENT, false);
	}

	@Override
	protected void onReset() {
		batteryIntent = new Intent();
	}

	@Override
	protected void onLoad() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver registers nothing and returns the last sticky battery
		// Intent.
		batteryIntent = context.registerReceiver(null, filter);
	}

	/**
	 * @return the name of the battery health, or null if the value is not
	 *         known.
	 */
	public String getHealth() {
		return healthToString(batteryIntent.getIntExtra(KEY_HEALTH, 0));
	}

	public int getIconSmall() {
		return batteryIntent.getIntExtra(KEY_ICON_SMALL, 0);
	}

	/**
	 * Relative to getScale: for example, level 45 with scale 100 is 45 × 100 / 100 = 45%.
	 */
	public int getLevel() {
		return batteryIntent.getIntExtra(KEY_LEVEL, 0);
	}

	/**
	 * @return "AC" or "USB". Returns null for any other value.
	 */
	public String getPlugged() {
		return pluggedToString(batteryIntent.getIntExtra(KEY_PLUGGED, 0));
	}

	public int getScale() {
		return batteryIntent.getIntExtra(KEY_SCALE, 0);
	}

	/**
	 * @return
	 * @see BatteryManager#EXTRA_STATUS
	 */
	public int getState() {
		// Raw status code; statusToString turns it into a name.
		return batteryIntent.getIntExtra(KEY_STATUS, 0);
	}
}
