package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build.VERSION_CODES;
import android.util.Log;

import java.util.Objects;

/**
 * Manages the proxy service for setting application restrictions from other packages.
 *
 * <p>DPCs that use the proxy service enable and disable it through this controller.
 */
@TargetApi(VERSION_CODES.LOLLIPOP)
public class ManagedConfigurationsProxyController {

    /** Name of the proxy service to set application restrictions. */
    private static final String SERVICE_NAME =
            "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy";

    private final Context context;
    private final ComponentName adminComponent;

    /**
     * Constructs controller with required information.
     *
     * @param context Application context.
     * @param adminComponent Device admin component for restrictions.
     */
    public ManagedConfigurationsProxyController(Context context, ComponentName adminComponent) {
        // Validated here so that enable() never passes a null component to be flattened and
        // stored.
        Objects.requireNonNull(context, "Context cannot be null");
        Objects.requireNonNull(adminComponent, "Admin component cannot be null");
        this.context = context;
        this.adminComponent = adminComponent;
    }

    /**
     * Enables the proxy service and stores the admin component that will be used by the
     * proxy to set application restrictions.
     */
    public void enable() {
        PermissionVerifier verifier = new PermissionVerifier(
                context, adminComponent, new DeviceAdminChecker(context));
        // Without the service in the manifest no handler could act on the stored admin, so this
        // fails fast and names the service.
        if (!verifier.hasService(SERVICE_NAME)) {
            Log.e("dpcsupport", String.format("Missing service %s in manifest.", SERVICE_NAME));
            throw new IllegalStateException(
                    String.format("Missing service %s in manifest.", SERVICE_NAME));
        }

        // Runs only after the manifest check, so nothing is persisted when that check throws.
        ManagedConfigurationsProxyHandler.enable(context, adminComponent);
    }

    /**
     * Disables the proxy by removing the stored admin component used by the proxy to set
     * application restrictions.
     */
    public void disable() {
        // Needs no manifest check and can be repeated; it only removes the stored component again.
        ManagedConfigurationsProxyHandler.disable(context);
    }
}
