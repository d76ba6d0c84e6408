/*
 * Combines two roles: a cache of bonded Bluetooth devices keyed by Integer, and a front for
 * adapter operations. Every adapter call is forwarded to one BluetoothBase chosen in the
 * constructor: DummyBluetooth when Build.PRODUCT is "sdk", otherwise AdapterBluetooth around the
 * default BluetoothAdapter. On load the chosen backend reloads its own device map, and the entries
 * are then copied into this cache. ReflectiveBluetooth is a third backend that calls methods by
 * name on the "bluetooth" system service object.
 */
package com.android.easyapi.device.functions;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.android.easyapi.device.utils.RefreshableDataCacher;
import com.android.easyapi.device.utils.Switchable;
import com.android.easyapi.utils.LogUtils;
import com.android.easyapi.utils.ReflectionUtils;

import java.util.Set;

public class Bluetooth extends RefreshableDataCacher<Integer, Bluetooth.DeviceInfo> implements
		BluetoothApi, Switchable, DeviceFunction {
	/**
	 * Values 10 to 12 equal BluetoothDevice.BOND_NONE, BOND_BONDING and BOND_BONDED, the codes
	 * DeviceInfo.getState returns.
	 */
	public static final int STATE_NONE_CODE = 10;
	public static final int STATE_BONDING_CODE = 11;
	public static final int STATE_BONDED_CODE = 12;
	public static final int STATE_13 = 13;
	public static final int STATE_20 = 20;
	public static final int STATE_21 = 21;
	public static final int STATE_23 = 23;
	private BluetoothBase adapter;

	/**
	 * The fields have no public setters, so a DeviceInfo can only be filled through
	 * DeviceInfoBuilder.
	 */
	public static class DeviceInfo implements Cloneable {
		private String name;
		private String address;
		public static final int STATE_NONE = BluetoothDevice.BOND_NONE;
		public static final int STATE_BONDING = BluetoothDevice.BOND_BONDING;
		public static final int STATE_BONDED = BluetoothDevice.BOND_BONDED;
		private int state;

		private DeviceInfo() {
		}

		/**
		 * A shallow copy is enough, because the fields are Strings and an int.
		 */
		@Override
		public Object clone() {
			try {
				return super.clone();
			} catch (Exception e) {
				LogUtils.logError(e);
				return null;
			}
		}

		public String getAddress() {
			return address;
		}

		/**
		 * @return one of "NONE", "BONDING" or "BONDED". Or null, if there are
		 *         no matches.
		 */
		public String getStateName() {
			switch (state) {
			case STATE_NONE:
				return "NONE";
			case STATE_BONDING:
				return "BONDING";
			case STATE_BONDED:
				return "BONDED";
			default:
				return null;
			}
		}

		public int getState() {
			return state;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			// Prints the raw state code; getStateName gives the name.
			return String.format("name=%s, address=%s, stateInt=%d", name, address, state);
		}

		/**
		 * build returns a clone, so calling setters on the same builder later does not change
		 * devices it already built.
		 */
		public static class DeviceInfoBuilder {
			DeviceInfoBuilder() {
			}

			DeviceInfo build() {
				return (DeviceInfo) device.clone();
			}

			DeviceInfoBuilder setAddress(String address) {
				this.device.address = address;
				return this;
			}

			DeviceInfoBuilder setName(String name) {
				this.device.name = name;
				return this;
			}

			DeviceInfoBuilder setState(int state) {
				this.device.state = state;
				return this;
			}

			private DeviceInfo device = new DeviceInfo();
		}

	}

	public Bluetooth(Context context) {
		super(context);
		// The "sdk" product selects the placeholder backend, so code runs where no real adapter is
		// used.
		adapter = "sdk".equals(Build.PRODUCT) ? new DummyBluetooth(context) : new AdapterBluetooth(context);
		reload();
	}

	@Override
	public boolean cancelDiscovery() {
		return adapter.cancelDiscovery();
	}

	@Override
	public void start() {
		adapter.start();
	}

	@Override
	public String getName() {
		return adapter.getName();
	}

	@Override
	public int getState() {
		return adapter.getState();
	}

	@Override
	public boolean isEnabled() {
		return adapter.isEnabled();
	}

	@Override
	public void setName(String name) {
		adapter.setName(name);
	}

	@Override
	public void stop() {
		adapter.stop();
	}

	@Override
	public boolean isDiscoverable() {
		return adapter.isDiscoverable();
	}

	@Override
	public boolean isDiscovering() {
		return adapter.isDiscovering();
	}

	@Override
	public int getScanMode() {
		return adapter.getScanMode();
	}

	@Override
	public void startDiscovery() {
		adapter.startDiscovery();
	}

	@Override
	public String getAddress() {
		return adapter.getAddress();
	}

	@Override
	protected void onLoad() {
		// The adapter fills its own map, cleared on each reload; this cache takes a copy.
		adapter.reload();
		// Copies every backend entry under the same key, so keys here match the backend's keys.
		for (Integer id : adapter.getIds()) {
			data.put(id, adapter.get(id));
		}
	}

	@Override
	protected Class<Integer> getKeyClass() {
		// Key type comes from the backend so both caches agree.
		return adapter.getKeyClass();
	}

	private static class AdapterBluetooth extends BluetoothBase {
		private BluetoothAdapter adapter;

		@Override
		public boolean cancelDiscovery() {
			return adapter.cancelDiscovery();
		}

		AdapterBluetooth(Context context) {
			super(context);
			// Can be null on hardware without Bluetooth; onLoad checks for this.
			adapter = BluetoothAdapter.getDefaultAdapter();
		}

		@Override
		public void start() {
			adapter.enable();
		}

		@Override
		public String getName() {
			return adapter.getName();
		}

		@Override
		public int getState() {
			LogUtils.log("Bluetooth5", "Getting the bluetooth state", context);
			return adapter.getState();
		}

		@Override
		public boolean isEnabled() {
			return adapter.isEnabled();
		}

		@Override
		public void setName(String name) {
			adapter.setName(name);
		}

		@Override
		public void stop() {
			adapter.disable();
		}

		@Override
		public boolean isDiscovering() {
			return adapter.isDiscovering();
		}

		@Override
		public int getScanMode() {
			return adapter.getScanMode();
		}

		@Override
		public void startDiscovery() {
			adapter.startDiscovery();
		}

		@Override
		public String getAddress() {
			return adapter.getAddress();
		}

		@Override
		protected void onLoad() {
			Set<BluetoothDevice> pairedDevices = adapter == null ? null : adapter.getBondedDevices();
			// A missing adapter or a null bonded-device set adds no devices.
			if (pairedDevices != null) {
				for (BluetoothDevice bondedDevice : pairedDevices) {
					// Keys are taken from the current map size, so devices get 0, 1, 2 and so on
					// in the Set's iteration order. A key therefore names a position in this load,
					// not a fixed device.
					data.put(
							data.size(),
							new DeviceInfo.DeviceInfoBuilder().setAddress(bondedDevice.getAddress())
									.setName(bondedDevice.getName()).setState(bondedDevice.getBondState()).build());
				}
			}
		}
	}

	/**
	 * Fixed placeholder values and no devices; the setters and actions do nothing.
	 */
	private static class DummyBluetooth extends BluetoothBase {
		DummyBluetooth(Context context) {
			super(context);
		}

		@Override
		public boolean cancelDiscovery() {
			return false;
		}

		@Override
		public void start() {

		}

		@Override
		public String getName() {
			return "DUMMY-NAME";
		}

		@Override
		public int getState() {
			return 0;
		}

		@Override
		public boolean isEnabled() {
			return false;
		}

		@Override
		public void setName(String name) {

		}

		@Override
		public void stop() {

		}

		@Override
		public boolean isDiscovering() {
			return false;
		}

		@Override
		public int getScanMode() {
			return 0;
		}

		@Override
		public void startDiscovery() {

		}

		@Override
		public String getAddress() {
			return "DUMMY-ADDRESS";
		}

		@Override
		protected void onLoad() {

		}
	}

	/**
	 * Calls methods by name through ReflectionUtils on the object from
	 * getSystemService("bluetooth"), casting each result to the expected type.
	 */
	private static class ReflectiveBluetooth extends BluetoothBase {
		private static final String SERVICE_NAME = "bluetooth";
		private Object service;

		ReflectiveBluetooth(Context context) {
			super(context);
			service = context.getSystemService(SERVICE_NAME);
		}

		@Override
		public boolean cancelDiscovery() {
			// The interface's cancelDiscovery maps to the service method named "stopDiscovery".
			return (Boolean) ReflectionUtils.invoke(service, "stopDiscovery", null, null);
		}

		@Override
		public void start() {
			ReflectionUtils.invoke(service, "enable", null, null);
		}

		@Override
		public String getName() {
			return (String) ReflectionUtils.invoke(service, "getName", null, null);
		}

		@Override
		public int getState() {
			return (Integer) ReflectionUtils.invoke(service, "getState", null, null);
		}

		@Override
		public boolean isEnabled() {
			return (Boolean) ReflectionUtils.invoke(service, "isEnabled", null, null);
		}

		@Override
		public void setName(String name) {
			// Passes the parameter type array so the invocation can match setName(String).
			ReflectionUtils.invoke(service, "setName", new Class<?>[] { String.class }, new String[] { name });
		}

		@Override
		public void stop() {
			ReflectionUtils.invoke(service, "disable", null, null);
		}

		@Override
		public boolean isDiscovering() {
			return (Boolean) ReflectionUtils.invoke(service, "isDiscovering", null, null);
		}

		@Override
		public int getScanMode() {
			return (Integer) ReflectionUtils.invoke(service, "getScanMode", null, null);
		}

		@Override
		public void startDiscovery() {
			ReflectionUtils.invoke(service, "startDiscovery", null, null);
		}

		@Override
		public String getAddress() {
			return (String) ReflectionUtils.invoke(service, "getAddress", null, null);
		}

		@Override
		protected void onLoad() {

		}
	}
}
