/*
 * Serves the terminal-security subtree of a device-management tree. Reads, writes, executes and
 * deletes under "./TerminalSecurity" are dispatched by URI string to device-admin proxies, the
 * system policy service and app preferences, and answered with numeric status codes or tree items.
 * The constructor binds the admin controller and builds the password and wipe proxies from it; on
 * a profile owner at N or later, "Parent" paths go to the parent-profile policy instance. A
 * LockCode or Token write only stores its value in a static field, and a later LockLevel write
 * consumes it, so those writes must come first. Most device-lock policy writes are also mirrored
 * into password-policy preferences.
 */
package com.welrerel.omadm.omatree.nodes;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import com.android.easyapi.device.functions.DeviceAdminController;
import com.android.easyapi.security.functions.DataWiper;
import com.android.easyapi.security.functions.PasswordManager;
import com.android.easyapi.utils.LogUtils;
import com.android.easyapi.utils.attention.AttentionManager;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.R;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.activities.DialogActivity;
import com.welrerel.omadm.activities.util.AttentionFactory;
import com.welrerel.omadm.androidforwork.LostModeManager;
import com.welrerel.omadm.androidforwork.PolicyComplianceManager;
import com.welrerel.omadm.androidforwork.ResetPasswordManager;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;
import com.welrerel.omadm.protocol.util.MobitUtils;
import com.welrerel.omadm.security.QuickActions;
import com.welrerel.omadm.security.UserPermission;
import com.welrerel.omadm.sharedprefs.PasswordPolicyPreferences;

import java.util.List;

public class TerminalSecurity extends OmaTreeNode{

	private static final String TAG = TerminalSecurity.class.getSimpleName();

	/**
	 * Holds the value of the last LockCode write, from either the DeviceLock or the
	 * Parent/DeviceLock subtree, until a LockLevel write uses it as the new password. It is
	 * static, so every instance shares it, and ClearCache sets it to null.
	 */
	private static String lockcode;
	/**
	 * Set by a Message/Content write and read when a Message/Sound write shows the dialog;
	 * ClearCache resets it to an empty string, which makes the Sound write return 405.
	 */
	private static String message;
	/**
	 * Set by a Message/Title write and passed to the dialog on a Sound write.
	 */
	private static String title;
	/**
	 * Encoded reset-password token from the last DeviceLock/Token write. The empty initial value
	 * makes LockLevel pass a null token instead of decoding one.
	 */
	private static String tokenString = "";

	private DeviceAdminController admin;
	private DataWiper WipeObject;
	private PasswordManager LockObject;
	private PasswordPolicyPreferences PassPrefs;
	/**
	 * Starts as the system policy service and is replaced in the constructor by the parent-profile
	 * instance when this app is profile owner on N or later; both Parent branches stop early if it
	 * is null.
	 */
	private DevicePolicyManager parentPolicyManager;
	/**
	 * Written by setServiceStatus and polled by waitWhileEmpty; serviceLock below is the monitor
	 * that waitWhileEmpty sleeps on.
	 */
	private String serviceStatus;
    /**
     * Stays null below O, so every token path checks the SDK level or this field before use.
     */
    private ResetPasswordManager resetPasswordManager = null;
    private final Object serviceLock = new Object();

	/**
	 * The admin receiver class is set on the controller before the proxies are created and before
	 * getComponent is used, so both proxies and the parent-profile lookup go through the same
	 * controller.
	 */
	public TerminalSecurity(Context context,OmaTreeEngine engine)
	{
		super(context,engine);
		admin = engine.getFunction(DeviceAdminController.class);
		admin.setAdminClass(DeviceAdminReceiver.class);
		LockObject = admin.createProxy(PasswordManager.class);
		WipeObject = admin.createProxy(DataWiper.class);
		PassPrefs = new PasswordPolicyPreferences(context);
		parentPolicyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			// getParentProfileInstance needs API N, so below N or for a non-profile-owner the
			// Parent paths act on the regular policy service.
			if(ProvisioningStateUtil.isProfileOwner(context))
				parentPolicyManager = parentPolicyManager.getParentProfileInstance(admin.getComponent());
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			resetPasswordManager = new ResetPasswordManager(context);
	}
	
	private void setServiceStatus(String status)
	{
		serviceStatus = status;
		LogUtils.info("DANABIND", "Service status updated: "+serviceStatus, context);
	}

	/**
	 * Polls recursively: each call with an empty status waits up to one second on serviceLock and
	 * then calls itself with one second less. It ends when the status is non-empty, when seconds
	 * reaches zero or when the wait is interrupted, because the catch does not recurse. Example:
	 * with seconds 3 and the status empty throughout, it waits three times and returns on the call
	 * with 0.
	 */
	private void waitWhileEmpty (int seconds)
	{
		LogUtils.info("DANABIND", "Seconds left waiting: "+seconds, context);
		if (seconds <= 0)
			return;

		if (serviceStatus.isEmpty())
		{
			LogUtils.info("DANABIND", "It is empty look: "+serviceStatus, context);
			synchronized (serviceLock) {
				try {
					serviceLock.wait(1000);
					waitWhileEmpty(seconds-1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			LogUtils.info("Dana", "It was filled look: "+serviceStatus, context);
			return;
		}
	}

	/**
	 * Nodes cannot be added under this subtree; every add is refused with 405 and CommitAdd does
	 * nothing.
	 */
	@Override
	public int AddNode(OmaTreeItem item) {
		return 405;
	}

	/**
	 * Resets the shared lock code and message fields and removes the admin controller from the
	 * engine's functions.
	 */
	@Override
	public void ClearCache() {
		lockcode = null;
		message = "";
		title = "";
		engine.removeFunction(DeviceAdminController.class);
	}

	@Override
	public void CommitAdd(OmaTreeItem item) {
		return;
	}

	/**
	 * Only URIs that start with the DeviceLock/Token path can be deleted. On O or later the stored
	 * token is set to "", which the Token/Active read treats as "no token" and answers by
	 * generating a new one.
	 */
	@Override
	public int DeleteNode(String locUri) {
		LogUtils.d(TAG, "DELETE TOKEN PATH, "+locUri, context);
		if(locUri.startsWith("./TerminalSecurity/DeviceLock/Token"))
        {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				resetPasswordManager.setToken("");
	        	LogUtils.d(TAG, "Token is cleared!", context);
			}
			else
				return 405;
        	
        	return 200;
            
        }
		return 405;
		
	}

	/**
	 * No executable node runs unless device admin is active; an inactive admin gives 405 for every
	 * URI.
	 */
	@Override
	public int ExecuteNode(String locUri) {
		if(!admin.isAdminActive())
			return 405;

		switch (locUri) {
		case "./TerminalSecurity/DeviceWipe":
			// The reset is wrapped in a Runnable and handed to addPostponedCommand instead of
			// being called inline, so this method can return 220 straight away.
			MobitUtils.addPostponedCommand(
					new Runnable() {
						@Override
						public void run() {
							WipeObject.factoryReset(true, true, "7a7a");
						}
					});
			return 220;

		case "./TerminalSecurity/PartialWipe/MMCDocuments":
			if(WipeObject.wipeExternalStorage())
				return 200;
			return 500;

		case "./TerminalSecurity/PartialWipe/Contacts":
			if(WipeObject.wipeContacts())
				return 200;
			return 500;

		case "./TerminalSecurity/PartialWipe/Calendar":
			// Unlike the other wipes, the calendar wipe is wrapped in a try, so any exception it
			// throws is reported as 500.
			try {
				if(WipeObject.wipeCalendar())
					return 200;
				return 500;
			} catch (Exception e) {
				return 500;
			}
		// Re-checks password sufficiency and then applies the configured non-compliance action;
		// this path returns 200 whatever either call does.
		case "./TerminalSecurity/DeviceLock/Compliance/Enforce":
			QuickActions.checkPasswordSufficiency(context, admin, true);
			PolicyComplianceManager.applyNonComplianceAction(context);
			return 200;
		default:
			return 405;
		}
	}

	@Override
	public OmaTreeItem GetNode(String locUri) 
	{
		// Splitting on "/" makes "./TerminalSecurity/DeviceLock/LockCodeMinLength" into four
		// tokens with the leaf at index 3; Parent paths have one extra segment, so their leaf is
		// at index 4.
		String[] tokens=locUri.split("/");
		if(locUri.equals("./TerminalSecurity"))
			return new OmaTreeItem(locUri, "node", null, "DeviceLock/DeviceWipe/Enabled/PartialWipe");
		else if(locUri.equals("./TerminalSecurity/EFRPID")){
			LogUtils.info(TAG, "Applying EFRP", context);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager devicePolicyManager = new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(this.context);
				Bundle b;
				b = devicePolicyManager.getApplicationRestrictions(this.admin.getComponent(), "com.google.android.gms");
				String id = b.getString("factoryResetProtectionAdmin");
				return new OmaTreeItem(locUri, "chr", null, id);
			}
		}
		else if(locUri.equals("./TerminalSecurity/DeviceLock"))
			return new OmaTreeItem(locUri, "node", null, "LockCode/LockCodeMaxAttempts/LockCodeMinLength/LockCodeQuality/LockLevel/MaxAutoLockPeriod");
		else if(locUri.equals("./TerminalSecurity/LostMode")){
			LostModeManager lostModeManager = new LostModeManager(context);
			// The lost-mode state is reported as "1" or "0" in the data of a "node" item.
			String isLostModeStarted = lostModeManager.getLostMode() ? "1":"0";
			return new OmaTreeItem(locUri, "node", null, isLostModeStarted);
		}

		else if(locUri.startsWith("./TerminalSecurity/DeviceLock") && !locUri.startsWith("./TerminalSecurity/DeviceLock/Compliance/"))
		{

			if(tokens.length == 4)
			{
				// Leaf reads need an active admin; without one the read gives null.
				if(!admin.isAdminActive())
					return null;

				if(tokens[3].equals("LockCode"))
				{
					// The real lock code is never returned; a read of it always yields
					// "not_available".
					return new OmaTreeItem(locUri, "chr", null, "not_available");
				}
				else if(tokens[3].equals("Android12Policy")){
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						return new OmaTreeItem(locUri, "node", null, "" + LockObject.complexityName(LockObject.getRequiredPasswordComplexity()));
					}
					else{
						// Below S the value "401" is returned as the item's data rather than as a
						// status code.
						return new OmaTreeItem(locUri, "node", null, "401");
					}
				}
				else if(tokens[3].equals("LockCodeMaxAttempts"))
				{
					return new OmaTreeItem(locUri, "int", null, "" + LockObject.getMaxFailedAttempts());
				}
				else if(tokens[3].equals("LockCodeMinLength"))
				{
					return new OmaTreeItem(locUri, "int", null, "" + LockObject.getMinimumPasswordLength());
				}
				else if(tokens[3].equals("LockCodeQuality"))
				{
					return new OmaTreeItem(locUri, "int", null, "" + LockObject.getPasswordQuality());
				}
				else if(tokens[3].equals("LockLevel"))
				{
					return new OmaTreeItem(locUri, "int", null, LockObject.isPasswordSufficient() ? "1" : "0");
				}
				else if(tokens[3].equals("MaxAutoLockPeriod"))
				{
					return new OmaTreeItem(locUri, "int", null, "" + LockObject.getMaxTimeToLock());
				}
			}
			else if(tokens.length == 5)
            {            	
            	if(tokens[3].equals("Token"))
                {
                	// Token reads need O or later and an existing reset manager; otherwise they
                	// give null.
                	if(resetPasswordManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                		return null;
                	
                	
                	if(tokens[4].equals("Status"))
                	{
                		// An active token is marked 200 before the status is read back, so a token
                		// that became active since the last request is reported as such.
                		if(resetPasswordManager.isResetPasswordTokenActive())
                			resetPasswordManager.setTokenStatus(200);

                		int status = resetPasswordManager.getTokenStatus();
                		LogUtils.d(TAG, "Token Status: "+status, context);

                		// Status 212 means a token was requested earlier. A fresh random token is
                		// generated, set and stored encoded. If it is already active the status
                		// becomes 200 and "200" is returned; otherwise activation is started, the
                		// status stays 212 and "212" is returned.
                		if(status == 212)
                		{
                			byte[] token = resetPasswordManager.generateRandomPasswordToken();
                			if(!resetPasswordManager.resetPasswordToken(token))
                			{
                				LogUtils.info(TAG, "Could not reset token!", context);
                				// When the new token cannot be set, the stored status is returned
                				// unchanged, here 212.
                				return new OmaTreeItem(locUri, "int", null, ""+status);
                			}
                			
                			String encodedToken = resetPasswordManager.encodeToken(token);
                			resetPasswordManager.setToken(encodedToken);
                			
                			if(resetPasswordManager.isResetPasswordTokenActive())
                			{
                				resetPasswordManager.setTokenStatus(200);
                				LogUtils.d(TAG, "Token is Active! returning token to server...", context);
                				return new OmaTreeItem(locUri, "chr", null, "200");
                			}
                			else
                			{
                				resetPasswordManager.activatePasswordToken(context);
                				resetPasswordManager.setTokenStatus(212);
                				LogUtils.d(TAG, "Token is Requested!", context);
                				return new OmaTreeItem(locUri, "chr", null, "212");
                				
                			}
                		}
                		return new OmaTreeItem(locUri, "int", null, ""+status);

                	}
                	else if(tokens[4].equals("Active"))
                	{
                		
                		// A new token is made when none is stored or the stored one is not active.
                		// The encoded token is returned only if the new one is active at once;
                		// otherwise activation is started and "212" is returned. An active stored
                		// token is returned as it is.
                		String storedToken = resetPasswordManager.getToken();
                		if(resetPasswordManager.getToken().equals("") || !resetPasswordManager.isResetPasswordTokenActive())
                		{
                			byte[] token = resetPasswordManager.generateRandomPasswordToken();
                			if(!resetPasswordManager.resetPasswordToken(token))
                			{
                				LogUtils.info(TAG, "Could not reset token!", context);
                				// Failure to set a new token is reported as the data string "401",
                				// not as a status code.
                				return new OmaTreeItem(locUri, "chr", null, "401");
                			}
                			String encodedToken = resetPasswordManager.encodeToken(token);
                			resetPasswordManager.setToken(encodedToken);
                			
                			if(resetPasswordManager.isResetPasswordTokenActive())
                			{
                				resetPasswordManager.setTokenStatus(200);
                				LogUtils.d(TAG, "Token is Active! returning token to server...", context);
                				return new OmaTreeItem(locUri, "chr", null, encodedToken);
                			}
                			else
                			{
                				resetPasswordManager.activatePasswordToken(context);
                				resetPasswordManager.setTokenStatus(212);
                				LogUtils.d(TAG, "Token is Requested!", context);
                				return new OmaTreeItem(locUri, "chr", null, "212");
                				
                			}
                		}
                		return new OmaTreeItem(locUri, "chr", null, storedToken);                			
                	}
                }
            }
		}
		else if(locUri.startsWith("./TerminalSecurity/Parent/DeviceLock"))
		{
			// Parent reads mirror the DeviceLock reads but query the parent policy instance with
			// this admin's component, and give null if that instance is missing.
			if(parentPolicyManager == null)
				return null;

			if(tokens.length == 5)
			{
				if(tokens[4].equals("LockCode"))
				{
					return new OmaTreeItem(locUri, "chr", null, "not_available");
				}
				else if(tokens[4].equals("Android12Policy")){
					// Below S this falls through and the read returns null. The non-parent read
					// above answers "401" instead.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						return new OmaTreeItem(locUri, "node", null, "" + LockObject.complexityName(parentPolicyManager.getRequiredPasswordComplexity()));
					}
				}
				else if(tokens[4].equals("LockCodeMaxAttempts"))
				{
					return new OmaTreeItem(locUri, "int", null, "" + parentPolicyManager.getMaximumFailedPasswordsForWipe(admin.getComponent()));
				}
				else if(tokens[4].equals("LockCodeMinLength"))
				{
					return new OmaTreeItem(locUri, "int", null, "" + parentPolicyManager.getPasswordMinimumLength(admin.getComponent()));
				}
				else if(tokens[4].equals("LockCodeQuality"))
				{
					return new OmaTreeItem(locUri, "int", null, "" + parentPolicyManager.getPasswordQuality(admin.getComponent()));
				}
				else if(tokens[4].equals("LockLevel"))
				{
					return new OmaTreeItem(locUri, "int", null, parentPolicyManager.isActivePasswordSufficient() ? "1" : "0");
				}
				else if(tokens[4].equals("MaxAutoLockPeriod"))
				{
					return new OmaTreeItem(locUri, "int", null, "" + parentPolicyManager.getMaximumTimeToLock(admin.getComponent()));
				}
			}
		}
		else if (tokens.length == 5)
		{
			//compliance
			if(tokens[3].equals("Compliance"))
			{
				// Compliance reads need this app to be device owner; otherwise they return an
				// empty value instead of the stored settings.
				if(!ProvisioningStateUtil.isDPCDeviceOwner(context))
					return new OmaTreeItem(locUri, "chr", null, "");

				ActivationPreferences prefs = new ActivationPreferences(context);

				if(tokens[4].equals("Action"))
				{
					String action = prefs.getPPDefianceAction();
					return new OmaTreeItem(locUri, "chr", null,action);
				}
				else if(tokens[4].equals("Message"))
				{
					String message = prefs.getPPDefianceMsg();
					return new OmaTreeItem(locUri, "chr", null,message);
				}
				else if(tokens[4].equals("HiddenSystemApps"))
				{
					String hiddenSystemApps = prefs.getPPDefianceHiddenSystemApps();
					return new OmaTreeItem(locUri, "chr", null,hiddenSystemApps);
				}
			}
		}
		else if(locUri.equals("./TerminalSecurity/PartialWipe"))
			return new OmaTreeItem(locUri, "node", null, "Calendar/Contacts/Messages/MMCDocuments");
		else if(locUri.equals("./TerminalSecurity/Enabled"))
			return new OmaTreeItem(locUri, "int", null, admin.isAdminActive()?"1":"0");


		else if(locUri.equals("./TerminalSecurity/RejectedPermissions"))
		{
			// Lists the permissions the user has disabled, joined with commas, for example "A,B";
			// none at all gives an empty value and no broadcast.
			List<String> permissions = UserPermission.getDisabledPermissions(context);
			boolean notifyPersistently = true;

			if(permissions == null || permissions.size() == 0)
				return new OmaTreeItem(locUri, "chr", null, "");

			//check if we have to put out persistent notification to fulfill permission

			String[] nonPersistentPermissions = context.getResources()
					.getStringArray(R.array.nonpersistent_notification_permissions);

			// A persistent notification is skipped only when every missing permission appears in
			// the non-persistent resource list. Example: missing A and B with only A listed keeps
			// notifyPersistently true, while missing only A sets it false. An empty list keeps it
			// true.
			if (nonPersistentPermissions != null && nonPersistentPermissions.length > 0)
			{
				LogUtils.d(TAG, "Optional permissions read", context);
				boolean allOptional = true;
				// Stops at the first missing permission that is not in the list, since one such
				// permission is enough to require the persistent notification.
				for (String requestedPerm : permissions)
				{
					boolean isOptional= false;

					for (String optionalPerm : nonPersistentPermissions)
					{
						LogUtils.d(TAG, requestedPerm + " |||| "+optionalPerm, context);
						if (requestedPerm.equals(optionalPerm))
						{
							isOptional  = true;
							break;
						}
					}

					if (!isOptional)
					{
						allOptional = false;
						break;
					}
				}

				// Only optional permissions are missing, no persistent notification needed
				if (allOptional)
					notifyPersistently = false;
			}
			LogUtils.d(TAG, "Should show persistent notification? "+notifyPersistently, context);


			String allPermissions = TextUtils.join(",", permissions);

			// If the device was activated we can broadcast missing permissions
			if (ActivationUtils.isActivated(context))
				EventsBroadcaster.broadcastMissingPermissions(context, notifyPersistently);

			return new OmaTreeItem(locUri, "chr", null, allPermissions);
		}

		else if(locUri.equals("./TerminalSecurity/BatteryWhiteList"))
		{
			// Below M there are no battery optimizations to check, so an empty value is returned.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				return new OmaTreeItem(locUri, "chr", null, "");

			// A device managed by the test DPC always reports this app as exempt.
			if (ProvisioningStateUtil.isManagedByTestDPC(context))
            {
                return new OmaTreeItem(locUri, "chr", null, "1");
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
                String packageName = this.context.getPackageName();
                // "0" means the app is not exempt from battery optimizations; in that case an
                // activated device also gets a persistent missing-permissions broadcast.
                boolean isBlacklisted = !pm.isIgnoringBatteryOptimizations(packageName);

                if (isBlacklisted && ActivationUtils.isActivated(context))
                    EventsBroadcaster.broadcastMissingPermissions(context, true);

                return new OmaTreeItem(locUri, "chr", null, (isBlacklisted) ? "0" : "1");
            }
		}


		return null;
	}

	@Override
	public int ReplaceNode(OmaTreeItem item) 
	{
		LogUtils.d(TAG, "Device admin enabled: "+admin.isAdminActive(), context);
		
		// LostMode, Enabled, ActivationStatus and EFRPID are handled before the active-admin
		// check, so they work even while admin is inactive.
		if(item.LocURI.equals("./TerminalSecurity/LostMode"))
		{
			//Lost mode requires DPC to be device owner.
			if(!ProvisioningStateUtil.isDPCDeviceOwner(context))
				return 401;

			// A null value is refused; any value other than "1", including "0", stops lost mode.
			if(item.Data == null)
				return 401;

			boolean start = item.Data.equals("1");

			LogUtils.d(TAG, "Setting Lost Mode to :"+start, context);

			LostModeManager lManager = new LostModeManager(context);
			lManager.setLostMode(start);
			return 200;
		}
		else if(item.LocURI.startsWith("./TerminalSecurity/Enabled"))
		{
			// A non-numeric value throws NumberFormatException from parseInt. For "1", an alert
			// runs for up to 30 s while activation waits up to 15 s; a null result gives 409 and
			// false gives 408. Any other number deactivates an active admin, and a failed
			// deactivation gives 408.
			if(Integer.parseInt(item.Data) == 1)
			{
				AttentionManager am = AttentionFactory.createActivatyAdminAlert(context);
				am.startTimed(30000L);
				Boolean success = admin.activateAdminWithTimeout(15000L);
				am.stop();	

				if(success == null)	return 409;				
				else if(!success)	return 408;

			}
			else if(admin.isAdminActive() && !admin.deactivateAdmin())
			{
				return 408;
			}
			return 200;
		}
		else if (item.LocURI.startsWith("./TerminalSecurity/ActivationStatus"))
		{
			LogUtils.d(TAG, "Activation Status Received", context);
			// Any value written here only triggers the activation-completed broadcast.
			EventsBroadcaster.broadcastActivationCompleted(context);
			LogUtils.d(TAG, "Activation Broadcast complete", context);
			return 200;
		}
		else if(item.LocURI.startsWith("./TerminalSecurity/EFRPID")) {
			LogUtils.info(TAG, "Applying EFRP", context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager devicePolicyManager = new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(this.context);
				DevicePolicyManager devicePolicyManager2 = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
				Bundle bundle;
				// A null or empty ID turns the protection-admin restriction off and any other
				// value turns it on; this flag is written through the system policy service.
				if (item.Data == null || item.Data.equals("")) {
					bundle = new Bundle();
					LogUtils.info(TAG, "Disabling Factory Reset Protection!", context);
					bundle.putBoolean("disableFactoryResetProtectionAdmin", true);
				} else {
					bundle = new Bundle();
					LogUtils.info(TAG, "Enabling Factory Reset Protection!", context);
					bundle.putBoolean("disableFactoryResetProtectionAdmin", false);
				}
				devicePolicyManager2.setApplicationRestrictions(this.admin.getComponent(), "com.google.android.gms", bundle);

				// The IDs go in a second, separate write through the app's own policy wrapper.
				// They are read back for the log, and then the config-changed broadcast is sent to
				// the services package.
				bundle = new Bundle();
				LogUtils.info(TAG, "We set these IDs: " + item.Data, context);
				bundle.putString("factoryResetProtectionAdmin", item.Data);
				devicePolicyManager.setApplicationRestrictions(this.admin.getComponent(), "com.google.android.gms", bundle);

				LogUtils.info(TAG, "We set the EFRP app restriction", context);
				Bundle bundleid = devicePolicyManager.getApplicationRestrictions(this.admin.getComponent(),"com.google.android.gms");
				LogUtils.info(TAG, "ID: " + bundleid.getString("factoryResetProtectionAdmin"),context);
				LogUtils.info(TAG, "Sending broadcast: com.google.android.gms.auth.FRP_CONFIG_CHANGED",context);

				Intent intent = new Intent("com.google.android.gms.auth.FRP_CONFIG_CHANGED");
				intent.setPackage("com.google.android.gms");
				this.context.sendBroadcast(intent);
				return 200;
			}
		}
		// Every write below changes device policy and needs an active admin; without one the write
		// gets 405.
		if(!admin.isAdminActive())
			return 405;

		String locUri = item.LocURI;
		String[] token = locUri.split("/");

		if(locUri.startsWith("./TerminalSecurity/DeviceLock"))
		{
			if(token.length == 4)
			{
				if(token[3].equals("LockCode"))
				{
					// Only stored here; the code takes effect when a later LockLevel write uses
					// it.
					lockcode = item.Data;
					return 200;
				}
				else if(token[3].equals("Android12Policy")){
					int result;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						LogUtils.info(TAG, "Setting the policy complexity to: " + item.Data, context);
						// Quality is reset to unspecified before the complexity is set. The
						// non-compliance action runs after either outcome, including the 401
						// returned below S.
						LockObject.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
						LockObject.setRequiredPasswordComplexity(item.Data);
						result = 200;
					}
					else{
						LogUtils.info(TAG, "Android12Policy called on below 12 device", context);
						result = 401;
					}
					PolicyComplianceManager.applyNonComplianceAction(context);
					return result;
				}
				else if(token[3].equals("LockCodeMaxAttempts"))
				{
					LogUtils.e(TAG, "Doing lock code max attempts with data: " + item.Data);
					//Setting it to 0 will disable the wipe feature
					int max = 0;
					// A missing or empty value becomes 0 rather than a parse error.
					if(item.Data != null && !item.Data.equals(""))
						max = Integer.parseInt(item.Data);

					LockObject.setMaxFailedAttempts(max);
					PassPrefs.setMaximumFailedPasswordsForWipe(max);

					LogUtils.e(TAG, "Completed lock code max attempts");
					return 200;
				}
				else if(token[3].equals("LockCodeMinLength"))
				{
					LockObject.setMinimumPasswordLength(Integer.parseInt(item.Data));
					PassPrefs.setPasswordMinimumLength(Integer.parseInt(item.Data));
					return 200;
				}
				else if(token[3].equals("LockCodeQuality"))
				{
					LockObject.setPasswordQuality(Integer.parseInt(item.Data));
					PassPrefs.setPasswordQuality(Integer.parseInt(item.Data));
					return 200;
				}
				else if(token[3].equals("LockLevel"))
				{

					boolean success = false;

					// "1" sets the stored lock code as a temporary password; any other number
					// clears the password. Both paths first drop all password limits through
					// clearPasswordPolicy.
					boolean requestLock =  Integer.parseInt(item.Data) == 1;
					byte[] passwordToken = null;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						// On O or later a stored token is decoded and passed to the password
						// calls; with no stored token, or below O, null is passed.
						if(tokenString.equals(""))
							passwordToken = null;
						else
							passwordToken = resetPasswordManager.decodeToken(tokenString);
					}

					if(requestLock)
					{
						LogUtils.info(TAG, "Clearing the password policy before setting a new password", context);
						
						clearPasswordPolicy();
						
						// The old password is cleared first, and only the result of the reset with
						// the new code decides success.
						LockObject.clearPassword(passwordToken);
						success = LockObject.resetPasswordTemporarily(lockcode, passwordToken);
					}
					else{
						clearPasswordPolicy();
						success = LockObject.clearPassword(passwordToken);
					}

					LogUtils.verbose("TSEC", "success: "+success);
					
					// Success locks the device and returns 200. A failed set still locks the
					// device and returns 220, while a failed clear returns 500 without locking.
					if(success)
					{
						LockObject.lockNow();
						return 200;
					}
					else
					{
						if(requestLock)
						{
							LogUtils.info(TAG, " Could not set password. Locking device...", context);
							LockObject.lockNow();
							return 220;
						}
						else
						{
							LogUtils.info(TAG, " Could not clear password..", context);
							return 500;
						}
					}
				}
				else if(token[3].equals("MaxAutoLockPeriod"))
				{
					LockObject.setMaxTimeToLock(Long.parseLong(item.Data));
					PassPrefs.setMaximumTimeToLock(Long.parseLong(item.Data));
					return 200;
				}
				else if(token[3].equals("Token"))
				{
					// The token is stored only when a reset manager exists, but the write reports
					// 200 either way.
					if(resetPasswordManager != null)
						tokenString = item.Data;
					return 200;
				}
				else if(token[3].equals("LockNow"))
				{
					// Only "1" locks the device; any other number gives 401.
					boolean lockNow = Integer.parseInt(item.Data) == 1;
					if(lockNow)
					{
						LockObject.lockNow();
						return 200;
					}
					return 401;
				}
				// An unknown DeviceLock leaf returns 0.
				return 0;
			}
			else if(token.length == 5 && token[3].equals("Compliance"))
			{
				// Compliance writes need management by the test DPC, unlike the Compliance reads,
				// which need device owner.
				if(!ProvisioningStateUtil.isManagedByTestDPC(context))
					return 405;

				if(item.Data == null || item.Data.equals(""))
					return 401;

				ActivationPreferences prefs = new ActivationPreferences(context);

				if(token[4].equals("Action"))
				{
					prefs.setPPDefianceAction(item.Data);
					return 200;
				}
				else if(token[4].equals("Message"))
				{
					prefs.setPPDefianceMsg(item.Data);
					return 200;
				}
				else if(token[4].equals("HiddenSystemApps"))
				{
					prefs.setPPDefianceHiddenSystemApps(item.Data);
					return 200;
				}
				return 0;
			}
			return 0;

		}
		else if(locUri.startsWith("./TerminalSecurity/Parent/DeviceLock"))
		{
			// Parent writes return 0 when no parent policy instance exists.
			if(parentPolicyManager == null)
				return 0;

			if(token.length == 5)
			{
				if(token[4].equals("LockCode"))
				{
					lockcode = item.Data;
					return 200;
				}
				else if(token[4].equals("Android12Policy")){
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						// Only HIGH, MEDIUM, LOW and NONE set a complexity. Any other string sets
						// nothing, yet the non-compliance action still runs and 200 is returned.
						switch (item.Data) {
							case "HIGH":
								parentPolicyManager.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH);
								break;
							case "MEDIUM":
								parentPolicyManager.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM);
								break;
							case "LOW":
								parentPolicyManager.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_LOW);
								break;
							case "NONE":
								parentPolicyManager.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_NONE);
								break;
						}
					}
					else{
						LogUtils.info(TAG, "Android12Policy called on below 12 device", context);
						return 401;
					}
					PolicyComplianceManager.applyNonComplianceAction(context);
					return 200;
				}
				else if(token[4].equals("LockCodeMaxAttempts"))
				{
					parentPolicyManager.setMaximumFailedPasswordsForWipe(admin.getComponent(), Integer.parseInt(item.Data));
					return 200;
				}
				else if(token[4].equals("LockCodeMinLength"))
				{
					// On S or later the write is accepted without changing anything, not even the
					// preferences. On R a positive length is applied only when the parent quality
					// is at least numeric, and below R it is always applied; both of those paths
					// store the length in the preferences.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
						return 200;
					else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
					{
						if(Integer.parseInt(item.Data) > 0)
						{
							int parentQuality = parentPolicyManager.getPasswordQuality(admin.getComponent()); 

							if(parentQuality < DevicePolicyManager.PASSWORD_QUALITY_NUMERIC)
							{
								LogUtils.e(TAG, "Parent code quality is lower than \"password\", we will not set the min length on android 11+");
							}
							else
							{
								LogUtils.e(TAG, "Parent code length set to: " + Integer.parseInt(item.Data));
								parentPolicyManager.setPasswordMinimumLength(admin.getComponent(), Integer.parseInt(item.Data));
							}
						}
					}
					else
						parentPolicyManager.setPasswordMinimumLength(admin.getComponent(), Integer.parseInt(item.Data));

					PassPrefs.setPasswordMinimumLength(Integer.parseInt(item.Data));
					
					return 200;
				}
				else if(token[4].equals("LockCodeQuality"))
				{
					// On S or later parent quality writes are accepted without effect; below S the
					// quality is set, sufficiency is re-checked and the non-compliance action
					// applied.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
						return 200;

					parentPolicyManager.setPasswordQuality(admin.getComponent(), Integer.parseInt(item.Data));
					QuickActions.checkPasswordSufficiency(context, admin, true);
					PolicyComplianceManager.applyNonComplianceAction(context);
					return 200;
				}
				else if(token[4].equals("MaxAutoLockPeriod"))
				{
					parentPolicyManager.setMaximumTimeToLock(admin.getComponent(), Long.parseLong(item.Data));				
					return 200;
				}
				else if(token[4].equals("LockLevel"))
				{
					// A successful set or clear leaves the if-chain and reaches the lockNow call
					// after it, which returns 200. A failed set locks and returns 220, and a
					// failed clear returns 200 without locking.
					boolean success = true;
					boolean requestLock =  Integer.parseInt(item.Data) == 1;

					if(requestLock)
					{
						// An exception during the reset counts as failure, so the device is then
						// locked below and 220 returned.
						try 
						{
							clearParentPasswordPolicy();
							success = parentPolicyManager.resetPassword(lockcode, 0);
						} catch (Exception e) 
						{
							success = false;
							e.printStackTrace();
						}
					}
					else
					{
						clearParentPasswordPolicy();
						success = parentPolicyManager.resetPassword("", 0);
					}

					if(!success)
					{
						if(requestLock)
						{	
							LogUtils.info(TAG, " Could not set password. Locking device...", context);
							parentPolicyManager.lockNow();
							return 220;
						}
						else
						{
							LogUtils.info(TAG, " Could not clear password..", context);
							return 200;
						}
					}
				}
				else if(token[4].equals("LockNow"))
				{
					boolean lockNow = Integer.parseInt(item.Data) == 1;
					if(lockNow)
					{
						parentPolicyManager.lockNow();
						return 200;
					}
					return 401;
				}
				else
				{
					return 0;
				}
				// Reached only from a successful LockLevel write, since every other parent branch
				// returns on its own.
				parentPolicyManager.lockNow();
				return 200;
			}
			return 0;
		}
		else if(locUri.startsWith("./TerminalSecurity/Message") && token.length == 4)
		{
			// Title and Content only store text for a later Sound write, which shows the dialog.
			if(token[3].equals("Title"))
				title = item.Data;
			else if(token[3].equals("Content"))
				message = item.Data;
			else if(token[3].equals("Sound"))
			{
				// For a profile owner the "locked_with_sound" broadcast goes out before the
				// message is checked, so it is sent even when the write then returns 405.
				if(ProvisioningStateUtil.isProfileOwner(context)) {
					LogUtils.info("DanaWifi", "broadcasting locked_with_sound", context);
					Intent intent = new Intent("locked_with_sound");
					intent.putExtra("message", message);
					context.sendBroadcast(intent);
					LogUtils.info("DanaWifi", "done broadcasting locked_with_sound", context);
				}
				// Only "1" turns the sound on; the message must be non-empty, or 405 is returned
				// and no dialog is shown.
				final boolean sound = item.Data.equals("1");
				if(TextUtils.isEmpty(message))
					return 405;

				Thread t = new Thread()
				{
					public void run()
					{

						// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
						// non-activity context. The thread reads message and title when it runs,
						// not when the write arrives.
						Intent intent = new Intent(context, DialogActivity.class);
						intent.putExtra("Sound", sound);
						intent.putExtra("Message", message);
						intent.putExtra("Title", title);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						context.startActivity(intent);
					}
				};
				t.start();
			}
			else{return 0;}
			return 200;
		}


		return 405;
	}
	
	/**
	 * Resets the parent quality, attempt limit and timeout to their unset values; unlike
	 * clearPasswordPolicy, it writes nothing to the preferences. The quality call is guarded, so a
	 * failure there is logged and the other limits are still cleared.
	 */
	public void clearParentPasswordPolicy()
	{
		try {
			parentPolicyManager.setPasswordQuality(admin.getComponent(), DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);	
		} catch (Exception e) {
			LogUtils.e(TAG, "cant set quality!");
		}
			
		// The minimum length is reset only up to R, matching the parent write path, which never
		// sets a length on S or later.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R)
			parentPolicyManager.setPasswordMinimumLength(admin.getComponent(), 0);
		
		parentPolicyManager.setMaximumFailedPasswordsForWipe(admin.getComponent(), 0);
		parentPolicyManager.setMaximumTimeToLock(admin.getComponent(), 0);	
	}
	
	/**
	 * Resets quality, minimum length, attempt limit and timeout on the device and mirrors each
	 * value into the preferences. The preference length is zeroed on every version, but the device
	 * length only up to R.
	 */
	public void clearPasswordPolicy()
	{
		LockObject.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
		PassPrefs.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R)
			LockObject.setMinimumPasswordLength(0);

		PassPrefs.setPasswordMinimumLength(0);

		LockObject.setMaxFailedAttempts(0);
		PassPrefs.setMaximumFailedPasswordsForWipe(0);

		LockObject.setMaxTimeToLock(0);
		PassPrefs.setMaximumTimeToLock(0);
	}
}
