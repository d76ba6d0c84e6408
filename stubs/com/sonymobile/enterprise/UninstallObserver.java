package com.sonymobile.enterprise;

/**
 * Stand-in for the Sony enterprise SDK's uninstall observer, which can't be had. Only passed to
 * Configuration.uninstallPackage; no member is used.
 */
public class UninstallObserver {
}
