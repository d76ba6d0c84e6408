/*
 * Manages a device administrator component: checking whether it is active, requesting activation
 * with a timeout, removing it, and building PasswordPolicy proxies bound to this controller. Every
 * public call is forwarded to an inner AdminBase helper, and the constructors always create the
 * DevicePolicyAdmin variant, which asks the system DevicePolicyManager and requests activation
 * through AskAdminActivity. The component can be given as a ComponentName or as a receiver class
 * and replaced later. Activation, removal and status checks all act on whatever component is set
 * at that moment.
 */
package com.android.easyapi.device.functions;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.android.easyapi.device.activities.AskAdminActivity;
import com.android.easyapi.utils.LogUtils;
import com.android.easyapi.utils.ProxyUtils;


public class DeviceAdminController implements DeviceFunction {

    private AdminBase admin;
    private Context context;

    public DeviceAdminController(Context context) {
        // Delegates with a null component, leaving the admin unset until setComponent or
        // setAdminClass is called.
        this(context, (ComponentName) null);
    }

    public DeviceAdminController(Context context, ComponentName admin) {
        // Builds the helper with no receiver class, so its component starts null and is then
        // overwritten with the given ComponentName. Only this constructor path stores the context
        // in the outer field.
        this(context, (Class<? extends DeviceAdminReceiver>) null);
        this.admin.setComponent(admin);
        this.context = context;
    }

    public DeviceAdminController(Context context, Class<? extends DeviceAdminReceiver> admin) {
        // Stores the context only inside the helper; a null class gives a null component.
        this.admin = new DevicePolicyAdmin(context, admin);
    }

    public void reset() {
        this.admin.reset();
    }

    public <E extends PasswordPolicy> E createProxy(Class<E> interfaceClass) {
        // The proxy receives the helper's context and this controller, matched by position with
        // the argument types below, so both arrays must stay in the same order.
        Object[] args = new Object[]{this.admin.context, this};
        Class[] argTypes = new Class[]{Context.class, DeviceAdminController.class};
        return (E) ProxyUtils.newProxy(interfaceClass, argTypes, args);
    }

    public boolean deactivateAdmin() {
        return this.admin.deactivate();
    }

    public Boolean activateAdminWithTimeout(long timeout) {
        return this.admin.activate(timeout);
    }

    public ComponentName getComponent() {
        return this.admin.component;
    }

    public boolean isAdminActive() {
        LogUtils.debug("ContentValues", "PSS: enabling admin", this.context);
        return this.admin.isActive();
    }

    public void setComponent(ComponentName admin) {
        this.admin.setComponent(admin);
    }

    public void setAdminClass(Class<? extends android.app.admin.DeviceAdminReceiver> admin) {
        this.admin.setAdminClass(admin);
    }

    /**
     * Shared state for admin strategies: the context, a PolicyHelper store and the current
     * component, which subclasses pass to their activation and status checks.
     */
    private abstract class AdminBase {

        protected Context context;
        protected PolicyHelper storage;
        public ComponentName component;

        /**
         * Activates admin.
         * @param timeout Timeout for admin to be active, see {@link AskAdminActivity#requestAdmin(Context, ComponentName, long)}
         * @return Whether the activation succeeded
         * @see AskAdminActivity#requestAdmin(Context, ComponentName, long)
         */
        public abstract Boolean activate(long timeout);

        public abstract boolean isActive();

        protected AdminBase(Context context, Class<? extends android.app.admin.DeviceAdminReceiver> admin) {
            this.context = context;
            this.storage = PolicyHelper.getInstance(context);
            // Turns the receiver class into a ComponentName in this context, or null when no class
            // is given.
            setAdminClass(admin);
        }

        public abstract boolean deactivate();

        public void setComponent(ComponentName component) {
            this.component = component;
        }

        public void setAdminClass(Class<? extends android.app.admin.DeviceAdminReceiver> admin) {
            setComponent(admin == null ? null : new ComponentName(this.context, admin));
        }

        /**
         * Does nothing, and neither subclass overrides it, so the controller's reset() has no
         * effect.
         */
        public void reset() { }

    }

    private class DevicePolicyAdmin extends AdminBase {

        private DevicePolicyManager devicePolicy;

        private DevicePolicyAdmin(Context context, Class<? extends android.app.admin.DeviceAdminReceiver> admin) {
            super(context, admin);
            this.devicePolicy = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        }

        // The removal completes asynchronously, so success is reported once it is requested.
        @Override
        public boolean deactivate() {
            this.devicePolicy.removeActiveAdmin(this.component);
            return true;
        }

        @Override
        public Boolean activate(long timeout) {
            return AskAdminActivity.requestAdmin(this.context, this.component, timeout);
        }

        @Override
        public boolean isActive() {
            return this.devicePolicy.isAdminActive(this.component);
        }
    }

    /**
     * Records activation as a boolean under the "enabled" key in PolicyHelper instead of asking
     * the system. activate ignores the timeout, both activate and deactivate return true after
     * writing, and isActive reads false until an activation has been stored.
     */
    private class PrefsAdmin extends AdminBase {

        private static final String KEY_ENABLED = "enabled";

        private PrefsAdmin(Context context, Class<? extends android.app.admin.DeviceAdminReceiver> admin) {
            super(context, admin);
        }

        @Override
        public boolean deactivate() {
            this.storage.putBoolean(KEY_ENABLED, false);
            return true;
        }

        @Override
        public Boolean activate(long timeout) {
            this.storage.putBoolean(KEY_ENABLED, true);
            return true;
        }

        @Override
        public boolean isActive() {
            return this.storage.getBoolean(KEY_ENABLED, false);
        }

    }

}
