package com.quavarel.sony;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.android.easyapi.utils.LogUtils;
import com.quavarel.sony.utils.devicepoliciesmanager.ApplicationManager;
import com.quavarel.sony.utils.devicepoliciesmanager.AutosyncWhenRoamingManager;
import com.quavarel.sony.utils.devicepoliciesmanager.BluetoothManager;
import com.quavarel.sony.utils.devicepoliciesmanager.BrowserManager;
import com.quavarel.sony.utils.devicepoliciesmanager.CameraManager;
import com.quavarel.sony.utils.devicepoliciesmanager.MailManager;
import com.quavarel.sony.utils.devicepoliciesmanager.Manager;
import com.quavarel.sony.utils.devicepoliciesmanager.NFCManager;
import com.quavarel.sony.utils.devicepoliciesmanager.NonMarketAppInstallationManager;
import com.quavarel.sony.utils.devicepoliciesmanager.PacketFilterRulesManager;
import com.quavarel.sony.utils.devicepoliciesmanager.RoamingManager;
import com.quavarel.sony.utils.devicepoliciesmanager.ScreenCaptureManager;
import com.quavarel.sony.utils.devicepoliciesmanager.SettingsManager;
import com.quavarel.sony.utils.devicepoliciesmanager.StorageCardManager;
import com.quavarel.sony.utils.devicepoliciesmanager.TetheringManager;
import com.quavarel.sony.utils.devicepoliciesmanager.USBMassStorageManager;
import com.quavarel.sony.utils.devicepoliciesmanager.WifiManager;
import com.sonymobile.enterprise.DevicePolicies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that maps query paths to per-feature managers. Each manager is reachable under two
 * keys: its control path, and that path plus "IsSupported".
 */
public class DevicePoliciesManager {

	HashMap<String, Manager> managers;
	private static DevicePoliciesManager instance;
	ComponentName admin;
	Context context;
	private static final String TAG = "DevicePoliciesManager";

	DevicePolicies sonyDevicePolicies;
	WifiManager wifiManager;
	TetheringManager tetheringManager;
	BluetoothManager bluetoothManager;
	BrowserManager browserManager;
	RoamingManager roamingManager;
	ScreenCaptureManager screenCaptureManager;
	StorageCardManager storageCardManager;
	USBMassStorageManager usbMassStorageManager;
	CameraManager cameraManager;
	ApplicationManager applicationManager;
	AutosyncWhenRoamingManager autosyncWhenRoamingManager;
	MailManager mailManager;
	NFCManager nfcManager;
	NonMarketAppInstallationManager nonMarketAppInstallationManager;
	SettingsManager settingsManager;
	PacketFilterRulesManager packetFilterRulesManager;
	DevicePolicyManager mDPM;

	private static final String Path_Prefix = "./Ext/Sony/DevicePolicies/";
	private static final String Prefix_Disable = "Disable";
	private static final String Prefix_Get_Disabled = "GetDisabled";
	private static final String Suffix_Is_Supported = "IsSupported";

	private DevicePoliciesManager() {

	}

	/**
	 * Private constructor; instances are obtained through getInstance.
	 * 
	 * @param context
	 *            the {@link Context}
	 * @param admin
	 *            the admin {@link ComponentName}
	 */
	private DevicePoliciesManager(Context context, ComponentName admin)
			throws ClassNotFoundException {
		try {
			// Assigned before the class check, so the catch block can log with this context.
			this.context = context;
			// fails early when the Sony enterprise API is not on the device
			Class.forName("com.sonymobile.enterprise.DevicePolicies");

			this.sonyDevicePolicies = new DevicePolicies(context);
			this.mDPM = (DevicePolicyManager) context
					.getSystemService(Context.DEVICE_POLICY_SERVICE);
			// Must exist before the first addManager call below.
			managers = new HashMap<>();
			// add new Manager in this order:
			// 1. new Wifi
			// 2. addManager(wifi)
			wifiManager = new WifiManager(admin, sonyDevicePolicies, context);
			addManager(wifiManager);

			tetheringManager = new TetheringManager(admin, sonyDevicePolicies,
					context);
			addManager(tetheringManager);
			bluetoothManager = new BluetoothManager(admin, sonyDevicePolicies,
					context);
			addManager(bluetoothManager);

			browserManager = new BrowserManager(admin, sonyDevicePolicies,
					context);
			addManager(browserManager);

			roamingManager = new RoamingManager(admin, sonyDevicePolicies,
					context);
			addManager(roamingManager);

			screenCaptureManager = new ScreenCaptureManager(admin,
					sonyDevicePolicies, context);
			addManager(screenCaptureManager);

			storageCardManager = new StorageCardManager(admin,
					sonyDevicePolicies, context);
			addManager(storageCardManager);

			usbMassStorageManager = new USBMassStorageManager(admin,
					sonyDevicePolicies, context);
			addManager(usbMassStorageManager);

			// CameraManager alone is built on the platform DevicePolicyManager instead of the Sony
			// policies object.
			cameraManager = new CameraManager(admin, mDPM, context);
			addManager(cameraManager);

			applicationManager = new ApplicationManager(admin,
					sonyDevicePolicies, context);
			addManager(applicationManager);

			autosyncWhenRoamingManager = new AutosyncWhenRoamingManager(admin,
					sonyDevicePolicies, context);
			addManager(autosyncWhenRoamingManager);

			mailManager = new MailManager(admin, sonyDevicePolicies, context);
			addManager(mailManager);

			nfcManager = new NFCManager(admin, sonyDevicePolicies, context);
			addManager(nfcManager);

			nonMarketAppInstallationManager = new NonMarketAppInstallationManager(
					admin, sonyDevicePolicies, context);
			addManager(nonMarketAppInstallationManager);

			settingsManager = new SettingsManager(admin, sonyDevicePolicies,
					context);
			addManager(settingsManager);

			packetFilterRulesManager = new PacketFilterRulesManager(admin,
					sonyDevicePolicies, context);
			addManager(packetFilterRulesManager);

		} catch (ClassNotFoundException DevicePoliciesClassNotFound) {
			LogUtils.logError(TAG, "DevicePolicies class not found!!", this.context);
			DevicePoliciesClassNotFound.printStackTrace();
			// Rethrown, so getInstance leaves instance null and a later call tries again.
			throw DevicePoliciesClassNotFound;
		}

	}

	/**
	 * This method will return an instance of DevicePoliciesManager.
	 * 
	 * @param context
	 * @return
	 */
	public static DevicePoliciesManager getInstance(Context context,
			ComponentName admin) throws ClassNotFoundException {
		if (instance == null) {
			instance = new DevicePoliciesManager(context, admin);
		}
		// Replaced on every call, but the managers were given only the values from the first call.
		instance.context = context;
		instance.admin = admin;
		return instance;
	}

	/**
	 * This will add this manager to managers hashmap by mapping the full query
	 * path to the manager and the query path for checking if this feature is
	 * supported or not
	 * 
	 * 
	 * @param {@link
	 *            Manager} manger
	 */
	private void addManager(Manager manager) {

		// map::[path]->manager
		String key = getControlPath(manager);
		// Example: WifiManager gives "./Ext/Sony/DevicePolicies/DisableWifi" and
		// "./Ext/Sony/DevicePolicies/DisableWifiIsSupported".
		String supportedKey = key + Suffix_Is_Supported;
		// Two managers whose names reduce to the same text would overwrite each other's keys.
		managers.put(key, manager);
		managers.put(supportedKey, manager);

	}

	/**
	 * Builds the control path of a manager from its class name without the
	 * "Manager" suffix.
	 * 
	 * @param {@link
	 *            Manager} manger
	 */

	private String getControlPath(Manager manager) {
		// The simple class name must contain "Manager". Otherwise indexOf returns -1 and substring
		// throws. Example: "USBMassStorageManager" becomes "DisableUSBMassStorage".
		String managerClassName = manager.getClass().getSimpleName();
		String controlPath = Path_Prefix
				+ Prefix_Disable
				+ managerClassName.substring(0,
						managerClassName.indexOf("Manager"));
		return (controlPath);
	}

	/**
	 * This method will be used by the properties every time we do Get in order
	 * to query the supported features on the device.
	 * 
	 * @return
	 */
	private ArrayList<String> getSupportedRestrictions() {
		LogUtils.logInfo(TAG, "getSupportedRestrictions()", context);
		ArrayList<String> supportedRestrictions = new ArrayList<String>();
		// Both keys of a supported manager pass the check, so each feature appears twice, once
		// with and once without the "IsSupported" ending. The order follows HashMap iteration, not
		// registration order.
		for (Map.Entry<String, Manager> manager : managers.entrySet()) {
			if (manager.getValue().isFeatureSupported()) {
				supportedRestrictions.add(getLeafFromPath(manager.getKey()));
			}
		}
		return supportedRestrictions;
	}

	/**
	 * Takes {@code param} slash separated string and returns the leaf of the
	 * expression. Ex. path = "a/b/c" would return "c".
	 * 
	 * @param path
	 * @return
	 * @throws IndexOutOfBoundsException
	 */
	public String getLeafFromPath(String param) throws IndexOutOfBoundsException {
		// With no slash, lastIndexOf returns -1 and the whole string comes back. Example:
		// "./Ext/Sony/DevicePolicies/DisableWifi" gives "DisableWifi".
		return param.substring(param.lastIndexOf('/') + 1);
	}

	/**
	 * This method will get the Manager for the given path
	 * 
	 * @param path
	 * @return
	 */
	public Manager getManagerForPath(String path) {

		LogUtils.logInfo(TAG, "getManagerForPath(" + path + ")", context);
		// Returns null for an unknown path. The control path and its "IsSupported" path give the
		// same manager.
		return managers.get(path);
	}

	public Manager getManagerOfClassName(String ManagerClassName) {

		// return manager of this ManagerClassName
		LogUtils.logInfo(TAG, "getManagerOfClassName(" + ManagerClassName + ")",
				context);
		// Every manager appears twice in values(), once per key. The first match is returned.
		Collection<Manager> managersCollection = managers.values();
		LogUtils.logInfo(TAG, "managersCollection:\n" + managersCollection,
				context);
		for (Manager manager : managersCollection) {
			// for printing the current manager's class name
			String currentclassname = manager.getClass().getSimpleName();
			LogUtils.logInfo(TAG, "printing the current manager's class name:"
					+ currentclassname, context);
			// Case is ignored, and the name includes the "Manager" ending, so "wifimanager"
			// matches WifiManager.
			if (currentclassname.equalsIgnoreCase(ManagerClassName)) {
				return manager;
			}
		}
		LogUtils.logError(TAG, "didn't find our manager!", context);
		return null;
	}

	/**
	 * This method will be able to determine if there's a manager for the given
	 * path
	 * 
	 * @param path
	 * @return
	 */
	public Boolean hasManagerForPath(String path) {
		// True for both the control path and its "IsSupported" path.
		return managers.containsKey(path);
	}

	public Boolean isPacketFilterManagerForPath(String path) {
		// Identity comparison. An unknown path gives null and so false, since the field is set in
		// the constructor.
		return getManagerForPath(path) == packetFilterRulesManager;

	}

	public Boolean isApplicationManagerForPath(String path) {
		return getManagerForPath(path) == applicationManager;

	}

	public JSONObject getSupportedRestrictionsJSON() throws JSONException {
		JSONObject jSonGetValue = new JSONObject();
		ArrayList<String> supportedRestriction = getSupportedRestrictions();
		// The key is the simple class name of the Sony policies object, and the value is the list
		// of path leaves.
		return jSonGetValue.put(sonyDevicePolicies.getClass().getSimpleName(),
				supportedRestriction);
	}

	public String getSupportedRestrictionsList() {
		// Leaves are joined by "/", e.g. "DisableWifi/DisableWifiIsSupported". Gives an empty
		// string when nothing is supported.
		return TextUtils.join("/", getSupportedRestrictions());
	}

	public String getPathPrefix() {
		return Path_Prefix;
	}

	public String getPrefixDisable() {
		return Prefix_Disable;
	}

	public String getPrefixGetDisabled() {
		return Prefix_Get_Disabled;
	}

	public String getSuffixIsSupported() {
		return Suffix_Is_Supported;
	}

}
