/*
 * Provides a lazily created License singleton whose concrete class is loaded by reflection from a
 * fixed class name and constructed with a Context; subclasses implement activateLicense.
 */
package com.welrerel.omadm;

import android.content.Context;

import com.android.easyapi.utils.ReflectionUtils;

public abstract class License {


	private static  License instance = null;
	private static boolean first_run = true;
	private final static String PATH = "com.welrerel.mdm.LicenseControl";
	private static Class<?> clazz;
	
	
	protected License() {
		
		
	}
	
	public static License getInstance( Context context ){
		
		// first_run is cleared before loading, so a failed load is never retried and every later
		// call returns null; the context is used only on the first call.
		if( first_run ) {
			
			try {

				first_run = false;

				// the implementation is loaded by reflection
				clazz = ReflectionUtils.forName(PATH);
				instance = (License) ReflectionUtils.newInstance(clazz, new Class[]{Context.class}, new Object[]{context});

			} catch (Error e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}			

		}		
		
		return instance;
	}

	public abstract boolean activateLicense(String text);

}
