package com.android.easyapi.device.functions;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

/** Location switch state. */
public class GPS implements DeviceFunction {

	private final LocationManager locationManager;

	public GPS(Context context) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** True when location is switched on. */
	public boolean isEnabled() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			return locationManager.isLocationEnabled();
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}
